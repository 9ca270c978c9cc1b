// Stand-in, not the real class: only what this project calls; the manager is written as the Base64 of its Java
// serialization (null for none) and read back.
package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DiffAnalyzeSpreadManagerSerializerUtil {

    public static String toJson(IDiffAnalyzeSpreadManager spreadManager) {
        return spreadManager == null ? null : kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(spreadManager);
    }

    public static IDiffAnalyzeSpreadManager read(String serial) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(serial);
    }
}
