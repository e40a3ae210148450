package com.example.bluetoothtest

import android.content.res.Resources
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReferencedResourcesTest {
    /** An id R.java has but src/main/res lacks compiles, then fails (or shows another resource) where it is used. */
    @Test
    fun everyStringLayoutAndPluralTheCodeNamesResolves() {
        val res = RuntimeEnvironment.getApplication().resources
        val used = File("src/main/java/com/example/bluetoothtest").walk()
            .filter { it.extension == "kt" || (it.extension == "java" && it.name != "R.java") }
            .flatMap { Regex("""(?<![\w.])R\.(string|layout|plurals)\.(\w+)""").findAll(it.readText()) }
            .map { it.groupValues[1] to it.groupValues[2] }
            .toSortedSet(compareBy({ it.first }, { it.second }))
        // By name: aapt gives an unpinned library resource the free id of a missing one, so the id alone may resolve.
        val missing = used.filter { (type, name) ->
            val id = Class.forName("com.example.bluetoothtest.R\$$type").getField(name).getInt(null)
            try {
                res.getResourceEntryName(id) != name
            } catch (e: Resources.NotFoundException) {
                true
            }
        }
        assertEquals("R ids with no resource", emptyList<Pair<String, String>>(), missing)
        check(used.size > 100) { "the scan found only ${used.size} names" }
    }
}
