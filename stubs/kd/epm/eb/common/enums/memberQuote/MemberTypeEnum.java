// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.memberQuote;

/**
 * MEMBER is the only constant; the other static fields stay null, and getEnumByFormKey returns
 * null.
 */
public enum MemberTypeEnum {
    MEMBER;

    public static Object VARIABLE;

    public static Object DIMGROUP;

    public static Object JUDGECONDITION;

    public static Object BUSINESS_MODEL;

    public static Object ATTRIBUTEVALUE;

    public static Object VIEW;

    public static Object ATTRIBUTE;

    public static Object DIMENSION;

    public static Object VIEWGROUP;

    public static Object RULE;

    public static Object DATASET;

    public static Object APPLYTEMPLATE;

    public static Object TEMPLATE;

    public static MemberTypeEnum getEnumByFormKey(Object metadata) {
        return null;
    }
}
