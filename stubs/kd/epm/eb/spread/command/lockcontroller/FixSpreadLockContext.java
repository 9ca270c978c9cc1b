// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller;

import java.util.List;
import kd.epm.eb.spread.command.style.AreasStyle;

/**
 * Getters give null or false; constructors, setters and lockAllData ignore their arguments.
 */
public class FixSpreadLockContext {

    public FixSpreadLockContext() {
    }

    public FixSpreadLockContext(Object spreadManager, Object templateModel) {
    }

    public Object getEbSpreadManager() {
        return null;
    }

    public boolean isStopcommand() {
        return false;
    }

    public List<AreasStyle> getAreasStyles() {
        return null;
    }

    public void lockAllData(Object object, String color) {
    }

    public void setFormView(Object view) {
    }

    public void setImportData(boolean importData) {
    }
}
