/*
 * Supplies a random non-zero 32-bit value read as unsigned, ranging from 1 to 4294967295.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import java.util.Random

internal class RandomUIntProvider: Provider<Long> {

    override fun invoke(): Long {
        val randomInt = Random().nextInt().let {
            if (it == 0) it + 1
            else it
        }

        // Negative ints wrap upward, e.g. -1 becomes 4294967295.
        return randomInt.toUInt().toLong()
    }
}
