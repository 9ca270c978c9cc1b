// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    public java.util.List<String> getNoLinkKey() {
        return null;
    }

    public DynamicObject getRowData() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public Object getFormatValue() {
        return null;
    }

    /**
     * The value is dropped here, and getFormatValue stays null, unlike the platform's event.
     */
    public void setFormatValue(Object formatValue) {
    }

    public DynamicObject getRowData(int rowIndex) {
        return null;
    }

    public Object getRowCount() {
        return null;
    }
}
