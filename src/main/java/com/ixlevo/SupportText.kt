package com.ixlevo

/**
 * User-facing support language stays honest while subscriptions are offstage.
 * This object contains no billing state or fake purchase behavior.
 */
object SupportText {
    fun title(spanish: Boolean): String = t(spanish,
        "Help keep Fulton Grid free",
        "Ayuda a mantener Rueda Fulton gratis"
    )

    fun body(spanish: Boolean): String = t(spanish,
        "Fulton Grid is a free community initiative. Everyone gets the same event access. Optional monthly support is coming soon; subscriptions are not available in this beta.",
        "Rueda Fulton es una iniciativa comunitaria gratuita. Todos tienen el mismo acceso a los eventos. El apoyo mensual opcional estará disponible pronto; las suscripciones no están disponibles en esta beta."
    )

    fun keepExploring(spanish: Boolean): String = t(spanish,
        "Keep exploring",
        "Seguir explorando"
    )

    /**
     * Every call passes English first, then Spanish. Swapping them would show the wrong language.
     */
    private fun t(spanish: Boolean, en: String, es: String): String = if (spanish) es else en
}
