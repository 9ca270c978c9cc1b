// Stand-in, not the real class: only what this project calls. The items (fields) of the rule function editor: the
// key is the field's key as the editors and converters read it ("dimensionlist", "dimmember", "dimmemberrange",
// "account", ... ; the others the item's name in lower case); each function's items are those its editor
// (<short>FunctionEdit) and converter (<short>FunctionConvert) use, in the order of this enum. Guessed: the items of
// RecognitionP and RecognitionPC (those of RecognitionSP with a return period), explain (none).
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public enum FunctionItemEnum {
    DIMEMBER("dimmember", FunctionItemTypeEnum.F7TEXT), PERIOD("period", FunctionItemTypeEnum.F7),
    DIMENSIONLIST("dimensionlist", FunctionItemTypeEnum.LIST), ATTRIBUTE("attribute", FunctionItemTypeEnum.LIST),
    DIMEMBERRANGE("dimmemberrange", FunctionItemTypeEnum.F7TEXT), DIMGROUP("dimgroup", FunctionItemTypeEnum.F7TEXT),
    RELATIONFUN("relationfun", FunctionItemTypeEnum.F7TEXT), STRINGFUN("stringfun", FunctionItemTypeEnum.F7TEXT),
    ATTRIBUTEVAL("attributeval", FunctionItemTypeEnum.F7TEXT), ACCOUNT("account", FunctionItemTypeEnum.F7TEXT),
    TAXRATECHECK("taxratecheck", FunctionItemTypeEnum.TEXT), TAXRATE("taxrate", FunctionItemTypeEnum.DECIMAL),
    RETURNPERIOD("returnperiod", FunctionItemTypeEnum.F7TEXT), MEMBERFUN("memberfun", FunctionItemTypeEnum.LIST),
    DATETIME("datetime", FunctionItemTypeEnum.TEXT), SPECIFIEDPERIOD("specifiedperiod", FunctionItemTypeEnum.LIST),
    FIXSTRING("fixstring", FunctionItemTypeEnum.TEXT), RETURNCYCLE("returncycle", FunctionItemTypeEnum.LIST),
    RETURNSCALE("returnscale", FunctionItemTypeEnum.LIST), LEVEL("level", FunctionItemTypeEnum.NUMBER),
    RETURNENTITY("returnentity", FunctionItemTypeEnum.ENTITY);

    private final String key;
    private final FunctionItemTypeEnum itemType;

    FunctionItemEnum(String key, FunctionItemTypeEnum itemType) {
        this.key = key;
        this.itemType = itemType;
    }

    public static FunctionItemEnum getItemByKey(String propName) {
        return Arrays.stream(values()).filter(item -> item.key.equals(propName)).findFirst().orElse(null);
    }

    public static String[] getAllItemKey() {
        return Arrays.stream(values()).map(FunctionItemEnum::getKey).toArray(String[]::new);
    }

    public String getKey() {
        return key;
    }

    /** Every item but the entry grid (whose rows are filled, not typed). */
    public boolean isCanInput() {
        return itemType != FunctionItemTypeEnum.ENTITY;
    }

    /** The function's items (a RuleFunctionEnum or its name), in the order of this enum. */
    public static List<FunctionItemEnum> getItemByFunction(Object ruleFunction) {
        RuleFunctionEnum function = ruleFunction instanceof RuleFunctionEnum ? (RuleFunctionEnum) ruleFunction : RuleFunctionEnum.valueOf(String.valueOf(ruleFunction));
        EnumSet<FunctionItemEnum> items;
        switch (function) {
            case YearValue:
                items = EnumSet.of(ACCOUNT, RELATIONFUN, SPECIFIEDPERIOD);
                break;
            case RecognitionP:
            case RecognitionPC:
                items = EnumSet.of(ACCOUNT, TAXRATECHECK, TAXRATE, RETURNPERIOD);
                break;
            case RecognitionSP:
                items = EnumSet.of(ACCOUNT, TAXRATECHECK, TAXRATE, RETURNENTITY);
                break;
            case Date:
                items = EnumSet.of(MEMBERFUN, DATETIME, PERIOD);
                break;
            case Member:
                items = EnumSet.of(DIMENSIONLIST, DIMGROUP, STRINGFUN, FIXSTRING);
                break;
            case CurrMBR:
                items = EnumSet.of(DIMENSIONLIST);
                break;
            case Ancestor:
                items = EnumSet.of(DIMENSIONLIST, DIMEMBER, LEVEL);
                break;
            case List:
            case Count:
                items = EnumSet.of(DIMENSIONLIST, DIMEMBERRANGE);
                break;
            case Attribute:
                items = EnumSet.of(DIMENSIONLIST, DIMEMBERRANGE, ATTRIBUTE, ATTRIBUTEVAL);
                break;
            case IsAttribute:
                items = EnumSet.of(DIMENSIONLIST, ATTRIBUTE, ATTRIBUTEVAL);
                break;
            case GetAttribute:
                items = EnumSet.of(DIMENSIONLIST, DIMEMBER, ATTRIBUTE);
                break;
            default:
                // Children, Parent, Relative, Sibling, IsChild, GetName, GetNumber
                items = EnumSet.of(DIMENSIONLIST, DIMEMBER);
        }
        return new ArrayList<>(items);
    }

    public FunctionItemTypeEnum getItemType() {
        return itemType;
    }

    public Object getExplain() {
        return null;
    }
}
