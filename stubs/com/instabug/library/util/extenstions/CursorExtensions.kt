// Stand-in for the core SDK (com.instabug.library), which can't be had: Cursor helpers.
package com.instabug.library.util.extenstions

import android.database.Cursor

/** SQLite stores booleans as integers: anything but 0 is true. */
fun Cursor.getBoolean(columnIndex: Int): Boolean = getInt(columnIndex) != 0
