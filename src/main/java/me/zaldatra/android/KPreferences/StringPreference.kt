/*
 * Backs a delegated String property with its owner's shared preferences under a key taken from a
 * string resource.
 */
package me.zaldatra.android.KPreferences

import kotlin.reflect.KProperty

class StringPreference(resId: Int, default: String) : Preference<String>(resId, default) {
    override fun getValue(thisRef: Preferences, property: KProperty<*>): String {
        // A missing key returns the non-null default.
        return thisRef.prefs.getString(getKeyFrom(thisRef), default)!!
    }

    override fun setValue(thisRef: Preferences, property: KProperty<*>, value: String) {
        thisRef.prefs.edit().putString(getKeyFrom(thisRef), value).apply()
    }
}
