/*
 * Backs a delegated Int property with its owner's shared preferences under a key taken from a
 * string resource.
 */
package me.zaldatra.android.KPreferences

import kotlin.reflect.KProperty

class IntPreference(resId: Int, default: Int) : Preference<Int>(resId, default) {
    override fun getValue(thisRef: Preferences, property: KProperty<*>): Int {
        return thisRef.prefs.getInt(getKeyFrom(thisRef), default)
    }

    override fun setValue(thisRef: Preferences, property: KProperty<*>, value: Int) {
        // apply() queues the write asynchronously and reports no failure.
        thisRef.prefs.edit().putInt(getKeyFrom(thisRef), value).apply()
    }
}
