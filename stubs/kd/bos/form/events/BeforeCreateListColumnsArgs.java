// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    public List<IListColumn> getListColumns() {
        return null;
    }

    public void setListColumns(List result) {
    }

    public void setListColumns(ArrayList arrayList) {
    }

    public void addListColumn(DynamicTextListColumn listColumn) {
    }

    public void addListColumn(IListColumn listColumn) {
    }
}
