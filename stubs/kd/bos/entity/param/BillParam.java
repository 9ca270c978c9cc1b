// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.param;

import kd.bos.form.control.EntryGrid;

public class BillParam {

    public EntryGrid getMobileListF7Config() {
        return null;
    }
}
