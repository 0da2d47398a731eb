/*
 * Decodes a text-encoded waveform into integer levels and resamples a level list to a new length
 * by linear interpolation. Callers can pass the output of decodeWaveform straight into
 * interpolateArray.
 */
package com.mt.app.spaces.utils

import com.mt.app.spaces.classes.Toolkit

object VoiceUtils {
    val BAR_WIDTH = Toolkit.dpToPx(2)

    // Maps '0'-'9' and 'a'-'z' to levels scaled by 255/31; other characters are skipped
    fun decodeWaveform(encoded: String): ArrayList<Int> {
        val result = ArrayList<Int>()
        encoded.toCharArray().forEach { ch ->
            val code = ch.code
            when (code) {
                in 48..57 -> {
                    val value = code - 48
                    result.add((value.toDouble() * 255.0 / 31.0).toInt())
                }

                in 97..122 -> {
                    val value = code - 87
                    result.add((value.toDouble() * 255.0 / 31.0).toInt())
                }
            }
        }
        return result
    }

    /**
     * Output index i maps to the fractional input position i*(inputSize-1)/(newSize-1). For
     * example, [0, 100] resized to 3 gives positions 0, 0.5 and 1, so the output is [0, 50, 100].
     * With newSize 1 the division is 0.0/0, which gives NaN, and NaN.toInt() is 0, so the single
     * output is data[0]. Empty data with a positive newSize throws on data[0].
     */
    fun interpolateArray(data: ArrayList<Int>, newSize: Int): ArrayList<Int> {
        val inputSize = data.size
        val output = ArrayList<Int>(newSize)

        for (i in 0 until newSize) {
            val index = i * (inputSize - 1).toDouble() / (newSize - 1)
            val lowerIndex = Math.floor(index).toInt()
            val upperIndex = Math.ceil(index).toInt()

            // Interpolate between the lower and upper index values
            if (lowerIndex == upperIndex) {
                output.add(data[lowerIndex])
            } else {
                val lowerValue = data[lowerIndex]
                val upperValue = data[upperIndex]
                // Only the weighted difference is truncated by toInt, not the whole sum.
                val interpolatedValue =
                    lowerValue + ((upperValue - lowerValue) * (index - lowerIndex)).toInt()
                output.add(interpolatedValue)
            }
        }
        return output
    }
}
