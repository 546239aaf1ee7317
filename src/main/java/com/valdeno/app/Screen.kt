/*
 * Names the two screens WalkieApp switches between; it starts on WALKIE.
 */
package com.valdeno.app

enum class Screen { WALKIE, SETTINGS }
