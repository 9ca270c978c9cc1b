// Stand-in, not the real class: hands out the stand-in's caches (maps), one distributed cache per region.
package kd.bos.cache;

public class CacheFactory {
    private static final java.util.Map<String, DistributeSessionlessCache> REGIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final TempFileCache TEMP_FILES = new kd.bos.cache.tempfile.TempFileCacheDownloadable();

    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(String.valueOf(region), k -> new DistributeSessionlessCache());
    }
}
