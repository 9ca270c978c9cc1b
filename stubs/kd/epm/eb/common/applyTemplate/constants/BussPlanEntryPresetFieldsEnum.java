// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum BussPlanEntryPresetFieldsEnum {
    BUSINESSPLANSHEET, MAINBUDGETINFO, STATUS, MODIFY_DATE, MODIFIER;

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getFieldTypeEnum() {
        return null;
    }

    public String getColKey() {
        return null;
    }
}
