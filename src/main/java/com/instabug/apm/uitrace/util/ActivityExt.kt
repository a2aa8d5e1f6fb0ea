/*
 * Screen name helpers: an Activity's name is its class's simple name, without the package.
 */
package com.instabug.apm.uitrace.util

import android.app.Activity

internal val Activity.screenName: String
    get() = javaClass.screenName

internal val <ActivityType : Activity> Class<ActivityType>.screenName: String
    get() = simpleName
