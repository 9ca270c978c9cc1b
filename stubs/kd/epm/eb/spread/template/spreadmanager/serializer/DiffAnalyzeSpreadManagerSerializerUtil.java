// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DiffAnalyzeSpreadManagerSerializerUtil {

    public static String toJson(IDiffAnalyzeSpreadManager spreadManager) {
        return null;
    }

    public static IDiffAnalyzeSpreadManager read(String serial) {
        return null;
    }
}
