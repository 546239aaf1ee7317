/*
 * Runs a push-to-talk voice session. Speech recognizer callbacks feed the transcript and audio
 * level flows, and a final result becomes a user message. The AI engine's reply is added to the
 * history on a main-thread coroutine and then spoken by text-to-speech, whose finish callback sets
 * the state back to IDLE. State, transcript, history and level are exposed as read-only StateFlows
 * from one shared instance, which keeps only the application context.
 */
package com.valdeno.app.session

import android.content.Context
import com.valdeno.app.ai.AiEngine
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.tools.ToolRegistry
import com.valdeno.app.voice.HapticFeedbackHelper
import com.valdeno.app.voice.SpeechRecognizerHelper
import com.valdeno.app.voice.TextToSpeechHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WalkieSessionManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    val prefs = WalkiePreferences(appContext)
    val toolRegistry = ToolRegistry(appContext)
    val haptics = HapticFeedbackHelper(appContext)
    val aiEngine = AiEngine(prefs, toolRegistry)

    /**
     * The main dispatcher makes the state updates and TTS calls that follow the AI reply run on
     * the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private val _state = MutableStateFlow(WalkieState.IDLE)
    val state: StateFlow<WalkieState> = _state.asStateFlow()

    private val _transcript = MutableStateFlow("")
    val transcript: StateFlow<String> = _transcript.asStateFlow()

    private val _conversationHistory = MutableStateFlow<List<ConversationMessage>>(emptyList())
    val conversationHistory: StateFlow<List<ConversationMessage>> = _conversationHistory.asStateFlow()

    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel.asStateFlow()

    /**
     * The constructor callback is empty, and the finish listener set in apply returns the state to
     * IDLE after each utterance.
     */
    private val ttsHelper = TextToSpeechHelper(appContext) {}.apply {
        setOnSpeechFinished {
            _state.value = WalkieState.IDLE
        }
    }

    /**
     * An error shows its message in the transcript with state ERROR. For the level, rms 3 gives (2
     * + 3) / 10 = 0.5, and rms -4 clamps to 0.
     */
    private val speechRecognizer: SpeechRecognizerHelper = SpeechRecognizerHelper(
        context = appContext,
        onPartialResult = { partial ->
            _transcript.value = partial
        },
        onFinalResult = { finalText ->
            _transcript.value = finalText
            onVoiceCaptureFinished(finalText)
        },
        onError = { err ->
            _state.value = WalkieState.ERROR
            _transcript.value = err
        },
        onRmsChanged = { rms ->
            // shift and clamp to 0..10, then scale to 0..1
            _audioLevel.value = (2f + rms).coerceIn(0f, 10f) / 10f
        }
    )

    fun startListening() {
        // Only an active capture is refused, so SPEAKING, ERROR or THINKING are interrupted, and
        // any speech is stopped first.
        if (_state.value == WalkieState.LISTENING) return
        ttsHelper.stop()
        haptics.clickDown()
        _state.value = WalkieState.LISTENING
        _transcript.value = "Listening..."
        speechRecognizer.startListening()
    }

    fun stopListeningManually() {
        if (_state.value == WalkieState.LISTENING) {
            haptics.clickRelease()
            // This only ends capture, and the recognizer's final-result callback then carries the
            // text on to onVoiceCaptureFinished.
            speechRecognizer.stopListening()
        }
    }

    fun sendQuery(userText: String) {
        onVoiceCaptureFinished(userText)
    }

    /**
     * Voice results and typed queries both end here, and blank text returns to IDLE without adding
     * anything to the history.
     */
    private fun onVoiceCaptureFinished(userText: String) {
        haptics.clickRelease()
        if (userText.isBlank()) {
            _state.value = WalkieState.IDLE
            return
        }

        addMessage("You", userText)
        _state.value = WalkieState.THINKING

        // The reply is stored in the history even when listening has restarted meanwhile.
        scope.launch {
            val aiResponse = aiEngine.processUserPrompt(userText)
            addMessage("ValdeNo", aiResponse.replyText, aiResponse.latencyMs)
            // Listening started again while the reply was computed: it is shown, not spoken.
            if (_state.value == WalkieState.LISTENING) return@launch
            _state.value = WalkieState.SPEAKING
            haptics.responseReady()
            ttsHelper.speak(aiResponse.replyText)
        }
    }

    private fun addMessage(sender: String, text: String, latencyMs: Long? = null) {
        val current = _conversationHistory.value.toMutableList()
        current.add(0, ConversationMessage(sender = sender, text = text, latencyMs = latencyMs))
        // New messages go in at index 0, so take(20) drops the oldest, and the 21st message
        // removes the first one sent.
        _conversationHistory.value = current.take(20) // keep the 20 most recent
    }

    fun stopSpeaking() {
        ttsHelper.stop()
        _state.value = WalkieState.IDLE
    }

    fun speakText(text: String) {
        ttsHelper.stop()
        _state.value = WalkieState.SPEAKING
        ttsHelper.speak(text)
    }

    companion object {
        @Volatile
        private var INSTANCE: WalkieSessionManager? = null

        /**
         * The volatile read is the fast path and the synchronized recheck lets only one instance
         * be built, so the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): WalkieSessionManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WalkieSessionManager(context).also { INSTANCE = it }
            }
        }
    }
}
