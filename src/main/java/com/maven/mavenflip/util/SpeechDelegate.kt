package com.maven.mavenflip.util

/**
 * Told by SpeechUtil when its engine is ready to speak and when it has stopped (the text spoken,
 * an error, or stopService).
 */
interface SpeechDelegate {
    fun started()
    /**
     * The one stop signal for all three causes; there is no separate error callback.
     */
    fun finalized()
}
