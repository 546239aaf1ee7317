package com.valdeno.app.voice

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short, distinct vibrations for pressing talk, releasing it, and a reply being ready. */
class HapticFeedbackHelper(context: Context) {
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)

    fun clickDown() = vibrate(VibrationEffect.createOneShot(40, 200))

    fun clickRelease() = vibrate(VibrationEffect.createOneShot(15, 90))

    fun responseReady() = vibrate(VibrationEffect.createWaveform(longArrayOf(0, 30, 70, 30), -1))

    private fun vibrate(effect: VibrationEffect) {
        if (vibrator?.hasVibrator() == true) vibrator.vibrate(effect)
    }
}
