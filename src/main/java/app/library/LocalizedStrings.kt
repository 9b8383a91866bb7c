/*
 * Resolves strings through a shared context and builds contexts set to the chosen language.
 */
package app.library

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocalizedStrings {
	var baseContext: Context? = null

	@Volatile
	var appContext: Context? = null

	val arabicLocale: Locale = Locale.forLanguageTag("ar")

	@Volatile
	var language: String = "ar"

	fun getString(resId: Int, vararg formatArgs: Any?): String {
		// Throws IllegalStateException if appContext was never set.
		val context = checkNotNull(appContext)
		return if (formatArgs.isEmpty()) {
			context.getString(resId)
		} else {
			context.getString(resId, *formatArgs)
		}
	}

	fun createLocalizedContext(base: Context): Context {
		val locale =
			if (language == "en") {
				Locale.ENGLISH
			} else {
				arabicLocale
			}
		val config =
			Configuration().apply {
				fontScale =
					0f
				setLocale(locale)
			}
		return base.createConfigurationContext(
			config,
		)
	}
}
