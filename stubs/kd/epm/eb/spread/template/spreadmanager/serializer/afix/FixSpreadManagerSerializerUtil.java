// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixSpreadManagerSerializerUtil {

    public static IEbSpreadManager read(String serial) {
        return null;
    }

    public static String toJson(Object ebSpreadManager) {
        return null;
    }
}
