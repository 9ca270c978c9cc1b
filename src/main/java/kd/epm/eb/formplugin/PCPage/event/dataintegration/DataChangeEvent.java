/*
 * Carries only the key of the changed field. The no-argument constructor leaves it null, and no
 * setter exists to fill it later.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A field of the child page changed.
 */
public class DataChangeEvent extends PCPageEvent {

    private String fieldKey;

    public DataChangeEvent() {
    }

    public DataChangeEvent(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
