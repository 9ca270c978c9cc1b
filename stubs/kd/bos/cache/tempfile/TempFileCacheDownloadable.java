// Stand-in, not the real class: the temporary files of the stand-in cache (kept in memory); a saved file's url
// carries configKey and id, by which get and getInputStream find it again.
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCacheDownloadable extends kd.bos.cache.TempFileCache {

    private static final String CONFIG_KEY = "tempfile";

    private final AtomicLong ids = new AtomicLong();

    private final Map<String, String[]> saved = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream inputStream, int value) {
        String key = super.saveAsUrl(name, inputStream, value);
        String id = String.valueOf(ids.incrementAndGet());
        saved.put(id, new String[] {key, name});
        return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String url) {
        String[] file = url != null && url.contains("&id=") ? saved.get(url.substring(url.lastIndexOf("&id=") + 4)) : null;
        return super.getInputStream(file == null ? url : file[0]);
    }

    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        String[] file = CONFIG_KEY.equals(configKey) ? saved.get(id) : null;
        return file == null ? null : new Content(getInputStream(file[0]), file[1]);
    }

    public static class Content {

        private final InputStream inputStream;

        private final String filename;

        public Content(InputStream inputStream, String filename) {
            this.inputStream = inputStream;
            this.filename = filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public Object getLength() {
            return null;
        }
    }
}
