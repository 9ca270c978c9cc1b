// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.fileservice.utils;

public class FileUtil {

    public static boolean isExtExist(String type) {
        return false;
    }
}
