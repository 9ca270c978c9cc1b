// Stand-in, not the real class: only what this project calls, with plain defaults (no operation log is kept: query finds none).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;

public class OperationLogUtil {

    public static void log(String bizAppId, String bizEntityNumber, String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
    }

    public static void log(Object appId, Object name, Object wordKey, String opKey, MultiLangEnumBridge opName) {
    }

    public static void log(Object appnum, Object name, Object wordKey, Object opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opdesc, String modelNumber, String bizModelNum) {
    }

    public static void log(AppLogInfo logInfo) {
    }

    public static Map<String, List<Map<String, Object>>> query(Set traceIds) {
        return new java.util.HashMap<>(); // no operation log is kept by the stand-in's log methods
    }

    public static void log(String bizAppId, String bizEntityNumber, Object opName, Object opDescription) {
    }

    public static void log(Object bizAppId, Object bizEntityNumber, Object wordKey, Object opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, Object opDescArgs) {
    }

    public static void log(List logs) {
    }

    public static AppLogInfo buildLogInfo(Object appnum, Object entityNumber, Object wordKey, Object opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, Object opDescArgs) {
        return null;
    }
}
