package com.maven.mavenflip.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates as the screens show them and as the webservices take them, in Brazilian Portuguese.
 */
object DateUtil {
    /**
     * pt-BR gives Portuguese month names for MMMM, e.g. janeiro.
     */
    private val locale = Locale("pt", "BR")

    /**
     * Parses dd/MM/yyyy; null when the text is not such a date.
     */
    fun getDate(text: String): Date? {
        return try {
            // A new format on every call, because SimpleDateFormat must not be shared between
            // threads. It is lenient by default, so 32/01/2024 reads as 01/02/2024 instead of
            // null.
            SimpleDateFormat("dd/MM/yyyy", locale).parse(text)
        } catch (e: ParseException) {
            null
        }
    }

    /** A day, e.g. 21/01/2024. */
    fun formatDefault(date: Date): String = SimpleDateFormat("dd/MM/yyyy", locale).format(date)

    /** A day, e.g. 21 de janeiro de 2024. */
    fun formatFullDate(date: Date): String = SimpleDateFormat("dd 'de' MMMM 'de' yyyy", locale).format(date)

    /** A month, e.g. janeiro de 2024. */
    fun formatMonthExtendedYear(date: Date): String = SimpleDateFormat("MMMM 'de' yyyy", locale).format(date)

    /** The day of the library search's date fields (the caller adds the time), e.g. 21/01/2024. */
    fun formatServiceDefault(date: Date): String = formatDefault(date)

    /** The edition's day of the text-mode service, e.g. 2024-01-21. */
    fun formatServiceArticle(date: Date): String = SimpleDateFormat("yyyy-MM-dd", locale).format(date)
}
