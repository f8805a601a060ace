package com.zendador.usbipdcpp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zendador.usbipdcpp.R

// Shared button labels and title used by the log section.
internal object `ComposableSingletons$LogSectionKt` {
  /**
   * stringResource resolves during composition, so the label follows the current locale.
   */
  internal val `lambda$_871229269`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.expand)
    )
  }

  internal val `lambda$_48253420`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.copy)
    )
  }

  internal val `lambda$_1166433933`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.clear)
    )
  }

  /**
   * This one has no RowScope receiver, so it fits a plain composable slot, not row content.
   */
  internal val `lambda$1754117092`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.log_messages)
    )
  }

  internal val `lambda$_1367525109`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.close)
    )
  }
}
