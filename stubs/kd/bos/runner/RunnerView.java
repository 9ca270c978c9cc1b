// Stand-in, not the real class: the view of a form opened by the runner. It reports what a user would
// see (notifications, messages, confirmations, forms asked to open, enable/visible changes, close) and
// hands out controls of the type the plug-in asks for.
package kd.bos.runner;

import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

public class RunnerView extends kd.bos.mvc.list.ListView implements IFormView, kd.bos.list.IListView, kd.bos.report.IReportView {

    private final kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    /** The rows selected in a list (none unless the run selects some). */
    @Override
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The user selects rows of a list (the runner's select:<id>[,<id>] event): a row per id, with the name and number of the store record. */
    void select(String ids) {
        selectedRows.clear();
        selectedRows.addAll(rows(ids));
    }

    /** The list rows of these ids (as a list or list picker gives them): each with the name and number of the store record (also its data map: id, number, name). */
    static kd.bos.entity.datamodel.ListSelectedRowCollection rows(String ids) {
        return rows(ids, null);
    }

    /** As {@link #rows(String)}, a record of the list's entity (where not null) taken before one of another entity with the same id. */
    static kd.bos.entity.datamodel.ListSelectedRowCollection rows(String ids, String entity) {
        kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (String id : ids.split(",")) {
            String[] keys = id.trim().split("/"); // <id>/<entry id>: a row of an entry-level list, with its entry's key
            kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(Store.parseValue(keys[0]));
            row.setEntryPrimaryKeyValue(keys.length > 1 ? Store.parseValue(keys[1]) : null);
            kd.bos.dataentity.entity.DynamicObject o = entity == null ? null : Store.byId(entity, row.getPrimaryKeyValue());
            o = o != null ? o : Store.anyById(row.getPrimaryKeyValue());
            if (o != null) {
                row.setName(o.get("name") == null ? null : HostRunner.text(o.get("name")));
                row.setNumber(o.get("number"));
                row.getDataMap().put("id", o.getLong("id")); // the row's data, as a list picker gives it (the id as getLong reads it)
                row.getDataMap().put("number", row.getNumber());
                row.getDataMap().put("name", row.getName());
            }
            selectedRows.add(row);
        }
        return selectedRows;
    }

    @Override
    public void refresh() {
        show("refresh", entityId);
        searched = true;
        reloadListFilters();
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }


    private final HostRunner runner;
    private final FormShowParameter parameter;
    private final String entityId;
    private final RunnerModel model;
    private final RunnerPageCache pageCache = new RunnerPageCache();
    private final Map<String, Object> controls = new LinkedHashMap<>() { // by key, whatever the case it is asked in, as the host's keys are
        @Override
        public Object get(Object key) {
            return super.get(key == null ? null : key.toString().toLowerCase(java.util.Locale.ROOT));
        }

        @Override
        public Object put(String key, Object value) {
            return super.put(key == null ? null : key.toLowerCase(java.util.Locale.ROOT), value);
        }
    };
    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private final java.util.Set<String> gotThisRequest = new java.util.HashSet<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private Object returnData;
    final Map<String, List<Map<String, Object>>> uploads = new HashMap<>();

    /** The files uploaded into the attachment panel of this key (the runner's upload:<panel key>=<file> event): name and temp-file url;
     *  on a page opened for a record (a pkId) first the record's bos_attachment records (name, url = ffileid), as the host's panel lists them. */
    public List<Map<String, Object>> uploaded(String key) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        return uploads.computeIfAbsent(key, k -> pk == null ? new ArrayList<>() : Store.find("bos_attachment", List.of(new kd.bos.orm.query.QFilter("finterid", "=", pk),
                new kd.bos.orm.query.QFilter("fBillType", "=", parameter.getFormId())), "id", 0).stream().map(a -> new LinkedHashMap<String, Object>(
                Map.of("name", a.getString("name"), "url", a.getString("ffileid")))).collect(java.util.stream.Collectors.toCollection(ArrayList::new)));
    }

    public RunnerView(HostRunner runner, FormShowParameter parameter, String entityId) {
        this.runner = runner;
        this.parameter = parameter;
        this.entityId = entityId;
        this.model = new RunnerModel(entityId, runner);
        services.put(IPageCache.class, pageCache); // the page cache is also a service of the view
        services.put(kd.bos.form.plugin.FormViewPluginProxy.class, new kd.bos.form.plugin.FormViewPluginProxy()); // its plug-ins' proxy (those of the request served: plugins(..))
        RunnerPageCache.register(parameter.getPageId(), pageCache);
        // actions a plug-in sends to the client directly are shown
        services.put(kd.bos.form.IClientViewProxy.class, new kd.bos.mvc.form.ClientViewProxy() {
            @Override
            public void addAction(String name, Object paras) {
                show("client action", name + " " + HostRunner.text(paras));
            }
        });
    }

    /** The plug-ins that serve the page's request: its plug-ins' proxy lists them, as the host's does. */
    void plugins(List<Object> plugins) {
        List<kd.bos.form.plugin.IFormPlugin> kept = getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns();
        kept.clear();
        plugins.stream().filter(kd.bos.form.plugin.IFormPlugin.class::isInstance).forEach(c -> kept.add((kd.bos.form.plugin.IFormPlugin) c));
    }

    private void show(String kind, Object what) {
        runner.show(kind, HostRunner.text(what));
    }

    private final List<kd.bos.orm.query.QFilter> listFilters = new ArrayList<>();

    /** The filters the list got when it opened (setFilter); a copy. */
    public List<kd.bos.orm.query.QFilter> getListFilters() {
        return new ArrayList<>(listFilters);
    }

    /** The list's filters on a reload, as the host has them: its list plug-ins' setFilter again, on the page's current values. */
    public List<kd.bos.orm.query.QFilter> reloadListFilters() {
        return reloadListFilters(getControl("billlistap", kd.bos.list.BillList.class));
    }

    /** The same, raised by that list (the event's source), as the host's list raises it. */
    public List<kd.bos.orm.query.QFilter> reloadListFilters(Object list) {
        kd.bos.form.events.SetFilterEvent filter = new kd.bos.form.events.SetFilterEvent(list);
        filter.setMainOrgQFilter(mainOrgFilter); // the main-organisation filter the host gave the list when it opened
        filter.getQFilters().addAll(openerFilters);
        List<kd.bos.form.plugin.IFormPlugin> lists = getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().stream()
                .filter(kd.bos.list.plugin.AbstractListPlugin.class::isInstance).collect(java.util.stream.Collectors.toList());
        lists.forEach(p -> ((kd.bos.list.plugin.AbstractListPlugin) p).setFilter(filter));
        if (!lists.isEmpty()) {
            setListFilters(filter.getMergeQFilters());
            listOrder = filter.getOrderBy();
        }
        return getListFilters();
    }

    private kd.bos.orm.query.QFilter mainOrgFilter;

    /** The filters the opener gave the list page (its show parameter's listFilterParameter). */
    final List<kd.bos.orm.query.QFilter> openerFilters = new ArrayList<>();

    public kd.bos.orm.query.QFilter getMainOrgFilter() {
        return mainOrgFilter;
    }

    /** The order the list's setFilter gave it (SetFilterEvent.setOrderBy), or null. */
    public String listOrder;

    /** The filters the list got when it opened, and the main-organisation filter it was given. */
    void setListFilters(kd.bos.form.events.SetFilterEvent filter) {
        mainOrgFilter = filter.getMainOrgQFilter();
        listOrder = filter.getOrderBy();
        setListFilters(filter.getMergeQFilters());
    }

    void setListFilters(List<kd.bos.orm.query.QFilter> filters) {
        listFilters.clear();
        listFilters.addAll(Store.filters(filters));
    }

    /** A row a list shows (its data provider gave it). */
    public void showListRow(String key, kd.bos.dataentity.entity.DynamicObject row) {
        Map<String, Object> shown = new LinkedHashMap<>();
        row.getValues().forEach((f, v) -> {
            if (v != null && !"".equals(v) && !(v instanceof java.util.Collection)) {
                shown.put(f, v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : HostRunner.text(v));
            }
        });
        show("list row", key + " " + shown);
    }

    /** What a custom control is sent (kd.bos.ext.form.control.CustomControl.setData). */
    public void showControlData(String key, String data) {
        show("control data", key + " " + data);
    }

    private static String keys(Object... keys) {
        return String.join(", ", Arrays.stream(keys).map(String::valueOf).toArray(String[]::new));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getService(Class<T> serviceType) {

        return (T) services.get(serviceType);
    }

    @Override
    public void addService(Class serviceType, Object service) {
        services.put(serviceType, service);
    }

    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    /** A list's bill form: the form id the list was opened for. */
    @Override
    public String getBillFormId() {
        return parameter.getBillFormId() == null ? entityId : parameter.getBillFormId();
    }

    @Override
    public void showErrorNotification(Object message) {
        show("error", message);
    }

    @Override
    public void showTipNotification(Object checkStr) {
        show("tip", checkStr);
    }

    /**
     * This stub ignores the duration, so the tip is reported the same as one without it. The
     * platform uses the duration for how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(Object message, int duration) {
        show("tip", message);
    }

    /**
     * This stub also ignores the duration here.
     */
    @Override
    public void showTipNotification(Object message, Integer duration) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(Object message) {
        show("success", message);
    }

    /**
     * This stub ignores the duration, so the notification is reported the same as one without it.
     */
    @Override
    public void showSuccessNotification(Object suss, int duration) {
        show("success", suss);
    }

    @Override
    public void showMessage(Object message) {
        show("message", message);
    }

    @Override
    public void showMessage(Object message, Object noticeMessage, Object defaultValue) {
        show("message", message + (noticeMessage == null ? "" : " | " + HostRunner.text(noticeMessage)));
    }

    // The report view's own overloads (IReportView, the view of a report form plug-in) show as the form view's.
    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showOperationResult(OperationResult operationResult) {
        show("operation result", operationResult);
    }

    @Override
    public void showConfirm(Object msg, Object yesNo, ConfirmCallBackListener listener) {
        confirm(msg, listener, null);
    }

    @Override
    public void showConfirm(String msg, Object yesNo, ConfirmCallBackListener listener) {
        confirm(msg, listener, null);
    }

    /** The confirm box asked last (the runner's confirm: event answers it): its listener and custom value. */
    ConfirmCallBackListener confirmListener;
    String confirmCustomValue;

    private void confirm(Object msg, Object listener, String customValue) {
        show("confirm", msg);
        confirmListener = listener instanceof ConfirmCallBackListener ? (ConfirmCallBackListener) listener : null;
        confirmCustomValue = customValue;
    }

    @Override
    public void showConfirm(Object message, Object oKCancel, Object save, ConfirmCallBackListener listener) {
        confirm(message, listener, null);
    }

    @Override
    public void showConfirm(Object message, String detail, Object oKCancel, Object defaultValue, ConfirmCallBackListener listener, Map btnNames) {
        confirm(message + (detail == null ? "" : " | " + detail), listener, null);
    }

    @Override
    public void showConfirm(Object message, Object options) {
        show("confirm", message);
    }

    @Override
    public void showConfirm(Object message, List msgLink, Object none, Object defaultValue, ConfirmCallBackListener listener, HashMap btnNames) {
        confirm(message, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, Object options, Object confirmTypes, ConfirmCallBackListener callBack, Map btnNameMaps, String customValue) {
        confirm(msg + (detail == null ? "" : " | " + detail), callBack, customValue);
    }

    @Override
    public void showConfirm(String titleTipStr, String detail, Object options, Object defaultValue, Object listener) {
        confirm(titleTipStr + (detail == null ? "" : " | " + detail), listener, null);
    }

    @Override
    public void showForm(ListShowParameter showParameter) {
        show("show form", showParameter);
        listShown = showParameter.getBillFormId();
        if (listShown == null && showParameter.getFormId() != null) { // a list page of that form id (child: opens it)
            shown(showParameter.runnerPage());
        }
    }

    /** The entity of the list (picker) this page showed last: the records its picks (closed:<id>=rows:) are of. */
    String listShown;

    @Override
    public void showForm(BaseShowParameter showParameter) {
        show("show form", showParameter);
        shown(showParameter);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        show("show form", showParameter);
        shown(showParameter);
    }

    /** For the runner's child:<plug-in class>: the form this page showed last, whether the page closed and what it returned to its parent. */
    FormShowParameter shownLast;
    /** The form of each form id this page showed last (child:<plug-in class>@<form id>). */
    final Map<String, FormShowParameter> shownForms = new HashMap<>();
    boolean closed;
    Object returned;

    private void shown(FormShowParameter showParameter) {
        shownLast = showParameter;
        shownForms.put(showParameter.getFormId(), showParameter);
    }

    @Override
    public void showForm(BillShowParameter param) {
        show("show form", param);
        shown(param);
    }

    @Override
    public void showForm(ReportShowParameter reportShowParameter) {
        show("show form", reportShowParameter);
        shown(reportShowParameter);
    }

    @Override
    public void showForm(MobileFormShowParameter sp) {
        show("show form", sp);
        shown(sp);
    }

    @Override
    public void close() {
        show("close", entityId);
        closed = true;
    }

    @Override
    public void updateView(Object fieldKey) { // an entry grid shown again: the rows its cells hold now; a mobile table bound again
        bindMobTable(fieldKey);
        Object entry = fieldKey == null ? null : model.getDataEntity(true).get(fieldKey);
        if (entry instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            int i = 0;
            for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) entry) {
                Map<String, Object> shown = new LinkedHashMap<>();
                row.getValues().forEach((f, v) -> {
                    if (v != null && !"".equals(v)) {
                        shown.put(f, HostRunner.text(v));
                    }
                });
                runner.show("grid row", fieldKey + "[" + i++ + "] " + shown);
            }
        }
    }

    @Override
    public void setStatus(Object status) {
        show("status", status);
        if (status instanceof kd.bos.bill.OperationStatus) { // the page's status is its show parameter's, as the host keeps it
            getFormShowParameter().setStatus(status);
        }
    }

    @Override
    public void setEnable(Object enabled, Object fieldKey) {
        show("enable", enabled + ": " + (fieldKey instanceof Object[] ? keys((Object[]) fieldKey) : fieldKey));
    }


    @Override
    public void setEnable(boolean enabled, String... fieldKeys) {
        show("enable", enabled + ": " + keys((Object[]) fieldKeys));
    }

    @Override
    public void setEnable(boolean check, int i, String... fieldKeys) {
        show("enable", check + ": " + keys((Object[]) fieldKeys) + " (row " + i + ")");
    }

    @Override
    public void setVisible(Object visible, Object fieldKey) {
        show("visible", visible + ": " + (fieldKey instanceof Object[] ? keys((Object[]) fieldKey) : fieldKey));
    }

    @Override
    public void setVisible(boolean visible, String... fieldKeys) {
        show("visible", visible + ": " + keys((Object[]) fieldKeys));
    }

    /** The report's list data plug-in (report:<class>, as a query: event) and whether the page started a search in the current event. */
    public String reportQuery;
    public boolean searched;
    /** The rows the report's last query listed (query:<class>), by their columns: the report list's rows (ReportList). */
    public final List<kd.bos.dataentity.entity.DynamicObject> reportRows = new ArrayList<>();

    /** The saves the page invoked during the current event (invokeOperation("save")), which the runner then delivers as op: events. */
    public final List<String> invoked = new ArrayList<>();

    /**
     * This stub runs no operation. The result is always a success, and only a save is recorded for
     * the runner to deliver afterwards, while the platform runs the operation and returns its
     * actual outcome.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        show("operation", operationKey);
        if ("save".equals(operationKey)) { // the host runs a save the page invokes within the same request (the runner: after the event)
            invoked.add(operationKey);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * This stub ignores the option and runs nothing. It only reports the operation key, while the
     * platform runs the operation with that option.
     */
    @Override
    public void invokeOperation(String operationKey, OperateOption op) {
        show("operation", operationKey);
    }

    /**
     * As above, this stub ignores the option and runs nothing, while the platform runs the
     * operation.
     */
    @Override
    public void invokeOperation(String operationKey, OperateOptionPrivate op) {
        show("operation", operationKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        showReturn(data);
        returned = data;
    }

    /** The page's one return data: a page that sets it (setReturnData) and returns it (returnDataToParent) alike shows it once. */
    private Object[] returnShown;

    private void showReturn(Object data) {
        if (returnShown == null || !java.util.Objects.equals(returnShown[0], data)) {
            show("return data", data);
        }
        returnShown = new Object[] {data};
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object retData) {
        this.returnData = retData;
        showReturn(retData);
    }

    @Override
    public void setFormTitle(LocaleString localeString) {
        show("title", localeString);
    }

    @Override
    public void openUrl(Object url) {
        show("open url", url);
    }

    @Override
    public void download(String downloadUrl) {
        show("download", downloadUrl);
    }

    /** The main (home) page the runner opened the form from. */
    @Override
    public IFormView getMainView() {
        return runner.view("runner-home");
    }

    @Override
    public IFormView getParentView() {
        return runner.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(Object pageId) {
        return runner.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(Object pageId) {
        return runner.view(pageId);
    }

    @Override
    public List<Object> getActionResult() {

        return new ArrayList<>();
    }

    /** A control's metadata replaced (a panel built in code): the texts of its labels are shown, in order. */
    @Override
    public void updateControlMetadata(Object key, Object control) {
        List<Object> texts = new ArrayList<>();
        labelTexts(control, texts);
        if (!texts.isEmpty()) {
            show("control metadata", key + " " + texts);
        }
    }

    private static void labelTexts(Object control, List<Object> texts) {
        if (control instanceof Map) {
            if (((Map<?, ?>) control).get("name") != null) {
                texts.add(((Map<?, ?>) control).get("name"));
            }
            labelTexts(((Map<?, ?>) control).get("items"), texts);
        } else if (control instanceof List) {
            ((List<?>) control).forEach(c -> labelTexts(c, texts));
        }
    }

    /** The host binds the page's data: the rows of each entry grid with data-bind listeners are shown ({@code [grid row]}). */
    void bindGrids() {
        new ArrayList<>(controls.keySet()).stream().filter(k -> controls.get(k) instanceof kd.bos.form.control.EntryGrid
                && !((kd.bos.form.control.EntryGrid) controls.get(k)).bindListeners.isEmpty()).forEach(k -> updateView((Object) k));
    }

    /** The page binds its data: each mobile table is bound (a failure shows as the host's error would). */
    void bindMobTables() {
        for (String key : new ArrayList<>(controls.keySet())) {
            try {
                bindMobTable(key);
            } catch (RuntimeException e) {
                show("failed", "bind " + key + ": " + e);
            }
        }
    }

    /**
     * The host binds a mobile table: its column-creation listeners get beforeCreateMobTableColumns, its data-handler listeners set
     * the handler, whose rows for those columns are shown ({@code [mob table row] <key>[<i>] {<field key>=<value>, ...}}).
     */
    private void bindMobTable(Object key) {
        Object table = key == null ? null : controls.get(String.valueOf(key));
        if (!(table instanceof kd.bos.form.mcontrol.mobtable.MobTable)) {
            return;
        }
        List<Object> listeners = new ArrayList<>(((Control) table).getRunnerListeners());
        kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent columns = new kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent();
        listeners.stream().filter(l -> l instanceof kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener)
                .forEach(l -> ((kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener) l).beforeCreateMobTableColumns(columns));
        kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent data = new kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent();
        listeners.stream().filter(l -> l instanceof java.util.function.Consumer).forEach(l -> ((java.util.function.Consumer<Object>) l).accept(data));
        kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult result = data.getMobTablePackageDataHandler() == null ? null
                : data.getMobTablePackageDataHandler().handleData(new kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs(columns.getMobTableColumns()));
        Object rows = result == null ? null : result.getMobTableRowDataList();
        int i = 0;
        for (Object row : rows instanceof java.util.Collection ? (java.util.Collection<?>) rows : List.of()) {
            show("mob table row", key + "[" + i++ + "] " + row);
        }
    }

    /** A tree node click of the user: the node becomes the focused node of the trees the page holds; returns the tree clicked (null: none holds it). */
    kd.bos.form.control.TreeView focusTrees(String nodeId) { // those that hold the node where one does (the tree clicked), else all
        List<kd.bos.form.control.TreeView> trees = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof kd.bos.form.control.TreeView).forEach(c -> trees.add((kd.bos.form.control.TreeView) c));
        List<kd.bos.form.control.TreeView> holding = new ArrayList<>(trees);
        holding.removeIf(t -> t.getNodes().stream().noneMatch(root -> root != null && root.getTreeNode(nodeId, Integer.MAX_VALUE) != null));
        (holding.isEmpty() ? trees : holding).forEach(t -> t.focusNode(nodeId));
        return holding.isEmpty() ? null : holding.get(0);
    }

    /** A control of the type the caller casts to (kept by key); its key, view and model are set when it is a Control. */
    @Override
    public <T extends Control> T getControl(Object sign) {
        return getControl(String.valueOf(sign), CallerCast.castType());
    }

    /** The control of this key as one of this type (a stand-in base that keeps a control of the page in a field). */
    public <T extends Control> T getControl(String key, Class<?> type) {
        key = key.toLowerCase(java.util.Locale.ROOT);
        onGetControl(key, type);
        Object control = controls.get(key);
        if (control != null && (type == null || type.isInstance(control))) {
            return (T) control;
        }
        control = newControl(type == null ? Control.class : type, key);
        if (control != null) {
            Object before = controls.put(key, control);
            if (before instanceof Control && control instanceof Control) {
                ((Control) control).getRunnerListeners().addAll(((Control) before).getRunnerListeners());
            }
        }
        return (T) control;
    }

    /** The keys of the controls the page's plug-ins build themselves (onGetControl). */
    @Override
    public void addCustomControls(String... keys) {
        Arrays.stream(keys).forEach(k -> customControls.add(k.toLowerCase(java.util.Locale.ROOT)));
    }

    /**
     * A registered custom control fetched the first time in a request: the plug-ins' onGetControl with its key and the page's
     * control of that key where it is of the type the fetch casts to (else a new one of that type); the control they set (else that
     * one) becomes the page's, joined to it (view, model; a grid keeps the rows the page had selected).
     */
    private void onGetControl(String key, Class<?> type) {
        if (!customControls.contains(key) || !gotThisRequest.add(key)) {
            return;
        }
        Object page = controls.get(key);
        Object designed = type == null || type == Control.class || type.isInstance(page) ? page : newControl(type, key); // none where the fetch names no type
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, designed instanceof Control ? (Control) designed : null);
        getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().stream().filter(kd.bos.form.plugin.AbstractFormPlugin.class::isInstance)
                .forEach(p -> ((kd.bos.form.plugin.AbstractFormPlugin) p).onGetControl(args));
        Control control = args.getControl();
        if (control == null || control == page) {
            return;
        }
        control.setKey(control.getKey() == null ? key : control.getKey());
        control.setView(control.getView() == null ? this : control.getView());
        control.setModel(model);
        if (page instanceof kd.bos.form.control.EntryGrid && control instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) control).selectRows(((kd.bos.form.control.EntryGrid) page).getSelectRows(), 0);
        }
        controls.put(key, control);
    }

    /** The same control for a report plug-in's getControl(String) (IReportView's). */
    @Override
    public <T> T getControl(String key) {
        return (T) getControl((Object) key);
    }

    /**
     * A new request: the listeners the plug-ins added to the page's controls (each list of a control named ...listeners) are gone,
     * as the host builds its controls anew; what the controls show stays.
     */
    void clearListeners() {
        gotThisRequest.clear();
        for (Object c : controls.values()) {
            for (Class<?> t = c.getClass(); t != null && t != Object.class; t = t.getSuperclass()) {
                for (java.lang.reflect.Field f : t.getDeclaredFields()) {
                    if (java.util.Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase(java.util.Locale.ROOT).endsWith("listeners")) {
                        try {
                            f.setAccessible(true);
                            ((java.util.Collection<?>) f.get(c)).clear();
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            // not a list this control lets go of
                        }
                    }
                }
            }
        }
    }

    /** The listeners added to the control of this key, or (key null) to the controls of this type; each once. */
    List<Object> listeners(String key, Class<?> type) {
        List<Object> found = new ArrayList<>();
        if (key != null) {
            onGetControl(key.toLowerCase(java.util.Locale.ROOT), null);
        }
        controls.forEach((k, c) -> {
            if (c instanceof Control && (key == null ? type.isInstance(c) : key.equalsIgnoreCase(k))) {
                ((Control) c).getRunnerListeners().stream().filter(l -> found.stream().noneMatch(f -> f == l)).forEach(found::add);
            }
        });
        return found;
    }

    /** The entry grid of this key (a tree-entry grid, which serves either cast, unless the plug-in got one already). */
    kd.bos.form.control.EntryGrid entryGrid(String key) {
        onGetControl(key.toLowerCase(java.util.Locale.ROOT), controls.get(key) instanceof kd.bos.form.control.EntryGrid ? kd.bos.form.control.EntryGrid.class : kd.bos.form.control.TreeEntryGrid.class);
        Object c = controls.get(key);
        if (c instanceof kd.bos.form.control.EntryGrid) {
            return (kd.bos.form.control.EntryGrid) c;
        }
        kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) newControl(kd.bos.form.control.TreeEntryGrid.class, key);
        if (c instanceof Control) {
            grid.getRunnerListeners().addAll(((Control) c).getRunnerListeners());
        }
        controls.put(key, grid);
        return grid;
    }

    /** The entry grid whose rows hold this field (a hyperlink cell of the field is in it), or null. */
    kd.bos.form.control.EntryGrid gridHolding(String field) {
        return (kd.bos.form.control.EntryGrid) controls.entrySet().stream().filter(c -> c.getValue() instanceof kd.bos.form.control.EntryGrid
                && getModel().getDataEntity().get(c.getKey()) instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && ((kd.bos.dataentity.entity.DynamicObjectCollection) getModel().getDataEntity().get(c.getKey())).stream().anyMatch(r -> r.getValues().containsKey(field)))
                .map(java.util.Map.Entry::getValue).findFirst().orElse(null);
    }

    /** The entry of the grid whose columns (the form's metadata: columns:) list this field, or null. */
    String entryListing(String field) {
        return controls.values().stream().filter(c -> c instanceof kd.bos.form.control.EntryGrid && ((kd.bos.form.control.EntryGrid) c).getItems().stream()
                .anyMatch(i -> field.equalsIgnoreCase(i.getKey()))).map(c -> ((kd.bos.form.control.EntryGrid) c).getEntryKey()).findFirst().orElse(null);
    }

    /** The control of this key the plug-in got, or null. */
    Object controlOf(String key) {
        onGetControl(key.toLowerCase(java.util.Locale.ROOT), null);
        return controls.get(key);
    }

    /** The tab of this key (made one if the plug-in got it as another control). */
    kd.bos.form.container.Tab tab(String key) {
        if (!(controls.get(key) instanceof kd.bos.form.container.Tab)) {
            controls.put(key, newControl(kd.bos.form.container.Tab.class, key));
        }
        return (kd.bos.form.container.Tab) controls.get(key);
    }

    /** The first control of this type the plug-in got, or null. */
    Object firstControl(Class<?> type) {
        return controls.values().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    private Object newControl(Class<?> type, String key) {
        if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (p, m, a) -> m.getName().equals("getKey") ? key : m.getName().equals("toString") ? key : HostRunner.defaultValue(m.getReturnType()));
        }
        if (Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        try {
            Object control = type.getDeclaredConstructor().newInstance();
            if (control instanceof Control) {
                ((Control) control).setKey(key);
                ((Control) control).setView(this);
                ((Control) control).setModel(model);
            }
            return control;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
