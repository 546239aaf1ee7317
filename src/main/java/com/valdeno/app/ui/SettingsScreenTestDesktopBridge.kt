/*
 * Queries the desktop hub with the URL and token currently entered. It clears the testing flag
 * once the call returns and shows the returned text in a long toast. Nothing is saved.
 */
package com.valdeno.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valdeno.app.session.WalkieSessionManager

internal suspend fun testDesktopBridge(session: WalkieSessionManager, context: Context, bridgeUrl: MutableState<String>, bridgeToken: MutableState<String>, isTestingBridge: MutableState<Boolean>) {
    val result = session.toolRegistry.queryDesktopHub(bridgeUrl.value, bridgeToken.value)
    isTestingBridge.value = false
    Toast.makeText(context, result, Toast.LENGTH_LONG).show()
}
