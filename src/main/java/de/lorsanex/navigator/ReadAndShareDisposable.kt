/*
 * Cleanup for a Compose DisposableEffect that halts any current speech on the captured
 * TextToSpeech engine and then releases it.
 */
package de.lorsanex.navigator

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

private class ReadAndShareDisposable(private val engine: TextToSpeech) : DisposableEffectResult {
  override fun dispose() {
    engine.stop()
    engine.shutdown()
  }
}
