// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {

    default void clearSelection() {
    }

    default void refresh() {
    }

    default ListSelectedRowCollection getSelectedRows() {
        return null;
    }

    default ListSelectedRow getCurrentSelectedRowInfo() {
        return null;
    }
}
