// Stand-in, not the real class: a list control; its selected rows are those of the list view it is on (none unless set);
// a filter set on it is shown by the runner's view ("[control data] <key> filter ..."); it keeps its row-click and
// double-click listeners (the runner's listrow: event calls them); its refresh queries its own entity (the one set, or the
// one the form's metadata names for it) with the filters its setFilter listeners add, in the order they give (else the one
// set with setOrderBy), and keeps the rows it loaded, of which
// selectRows selects; its model loads the records of given ids.
package kd.bos.list;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends kd.bos.form.control.Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener ebRollBudgetPlugin) {
        setFilterListeners.add(ebRollBudgetPlugin);
    }

    private final List<SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    /** The setFilter listeners added to the list (the list calls them when it loads). */
    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    /** The filters the list's setFilter listeners gave the event, but those among the given ones (as a plug-in's setFilter gave them). */
    public static List<kd.bos.orm.query.QFilter> runnerNewFilters(kd.bos.form.events.SetFilterEvent event, List<kd.bos.orm.query.QFilter> given) {
        return kd.bos.runner.Store.filters(event.getMergeQFilters()).stream().filter(f -> given.stream().noneMatch(g -> g.getRunnerText().equals(f.getRunnerText())))
                .collect(java.util.stream.Collectors.toList());
    }

    public void addHyperClickListener(Object ebRollBudgetPlugin) {
        getRunnerListeners().add(ebRollBudgetPlugin);
    }

    public void clearSelection() {
    }

    /** The list loads its rows again: its data-provider listeners may set the provider; the rows it gives are shown. */
    public void refresh() {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (Object l : providerListeners) {
            if (l instanceof Consumer) {
                ((Consumer<Object>) l).accept(args);
            } else {
                ((kd.bos.list.events.CreateListDataProviderListener) l).createListDataProvider(args);
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
        List<kd.bos.orm.query.QFilter> filters = getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).reloadListFilters(this) : new java.util.ArrayList<>();
        filters.addAll(kd.bos.runner.Store.filters(filter));
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this);
        setFilterListeners.forEach(l -> l.setFilter(event));
        filters.addAll(runnerNewFilters(event, filters));
        provider.setRunnerQuery(listEntity(), filters);
        String order = event.getOrderBy() != null ? event.getOrderBy() : getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).listOrder : null;
        provider.setOrderByExpr(order != null ? order : orderBy); // the order setFilter gave the list, else the one set (setOrderBy), as the host sorts its rows
        loadedRows.clear();
        for (kd.bos.dataentity.entity.DynamicObject row : provider.getData(0, 0)) {
            ListSelectedRow loaded = new ListSelectedRow(row.getPkValue()); // the list's row: its key, name and number
            loaded.setName(row.get("name"));
            loaded.setNumber(row.get("number"));
            loadedRows.add(loaded);
            if (getView() instanceof kd.bos.runner.RunnerView) {
                ((kd.bos.runner.RunnerView) getView()).showListRow(getKey(), row);
            }
        }
    }

    private final List<Object> providerListeners = new java.util.ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        // the rows selected in the list view the control is on (the runner's select:<id> event)
        return getView() instanceof IListView && ((IListView) getView()).getSelectedRows() != null ? ((IListView) getView()).getSelectedRows() : selectedRows;
    }

    public String getKey() {
        return super.getKey();
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener ebRollInitListPlugin) {
        providerListeners.add(ebRollInitListPlugin);
    }

    public void addListRowClickListener(Object ebRollInitListPlugin) {
        rowClickListeners.add(ebRollInitListPlugin);
    }

    /** The row-click listeners (listRowClick) and double-click listeners (listRowDoubleClick) added to the list. */
    final List<Object> rowClickListeners = new java.util.ArrayList<>();
    final List<Object> rowDoubleClickListeners = new java.util.ArrayList<>();

    public List<Object> getRowClickListeners(boolean doubleClick) {
        return doubleClick ? rowDoubleClickListeners : rowClickListeners;
    }

    public Object getFocusRowPkId() {
        return getCurrentSelectedRowInfo() == null ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue();
    }

    public void setClearSelection(boolean clearSelection) {
    }

    public kd.bos.entity.datamodel.IListModel getModel() {
        return listModel;
    }

    /** The type of the list's entity. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return listEntity() == null ? null : new kd.bos.entity.MainEntityType(listEntity());
    }

    private Object billFormId;

    /**
     * The entity the list shows: the one set (setBillFormId), else the one the form's metadata names for the list
     * (basedata:<list key>=<entity>), else the bill form the list view shows.
     */
    private String listEntity() {
        String named = getView() instanceof kd.bos.form.IFormView && ((kd.bos.form.IFormView) getView()).getModel() instanceof kd.bos.runner.RunnerModel
                ? ((kd.bos.runner.RunnerModel) ((kd.bos.form.IFormView) getView()).getModel()).metadataEntity(getKey()) : null;
        return billFormId != null ? String.valueOf(billFormId) : named != null ? named
                : getView() instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) getView()).getBillFormId() : null;
    }

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener reportSchemeEditPlugin) {
    }

    /** The list's model: loadReferenceData(Batch) loads the records of those ids (kd.bos.servicehelper.BusinessDataServiceHelper). */
    private final kd.bos.entity.datamodel.IListModel listModel = new kd.bos.entity.datamodel.IListModel() {
        @Override
        public kd.bos.dataentity.entity.DynamicObject loadReferenceData(Object entityType, Object pkId) {
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pkId, entityType);
        }

        @Override
        public Map<Object, kd.bos.dataentity.entity.DynamicObject> loadReferenceDataBatch(Object entityType, Object[] pkIds) {
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(pkIds, entityType);
        }
    };

    public kd.bos.entity.datamodel.IListModel getListModel() {
        return listModel;
    }

    public void clearData() {
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return null;
    }

    public void setListFieldsControlColumns(List temp) {
    }

    public void refreshData() {
    }

    public void addAfterBindDataListener(Consumer<java.util.EventObject> consumer) {
    }

    public void setCellFieldValue(String fieldKey, int i, String value) {
    }

    public void setFilterParameter(FilterParameter filterParameter) {
    }

    /** The rows the last refresh loaded. */
    private final ListSelectedRowCollection loadedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return loadedRows;
    }

    public void selectRows(int i, boolean flag) {
        selectRows(new int[] {i}, i);
    }



    public void clearPageSelection() {
    }

    public void selectRows(int[] rows, int focus) { // the loaded rows at those indexes become the selected rows
        getSelectedRows().clear();
        java.util.Arrays.stream(rows).filter(i -> i >= 0 && i < loadedRows.size()).forEach(i -> getSelectedRows().add(loadedRows.get(i)));
    }

    public void addListRowSortListeners(Consumer<kd.bos.list.events.ListRowSortEvent> function) {
    }

    public void addBeforeBindDataListener(kd.bos.form.events.BeforeBindDataListener mobReportListPlugin) {
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0);
    }

    private Object filter;

    public void setFilter(Object qFilter) {
        filter = qFilter;
        if (getView() instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) getView()).showControlData(getKey(), "filter " + (qFilter instanceof kd.bos.orm.query.QFilter ? ((kd.bos.orm.query.QFilter) qFilter).getRunnerText() : qFilter));
        }
    }

    /** The list's filter: the one set with setFilter. */
    public FilterParameter getFilterParameter() {
        return new FilterParameter(filter, null);
    }

    public void clearEntryState() {
    }

    public void addPagerClickListener(PagerClickListener pagerClickListener) {
    }

    public void addHyperClickListener(HyperLinkClickListener hyperLinkClickListener) {
        getRunnerListeners().add(hyperLinkClickListener);
    }

    public void setCellStyle(List cellStyles) {
    }

    public java.util.List<kd.bos.orm.query.QFilter> getDataPermQFilters() {
        return null;
    }

    public List<IListColumn> getShowListColumns() {
        return null;
    }

    public void addListRowDoubleClickListener(Object controlOperLogPlugin) {
        rowDoubleClickListeners.add(controlOperLogPlugin);
    }

    public void setSplitPage(boolean splitPage) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public FilterParameter getQueryFilterParameter() {
        return getFilterParameter();
    }

    public void bindData(Object context) {
    }

    public void addHyperClickListener(java.util.function.Consumer<kd.bos.form.events.HyperLinkClickEvent> function) {
        getRunnerListeners().add(function);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listRowClickListener) {
        rowDoubleClickListeners.add(listRowClickListener);
    }

    public AbstractGrid.GridState getEntryState() { // the list's grid: its selected rows (their row keys), no column-header filter
        return new AbstractGrid.GridState(getSelectedRows().stream().mapToInt(kd.bos.entity.datamodel.ListSelectedRow::getRowKey).toArray());
    }

    private String orderBy;

    public void setOrderBy(Object order) {
        orderBy = order == null ? null : String.valueOf(order);
    }

    private final ListContext listContext = new ListContext();

    public ListContext getContext() {
        return listContext;
    }


    public void setPageRow(Object pageRows) {
    }

    public void setMulti(Object multiSelect) {
    }

    public void putSelectedRows(Object selectedRows) {
    }

    public Object getEntityId() {
        return null;
    }

    public void addBeforePackageDataListener(Consumer consumer) {
    }

    public Object addPackageDataListener(Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> consumer) {
        return null;
    }

    public void addCreateListColumnsListener(Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> consumer) {
    }

    public void addPagerClickListener(Consumer<kd.bos.form.events.PagerClickEvent> consumer) {
    }

    public void addListRowSelectAllListeners(Consumer consumer) {
    }

    public void addClearSelectionListener(Consumer consumer) {
    }

    public void restoreSelection(String rowId) {
    }

    public void selectRows(Object base) { // the host's selectRows(int[] rows)
        if (base instanceof int[]) {
            selectRows((int[]) base, 0);
        }
    }

    public void addCreateListDataProviderListener(Consumer<kd.bos.form.events.BeforeCreateListDataProviderArgs> consumer) {
        providerListeners.add(consumer);
    }

    private Object entryEntity;

    /** The entity of the list's rows: the entry set (setEntryEntity), else the list's entity (a list of heads). */
    public String getEntryEntity() {
        return entryEntity != null ? String.valueOf(entryEntity) : listEntity();
    }

    public Object getBillFormId() {
        return billFormId;
    }

    public void setEntityId(Object entityId) {
    }

    public void setBillFormId(Object entitytNum) {
        billFormId = entitytNum;
    }

    public void setEntryEntity(Object entitytNum) {
        entryEntity = entitytNum;
    }

}
