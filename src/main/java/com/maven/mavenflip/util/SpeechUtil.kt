package com.maven.mavenflip.util

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log

import java.util.ArrayList
import java.util.Locale
import kotlin.math.min

/**
 * Speaks text through TextToSpeech by cutting it into chunks of at most limitSize characters at
 * spaces.
 */
class SpeechUtil(var delegate: SpeechDelegate) {
    private var mTTS: TextToSpeech? = null
    var playing: Boolean = false
    var listWait: ArrayList<String?>? = null
    private val limitSize = 500

    fun startService(context: Context) {
        try {
            // Raises media volume to its maximum before any speech starts.
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            audio?.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND or AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
            // The init callback runs asynchronously; mTTS is assigned before it fires, so it can
            // be used inside.
            mTTS = TextToSpeech(context) { status ->
                mTTS?.setLanguage(Locale("pt", "BR"))
                Log.d("Debug", "LOCALE->" + mTTS?.voice?.locale)
                mTTS?.setOnUtteranceProgressListener(SpeechProgressListener(this))
                // delegate.started is signalled only on successful initialisation.
                if (status != TextToSpeech.ERROR) {
                    mTTS?.setLanguage(Locale("PT-BR"))
                    delegate.started()
                }
            }
        } catch (e: Exception) {
        }
    }

    fun speech(message: String) {
        splitMessage(message)
    }

    private fun splitMessage(message: String) {
        listWait = ArrayList()
        var i = 0
        while (i < message.length) {
            // Example: 1200 characters gives a cut near 500, moved back to a space; the next chunk
            // starts after that space, which is skipped. A cut with no space stays where it is.
            val index = getIndex(i + min(limitSize, message.length - i), message, i)
            val part = message.substring(i, index)
            listWait?.add(part)
            i = if (index < message.length && message[index] == ' ') index + 1 else index
        }
        // Empty text produces no chunks and shuts the engine down straight away.
        if (listWait?.isNotEmpty() == true) {
            speechMessage(listWait!![0])
        } else {
            stopService()
        }
    }

    // Moves the split point back to the nearest space after start so words are not cut
    private fun getIndex(index: Int, message: String, start: Int): Int {
        var resultIndex = index
        // At the end of the message no adjustment is needed.
        if (resultIndex != message.length) {
            var lastChar = message.substring(resultIndex, resultIndex + 1)
            if (lastChar != " ") {
                // Walks left until a space; a chunk with no space is cut at the limit.
                while (lastChar != " ") {
                    if (resultIndex == start) return index
                    lastChar = message.substring(--resultIndex, resultIndex + 1)
                }
            }
        }
        return resultIndex
    }

    internal fun speechMessage(message: String?) {
        System.out.println("SpeechUtil:: speech = $message")
        val bundle = Bundle()
        bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        // QUEUE_FLUSH drops anything still queued, so only one chunk plays at a time.
        mTTS?.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, "")
    }

    /**
     * Shuts the engine down; startService must run again before more speech.
     */
    fun stopService() {
        Log.d("maven", "stopservice")
        playing = false
        mTTS?.stop()
        mTTS?.shutdown()

        delegate.finalized()
    }

}
