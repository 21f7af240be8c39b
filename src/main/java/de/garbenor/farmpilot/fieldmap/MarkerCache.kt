/*
 * A two-way map between items and map markers, so either side can be looked up from the other. put
 * and remove keep both maps matching.
 */
package de.garbenor.farmpilot.fieldmap

import com.google.android.m4b.maps.model.Marker

internal class MarkerCache<T> {
    private val mCache = HashMap<T, Marker>()
    /**
     * The reverse map lets a marker be resolved back to its item, for example on removal.
     */
    private val mCacheReverse = HashMap<Marker, T>()


    operator fun get(item: T): Marker? {
        return mCache[item]
    }


    operator fun get(m: Marker): T? {
        return mCacheReverse[m]
    }

    fun put(item: T, m: Marker) {
        mCache[item] = m
        mCacheReverse[m] = item
    }

    /**
     * The item is looked up before the reverse entry is removed, so both maps lose the pair.
     */
    fun remove(m: Marker) {
        val item = mCacheReverse[m]
        mCacheReverse.remove(m)
        mCache.remove(item)
    }

    fun clear() {
        mCache.clear()
        mCacheReverse.clear()
    }

    /**
     * A live view of the forward map's keys. It changes as items are put or removed.
     */
    val keys: Set<T>
        get() = mCache.keys
}
