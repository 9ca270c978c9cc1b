package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A system setting of the child changed; entry values of the given field type are to be cleared.
 */
public class SysSettingChangeEvent extends PCPageEvent {

    /**
     * The field type whose entry values are cleared. It is null with the no-arg constructor, since
     * there is no setter.
     */
    private EntryFieldType fieldType;

    public SysSettingChangeEvent() {
    }

    public SysSettingChangeEvent(EntryFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public EntryFieldType getFieldType() {
        return fieldType;
    }
}
