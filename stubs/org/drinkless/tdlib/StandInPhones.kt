// Stand-in for the messaging service behind TDLib (see JsonClient.kt): countries and phone-number
// formats, from libphonenumber. Used by the tests and the README's run command; never shipped.
package org.drinkless.tdlib

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal object StandInPhones {
    private val util = PhoneNumberUtil.getInstance()

    /** [number] (any punctuation) in international format, or null when it is not a valid number. */
    fun international(number: String): String? {
        val digits = number.filter(Char::isDigit)
        if (digits.isEmpty()) return null
        val parsed = runCatching { util.parse("+$digits", "ZZ") }.getOrNull() ?: return null
        return if (util.isValidNumber(parsed)) util.format(parsed, PhoneNumberFormat.INTERNATIONAL) else null
    }

    /** `countries`: one `countryInfo` per region libphonenumber knows, by English name. */
    fun countries(): JsonObject = td("countries") {
        putJsonArray("countries") {
            util.supportedRegions.map(::countryInfo).sortedBy { it.text("english_name") }.forEach { add(it) }
        }
    }

    fun countryInfo(region: String): JsonObject {
        val place = Locale("", region)
        return td("countryInfo") {
            put("country_code", region)
            put("name", place.getDisplayCountry(Locale.getDefault()))
            put("english_name", place.getDisplayCountry(Locale.ENGLISH))
            put("is_hidden", false)
            putJsonArray("calling_codes") { add(util.getCountryCodeForRegion(region).toString()) }
        }
    }

    /**
     * `phoneNumberInfo` for the digits typed so far: the country of the calling code and the
     * national part laid out as the region writes it, digits still to come shown as '-' (as TDLib
     * does), the layout taken from the region's example mobile number.
     */
    fun phoneNumberInfo(prefix: String): JsonObject {
        val digits = prefix.filter(Char::isDigit)
        val code = (1..minOf(3, digits.length)).map { digits.take(it) }
            .firstOrNull { util.getRegionCodeForCountryCode(it.toInt()) != "ZZ" }
            ?: return td("phoneNumberInfo") { put("formatted_phone_number", digits) }
        val national = digits.drop(code.length)
        val region = regionOf(code, national)
        return td("phoneNumberInfo") {
            if (region in util.supportedRegions) put("country", countryInfo(region))
            put("country_calling_code", code)
            put("formatted_phone_number", layout(code, national, region))
            put("is_anonymous", code == "888")
        }
    }

    private fun regionOf(code: String, national: String): String {
        val parsed = runCatching { util.parse("+$code$national", "ZZ") }.getOrNull()
        return parsed?.let(util::getRegionCodeForNumber)?.takeIf { it != "ZZ" }
            ?: util.getRegionCodeForCountryCode(code.toInt())
    }

    private fun layout(code: String, national: String, region: String): String {
        val example = if (region == "001") util.getExampleNumberForNonGeoEntity(code.toInt())
        else util.getExampleNumberForType(region, PhoneNumberType.MOBILE) ?: util.getExampleNumber(region)
        val filler = example?.let(util::getNationalSignificantNumber).orEmpty().drop(national.length)
        // typed after a '+', the calling code picks the layout; a real region only spares a warning
        val formatter = util.getAsYouTypeFormatter(if (region == "001") "US" else region)
        var typed = ""
        "+$code$national$filler".forEach { typed = formatter.inputDigit(it) }
        var seen = 0
        return typed.removePrefix("+$code").trimStart()
            .map { if (it.isDigit() && ++seen > national.length) '-' else if (it == '-') ' ' else it }
            .joinToString("")
    }
}
