// Stand-in, not the real class: only what this project calls, with plain defaults; a card entry is an entry grid
// (its selected rows and state are the grid's).
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends kd.bos.form.control.EntryGrid {

    public void selectCard(int value) {
    }

    public void focusCell(Integer pageNo, String fieldKey) {
    }

    public void setChildVisible(boolean visible, int newEntryRow, String... unVisibleKeys) {
    }

    public void setChildEnable(Object enable, int i, String[] keys) {
    }

}
