// Stand-in, not the real class: temporary files kept in memory by url.
package kd.bos.cache;

import java.io.InputStream;

public class TempFileCache {
    private final java.util.Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();

    public void remove(Object string) {
        files.remove(String.valueOf(string));
    }

    /**
     * The int argument is ignored here, so a saved file never expires, unlike the platform's
     * cache, which drops it after that timeout.
     */
    public String saveAsUrl(String name, InputStream inputStream, int value) {
        String url = "tempfile/" + (files.size() + 1) + "/" + name;
        try {
            files.put(url, inputStream.readAllBytes());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return url;
    }

    public boolean exists(String url) {
        return files.containsKey(url);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new java.io.ByteArrayInputStream(bytes);
    }
}
