/*
 * The cache-state interface shared by the cache owner and its users, plus a listener for per-file
 * state changes.
 */
package com.ixtelix.khadiii.androapp2020;

/**
 * What a cache owner offers to the players and screens that use it.
 */
public interface AudioCacheController {
    boolean isCached(String fileName);

    boolean deleteCachedFile(String fileName);

    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.State status);
    }
}
