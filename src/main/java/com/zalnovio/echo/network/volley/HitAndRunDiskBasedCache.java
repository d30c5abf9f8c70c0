/*
 * Volley disk cache that, on a hit whose soft and hard TTL are equal, resets the hard TTL to one
 * minute from now.
 */
package com.zalnovio.echo.network.volley;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class HitAndRunDiskBasedCache extends DiskBasedCache {
    public HitAndRunDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    public HitAndRunDiskBasedCache(File rootDirectory) {
        super(rootDirectory);
    }

    @Override
    public synchronized Entry get(String key) {
        Entry result = super.get(key);
        if ((result != null) && (result.softTtl == result.ttl)) {
            // The entry then counts as unexpired for the next 60 s; if its soft TTL has passed,
            // Volley may serve it while it refreshes.
            result.ttl = System.currentTimeMillis() + 60 * 1000;
        }

        return result;
    }
}
