// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    public InputStream getInputStream(String path) {
        return null;
    }

    public Object getFileSize(String path) {
        return null;
    }
}
