// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.compress;

import java.util.List;

public class CompressUtils {

    public static CompressUtils get() {
        return null;
    }

    public Object compress(List filter, Object object) {
        return null;
    }

    public String unCompressByInflater(byte[] bytes) {
        return null;
    }

    public Object compressByDeflater(String jsonStr) {
        return null;
    }

    public Object unCompress(String cacheData, Class classValue) {
        return null;
    }
}
