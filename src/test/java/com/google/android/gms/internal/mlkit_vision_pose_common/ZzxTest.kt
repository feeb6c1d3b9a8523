/*
 * The entry set that zzx builds over zzz and zzah on a linked map of mutable lists is checked
 * here. Contains compares key and list content, iteration follows insertion order, and remove
 * takes the key out of the map and empties its list. Non-entries, null and absent pairs are
 * neither contained nor removed, so the map keeps both keys.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.AbstractMap.SimpleEntry

@RunWith(RobolectricTestRunner::class)
class ZzxTest {
    private val a = mutableListOf(1, 2)
    private val map = linkedMapOf<Any?, MutableList<Int>>("a" to a, "b" to mutableListOf(3))
    private val entries = zzx(zzz(zzah(map), map))

    @Test
    fun containsIteratesAndRemovesThroughTheOwner() {
        assertTrue(entries.contains(SimpleEntry("a", listOf(1, 2))))
        assertEquals(listOf("a", "b"), entries.map { (it as Map.Entry<*, *>).key })
        assertTrue(entries.remove(SimpleEntry("a", listOf(1, 2))))
        assertEquals(setOf("b"), map.keys)
        assertTrue(a.isEmpty())
    }

    @Test
    fun foreignNullAndAbsentObjectsAreNotContained() {
        assertFalse(entries.contains("a"))
        assertFalse(entries.contains(null))
        assertFalse(entries.contains(SimpleEntry("a", listOf(9))))
        assertFalse(entries.remove(SimpleEntry("c", listOf(3))))
        assertFalse(entries.remove(null))
        assertEquals(2, map.size)
    }
}
