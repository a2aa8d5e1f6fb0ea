// Stand-in for the core SDK (com.instabug.library), which can't be had: the session filters used by V3 session sync.
package com.instabug.library.sessionV3.sync

/** Accepts every core session id. */
val allFilter: (String) -> Boolean = { true }
