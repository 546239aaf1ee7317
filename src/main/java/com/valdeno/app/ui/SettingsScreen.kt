package com.valdeno.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.TriggerMode
import com.valdeno.app.session.WalkieSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(session: WalkieSessionManager, onBack: () -> Unit) {
    val prefs = session.prefs
    val context = LocalContext.current
    // The test helpers end with toasts, so they resume on the main thread.
    val scope = rememberCoroutineScope()
    val testResults = remember { mutableStateOf(mapOf<AiProvider, Pair<Boolean, String>>()) }
    val testingProvider = remember { mutableStateOf<AiProvider?>(null) }
    val selectedProvider = remember { mutableStateOf(prefs.provider) }
    val bridgeUrl = remember { mutableStateOf(prefs.desktopBridgeUrl) }
    val bridgeToken = remember { mutableStateOf(prefs.desktopBridgeToken) }
    val isTestingBridge = remember { mutableStateOf(false) }
    var triggerMode by remember { mutableStateOf(prefs.triggerMode) }
    var systemPrompt by remember { mutableStateOf(prefs.systemPrompt) }
    val memoryManager = session.toolRegistry.memoryManager
    val memories = remember { mutableStateListOf(*memoryManager.memories.toTypedArray()) }

    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
        }

        Section("AI provider")
        for (provider in AiProvider.entries) {
            Choice("${provider.displayName} · ${provider.defaultModel}", selectedProvider.value == provider) {
                selectedProvider.value = provider
                prefs.provider = provider
            }
        }

        Section("API keys")
        val cloud = listOf(
            Triple(AiProvider.GROQ, prefs::groqApiKey, ::testGroqProvider),
            Triple(AiProvider.GEMINI, prefs::geminiApiKey, ::testGeminiProvider),
            Triple(AiProvider.ANTHROPIC, prefs::anthropicApiKey, ::testAnthropicProvider),
            Triple(AiProvider.OPENAI, prefs::openAiApiKey, ::testOpenAiProvider),
        )
        for ((provider, keyPref, test) in cloud) {
            val name = provider.displayName.substringBefore(" (")
            var key by remember { mutableStateOf(keyPref.get()) }
            Field("$name API key", key) {
                key = it
                keyPref.set(it)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = testingProvider.value == null, onClick = {
                    testingProvider.value = provider
                    scope.launch(Dispatchers.Main) { test(session, prefs, context, testResults, testingProvider, selectedProvider) }
                }) { Text(if (testingProvider.value == provider) "Testing $name..." else "Test $name") }
                testResults.value[provider]?.let { (ok, message) ->
                    Text(
                        (if (ok) "Pass: " else "Fail: ") + message,
                        color = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        Section("Trigger")
        for (mode in TriggerMode.entries) {
            Choice(mode.displayName, triggerMode == mode) {
                triggerMode = mode
                prefs.triggerMode = mode
            }
        }

        Section("Tools")
        Toggle("Notifications tool", prefs.enableNotificationTool) { prefs.enableNotificationTool = it }
        Toggle("Memos tool", prefs.enableMemosTool) { prefs.enableMemosTool = it }

        Section("Desktop bridge")
        Toggle("Desktop bridge", prefs.enableDesktopBridge) { prefs.enableDesktopBridge = it }
        Field("Bridge URL", bridgeUrl.value) {
            bridgeUrl.value = it
            prefs.desktopBridgeUrl = it
        }
        Field("Bridge token", bridgeToken.value) {
            bridgeToken.value = it
            prefs.desktopBridgeToken = it
        }
        Button(enabled = !isTestingBridge.value, onClick = {
            isTestingBridge.value = true
            scope.launch(Dispatchers.Main) { testDesktopBridge(session, context, bridgeUrl, bridgeToken, isTestingBridge) }
        }) { Text(if (isTestingBridge.value) "Testing bridge..." else "Test bridge") }

        Section("System prompt")
        OutlinedTextField(
            value = systemPrompt,
            onValueChange = {
                systemPrompt = it
                prefs.systemPrompt = it
            },
            modifier = Modifier.fillMaxWidth(),
        )

        Section("Memories")
        if (memories.isEmpty()) Text("No memories saved yet.")
        for (memory in memories) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(memory.text)
                    Text(memory.getFormattedDate(), style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                }
                TextButton(onClick = {
                    memoryManager.deleteMemory(memory.id)
                    memories.remove(memory)
                }) { Text("Delete") }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

@Composable
private fun Toggle(label: String, initial: Boolean, save: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(
        Modifier.fillMaxWidth().toggleable(on) {
            on = it
            save(it)
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
