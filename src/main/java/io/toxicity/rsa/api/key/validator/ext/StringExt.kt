package io.toxicity.rsa.api.key.validator.ext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Compares an expiration date string in the format yyyy-MM-dd HH:mm:ss UTC with the current time.
 *
 * @return returns true if date expired, but return false when date is 'NEVER'
 */
internal inline fun String.isExpiredInternal(): Boolean = if (this == "NEVER") {
	false
} else {
	val tz = TimeZone.getTimeZone("UTC")
	// Quoted literals require the exact " UTC" suffix; any other zone text fails parsing.
	val sdf = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss' UTC'", Locale.US).apply {
		timeZone = tz
	}
	// Unparseable input throws ParseException.
	val expiration = sdf.parse(this)
	val now = Calendar.getInstance(tz).time
	// Exactly equal instants count as not expired.
	expiration.before(now)
}
