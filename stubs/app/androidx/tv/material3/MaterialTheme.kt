// Stand-in for androidx.tv.material3.MaterialTheme (tv-material is not served): the app's own
// composables draw their colours and type, so the theme passes its content through.
package androidx.tv.material3

import androidx.compose.runtime.Composable

@Composable
fun MaterialTheme(content: @Composable () -> Unit) {
    content()
}
