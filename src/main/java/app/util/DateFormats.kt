package app.util

import java.text.DateFormat

class DateFormats {
    companion object {
        /**
         * A short time in the device's locale, such as 14:05.
         */
        val format: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    }
}
