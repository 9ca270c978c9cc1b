// Stand-in, not the real class: only what this project calls, with plain defaults; getFileInputStream reads the
// uploaded file from the temp-file cache.
package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.List;

public class UploadUtil {

    public static InputStream getFileInputStream(String fileUrl) {
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
    }

    public static List<InputStream> getFileInputStreams(String fileUrl) {
        return null;
    }

    public static List<InputStream> getFileInputStreams(Object pageCache, String string) {
        return null;
    }
}
