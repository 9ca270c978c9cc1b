// Stand-in, not the real class: only what this project calls, with plain defaults; saveData writes through the OLAP stand-in (ShrekOlapServiceHelper).
package kd.epm.eb.common.shrek.controller;

public class EbShrekOlapServiceHelper {

    public static IShrekSave saveData(Object modelobj, String[] dimensionNum, Object shrekProperties) {
        return ShrekOlapServiceHelper.saveData(modelobj, null, dimensionNum, shrekProperties);
    }
}
