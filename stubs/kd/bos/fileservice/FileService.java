// Stand-in, not the real class: only what this project calls, with plain defaults; a file's path is a file of the project (a data file's
// attachment url) or the url of a file in the temp-file cache (an upload), whose content getInputStream gives.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    public InputStream getInputStream(String path) {
        try {
            return java.nio.file.Files.exists(java.nio.file.Path.of(path)) ? java.nio.file.Files.newInputStream(java.nio.file.Path.of(path))
                    : kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Object getFileSize(String path) {
        return null;
    }
}
