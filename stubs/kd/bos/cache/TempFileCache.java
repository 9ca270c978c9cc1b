// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache;

import java.io.InputStream;

public class TempFileCache {

    public void remove(Object string) {
    }

    public String saveAsUrl(String name, InputStream inputStream, int value) {
        return null;
    }

    public boolean exists(String url) {
        return false;
    }

    public InputStream getInputStream(String url) {
        return null;
    }
}
