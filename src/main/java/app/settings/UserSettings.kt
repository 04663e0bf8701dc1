package app.settings

import android.content.Context

/**
 * The user's choices, kept in the app's SharedPreferences: sensor aliases and the rating prompt.
 */
class UserSettings(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getAlias(address: String): String? = preferences.getString(ALIAS_PREFIX + address, null)

    /**
     * A blank name removes the alias, so the sensor's own name shows again.
     */
    fun setAlias(address: String, name: String) {
        val editor = preferences.edit()
        if (name.isBlank()) editor.remove(ALIAS_PREFIX + address) else editor.putString(ALIAS_PREFIX + address, name)
        editor.apply()
    }

    /**
     * True until the user has rated, and at most once every RATING_INTERVAL_MS.
     */
    fun shouldShowRating(): Boolean = !preferences.getBoolean(KEY_RATING_DONE, false) &&
            System.currentTimeMillis() - preferences.getLong(KEY_RATING_SHOWN_AT, 0L) >= RATING_INTERVAL_MS

    fun markRatingShown() {
        preferences.edit().putLong(KEY_RATING_SHOWN_AT, System.currentTimeMillis()).apply()
    }

    fun setRatingDone(done: Boolean) {
        preferences.edit().putBoolean(KEY_RATING_DONE, done).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "user_settings"
        private const val ALIAS_PREFIX = "alias_"
        private const val KEY_RATING_DONE = "rating_done"
        private const val KEY_RATING_SHOWN_AT = "rating_shown_at"
        private const val RATING_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
