/*
 * Holds composable text lambdas for the log section's buttons and title. Each reads its string
 * resource when composed.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zendador.usbipdcpp.R

// Shared button labels and title used by the log section.
internal object LogSectionLabels {
  /**
   * Expand, copy, clear and close keep the default text style, with no size or color override.
   */
  internal val expandLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.expand)
    )
  }

  internal val copyLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.copy)
    )
  }

  internal val clearLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.clear)
    )
  }

  /**
   * Has no RowScope receiver, unlike the other labels, so it fits slots that take a plain
   * composable, such as a title slot.
   */
  internal val logMessagesTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.log_messages)
    )
  }

  internal val closeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.close)
    )
  }
}
