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

    public void selectRows(Object rows, int focusRow) {
        super.selectRows(rows);
    }

    public void expand(int[] rows) {
    }

    public void expand(int row) {
    }

    /** The ids of the rows the user expanded (expand:<entry>=<row>), as the page keeps them. */
    private final List<String> expandNodes = new java.util.ArrayList<>();

    public List<String> getExpandNodes() {
        return expandNodes;
    }

    /** The host loads the children of the row (rowkey, id): the page's plug-ins get queryTreeNodeChildren. */
    public void loadChildrenData(Map row) {
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, null, row.get("id"));
        e.setRowKey(((Number) row.get("rowkey")).intValue());
        for (kd.bos.form.plugin.IFormPlugin p : getView().getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).queryTreeNodeChildren(e);
            }
        }
    }

    public void setCollapse(boolean collapse) {
    }

    /** The rows expanded (a row index or indexes): the page keeps their ids among its expanded rows, as the host's grid. */
    public void expandOne(Object rows) {
        rowIds(rows).stream().filter(id -> !expandNodes.contains(id)).forEach(expandNodes::add);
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

    public void collapse(Object rows) {
    }

    public void setCellStyle(List cellStyles) {
    }

    /** The rows collapsed: their ids leave the page's expanded rows. */
    public void collapseOne(int[] allRowIndexs) {
        expandNodes.removeAll(rowIds(allRowIndexs));
    }

    public void setColumnProperty(String decdimNum, String property, LocaleString localeString) {
    }

    public void beginInit() {
    }

    public void setPageIndex(int oldpageIndex) {
    }

    public void endInit() {
    }

    public void setColumnProperty(String columnKey, String property, Boolean value) {
    }

    public void setRowBackcolor(String color, int[] rows) {
    }

    public void focusCell(int entryEntityRow, String fieldKey) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void selectRows(Object rows) {
        super.selectRows(rows);
    }

}
