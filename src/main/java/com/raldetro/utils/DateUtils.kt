package com.raldetro.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    /**
     * A new formatter each call, in the device's time zone; SimpleDateFormat is not thread-safe.
     */
    fun createDateFormat(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
}
