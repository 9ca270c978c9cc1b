// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Each getter returns null; the constructors and setters keep none of their arguments.
 */
public class CellValueEvent {

    public CellValueEvent() {
    }

    public CellValueEvent(Object source, Object newValue, Object cell) {
    }

    public ECell getCell() {
        return null;
    }

    public Object getNewValue() {
        return null;
    }

    public void setSetValueNull(boolean setValueNull) {
    }

    public Object getResetValue() {
        return null;
    }

    public Object getOldValue() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public AreaInfo getAreaInfo() {
        return null;
    }

    public Object getOriginValue() {
        return null;
    }
}
