package com.example.kimmy.data.tts

import android.media.AudioTrack

/**
 * Holds the AudioTrack that streamed speech is written to.
 */
class StreamingAudioPlayer(private val audioTrack: AudioTrack) {

    fun release() {
        audioTrack.release()
    }
}
