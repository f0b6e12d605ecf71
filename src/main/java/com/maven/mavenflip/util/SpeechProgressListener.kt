package com.maven.mavenflip.util

import android.speech.tts.UtteranceProgressListener

/**
 * Speaks SpeechUtil's chunks one after another: when one is done it leaves the queue and the next
 * is spoken; after the last one, or on an error, the engine is stopped.
 */
class SpeechProgressListener(private val util: SpeechUtil) : UtteranceProgressListener() {

    /**
     * The engine calls these from a background thread, not the main thread.
     */
    override fun onStart(utteranceId: String?) {
        util.playing = true
    }

    /**
     * The queue's head is the chunk just spoken. Removing it makes the next chunk the head, which
     * is spoken now and removed when it is done.
     */
    override fun onDone(utteranceId: String?) {
        val list = util.listWait
        // A null or empty queue goes straight to stopService.
        if (!list.isNullOrEmpty()) list.removeAt(0)
        if (!list.isNullOrEmpty())
            util.speechMessage(list[0])
        else
            util.stopService()
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        util.stopService()
    }
}
