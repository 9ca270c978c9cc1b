// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public enum ToolEnum {
    FINANCE, ALL, AVGRange, AVGRangeS, Max, MaxRange, Min, MinRange, Date, SumRange, PeriodShift, DateDif, ABS, COMPUTE, LOGIC, MATH, DateFun;

    public static Object Month;

    public static Object Year;

    public static List<ToolEnum> getToolsByParentKey(String parentKey) {
        return null;
    }

    public String getCode() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public static ToolEnum getToolEnumByKey(String nodeKeyString) {
        return null;
    }

    public String getShowStr() {
        return null;
    }

    public ToolEnum getParent() {
        return null;
    }

    public boolean isShowInPage() {
        return false;
    }

    public static class RecognitionP {

        public static Object getCode() {
            return null;
        }
    }

    public static class RecognitionPC {

        public static Object getCode() {
            return null;
        }
    }

    public static class RecognitionSP {

        public static Object getCode() {
            return null;
        }
    }
}
