package com.instabug.apm.model

/**
 * The entries are listed in launch order: application creation, then activity creation, then
 * activity start.
 */
internal enum class AppLaunchStage {
    APP_CREATION, // Application create start
    ACTIVITY_CREATION, // Activity onCreate start
    ACTIVITY_START // Activity onStart start
}
