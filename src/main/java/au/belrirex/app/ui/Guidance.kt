/*
 * Builds Compose cards for guidance screens. SectionCard draws a full-width card with a title, a
 * body and optional extra content below them. BatteryGuidance fills one such card with
 * battery-exemption steps and two buttons. The caller supplies both button actions, and this file
 * keeps no state of its own.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SectionCard(title: String, body: String, content: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(body, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp))
        // Runs after the body. The empty default lets a card show only its title and text.
        content()
    } }
}

@Composable
fun BatteryGuidance(exempt: Boolean, onExemption: () -> Unit, onAppSettings: () -> Unit) {
    SectionCard(
        "Keep the changes running",
        if (exempt) "Battery exemption is on. On a Samsung phone, also check Sleeping apps once." else "Samsung can put this app to sleep, and then it will miss the 5:00 pm and 6:00 am changes.",
    ) {
        Text("1. Tap Allow battery exemption, then tap Allow.\n2. Open Settings, then Battery, then Background usage limits.\n3. Add Roster Forward to Never sleeping apps.\n4. If it is in Sleeping apps or Deep sleeping apps, remove it.", fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
        // Each callback goes straight to its button, so the caller decides what a tap opens.
        BigButton("Allow battery exemption", onExemption, Modifier.padding(top = 12.dp))
        BigButton("Open app settings", onAppSettings, Modifier.padding(top = 8.dp), false)
    }
}
