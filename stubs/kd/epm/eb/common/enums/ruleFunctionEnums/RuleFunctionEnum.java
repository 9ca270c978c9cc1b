// Stand-in, not the real class: only what this project calls. The rule functions; the short name
// names the project's editor ("<short>FunctionEdit") and converter ("<short>FunctionConvert").
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each rule function a short name and a group. Lookup by name ignores case:
 * getFunctionEnumByNameNoError returns null for an unknown or null name, and getFunctionEnumByName
 * throws IllegalArgumentException instead. getFunctionsByType returns every constant for a null or
 * All type, otherwise those of that group, in declaration order. getFunctionsByParentFunName
 * ignores its argument and returns the Relation group, and isWithScopeSameViewFunction always
 * returns false.
 */
public enum RuleFunctionEnum {
    YearValue("YV", RuleFunctionTypeEnum.Finance),
    RecognitionP("RP", RuleFunctionTypeEnum.Finance),
    RecognitionSP("RSP", RuleFunctionTypeEnum.Finance),
    RecognitionPC("RPC", RuleFunctionTypeEnum.Finance),
    Date("DT", RuleFunctionTypeEnum.Finance),
    Member("MEM", RuleFunctionTypeEnum.Relation),
    CurrMBR("CMBR", RuleFunctionTypeEnum.Relation),
    Children("CHD", RuleFunctionTypeEnum.Relation),
    Parent("PAR", RuleFunctionTypeEnum.Relation),
    Ancestor("ACT", RuleFunctionTypeEnum.Relation),
    Relative("RE", RuleFunctionTypeEnum.Relation),
    Sibling("SL", RuleFunctionTypeEnum.Relation),
    List("List", RuleFunctionTypeEnum.Relation),
    Attribute("AB", RuleFunctionTypeEnum.Relation),
    Count("CT", RuleFunctionTypeEnum.Relation),
    IsChild("IC", RuleFunctionTypeEnum.Relation),
    IsAttribute("IA", RuleFunctionTypeEnum.Relation),
    GetName("GNAME", RuleFunctionTypeEnum.String),
    GetNumber("GNUM", RuleFunctionTypeEnum.String),
    GetAttribute("GAB", RuleFunctionTypeEnum.String);

    private final String shortName;
    private final RuleFunctionTypeEnum functionType;

    RuleFunctionEnum(String shortName, RuleFunctionTypeEnum functionType) {
        this.shortName = shortName;
        this.functionType = functionType;
    }

    public String getShortName() {
        return shortName;
    }

    public String getName() {
        return name();
    }

    public String getExplain() {
        return name();
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public static boolean isWithScopeSameViewFunction(String functionName) {
        return false;
    }

    public static boolean isRelationFunction(String functionName) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(functionName);
        return functionEnum != null && functionEnum.functionType == RuleFunctionTypeEnum.Relation;
    }

    public static RuleFunctionEnum getFunctionEnumByNameNoError(String funKey) {
        for (RuleFunctionEnum value : values()) {
            if (value.name().equalsIgnoreCase(funKey)) {
                return value;
            }
        }
        return null;
    }

    public static RuleFunctionEnum getFunctionEnumByName(String functionName) {
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(functionName);
        if (functionEnum == null) {
            throw new IllegalArgumentException("unknown rule function: " + functionName);
        }
        return functionEnum;
    }

    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum type) {
        List<RuleFunctionEnum> result = new ArrayList<>(16);
        for (RuleFunctionEnum value : values()) {
            if (type == null || type == RuleFunctionTypeEnum.All || value.functionType == type) {
                result.add(value);
            }
        }
        return result;
    }

    /** The functions that can be nested in the given one: the relation functions. */
    public static List<RuleFunctionEnum> getFunctionsByParentFunName(String parentFunName) {
        return getFunctionsByType(RuleFunctionTypeEnum.Relation);
    }
}
