// Stand-in, not the real class: only what this project calls, with plain defaults; its key and view are kept by its stand-in base class; it keeps the rows selected through selectRows; its
// entry data are the rows of the model's entry of its key, its field edits the fields of those rows; it keeps its page size
// (100 unless set) and current page, and setPageIndex fetches that page (onFetchPageData, which a paged grid fills); it keeps
// its data-bind listeners; entryRowClick raises its row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends kd.bos.form.container.Container {

    public EntryGrid() {
    }

    public String getEntryKey() {
        return getKey(); // the grid's entry is the model's entry of its key
    }

    private int[] selectedRows = new int[0];

    private int deletionsAtSelect; // the entry's row deletions when the rows were selected: a later deletion unselects them

    public int[] getSelectRows() {
        return deletions() != deletionsAtSelect ? new int[0] : selectedRows.clone();
    }

    private int deletions() {
        return getModel() instanceof kd.bos.runner.RunnerModel ? ((kd.bos.runner.RunnerModel) getModel()).rowDeletions.getOrDefault(getKey(), 0) : 0;
    }

    public void clearEntryState() {
    }

    public final List<Object> rowClickListeners = new ArrayList<>(); // the row-click listeners, which alone get entryRowClick

    public void addRowClickListener(Object eBFunPermPlugin) {
        getRunnerListeners().add(eBFunPermPlugin);
        rowClickListeners.add(eBFunPermPlugin);
    }

    public String getKey() {
        return super.getKey();
    }

    public void selectRows(int[] rows, int value) {
        selectedRows = rows == null ? new int[0] : rows.clone();
        deletionsAtSelect = deletions();
    }

    public void addHyperClickListener(Object reportSchemeListPlugin) {
        getRunnerListeners().add(reportSchemeListPlugin);
    }

    public IFormView getView() {
        return (IFormView) super.getView();
    }

    public IDataModel getModel() {
        return super.getModel();
    }

    private int pageRows = 100; // the page size a grid has unless its page sets one
    private int currentPageIndex = 1;

    public void setPageRows(int rows) {
        pageRows = rows;
    }

    public int getPageRow() {
        return pageRows;
    }

    /** The page becomes the current one and its rows are fetched ({@link #onFetchPageData}). */
    public void setPageIndex(int pageIndex) {
        currentPageIndex = pageIndex;
        onFetchPageData(pageIndex, pageRows);
    }

    /** Fills the rows of a page of a paged grid: none here (a paged grid of a page fetches them). */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The rows of the model's entry of this grid's key. */
    public EntryData getEntryData() {
        return getModel() == null ? null : new EntryData(getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** The grid's state: the rows selected (the first focused), the current page and the page size. */
    public AbstractGrid.GridState getEntryState() {
        AbstractGrid.GridState state = new AbstractGrid.GridState(getSelectRows());
        state.setCurrentPageIndex(currentPageIndex);
        state.setPageRows(pageRows);
        return state;
    }

    public void setCellStyle(List styleList) {
    }

    public void setKey(String key) {
        super.setKey(key);

    }

    public void setEntryKey(String key) {
    }

    public void setSplitPage(boolean splitPage) {
    }

    /** The data-bind listeners added (the host shows the rows of such a grid when it binds the page's data). */
    public final List<Object> bindListeners = new java.util.ArrayList<>();

    public void addDataBindListener(Object reportPreparationListPlugin) {
        bindListeners.add(reportPreparationListPlugin);
    }

    /** The select-rows listeners added: the runner's rows: event gives them selectRowsChange, as the host does. */
    public final List<Object> selectRowsListeners = new java.util.ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener selectRowsEventListener) {
        selectRowsListeners.add(selectRowsEventListener);
    }

    public List<Control> getItems() {
        return super.getItems(); // its column controls, as a container's items (the runner's forms give none)
    }

    public void selectRowsChanged(List selectRows, ArrayList arrayList) {
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener baseEbAdjustBillEditPlugin) {
    }

    public void addPackageDataListener(Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> consumer) {
    }

    public void addSelectRowsListener(Object bgTaskSupervisionRemindPlugin) {
        selectRowsListeners.add(bgTaskSupervisionRemindPlugin);
    }

    public void focusCell(int value, String fieldKey) {
    }

    public void selectRows(int value, boolean flag) {
        selectedRows = new int[] {value};
        deletionsAtSelect = deletions();
    }

    public void setRowLock(boolean lock, Object rows) {
    }

    /** The grid's columns: the field edits of the fields its rows hold. */
    public List<Control> getControls() {
        return new ArrayList<>(getFieldEdits());
    }

    public void clickCell(String fieldKey, int index) {
    }

    public void setPageRow(Object value) {
        pageRows = ((Number) value).intValue();
    }

    /** A field edit for each field that the rows of the model's entry of this grid's key hold, in the order first seen. */
    public List<FieldEdit> getFieldEdits() {
        java.util.Set<String> fields = new java.util.LinkedHashSet<>();
        getModel().getEntryEntity(getKey()).forEach(row -> fields.addAll(row.getValues().keySet()));
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : fields) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(field);
            edits.add(edit);
        }
        return edits;
    }

    public void entryRowClick(int value) { // a row click in code: the grid's row-click listeners get it, as the host's
        kd.bos.form.control.events.RowClickEvent click = new kd.bos.form.control.events.RowClickEvent(this, value);
        new ArrayList<>(rowClickListeners).stream().filter(l -> l instanceof RowClickEventListener).forEach(l -> ((RowClickEventListener) l).entryRowClick(click));
    }

    public void setRowBackcolor(String color, Object rows) {
    }

    public void selectRows(int[] selectRows, Integer focusRow) {
        selectedRows = selectRows == null ? new int[0] : selectRows.clone();
        deletionsAtSelect = deletions();
    }

    public void addRowClickListener(RowClickEventListener rowClickEventListener) {
        getRunnerListeners().add(rowClickEventListener);
        rowClickListeners.add(rowClickEventListener);
    }

    public void setColumnProperty(Object fieldKey, String propertyName, Object value) {
    }

    public void selectRows(Object rows) {
        selectedRows = rows instanceof int[] ? ((int[]) rows).clone() : rows instanceof Integer ? new int[] {(Integer) rows} : new int[0];
        deletionsAtSelect = deletions();
    }

    public void setView(Object view) {
        super.setView(view);
    }

    public void setModel(Object model) {
        super.setModel(model);
    }

    public void setRowLock(Boolean lock, int[] rows) {
    }

    public void addClickListener(Object ebDataUploadRecordPlugin) {
    }

    public void bindData(Object object) {
    }

    public void setCellStyle(ArrayList cellStyles) {
    }

    public Object getPrimaryField() {
        return null;
    }
}
