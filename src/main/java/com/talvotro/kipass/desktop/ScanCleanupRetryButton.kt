package com.talvotro.kipass.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button that clears the scan cleanup failure flag. */
@Composable
internal fun ScanCleanupRetryButton(scanCleanupFailed: MutableState<Boolean>) {
    // Only clears the failure flag; it does not start another scan.
    TextButton(onClick = { scanCleanupFailed.clearFailed() }) { Text(tr("ok")) }
}

private fun MutableState<Boolean>.clearFailed() { this.value = false }
