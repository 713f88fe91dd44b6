/*
 * Turns UTF-8 JSON bytes into MarketShop values. decodeDirectory reads a top-level array and
 * decodeDetail a single object, and both pass each object to shop. shop builds the record through
 * small private readers, one per JSON type. Every bad value becomes a MarketDecodeException,
 * though org.json can still throw JSONException for some missing keys.
 */
package com.ixlevo

/** Decoder for the shops JSON. Required fields throw on absence or wrong type; nullable fields
 *  accept absent OR null; menuTemplate and per-item menuName decode as optional strings. */
object MarketShopDecoder {

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    fun decodeDirectory(bytes: ByteArray): List<MarketShop> {
        // Any parse failure, including valid JSON that is not an array, is rethrown as the same
        // MarketDecodeException.
        val arr = try { org.json.JSONArray(String(bytes, Charsets.UTF_8)) }
                  catch (e: Exception) { throw MarketDecodeException("not a JSON array") }
        // The count is checked before any shop is decoded.
        if (arr.length() > 2000) throw MarketDecodeException("too many shops")
        val list = (0 until arr.length()).map { i ->
            shop(arr.opt(i) as? org.json.JSONObject ?: throw MarketDecodeException("shop $i is not an object"))
        }
        // Uniqueness is checked only after every shop has decoded, so an earlier malformed shop
        // wins. For example, ids a, b, a give a set of size 2 against 3 entries, so decoding
        // throws.
        if (list.map { it.id }.toSet().size != list.size) throw MarketDecodeException("duplicate shop id")
        return list
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    fun decodeDetail(bytes: ByteArray): MarketShop {
        val obj = try { org.json.JSONObject(String(bytes, Charsets.UTF_8)) }
                  catch (e: Exception) { throw MarketDecodeException("not a JSON object") }
        return shop(obj)
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    fun shop(o: org.json.JSONObject): MarketShop {
        // Fields go through req, opt, bool, num, strings, menu or hours, so each field's
        // strictness is set by which reader it uses.
        return MarketShop(
            id = req(o, "id"), name = req(o, "name"), type = req(o, "type"),
            address = req(o, "address"), neighborhood = opt(o, "neighborhood"),
            businessClaimed = bool(o, "businessClaimed"),
            informationReviewed = bool(o, "informationReviewed"),
            pilotParticipant = bool(o, "pilotParticipant"),
            menuTemplate = opt(o, "menuTemplate"), menuStatus = opt(o, "menuStatus"),
            description = req(o, "description"),
            offerings = strings(o, "offerings", required = true),
            menu = menu(o),
            website = opt(o, "website"), phone = opt(o, "phone"), logo = opt(o, "logo"),
            photos = strings(o, "photos", required = true), tags = strings(o, "tags", required = true),
            latitude = num(o, "latitude"),
            longitude = num(o, "longitude"),
            hours = hours(o))
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun req(o: org.json.JSONObject, key: String): String = opt(o, key) ?: throw MarketDecodeException("$key missing")

    /**
     * No type coercion happens here. A JSON number such as 5 under a string key throws instead of
     * becoming "5".
     */
    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun opt(o: org.json.JSONObject, key: String): String? {
        if (!o.has(key) || o.isNull(key)) return null
        return o.get(key) as? String ?: throw MarketDecodeException("$key is not a string")
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun bool(o: org.json.JSONObject, key: String): Boolean? {
        if (!o.has(key) || o.isNull(key)) return null
        return o.get(key) as? Boolean ?: throw MarketDecodeException("$key is not a boolean")
    }

    /**
     * Any JSON Number is accepted and widened, so 40 becomes 40.0, while a quoted "40.7" throws.
     */
    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun num(o: org.json.JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        return (o.get(key) as? Number)?.toDouble() ?: throw MarketDecodeException("$key is not a number")
    }

    /**
     * When required is false, an absent or null key gives an empty list. A JSON null inside the
     * array is not a String, so it throws.
     */
    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun strings(o: org.json.JSONObject, key: String, required: Boolean): List<String> {
        if (!o.has(key) || o.isNull(key)) { if (required) throw MarketDecodeException("$key missing"); return emptyList() }
        val a = o.get(key) as? org.json.JSONArray ?: throw MarketDecodeException("$key is not an array")
        return (0 until a.length()).map { a.get(it) as? String ?: throw MarketDecodeException("$key has a non-string") }
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun menu(o: org.json.JSONObject): List<MarketShopMenuItem> {
        // Unlike the other readers, get throws JSONException when the key is absent. A JSON null
        // value fails the cast and throws "menu missing". Price is read as a required string.
        val a = o.get("menu") as? org.json.JSONArray ?: throw MarketDecodeException("menu missing")
        return (0 until a.length()).map { i ->
            val it = a.get(i) as? org.json.JSONObject ?: throw MarketDecodeException("menu item is not an object")
            MarketShopMenuItem(req(it, "name"), req(it, "description"), req(it, "price"), req(it, "section"), opt(it, "menuName"))
        }
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun periods(a: org.json.JSONArray): List<MarketShopPeriod> = (0 until a.length()).map { i ->
        val p = a.get(i) as? org.json.JSONObject ?: throw MarketDecodeException("period is not an object")
        // opt yields null for both an absent and a non-boolean value, so either case throws
        // "overnight missing".
        MarketShopPeriod(req(p, "open"), req(p, "close"), p.opt("overnight") as? Boolean ?: throw MarketDecodeException("overnight missing"))
    }

    @Throws(MarketDecodeException::class, org.json.JSONException::class)
    private fun hours(o: org.json.JSONObject): MarketShopHours? {
        if (!o.has("hours") || o.isNull("hours")) return null
        val h = o.get("hours") as? org.json.JSONObject ?: throw MarketDecodeException("hours is not an object")
        // optJSONArray and optJSONObject return null for an absent value and also for one of the
        // wrong type. So weekly given as an object throws "weekly missing", not a type error.
        val rawWeekly: org.json.JSONArray = h.optJSONArray("weekly") ?: throw MarketDecodeException("weekly missing")
        val rawSpecial: org.json.JSONObject = h.optJSONObject("special") ?: throw MarketDecodeException("special missing")
        // Each index keeps its position in the list, so a caller can map a position to a weekday.
        val odd = (0 until rawWeekly.length()).map { i ->
            if (rawWeekly.isNull(i)) null // a null day is kept as a null entry, never dropped
            else periods(rawWeekly.get(i) as? org.json.JSONArray ?: throw MarketDecodeException("day is not an array"))
        }
        val special = mutableMapOf<String, List<MarketShopPeriod>>()
        // getJSONArray throws JSONException, not MarketDecodeException, when a date's value is not
        // an array. The map keeps the order in which keys() returned the dates.
        for (date in rawSpecial.keys()) special[date] = periods(rawSpecial.getJSONArray(date))
        return MarketShopHours(odd, special)
    }
}
