// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListView {

    public String getBillFormId() {
        return null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    public void changeListView(Object memberKey) {
    }
}
