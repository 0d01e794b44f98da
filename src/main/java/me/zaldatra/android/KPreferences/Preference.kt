package me.zaldatra.android.KPreferences

import kotlin.properties.ReadWriteProperty

/**
 * Subclasses read and write only through the Preferences instance passed as thisRef.
 */
abstract class Preference<T>(protected val resId: Int, val default: T) : ReadWriteProperty<Preferences, T> {
    // The preference key is the string resource identified by resId
    fun getKeyFrom(p: Preferences): String = p.ctx.getString(resId)
}
