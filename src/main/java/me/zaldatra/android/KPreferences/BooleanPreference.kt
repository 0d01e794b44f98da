/*
 * Backs a delegated Boolean property with the shared preferences of its Preferences owner, keyed
 * by a string resource.
 */
package me.zaldatra.android.KPreferences

import kotlin.reflect.KProperty

class BooleanPreference(resId: Int, default: Boolean) : Preference<Boolean>(resId, default) {
    override fun getValue(thisRef: Preferences, property: KProperty<*>): Boolean {
        // Yields default whenever the key has no stored value.
        return thisRef.prefs.getBoolean(getKeyFrom(thisRef), default)
    }

    override fun setValue(thisRef: Preferences, property: KProperty<*>, value: Boolean) {
        thisRef.prefs.edit().putBoolean(getKeyFrom(thisRef), value).apply()
    }
}
