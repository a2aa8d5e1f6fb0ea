package com.instabug.apm.cache.handler.experiment.mapping

import com.instabug.library.map.TwoWayMapper
import org.json.JSONArray

/**
 * Maps a session's experiments to the blob stored for them and back: the UTF-8 bytes of a JSON
 * array of strings.
 */
internal class ExperimentCacheMapper : TwoWayMapper<List<String>, ByteArray> {

    /**
     * An empty list becomes the bytes of [].
     */
    override fun mapForwards(from: List<String>): ByteArray =
        JSONArray(from).toString().toByteArray(Charsets.UTF_8)

    override fun mapBackwards(from: ByteArray): List<String> {
        val array = JSONArray(String(from, Charsets.UTF_8))
        // Malformed bytes throw JSONException to the caller; [] gives an empty list.
        return List(array.length()) { index -> array.getString(index) }
    }

    companion object {
        @JvmStatic
        fun getMapper(): TwoWayMapper<List<String>, ByteArray> = ExperimentCacheMapper()
    }
}
