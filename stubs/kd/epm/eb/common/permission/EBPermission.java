// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission;

public interface EBPermission {

    java.util.List<String> wfApps = java.util.Collections.emptyList();

    default void checkPermission(Object view, Object key) {
    }

    default void checkViewPermPreOpen(kd.bos.form.events.PreOpenFormEventArgs e) {
    }

    default int checkItemPermission(Object userId, Object modelId, Object bizAppId, Object entityId, String permItemId) {
        return 0;
    }

    default String getBizAppId4BGRP() {
        return null;
    }

    default String getAppIdFromMsgCentral4BGRP(String appId, Long modelId) {
        return null;
    }

    default String getBizAppId4WF(boolean flag) {
        return null;
    }

    default String getBGRPSpecialEntity() {
        return null;
    }

    default boolean existSpecialParam() {
        return false;
    }

    default void addSpecialParam(kd.bos.form.FormShowParameter formShowParameter) {
    }

    default void addSpecialParam(kd.bos.list.ListShowParameter listShowParameter) {
    }
}
