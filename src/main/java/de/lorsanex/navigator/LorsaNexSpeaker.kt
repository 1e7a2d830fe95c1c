/*
 * Speaks text through an Android TextToSpeech engine in a selectable language, and ignores every
 * speak request until the engine reports successful initialization.
 */
package de.lorsanex.navigator

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

internal class LorsaNexSpeaker(context: Context) : TextToSpeech.OnInitListener {
    private var ready = false
    private val engine = TextToSpeech(context.applicationContext, this)
    private var language = "ru"

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            // A language set before init completes is only stored, so it is applied here.
            engine.language = Locale.forLanguageTag(language)
        }
    }

    fun setLanguage(value: String) {
        language = value
        if (ready) {
            engine.language = Locale.forLanguageTag(value)
        }
    }

    fun speak(text: String) {
        if (ready) {
            // QUEUE_FLUSH cuts off any utterance still playing.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lorsanex-current-screen")
        }
    }

    fun close() {
        engine.stop()
        engine.shutdown()
    }
}
