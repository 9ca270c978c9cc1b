// Stand-in, not the real class: only what this project calls; each member does what kd.bos.dataentity.serialization.SerializationUtils does.
package kd.bos.login.actions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * Several overloads hand back the delegate's result typed as Object, so callers must cast it, for
 * example to String for base64 or JSON text.
 */
public class SerializationUtils {

    public static String serializeToBase64(Set collect) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(collect);
    }

    public static Map<String, String> fromJsonString(String dimJson, Class classValue) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(dimJson, classValue);
    }

    public static Object serializeToBase64(AnalyseRptEntity rptTemp) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(rptTemp);
    }

    public static Object toJsonString(Set showDims) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(showDims);
    }

    public static Object deSerializeFromBase64(String cache) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cache);
    }

    public static Object toJsonString(List collect) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(collect);
    }

    public static List<VersionCopyConditionDto> fromJsonStringToList(String versionCopyCondition, Class classValue) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(versionCopyCondition, classValue);
    }

    public static Object serializeToBase64(DynamicObject dynamicObject) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(dynamicObject);
    }
}
