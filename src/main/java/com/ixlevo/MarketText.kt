/*
 * Returns the market screen's user-facing strings in English or Spanish. Every public function
 * takes a spanish flag. Most pass it to the private helper t, which picks one of two literal
 * strings, while count, fartherLine and weekday choose inline. Wording is picked from enums, a
 * nullable category, a template key, counts and saved or showing flags, and some strings embed
 * caller values such as names, counts and phone numbers.
 */
package com.ixlevo

object MarketText {
    fun title(spanish: Boolean) = t(spanish, "Local Market", "Mercado local")
    fun searchPrompt(spanish: Boolean) = t(spanish, "Makers, vintage, coffee…", "Artesanías, vintage, café…")
    fun search(spanish: Boolean) = t(spanish, "Search Local Market", "Buscar en el Mercado local")
    fun clearSearch(spanish: Boolean) = t(spanish, "Clear search", "Borrar búsqueda")

    /**
     * A null category is its own case, the All finds label, and every MarketCategory constant has
     * a branch, so this expression compiles without else and a new constant must get a label here.
     */
    fun category(category: MarketCategory?, spanish: Boolean) = when (category) {
        null -> t(spanish, "All finds", "Todo")
        MarketCategory.VENDORS -> t(spanish, "Vendors", "Vendedores")
        MarketCategory.YARD_SALES -> t(spanish, "Yard sales", "Ventas de garaje")
        MarketCategory.ESTATE_SALES -> t(spanish, "Estate sales", "Ventas de patrimonio")
        MarketCategory.SHOPS -> t(spanish, "Shops", "Tiendas")
        MarketCategory.LOCAL_DEALS -> t(spanish, "Local deals", "Ofertas locales")
    }

    /**
     * Exhaustive over MarketPeriod with no else branch, so adding a period stops compilation until
     * its label pair is added here.
     */
    fun period(period: MarketPeriod, spanish: Boolean) = when (period) {
        MarketPeriod.TODAY -> t(spanish, "Today", "Hoy")
        MarketPeriod.TOMORROW -> t(spanish, "Tomorrow", "Mañana")
        MarketPeriod.WEEK -> t(spanish, "This week", "Esta semana")
        MarketPeriod.WEEKEND -> t(spanish, "This weekend", "Este fin de semana")
        MarketPeriod.NEXT_WEEK -> t(spanish, "Next week", "Próxima semana")
        MarketPeriod.ANYTIME -> t(spanish, "Anytime", "Siempre")
    }

    fun saved(spanish: Boolean) = t(spanish, "Saved", "Guardado")
    fun savedTitle(spanish: Boolean) = t(spanish, "Your saved finds", "Tus hallazgos guardados")
    fun aroundTheNeighborhood(spanish: Boolean) = t(spanish, "Around the neighborhood", "Por el barrio")
    /**
     * Only a count of exactly 1 takes the singular noun: 1 gives 1 find or 1 hallazgo, while 0 or
     * 2 give 0 finds or 2 hallazgos; negative counts print as given.
     */
    fun count(count: Int, spanish: Boolean) =
        if (spanish) "$count ${if (count == 1) "hallazgo" else "hallazgos"}" else "$count ${if (count == 1) "find" else "finds"}"
    fun everydayLocal(spanish: Boolean) = t(spanish, "Everyday local", "Lo local de cada día")

    fun catalogLoading(spanish: Boolean) = t(spanish, "Refreshing market listings…", "Actualizando anuncios del mercado…")
    fun catalogFailed(spanish: Boolean) =
        t(
            spanish,
            "Market listings could not refresh. Previously loaded finds may still be shown.",
            "No se pudieron actualizar los anuncios del mercado. Es posible que se muestren hallazgos cargados antes."
        )
    fun shopsLoading(spanish: Boolean) = t(spanish, "Refreshing local shops…", "Actualizando tiendas locales…")
    fun shopsFailed(spanish: Boolean) =
        t(
            spanish,
            "Shops could not refresh. Your last loaded listings remain available.",
            "No se pudieron actualizar las tiendas. Los últimos anuncios cargados siguen disponibles."
        )
    fun retry(spanish: Boolean) = t(spanish, "Retry", "Reintentar")

    /**
     * savedOnly picks between the message for an empty saved view and the one for a filter with no
     * listings; emptyBody switches on the same flag, so both should get the same value.
     */
    fun emptyTitle(savedOnly: Boolean, spanish: Boolean) =
        if (savedOnly) t(spanish, "Save a find for later.", "Guarda un hallazgo para después.")
        else t(spanish, "No listings here yet.", "Aún no hay anuncios aquí.")
    fun emptyBody(savedOnly: Boolean, spanish: Boolean) =
        if (savedOnly) t(
            spanish,
            "Tap a bookmark on any listing. Saved finds stay on this device.",
            "Toca el marcador de un anuncio. Los hallazgos guardados se quedan en este dispositivo."
        )
        else t(
            spanish,
            "Try another category or Anytime. New sales and offers will appear after review.",
            "Prueba otra categoría o Siempre. Las nuevas ventas y ofertas aparecerán después de su revisión."
        )
    fun nearMeEmpty(spanish: Boolean) =
        t(spanish, "Nothing listed within a mile of you.", "No hay nada a una milla o menos de ti.")
    /**
     * showing is tested before spanish, so true and true gives the Spanish Hide line, while false
     * and false falls to else, the English Show line; count is inserted unchanged in all four.
     */
    fun fartherLine(count: Int, showing: Boolean, spanish: Boolean) = when {
        showing && spanish -> "Se muestran $count a más de una milla o sin ubicación, atenuados · Ocultar"
        showing -> "Showing $count farther than a mile or without a location, dimmed · Hide"
        spanish -> "$count a más de una milla o sin ubicación · Mostrar"
        else -> "$count farther than a mile or without a location · Show"
    }
    /**
     * With a coordinate it returns NearMeText.fartherThanAMile, otherwise
     * NearMeText.locationNotListed.
     */
    fun fartherNote(hasCoordinate: Boolean, spanish: Boolean) =
        if (hasCoordinate) NearMeText.fartherThanAMile(spanish) else NearMeText.locationNotListed(spanish)

    /**
     * Names the action a tap would take, the opposite of the current state: saved true, spanish
     * false and name Cafe give Unsave Cafe. The trailing space in each verb separates it from
     * name.
     */
    fun save(name: String, saved: Boolean, spanish: Boolean) =
        t(
            spanish,
            if (saved) "Unsave " else "Save ",
            if (saved) "Quitar " else "Guardar "
        ) + name
    fun seeDetails(spanish: Boolean) = t(spanish, "See listing details", "Consulta los detalles")
    fun addBusiness(spanish: Boolean) = t(spanish, "Add your business", "Agrega tu negocio")
    fun opensInBrowser(spanish: Boolean) = t(spanish, "Opens in your browser", "Se abre en tu navegador")
    fun done(spanish: Boolean) = t(spanish, "Done", "Listo")
    /**
     * Unlike save, this describes the current state: saved true gives the confirmation, false the
     * invitation to save.
     */
    fun saveFind(saved: Boolean, spanish: Boolean) =
        if (saved) t(spanish, "Saved to your finds", "Guardado en tus hallazgos")
        else t(spanish, "Save this find", "Guardar este hallazgo")
    fun viewOriginal(spanish: Boolean) = t(spanish, "View original listing", "Ver anuncio original")
    fun verifiedOwner(spanish: Boolean) = t(spanish, "Verified owner", "Propietario verificado")
    fun informationReviewed(spanish: Boolean) = t(spanish, "Information reviewed", "Información revisada")
    fun earlyPartner(spanish: Boolean) = t(spanish, "Early partner", "Socio inicial")
    fun business(spanish: Boolean) = t(spanish, "Business", "Negocio")
    fun location(spanish: Boolean) = t(spanish, "Location", "Ubicación")
    fun directions(spanish: Boolean) = t(spanish, "Directions", "Cómo llegar")
    fun hoursHeading(spanish: Boolean) = t(spanish, "Hours · Fresno local time", "Horario · hora local de Fresno")
    fun hoursMissing(spanish: Boolean) =
        t(spanish, "Hours unavailable. Check with the business before visiting.", "Horario no disponible. Confirma con el negocio antes de visitar.")
    fun hoursUnavailable(spanish: Boolean) = t(spanish, "Hours unavailable", "Horario no disponible")
    fun closed(spanish: Boolean) = t(spanish, "Closed", "Cerrado")
    /**
     * Starts with a space so it can be appended directly after other text.
     */
    fun plusOneDay(spanish: Boolean) = t(spanish, " (+1 day)", " (+1 día)")
    /**
     * index runs from 0 for Sunday to 6 for Saturday in both lists; any other value throws
     * IndexOutOfBoundsException. Both lists are built again on every call.
     */
    fun weekday(index: Int, spanish: Boolean): String {
        val english = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        val spanishDays = listOf("Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado")
        return if (spanish) spanishDays[index] else english[index]
    }
    fun website(spanish: Boolean) = t(spanish, "Website / ordering", "Sitio web / pedidos")
    /**
     * phone is inserted as given; Spanish adds al before it.
     */
    fun call(phone: String, spanish: Boolean) = t(spanish, "Call $phone", "Llamar al $phone")
    fun manageBusiness(spanish: Boolean) = t(spanish, "Manage a business", "Administra un negocio")
    fun submitEvent(spanish: Boolean) = t(spanish, "Submit an event at this business", "Envía un evento en este negocio")
    fun detailLoading(spanish: Boolean) = t(spanish, "Loading business details…", "Cargando detalles del negocio…")
    fun detailFailed(spanish: Boolean) =
        t(spanish, "Details could not load. Menu, photos, and offerings may be unavailable.", "No se pudieron cargar los detalles. Es posible que el menú, las fotos y las opciones no estén disponibles.")
    fun productsAndServices(spanish: Boolean) = t(spanish, "Products & services", "Productos y servicios")
    fun offeringsMissing(spanish: Boolean) = t(spanish, "Offerings not supplied yet.", "Opciones aún no proporcionadas.")
    fun menuMissing(spanish: Boolean) =
        t(spanish, "Menu unavailable. Check the business website for current offerings.", "Menú no disponible. Consulta las opciones actuales en el sitio del negocio.")
    /**
     * Exhaustive over MarketShopAvailability; CLOSED and UNKNOWN repeat the pairs in closed and
     * hoursUnavailable, so wording changes there must be copied here.
     */
    fun availability(value: MarketShopAvailability, spanish: Boolean) = when (value) {
        MarketShopAvailability.OPEN -> t(spanish, "Open", "Abierto")
        MarketShopAvailability.OPENING_SOON -> t(spanish, "Opening soon", "Abre pronto")
        MarketShopAvailability.CLOSING_SOON -> t(spanish, "Closing soon", "Cierra pronto")
        MarketShopAvailability.CLOSED -> t(spanish, "Closed", "Cerrado")
        MarketShopAvailability.UNKNOWN -> t(spanish, "Hours unavailable", "Horario no disponible")
    }
    /**
     * Returns null for a null template or any key outside the eight listed, so callers must handle
     * a missing label. Keys match exactly, case included: cafe gives Café / tea shop but Cafe
     * gives null.
     */
    fun templateLabel(template: String?, spanish: Boolean) = when (template) {
        "ice_cream" -> t(spanish, "Ice cream shop", "Heladería")
        "cafe" -> t(spanish, "Café / tea shop", "Café / té")
        "bakery" -> t(spanish, "Bakery", "Panadería")
        "deli" -> t(spanish, "Deli", "Delicatessen")
        "taqueria" -> t(spanish, "Taqueria", "Taquería")
        "bar" -> t(spanish, "Bar / brewery", "Bar / cervecería")
        "retail" -> t(spanish, "Shop", "Tienda")
        "service" -> t(spanish, "Services", "Servicios")
        else -> null
    }
    /**
     * Never returns null: a null template and every key without its own branch, including cafe,
     * bakery, deli and taqueria, fall back to Menu.
     */
    fun menuTitle(template: String?, spanish: Boolean) = when (template) {
        "ice_cream" -> t(spanish, "Flavors & menu", "Sabores y menú")
        "service" -> t(spanish, "Services & prices", "Servicios y precios")
        "retail" -> t(spanish, "Products & prices", "Productos y precios")
        "bar" -> t(spanish, "Drinks & menu", "Bebidas y menú")
        else -> t(spanish, "Menu", "Menú")
    }
    /**
     * Returns es when spanish is true and en otherwise; both strings are built before the call, so
     * interpolated values are computed either way.
     */
    private fun t(spanish: Boolean, en: String, es: String) = if (spanish) es else en
}
