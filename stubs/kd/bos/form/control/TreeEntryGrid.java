// Stand-in, not the real class: only what this project calls, with plain defaults; rows selected, entry data and entry key as
// its base class keeps them; the rows expanded (by the user or by expandOne, until collapseOne), whose children
// loadChildrenData has the page's plug-ins load.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.CellClickListener;

public class TreeEntryGrid extends EntryGrid {

    public void addCellClickListener(Object listener) {
        if (listener instanceof CellClickListener) {
            addCellClickListener((CellClickListener) listener);
        }
    }

    public void addRowClickListener(Object dataLockListPlugin) {
        super.addRowClickListener(dataLockListPlugin);
    }

    public void addHyperClickListener(Object dataLockListPlugin) {
        super.addHyperClickListener(dataLockListPlugin);
    }

    public void selectRows(Object object, int value) {
        super.selectRows(object);
    }

    public void expand(int[] ints) {
    }

    public void expand(int value) {
    }

    /** The ids of the rows the user expanded (expand:<entry>=<row>), as the page keeps them. */
    private final List<String> expandNodes = new java.util.ArrayList<>();

    public List<String> getExpandNodes() {
        return expandNodes;
    }

    /** The host loads the children of the row (rowkey, id): the page's plug-ins get queryTreeNodeChildren. */
    public void loadChildrenData(Map map) {
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, null, map.get("id"));
        e.setRowKey(((Number) map.get("rowkey")).intValue());
        for (kd.bos.form.plugin.IFormPlugin p : ((kd.bos.form.IFormView) getView()).getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).queryTreeNodeChildren(e);
            }
        }
    }

    public void setCollapse(boolean flag) {
    }

    /** The rows expanded (a row index or indexes): the page keeps their ids among its expanded rows, as the host's grid. */
    public void expandOne(Object value) {
        rowIds(value).stream().filter(id -> !expandNodes.contains(id)).forEach(expandNodes::add);
    }

    private List<String> rowIds(Object rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection entry = getModel().getEntryEntity(getKey());
        return java.util.Arrays.stream(rows instanceof int[] ? (int[]) rows : new int[] {((Number) rows).intValue()}).filter(r -> r >= 0 && r < entry.size())
                .mapToObj(r -> { // a row the page gave no id gets one, as each row of the host's tree entry holds its own
                    if (entry.get(r).get("id") == null) {
                        entry.get(r).set("id", kd.bos.runner.Store.newId());
                    }
                    return String.valueOf(entry.get(r).get("id"));
                }).collect(java.util.stream.Collectors.toList());
    }

    public EntryData getEntryData() {
        return super.getEntryData();
    }

    public void collapse(Object value) {
    }

    public void setCellStyle(List list) {
    }

    /** The rows collapsed: their ids leave the page's expanded rows. */
    public void collapseOne(int[] allRowIndexs) {
        expandNodes.removeAll(rowIds(allRowIndexs));
    }

    public void setColumnProperty(String decdimNum, String string, LocaleString localeString) {
    }

    public void beginInit() {
    }

    public void setPageIndex(int oldpageIndex) {
    }

    public void endInit() {
    }

    public void setColumnProperty(String string, String string2, Boolean booleanValue) {
    }

    public void setRowBackcolor(String string, int[] ints) {
    }

    public void focusCell(int entryEntityRow, String string) {
    }

    public void setDroppable(boolean flag) {
    }

    public void selectRows(Object integer) {
        super.selectRows(integer);
    }

}
