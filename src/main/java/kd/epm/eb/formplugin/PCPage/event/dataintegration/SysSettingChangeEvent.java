package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.EntryFieldType;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class SysSettingChangeEvent extends PCPageEvent {

    public SysSettingChangeEvent() {
    }

    public SysSettingChangeEvent(Object entryFieldType) {
    }

    public EntryFieldType getFieldType() {
        return null;
    }
}
