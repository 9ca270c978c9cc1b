// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.model.Dimension;

public class ChangeTypeUpUtils {

    public static Map<String, String> getAllEbModel() {
        return null;
    }

    public static Dimension getDimension(Long modelId, Object number) {
        return null;
    }

    public static String getParentMem(Long modelId, String number) {
        return null;
    }

    public static void deleteRows(String tableName) {
    }

    public static void insertRows(Object filed, String tableName, List rows) {
    }

    public static Object getFiled() {
        return null;
    }

    public static void insertLaRows(Object laFiled, String tableName_l, List insertLaList) {
    }

    public static Object getLaFiled() {
        return null;
    }

    public static void updateRows(String tableName, List updateList) {
    }
}
