// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.utils;

public class OrmUtils {

    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class classValue) {
        return null;
    }

    public static Object clone(Object entryRowEntity, boolean flag, boolean flag2) {
        return null;
    }
}
