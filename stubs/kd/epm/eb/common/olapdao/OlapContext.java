// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

public class OlapContext {

    public static void setSaveDataContext(SaveDataContext saveDataContext) {
    }

    public static void clearSaveDataContext() {
    }
}
