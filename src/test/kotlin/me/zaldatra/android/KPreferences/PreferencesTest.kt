/*
 * Checks, under Robolectric, that property delegates on Preferences subclasses persist values in
 * shared preferences files. Two subclasses declare delegated properties, keyed either by literal
 * strings or by string resource ids. Each test builds one, reads the defaults and writes values.
 * It then reads them back through a fresh instance and through SharedPreferences directly. The
 * tests also pin down change callbacks, removal on null, named files and type mismatches, each
 * starting from empty files since Robolectric gives every test a fresh application.
 */
package me.zaldatra.android.KPreferences

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the default file again; tests compare its full contents with
     * what the delegates wrote.
     */
    private val defaultFile get() = PreferenceManager.getDefaultSharedPreferences(app)

    class ByKey(context: Context) : Preferences(context) {
        val seen = mutableListOf<String>()
        var flag by BooleanPreference("flag", false)
        // The lambda is the change callback for this key; it appends to seen, which the onChange
        // test inspects.
        var count by IntPreference("count", 1) { seen += "count, first" }
        var big by LongPreference("big", 2L)
        var name by StringPreference("name", "none") { seen += "name" }
        var tags by StringSetPreference("tags", setOf("a"))
        var note by StringOrNullPreference("note")
        var labels by StringSetOrNullPreference("labels")
        // Shares key "count" with count, so both properties read and write one entry; the onChange
        // test expects only this later callback to run.
        var sameCount by IntPreference("count", 1) { seen += "count, last" }
    }

    class ByResource : Preferences {
        constructor(context: Context) : super(context)
        constructor(context: Context, name: String) : super(context, name)

        var flag by BooleanPreference(android.R.string.ok, false)
        var tags by StringSetPreference(android.R.string.cancel, setOf("a"))
        /**
         * Qualifying with the package selects the top-level delegate declarations, which the
         * unqualified names above need not resolve to inside a Preferences subclass.
         */
        var olderFlag by me.zaldatra.android.KPreferences.BooleanPreference(android.R.string.copy, false)
        var olderCount by me.zaldatra.android.KPreferences.IntPreference(android.R.string.paste, 1)
        var olderBig by me.zaldatra.android.KPreferences.LongPreference(android.R.string.cut, 2L)
        var olderName by me.zaldatra.android.KPreferences.StringPreference(android.R.string.selectAll, "none")
    }

    @Test
    fun typedPropertiesReadDefaultsThenWrittenValuesInTheDefaultFile() {
        val prefs = ByKey(app)
        assertEquals(listOf(false, 1, 2L, "none", setOf("a")), listOf(prefs.flag, prefs.count, prefs.big, prefs.name, prefs.tags))
        prefs.flag = true
        prefs.count = 3
        prefs.big = 4L
        prefs.name = "x"
        prefs.tags = setOf("b", "c")
        // A new instance shows the values were persisted to the file rather than held in the first
        // object.
        val again = ByKey(app)
        assertEquals(listOf(true, 3, 4L, "x", setOf("b", "c")), listOf(again.flag, again.count, again.big, again.name, again.tags))
        // note and labels are never written here, so only these five keys appear.
        assertEquals(mapOf("flag" to true, "count" to 3, "big" to 4L, "name" to "x", "tags" to setOf("b", "c")), defaultFile.all)
    }

    @Test
    fun nullablePropertiesAreNullByDefaultAndWritingNullRemovesTheKey() {
        val prefs = ByKey(app)
        assertNull(prefs.note)
        assertNull(prefs.labels)
        prefs.note = "n"
        prefs.labels = setOf("l")
        assertEquals("n", ByKey(app).note)
        assertEquals(setOf("l"), ByKey(app).labels)
        prefs.note = null
        prefs.labels = null
        assertNull(prefs.note)
        assertNull(prefs.labels)
        // Both nullable keys were set and then nulled, so an empty file shows that null removes
        // the entry instead of storing a value.
        assertTrue(defaultFile.all.isEmpty())
    }

    @Test
    fun keysFromStringResourcesInTheDefaultFile() {
        val prefs = ByResource(app)
        assertEquals(listOf(false, setOf("a"), false, 1, 2L, "none"),
                listOf(prefs.flag, prefs.tags, prefs.olderFlag, prefs.olderCount, prefs.olderBig, prefs.olderName))
        prefs.flag = true
        prefs.tags = setOf("b")
        prefs.olderFlag = true
        prefs.olderCount = 3
        prefs.olderBig = 4L
        prefs.olderName = "x"
        val again = ByResource(app)
        assertEquals(listOf(true, setOf("b"), true, 3, 4L, "x"),
                listOf(again.flag, again.tags, again.olderFlag, again.olderCount, again.olderBig, again.olderName))
        // Under Robolectric these framework string ids resolve to these English texts, which
        // become the stored keys.
        assertEquals(mapOf("OK" to true, "Cancel" to setOf("b"), "Copy" to true, "Paste" to 3, "Cut" to 4L, "Select all" to "x"),
                defaultFile.all)
    }

    @Test
    fun aNamedFileHoldsWhatIsWrittenAndTheDefaultFileNothing() {
        val prefs = ByResource(app, "named")
        prefs.flag = true
        prefs.olderCount = 3
        assertEquals(true, ByResource(app, "named").flag)
        assertEquals(3, ByResource(app, "named").olderCount)
        // Nothing was written to the default file, so olderCount falls back to its default of 1.
        assertEquals(1, ByResource(app).olderCount)
        assertEquals(mapOf("OK" to true, "Paste" to 3), app.getSharedPreferences("named", Context.MODE_PRIVATE).all)
        assertTrue(defaultFile.all.isEmpty())
    }

    @Test
    fun onChangeRunsTheLastCallbackOfAChangedKeyWhoeverWroteIt() {
        val prefs = ByKey(app)
        prefs.count = 3
        defaultFile.edit().putInt("count", 4).apply()
        prefs.count = 4
        prefs.flag = true
        defaultFile.edit().putString("name", "x").putString("other", "y").apply()
        // Trace: count = 3 fires the later count callback, the outside putInt of 4 is a change and
        // fires it again, writing 4 once more changes nothing, flag has no callback, name fires
        // its own, and other has none.
        assertEquals(listOf("count, last", "count, last", "name"), prefs.seen)
        defaultFile.edit().clear().apply()
        // Clearing the file adds nothing to seen.
        assertEquals(3, prefs.seen.size)
    }

    @Test(expected = ClassCastException::class)
    fun readingAKeyThatHoldsAnotherTypeThrows() {
        defaultFile.edit().putString("count", "3").apply()
        // The key holds a String, and the test expects reading it as an Int to throw rather than
        // fall back to the default of 1.
        ByKey(app).count
    }
}
