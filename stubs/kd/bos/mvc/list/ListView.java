// Stand-in, not the real class: only what this project calls, with plain defaults; a list view is a form view. Here it
// extends the base-data view (a bill view) so that the runner's one view of a page serves each cast a plug-in makes.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListView extends kd.bos.mvc.base.BaseView {

    public String getBillFormId() {
        return null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    public void changeListView(Object memberKey) {
    }
}
