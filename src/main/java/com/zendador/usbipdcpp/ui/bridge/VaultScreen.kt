/*
 * Builds a Compose screen that stores a portal login and a token PIN through Vault. The PIN is
 * sealed with a Cipher that becomes usable only after a system biometric or screen-lock prompt.
 * VaultScreen reads its UI state from Vault once, into remembered variables, and each click
 * handler updates the matching variable itself right after its Vault call. Storing the PIN runs in
 * a fixed order: a consent dialog, a PIN entry dialog, then prompt with Vault's encrypt cipher,
 * and only the cipher returned by a successful prompt goes to savePin. Reading it back follows the
 * same path with the decrypt cipher, and every outcome lands in one shared status line.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zendador.usbipdcpp.vault.Vault
import java.text.DateFormat
import java.util.Date
import javax.crypto.Cipher

/**
 * Accepts either a strong biometric or the device PIN, pattern or password. The same flag set
 * drives both the availability check in VaultScreen and the prompt itself, so the check matches
 * what the prompt will accept.
 */
private const val AUTHS = BiometricManager.Authenticators.BIOMETRIC_STRONG or
    BiometricManager.Authenticators.DEVICE_CREDENTIAL

/** Show the system biometric prompt wrapping [cipher]; deliver the result on the main thread. */
fun prompt(
    act: FragmentActivity,
    title: String,
    sub: String,
    cipher: Cipher,
    onOk: (Cipher) -> Unit,
    onErr: (String) -> Unit,
) {
    // No negative button is set, because BiometricPrompt rejects one when device credential is
    // among the allowed authenticators.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(sub)
        .setAllowedAuthenticators(AUTHS)
        .build()
    // Only success and error are overridden. A single unrecognised attempt goes to the default
    // onAuthenticationFailed, so it reaches neither onOk nor onErr and the system prompt stays
    // open.
    val cb = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
            // onOk receives the cipher carried back in the result, not the argument. A result with
            // no CryptoObject is reported through onErr instead, so onOk is never called with
            // null.
            val c = r.cryptoObject?.cipher
            if (c != null) onOk(c) else onErr("No key returned")
        }

        // Errors such as cancellation or lockout arrive here as the system's own message text,
        // which callers show as it is.
        override fun onAuthenticationError(code: Int, msg: CharSequence) = onErr(msg.toString())
    }
    // Callbacks run on the main executor, so onOk and onErr may write Compose state directly, as
    // VaultScreen's handlers do. authenticate returns at once, and the result comes later.
    BiometricPrompt(act, ContextCompat.getMainExecutor(act), cb).authenticate(
        info,
        BiometricPrompt.CryptoObject(cipher),
    )
}

/**
 * The credential vault: portal login and DSC PIN, stored through [Vault]. The PIN is saved and
 * read only behind a biometric or screen-lock prompt.
 */
@Composable
@Suppress("LongMethod")
fun VaultScreen(activity: FragmentActivity, pinOnly: Boolean = false) {
    // remember keeps one Vault for the life of this composition. The flags below are read from it
    // only at first composition, so each handler that changes Vault must also set the matching
    // flag.
    val vault = remember { Vault(activity) }
    // Starts from the saved user name, or empty when none is saved. The password field always
    // starts empty and never shows the stored password.
    var user by remember { mutableStateOf(vault.loginUser().orEmpty()) }
    var pass by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var hasLogin by remember { mutableStateOf(vault.hasLogin()) }
    var hasPin by remember { mutableStateOf(vault.hasPin()) }
    var showPinDialog by remember { mutableStateOf(false) }
    var showSetPinDialog by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    // One message line shared by every action. Each handler overwrites it, so only the latest
    // outcome shows, and null hides the line.
    var status by remember { mutableStateOf<String?>(null) }

    // Evaluated once when first composed, so it reflects what the device offered when the screen
    // appeared.
    val canBiometric = remember {
        BiometricManager.from(activity).canAuthenticate(AUTHS) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BC.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        Text("WELRARIX", color = BC.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        // With pinOnly true, the title reads Token PIN. The connection card, the login card and
        // the spacer after it are all skipped, leaving only the PIN card and the status line.
        Text(if (pinOnly) "Token PIN" else "Vault", color = BC.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(
            "Encrypted on this phone. Never sent anywhere by this screen.",
            color = BC.dim,
            fontSize = 15.sp,
        )
        Spacer(Modifier.height(20.dp))
        if (!pinOnly) {
            ConnectionCard()
        }

        // Portal login.
        if (!pinOnly) Card {
            Text("PORTAL LOGIN", color = BC.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = user,
                onValueChange = { user = it },
                label = { Text("User name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(10.dp))
            // The label says a saved password exists and that typing here replaces it, because the
            // field is emptied after every save.
            OutlinedTextField(
                value = pass,
                onValueChange = { pass = it },
                label = { Text(if (hasLogin) "Password (saved, type to replace)" else "Password") },
                singleLine = true,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    Text(
                        if (showPass) "Hide" else "Show",
                        color = BC.orange,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )
            // Password visibility is toggled by this pill. The trailing Show/Hide text only
            // mirrors the current state.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                Pill(if (showPass) "Hide password" else "Show password", BC.dim, { showPass = !showPass })
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Save needs a non-blank user name and a non-empty password, so a password made
                // only of spaces passes and such a user name does not. The name is trimmed and the
                // password is stored as typed; for example, user " ops " is saved as "ops".
                Button(
                    onClick = {
                        if (user.isBlank() || pass.isEmpty()) {
                            status = "Enter the user name and password."
                        } else {
                            vault.saveLogin(user.trim(), pass)
                            // Emptying the field removes the typed password from UI state. Setting
                            // hasLogin switches the label to the replace hint and shows Delete.
                            pass = ""
                            hasLogin = true
                            status = "Login saved."
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BC.orange, contentColor = BC.bg),
                ) {
                    Text("Save")
                }
                if (hasLogin) {
                    Pill("Delete", BC.red, {
                        // Deleting also empties the user field, so a later Save needs the name
                        // typed again.
                        vault.clearLogin()
                        hasLogin = false
                        user = ""
                        status = "Login deleted."
                    })
                }
            }
            if (hasLogin) {
                // Reads the stored name from Vault, not from the field, so edits that are not yet
                // saved do not change this line.
                Text("Saved for ${vault.loginUser()}", color = BC.orange, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }

        if (!pinOnly) Spacer(Modifier.height(14.dp))

        // DSC PIN.
        Card {
            Text("DSC PIN", color = BC.dim, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            // hasPin chooses between the store offer and the stored-PIN controls. Every handler
            // that saves or clears the PIN also sets it.
            if (!hasPin) {
                Text(
                    "Optional. Store your token PIN so you never mistype it. It is released only with your fingerprint or screen lock, each time.",
                    color = BC.text,
                    fontSize = 16.sp,
                )
                if (!canBiometric) {
                    Text(
                        "Set up a fingerprint or screen lock on this phone first.",
                        color = BC.amber,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Disabled when canBiometric is false, since the PIN can only be stored through
                // prompt.
                Button(
                    onClick = { showPinDialog = true },
                    enabled = canBiometric,
                    colors = ButtonDefaults.buttonColors(containerColor = BC.violet, contentColor = BC.text),
                ) {
                    Text("Store PIN")
                }
            } else {
                Text("PIN stored. Locked behind your fingerprint.", color = BC.orange, fontSize = 16.sp)
                // Only a positive value is shown, and 0 counts as no recorded time. Date reads the
                // value as epoch milliseconds, and it is formatted in the device's default
                // date-time style.
                val consentAt = vault.pinConsentAt()
                if (consentAt > 0L) {
                    Text(
                        "Consent given ${DateFormat.getDateTimeInstance().format(Date(consentAt))}",
                        color = BC.dim,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Pill("Test unlock") {
                        // A null cipher is treated as an unusable PIN key. The stored PIN is
                        // cleared and hasPin reset, so the card goes back to Store PIN.
                        val c = vault.pinDecryptCipher()
                        if (c == null) {
                            status = "The PIN key was reset (fingerprints changed). Store the PIN again."
                            vault.clearPin()
                            hasPin = false
                        } else {
                            // Only the length of the decrypted PIN is shown; a stored 6-character
                            // PIN gives "Unlocked: 6 digits (not shown)."
                            prompt(
                                activity,
                                "Unlock PIN",
                                "Confirm it is you",
                                c,
                                onOk = { cipher -> status = "Unlocked: ${vault.readPin(cipher).length} digits (not shown)." },
                                onErr = { e -> status = e },
                            )
                        }
                    }
                    Pill("Delete PIN", BC.red, {
                        vault.clearPin()
                        hasPin = false
                        status = "PIN deleted."
                    })
                }
            }
        }

        // The status block is placed after both cards, so it appears at the bottom in full and
        // pinOnly modes alike.
        status?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = BC.amber, fontSize = 15.sp)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The first of two steps, which only asks for consent. Continue clears pinInput before opening
    // the entry dialog, so text from an earlier attempt is not reused.
    if (showPinDialog) {
        AlertDialog(
            containerColor = BC.card,
            titleContentColor = BC.text,
            textContentColor = BC.text,
            onDismissRequest = { showPinDialog = false },
            title = { Text("Store your token PIN?") },
            text = { Text("Your eToken/DSC PIN is saved encrypted, released only with your fingerprint or lock, so you never mistype it. Continue?") },
            confirmButton = {
                TextButton(onClick = {
                    showPinDialog = false
                    pinInput = ""
                    showSetPinDialog = true
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = { showPinDialog = false }) { Text("Cancel") } },
        )
    }
    // Lock it ignores a blank PIN. It copies pinInput into s before clearing the field, because
    // prompt returns at once and onOk runs later; the copy is what gets saved. The dialog closes
    // before the system prompt opens. An error leaves hasPin unchanged and puts the message in
    // status.
    if (showSetPinDialog) {
        AlertDialog(
            containerColor = BC.card,
            titleContentColor = BC.text,
            textContentColor = BC.text,
            onDismissRequest = { showSetPinDialog = false },
            title = { Text("Token PIN") },
            text = {
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { pinInput = it },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = fieldColors(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (pinInput.isBlank()) return@TextButton
                    val s = pinInput
                    showSetPinDialog = false
                    prompt(
                        activity,
                        "Lock the PIN",
                        "Confirm with your fingerprint",
                        vault.pinEncryptCipher(),
                        onOk = { cipher ->
                            vault.savePin(cipher, s)
                            hasPin = true
                            status = "PIN stored."
                        },
                        onErr = { e -> status = e },
                    )
                    pinInput = ""
                }) { Text("Lock it") }
            },
            dismissButton = {
                TextButton(onClick = { showSetPinDialog = false; pinInput = "" }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Shared outlined-field colours, used by both login fields and the PIN entry field.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = BC.text,
    unfocusedTextColor = BC.text,
    cursorColor = BC.orange,
    focusedBorderColor = BC.orange,
    unfocusedBorderColor = BC.line,
    focusedLabelColor = BC.orange,
    unfocusedLabelColor = BC.dim,
)
