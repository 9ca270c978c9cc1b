// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    public ListSelectedRow getCurrentRow() {
        return null;
    }
}
