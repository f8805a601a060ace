/*
 * Holds composable text lambdas with a RowScope receiver, so they fit content slots that take one,
 * such as Material3 button content. Each reads its string resource when composed, so the text
 * follows the current locale.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.zendador.usbipdcpp.R

// Shared button labels used by the device section.
internal object DeviceSectionLabels {
  internal val refreshLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.refresh)
    )
  }

  /**
   * Uses the theme's error color and a smaller 12 sp size, which sets it apart from the bind
   * label.
   */
  internal val unbindLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.unbind),
      color = MaterialTheme.colorScheme.error,
      fontSize = 12.sp
    )
  }

  /**
   * Shares unbind's 12 sp size but keeps the default text color.
   */
  internal val bindLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.bind),
      fontSize = 12.sp
    )
  }
}
