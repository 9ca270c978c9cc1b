// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.login.actions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class SerializationUtils {

    public static String serializeToBase64(Set collect) {
        return null;
    }

    public static Map<String, String> fromJsonString(String dimJson, Class classValue) {
        return null;
    }

    public static Object serializeToBase64(AnalyseRptEntity rptTemp) {
        return null;
    }

    public static Object toJsonString(Set showDims) {
        return null;
    }

    public static Object deSerializeFromBase64(String cache) {
        return null;
    }

    public static Object toJsonString(List collect) {
        return null;
    }

    public static List<VersionCopyConditionDto> fromJsonStringToList(String versionCopyCondition, Class classValue) {
        return null;
    }

    public static Object serializeToBase64(DynamicObject dynamicObject) {
        return null;
    }
}
