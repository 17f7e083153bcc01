/*
 * Holds one row's title, detail text, granted flag, button label and click action.
 */
package au.belrirex.app.ui

data class CheckRow(val title: String, val detail: String, val granted: Boolean, val button: String, val onClick: () -> Unit)
