/*
 * Builds biometric prompt settings, titled from the activity's string resources.
 */
package com.ralvatec.newmemo.fingerprint

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.fragment.app.FragmentActivity
import com.ralvatec.newmemo.R

class CreateBiometric {

    fun createPromptInfo (activity: FragmentActivity): BiometricPrompt.PromptInfo {
         // With device credential allowed, no negative button is set, since the builder rejects
         // that pairing; confirmation is off so a passive match such as face completes without an
         // extra tap.
         return PromptInfo.Builder()
             .setTitle(activity.getString(R.string.fingerprint_title))
             .setAllowedAuthenticators(BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
             .setConfirmationRequired(false)
             .build()
    }
}
