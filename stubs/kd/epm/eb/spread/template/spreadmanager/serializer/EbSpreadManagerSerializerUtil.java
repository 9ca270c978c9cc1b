// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class EbSpreadManagerSerializerUtil {

    public static Object toJson(Object spreadManager) {
        return null;
    }

    public static IEbSpreadManager read(String serial) {
        return null;
    }
}
