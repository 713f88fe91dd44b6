/*
 * Supplies every label and message of the share-image screen in English or Spanish. Each function
 * takes an es flag and routes it through pick, which returns the Spanish text when the flag is
 * true. Nothing is stored, so the functions can be called in any order.
 */
package com.ixlevo

object ShareCardText {
    fun title(es: Boolean) = pick(es, "Create share image", "Crear imagen")
    fun done(es: Boolean) = pick(es, "Done", "Listo")
    fun style(es: Boolean) = pick(es, "Style", "Estilo")
    fun format(es: Boolean) = pick(es, "Format", "Formato")
    fun appearance(es: Boolean) = pick(es, "Appearance", "Apariencia")
    fun background(es: Boolean) = pick(es, "Background", "Fondo")
    /**
     * The name is appended unchanged after the localized prefix, so it must already be in the
     * wanted language.
     */
    fun colors(es: Boolean, name: String) =
        pick(es, "Colors: ", "Colores: ") + name
    fun artwork(es: Boolean, on: Boolean) =
        if (on) pick(es, "Artwork: on", "Ilustración: sí") else pick(es, "Artwork: off", "Ilustración: no")
    fun shareImage(es: Boolean) = pick(es, "Share image", "Compartir imagen")
    fun shareLink(es: Boolean) = pick(es, "Share link", "Compartir enlace")
    /**
     * The copied flag switches to the confirmation text; the caller decides when to reset it.
     */
    fun copyLink(es: Boolean, copied: Boolean) = if (copied)
        pick(es, "Link copied", "Enlace copiado")
    else
        pick(es, "Copy event link", "Copiar enlace del evento")
    fun failed(es: Boolean) = pick(es, "Couldn’t create this image", "No se pudo crear la imagen")
    /**
     * story chooses between the Story wording and the plain-image wording; both suggest the link
     * instead.
     */
    fun tooLong(es: Boolean, story: Boolean) = if (story)
        pick(es, "The full text won’t fit a Story. Share the link instead.", "El texto completo no cabe en una historia. Comparte el enlace.")
    else
        pick(es, "The full text won’t fit this image. Share the link instead.", "El texto completo no cabe en esta imagen. Comparte el enlace.")
    fun storyNote(es: Boolean) = pick(es, "The Story leaves space for a link sticker below the event details.", "La historia deja espacio para una etiqueta de enlace debajo de los detalles del evento.")
    fun posterNote(es: Boolean) = pick(es, "The poster is the main image.", "El cartel es la imagen principal.")
    fun loading(es: Boolean) = pick(es, "Loading the poster…", "Cargando el cartel…")
    /**
     * Ends in a colon and a space, so text appended to it reads as the label's value.
     */
    fun preview(es: Boolean) = pick(es, "Share image preview: ", "Vista previa de la imagen: ")

    /**
     * The parameter order is flag, English, Spanish. Swapping the last two arguments at any call
     * would silently show the wrong language.
     */
    private fun pick(spanish: Boolean, english: String, castilian: String) =
        if (spanish) castilian else english
}
