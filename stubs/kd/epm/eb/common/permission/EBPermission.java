// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

public interface EBPermission {

    java.util.List<String> wfApps = java.util.Collections.emptyList();

    default void checkPermission(Object view, Object key) {
    }

    default int checkItemPermission(Object userId, Object modelId, Object bizAppId, Object entityId, String permItemId) {
        return 0;
    }
}
