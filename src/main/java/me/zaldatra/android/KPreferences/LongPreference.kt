/*
 * Backs a delegated Long property with its owner's shared preferences, resolving the key string
 * from resources on every read and write.
 */
package me.zaldatra.android.KPreferences

import kotlin.reflect.KProperty

class LongPreference(resId: Int, default: Long) : Preference<Long>(resId, default) {
    override fun getValue(thisRef: Preferences, property: KProperty<*>): Long {
        return thisRef.prefs.getLong(getKeyFrom(thisRef), default)
    }

    override fun setValue(thisRef: Preferences, property: KProperty<*>, value: Long) {
        thisRef.prefs.edit().putLong(getKeyFrom(thisRef), value).apply()
    }
}
