// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.book;

import java.util.Iterator;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class IEBook implements java.io.Serializable { // a page caches its book

    public ISheet getSheet(int value) {
        return null;
    }

    public String toJsonWithRealRowCol() throws java.io.IOException {
        return null;
    }

    public Iterator<ISheet> iterator() {
        return null;
    }

    public void addSheet(ESheet eSheet) {
    }

    public Object getEmptyJson() {
        return null;
    }
}
