// Stand-in for the core SDK (com.instabug.library), which can't be had: the running Android version.
package com.instabug.library

import android.os.Build

object BuildFieldsProvider {
    @JvmStatic
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT
}
