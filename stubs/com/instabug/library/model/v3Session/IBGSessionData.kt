// Stand-in for the core SDK (com.instabug.library), which can't be had: one feature's data for a V3 session.
package com.instabug.library.model.v3Session

import org.json.JSONObject

data class IBGSessionData(val featureKey: String, val data: JSONObject)
