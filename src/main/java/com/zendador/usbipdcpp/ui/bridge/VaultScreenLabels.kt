/*
 * Holds fixed pieces of composable UI text for login and PIN-storage prompts. Each one is built
 * once as a shared lambda, so every caller reuses the same instance instead of making a new lambda
 * on each composition. Entries with no parameters fill title or label slots. Entries taking a
 * RowScope fit button content slots and ignore the scope they are given.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

object VaultScreenLabels {
    /**
     * Each key is a distinct constant that identifies the lambda's group to the Compose runtime.
     * tracked = false marks it as not tracked for recomposition, which fits because its body reads
     * no changing state.
     */
    val portalUserNameLabel = composableLambdaInstance(key = 675364757, tracked = false) @Composable {
        Text(text = "Portal user name")
    }
    val saveLoginButtonLabel = composableLambdaInstance(key = 654741380, tracked = false) @Composable { _: RowScope ->
        Text(text = "Save login")
    }
    val storePinButtonLabel = composableLambdaInstance(key = -1773454506, tracked = false) @Composable { _: RowScope ->
        Text(text = "Store my PIN")
    }
    val agreeButtonLabel = composableLambdaInstance(key = -2039704690, tracked = false) @Composable { _: RowScope ->
        Text(text = "I agree", color = BC.orange)
    }
    val cancelTextButtonLabel = composableLambdaInstance(key = 1710390032, tracked = false) @Composable { _: RowScope ->
        Text(text = "Cancel", color = BC.dim)
    }
    val storePinQuestion = composableLambdaInstance(key = 2024245845, tracked = false) @Composable {
        Text(text = "Store your DSC PIN?")
    }
    val pinInfoText = composableLambdaInstance(key = 1751809558, tracked = false) @Composable {
        Text(
            text = "\u2022 The PIN is encrypted on this phone and can only be opened with your fingerprint or screen lock.\n\u2022 It is used only when you start a bid, to sign for you.\n\u2022 A wrong PIN counts against the token's retry limit. Check it before saving.\n\u2022 Anyone who can pass your phone's lock could use it. You can delete it any time.",
            fontSize = 16.sp
        )
    }
    val saveButtonLabel = composableLambdaInstance(key = 582543799, tracked = false) @Composable { _: RowScope ->
        Text(text = "Save", color = BC.orange)
    }
    /**
     * Same text and colour as cancelTextButtonLabel, but a separate instance with its own key.
     */
    val cancelLabel = composableLambdaInstance(key = 946010297, tracked = false) @Composable { _: RowScope ->
        Text(text = "Cancel", color = BC.dim)
    }
    val enterDscPinTitle = composableLambdaInstance(key = 1913735870, tracked = false) @Composable {
        Text(text = "Enter your DSC PIN")
    }
    val pinLabel = composableLambdaInstance(key = 645873881, tracked = false) @Composable {
        Text(text = "PIN")
    }
}
