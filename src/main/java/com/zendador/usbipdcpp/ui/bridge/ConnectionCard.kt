/*
 * Shows a form that edits one address and two secret keys, all held as remembered Compose state.
 * The address starts from Tailnet.signer, and the two saved flags start from Vault.hasSecret.
 * Typed keys stay only in that state until Save is pressed. Save then writes the address through
 * Tailnet.setSigner and stores each non-blank key, trimmed, in the Vault. It also clears that
 * key's field, marks it saved and shows a status line. The private colors helper gives all three
 * text fields the same color set.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.vault.Vault

/** Card for the signer address and the two keys, stored on the phone. */
@Composable
fun ConnectionCard() {
    val context = LocalContext.current
    // remember keeps one Vault per composition, so recomposing the card does not build a new one
    // from the context.
    val vault = remember { Vault(context) }
    // The stored address is read once, when the card first composes, so a later change to it
    // elsewhere does not refresh this field.
    var signer by remember { mutableStateOf(Tailnet.signer(context)) }
    // Key fields always start empty and never hold the stored secret; only the boolean from
    // hasSecret tells the label that one exists.
    var tailnetKey by remember { mutableStateOf("") }
    var tailnetKeySaved by remember { mutableStateOf(vault.hasSecret(Tailnet.SECRET_KEY)) }
    var runnerToken by remember { mutableStateOf("") }
    var runnerTokenSaved by remember { mutableStateOf(vault.hasSecret(Tailnet.SECRET_RUNNER)) }
    // Null means no confirmation line is shown; once set, it stays set while the card remains in
    // composition.
    var status by remember { mutableStateOf<String?>(null) }

    Card {
        Text(
            "CONNECTION",
            color = BC.dim,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = signer,
            onValueChange = { signer = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Link and keys helper address") },
            singleLine = true,
            colors = colors(),
        )
        // Keys are masked; a saved key is only replaced when a new one is typed.
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = tailnetKey,
            onValueChange = { tailnetKey = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (tailnetKeySaved) "Link key (saved, type to replace)" else "Link key") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = colors(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = runnerToken,
            onValueChange = { runnerToken = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (runnerTokenSaved) "Computer key (saved, type to replace)" else "Computer key") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = colors(),
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Pill(
                text = "Save",
                onClick = {
                    Tailnet.setSigner(context, signer)
                    if (tailnetKey.isNotBlank()) {
                        vault.saveSecret(Tailnet.SECRET_KEY, tailnetKey.trim())
                        // Emptying the field after storing drops the secret from UI state and,
                        // together with the saved flag, switches the label to its replace wording.
                        tailnetKey = ""
                        tailnetKeySaved = true
                    }
                    if (runnerToken.isNotBlank()) {
                        vault.saveSecret(Tailnet.SECRET_RUNNER, runnerToken.trim())
                        runnerToken = ""
                        runnerTokenSaved = true
                    }
                    status = "Saved on this phone."
                },
            )
        }
        // The spacer and message are composed only after a Save has set a non-null status.
        status?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = BC.ok, fontSize = 15.sp)
        }
    }
}

/**
 * Each focus state picks between two BC values for the border and the label, so a focused field
 * stands out from the others.
 */
@Composable
private fun colors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = BC.text,
    unfocusedTextColor = BC.text,
    cursorColor = BC.orange,
    focusedBorderColor = BC.orange,
    unfocusedBorderColor = BC.line,
    focusedLabelColor = BC.orange,
    unfocusedLabelColor = BC.dim,
)
