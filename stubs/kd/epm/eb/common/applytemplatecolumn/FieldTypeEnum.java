// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public enum FieldTypeEnum {
    IntField, NumberField, TextField, LongText, BaseDataField, Boolean, Date, EnumField, DateTime, MulBaseDataField;


}
