/*
 * Maps a stored theme key to AppCompat's app-wide night mode: dark, follow the system, or light.
 */
package com.ralvatec.newmemo.util

import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {
    private const val L_THEME = "L_THEME"
    private const val D_THEME = "D_THEME"
    private const val S_THEME = "S_THEME"

    fun applyTheme(theme: String) {
        // Any other string, the empty one included, matches no branch and leaves the current night
        // mode unchanged.
        when (theme) {
            D_THEME -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            S_THEME -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            L_THEME -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
