// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public class TempFileCacheDownloadable {

    public TempFileCacheDownloadable.Content get(String string, String string2) {
        return null;
    }

    public static class Content {

        public InputStream getInputStream() {
            return null;
        }

        public String getFilename() {
            return null;
        }

        public Object getLength() {
            return null;
        }
    }
}
