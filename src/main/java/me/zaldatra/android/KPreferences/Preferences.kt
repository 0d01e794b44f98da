package me.zaldatra.android.KPreferences

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base class for adding SharedPreferences to your [Context].
 * This base class can also wrap already existing [SharedPreferences].
 * See [BooleanPreference], [IntPreference], [LongPreference],
 * [StringPreference], [StringSetPreference], [StringOrNullPreference], and [StringSetOrNullPreference].
 */
abstract class Preferences : OnSharedPreferenceChangeListener {

    /**
     * Shared by every inner Preference; all reads and writes go through this one instance.
     */
    val prefs: SharedPreferences

    /**
     * The application [Context] associated with these [Preferences].
     */
    val ctx: Context

    /**
     * Holds at most one callback per key: a second Preference registered with the same key
     * replaces the earlier callback, so only the last one is invoked.
     */
    private val callbacks = mutableMapOf<String, (() -> Unit)>()
    /**
     * Guards against registering this object as a listener more than once.
     */
    private var registeredOnPreferenceChangedListener = false

    private fun registerCallback(key: String, onChange: () -> Unit) {
        callbacks[key] = onChange
        if (!registeredOnPreferenceChangedListener) {
            // The listener is registered once, on the first callback, so a Preferences with no
            // onChange callbacks never listens for changes. It is not unregistered anywhere here.
            prefs.registerOnSharedPreferenceChangeListener(this)
            registeredOnPreferenceChangedListener = true
        }
    }

    /**
     * Any change to the wrapped SharedPreferences arrives here, and keys without a callback are
     * ignored. A null key, as some platform versions deliver when the preferences are cleared,
     * finds no callback.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        callbacks[key]?.invoke()
    }

    /**
     * Creates a new [Preferences] object wrapping an already existing [SharedPreferences] object.
     * @param context The [Context] to use with the new [Preferences] object.
     * @param name The name of the [SharedPreferences] to wrap.
     * @param mode The [SharedPreferences] operating mode to use if the [SharedPreferences]
     * with [name] does not yet exist.
     */
    constructor(context: Context, name: String, mode: Int = Context.MODE_PRIVATE) {
        // Keeping the application context rather than the given one means an Activity passed in is
        // not held for the lifetime of this object.
        ctx = context.applicationContext
        prefs = ctx.getSharedPreferences(name, mode)
    }

    /**
     * Creates a new [Preferences] object wrapping the default [SharedPreferences] of the application.
     * @param context The [Context] to use with the new [Preferences] object.
     */
    constructor(context: Context) {
        ctx = context.applicationContext
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    /**
     * Superclass for all other [Preference]s.
     */
    abstract inner class Preference<T>(val key: String, val default: T) : ReadWriteProperty<Any?, T> {
        /**
         * Registers the callback as part of construction, so it is active as soon as the delegate
         * is created.
         */
        constructor(key: String, default: T, onChange: () -> Unit) : this(key, default) {
            registerCallback(key, onChange)
        }

        /**
         * The key is resolved from a string resource once, at construction. Because ctx is set in
         * both outer constructors, inner preferences can call getString here.
         */
        constructor(resId: Int, default: T) : this(ctx.getString(resId), default)
        constructor(resId: Int, default: T, onChange: () -> Unit) : this(ctx.getString(resId), default, onChange)
    }

    /**
     * Creates a [Boolean] preference.
     * @param key The key to store this preference under.
     * @param default The default value.
     */
    inner class BooleanPreference : Preference<Boolean> {
        constructor(key: String, default: Boolean) : super(key, default)
        constructor(resId: Int, default: Boolean) : super(resId, default)
        constructor(key: String, default: Boolean, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: Boolean, onChange: () -> Unit) : super(resId, default, onChange)

        /**
         * Returns default when the key is absent. A value of another type stored under this key
         * makes the read throw ClassCastException, and the same applies to the other typed
         * getters.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = prefs.getBoolean(key, default)

        /**
         * apply() commits asynchronously, so the value is visible to later reads at once but may
         * not yet be on disk.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
                prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Creates an [Int] preference.
     * @param key The key used to store this preference.
     * @param default The default value.
     */
    inner class IntPreference : Preference<Int> {
        constructor(key: String, default: Int) : super(key, default)
        constructor(resId: Int, default: Int) : super(resId, default)
        constructor(key: String, default: Int, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: Int, onChange: () -> Unit) : super(resId, default, onChange)

        override fun getValue(thisRef: Any?, property: KProperty<*>): Int = prefs.getInt(key, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
                prefs.edit().putInt(key, value).apply()
    }

    /**
     * Creates a [Long] preference.
     * @param key The key used to store this preference.
     * @param default The default value.
     */
    inner class LongPreference : Preference<Long> {
        constructor(key: String, default: Long) : super(key, default)
        constructor(resId: Int, default: Long) : super(resId, default)
        constructor(key: String, default: Long, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: Long, onChange: () -> Unit) : super(resId, default, onChange)

        override fun getValue(thisRef: Any?, property: KProperty<*>): Long = prefs.getLong(key, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
                prefs.edit().putLong(key, value).apply()
    }

    /**
     * Creates a [String] preference.
     * @param key The key used to store this preference.
     * @param default The default value.
     */
    inner class StringPreference : Preference<String> {
        constructor(key: String, default: String) : super(key, default)
        constructor(resId: Int, default: String) : super(resId, default)
        constructor(key: String, default: String, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: String, onChange: () -> Unit) : super(resId, default, onChange)

        override fun getValue(thisRef: Any?, property: KProperty<*>): String = prefs.getString(key, default)!!

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            prefs.edit().putString(key, value).apply()
        }
    }

    /**
     * Create a [Set] of [String]s preference.
     * Objects in this set should be primitive to make sure to get the same object back.
     * Changing the [Set] after retrieval of this object does NOT change the content stored in the preferences.
     * @param key The key to store this preference.
     * @param default The default value.
     */
    inner class StringSetPreference : Preference<Set<String>> {
        constructor(key: String, default: Set<String>) : super(key, default)
        constructor(resId: Int, default: Set<String>) : super(resId, default)
        constructor(key: String, default: Set<String>, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: Set<String>, onChange: () -> Unit) : super(resId, default, onChange)

        /**
         * The returned set may be the instance held by SharedPreferences, so it must not be
         * modified; changes would not be written back and could corrupt the cached value.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): Set<String> =
                prefs.getStringSet(key, default)!!

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<String>) {
            // Stores the given set; modifying that set afterwards does not update the stored
            // value, so write a new set to change it.
            prefs.edit().putStringSet(key, value).apply()
        }
    }

    /**
     * Creates a [String?][String] preference.
     * @param key The key used to store this preference.
     * @param default The default value, `null` by default.
     * It is recommended to make this `null` or non-`null`, as once `null` is stored,
     * there is no way to get it back apart from providing a non-`null` default,
     * ans a non-`null` cannot be stored.
     */
    inner class StringOrNullPreference : Preference<String?> {
        constructor(key: String, default: String? = null) : super(key, default)
        constructor(resId: Int, default: String? = null) : super(resId, default)
        constructor(key: String, default: String? = null, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: String? = null, onChange: () -> Unit) : super(resId, default, onChange)

        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(key, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            // Putting null removes the key, so a later read returns the default again rather than
            // null. With a non-null default, null can therefore never be read back.
            prefs.edit().putString(key, value).apply()
        }
    }

    /**
     * Creates a [Set] of [String]s preference.
     * Objects in this set should be primitive to make sure to get the same object back.
     * Changing the [Set] after retrieval of this object does NOT change the content stored in the preferences.
     * @param key The key used to store this preference.
     * @param default The default value, `null` by default.
     * It is recommended to make this `null` or non-`null`, as once `null` is stored,
     * there is no way to get it back apart from providing a non-`null` default,
     * ans a non-`null` cannot be stored.
     */
    inner class StringSetOrNullPreference : Preference<Set<String>?> {
        constructor(key: String, default: Set<String>? = null) : super(key, default)
        constructor(resId: Int, default: Set<String>? = null) : super(resId, default)
        constructor(key: String, default: Set<String>? = null, onChange: () -> Unit) : super(key, default, onChange)
        constructor(resId: Int, default: Set<String>? = null, onChange: () -> Unit) : super(resId, default, onChange)

        override fun getValue(thisRef: Any?, property: KProperty<*>): Set<String>? = prefs.getStringSet(key, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<String>?) {
            // As with the nullable string, storing null removes the key, and later reads return
            // the default.
            prefs.edit().putStringSet(key, value).apply()
        }
    }
}
