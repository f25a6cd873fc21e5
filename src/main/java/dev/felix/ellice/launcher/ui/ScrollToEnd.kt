package dev.felix.ellice.launcher.ui

import androidx.compose.foundation.ScrollState

// Scrolls to the bottom of the content.
internal suspend fun scrollToEnd(scroll: ScrollState) {
    // maxValue is read once here, so content that grows afterwards is not followed.
    scroll.scrollTo(scroll.maxValue)
}
