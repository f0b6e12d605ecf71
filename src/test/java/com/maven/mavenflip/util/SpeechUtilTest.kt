/*
 * Tests SpeechUtil over Robolectric's ShadowTextToSpeech. A long text is split into pieces of at
 * most 500 characters that are spoken in turn, the SpeechDelegate hears started and finalized once
 * each, and the engine is shut down at the end or after an error. start() has to run before
 * speech(), because the engine becomes usable only once its init listener reports success. The
 * failed-init test reports ERROR instead and expects no report at all.
 */
package com.maven.mavenflip.util

import android.speech.tts.TextToSpeech
import com.maven.mavenflip.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SpeechUtilTest {

    /**
     * Delegate calls in the order they arrive, compared below as whole lists.
     */
    private val reported = mutableListOf<String>()
    private val util = SpeechUtil(object : SpeechDelegate {
        override fun started() { reported += "started" }
        override fun finalized() { reported += "finalized" }
    })

    /** Starts the engine with a Brazilian Portuguese voice; the shadow engine is ready at once. */
    private fun start(): ShadowTextToSpeech {
        // Marks Brazilian Portuguese as available in the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale("pt", "BR"))
        util.startService(RuntimeEnvironment.getApplication())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow never calls the init listener itself, so the test reports success by hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /**
     * 150 words: 9 of 8 characters, 90 of 9 and 51 of 10 give 1392 characters, plus 149 spaces
     * makes 1541 in all, which needs at least four pieces of 500.
     */
    private val text = (1..150).joinToString(" ") { "palavra$it" }

    @Test
    fun aLongTextIsSpokenInChunksOneAfterAnother() {
        val tts = start()
        util.speech(text)
        waitFor { "finalized" in reported }
        assertEquals(listOf("started", "finalized"), reported)
        assertEquals(4, tts.spokenTextList.size)
        assertTrue(tts.spokenTextList.all { it.length <= 500 })
        // Joining the pieces with single spaces gives the text back, so the pieces break at spaces
        // and drop only the space at each break.
        assertEquals(text, tts.spokenTextList.joinToString(" "))
        assertTrue(tts.isShutdown)
        assertFalse(util.playing)
    }

    @Test
    fun aTextWithoutSpacesIsCutAtTheLimitAndKeptWhole() {
        val tts = start()
        val word = "a".repeat(1200)
        util.speech(word)
        waitFor { "finalized" in reported }
        // With no space to break at, 1200 characters are cut hard into 500, 500 and 200, and
        // nothing is lost.
        assertEquals(listOf(500, 500, 200), tts.spokenTextList.map { it.length })
        assertEquals(word, tts.spokenTextList.joinToString(""))
    }

    @Test
    fun anEngineThatFailsWithoutAVoiceDoesNotStart() {
        util.startService(RuntimeEnvironment.getApplication())
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(reported.isEmpty())
    }

    @Test
    fun anErrorStopsTheSpeech() {
        val tts = start()
        util.speech(text)
        // An error during the first piece ends the speech: the engine is shut down, both delegate
        // calls still arrive, and only that first piece was spoken.
        @Suppress("DEPRECATION")
        tts.utteranceProgressListener.onError("")
        waitFor { tts.isShutdown }
        assertEquals(listOf("started", "finalized"), reported)
        assertEquals(1, tts.spokenTextList.size)
    }
}
