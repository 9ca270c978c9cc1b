// Stand-in, not the real class: only what this project calls, with plain defaults; locks of data (by id and entity: require(id, group,
// entity, operation, ..), release(id, entity, operation), getLockInfo(id, group, entity))
// held in this JVM by the current user: require takes a free one, release frees it, getLockInfo tells its holder.
package kd.bos.mutex;

import java.util.Map;

public class DataMutex implements java.io.Closeable {

    public void close() throws java.io.IOException {
    }

    private static final Map<String, Map<String, String>> LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    public boolean require(String id, String groupId, String entityKey, String operationKey, boolean flag) {
        Map<String, String> info = new java.util.HashMap<>();
        info.put("userid", kd.bos.context.RequestContext.get().getUserId());
        info.put("groupid", groupId);
        info.put("opkey", operationKey);
        return LOCKS.putIfAbsent(id + "/" + entityKey, info) == null;
    }

    public boolean release(String id, String entityKey, String operationKey) {
        return LOCKS.remove(id + "/" + entityKey) != null;
    }

    public Map<String, String> getLockInfo(String id, String groupId, String entityKey) {
        return LOCKS.get(id + "/" + entityKey);
    }
}
