// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs {

    public EntryProp getEntryProp() {
        return null;
    }

    public int[] getRowIndexs() {
        return null;
    }

    /**
     * The flag is dropped here, so the delete still happens, unlike the platform's event, which
     * cancels it.
     */
    public void setCancel(boolean cancel) {
    }
}
