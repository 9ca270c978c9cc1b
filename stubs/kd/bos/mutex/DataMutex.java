// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mutex;

import java.util.Map;

public class DataMutex implements java.io.Closeable {

    public void close() throws java.io.IOException {
    }

    public boolean require(String string, String string2, String string3, String string4, boolean flag) {
        return false;
    }

    public boolean release(String string, String string2, String string3) {
        return false;
    }

    public Map<String, String> getLockInfo(String string, String string2, String string3) {
        return null;
    }
}
