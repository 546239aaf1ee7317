package com.valdeno.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valdeno.app.session.WalkieSessionManager
import com.valdeno.app.ui.SettingsScreen
import com.valdeno.app.ui.WalkieScreen
import com.valdeno.app.ui.theme.ValdeNoTheme

/**
 * Entry activity hosting the ValdeNo Compose UI.
 *
 * An intent carrying the boolean extra "EXTRA_AUTO_START_TALK", or the ACTION_ASSIST action of the
 * "Long-Press Power / Assistant" trigger, starts listening right away.
 */
class MainActivity : ComponentActivity() {
    private lateinit var session: WalkieSessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before handleAutoStartIntent runs; reading the lateinit field earlier would
        // throw UninitializedPropertyAccessException.
        session = WalkieSessionManager.getInstance(this)
        enableEdgeToEdge()
        // Only a fresh launch starts listening; a recreated activity still holds the same intent.
        if (savedInstanceState == null) handleAutoStartIntent(intent)
        setContent {
            ValdeNoTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF0F172A),
                ) {
                    WalkieApp(session = session)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later intent reads see this one, not the launch intent.
        setIntent(intent)
        handleAutoStartIntent(intent)
    }

    private fun handleAutoStartIntent(intent: Intent?) {
        // A null intent or absent extra counts as false; an explicit true or the assist action
        // starts listening.
        if (intent?.getBooleanExtra("EXTRA_AUTO_START_TALK", false) == true || intent?.action == Intent.ACTION_ASSIST) {
            session.startListening()
        }
    }
}

@Composable
fun WalkieApp(session: WalkieSessionManager) {
    // Held by remember only, so the chosen screen survives recomposition but resets to WALKIE when
    // the activity is recreated.
    var currentScreen by remember { mutableStateOf(Screen.WALKIE) }

    when (currentScreen) {
        Screen.WALKIE -> WalkieScreen(
            session = session,
            onOpenSettings = { currentScreen = Screen.SETTINGS },
        )
        Screen.SETTINGS -> SettingsScreen(
            session = session,
            onBack = { currentScreen = Screen.WALKIE },
        )
    }
}
