// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public enum FieldTypeEnum {
    IntField, NumberField, TextField, LongText, BaseDataField, Boolean, Date, EnumField, DateTime;

    public static Object Boolean;

    public static Object MulBaseDataField;

    public static Object NumberField;

    public static Object Date;

    public static Object EnumField;
}
