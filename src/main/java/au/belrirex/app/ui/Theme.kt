/*
 * Defines the app's fixed light Material 3 colour scheme and enlarged text styles, and applies
 * them through BelriRexTheme. BigButton supplies a full-width button whose outlined form
 * reads its text colour from that theme. Screens must be wrapped in BelriRexTheme for the
 * scheme, the larger type and BigButton's outlined text colour to take effect.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Green = Color(0xFF0E6B4F)
private val GreenDark = Color(0xFF06281C)
private val Paper = Color(0xFFF3F6F4)
private val Ink = Color(0xFF1C2430)

// State colours are paired with words ("Forwarding is on"), so colour is never the only signal.
val OnColour = Green
/**
 * This is the same grey as the secondary colour in the scheme below.
 */
val OffColour = Color(0xFF3E4C59)

/**
 * Only a light scheme is built, so the theme looks the same whatever the system dark setting is.
 */
private val Scheme = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7F3E6),
    onPrimaryContainer = GreenDark,
    secondary = OffColour,
    onSecondary = Color.White,
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
)

// Larger text sizes than the Material 3 defaults.
private val Type = Typography(
    headlineLarge = TextStyle(fontSize = 34.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 18.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
)

@Composable
fun BelriRexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, typography = Type, content = content)
}

/** One large, obvious button. Height is bumped past the 48dp minimum. */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
) {
    // The full width and the 56dp minimum height are added after whatever modifier the caller
    // passes.
    val m = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
    if (filled) {
        Button(onClick = onClick, modifier = m) { Text(text, fontSize = 18.sp) }
    } else {
        // The text is coloured with the theme's primary explicitly, so inside BelriRexTheme
        // it shows in the green primary.
        OutlinedButton(onClick = onClick, modifier = m) {
            Text(text, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}
