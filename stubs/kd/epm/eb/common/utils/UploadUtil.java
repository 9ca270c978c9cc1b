// Stand-in, not the real class: only what this project calls, with plain defaults; getFileInputStream reads the
// uploaded file from the temp-file cache; getFileInputStreams those of a list of URLs (JSON, as pages keep them in
// their page cache), or of one URL.
package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.List;

public class UploadUtil {

    public static InputStream getFileInputStream(String fileUrl) {
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
    }

    public static List<InputStream> getFileInputStreams(String fileUrl) {
        List<InputStream> streams = new java.util.ArrayList<>();
        if (fileUrl == null || fileUrl.isEmpty()) {
            return streams;
        }
        List<?> urls = fileUrl.trim().startsWith("[") ? com.alibaba.fastjson.JSON.parseArray(fileUrl) : java.util.Collections.singletonList(fileUrl);
        for (Object url : urls) {
            streams.add(getFileInputStream(String.valueOf(url)));
        }
        return streams;
    }

    public static List<InputStream> getFileInputStreams(Object pageCache, String key) {
        return getFileInputStreams(((kd.bos.form.IPageCache) pageCache).get(key));
    }
}
