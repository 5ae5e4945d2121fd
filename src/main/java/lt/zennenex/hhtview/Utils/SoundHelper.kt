/*
 * Plays a short error beep on the alarm stream. The alarm stream's volume is raised when the
 * companion is first initialized, and the tone generator is created on the first playError call.
 */
package lt.zennenex.hhtview.Utils

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import lt.zennenex.hhtview.core.EQApplication

class SoundHelper {
    companion object {
        init {
            setMaxVolumeForAlarm()
        }

        fun setMaxVolumeForAlarm() {
            val audioManager = EQApplication.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 100, 0)
        }

        // One generator plays every error tone, so repeated errors take no new native resources.
        private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }

        fun playError() {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP)
        }
    }
}
