/*
 * Asks Credential Manager for a Google ID credential tied to the given web client id and turns the
 * outcome into a one-key JSON string. A credential of the Google ID token type is unpacked into
 * its token, and any other credential type is reported as unsupported. Each exception becomes an
 * error string, except coroutine cancellation, which is rethrown.
 */
package com.zendador.usbipdcpp.ui.app

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Native "Sign in with Google" through Android Credential Manager. Returns a
 * JSON object with either {"idToken": ...} or {"error": ...}. Failures are
 * returned as data, not exceptions.
 */
object GoogleSignIn {
    suspend fun run(context: Context, webClientId: String): String =
        try {
            // With authorized-account filtering and auto-select both off, the picker lists every
            // Google account on the device and always waits for the user to choose.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(webClientId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
            val manager = CredentialManager.create(context)
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val credential = manager.getCredential(context, request).credential
            if (
                credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val token = GoogleIdTokenCredential.createFrom(credential.data)
                JSONObject().put("idToken", token.idToken).toString()
            } else {
                JSONObject().put("error", "unsupported credential").toString()
            }
        } catch (_: GetCredentialCancellationException) {
            // This catch sits before GetCredentialException, its parent type, so a dismissed
            // picker gives the plain "cancelled" error.
            JSONObject().put("error", "cancelled").toString()
        } catch (e: GetCredentialException) {
            // The combined text is cut to its first 160 characters, so a 300-character message is
            // truncated.
            JSONObject().put("error", "${e.type}: ${e.message.orEmpty()}".take(160)).toString()
        } catch (e: CancellationException) {
            // A cancelled caller ends here as cancelled, so no answer reaches the page.
            throw e
        } catch (e: Throwable) {
            // A null message falls back to the exception's simple class name.
            JSONObject().put("error", (e.message ?: e.javaClass.simpleName).take(160)).toString()
        }
}
