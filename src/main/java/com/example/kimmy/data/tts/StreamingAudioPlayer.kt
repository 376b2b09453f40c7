package com.example.kimmy.data.tts

import android.media.AudioTrack

/**
 * Holds the AudioTrack that streamed speech plays through; ChatViewModel only releases it.
 */
class StreamingAudioPlayer(private val audioTrack: AudioTrack) {

    /**
     * After release the AudioTrack cannot be used again.
     */
    fun release() {
        audioTrack.release()
    }
}
