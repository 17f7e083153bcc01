/*
 * Builds two stateless, scrollable Compose screens: a checklist of rows, each marked Done or
 * Needed, and a read-only list of forwarded text lines. Callers own all the data and callbacks, so
 * a screen changes only when it recomposes with new rows or lines.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lists what the app needs to be allowed, marking each item as done or needed. */
@Composable
fun ChecklistScreen(items: List<CheckRow>, onContinue: () -> Unit, onBack: (() -> Unit)?) {
    // verticalScroll comes before padding, so the 20 dp padding sits inside the scrolling area and
    // scrolls with the content instead of framing the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Allow the app to work on its own", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Samsung will stop the 5:00 pm and 6:00 am changes unless each of these is allowed. A green tick means that one is done.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // One card per row, in list order; an empty list leaves just the headings, the Samsung
        // note and the buttons.
        items.forEach { row ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label text and its colour both follow row.granted: a granted row
                        // gets "Done" in OnColour, any other gets "Needed" in the theme's error
                        // colour.
                        Text(
                            if (row.granted) "Done" else "Needed",
                            color = if (row.granted) OnColour else MaterialTheme.colorScheme.error,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = 12.dp),
                        )
                        Text(row.title, style = MaterialTheme.typography.titleLarge)
                    }
                    Text(row.detail, style = MaterialTheme.typography.bodyLarge)
                    // The action button is built only while the row is not granted, so once the
                    // caller passes granted = true the card keeps its text but loses the button.
                    if (!row.granted) BigButton(row.button, row.onClick)
                }
            }
        }
        Text(
            "On a Samsung phone, also open Settings, then Battery, then Background usage limits. Add Roster Forward to Never sleeping apps, and remove it from Sleeping apps and Deep sleeping apps.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // Continue is always shown and enabled here, whether or not every row is granted.
        BigButton("Continue", onContinue)
        // A null onBack hides Back entirely; the bottom padding keeps the last button clear of the
        // screen edge.
        if (onBack != null) BigButton("Back", onBack, Modifier.padding(bottom = 24.dp), false)
    }
}

/** Lists every text forwarded so far. */
@Composable
fun SmsLogScreen(lines: List<String>, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Forwarded texts", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Only this phone keeps this list. Texts from the person who is currently receiving them are not forwarded back.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // The empty message and the cards never appear together, because forEach over an empty
        // list draws nothing.
        if (lines.isEmpty()) Text("No texts have been forwarded yet.", style = MaterialTheme.typography.bodyLarge)
        lines.forEach { line ->
            Card(Modifier.fillMaxWidth()) {
                // Each line is shown exactly as passed in, with no parsing or truncation.
                Text(line, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
            }
        }
        BigButton("Back", onBack, Modifier.padding(bottom = 24.dp), false)
    }
}
