// Stand-in, not the real class: only what this project calls. The formula editor's tool tree:
// groups at the top ("root"), tools under them; the code is the constant's name.
package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

public enum ToolEnum {
    COMPUTE(null, "运算"), LOGIC(null, "逻辑"), MATH(null, "数学函数"), FINANCE(null, "财务函数"),
    DateFun(null, "日期函数"), ALL(null, "函数"),
    ABS(MATH, "ABS"), Max(MATH, "Max"), MaxRange(MATH, "MaxRange"), Min(MATH, "Min"), MinRange(MATH, "MinRange"),
    SumRange(MATH, "SumRange"), AVGRange(MATH, "AVGRange"), AVGRangeS(MATH, "AVGRangeS"),
    RecognitionP(FINANCE, "RecognitionP"), RecognitionPC(FINANCE, "RecognitionPC"), RecognitionSP(FINANCE, "RecognitionSP"),
    PeriodShift(FINANCE, "PeriodShift"),
    Date(DateFun, "Date"), Month(DateFun, "Month"), Year(DateFun, "Year"), DateDif(DateFun, "DateDif");

    private final ToolEnum parent;
    private final String name;

    ToolEnum(ToolEnum parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The tools under the node of the given code ("root" for the top groups). */
    public static List<ToolEnum> getToolsByParentKey(String parentKey) {
        List<ToolEnum> result = new ArrayList<>(16);
        for (ToolEnum value : values()) {
            String key = value.parent == null ? "root" : value.parent.getCode();
            if (key.equals(parentKey)) {
                result.add(value);
            }
        }
        return result;
    }

    public String getCode() {
        return name();
    }

    public String getName() {
        return name;
    }

    public static ToolEnum getToolEnumByKey(String nodeKeyString) {
        for (ToolEnum value : values()) {
            if (value.name().equals(nodeKeyString)) {
                return value;
            }
        }
        return null;
    }

    public String getShowStr() {
        return name;
    }

    public ToolEnum getParent() {
        return parent;
    }

    public boolean isShowInPage() {
        return true;
    }
}
