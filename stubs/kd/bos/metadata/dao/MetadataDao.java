// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.dao;

public class MetadataDao {

    public static String getIdByNumber(Object formpageid, Object form) {
        return null;
    }

    public static Object readRuntimeMeta(Object formId, Object form) {
        return null;
    }
}
