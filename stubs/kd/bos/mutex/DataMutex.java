// Stand-in, not the real class: only what this project calls, with plain defaults; locks of data (by id and entity: require(id, group,
// entity, operation, ..), release(id, entity, operation), getLockInfo(id, group, entity))
// held in this JVM by the current user: require takes a free one, release frees it, getLockInfo tells its holder.
package kd.bos.mutex;

import java.util.Map;

public class DataMutex implements java.io.Closeable {

    public void close() throws java.io.IOException {
    }

    private static final Map<String, Map<String, String>> LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    public boolean require(String string, String string2, String string3, String string4, boolean flag) {
        Map<String, String> info = new java.util.HashMap<>();
        info.put("userid", kd.bos.context.RequestContext.get().getUserId());
        info.put("groupid", string2);
        info.put("opkey", string4);
        return LOCKS.putIfAbsent(string + "/" + string3, info) == null;
    }

    public boolean release(String string, String string2, String string3) {
        return LOCKS.remove(string + "/" + string2) != null;
    }

    public Map<String, String> getLockInfo(String string, String string2, String string3) {
        return LOCKS.get(string + "/" + string3);
    }
}
