// Stand-in for androidx.tv:tv-material's MaterialTheme (that library isn't served): only the call
// MainActivity makes, MaterialTheme { content }, which passes the content through unthemed.
package androidx.tv.material3

import androidx.compose.runtime.Composable

@Composable
fun MaterialTheme(content: @Composable () -> Unit) = content()
