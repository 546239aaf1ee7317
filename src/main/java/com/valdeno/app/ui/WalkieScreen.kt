package com.valdeno.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.valdeno.app.session.WalkieAudioService
import com.valdeno.app.session.WalkieSessionManager
import com.valdeno.app.session.WalkieState

@Composable
fun WalkieScreen(session: WalkieSessionManager, onOpenSettings: () -> Unit) {
    val state by session.state.collectAsState()
    val transcript by session.transcript.collectAsState()
    val audioLevel by session.audioLevel.collectAsState()
    val history by session.conversationHistory.collectAsState()
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }

    // The background mic service starts once the microphone is granted.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) WalkieAudioService.start(context)
    }
    LaunchedEffect(Unit) {
        val wanted = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        )
        val missing = wanted.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (Manifest.permission.RECORD_AUDIO !in missing) WalkieAudioService.start(context)
        if (missing.isNotEmpty()) permissions.launch(missing.toTypedArray())
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ValdeNo", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings")
            }
        }
        Text(state.name, color = if (state == WalkieState.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        Text(transcript, style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(progress = { audioLevel }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                if (state == WalkieState.LISTENING) session.stopListeningManually() else session.startListening()
            }) {
                Text(if (state == WalkieState.LISTENING) "Stop listening" else "Talk")
            }
            if (state == WalkieState.SPEAKING) {
                OutlinedButton(onClick = session::stopSpeaking) { Text("Stop speaking") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Type a question") },
                modifier = Modifier.weight(1f),
            )
            Button(onClick = {
                session.sendQuery(query)
                query = ""
            }) { Text("Send") }
        }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Newest first, as the session keeps it; a tap replays the message.
            for (message in history) {
                Card(modifier = Modifier.fillMaxWidth().clickable { session.speakText(message.text) }) {
                    Column(Modifier.padding(12.dp)) {
                        val latency = message.latencyMs?.let { " · $it ms" } ?: ""
                        Text(message.sender + latency, style = MaterialTheme.typography.labelMedium)
                        Text(message.text)
                    }
                }
            }
        }
    }
}
