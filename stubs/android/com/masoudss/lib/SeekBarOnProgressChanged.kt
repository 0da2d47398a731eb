// Stand-in for WaveformSeekBar (com.masoudss.lib, JitPack only, not served by any registry here): only the members this app calls.
package com.masoudss.lib

/** Told about every progress change of a WaveformSeekBar; fromUser is true for touches. */
interface SeekBarOnProgressChanged {
    fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean)
}
