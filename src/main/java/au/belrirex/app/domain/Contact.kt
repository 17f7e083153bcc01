package au.belrirex.app.domain

/** A person on the roster; a blank [number] keeps calls on this phone. */
data class Contact(
    val id: String,
    val name: String,
    val number: String,
)
