/*
 * Runs a dialog for editing the analysis columns of one scheme, whose id comes from the custom
 * parameter "schemeId". The columns are kept as a list of SchemeColSetting objects whose index
 * matches the row index of the "entryentity" grid. The list is serialized into the page cache
 * after every change and reloaded from it when the in-memory field is empty. Users add or edit
 * formula columns through a modal expression form, delete formula columns, reorder rows, and edit
 * name, description and visibility in the grid. Nothing reaches the database until "btn_ok", which
 * saves all settings and deletes removed ids; an "isModify" cache flag makes closing ask for
 * confirmation first.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExecColSettingPlugin extends AbstractFormPlugin {

    /**
     * Working copy of the columns, in grid row order; filled on demand by getSchemeColSettings and
     * written back to the page cache with cacheSchemeColSetting after each change.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    /**
     * Ids of previously saved formula columns the user deleted; they are removed from
     * "eb_execcolentity" only when the dialog is saved.
     */
    private final List<Long> removeIds = new ArrayList<>(16);
    /**
     * When false, propertyChanged ignores grid edits so that rows written by code do not flow back
     * into the settings list.
     */
    private boolean needDealPropertyChange = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Loads from the page cache, or from the database on first use, and fills the grid once
        // the new form data exists.
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        initColData(schemeColSettings);
    }

    /**
     * Rebuilds the grid from the list, one row per setting in list order, which keeps row index i
     * pointing at list element i for every later lookup by row.
     */
    private void initColData(List<SchemeColSetting> schemeColSettings) {
        // Existing rows are cleared first, so a null list leaves the grid empty rather than stale.
        getModel().deleteEntryData("entryentity");

        if (schemeColSettings == null) {
            return;
        }

        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", schemeColSetting.getNumber(), newEntryRow);
            getModel().setValue("analyseinfo", schemeColSetting.getAnalyseInfo(), newEntryRow);
            getModel().setValue("showname", schemeColSetting.getShowName(), newEntryRow);
            getModel().setValue("isshow", schemeColSetting.getShow(), newEntryRow);
            getModel().setValue("desc", schemeColSetting.getDesc(), newEntryRow);

            SchemeColType colType = schemeColSetting.getColType();
            // Preset columns keep their description read-only; only formula columns can change it.
            if (SchemeColType.PRESET == colType) {
                getView().setEnable(false, newEntryRow, "desc");
            }
        }

        // Refreshes the client grid after the bulk rewrite.
        getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Dispatches toolbar operations by key; keys not listed fall through to the default and
        // get no extra handling here.
        switch (operateKey) {

            case "addcol":
                openFormulaPage(true);
                break;
            case "editcol":
                openFormulaPage(false);
                break;
            case "delcol":
                deleteFormulaCol();
                break;
            case "move_up":
            case "move_down":
            case "move_top":
            case "move_bottom":
                movePosition(operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the focused formula column; preset columns are refused with a notice, as is a call
     * with no focused row.
     */
    private void deleteFormulaCol() {
        int selectRow = getSelectRow();
        if (selectRow == -1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
            return;
        }

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        if (SchemeColType.FORMULA != schemeColSetting.getColType()) {
            getView().showTipNotification(ResManager.loadKDString("预置列不允许删除或编辑。", "ExecColSettingPlugin_1", "epm-eb-formplugin"));
            return;
        }

        // The column is first moved to the bottom so the remaining orders close the gap, then the
        // last element is removed. Example: orders 1,2,3 and row 0 selected give rows 1 and 2
        // orders 1 and 2, row 0 order 3, and after removal 1,2 remain.
        int lastRow = schemeColSettings.size() - 1;
        if (selectRow != lastRow) {
            changeToBottom(schemeColSettings, selectRow);
        }
        schemeColSettings.remove(lastRow);

        // Columns flagged new are only dropped from the list; other ids are queued once each for
        // deletion at save.
        if (!schemeColSetting.getNew()) {
            List<Long> removeIds = getCacheRemoveList();
            Long id = schemeColSetting.getId();
            if (!removeIds.contains(id)) {
                removeIds.add(id);
                cacheRemoveList(removeIds);
            }
        }

        // The grid is rebuilt with change handling off, then the shortened list is cached.
        setDealPropertyChange(false);
        initColData(schemeColSettings);
        setDealPropertyChange(true);
        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * Refills the field from the page cache only while it is empty, so the cached JSON list is the
     * lasting copy between calls.
     */
    private List<Long> getCacheRemoveList() {
        if (removeIds.size() == 0) {
            String result = getPageCache().get("removeList");
            if (result != null) {
                removeIds.addAll((Collection<Long>) SerializationUtils.fromJsonString(result, List.class));
            }
        }
        return removeIds;
    }

    private void cacheRemoveList(List<Long> removeIds) {
        getPageCache().put("removeList", SerializationUtils.toJsonString(removeIds));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            saveSchemeSetting();
        }
    }

    /**
     * Stops when checkBeforeSave reports a problem; otherwise saves every setting, then deletes
     * the queued ids.
     */
    private void saveSchemeSetting() {

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        if (checkBeforeSave(schemeColSettings)) {
            return;
        }

        List<DynamicObject> schemeSetting = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(schemeColSettings);
        SaveServiceHelper.save(schemeSetting.toArray(new DynamicObject[0]));

        //delete
        List<Long> cacheRemoveList = getCacheRemoveList();
        if (cacheRemoveList.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", cacheRemoveList);
            DeleteServiceHelper.delete("eb_execcolentity", new QFilter[]{qFilter});
        }

        // The modified flag must be cleared before close, or beforeClosed would cancel the close
        // and ask again.
        getPageCache().remove("isModify");
        // Hands "success" back to the form that opened this dialog.
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * Returns true when saving must stop. An empty list passes; otherwise at least one shown
     * column is needed, and the amount-total column alone is not enough.
     */
    private boolean checkBeforeSave(List<SchemeColSetting> schemeColSettings) {
        if (schemeColSettings.size() == 0) {
            return false;
        }

        // Shown columns are collected by number in a set, so duplicate numbers count once.
        Set<String> showColNumbers = new HashSet<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (schemeColSetting.getShow()) {
                showColNumbers.add(schemeColSetting.getNumber());
            }
        }

        if (showColNumbers.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要展示的列。", "ExecColSettingPlugin_8", "epm-eb-formplugin"));
            return true;
        }

        if (showColNumbers.size() == 1 && showColNumbers.contains(AnalysePreColType.AMOUNT_TOTAL.getNumber())) {
            getView().showTipNotification(ResManager.loadKDString("不允许只设置累计数列展示。", "ExecColSettingPlugin_7", "epm-eb-formplugin"));
            return true;
        }

        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Skipped while code is rewriting rows, such as in initColData or closedCallBack.
        if (!needDealPropertyChange()) {
            return;
        }

        //修改后的列存到缓存中
        ChangeData changeData = e.getChangeSet()[0];
        // Only the first entry of the change set is handled; null values and header-level changes
        // with a negative row index are ignored.
        Object newValue = changeData.getNewValue();
        int selectRow = changeData.getRowIndex();
        if (newValue == null || selectRow < 0) {
            return;
        }

        String name = e.getProperty().getName();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();

        // The grid row index is used directly as the list index, which relies on the row order set
        // up by initColData.
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        if ("showname".equals(name)) {
            schemeColSetting.setShowName(newValue.toString());
        } else if ("desc".equals(name)) {
            schemeColSetting.setDesc(newValue.toString());
        } else if ("isshow".equals(name)) {
            schemeColSetting.setShow(Convert.toBool(newValue));
        }

        // A setting not yet bound to a scheme gets bound and receives a fresh id when first
        // edited.
        updateSchemeId(schemeColSetting, schemeColSettings);

        cacheSchemeColSetting(schemeColSettings);

        // Any edit marks the dialog as modified for beforeClosed.
        getPageCache().put("isModify", "true");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        Object returnData = event.getReturnData();
        String actionId = event.getActionId();

        // Only the callbacks from the expression form opened by openFormulaPage are handled; a
        // result that is not a Map, such as a cancelled form, is ignored.
        if ("new".equals(actionId) || "modify".equals(actionId)) {
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, String> retData = (Map<String, String>) returnData;

            List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
            SchemeColSetting schemeColSetting = null;
            int rowIndex;
            if ("new".equals(actionId)) {
                // A new column gets a new grid row at the end, a global id that also forms its
                // number ("formula" plus the id), formula type, an order one past the current
                // maximum, this scheme id, and is shown.
                rowIndex = getModel().createNewEntryRow("entryentity");

                schemeColSetting = new SchemeColSetting();
                long id = DB.genGlobalLongId();
                schemeColSetting.setId(id);
                schemeColSetting.setNumber("formula" + id);
                schemeColSetting.setNew(true);
                schemeColSetting.setColType(SchemeColType.FORMULA);
                Long schemeId = getSchemeId();
                int maxOrder = getMaxOrder(schemeId);
                schemeColSetting.setOrder(maxOrder + 1);
                schemeColSetting.setSchemeId(schemeId);
                schemeColSetting.setShow(true);

            } else {
                // Editing changes the setting at the focused row in place.
                rowIndex = getSelectRow();
                schemeColSetting = schemeColSettings.get(rowIndex);
            }

            // The displayed expression becomes both the column name and its analysis info.
            String exprDisplay = retData.get("exprdisplay");
            schemeColSetting.setShowName(exprDisplay);
            schemeColSetting.setAnalyseInfo(exprDisplay);

            // The expression and its "fm" value are stored together as one JSON object in the
            // formula field, the same shape openFormulaPage reads back.
            Map<String, String> formulaMap = new HashMap<>(16);
            formulaMap.put("expr", retData.get("expr"));
            formulaMap.put("fm", retData.get("fm"));
            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));

            // Change handling is turned off so these two writes do not re-enter propertyChanged.
            setDealPropertyChange(false);
            getModel().setValue("analyseinfo", exprDisplay, rowIndex);
            getModel().setValue("showname", exprDisplay, rowIndex);
            setDealPropertyChange(true);

            // Only a new row, whose index equals the list size, is appended; an edited setting is
            // already in the list.
            if (rowIndex >= schemeColSettings.size()) {
                schemeColSettings.add(schemeColSetting);
            }
            cacheSchemeColSetting(schemeColSettings);

            getPageCache().put("isModify", "true");
        }
    }

    /**
     * Returns the largest order in the list, never below 1; an empty list gives 1, so the first
     * new column gets order 2.
     */
    private int getMaxOrder(Long schemeId) {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();

        int max = 1;
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            int order = schemeColSetting.getOrder();
            if (order > max) {
                max = order;
            }
        }

        return max;
    }

    private List<SchemeColSetting> getSchemeColSettings() {
        if (schemeColSettings.size() == 0) {
            // 首次从页面缓存取数据，缓存为空时从数据库中取
            String schemeColSetting = (String) getPageCache().get("schemeColSetting");
            if (StringUtils.isEmpty(schemeColSetting)) {
                schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(getSchemeId()));
                cacheSchemeColSetting(schemeColSettings);
            } else {
                // The cache holds the list as a Base64 serialized object, written by
                // cacheSchemeColSetting.
                schemeColSettings.addAll((Collection<SchemeColSetting>) SerializationUtils.deSerializeFromBase64(schemeColSetting));
            }
        }

        return schemeColSettings;
    }

    private Long getSchemeId() {
        // The scheme id is passed by the opening form as custom parameter "schemeId".
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        return ConvertUtils.toLong(schemeId);
    }

    private void cacheSchemeColSetting(List<SchemeColSetting> schemeColSettings) {
        getPageCache().put("schemeColSetting", SerializationUtils.serializeToBase64(schemeColSettings));
    }

    /**
     * Opens the expression form modally; for edit it needs a focused formula row and passes its
     * stored expr and fm back in.
     */
    private void openFormulaPage(boolean isNew) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_diffeditexpr");
        if (!isNew) {
            int selectRow = getSelectRow();
            if (selectRow == -1) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
                return;
            }

            List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
            SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
            if (SchemeColType.FORMULA != schemeColSetting.getColType()) {
                getView().showTipNotification(ResManager.loadKDString("预置列不允许删除或编辑。", "ExecColSettingPlugin_1", "epm-eb-formplugin"));
                return;
            }

            String formula = schemeColSetting.getFormula();
            if (StringUtils.isNotEmpty(formula)) {
                Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
                formShowParameter.setCustomParam("expr", formulaMap.get("expr"));
                formShowParameter.setCustomParam("fm", formulaMap.get("fm"));
            }

        }
        // Each open also passes the columns that formulas may reference, keyed by column id.
        formShowParameter.setCustomParam("colIndexNameMap", SerializationUtils.toJsonString(getColNameMap()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id tells closedCallBack whether to create a row or update the focused one.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, isNew ? "new" : "modify"));

        getView().showForm(formShowParameter);
    }

    /**
     * Collects only preset columns whose AnalysePreColType allows calculation, mapping id to
     * analysis info; the linked map keeps list order.
     */
    private Map<String, String> getColNameMap() {
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();

        Map<String, String> colNameMap = new LinkedHashMap<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (SchemeColType.PRESET != schemeColSetting.getColType()) {
                continue;
            }

            AnalysePreColType colByNumber = AnalysePreColType.getColByNumber(schemeColSetting.getNumber());
            if (colByNumber != null && colByNumber.getCanCalculate()) {
                colNameMap.put(String.valueOf(schemeColSetting.getId()), schemeColSetting.getAnalyseInfo());
            }

        }
        return colNameMap;
    }

    private int getSelectRow() {
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        // The focused grid row; -1 when none is focused, which every caller checks.
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * Moves the focused row by changing order values, then re-sorts the list, rebuilds the grid
     * and caches the list.
     */
    private void movePosition(String operateKey) {
        int selectRow = getSelectRow();
        if (selectRow == -1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一行", "ExecColSettingPlugin_0", "epm-eb-formplugin"));
            return;
        }
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();

        if ("move_up".equals(operateKey) || "move_down".equals(operateKey)) {
            int exchangeRow;
            if ("move_up".equals(operateKey)) {
                exchangeRow = selectRow - 1;
            } else {
                exchangeRow = selectRow + 1;
            }

            // Moving up from the first row or down from the last is refused with a notice.
            if (exchangeRow < 0 || exchangeRow >= schemeColSettings.size()) {
                getView().showTipNotification(ResManager.loadKDString("当前为第一行或最后一行，无法移动。", "ExecColSettingPlugin_3", "epm-eb-formplugin"));
                return;
            }

            exchangePosition(schemeColSettings, selectRow, exchangeRow);

        } else if ("move_top".equals(operateKey)) {

            if (selectRow == 0) {
                getView().showTipNotification(ResManager.loadKDString("当前为第一行，无法移动。", "ExecColSettingPlugin_4", "epm-eb-formplugin"));
                return;
            }

            changeToTop(schemeColSettings, selectRow);
        } else {
            // Any other key here is move_bottom.
            if (selectRow == schemeColSettings.size() - 1) {
                getView().showTipNotification(ResManager.loadKDString("当前为最后一行，无法移动。", "ExecColSettingPlugin_5", "epm-eb-formplugin"));
                return;
            }

            changeToBottom(schemeColSettings, selectRow);
        }

        setDealPropertyChange(false);
        initColData(schemeColSettings);
        setDealPropertyChange(true);
        cacheSchemeColSetting(schemeColSettings);
    }

    /**
     * Swaps the order values of two rows and re-sorts the list by order, binding either row to
     * this scheme if it has no scheme yet.
     */
    private void exchangePosition(List<SchemeColSetting> schemeColSettings, int selectRow, int exchangeRow) {
        SchemeColSetting selectSetting = schemeColSettings.get(selectRow);
        SchemeColSetting exchangeSetting = schemeColSettings.get(exchangeRow);

        if (selectSetting != null && exchangeSetting != null) {
            int order = exchangeSetting.getOrder();
            exchangeSetting.setOrder(selectSetting.getOrder());
            selectSetting.setOrder(order);
            updateSchemeId(exchangeSetting, schemeColSettings);
            updateSchemeId(selectSetting, schemeColSettings);
        }
        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    /**
     * A setting with scheme id 0 is assigned this scheme and a new global id; formula expressions
     * of the other columns are rewritten to the new id before it is set.
     */
    private void updateSchemeId(SchemeColSetting schemeColSetting, List<SchemeColSetting> schemeColSettings) {
        if (schemeColSetting.getSchemeId() == 0L) {
            schemeColSetting.setSchemeId(getSchemeId());
            Long pkId = DB.genGlobalLongId();
            updateFormula(schemeColSetting.getId(), pkId, schemeColSettings);
            schemeColSetting.setId(pkId);
        }
    }

    /**
     * For every non-preset column, replaces each text occurrence of the old id inside the "expr"
     * of its formula JSON with the new id.
     */
    private void updateFormula(Long pkId_bef, Long pkId, List<SchemeColSetting> schemeColSettings) {
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            SchemeColType colType = schemeColSetting.getColType();

            if (SchemeColType.PRESET == colType) {
                continue;
            }

            String formula = schemeColSetting.getFormula();
            Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
            String expr = formulaMap.get("expr");
            if (!expr.contains(pkId_bef.toString())) {
                continue;
            }
            String replace = expr.replace(pkId_bef.toString(), pkId.toString());
            formulaMap.put("expr", replace);
            schemeColSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
        }
    }

    /**
     * Moves a row to the top. Example: orders 1,2,3,4 with row 2 selected: row 2 gets 1, rows 0
     * and 1 get 2 and 3, row 3 keeps 4; after sorting the list is rows 2,0,1,3.
     */
    private void changeToTop(List<SchemeColSetting> schemeColSettings, int selectRow) {
        //原order置为1
        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        schemeColSetting.setOrder(1);
        updateSchemeId(schemeColSetting, schemeColSettings);

        // 前面的加1
        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i == selectRow) {
                continue;
            }
            SchemeColSetting schemeSetting = schemeColSettings.get(i);
            if (i < selectRow) {
                schemeSetting.setOrder(schemeSetting.getOrder() + 1);
                updateSchemeId(schemeSetting, schemeColSettings);
            }
        }

        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    /**
     * Every row after the selected one has its order reduced by one. The selected row then takes
     * the order one above the last element's reduced order. The list is sorted by order at the end.
     */
    private void changeToBottom(List<SchemeColSetting> schemeColSettings, int selectRow) {
        // 原order单独处理，原order改为最后一条order
        // 后面的减1
        for (int i = 0; i < schemeColSettings.size(); i++) {
            if (i == selectRow) {
                continue;
            }

            SchemeColSetting schemeSetting = schemeColSettings.get(i);
            if (i > selectRow) {
                schemeSetting.setOrder(schemeSetting.getOrder() - 1);
                updateSchemeId(schemeSetting, schemeColSettings);
            }
        }

        SchemeColSetting schemeColSetting = schemeColSettings.get(selectRow);
        schemeColSetting.setOrder(schemeColSettings.get(schemeColSettings.size() - 1).getOrder() + 1);
        updateSchemeId(schemeColSetting, schemeColSettings);

        ExecuteAnalyseUtil.getInstance().sortByOrder(schemeColSettings);
    }

    private void setDealPropertyChange(Boolean propertyChange) {
        this.needDealPropertyChange = propertyChange;
    }

    private Boolean needDealPropertyChange() {
        return needDealPropertyChange;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isModify = getPageCache().get("isModify");

        // With unsaved changes the close is cancelled and the user is asked to confirm.
        if (isModify != null) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("分析列存在未保存的修改内容，是否退出？", "ExecColSettingPlugin_6", "epm-eb-formplugin")
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        if ("closeConfirm".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            // Cancel keeps the dialog open; OK clears the flag first so the repeated close passes
            // beforeClosed.
            if (MessageBoxResult.Cancel == result) {
                return;
            }
            getPageCache().remove("isModify");
            getView().close();
        }
    }
}
