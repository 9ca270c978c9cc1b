package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.DimColumnObj;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.TemplateObj;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base plugin for apply bill forms. Subclasses supply the stats show parameter, the bill data and
 * the stats-open check; the defaults return null, which turns those features off.
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    /**
     * 日志记录
     */
    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    /**
     * Opens the eb_selectstatdim dialog so the user can pick dimension columns for item
     * statistics. Only the entry currently shown is offered. A non-empty message from
     * checkOpenStatsForm aborts before any dialog opens. The user's choice comes back through the
     * "openStatsForm" close callback.
     */
    private void handleOpenStatsForm() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<TemplateObj, List<DimColumnObj>> allDimColumnObj = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        String currentEntityKey = getCurrentEntityKey();
        String checkResult = checkOpenStatsForm();
        if (StringUtils.isNotEmpty(checkResult)) {
            this.getView().showTipNotification(checkResult);
            return;
        }
        entryTemplateConfig.forEach((entryKey, tempConfig) -> {
            if (!entryKey.equals(currentEntityKey)) {
                return;
            }
            List<String> dimKeysList = tempConfig.getDimKeysList();
            List<DimColumnObj> dimColumnObjList = new ArrayList<>(16);
            List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
            // getRowDimNums and getDimKeysList are read by the same index, so position N pairs
            // column key N with dimension number N. The number list must be at least as long as
            // the key list.
            for (int count = 0; count < dimKeysList.size(); count++) {
                String dimNum = (String) tempConfig.getRowDimNums().get(count);
                String columnKey = dimKeysList.get(count);
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                // The last argument is true unless the column key is listed in getNotTreeDimKeys.
                DimColumnObj dimColumnObj = new DimColumnObj(null, columnKey, dimNum, dimension.getName(), !notTreeDimKeys.contains(columnKey));
                dimColumnObjList.add(dimColumnObj);
            }
            TemplateObj tempInfo = new TemplateObj(entryKey, tempConfig.getTemplateID(), tempConfig.getNumber(), tempConfig.getName());
            allDimColumnObj.put(tempInfo, dimColumnObjList);
        });
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_selectstatdim");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // openStatsForm decodes the returned string back into this same map type.
        formShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(allDimColumnObj));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openStatsForm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验打开分项统计表单
     *
     * @return 校验结果
     */
    protected String checkOpenStatsForm() {
        return null;
    }

    /**
     * A null result means the dialog returned nothing, so no form opens. No form opens either when
     * the subclass gives no show parameter.
     */
    private void openStatsForm(Object returnData) {
        if (returnData == null) {
            return;
        }
        String billNumber = (String) this.getValue("billnumber", null);
        BaseShowParameter baseShowParameter = getStatsShowParameter();
        if (baseShowParameter == null) {
            return;
        }
        Map<TemplateObj, List<DimColumnObj>> allDimColumnInfo = (Map<TemplateObj, List<DimColumnObj>>) SerializationUtils.deSerializeFromBase64((String) returnData);
        baseShowParameter.setCustomParam("billId", getModel().getValue("id"));
        Map<Long, Set<String>> statsDimColumnSet = new HashMap<>(allDimColumnInfo.size());
        allDimColumnInfo.forEach((tempInfo, dimColumnInfo) -> {
            // Keeps only the selected column keys, keyed by template id. A template with no
            // selection still gets an empty set.
            Set<String> statDimColumns = dimColumnInfo.stream().filter(column -> column.isSelected()).map(column -> column.getColumnKey()).collect(Collectors.toSet());
            statsDimColumnSet.put(tempInfo.getTemplateId(), statDimColumns);
        });
        baseShowParameter.setCustomParam("memberShowType", getMemberShowType().getValue());
        baseShowParameter.setCustomParam("statDimColumnKeys", SerializationUtils.serializeToBase64(statsDimColumnSet));
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCaption(ResManager.loadKDString("分项统计", "BgApplyBillBasePlugin_14", "epm-eb-formplugin", new Object[0]));
        baseShowParameter.setCustomParam("schemeId", getReportSchemeId());
        this.getView().showForm(baseShowParameter);
    }

    protected BaseShowParameter getStatsShowParameter() {
        return null;
    }

    /**
     * 从olap读取数据填充分录除了基础资料和文本以外的其它列
     */
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            EntryTemplateConfig entryConfig = entry.getValue();
            String entityKey = entry.getKey();
            List<Object[]> entityData = dataFromDB.get(entityKey);
            if (entityData == null || entityData.isEmpty()) {
                continue;
            }
            // Business entries are refreshed only when isLoadBizDataFromOlap allows it. Other
            // entries use the measure lookup below.
            if (entityKey.startsWith("bizentryentity")) {
                if (isLoadBizDataFromOlap()) {
                    replaceBizMeasureFromOlap(entryConfig, entityData);
                }
            } else {
                List<BaseColumn> measureCols = new ArrayList<>(16);
                List<BaseColumn> dimensionCols = new ArrayList<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
                List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
                // Columns whose key ends in "_text" are skipped. Columns of any type other than
                // the dimension and measure types listed are also ignored.
                List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
                for (BaseColumn column : columns) {
                    if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                        dimensionCols.add(column);
                    } else if (column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) {
                        measureCols.add(column);
                    }
                }
                //　分录中各列在entity的rowData的下标
                Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
                Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
                Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
                // 行维度读rowData中的维度数据
                dimensionCols.forEach(e -> {
                    // Key is the dimension number, value is the rowData index. If two columns
                    // resolve to the same dimension, the later one wins.
                    Integer integer = rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
                });
                Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
                // 明细行
                for (int i = 0, irow = entityData.size(); i < irow; i++) {
                    Object[] data = entityData.get(i);
                    // Slot 3 holds the row data type. Only detail rows are looked up and
                    // overwritten; other rows keep their values.
                    String dataType = (String) data[3];
                    if (EntityRowDataType.isDetailData(dataType)) {
                        Map<String, String> rowMemMap = new HashMap<>(16);
                        rowDimColumnIndex.forEach((key, value) -> {
                            Object memberId = data[value.intValue()];
                            // A member id that cannot be resolved in the dataset's view is
                            // dropped, so that row's map lacks that dimension.
                            Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(memberId));
                            if (member != null)
                                rowMemMap.put(key, member.getNumber());
                        });
                        allRowDimMembers.put(i, rowMemMap);
                    }
                }
                // 隐藏维
                Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
                // Collects every member number per dimension from hidden, row and column members,
                // so one OLAP query covers all cells of the entry.
                Map<String, Set<String>> dimGroups = new HashMap<>(16);
                BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
                allRowDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
                allColDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
                //补齐所有维度
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
                // Nothing to fill without measure columns or detail rows. This continue also skips
                // the row-count log below.
                if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
                    continue;
                }
                // Defaults come from the first column map and first row map only. This assumes
                // every row and column covers the same set of dimensions.
                Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
                BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
                Map<MembersKey, Object> membersKeyObjectMap = new HashMap<>(16);
                // notRejectBill is true for the three reject types. Those read via
                // queryOlapDataNotAuth; all other types use queryOlapData.
                if (!notRejectBill(getBillType())) {
                    membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,entryConfig.getTemplateID());
                } else {
                    membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapDataNotAuth(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,entryConfig.getTemplateID());
                }
                Map<MembersKey, Object> finalMembersKeyObjectMap = membersKeyObjectMap;
                Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
                allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
                    Object[] data1 = entityData.get(rowIndex);
                    // Later putAll calls overwrite earlier ones, so precedence is hidden < row <
                    // column < default members.
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(rowDimMembNums);
                    allColDimMembers.forEach((key, value) -> {
                        Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                        dimGroup_tmp.putAll(value);
                        dimGroup_tmp.putAll(defaultMembers);
                        MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                        Object cellValue = finalMembersKeyObjectMap.get(membersKey);
                        // Cells with no OLAP value get the column's default from setDefaultData.
                        if (cellValue == null) {
                            BaseColumn column1 = columnMap.get(key);
                            cellValue = this.setDefaultData(cellValue, column1);
                        }
                        // columnIndexes must hold an index for every measure column key, or
                        // unboxing the null index throws.
                        data1[columnIndexes.get(key)] = cellValue;
                    });
                });
            }
            log.info("rowCount:" + this.getBillNumber() + ":" + entryConfig.getNumber() + ":" + entityData.size());
        }
    }


    /**
     * True for APPLYREJECT, REJECT and COLLECTREJECT.
     */
    private static boolean notRejectBill(String byBillType) {
        return byBillType.equals(ApplyBillType.APPLYREJECT.getNumber()) || byBillType.equals(ApplyBillType.REJECT.getNumber()) || byBillType.equals(ApplyBillType.COLLECTREJECT.getNumber());
    }

    /**
     * 从数据库中加载单据数据
     *
     * @param bgApplyENtryInfo
     */
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        return null;
    }

    /**
     * 获取筛选后的明细ID
     */
    protected Set<Long> getSelAppBillIds() {
        // Returns null when the cached filter is missing or empty.
        if (getPageCache().get("selBillAfterFilter") != null && !getPageCache().get("selBillAfterFilter").isEmpty()) {
            return SerializationUtils.fromJsonString(getPageCache().get("selBillAfterFilter"), Set.class);
        } else {
            return null;
        }
    }

    /**
     * Order matters. handleClose runs first, then the model's changed flag is cleared. A cached
     * close flag of "true" closes with no prompts.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        handleClose();
        this.getModel().setDataChanged(false);
        //缓存标记为关闭时,不做判断直接关闭
        String close = getPageCache().get("close");
        if ("true".equals(close)) {
            return;
        }
        String changeDataList = getchangeDataList();
        HashMap<String, String> changeMap = (HashMap<String, String>) SerializationUtils.fromJsonString(changeDataList, Map.class);

        String tilteName = ResManager.loadKDString("隐藏", "BgApplyBillBasePlugin_31", "epm-eb-formplugin", new Object[0]);
        // Change keys containing the localized "hide" text are not counted as user edits. The list
        // is taken before the refresh below, so it reflects earlier changes.
        List<String> collect = changeMap.keySet().stream().filter(x -> !x.contains(tilteName)).collect(Collectors.toList());

        setDefaultValue();
        // Refreshes OLAP data and then re-reads the change list. A value longer than 2 characters
        // means more than an empty "{}" or "[]".
        refreshOlapDataBeforeSave();
        String isReFreshOlapData = getchangeDataList();
        String billstatus = (String) this.getValue("billstatus", null);
        // Statistics bills always close without prompting.
        if (isAuditStatisticsBill() || isApplyStatisticsBill()) {
            return;
        } else if (!isReFreshOlapData.isEmpty() && isReFreshOlapData.length() > 2 && billstatus.equals("A") && !isParentView()) {
            String handMsg1 = ResManager.loadKDString("表单数据已更新，请确认是否保存", "BgApplyBillBasePlugin_32", "epm-eb-formplugin", new Object[0]);
            String handMsg2 = "";
            showCustomConfirm(null, handMsg1, handMsg2);
            e.setCancel(true);
            return;
        }

        // Closing goes ahead when there are no non-hidden changes, the status is not "A", or the
        // form sits under a workflow view.
        if (!(collect.size() > 0 && billstatus.equals("A")) || isParentView()) {
            return;
        }

        String handMsg1 = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "BgApplyBillBasePlugin_29", "epm-eb-formplugin", new Object[0]);
        String handMsg2 = ResManager.loadKDString("若不保存，将丢失这些更改。", "BgApplyBillBasePlugin_30", "epm-eb-formplugin", new Object[0]);
        showCustomConfirm(collect, handMsg1, handMsg2);
        e.setCancel(true);

    }

    /**
     * True only when both a parent and a grandparent view exist and either entity id starts with
     * "wf". With only a parent, this returns false.
     */
    private boolean isParentView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            IFormView parentView1 = parentView.getParentView();
            if (parentView1 != null) {
                String entityId1 = parentView1.getEntityId();
                if (entityId.startsWith("wf") || entityId1.startsWith("wf")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When nothing is cached, setDefaultValue is called to fill the cache before it is read again.
     */
    private String getchangeDataList() {
        String changeDataList = getPageCache().get("changeDataList");
        if (changeDataList == null) {
            setDefaultValue();
        }
        return getPageCache().get("changeDataList");
    }

    /**
     * The two messages are joined by a line break. The collected keys become the comma-separated
     * detail, which is empty when null. The answer returns under the callback id
     * "checkDataChange".
     */
    private void showCustomConfirm(List<String> collect, String msg2, String msg3) {
        String msg1 = "\r\n ";
        String msg = msg2 + msg1 + msg3;
        String detail = "";

        if (collect != null) {
            detail = String.join(",", collect);
        }
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener("checkDataChange", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        String customValue = "paramStr";
        this.getView().showConfirm(msg, detail, options, confirmTypes, callBack, btnNameMaps, customValue);
    }

    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        // Permission filtering of columns is skipped for the three reject bill types.
        boolean isCheck = !((getBillType().equals(ApplyBillType.REJECT.getNumber()) || getBillType().equals(ApplyBillType.APPLYREJECT.getNumber())) || getBillType().equals(ApplyBillType.COLLECTREJECT.getNumber()));
        if (isCheck) {
            filterPermissionsColumns(fieldStatus, getEntryInfoFromFormParam().getEntryTemplateConfig());
        }

    }

    protected void setEntityDisable(BillFieldStatus fieldStatus) {
        fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
    }

    @Override
    public void tabSelected(TabSelectEvent tabevn) {
        String tabKey = tabevn.getTabKey();
        if (tabKey.startsWith("tabentryentity")) {
            // For example, "tabentryentity2" maps to entry "entryentity2".
            String entityKey = tabKey.replace("tabentryentity", "entryentity");
            afterMainEntityTabChange(entityKey);
        }
        if (tabKey.startsWith("tab_page_busplan_")) {
            filterBusPlanData(tabKey);
        }
    }

    private void updateUnitShow(String mainEntryKey) {
        EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
        this.getModel().setValue("moneyunit", tempConfig.getUnit());
    }

    /**
     * 处理业务计划页签
     */
    private void updateBizEntryShow(String mainEntryKey) {
        boolean needShowBizPlanColumn = needShowBizPlanColumn(getEntryInfoFromFormParam().getEntryTemplateConfig(), mainEntryKey);
        if (!needShowBizPlanColumn) {
            setAdvconapVisible(false);
            return;
        }
        // The suffix after "entryentity" must be an integer. For example, "entryentity2" gives 2;
        // a non-numeric suffix throws NumberFormatException.
        int showBizTab = Integer.parseInt(mainEntryKey.replace("entryentity", ""));
        setVisibleForBizEntry(showBizTab);
        setAdvconapVisible(true);

        EntryGrid entrygrid = (EntryGrid) getView().getControl(mainEntryKey);
        int selectRow = entrygrid.getEntryState().getFocusRow();
        // -1 means no row has focus, so the business plan tab is built with an empty list.
        if (selectRow != -1) {
            refreshBizPlanTabs(selectRow, mainEntryKey);
        } else {
            buildBusPlanTab(getCurrentTemplate(), new ArrayList<>(16), false);
        }
    }

    protected void afterMainEntityTabChange(String entityKey) {
        updateUnitShow(entityKey);
        updateBizEntryShow(entityKey);
    }

    /**
     * Recalculates calculate, number and dimension-data columns for the given rows. Aggregate keys
     * are excluded, and the method does nothing when no such column exists.
     */
    protected void updateRowsRelationValues(List<Integer> rowIndexs, EntryTemplateConfig entryTemplateConfig) {
        List<BaseColumn> columns = entryTemplateConfig.getEntryColumns();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
        BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());
        Set<String> aggKeys = entryTemplateConfig.getAggKeys();
        List<BaseColumn> formulaColumns = columns.stream().filter(c -> (c instanceof CalculateColumn || c instanceof NumberColumn
                || c instanceof DimensionDataColumn) && !aggKeys.contains(c.getKey())).collect(Collectors.toList());
        if (formulaColumns.isEmpty()) {
            return;
        }
        for (Integer integer : rowIndexs) {
            int index = integer;
            setOneEntryNeedUpdatedColumnValue(formulaColumns, index, unitData, currencyColumnKeys);
        }

    }
}
