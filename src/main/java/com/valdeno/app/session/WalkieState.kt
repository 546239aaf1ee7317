package com.valdeno.app.session

/**
 * ERROR holds until another action such as startListening sets a new state.
 */
enum class WalkieState {
    IDLE,       // Standing by
    LISTENING,  // Recording speech
    THINKING,   // Communicating with AI/tool engine
    SPEAKING,   // Talking back via TTS
    ERROR       // Something went wrong
}
