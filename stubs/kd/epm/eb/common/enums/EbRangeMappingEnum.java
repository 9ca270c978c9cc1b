// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class EbRangeMappingEnum {

    public static EbRangeMappingEnum getRangeByName(String rangeStr) {
        return null;
    }

    public Object getIndex() {
        return null;
    }

    public static EbRangeMappingEnum getRangeByVal(Object string) {
        return null;
    }

    public String getName() {
        return null;
    }
}
