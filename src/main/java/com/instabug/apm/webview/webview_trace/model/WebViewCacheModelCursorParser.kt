/*
 * Turns a database cursor into a list of web view cache models, reading one model per row by
 * column name.
 */
package com.instabug.apm.webview.webview_trace.model

import android.database.Cursor
import com.instabug.library.parse.Parser

class WebViewCacheModelCursorParser: Parser<Cursor, List<WebViewCacheModel>?> {

    /**
     * A null cursor gives null and a cursor with no rows gives an empty list; reading starts from
     * the cursor's current position.
     */
    override fun parse(source: Cursor?): List<WebViewCacheModel>? {
        return source?.let {

            val arrayList = arrayListOf<WebViewCacheModel>()
            while (source.moveToNext()) {
                arrayList.add(extractWebViewTraceEntry(source))
            }

            arrayList
        }
    }

    private fun extractWebViewTraceEntry(c: Cursor): WebViewCacheModel {
        // Throws if any column is missing; is_full_screen becomes true only when stored as exactly
        // 1.
        return WebViewCacheModel(
            c.getString(c.getColumnIndexOrThrow("url")),
            c.getLong(c.getColumnIndexOrThrow("start_timestamp_micro")),
            c.getLong (c.getColumnIndexOrThrow("duration_micro")),
            c.getInt(c.getColumnIndexOrThrow("is_full_screen")) == 1,
            c.getString(c.getColumnIndexOrThrow("vitals_json"))
        )
    }
}
