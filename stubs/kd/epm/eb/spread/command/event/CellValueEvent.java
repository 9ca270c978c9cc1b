// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class CellValueEvent {

    public CellValueEvent() {
    }

    public CellValueEvent(Object object, Object object2, Object object3) {
    }

    public ECell getCell() {
        return null;
    }

    public Object getNewValue() {
        return null;
    }

    public void setSetValueNull(boolean flag) {
    }

    public Object getResetValue() {
        return null;
    }

    public Object getOldValue() {
        return null;
    }

    public void setCancel(boolean flag) {
    }

    public AreaInfo getAreaInfo() {
        return null;
    }

    public Object getOriginValue() {
        return null;
    }
}
