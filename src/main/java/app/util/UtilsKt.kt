/*
 * Provides small Android helpers: treating a null Boolean as false, hiding the soft keyboard for a
 * view, navigating without throwing, and scaling fixed-point Short values to Float.
 */
package app.util

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions

fun Boolean?.nullToFalse(): Boolean = this ?: false

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun NavController.navigateSafely(@IdRes resId: Int, args: Bundle? = null, navOptions: NavOptions? = null) : Boolean = try {
    navigate(resId, args, navOptions)
    true
} catch (ex: IllegalArgumentException) {
    false
}

/**
 * Treats the Short as hundredths, so 1234 becomes 12.34.
 */
inline fun Short.centisToFloat(): Float
    = this / 100F

inline fun Short.decisToFloat():Float
    = this / 10F
