package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * @Description 预算申报-拆分
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    /**
     * 当前拆分维度entryKey-dim
     */
    private Map<String, String> currentSplitDimKeys = null;
    /**
     * 当前关注成员所属维度
     */
    private Map<String, String> currentFocusDimKeys = null;

    /**
     * 选择拆分数据 <br>
     * 复制拆分数据体对应的数据行，并用其更新拆分数据体的拆分值
     *
     * @param detailMembBillData 详细维度申报单-数据体
     * @param sourceTempConfig   源模板配置
     * @param splitTempConfig    拆分模板配置
     * @param rowMappingMap      源表行与拆分表数据的对应关系
     * @return java.util.List<java.lang.Object [ ]>
     */
    private List<Object[]> selectSplitData(DetailMembBillData detailMembBillData,
                                           EntryTemplateConfig sourceTempConfig, EntryTemplateConfig splitTempConfig,
                                           Map<Long, SplitRowData> rowMappingMap) {

        List<Object[]> result = new ArrayList<>(16);

        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        detailMembBillData.getAllRowData().forEach(rowData -> {

            Long rowId = billAggHelper.getRowId(rowData);

            //当前表没有的数据不展示
            SplitRowData splitRowData = rowMappingMap.get(rowId);
            if (splitRowData != null) {

                // The row is copied so the aggregate updates below do not touch the source row.
                // The split values are replaced outright, so keys missing from this row's sub data
                // are removed.
                Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                //用当前行数据更新拆分数据体的拆分值
                Map<String, BigDecimal> subData = selectSubData(rowDataCopy, splitTempConfig);
                splitRowData.getSubData().clear();
                splitRowData.getSubData().putAll(subData);

                result.add(rowDataCopy);
                //计算聚合维度成员的值
                Map<String, String> dimMembs = new HashMap<>(16);
                // Dimension members of the copied row drive the aggregate values written into it.
                selectRowDimMembInfo(dimMembs, null, rowDataCopy, sourceTempConfig, modelCacheHelper);
                updateAggData(rowDataCopy, sourceTempConfig, dimMembs, detailMembBillData);
            }
        });

        return result;
    }

    /**
     * 选择拆分范围内组织的非明细数据行-拆分
     *
     * @param billData           总单体数据
     * @param detailMembBillData 详细维度申报单-数据体
     * @param sourceTempConfig   源模板配置
     * @return java.util.List<java.lang.Object [ ]>
     */
    private List<Object[]> selectSplitData(DecpBillData billData,
                                           DetailMembBillData detailMembBillData,
                                           EntryTemplateConfig sourceTempConfig) {

        List<Object[]> result = new ArrayList<>(16);

        // The org column index comes from the template's org column key.
        Integer orgColumnIndex = sourceTempConfig.getColumnIndex().get(sourceTempConfig.getOrgColumnKey());
        // Org filtering runs only for an org column index above 0. Otherwise the result is empty.
        if (orgColumnIndex > 0) {

            Set<Long> nextStepDecpOrgIds = billData.getNextStepDecpOrgIds();
            Set<Long> splitOrgRangeMembIds = getSplitRangeOrgIds(nextStepDecpOrgIds, billData.getOrderOrgId());
            for (Object[] rowData : detailMembBillData.getAllRowData()) {

                String dataType = ApplyBillAggHelper.getInstance().getRowDataType(rowData);
                // Only non-detail rows whose org falls in the split range are copied.
                if (!EntityRowDataType.isDetailData(dataType)) {

                    Long orgId = (Long) rowData[orgColumnIndex];
                    if (splitOrgRangeMembIds.contains(orgId)) {
                        result.add(Arrays.copyOf(rowData, rowData.length));
                    }
                }
            }
        }

        return result;
    }


    //-------------------------------------------    拆分申报重写的基础方法   开始   --------------   --------------   --------------

    @Override
    public void registerListener(EventObject e) {
        // The toolbar click listener is added before the base listeners are registered.
        this.addItemClickListeners("advcontoolbarap1");
        super.registerListener(e);
    }

    /**
     * 重写查看调整事件，用来多分录多拆分分录时，弹出对应的调整信息
     */
    @Override
    protected void doViewAjust() {

        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();//获取tab页名
        // The split grid key comes from the tab key, so each tab name must contain
        // "tabentryentity" for its grid to be found.
        String entityName = currentTab.replaceAll("tabentryentity", "splitentryentity");
        EntryGrid entrygrid = (EntryGrid) getView().getControl(entityName);

        int[] selectRows = entrygrid.getSelectRows();
        // Exactly one selected row is required to show the adjustment.
        if (selectRows == null || selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        int currentRowIndex = selectRows[0];
        if (currentRowIndex < 0) {
            return;
        }

        DynamicObject currentRowObj = getModel().getEntryRowEntity(entityName, currentRowIndex);

        EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(entityName);

        Map<String, String> dims = new HashMap<>(16);
        Map<String, String> columnMapDimNum = splitEntryConfig.selectColumnMapDimNum();
        splitEntryConfig.getDimKeysList().forEach(dimKey -> {
            DynamicObject dimObj = currentRowObj.getDynamicObject(dimKey);
            // Every dimension column must be filled. The dims map is keyed by dimension number,
            // not by column key.
            if (dimObj == null) {
                throw new KDBizException(ResManager.loadKDString("当前维度组合不全。", "BgApplyBillPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
            dims.put(columnMapDimNum.get(dimKey), dimObj.getString("number"));
        });

        // The bill number and dimension numbers are logged before the adjustment page opens.
        log.info("showAdjInfo:" + getBillNumber() + " dimInfo:" + dims.toString());

        FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(getSrcApproveBillNo(), null, dims, splitEntryConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.APPLYAUDIT, splitEntryConfig.getDatasetId(), this.getModelId());
        // Marks the adjustment page as opened from a split bill.
        adjustShowPage.setCustomParam("billFormType", ApplyBillType.SPLIT.getNumber());
        this.getView().showForm(adjustShowPage);
    }

    /**
     * 获取 源核心审批控制单据编号
     */
    private String getSrcApproveBillNo() {

        DecpBillData billData = this.getOrCacheDecpBillData(null);
        Long sourceBillId = billData.getSourceBillId();
        DynamicObject query = QueryServiceHelper.queryOne("eb_centralappbill", "billno",
                new QFilter[]{new QFilter("id", "=", sourceBillId)});
        if (query == null) {
            // Without a source approval bill an empty bill number is passed on.
            return "";
        }
        return query.getString("billno");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // changesplitdim opens the dimension selection, and savesplit runs the submit handling.
        if ("changesplitdim".equals(opKey)) {
            handleChangeSplitDim();
        } else if ("savesplit".equals(opKey)) {
            handleSubmit(args);
        }
    }

    /**
     * 当前拆分分录选择拆分调整的拆分维度
     */
    private void handleChangeSplitDim() {

        String currentSplitEntryKey = getCurrentSplitEntryKey();

        EntryGrid entryGrid = (EntryGrid) this.getControl(currentSplitEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // At least one selected row is needed before the dimension selection form opens.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillPlugin_53", "epm-eb-formplugin", new Object[0]));
            return;
        }

        showPreDimSetForm();
    }


    //-------------------------------------------    拆分申报重写的基础方法   结束   --------------   --------------   --------------


    //-------------------------------------------    拆分申报重写相关ui响应方法  开始  --------------   --------------   --------------

    /**
     * 拆分申报-更新调整后的拆分分录数据</br>
     * 按当前拆分行刷新主分录的拆分结果并更新拆分维度路径展示
     *
     * @param splitEntryKey 当前拆分的分录ID
     * @param rowIdx        当前行号
     */
    private void updateSplitResultEntryData(String splitEntryKey, int rowIdx) {

        DynamicObject entryRowEntity = getModel().getEntryRowEntity(splitEntryKey, rowIdx);
        Long rowId = entryRowEntity.getLong("id");

        String mainEntryKey = getMainEntryKey(splitEntryKey);
        Map<String, Long> allSplitRowId = getOrCacheCurrentSplitRowId(null);
        // The overload below expects the current split row id to be recorded first. The map is
        // stored back after the rebuild.
        allSplitRowId.put(splitEntryKey, rowId);

        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, mainEntryKey);
        updateSplitResultEntryData(mainEntryKey, splitEntryKey, rowId, splitRowInfo, entryRowEntity, null);

        this.getOrCacheCurrentSplitRowId(allSplitRowId);
        this.updateSplitDimPathShow(mainEntryKey, rowId);
    }

    /**
     * 合并汇总行和新增拆分行的第一层节点并展开
     * 调用前请确保currentSplitRowId已被更新
     *
     * @param mainEntryKey      主分录ID
     * @param splitEntryKey     当前拆分的分录ID
     * @param currenSplitrowId  当前调整的拆分数据行ID
     * @param splitRowInfo      拆分数据行信息
     * @param entryRowEntity    当前的申报表当前行数据
     * @param toSplitDimKey 需要调整到的展开维度
     */
    private void updateSplitResultEntryData(String mainEntryKey, String splitEntryKey, Long currenSplitrowId,
                                            Map<Long, SplitRowData> splitRowInfo, DynamicObject entryRowEntity, String toSplitDimKey) {

        SplitRowData newSplitRowData = splitRowInfo.get(currenSplitrowId);
        DetailMembBillData detailMembBillData = getSourceData(mainEntryKey);
        EntryTemplateConfig mainEntryTempConfig = getTempConfig(mainEntryKey);

        //清空主分录数据
        this.getModel().deleteEntryData(mainEntryKey);

        if (newSplitRowData == null) {
            return;
        }

        // A null toSplitDimKey keeps the row's current focus dimension.
        if (toSplitDimKey != null) {
            newSplitRowData.setCurrentFocusSplitDim(toSplitDimKey);
        }

        //获取要展示的所有第一层拆分出来的维度成员
        List<Map<String, String>> rowsMembNums = getToShowFirstSplitRowMembNums(newSplitRowData, entryRowEntity, currenSplitrowId, splitEntryKey);
        // Keys are positions in rowsMembNums, from 0 to size-1, matching the order the aggregate
        // query returns.
        Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(rowsMembNums.size());
        for (int i = 0; i < rowsMembNums.size(); i++) {
            Map<String, String> membNums = rowsMembNums.get(i);
            noDetailMembers.put(i, membNums);
        }

        ApplyBillEntityNodeData billEntityNodeData = getOrCacheBillEntityNodeData(mainEntryKey, null, true);
        ApplyBillEntityData billEntityData = new ApplyBillEntityData();

        List<RowInfo> levelOneSplitRowIndexs = new ArrayList<>(16);

        // Cached mutex member numbers for this entry are dropped here and rebuilt from the current
        // split row further down.
        getOrCacheMutexMembNums(null, mainEntryKey).clear();
        // Property-change handling stays off while the rows are rebuilt. It is switched back on
        // only after the relation values of the first-level rows are updated.
        this.setNeedDealPropchange(false);

        int index = 0;
        //缓存对象
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        String currentSplitDim = newSplitRowData.getCurrentFocusSplitDim();

        Set<String> allParentNums = this.getAllParentNums(currentSplitDim, getSourceData(mainEntryKey));
        //当前树节点数据展开分组使用的维度编码
        Map<String, String> columnMapDimNum = mainEntryTempConfig.selectColumnMapDimNum();
        String currentDimNum = columnMapDimNum.get(currentSplitDim);
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(mainEntryTempConfig.getDatasetId(), currentDimNum);

        // The node data is reset to hold only the entity data being filled here. It is written
        // back to the cache once all rows are built.
        billEntityNodeData.getNodeEntityData().clear();
        billEntityNodeData.addNodeData(billEntityData);

        //当前申报单的全部新增行信息
        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        //第一层拆分行中所属的各个新增行id
        Map<Long, Set<Long>> newRowMapSplitRow = new HashMap<>(16);
        String tempNumber = mainEntryTempConfig.getNumber();
        // Only new rows of this template that are not DELETED are kept. They are grouped by the
        // first-level split row they belong to.
        allNewRowIds.forEach((newRowId, refSplitRowInfo) -> {
            //查找所属的模板编码是否相等，并且行状态非删除
            if (tempNumber.equals(refSplitRowInfo.getTemplateNumber()) && refSplitRowInfo.getStatus() != NewRowStatusEnum.DELETED) {
                Set<Long> rowIds = newRowMapSplitRow.computeIfAbsent(refSplitRowInfo.getRefLevelOneSplitRowId(), key -> new HashSet<>(16));
                rowIds.add(newRowId);
            }
        });
        // The cast unboxes the field value, so shownewrow must hold a value or this throws.
        boolean showNewRow = (Boolean) this.getValue("shownewrow", null);

        //每条合并的数据，对应的聚合值
        Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().
                getOlapDataForNoDetail(mainEntryTempConfig, noDetailMembers, mainEntryTempConfig.getAggKeys());

        //构造第一层拆分行时同时构造其子行
        for (Map<String, String> membNums : rowsMembNums) {
            Map<String, BigDecimal> data = aggColumnDataMap.get(index);
            initFirstRow(null, index, membNums, detailMembBillData, modelCacheHelper, billEntityData, mainEntryKey, mainEntryTempConfig, data);
            Long levelOneSplitRowId = billEntityData.getRowIbByIndex(index);

            levelOneSplitRowIndexs.add(new RowInfo(index, index, levelOneSplitRowId));

            // The member is looked up by number in the view bound to the current split dimension.
            Member mainMemb = modelCacheHelper.getMember(currentDimNum, viewId, membNums.get(currentSplitDim));
            int childRowCount = initRowDataToCache(index, currentSplitDim, mainEntryKey, mainMemb, allParentNums, mainEntryTempConfig.getAggKeys(), false);

            //移动非第一层拆分行数据
            index = childRowCount + 1;

            //第一层拆分行下的新增行
            Set<Long> newRowIds = newRowMapSplitRow.get(levelOneSplitRowId);
            if (newRowIds != null && newRowIds.size() > 0 && showNewRow) {
                //初始化新增行数据到缓存
                int newRowCount = initNewRowToCache(index, newRowIds, detailMembBillData.getAllRowData(), billEntityData,
                        mainEntryTempConfig, modelCacheHelper, currentSplitDim);
                // This empty loop only advances index. Each pass adds one, so index grows by
                // newRowCount; with index 5 and 3 new rows it ends at 8, just past the new rows.
                for (int i = index, ind = index; i < ind + newRowCount; i++, index++) {
                }
            }
        }
        //展开非第一层拆分行数据
        List<Integer> indexs = CommonServiceHelper.buildIntArrays(index);

        Map<Long, Map<String, Integer>> mutexMembOnDim = selectMutexMembOnDim(mainEntryKey, newSplitRowData, currenSplitrowId);
        getOrCacheMutexMembNums(mutexMembOnDim, mainEntryKey);

        openChildRowFromCache(getModel(), billEntityData, -1, -1,
                CommonServiceHelper.changeIntArrays(indexs), mainEntryKey, mainEntryTempConfig.getColumnIndex(), currentSplitDim);
        //添加左侧树节点data
        this.addPathNode(billEntityNodeData, newSplitRowData.getCurrentFocusSplitDim(), newSplitRowData.getNotDetailDimColumn());

        // Split sub data and relation values are refreshed only for first-level rows, using their
        // page positions.
        updateFirstSplitRowSplitSubData(levelOneSplitRowIndexs, mainEntryTempConfig);
        List<Integer> rowIndexsOnPage = levelOneSplitRowIndexs.stream().map(row -> row.getIndexOnPage()).collect(Collectors.toList());
        updateRowsRelationValues(rowIndexsOnPage, mainEntryTempConfig);
        this.setNeedDealPropchange(true);

        //标记第一层拆分行
        signFirstSplitRow(levelOneSplitRowIndexs, mainEntryKey);
        getOrCacheBillEntityNodeData(mainEntryKey, billEntityNodeData);
        //检查是否需要锁定拆分结果分录
        this.checkLockResultEntry(newSplitRowData, mainEntryKey);

        //当前拆分维度
        Map<String, String> currentSplitDimKeys = getOrCacheCurrentSplitDimKeys(null);
        Map<String, String> currentFocusDimKeys = getOrCacheCurrentFocusDimKeys(null);

        // Passing the maps back to the getOrCache methods stores the new split and focus
        // dimensions for this main entry.
        currentSplitDimKeys.put(mainEntryKey, newSplitRowData.getCurrentSplitDim());
        currentFocusDimKeys.put(mainEntryKey, newSplitRowData.getCurrentFocusSplitDim());

        this.getOrCacheCurrentSplitDimKeys(currentSplitDimKeys);
        this.getOrCacheCurrentFocusDimKeys(currentFocusDimKeys);
        // Menu items for new rows are refreshed last, once the dimension caches are stored.
        changeNewRowItemShow(mainEntryKey);
    }

    /**
     * 子行全部由新增行组成时不展示
     */
    @Override
    protected boolean childRowCanShow(Map<String, BigDecimal> bizData, EntryTemplateConfig templateConfig,
                                      String entryKey, Set<Long> matchRowIds) {

        boolean result = super.childRowCanShow(bizData, templateConfig, entryKey, matchRowIds);
        if (result) {
            //当前行是否全由新增行组成
            Map<Long, NewRowInfo> newRowIds = getOrCacheAllNewRowInfo(null);
            // containsAll on an empty matchRowIds is true, so a row that matched nothing is hidden
            // as well.
            result = !newRowIds.keySet().containsAll(matchRowIds);
        }
        return result;
    }

    /**
     * 初始化新增数据到缓存，用于树展示刷新时使用
     *
     * @param beginIndex          开始序号
     * @param newRowIds           第一层拆分行中含有的新增行id
     * @param allRowData          所有数据行
     * @param billEntityData      缓存对象
     * @param templateConfig      当前拆分分录对应的分录模板配置信息对象
     * @param modelCacheHelper    缓存实体
     * @param currentSplitDim     需要展开的拆分维度
     * @return 初始化的新增行数
     */
    private int initNewRowToCache(int beginIndex, Set<Long> newRowIds, List<Object[]> allRowData, ApplyBillEntityData billEntityData, EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper, String currentSplitDim) {
        // View ids are keyed by dimension number and read once for all new rows.
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        int count = 0;
        for (Object[] rowData : allRowData) {
            //按照allRowData的顺序添加
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            // remove() takes the id out of the caller's set, so ids left after this loop have no
            // row data. Matched rows are placed in allRowData order, and the leftovers after them
            // in set order.
            if (newRowIds.remove(rowId)) {
                //将新增行放在其所属的第一层拆分行下面
                initOneRowToCahce(templateConfig, rowData, null, beginIndex, viewIds, modelCacheHelper, rowId, currentSplitDim, billEntityData);
                beginIndex++;
                count++;
            }
        }

        // Leftover ids are placed from the dimension member ids in NewRowInfo. An id with no info
        // or no member ids is skipped and not counted.
        if (newRowIds.size() > 0) {
            Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
            for (Long rowId : newRowIds) {
                NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
                if (newRowInfo != null && newRowInfo.getRowDimMembIds() != null) {
                    //将新增行放在其所属的第一层拆分行下面
                    initOneRowToCahce(templateConfig, null, newRowInfo.getRowDimMembIds(), beginIndex, viewIds, modelCacheHelper, rowId, currentSplitDim, billEntityData);
                    beginIndex++;
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 初始化新的行数据，以用于展开该行时使用
     *
     * @param templateConfig 当前拆分分录对应的分录模板配置信息对象
     * @param rowData        当前要替换的行数据
     * @param rowDimMembIds  当前要替换的行维度成员id
     * @param beginIndex     当前行号
     * @param viewIds        缓存对象
     * @param modelCacheHelper 缓存实例
     * @param rowId             当前要替换的行rowId
     * @param currentSplitDim 需要展开的拆分维度
     * @param billEntityData 缓存对象
     */
    private void initOneRowToCahce(EntryTemplateConfig templateConfig, Object[] rowData, Map<String, Long> rowDimMembIds,
                                   int beginIndex, Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper, Long rowId, String currentSplitDim, ApplyBillEntityData billEntityData) {

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Long membId = 0L;
        for (String dimColKey : templateConfig.getDimKeysList()) {
            if (rowData != null) {
                membId = (Long) rowData[columnIndex.get(dimColKey)];
            } else if (rowDimMembIds != null) {
                membId = rowDimMembIds.get(dimColKey);
            }
            // The member is resolved in the view of its own dimension. The member id is reused
            // from the previous column when neither source holds one.
            String dimNum = templateConfig.selectColumnMapDimNum().get(dimColKey);
            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), membId);
            this.setData(billEntityData, beginIndex, null, dimColKey, member);
        }

        Map<String, BigDecimal> bizData = new HashMap<>(16);
        Object aggVal = null;
        for (String aggKey : templateConfig.getAggKeys()) {
            if (rowData != null) {
                aggVal = rowData[columnIndex.get(aggKey)];
            }
            // Null or non-decimal values become zero. When rowData is null, every aggregate column
            // is zero.
            if (aggVal instanceof BigDecimal) {
                bizData.put(aggKey, (BigDecimal) aggVal);
            } else {
                bizData.put(aggKey, getZero());
            }
        }

        // The row id is registered at this position before the other values are computed for it.
        billEntityData.addRowId(beginIndex, rowId);
        //取值、计算
        this.setOtherData(null, bizData, columnIndex,
                rowData, templateConfig.selectColumnMapDimNum().keySet(), beginIndex, beginIndex, billEntityData);
        // add(int, E) inserts and shifts later flags down. It does not overwrite the flag at
        // beginIndex.
        billEntityData.getRowChanged().add(beginIndex, false);

        //新增行的拆分维度单元格设为第二层级
        EntityCellBaseData currentSplitDimCellData = billEntityData.getCellBaseData(beginIndex, currentSplitDim);
        if (currentSplitDimCellData != null) {
            // The split dimension cell of a new row is always shown at level 2, under its
            // first-level split row.
            currentSplitDimCellData.setLevel(2);
        }
    }


    /**
     * 拆分申报不标记非关注维度单元格
     */
    @Override
    protected boolean signNotFocusDimCell() {
        return false;
    }

    //-------------------------------------------  拆分申报重写相关ui响应方法  结束  ---------------------------------------------------------------------------------------------------------------


    //-------------------------------------------    拆分申报单计算代码   开始  --------------   --------------   --------------

    /**
     * 拆分申报-获取要展示的第一层拆分行的维度成员编码 </br>
     * 获取当前树节点next拆分代表的真实的维度成员编码
     *
     * @param newSplitRowData  当前拆分数据行
     * @param entryRowEntity   当前拆分分录行数据
     * @param currenSplitrowId 当前拆分数据行ID
     * @param splitEntryKey    当前拆分的分录ID
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.String>>
     */
    private List<Map<String, String>> getToShowFirstSplitRowMembNums(SplitRowData newSplitRowData, DynamicObject entryRowEntity,
                                                                     Long currenSplitrowId, String splitEntryKey) {

        EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
        String mainEntryKey = getMainEntryKey(splitEntryKey);
        EntryTemplateConfig mainEntryTempConfig = getTempConfig(mainEntryKey);
        DetailMembBillData detailMembBillData = getSourceData(mainEntryKey);

        // No previous split dimension means this is the first expansion. Later expansions read the
        // rows already split on the previous dimension.
        String preSplitDim = newSplitRowData.getPreSplitDim(newSplitRowData.getCurrentFocusSplitDim());

        List<Map<String, String>> rowsMembNums = new ArrayList<>(16);

        if (preSplitDim == null) {
            //第一次展开
            Map<String, String> membNumList = getDimMembNumList(currenSplitrowId, splitEntryKey, entryRowEntity, splitEntryConfig.getDimKeysList());
            // Split-entry keys become main-entry keys. replace() swaps every "s_" in the key for
            // "h_", so "s_x" becomes "h_x".
            Map<String, String> membNumListToMain = membNumList.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().replace("s_", "h_"), e -> e.getValue()));
            rowsMembNums.add(membNumListToMain);
        } else {
            //第n次展开，从计算后数据中获取当前维度全部成员值
            Map<Long, SplitedDataInfo> toSplitRowDataOnDim = (Map) newSplitRowData.getSplitedRows().get(preSplitDim);

            List<Object[]> allRowData = detailMembBillData.getAllRowData();

            Set<String> splitKeys = mainEntryTempConfig.getSplitSubKeyMap().keySet();

            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            for (Object[] rowData : allRowData) {
                Long rowID = ApplyBillAggHelper.getInstance().getRowId(rowData);
                //过滤拆分数据未变化且由零值带出的行
                SplitedDataInfo splitedDataInfo = toSplitRowDataOnDim.get(rowID);
                // A row is dropped only when its split data is unchanged and it was also carried
                // in by a zero value. Rows missing from the split map are dropped too, and so are
                // new rows.
                if (splitedDataInfo != null && !(noChangeSplitData(splitedDataInfo, splitKeys) && splitedDataInfo.isPastByZero())) {
                    //过滤新增行
                    if (!isNewRow(rowID)) {
                        Map<String, String> rowMembNums = new HashMap<>();
                        selectRowDimMembInfo(rowMembNums, null, rowData, mainEntryTempConfig, modelCacheHelper);
                        rowsMembNums.add(rowMembNums);
                    }
                }
            }
        }
        return rowsMembNums;
    }
    //-------------------------------------------    拆分申报单计算代码   结束   --------------   --------------   --------------
}
