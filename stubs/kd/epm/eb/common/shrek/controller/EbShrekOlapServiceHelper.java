// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.controller;

public class EbShrekOlapServiceHelper {

    public static IShrekSave saveData(Object modelobj, String[] dimensionNum, Object shrekProperties) {
        return null;
    }
}
