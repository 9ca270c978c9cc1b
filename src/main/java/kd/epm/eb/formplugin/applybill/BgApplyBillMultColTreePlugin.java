/*
 * Shows the grids of an apply bill as expandable trees over several dimension columns, where each
 * grid row stands for one combination of dimension members and parent rows display totals computed
 * from detail rows. Two caches are kept for each main entry: a DetailMembBillData holding the raw
 * detail rows keyed by the comma-joined member ids, and an ApplyBillEntityNodeData holding a stack
 * of drill-down views plus the breadcrumb path. Both caches live in the fields and are written to
 * the page cache as base64 after each change, because later requests rebuild them lazily from
 * there. Clicks on "+"/"-" text cells expand or collapse children in the current view, while a
 * click on another dimension column opens a new view. Cell edits update the detail rows first and
 * then recompute the ancestor totals. Saving inserts or updates database rows and builds audit
 * records from the same caches.
 */
package kd.epm.eb.formplugin.applybill;

import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillPathNodeHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowIndexInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.ViewDataWayEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgStatisticsDataExportPlugin;

/**
 * 填报制单后的后继变动
 *
 * 处理多列树结构的数据
 * 多列（实体）树结构的申请单基类
 */
public class BgApplyBillMultColTreePlugin  extends BgApplyBillBasePlugin {

    /**
     * Per main entry key, the drill-down view stack and path for that grid. It is null until
     * fillEntryData or the first cache read, and it is refilled from the page-cache key
     * "ApplyBillEntityNodeData_" plus the entry key whenever an entry is missing.
     */
    protected Map<String/*entryId*/, ApplyBillEntityNodeData> allNodeEntryData =null;
    /**
     * Per main entry key, the detail rows and their status index, used as the source for every
     * total. It is mirrored in the page cache under "DetailRowBillData_" plus the entry key and
     * reloaded lazily by getOrCacheDetailData.
     */
    protected Map<String/*entryId*/,DetailMembBillData> allDetailData = null;

    /**
     * 前缀标识
      */
    private static final String LEVELCOLUMNPREKEY = "h_level_";

    //---------------------------------------- start 汇总制单  ---------------------------------------

    /**
     * 汇总、汇总审核、拆分制单时 维度列变动后同步对应的维度名称文本列
     * @param e
     */
    protected void dealDimColumnChange4CollectBill(PropertyChangedArgs e) {
        // Runs only for collect, collect-audit and split bills, and only for base-data properties
        // whose key starts with "h_" and is one of the entry's dimension keys. It copies the newly
        // chosen member's name into the companion "<key>_text" column of the same row, or clears
        // that text when the member is cleared. Only the first entry of the change set is read, so
        // a batch change updates the text of the first changed row only.
        String itemKey = e.getProperty().getName();
        if((isCollectBill() || isCollectAuditBill() || isSplitBill())){
            if(e.getProperty() instanceof BasedataProp){
                if(itemKey.startsWith("h_")){
                    String entityKey = e.getProperty().getParent().getName();

                    EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
                    if(entryTemplateConfig.getDimKeysList().contains(itemKey)){
                        int rowIndex = e.getChangeSet()[0].getRowIndex();

                        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

                        String refKey = itemKey + "_text";
                        Object refNameText = getModel().getValue(refKey, rowIndex);
                        // Clearing happens only when the text is not already empty, so an empty
                        // text column is not written again; a non-null member always overwrites
                        // the text with its name.
                        if(newValue == null && !StringUtils.isEmpty((String) refNameText)){
                            getModel().setValue(refKey,null,rowIndex);
                        }else if(newValue != null){
                            getModel().setValue(refKey,newValue.getString("name"),rowIndex);
                        }
                    }
                }
            }
        }
    }

    protected void dealDimTextColumnChange(PropertyChangedArgs e) {
        // The reverse of dealDimColumnChange4CollectBill for the same bill types: when a
        // "<key>_text" column is emptied, the matching dimension column is cleared as well, so the
        // text and the member stay in step. A non-empty text is left alone and does not look up a
        // member.
        String itemKey = e.getProperty().getName();
        if((isCollectBill() || isCollectAuditBill() || isSplitBill())){
            if(itemKey.endsWith("_text")){
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if(StringUtils.isEmpty(newValue)){
                    // Reject-status text columns also end in "_text" but have no dimension column
                    // behind them, so they must be skipped here.
                    if(itemKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)){
                        return; //驳回原因不处理
                    }
                    // For example "h_dept_text" becomes "h_dept"; replace removes every occurrence
                    // of "_text", so a key must contain it only once at the end.
                    String refDimKey = itemKey.replace("_text","");
                    Object dimMemb = getModel().getValue(refDimKey, rowIndex);
                    if(dimMemb!=null){
                        getModel().setValue(refDimKey,null,rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 最近一次选择的归集组织
     * @param orgId
     * @return
     */
    protected Long getOrCacheLastCollectOrg(Long orgId){
        // One method both reads and writes the page-cache entry "LastCollectOrg": a null argument
        // returns the stored id, or null if nothing was ever stored, and a non-null argument
        // stores it and returns it unchanged. saveBillData reads it to tell whether the collect
        // org changed since it was last stored.
        if(orgId==null){
            String lastCollectOrg = getPageCache().get("LastCollectOrg");
            if(lastCollectOrg!=null){
                orgId = Long.valueOf(lastCollectOrg);
            }
        } else {
            getPageCache().put("LastCollectOrg",orgId.toString());
        }
        return orgId;
    }

    @Override
    protected void dealModifColumnCellChange(String entityKey,Object newValue,Object oldValue,Long currentRowId,String columnKey,int rowIndex){
        // Kept because oldValue is reassigned below, while the extension hook at the end must
        // still receive the value the user actually replaced.
        Object oldValueCopy = oldValue;
        // The edited row is looked up by its id in the current node, because page row indexes and
        // cache row indexes differ once children are expanded or collapsed.
        ApplyBillEntityNodeData billEntityNodeData = getOrCacheBillEntityNodeData(entityKey,null);
        ApplyBillEntityData billEntityData = billEntityNodeData.getCurrentNodeData();

        int currentRowIndexOfCacheEntry = billEntityData.getRowIndexByRowId(currentRowId);
        //查找缓存数据
        DetailMembBillData detailMembBillData = getOrCacheDetailData(entityKey,null);
        //区分行是否是明细行 当当前所有维度为叶子维度时 判定为明细行
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        //按维度成员id组合查找行是否存在
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = getViewIds();
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        // Writes the new value into the node cache and flags the row changed before the member key
        // is built, so the loop below reads the current cells of the row.
        cacheEntityCellChange(billEntityData,currentRowId,newValue,columnKey);
        // A row counts as detail only when no dimension member of the row is a non-leaf; a member
        // that cannot be found is treated as a leaf.
        boolean isDetail = true;
        for(String key : tempConfig.getDimKeysList()){
            EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(currentRowIndexOfCacheEntry, key);
            String dimNum = columnMapDimNum.get(key);
            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), cellBaseData.getId());
            if(member!=null && !member.isLeaf()){
                isDetail = false;
            }
            sb.append(cellBaseData.getId()).append(',');
        }
        // Drops the trailing comma, so member ids 11 and 22 give the key "11,22", the same form
        // used as a key in getDetailRowStatus.
        sb.deleteCharAt(sb.length() - 1);

        //查找是否需要创建新行
        RowDataStatus rowDataStatus = detailMembBillData.getDetailRowStatus().get(sb.toString());
        Map<String/*key*/, Integer/*index*/> columnIndexMap = tempConfig.getColumnIndex();
        Set<String> aggKeys = tempConfig.getAggKeys();
        Integer index = columnIndexMap.get(columnKey);
        // No detail row exists yet for this combination, so a new one is built. Its length is
        // copied from the first stored detail row, which therefore must exist. Dimension columns
        // take the member ids; other columns copy the node cells, except aggregate columns, which
        // start null so the row holds only what this edit adds.
        if(rowDataStatus == null){
            //如果找不到行 创建行
            Object[]  rows = new Object[((Object[])detailMembBillData.getAllRowData().get(0)).length];
            //填充维度信息
            for(String key : billEntityData.getBaseDataKeys()) {
                Integer columnIndex = columnIndexMap.get(key);
                rows[columnIndex] = billEntityData.getCellBaseData(currentRowIndexOfCacheEntry, key).getId();
            }
            for(String key : billEntityData.getOtherDataKeys()) {
                Integer columnIndex = columnIndexMap.get(key);
                rows[columnIndex] = billEntityData.getCellOtherData(currentRowIndexOfCacheEntry,key);
                if(aggKeys.contains(key)){
                    rows[columnIndex] = null;
                }
            }

            // An edit of a total on a row with no detail row stores only the difference. For
            // example a parent showing 100 changed to 130 stores 30, so summing the detail rows
            // gives 130 again. A null old value counts as zero, and oldValue is then reset to zero
            // so the recorded starting value of this new row is zero.
            if(aggKeys.contains(columnKey)){//当前度量修改
                if(oldValue == null){
                    oldValue = getZero();
                }
                BigDecimal subData = ((BigDecimal) newValue).subtract(((BigDecimal) oldValue));
                rows[index] = subData;
                oldValue = getZero();
            }

            // The new detail row reuses the node row id, so cache rows, grid rows and detail rows
            // of this combination share one id.
            addNewRow(rows,billEntityData.getRowIbByIndex(currentRowIndexOfCacheEntry),isDetail,detailMembBillData,sb.toString());
        } else {
            //数据和界面单元格同步变动
            Object[] rows = (Object[]) detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
            if(aggKeys.contains(columnKey)){//当前度量修改
                Object oldSubData = rows[index];
                // A detail row stores the typed value itself. A non-detail row keeps a running
                // difference: stored 30, old display 130, new 150 gives 20 + 30 = 50. oldValue
                // then becomes the previously stored value, so the recorded starting value matches
                // the detail row rather than the displayed total.
                if(rowDataStatus.isDetail()){
                    rows[index] = newValue;
                }else {
                    //非明细时 直接计算新的值=newValue + （oldSubData - oldValue）
                    BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal)oldValue);
                    if(oldSubData == null){
                        rows[index] = subData;
                    }else {
                        rows[index] = subData.add(((BigDecimal) oldSubData));
                    }
                }
                oldValue = oldSubData;
            }else {
                rows[index] = newValue;
            }
        }
        //处理cell缓存原始初始值
        recordColumnInitData(entityKey,currentRowId,oldValue,columnKey);
        //重算并更新汇总数据到前端
        if(aggKeys.contains(columnKey)){
            // Only aggregate columns change totals, so only they trigger the upward recalculation
            // of the parent rows above the edited page row.
            updateAggDataToForm(entityKey, Collections.singleton(columnKey),null,rowIndex,false);
        }

        dealOthModifColumnCellChange(entityKey, newValue, oldValueCopy, currentRowId, columnKey, rowIndex);

        //更新变更的detail缓存数据
        getOrCacheDetailData(entityKey,detailMembBillData);
        //同步更新到node data
        getOrCacheBillEntityNodeData(entityKey,billEntityNodeData);
    }

    /**
     * Appends a detail row and registers it under its member-id key. A null row id is replaced by
     * a new global id. The status stores the list size taken before the append, so its index
     * points at the row added on the last line. Slot 0 of the array holds the row id and slot 3
     * holds the row type, new detail or new non-detail.
     */
    public void addNewRow(Object[] newRow,Long rowId,boolean isDetail,DetailMembBillData sourceData,String membIdStrs){
        if(rowId == null){
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        newRow[0] = rowId;

        newRow[3] = isDetail ? EntityRowDataType.NEW_DETAIL.getNumber() : EntityRowDataType.NEW_NOTDETAIL.getNumber();
        RowDataStatus rowDataStatus = new RowDataStatus(isDetail,sourceData.getAllRowData().size(), true);

        sourceData.getDetailRowStatus().put(membIdStrs,rowDataStatus);
        sourceData.getAllRowData().add(newRow);
    }

    /**
     * Extension point called after each edit of a changeable column, with the old value as the
     * user saw it; the default does nothing.
     */
    protected void dealOthModifColumnCellChange(String entityKey,Object newValue,Object oldValue,Long currentRowId,String columnKey,int rowIndex){
        //留给子类扩展
    }
    //---------------------------------------  end 汇总制单   ----------------------------------------

    //----------------------------------------  常用 start ------------------------------------------

    /**
     * 数据保存到 olap
     */
    @Override
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        // Attaches every entry's detail data to the save arguments before the audit data is
        // written, so the save code downstream reads the same rows the grid totals were built
        // from.
        eventArgs.setAllEntitySourceData(getAllSourceData());
        //保存所有模板更改信息
        saveAuditDataToOlap(eventArgs);
    }

    @Override
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        // After the base save, the change caches are cleared; then either the grid is fully
        // reloaded, which saveBillData asks for when new rows were inserted, or only cancelled new
        // rows are deleted and all change flags are reset.
        super.afterSaveData(eventArgs);

        //1、清除缓存
        cleanChangeCache();
        //2、需要时刷新页面
        if(eventArgs.isReloadPage()){
            reloadEntityData();
            showMemberInfo();
        }else{
            //3 存在部分错误数据 清除部分错误行
            delErrorRow(eventArgs.getToDelRowIndexs());
            //4 清除缓存数据
            setAllEntityNoChange();
        }
    }

    /**
     * Deletes, per entry, the page rows that selectNewRowInfo marked as cancelled new rows;
     * entries with a null or empty list are left alone.
     */
    private void delErrorRow(Map<String,List<Integer>> toDelRowIndexs) {
        if(toDelRowIndexs!=null){
            toDelRowIndexs.forEach((entityKey,rowIndex)->{
                if(rowIndex!=null && rowIndex.size()>0){
                    int [] indexs = new int[rowIndex.size()];
                    for(int i = 0;i<rowIndex.size();i++){
                        indexs[i] = rowIndex.get(i);
                    }
                    getModel().deleteEntryRows(entityKey,indexs);
                }
            });
        }
    }

    /**
     * Makes every view of every entry agree after a save. For each entry, changed rows of the
     * current view are copied into each other view and that view's totals are recomputed; then the
     * changed flags are cleared in all views, the newEdit flag of every detail row status is
     * reset, and both caches are written back to the page cache.
     */
    private void setAllEntityNoChange() {

        Map<String/*entryId*/, ApplyBillEntityNodeData> billEntityNodeData = getAllBillEntityNodeData();
        billEntityNodeData.forEach((entryKey,entityNodeData) ->{

            //先遍历更新汇总数据部分
            ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
            // An entry without a current view has nothing to sync and is skipped.
            if(currentNodeData == null){
                return;
            }
            for(ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()){
                // Identity comparison: the current view is the source of the copy and must not be
                // synced onto itself.
                if(currentNodeData == nodeData){
                    continue;
                }
                // A null id set means the changed row ids are not collected here; only the copied
                // values and the flags matter.
                boolean hasChangeRow = syncChangeOnNodeData(currentNodeData,nodeData,null);
                if(hasChangeRow){
                    updateNowEntryAggData(entryKey,nodeData);
                }

                for(int i =0;i<nodeData.getRowChanged().size();i++){
                    nodeData.setRowChanged(i,false);
                }
            }
            for(int i =0;i<currentNodeData.getRowChanged().size();i++){
                currentNodeData.setRowChanged(i,false);
            }

        });

        //设置源数据
        Map<String/*entryId*/, DetailMembBillData> entrySourceData = getAllSourceData();
        entrySourceData.values().forEach(sourceData ->
        { sourceData.getDetailRowStatus().forEach((k,status)-> status.setNewEdit(false)); } );

        //更新全部缓存数据
        cacheAllSourceData();
        //更新全部node缓存
        cacheAllBillEntityNodeData(false);
    }


    /**
     * 单元格点击 处理 打开维度行
     * @param cellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only dimension text columns react, and reject-status columns are excluded by
        // isDimTextCol. New rows open a member picker; existing rows either drill into another
        // dimension or expand and collapse within the current one.
        super.cellClick(cellClickEvent);

        String columnKey =  cellClickEvent.getFieldKey();
        if(isDimTextCol(columnKey)){
            int rowIndex = cellClickEvent.getRow();
            EntryGrid source = (EntryGrid) cellClickEvent.getSource();
            String entityKey = source.getEntryKey();

            //新增行
            DynamicObject rowObj = getModel().getEntryRowEntity(entityKey, rowIndex);
            if(rowObj == null){
                return;
            }
            // A row that is not saved yet has no tree state, so the click opens single-select
            // member selection, guarded by the beforeOpenF7Form hook.
            if(isNewRow(rowObj)){
                if(beforeOpenF7Form(rowObj,columnKey,entityKey,rowIndex)){
                    openF7Form(columnKey,entityKey,rowIndex);
                }
                return;
            }

            //检验单元格是否有值 有值时 展开
            Object value = getModel().getValue(columnKey, rowIndex);
            // Only string text drives the tree actions, because the first character ("+" or "-")
            // encodes the group state.
            if(value == null || !(value instanceof String)){
                return;
            }

            String showName = (String) value;
            showName = showName.trim();
            // Turns the text column key into its dimension column key, for example "h_dept_text"
            // into "h_dept"; replaceAll treats "_text" as a pattern, which here matches literally.
            columnKey = columnKey.replaceAll("_text","");
            ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey,null);
            String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
            // A click on a dimension column other than the one the current view was built on opens
            // a new drill view rooted at this row, when the dealDeffDimCellClick hook allows it;
            // the examine colouring is redone afterwards in either case.
            if(!columnKey.equals(currentDimColumnKey)){
                if(dealDeffDimCellClick()){  //不是同节点维度 创建临时实体
                    createNewNode(rowIndex,columnKey,entityKey,false);
                }
                examineCheckMarkerColor();
            } else {
                //如果是同节点维度 判定展开/折叠
                setNeedDealPropchange(false);
                if(showName.startsWith("+")){
                    openChildRow(rowIndex, columnKey, entityKey, false);
                    // 标注颜色
                    examineCheckMarkerColor();
                }else if(showName.startsWith("-")){
                    closeChildRow(rowIndex,columnKey,entityKey);
                }
                setNeedDealPropchange(true);

                // Refreshes the breadcrumb for the clicked row, passing the same index twice and
                // isUp false, so the last path node is renamed or a new one is appended.
                upNodePathShow4CellClick(rowIndex,rowIndex,columnKey,entityKey,false);
                getOrCacheBillEntityNodeData(entityKey,entityNodeData);
            }
        }
    }

    /**
     * Wraps the colour reset and recolouring so that a failure only logs the error and shows a
     * notification, and does not abort the expand or drill that triggered it.
     */
    private void examineCheckMarkerColor() {
        try {
            // 点击展开下级时，将之前标记颜色的行变回正常颜色
            restoreCellColor();

            // 标注颜色
            examineRemark();
        }catch (Exception e){
            log.error("examine remark color error:",e);
            getView().showErrorNotification(ResManager.loadKDString("勾稽检查标记颜色失败。","ReportPreparationListPlugin_45",
                    "epm-eb-formplugin"));
        }

    }

    /**
     * 将之前标记颜色的行变回正常颜色
     */
    private void restoreCellColor() {
        // Undoes the previous examine colouring by painting every recorded cell white. The list
        // comes from the page-cache entry "changeColorMapList" written by
        // updateCellColorByExamineCheckResult; its row keys come back as strings after the JSON
        // round trip, hence the parseInt.
        String changeColorMapStr = this.getView().getPageCache().get("changeColorMapList");
        if (changeColorMapStr==null) {
            return;
        }
        List<Map<String, Map<String, List<String>>>> changeColorMapList = (List<Map<String, Map<String, List<String>>>>)SerializationUtils.fromJsonString(changeColorMapStr, ArrayList.class);
        ArrayList<CellStyle> csList = new ArrayList<>();
        for (Map<String, Map<String, List<String>>> changeColorMap : changeColorMapList) {
            for(Map.Entry<String, Map<String, List<String>>> entry : changeColorMap.entrySet()) {
                AbstractGrid grid = (AbstractGrid)this.getView().getControl(entry.getKey());

                for(Map.Entry<String, List<String>> rowColEntry : entry.getValue().entrySet()) {
                    for(String rowkey : rowColEntry.getValue()) {
                        // A single CellStyle is sent per setCellStyle call; the list is cleared
                        // and reused each time.
                        csList.clear();
                        CellStyle cs = new CellStyle();
                        cs.setBackColor("#ffffff");
                        cs.setFieldKey(rowkey);
                        cs.setRow(Integer.parseInt(rowColEntry.getKey()));
                        csList.add(cs);
                        grid.setCellStyle(csList);
                    }
                }
            }

        }
    }

    /**
     * 将勾稽检查结果应用到分录背景颜色
     */
    private void examineRemark() {
        // Without a saved bill id, null or 0, there are no check reports to apply.
        Long billId = this.getBillId();
        if(billId==null || billId == 0) {
            return;
        }


        // Reports are fetched for this bill only, and the colour for each examine number is looked
        // up against the current model.
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListNew(Collections.singletonList(this.getBillId()));

        if(examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }

        Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers,this.getModelId());
        updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

    @Override
    public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String, String> examineNoPassSignColor) {
        // Paints the cells of failed examine checks and remembers them. Reports marked NoExamine
        // or Pass are skipped. Each failing member group is mapped to entry, row and column by
        // obtainDimensionMember, painted, and added to a list. The list, empty or not, is stored
        // in the page cache so restoreCellColor can reset exactly these cells next time. No colour
        // map, or no reports, leaves the stored list unchanged.
        if(examineCheckReportV1List==null || examineCheckReportV1List.isEmpty() || 0 == examineNoPassSignColor.size()) {
            return;
        }

        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        List<Map<String, Map<Integer, Set<String>>>> changeColorMapList = new ArrayList<>(16);
        for(ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            if(examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine || examineCheckReportV1.getExamineCheckResultEnum()==ExamineCheckResultEnum.Pass) {
                continue;
            }
            List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
            for(ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                if(noPassMemberGroup.getDimNums()==null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
                    continue;
                }
                // 通过维度找到对应多列维度对象的分录和行
                Map<String, Map<Integer, Set<String>>> changeColorMap = obtainDimensionMember(entryInfoFromFormParam, noPassMemberGroup);
                if(changeColorMap.isEmpty()) {
                    continue;
                }
                updateCellColorByPosition(changeColorMap, examineNoPassSignColor, examineCheckReportV1);

                changeColorMapList.add(changeColorMap);
            }
        }

        // 将变颜色的单元格缓存起来，在点击展开下级的时候，先将这些行回复正常
        final String strChangeColorMapList = SerializationUtils.toJsonString(changeColorMapList);
        getView().getPageCache().put("changeColorMapList",strChangeColorMapList);
    }


    /**
     * 根据分录及行标识更新颜色
     */
    private void updateCellColorByPosition(Map<String, Map<Integer, Set<String>>> changeColorMap, Map<String, String> examineNoPassSignColor, ExamineCheckReportV1 examineCheckReportV1) {
        //将不通过，根据标注的颜色标注出来
        String backColor = examineNoPassSignColor.get(examineCheckReportV1.getExamineNumber());
        ArrayList<CellStyle> csList = new ArrayList<>();
        for(Map.Entry<String, Map<Integer, Set<String>>> entry : changeColorMap.entrySet()) {
            AbstractGrid grid = (AbstractGrid)this.getView().getControl(entry.getKey());

            for(Map.Entry<Integer, Set<String>> rowColEntry : entry.getValue().entrySet()) {
                for(String rowkey : rowColEntry.getValue()) {
                    csList.clear();
                    CellStyle cs = new CellStyle();
                    cs.setBackColor(backColor);
                    cs.setFieldKey(rowkey);
                    cs.setRow(rowColEntry.getKey());
                    csList.add(cs);
                    grid.setCellStyle(csList);
                }
            }
        }
    }


//---------------------------------------  常用 end  -------------------------------------------

	@Override
	/**
	 * @description 获取需要单元格变色的成员:<单元格元数据-单元格位置-是否变色>
	 **/
	protected Map<String,Map<Integer,Set<String>>> obtainDimensionMember(BgApplyENtryInfo templateIndex,
			ExamineCheckMemGroup examineCheckMemGroup) {
		// For every main grid with rows (business sub-entries skipped), it finds the cells a
		// failing examine member group refers to. Rows are described by their dimension members,
		// and measure columns by the members behind each column. The group is used only when its
		// dimension set covers every dimension the grid uses, including hidden ones. Each member
		// key then picks the first row whose members are all in the key and the first column whose
		// members are all in the key.
		getBillType();
		Map<String, EntryTemplateConfig> entryTemplateConfig = templateIndex.getEntryTemplateConfig();
		Long bizCtrlRangeId = getBizCtrlRangeId();
		Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
		Map<String,Map<Integer,Set<String>>> changeColorMap = new HashMap<>(16);
		for (Map.Entry<String,EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			EntryGrid control = (EntryGrid) getView().getControl(entityKey);
			DynamicObject[] entryData = control.getEntryData().getDataEntitys();
			//分页录入没有数据
			if (entityKey.startsWith("bizentryentity") || entryData == null || entryData.length == 0) {
				continue;
			}
			List<BaseColumn> measureCols = new ArrayList<BaseColumn>(16);
			List<BaseColumn> dimensionCols = new ArrayList<BaseColumn>(16);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// Text companion columns are dropped so that only real dimension and measure columns
			// are classified.
			List<BaseColumn> columns = entryColumns.stream().filter(col -> !col.getKey().endsWith("_text")).collect(Collectors.toList());
			for(BaseColumn column : columns){
				if(column.getType() == ColumnEnum.RowDimension || column.getType() == ColumnEnum.RelationDimension){
					dimensionCols.add(column);
				}else if(column.getType() == ColumnEnum.DimensionData){
					measureCols.add(column);
				}
			}
			entryConfig.getColumnIndex();
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, Long.valueOf(entryConfig.getDatasetId()), modelCacheHelper, true);
			Map<Integer,Map<String,String>> allRowDimMembers = new HashMap<Integer,Map<String,String>>(16);
			for(int i = 0; i < entryData.length; i++){
				DynamicObject rowObj = (DynamicObject)getModel().getEntryRowEntity(entityKey,i);
				Map<String,String> rowMemMap = new HashMap<>(16);
				for (BaseColumn column : dimensionCols) {
					String dimNumber = null;
					// Only a RowDimensionColumn supplies a dimension number; other dimension
					// columns keep null, which is then passed to the member lookup and used as the
					// map key.
					if (column instanceof RowDimensionColumn) {
						RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) column;
						dimNumber = rowDimensionColumn.getDimNumber();
					}
					Object dimValue = rowObj.get(column.getKey());
					// The cast requires every dimension cell of the row to hold a member object;
					// the member number is recorded only when the model cache finds the member.
					long memberId = (Long) ((DynamicObject) dimValue).getPkValue();
					Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memberId);
					if(member != null){
						rowMemMap.put(dimNumber, member.getNumber());
					}
				}
				allRowDimMembers.put(i,rowMemMap);
			}
			Map<String,String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers,dimGroups);
			allRowDimMembers.values().forEach(memberMap -> BgApplyBillUtils.getInstance().mergeMap(memberMap,dimGroups));
			allColDimMembers.values().forEach(memberMap -> BgApplyBillUtils.getInstance().mergeMap(memberMap,dimGroups));
			Set<String> dimNumberSet = new HashSet<>(Arrays.asList(examineCheckMemGroup.getDimNums()));
			// For example group dimensions {Entity, Account, Period} and grid dimensions {Entity,
			// Account} pass; a grid dimension missing from the group skips this entry entirely.
			boolean isContains = dimNumberSet.containsAll(dimGroups.keySet());
			if(isContains){
				HashMap<Integer,Set<String>> colorMap = new HashMap<>(16);
				for (String[] memberKey : examineCheckMemGroup.getMemberKeys()) {
					Integer index = null;
					String key = null;
					Set<String> memberSet = new HashSet<>(Arrays.asList(memberKey));
					for(Map.Entry<Integer,Map<String,String>> mapEntry : allRowDimMembers.entrySet()){
						// Only the first matching row is used: row members {E1, A1} match key [E1,
						// A1, P1], and any later row with the same members is not coloured.
						if (memberSet.containsAll(mapEntry.getValue().values())) {
							index = mapEntry.getKey();
							break;
						}
					}
					if(index != null){
						for(Map.Entry<String,Map<String,String>> colMapEntry : allColDimMembers.entrySet()){
							if (memberSet.containsAll(colMapEntry.getValue().values())) {
								key = colMapEntry.getKey();
								break;
							}
						}
						// A row match without a matching measure column colours nothing for that
						// key.
						if (key == null) {
							continue;
						}
						colorMap.computeIfAbsent(index, idx -> new HashSet<>(16)).add(key);
					}
				}
				if(!colorMap.isEmpty()) {
					// Empty maps are left out so callers can skip entries with nothing to paint.
					changeColorMap.put(entityKey,colorMap); // 只有非空才记录
				}
			}
		}
		return changeColorMap;
	}

	/**
	 * @description 是否处理维度成员单元格点击
	 **/
	protected boolean dealDeffDimCellClick(){
		// Extension point deciding whether a click on another dimension column opens a new drill
		// view; true by default.
		return true;
	}

	protected boolean isDimTextCol(String columnKey) {
		// Every "_text" column counts as a dimension text column except the reject-status text
		// column.
		return columnKey.endsWith("_text") && !columnKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS) ;
	}

	protected void upNodePathShow4CellClick(int currentIndex, int preIndex, String columnKey, String entityKey, boolean isUp) {
		// Updates the breadcrumb list after a drill (isUp true) or an expand (isUp false) and
		// redraws it. The clicked member's name comes from the current view, and the last path
		// node decides whether a node is appended or the last one renamed.
		ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
		long rowId = (long)getModel().getEntryRowEntity(entityKey,currentIndex).getLong("id");
		ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();

		int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
		EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, columnKey);
		List<EntityPathNode> nodes = entityNodeData.getNodes();  // 级次目录
		EntityPathNode lastNode = nodes.get(nodes.size() - 1); // 当前级次目录
		boolean firstNode = nodes.size() == 1;

		// On the first row of a view that already has several path levels and ends in an init
		// node, an expand leaves the path as it is.
		if (currentIndex == 0 && lastNode.isInitNode() && nodes.size() > 1 && !isUp) {   // 首行且已有多级路径时不做下钻处理
			return;
		}

		// When drilling, the path first gets an entry for the dimension the previous view was
		// built on, unless the drill started from row 0 or the path has a single node, and then an
		// entry for the clicked member.
		if (isUp) {
			if(lastNode.isInitNode()){
				if(preIndex != 0  && !firstNode){
					EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex, lastNode.getRefDimColumnKey()); //上一级数据
					ApplyBillPathNodeHelper.addNewPathNode(false, lastNode.getPreNodeFocusRowId(), preBaseData.getName(), lastNode.getRefDimColumnKey(), nodes);
				}
			}else {
				if(preIndex != 0 && !firstNode){
					EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex, lastNode.getRefDimColumnKey()); //上一级数据
					lastNode.setNodeText(preBaseData.getName());
					lastNode.setPreNodeFocusRowId(rowId);
				}else {
					// A non-init last node is dropped when the drill starts from row 0 or the path
					// has one node, so the new node takes its place.
					nodes.remove(nodes.size() - 1);//清除最后一级路径
				}
			}
			ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
		}else {
			// When expanding, an init last node gets a new entry for the clicked member appended;
			// otherwise the existing last entry is renamed to the clicked member.
			if(lastNode.isInitNode()){
				ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
			}else {
				lastNode.setNodeText(cellBaseData.getName());
			}
		}
		updatePathShow(entityKey, nodes);
	}

	/**
	 * Opens a new drill view whose only top row is the clicked row, and expands it along the
	 * clicked dimension, either one level or fully when isOpenAll is true.
	 */
	private void createNewNode(int rowIndex, String columnKey, String entityKey, boolean isOpenAll){
		//先将之前分录数据采集, 需要判断该单元格是否可以下钻
		ApplyBillEntityNodeData entityData = getOrCacheBillEntityNodeData(entityKey, null);
		ApplyBillEntityData currentNodeData = entityData.getCurrentNodeData();
		IDataModel dataModel = getModel();
		DynamicObject rowObj = (DynamicObject) dataModel.getEntryRowEntity(entityKey, rowIndex);
		if (rowObj == null) {
			return;
		}
		Long rowId = rowObj.getLong("id");
		int currentRowIndexOfCacheEntry = currentNodeData.getRowIndexByRowId(rowObj.getLong("id")); //行id和cachedata中的index是对应的
		EntityCellBaseData clickCellData = currentNodeData.getCellBaseData(currentRowIndexOfCacheEntry, columnKey);
		// A leaf member, or a cell missing from the cache, cannot be drilled into, so nothing
		// changes.
		if (clickCellData == null || clickCellData.isLeaf()) {
			return;
		}
		// Records the ids of rows changed in the current view into the page cache before the grid
		// is rebuilt; no target view is given here.
		updateAllEntryModifiedData(entityKey, currentNodeData, null);
		int rowIndexOnCacheData = currentNodeData.getRowIndexByRowId(rowId);
		// Unsaved rows, with id null or 0, are taken out before the grid is cleared and appended
		// back at the end, so new input survives the switch of view.
		List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(entityKey);
		dataModel.deleteEntryData(entityKey);
		ApplyBillEntityData newNodeData = new ApplyBillEntityData();
		//插入单元格基础元数据
		for (String baseDataKey : currentNodeData.getBaseDataKeys()) {
			EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCacheData, baseDataKey);
			EntityCellBaseData cellBaseDataNew = cellBaseData.clone();
			cellBaseDataNew.setLevel(1);
			if (!cellBaseDataNew.isLeaf()) {  //下钻到非叶子节点，添加+号
				cellBaseDataNew.setOpened(false);
				cellBaseDataNew.setGroupStatus(CellGroupStatusEnum.CLOSE);
				rowObj.set(baseDataKey + "_text", "+"+cellBaseDataNew.getName());
			}else {
				rowObj.set(baseDataKey + "_text", cellBaseDataNew.getName());
			}

			newNodeData.addCellBaseData(0, baseDataKey, cellBaseDataNew);
		}
		//插入单元格非基础元数据
		for (String otherDataKey : currentNodeData.getOtherDataKeys()) {
			// Non-dimension cells (totals and other columns) are copied as they are, so the new
			// top row shows the same figures as the clicked row.
			newNodeData.addCellOtherData(0, otherDataKey, currentNodeData.getCellOtherData(rowIndexOnCacheData, otherDataKey));
		}
		newNodeData.addRowId(0, rowId);
		// The row-changed flag is added alongside the row id so both lists keep the same length.
		newNodeData.getRowChanged().add(0, false);
		//插入行实体数据
		rowObj.set(getLevelColKey(getEntrySeqByMainEntryKey(entityKey)), 1);
		dataModel.createNewEntryRow(entityKey, rowObj);
		entityData.addNodeData(newNodeData);
		// isUp true records the drill in the path, and the original page index tells whether the
		// drill came from the first row.
		upNodePathShow4CellClick(0, rowIndex, columnKey, entityKey, true);
		entityData.getCurrentNode().setOpenAll(isOpenAll);
		setNeedDealPropchange(false);
		// The open-all choice is stored on the new path node before expanding, so backToNode can
		// show the same rows later.
		openChildRow(0,columnKey,entityKey,isOpenAll);
		setNeedDealPropchange(true);
		getOrCacheBillEntityNodeData(entityKey, entityData);
		backNewRowAfterChangeNode(newRowObjs, entityKey);
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Handles two dialogs. "viewData" returns the chosen view column and way as JSON and
		// rebuilds the grid. "openCusDimSelForm" returns the chosen custom dimension per template;
		// the choice is merged into the base64 map in the page cache and the export runs even when
		// nothing was chosen.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if ("viewData".equals(actionId) && returnData != null) {
			updateEntityByViewData(returnData);
		}else if("openCusDimSelForm".equals(actionId)) {
			Object retData = closedCallBackEvent.getReturnData();
			if (retData instanceof Map) {
				// Starts from the single-choice dimensions that beforeEntryEntityExport already
				// stored, so templates that needed no dialog keep their dimension.
				String customDimJson = this.getPageCache().get("userSelCusDimOfExport");
				Map<Long, String> customDim = null;
				if(StringUtils.isNotEmpty(customDimJson)) {
					customDim = (Map<Long, String>)SerializationUtils.deSerializeFromBase64(customDimJson);
				}else {
					customDim = new HashMap<>(16);
				}
				Map<String, Object> retDataMap = (Map<String, Object>) retData;
				if(retDataMap.size() != 0) {
					mergeCustomDimMap(customDim, retDataMap);
					this.getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(customDim));
				}
				mainEntryEntityExport();// 导出
			}
		}
	}
	/**
	 * Each key is a template id string and each value a list of chosen dimension numbers, of which
	 * only the first is kept; for example {"123": ["DIM_A"]} puts 123L mapped to "DIM_A". Empty or
	 * null lists leave that template's entry as it was.
	 */
	private void mergeCustomDimMap(Map<Long, String> customDim, Map<String, Object> retDataMap) {
		retDataMap.forEach((key, value) ->{
			List<String> retValue = (List<String>) value;
			if(retValue != null && retValue.size() >0) {
				customDim.put(ConvertUtils.toLong(key), retValue.get(0)); 
			}
		});
	}
	private void updateEntityByViewData(Object returnData) {
		// Applies the view-data dialog result to the current entry. If the chosen column is the
		// one the current view was built on and the focus is on row 0, the current view is
		// redisplayed: through backToNode for one level, or by expanding the top row fully for the
		// all-detail way. Any other choice opens a new drill view from the focused row.
		Map<String, String> viewDataWay = (Map) SerializationUtils.fromJsonString((String)returnData, Map.class);
		String currentEntityKey = getCurrentEntityKey();
		ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(currentEntityKey, null);
		String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
		int currentRowIndex = (Integer)getModel().getEntryCurrentRowIndex(currentEntityKey);
		String selectDimColumn = viewDataWay.get("viewDimColumn");
		String viewWay = viewDataWay.get("viewWay");
		boolean isOpenAll = ViewDataWayEnum.ALLDETAIL.getNumber().equals(viewWay);
		if (StringUtils.equals(currentDimColumnKey, selectDimColumn) && currentRowIndex == 0) {
			EntityPathNode currentNode = entityNodeData.getCurrentNode();
			if (currentNode.isInitNode()) {
				// When the current path node is an init node, an entry with its focus row id, text
				// and column is appended to the path first, and the view is then redisplayed
				// through it.
				ApplyBillPathNodeHelper.addNewPathNode(false, currentNode.getPreNodeFocusRowId(), currentNode.getNodeText(), currentDimColumnKey, entityNodeData.getNodes());
			}
			if (!isOpenAll) {
				backToNode(currentNode.getNodeKey(), true);
			} else {
				IDataModel dataModel = getModel();
				// Full expansion keeps only the top row, re-inserts it alone, and expands it with
				// isOpenAll true; unsaved rows are set aside and appended back as in
				// createNewNode.
				List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(currentEntityKey);
				DynamicObject rowObj = (DynamicObject) dataModel.getEntryRowEntity(currentEntityKey, 0);
				dataModel.deleteEntryData(currentEntityKey);
				dataModel.createNewEntryRow(currentEntityKey, rowObj);
				setNeedDealPropchange(false);
				openChildRow(0, currentDimColumnKey, currentEntityKey, true);
				// Refreshes the model's entry cache after the bulk row changes made above.
				dataModel.updateEntryCache(dataModel.getEntryEntity(currentEntityKey));// 刷新分录缓存
				setNeedDealPropchange(true);
				getOrCacheBillEntityNodeData(currentEntityKey, entityNodeData);
				backNewRowAfterChangeNode(newRowObjs, currentEntityKey);
				updatePathShow(currentEntityKey, entityNodeData.getNodes());
			}
		} else {
			createNewNode(currentRowIndex, selectDimColumn, currentEntityKey, isOpenAll);
		}
	}

	/**
	 * Rebuilds the breadcrumb panel from path nodes. The panel key is "path" plus the entry
	 * suffix, so "entryentity2" gives "path2". Every node but the last becomes a blue clickable
	 * label followed by a ">>" label keyed nodeKey + "_sign"; the last node, the current view, is
	 * not clickable. The metadata is sent to the view in one update.
	 */
	protected void updatePathShow(String entityKey, List<EntityPathNode> allNode) {
		String seq = entityKey.replace("entryentity", "");
		String pathContrlKey = "path" + seq;
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(pathContrlKey); //路径控件key
		flexPanelAp.setId(pathContrlKey);
		for (int i = 0; i< allNode.size(); i++) {
			EntityPathNode pathNode = allNode.get(i);
			LabelAp labelAp = new LabelAp();
			labelAp.setKey(pathNode.getNodeKey());
			labelAp.setName(new LocaleString(pathNode.getNodeText()));
			flexPanelAp.getItems().add(labelAp);
			if (i == allNode.size() - 1) {  //当前节点
				labelAp.setClickable(false);
			} else {
				labelAp.setClickable(true);
				labelAp.setForeColor("blue");
				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setKey(pathNode.getNodeKey() + "_sign");
				labelSignAp.setName(new LocaleString(">>"));
				flexPanelAp.getItems().add(labelSignAp);
			}
		}
		getView().updateControlMetadata(flexPanelAp.getKey(),flexPanelAp.createControl());
	}

    // 将展开行的下级数据初始化到缓存
    protected void initRowDataToCache(int beginIndex, String baseEditKey, String entityKey, Long currentMembId,
                                      List<Member> members, Set<String> allAggColumnKeys) {
        //寻找当前得打开的行
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
        // Inserts the children of one parent row into the current view's cache, directly after the
        // parent; the grid is filled later from the cache. On the first expansion each child gets
        // a row built from the parent's other dimension cells plus totals from detail data.
        // Children with no data are removed from the caller's members list, which the recursive
        // overload relies on. Later expansions reuse cached rows and only trim members to the
        // direct children already present. The parent is then marked opened and OPEN.
        ApplyBillEntityData entityData = entityNodeData.getCurrentNodeData();
        // The parent is searched by member id from beginIndex onwards, so earlier rows with the
        // same member do not match; -1 means it is not in the cache and nothing happens.
        int cacheRowIndex = getCacheRowIndex(beginIndex, baseEditKey, currentMembId, entityData);
        if (cacheRowIndex == -1) {
            return;
        }
        EntityCellBaseData currentCellData = entityData.getCellBaseData(cacheRowIndex, baseEditKey);
        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }

        //获取到当前分页的实体信息
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        //明细数据
        DetailMembBillData billDetailData = getOrCacheDetailData(entityKey, null);
        //所有得字段信息
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        // 新行位于指定行得下一行
        int newRowIndex = cacheRowIndex;
        // 已展开过的节点直接从缓存取下级，否则查询数据
        boolean isFormCache = currentCellData.isOpened();
        // With no candidate children the parent is left unopened, so the next click tries again.
        if (!isFormCache) {
            if (members.isEmpty()) {
                return;
            }
            //一次性查询当前展开一级得
            boolean isMainBill = isMainBill();
            // Members that need figures straight from the cube (see getNoDetailMembers) are keyed
            // by their position in members, and the query runs once for the whole level.
            Map<Integer, Map<String, String>> noDetailMembers = getNoDetailMembers(entityData, baseEditKey, cacheRowIndex, members);
            //当前所有得集合
            Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().
                    getOlapDataForNoDetail(tempConfig, noDetailMembers, allAggColumnKeys);
            List<Member> toDelMembs = new ArrayList<>(16);
            int row = 0;
            for (Member child : members) {
                Map<String, String> dimMembParam = new HashMap<>(16);
                Map<String, String> dimMembIdParam = new HashMap<>(16);
                //维度列信息
                Set<String> baseDataKeys = entityData.getBaseDataKeys();
                Map<String, EntityCellBaseData> cellMap = new HashMap<>(16);
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData;
                    if (columnKey.equals(baseEditKey)) {
                        // 当前维度
                        cellData = new EntityCellBaseData();
                        cellData.setNumber(child.getNumber());
                        cellData.setName(child.getName());
                        if (!child.isLeaf()) {
                            cellData.setLeaf(false);
                            cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        } else {
                            cellData.setLeaf(true);
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                        }
                        cellData.setId(child.getId());
                        cellData.setOpened(false);
                        cellData.setLevel(currentCellData.getLevel() + 1);
                    } else {
                        // 其他维度, 其实就是当前的父级
                        EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
                        cellData = pCellData.clone();
                        // Other dimension cells copy the parent's cell; if that cell was already
                        // opened in the parent row, the child shows no "+" or "-" for it.
                        if (pCellData.isOpened())
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                    }
                    cellMap.put(columnKey, cellData);
                    dimMembParam.put(columnKey, cellData.getNumber());
                    dimMembIdParam.put(columnKey, cellData.getId().toString());
                }

                Set<Long> matchChildRowIds = new HashSet<>(16);
                Map<String, BigDecimal> bizData = null;
                List<String> numberColumnKeys = new ArrayList<>(tempConfig.getEntryColumns().size());
                tempConfig.getEntryColumns().forEach(col -> {
                    if (col instanceof NumberColumn) {
                        numberColumnKeys.add(col.getKey());
                    }
                });
                // In a main bill, cube figures for non-detail members are scaled by 1/unit (unit
                // 10000 gives 0.0001) and merged with detail data by getDataNew. Plain number
                // columns are then taken from getData on the detail rows only.
                if (isMainBill) {
                    BigDecimal unitData = getUnitData((tempConfig.getUnit()));
                    List<BaseColumn> columns = tempConfig.getEntryColumns();
                    unitData = BigDecimal.ONE.divide(unitData);
                    Map<String, BigDecimal> newDataMap = Maps.newHashMap();
                    if (aggColumnDataMap != null && aggColumnDataMap.get(row) != null) {
                        newDataMap = changeBigDecimalUnit(aggColumnDataMap.get(row),unitData,columns,tempConfig.getCurrencyColumnKeys());
                    }
                    bizData = ApplyBillAggHelper.getInstance()
                            .getDataNew(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, matchChildRowIds, newDataMap);
                    if (CollectionUtils.isNotEmpty(bizData) && !numberColumnKeys.isEmpty()) {
                        Map<String, BigDecimal> bizDataNumber = ApplyBillAggHelper.getInstance()
                                .getData(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, false, matchChildRowIds);
                        for (String columnKey : numberColumnKeys) {
                            bizData.put(columnKey, bizDataNumber.get(columnKey));
                        }
                    }
                    // The counter moves once per member, dropped ones included, matching the
                    // member-position keys of aggColumnDataMap.
                    row++;
                } else {
                    // 根据当前的下级成员和相关的维度作为参数查询是否存在下级
                    bizData = ApplyBillAggHelper.getInstance()
                            .getData(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, false, matchChildRowIds);
                }

                // 不能显示的下级成员从展开列表中删除
                if (!childRowCanShow(bizData, tempConfig, entityKey, matchChildRowIds)) {
                    toDelMembs.add(child);
                    continue;
                }
                newRowIndex++;
                entityData.getRowChanged().add(newRowIndex, false);
                //插入维度值到cache
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData = cellMap.get(columnKey);
                    entityData.addCellBaseData(newRowIndex, columnKey, cellData);
                }

                // A detail row with exactly these member ids lends its row id and its non-total
                // values; otherwise a new global id is made and those cells stay null.
                Object[] rowData = ApplyBillAggHelper.getInstance()
                        .getRowData(dimMembIdParam, billDetailData, tempConfig.getDimKeysList());
                Long rowId;
                if (rowData != null) {
                    rowId = (Long) rowData[0];
                } else {
                    rowId = GlobalIdUtil.genGlobalLongId();
                }
                //维度数据+业务数据。
                entityData.addRowId(newRowIndex, rowId);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();
                    if (key.endsWith("_text")) {
                        continue;
                    }
                    if (baseDataKeys.contains(key)) {
                        continue;
                    }
                    // Total columns take the computed figures; any other column takes the detail
                    // row's value at its column index, or null.
                    if (bizData.containsKey(key)) {
                        BigDecimal data = bizData.get(key);
                        entityData.addCellOtherData(newRowIndex, key, data);
                    } else {
                        if (rowData != null) {
                            entityData.addCellOtherData(newRowIndex, key, rowData[column.getValue()]);
                        } else {
                            entityData.addCellOtherData(newRowIndex, key, null);
                        }
                    }

                }
            }
            // Mutates the caller's list, so afterwards it holds only the children that got cache
            // rows.
            members.removeAll(toDelMembs);
        } else {
            // Already opened: the rows are in the cache, so members is only trimmed to the direct
            // children found there.
            Set<Long> directChildMembIds = getDirectChildMembIds(beginIndex, baseEditKey, currentCellData, entityData);
            members.removeIf(memb -> !directChildMembIds.contains(memb.getId()));
        }
        currentCellData.setOpened(true);
        currentCellData.setGroupStatus(CellGroupStatusEnum.OPEN);
    }

    /**
     * 子行显示判断
     */
    protected boolean childRowCanShow(Map<String, BigDecimal> bizData, EntryTemplateConfig templateConfig, String entryKey, Set<Long> matchRowIds) {
        // Extension point for hiding child rows; by default a child is shown only when some figure
        // was found for it.
        return !bizData.isEmpty();
    }

    /**
     * 找到缓存中index的后续直接下级成员
     */
    private Set<Long> getDirectChildMembIds(int beginIndex, String baseEditKey, EntityCellBaseData currentCell,
                                            ApplyBillEntityData entityData) {
        // Scans down from the row after beginIndex and stops at the first row not deeper than the
        // current cell, collecting rows exactly one level deeper. Levels [1, 2, 3, 2, 1] from
        // index 0 give the members at indexes 1 and 3.
        Set<Long> childMembId = new HashSet<>(16);
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int targetLevel = currentCell.getLevel() + 1;
        for (int i = beginIndex + 1; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (targetLevel == baseData.getLevel()) {
                childMembId.add(baseData.getId());
            }
            if (baseData.getLevel() <= currentCell.getLevel()) {
                break;
            }
        }
        return childMembId;
    }

    /**
     * 根据当前member id 获取缓存数据的行号
     * @param beginIndex 起始行
     * @return 未找到时为 -1
     */
    private int getCacheRowIndex(int beginIndex, String baseEditKey, Long membId, ApplyBillEntityData entityData) {
        // Linear search from beginIndex for the member id in one dimension column; returns -1 when
        // absent.
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int rowIndex = -1;
        for (int i = beginIndex; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (membId.equals(baseData.getId())) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * 真正打开行的事件
     */
    private void openChildRow(int rowIndex, String baseEditKey, String entityKey,
                              boolean isOpenAll) {
        // Expands one page row along baseEditKey. Children are built or reused in the cache, the
        // parent text switches to "-", the other dimension texts are refreshed, and the visible
        // child cache rows are inserted into the grid under the page row. Nothing happens for a
        // leaf or missing cell, or when the entry has no aggregate columns.
        ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityKey, null).getCurrentNodeData();

        long currentRowIdOfViewEntry = getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id");
        int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(currentRowIdOfViewEntry);

        //找到展开的单元格
        EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, baseEditKey);
        //如果不合法的cellData 不进行任何操作
        Set<String> allAggColumnKeys = getTempConfig(entityKey).getAggKeys();
        if (currentCellData == null || currentCellData.isLeaf() || allAggColumnKeys.isEmpty()) {
            return;
        }

        DetailMembBillData billDetailData = getOrCacheDetailData(entityKey, null);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = getViewIds();
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);

        String dimNum = tempConfig.selectColumnMapDimNum().get(baseEditKey);
        Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), currentCellData.getId());

        // The numbers of every ancestor of every leaf member used in the detail rows for this
        // column; children outside this set are never offered.
        Set<String> allParentNums = getAllParentNums(baseEditKey, billDetailData);
        initRowDataToCache(currentRowIndexOfCacheEntry, baseEditKey, entityKey, member, allParentNums,
                allAggColumnKeys, isOpenAll);

        // Chooses which cache rows to show: all rows below the top when expanding fully, otherwise
        // the currently visible descendants of the parent.
        int[] childRowIndex = getChildRowIndexs(isOpenAll, entityData, currentRowIndexOfCacheEntry, baseEditKey);

        // 插入行到业务视图
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        IDataModel dataModel = getModel();
        //父节点标志位
        String value = formatSign("-", currentCellData);
        value = chackvalue(value, dimNum, modelCacheHelper, currentCellData, "-");
        dataModel.setValue(baseEditKey + "_text", value, rowIndex);

        // 更新同行其他维度列的成员状态
        updateSameLevelMemberShowType(dataModel, entityData, baseEditKey, currentRowIndexOfCacheEntry, rowIndex);

        openChildRowFromCache(dataModel, entityData, rowIndex, currentRowIndexOfCacheEntry, childRowIndex, entityKey,
                columnIndex, baseEditKey);
    }

    /**
     * Rewrites the text of the other dimension columns on the expanded row with their group sign
     * and the selected display type; for the NAME display type nothing is rewritten. It reads its
     * columns from the current entry key, not from an argument.
     */
    private void updateSameLevelMemberShowType(IDataModel dataModel, ApplyBillEntityData entityData, String baseEditKey,
                                               int currentRowIndexOfCacheEntry, int rowIndex) {
        MemberShowType memberShowType = getMemberShowType();
        if (MemberShowType.NAME == memberShowType) {
            return;
        }
        String entityKey = getCurrentEntityKey();
        Map<String, BaseColumn> collect = getcollect(entityKey);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<String> curEntryDimKeys = getCurEntryDimKeys();
        for (String curEntryDimKey : curEntryDimKeys) {
            if (curEntryDimKey.equals(baseEditKey)) {
                continue;
            }
            EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, curEntryDimKey);
            BaseColumn baseColumn = collect.get(curEntryDimKey);
            String dimNumber = getdimNumber(baseColumn);
            String value = formatSign(getMemberStatusSign(currentCellData), currentCellData);
            value = chackvalue(value, dimNumber, modelCacheHelper, currentCellData, getMemberStatusSign(currentCellData));
            dataModel.setValue(curEntryDimKey + "_text", value, rowIndex);
        }
    }

    /**
     * Full expansion shows every cache row except the top one, so 5 cache rows give [1, 2, 3, 4];
     * otherwise only visible descendants of the parent row.
     */
    private int[] getChildRowIndexs(boolean isOpenAll, ApplyBillEntityData entityData, int currentRowIndexOfCacheEntry,
                                    String dimColumnKey) {
        int[] childRowIndex = null;
        if (isOpenAll) {
            childRowIndex = new int[entityData.getRowIds().size() - 1];
            for (int i = 1; i < entityData.getRowIds().size(); i++) {
                childRowIndex[i - 1] = i;
            }
        } else {
            childRowIndex = getChildCacheRowIndexs(currentRowIndexOfCacheEntry, entityData, dimColumnKey);
        }
        return childRowIndex;
    }

    /**
     * Fills the cache for a member and, when isOpenAll is true, recursively for each of its kept
     * children, and returns the cache index of the last row it handled. For example, a parent at 3
     * with child A (two leaf children) and leaf B: A and B go to 4 and 5, A's children go to 5 and
     * 6, which pushes B to 7; A's call returns 6, and B is then found at 7. The search from
     * beginIndex tolerates these shifts.
     */
    protected int initRowDataToCache(int rowIndex, String baseEditKey, String entityKey, Member member,
                                     Set<String> allRangeMembNums, Set<String> allAggColumnKeys, boolean isOpenAll) {
        List<Member> dimMemberChilds = getDimMemberChilds(allRangeMembNums, member);
        initRowDataToCache(rowIndex, baseEditKey, entityKey, member.getId(), dimMemberChilds, allAggColumnKeys);
        if (isOpenAll) {
            for (Member childMemb : dimMemberChilds) {
                rowIndex += 1; //当前位置行
                rowIndex = initRowDataToCache(rowIndex, baseEditKey, entityKey, childMemb, allRangeMembNums,
                        allAggColumnKeys, isOpenAll);
            }
        } else {//直接累加
            // One level only: dimMemberChilds has already been trimmed in place, so its size is
            // the number of child rows actually added.
            rowIndex += dimMemberChilds.size();
        }
        return rowIndex;
    }

    /**
     * 依据明细录入方式锁定所有行
     */
    protected void lockRowByDetailAt() {
        //遍历实体
        Map<String, EntryTemplateConfig> templateConfigs = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // Applies lockRowByDetailAt to every page row of every main entry; business sub-entries
        // are skipped.
        templateConfigs.forEach((entityKey, tempConfig) -> {
            if (isBizEntry(entityKey)) {
                return;
            }
            int rowCount = getModel().getEntryRowCount(entityKey);
            List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
            lockRowByDetailAt(entityKey, rowsIndex);
        });
    }

    protected void lockRowByDetailAt(String entityKey, List<Integer> rowNums) {
        // Locks the detail-input columns on rows that are not pure detail. A row with any non-leaf
        // dimension cell gets those columns disabled; rows whose id is not in the current view are
        // skipped. A log line is written only when locks were applied and the form's log signs
        // include "lockRowByDetailAt".
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        Set<String> detailAtColumn = tempConfig.getDetailAtColumn();
        if (!detailAtColumn.isEmpty()) {
            ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
            ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
            DynamicObjectCollection entityData = getModel().getEntryEntity(entityKey);
            String[] toLockColumns = detailAtColumn.toArray(new String[detailAtColumn.size()]);
            List<Integer> lockIndex = new ArrayList<>(16);
            for (int rowIndex : rowNums) {
                DynamicObject rowObj = entityData.get(rowIndex);
                Long rowId = rowObj.getLong("id");
                int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
                if (rowIndexOnCache == -1) {
                    continue;
                }
                //校验是否非叶子 锁定非明细录入列
                for (String dimColumnKey : currentNodeData.getBaseDataKeys()) {
                    EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, dimColumnKey);
                    if (cellBaseData == null || cellBaseData.isLeaf()) {
                        continue;
                    }
                    getView().setEnable(false, rowIndex, toLockColumns);
                    lockIndex.add(rowIndex);
                    break;
                }
            }
            if (lockIndex.size() > 0 && getLogSignsFromForm().contains("lockRowByDetailAt")) {
                log.info("lockRowByDetailAt:" + Arrays.toString(toLockColumns) + ":" + detailAtColumn.toString());
            }
        }
    }

    protected void afterOpenChildRow(List<Integer> rowNums, final String entityKey) {
        // After rows are inserted: locks cells on the new rows, refreshes values that depend on
        // dimension relations, and sets the reject text for the first listed row only.
        int[] newRowIndex = CommonServiceHelper.changeIntArrays(rowNums);
        lockCellsByRows(entityKey, newRowIndex, true, true);
        //更新维度关联数据
        EntryTemplateConfig entryTemplateConfig = getTempConfig(entityKey);
        updateRowsRelationValues(rowNums, entryTemplateConfig);

        List<Integer> rows = new ArrayList<Integer>(4);
        if (rowNums.size() > 0) {
            rows.add(rowNums.get(0));
            setRowRejectTxt(entityKey, rows);
        }
    }

    protected String getDimColTextKey(String dimColKey) {
        return dimColKey + "_text";
    }

    /**
     * 插入行后的处理
     */
    protected void afterOpenChildRow(String entityKey, List<RowInfo> insertRowsInfo) {
        // Converts the inserted row records into page indexes before the common post-processing
        // runs.
        List<Integer> rowNums = new ArrayList<>(insertRowsInfo.size());
        for (RowInfo row : insertRowsInfo) {
            rowNums.add(row.getIndexOnPage());
        }
        afterOpenChildRow(rowNums, entityKey);
    }

    protected void setRowRejectTxt(String entityKey, List<Integer> rowNums) {
        // Sets reject-status text on the given rows. Rows are keyed by their member-id
        // combination, and reject logs are loaded for this bill and template. The text is set only
        // when the entry has a reject-status column; if the logs give no text, the text already in
        // the row's reject column is used instead.
        EntryTemplateConfig templateConfig = getTempConfig(entityKey);
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
        Map<String, Integer> dimKeyMap = getDimKeyMap(entityKey, rowNums.toArray(new Integer[rowNums.size()]));
        List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber(), Long.valueOf(templateConfig.getTemplateID()));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityKey);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        dimKeyMap.forEach((rowDimKey, rowNum) -> {
            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(rowDimKey, templateConfig, logs);
            // The check for a reject-status column gives the same answer for every row.
            Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey).filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            if (opt.isPresent()) {
                if (StringUtils.isEmpty(txt)) {
                    txt = getModel().getEntryRowEntity(entityKey, rowNum).
                            getString(ApplyTemplateUtils.FIELD_REJECT_STATUS + entityKey.replace("entryentity", "") + "_text");
                }
                setRowRejectStatus(txt, entityKey, rowNum, entryEntity, mainColumn, modelCacheHelper, logs);
            }
        });
    }

    private void cacheEntityCellChange(ApplyBillEntityData billEntityData, Long currentRowId, Object newValue, String name) {
        // Mirrors a grid edit into the view cache. The row is flagged changed unless the write
        // comes from a total or split recalculation, so computed parent figures are not treated as
        // user edits. Columns with no cached values, and rows not in the view, are ignored.
        if (billEntityData != null) {
            int currentRowIndexOfCacheEntry = billEntityData.getRowIndexByRowId(currentRowId);
            if (currentRowIndexOfCacheEntry != -1) {
                // 汇总或拆分引起的更新不标记行变更
                if (!(isAggDataUpdate() || isSplitDataUpdate())) {
                    billEntityData.setRowChanged(currentRowIndexOfCacheEntry, true);
                }
                List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(name);
                //无可更新的列数据
                if (otherDataOfColumn == null) {
                    return;
                }
                otherDataOfColumn.set(currentRowIndexOfCacheEntry, newValue);
            }
        }
    }

    /**
     * 获取选中行维度成员id组合及rowIndex的映射
     */
    public Map<String, Integer> getDimKeyMap(String entityName, Integer[] selectRows) {
        //实体配置
        EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        // 实体数据
        ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityName, null).getCurrentNodeData();
        // Builds the comma-joined member ids of each selected row, in entry-column order and only
        // for dimension columns, mapped to the page row, for example "101,202" mapped to 3. Cells
        // missing from the cache are left out of the key, and a later row with the same key
        // replaces an earlier one.
        Map<String, Integer> dimKeyMap = new HashMap<>(16);
        // 选择的行
        for (int rowIndex : selectRows) {
            DynamicObject rowObj = getModel().getEntryRowEntity(entityName, rowIndex);
            Long rowId = rowObj.getLong("id");
            //行数据
            int rowIndexForCacheData = entityData.getRowIndexByRowId(rowId);
            // 当前行的维度组合, 在缓存中取维度数据
            List<Long> dimMemberIdList = new ArrayList<>(10);
            for (BaseColumn column : entryTemplateConfig.getEntryColumns()) {
                if (!entryTemplateConfig.getDimKeysList().contains(column.getKey())) {
                    continue;
                }
                EntityCellBaseData memb = entityData.getCellBaseData(rowIndexForCacheData, column.getKey());
                if (memb == null) {
                    continue;
                }
                dimMemberIdList.add(memb.getId());
            }
            dimKeyMap.put(org.apache.commons.lang3.StringUtils.join(dimMemberIdList, ","), rowIndex);
        }
        return dimKeyMap;
    }

    /**
     * 获取调整表单
     *
     * @param entryTemplateConfig 单据模板
     * @param currentRowObj       当前行数据
     * @param entityNumber        当前实体标识
     */
    @Override
    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {

        // Delegates to getAdjustRecordFormBase.
        return getAdjustRecordFormBase(entryTemplateConfig, currentRowObj, entityNumber);
    }

    protected FormShowParameter getAdjustRecordFormBase(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {

        // Builds the adjust-record page for one row from its member numbers per dimension, the
        // collect org (0 when empty), the template and the dataset; returns null when the entry
        // has no current view.
        ApplyBillEntityData billEntityData = getOrCacheBillEntityNodeData(entityNumber, null).getCurrentNodeData();

        Map<String, String> dims = new HashMap<>(16);

        Map<String, String> columnMapDimNum = entryTemplateConfig.selectColumnMapDimNum();

        List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
        if (billEntityData != null) {
            Long rowId = currentRowObj.getLong("id");

            int rowIndexByRowId = billEntityData.getRowIndexByRowId(rowId);

            for (String dimKey : dimKeysList) {
                String dimNum = columnMapDimNum.get(dimKey);
                EntityCellBaseData membId = billEntityData.getCellBaseData(rowIndexByRowId, dimKey);
                dims.put(dimNum, membId.getNumber());
            }

            log.info("showAdjInfo:" + getBillNumber() + " dimInfo:" + dims.toString());

            DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");

            FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(getBillNumber(), org == null ? 0L : org.getLong("id"), dims,
                    entryTemplateConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.getBillTypeByNumber(getBillType()), entryTemplateConfig.getDatasetId(), getModelId());

            return adjustShowPage;
        }

        return null;
    }

    private List<Member> getDimMemberChilds(Set<String> allRangeMembNums, Member member) {

        // Direct children of a member that pass checkChildMembCanShow; a null or leaf member gives
        // an empty list.
        List<Member> childs = new ArrayList<>(16);

        if (member != null && !member.isLeaf()) {
            for (Member m : member.getChildren()) {
                if (checkChildMembCanShow(m, allRangeMembNums)) {
                    childs.add(m);
                }
            }
        }

        return childs;
    }

    /**
     * 判断是否子成员满足是否要显示
     */
    protected boolean checkChildMembCanShow(Member childMemb, Set<String> allRangeMembNums) {
        // Extension point; by default a child is shown only when its number appears in the range
        // set built by getAllParentNums.
        return allRangeMembNums.contains(childMemb.getNumber());
    }

    protected Set<String> getAllParentNums(String columnKey, DetailMembBillData billData) {

        // Collects every path segment of every leaf member the detail rows use in the column, so
        // "A!A1!A11" adds A, A1 and A11. Non-leaf members in detail rows add nothing.
        Set<String> parentNums = new HashSet<>(16);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        billData.iteratorMembersOnRow(modelCacheHelper, columnKey, member -> {

            if (member != null && member.isLeaf()) {
                Collections.addAll(parentNums, member.getLongNumber().split("!"));
            }
        });

        return parentNums;
    }


    /**
     * 从缓存中复制数据展开子节点
     */
    protected void openChildRowFromCache(IDataModel dataModel, ApplyBillEntityData entityData, int insertIndex, int insertIndexOnCache, int[] childCacheRowIndexs, String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {

        // Single-parent form of openChildRowFromCache1.
        RowIndexInfo rowIndexInfo = new RowIndexInfo(insertIndex, insertIndexOnCache, childCacheRowIndexs);
        openChildRowFromCache1(dataModel, entityData, Collections.singletonList(rowIndexInfo), entityKey, columnIndex, focusDimKey);
    }

    /**
     * 从缓存中复制数据展开子节点
     */
    protected void openChildRowFromCache1(IDataModel dataModel, ApplyBillEntityData entityData, List<RowIndexInfo> indexInfoList, String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {

        // Copies cache rows into the grid below given page positions. offset counts rows inserted
        // so far, so later positions in the list move down by that many. A block starting at page
        // row 0 also records row 0 itself for post-processing, and a start of -1 (from backToNode)
        // puts the first copied row at index 0.
        List<RowInfo> inserRowsInfo = new ArrayList<>(16);

        int entrySeq = getEntrySeqByMainEntryKey(entityKey);

        int offset = 0;

        Map<String, BaseColumn> collect = getcollect(entityKey);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        for (RowIndexInfo rowIndexInfo : indexInfoList) {

            int insertIndex = rowIndexInfo.getBeginIndexOnPage() + offset;
            if (insertIndex == 0) {
                int insertIndexOnCache = rowIndexInfo.getBeginIndexOnCache();
                Long firstRowId = entityData.getRowIbByIndex(insertIndexOnCache);
                RowInfo rowInfo = new RowInfo(insertIndex, insertIndexOnCache, firstRowId);
                inserRowsInfo.add(rowInfo);

            }

            int[] childCacheRowIndexs = rowIndexInfo.getAllInsertIndexOnCache();


            for (int index : childCacheRowIndexs) {

                insertIndex++;
                offset++;

                dataModel.insertEntryRow(entityKey, insertIndex);
                DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey, insertIndex);

                Long rowId = entityData.getRowIbByIndex(index);
                rowObj.set("id", rowId);


                inserRowsInfo.add(new RowInfo(insertIndex, index, rowId));

                // The page level column takes the focus column's depth; it stays 1 if the focus
                // column is not among the dimension keys.
                int level = 1;
                boolean isFocusDimCol = false;
                for (String columnKey : entityData.getBaseDataKeys()) {

                    EntityCellBaseData cellData = entityData.getCellBaseData(index, columnKey);

                    String sign = getMemberStatusSign(cellData);

                    isFocusDimCol = columnKey.equals(focusDimKey);

                    if (isFocusDimCol) {
                        level = cellData.getLevel();
                    }

                    BaseColumn baseColumn = collect.get(focusDimKey);
                    String dimNumber = getdimNumber(baseColumn);

                    // With signNotFocusDimCell true, the default, every dimension column shows its
                    // "+"/"-" sign; otherwise only the focus column does and the others show plain
                    // text.
                    if (!signNotFocusDimCell() && !isFocusDimCol) {
                        String value = getCellData(cellData);
                        value = chackvalue(value, dimNumber, modelCacheHelper, cellData, sign);
                        dataModel.setValue(columnKey + "_text", value, insertIndex);
                    } else {
                        String value = formatSign(sign, cellData);
                        value = chackvalue(value, dimNumber, modelCacheHelper, cellData, sign);
                        dataModel.setValue(columnKey + "_text", value, insertIndex);
                    }


                    // The hidden member column gets the id, while the visible text column holds
                    // the formatted name.
                    dataModel.setValue(columnKey, cellData.getId(), insertIndex);
                }

                dataModel.setValue(getLevelColKey(entrySeq), level, insertIndex);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();

                    // Fixed system columns, text columns and the level column are filled
                    // elsewhere, and null cache values are not written.
                    if (ApplyBillConstant.fixEntityTableKeySet.contains(key)) {
                        continue;
                    }

                    if (key.endsWith("_text")) {
                        continue;
                    }

                    if (key.startsWith("h_level_")) {
                        continue;
                    }

                    Object val = entityData.getCellOtherData(index, key);

                    if (val != null) {
                        dataModel.setValue(key, val, insertIndex);
                    }
                }
            }
        }

        // Post-processing (locks, relation values, reject text) runs once for all inserted rows.
        afterOpenChildRow(entityKey, inserRowsInfo);
    }

    /**
     * 是否标志非焦点单元格
     */
    protected boolean signNotFocusDimCell() {
        // Extension point: true adds group signs to the non-focus dimension columns too.
        return true;
    }

    private void closeChildRow(int rowIndex, String itemKey, String entityKey) {

        // Collapses a page row: its text gets "+", the page rows below it with a greater level are
        // deleted, and the cell is marked CLOSE. The cache rows stay, so reopening the row shows
        // them again from the cache without a query.
        ApplyBillEntityData entityData = getCurrentNodeData(entityKey);

        int pRowIndexOnCache = entityData.getRowIndexByRowId(getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id"));

        int[] rowIndexs = this.getChildRowIndex(rowIndex, entityKey);

        EntityCellBaseData currentCellData = entityData.getCellBaseData(pRowIndexOnCache, itemKey);

        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }

        Map<String, BaseColumn> collect = getcollect(entityKey);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        BaseColumn baseColumn = collect.get(itemKey);

        String dimNumber = getdimNumber(baseColumn);

        String value = formatSign("+", currentCellData);
        value = chackvalue(value, dimNumber, modelCacheHelper, currentCellData, "+");

        this.getModel().setValue(itemKey + "_text", value, rowIndex);

        if (rowIndexs != null) {
            this.getModel().deleteEntryRows(entityKey, rowIndexs);
        }
        currentCellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
    }

    private int[] getChildRowIndex(int parentRowIndex, String entryKey) {

        // Takes the rows right below the parent whose level value is greater than the parent's:
        // levels [1, 2, 3, 2, 1] with parent 0 give [1, 2, 3]. The level is stored in a text
        // column and read as an int.
        List<Integer> indexs = new ArrayList<>(16);

        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);

        DynamicObject parentRow = (DynamicObject) rows.get(parentRowIndex);

        String levelColKey = getLevelColKey(entryKey);

        int pLevel = parentRow.getInt(levelColKey);

        for (int index = parentRowIndex + 1; index < rows.size(); index++) {

            int cLevel = ((DynamicObject) rows.get(index)).getInt(levelColKey);

            if (cLevel <= pLevel) {
                break;
            }
            indexs.add(index);
        }

        return CommonServiceHelper.changeIntArrays(indexs);
    }

    private int[] getChildCacheRowIndexs(int rowIndex, ApplyBillEntityData entityData, String currentColumn) {

        // Finds the cache rows that should be visible under a row: deeper rows are collected, but
        // the subtree of any CLOSE node is skipped while the node itself stays. A start of -1
        // makes pLevel -1, so the whole view is scanned. Example from 0 with levels 1 OPEN, 2
        // CLOSE, 3, 3, 2 NONE gives [1, 4].
        List<EntityCellBaseData> listData = entityData.getListDataOfColumn(currentColumn);

        EntityCellBaseData crrentCellObj = null;

        List<Integer> indexs = new ArrayList<>(16);

        int pLevel = -1;
        // 将所有行数据展开
        if (rowIndex != -1) {
            crrentCellObj = listData.get(rowIndex);
            pLevel = crrentCellObj.getLevel();
        }

        int maxIndex = listData.size();
        for (int i = rowIndex + 1; i < maxIndex; i++) {

            EntityCellBaseData cellObj = listData.get(i);

            if (cellObj.getLevel() <= pLevel) {
                break;
            } else {
                indexs.add(i);
            }

            if (cellObj.getGroupStatus() == CellGroupStatusEnum.CLOSE) {

                int cpLevel = cellObj.getLevel();

                // Moves past the closed node's subtree; i-- makes the outer i++ land on the first
                // row outside it.
                for (i++; i < maxIndex; i++) {

                    EntityCellBaseData cCellObj = listData.get(i);

                    if (cCellObj.getLevel() <= cpLevel) {
                        i--;
                        break;
                    }
                }

            }
        }

        return CommonServiceHelper.changeIntArrays(indexs);
    }

    /**
     * Extension point called before member selection opens on a new row; returning false cancels
     * it.
     */
    protected boolean beforeOpenF7Form(DynamicObject rowObj, String columnKey, String entityKey, int rowIndex) {

        return true;
    }

    private void openF7Form(String columnKey, String entityKey, int rowIndex) {

        // Opens single-select member selection for a new row's dimension cell. The choices are the
        // leaf members within each configured range (number and scope) of the column. They are
        // narrowed by the query extension filter and the bill's custom filter (null means no
        // narrowing), then by dimension relations for row-dimension columns, and by the child-bill
        // scope. The action id "dimMembSelect" + column + "_" + row tells the close callback which
        // cell to fill.
        columnKey = columnKey.replaceAll("_text", "");

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);

        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        BaseColumn column = null;
        for (BaseColumn col : entryColumns) {
            if (col.getKey().equals(columnKey) && (col instanceof DimensionColumn || col instanceof RowDimensionColumn)) {
                column = col;
                break;
            }
        }
        if (column != null) {

            String currentDimNumber = getCurrentDimNumber(columnKey);
            long dataSetId = 0L;
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            if (column instanceof DimensionColumn) {
                dataSetId = ((DimensionColumn) column).getBussinessModelId();
                dimensionMemberRanges = ((DimensionColumn) column).getDimensionMemberRanges();
            } else if (column instanceof RowDimensionColumn) {
                dataSetId = ((RowDimensionColumn) column).getBussinessModelId();
                dimensionMemberRanges = ((RowDimensionColumn) column).getDimensionMemberRanges();
            }

            Long bizCtrlRangeId = getBizCtrlRangeId();

            Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeId, currentDimNumber);
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            Set<String> membNums = new HashSet<>(16);

            for (DimensionMemberRange memberRange : dimensionMemberRanges) {

                String memberNumber = memberRange.getNumber();
                int range = Integer.parseInt(memberRange.getScope());
                List<Member> members = modelCacheHelper.getMember(currentDimNumber, viewId, memberNumber, range);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        if (member.isLeaf()) {
                            membNums.add(member.getNumber());
                        }
                    }
                }
            }

            // 查询二级扩展过滤
            Set<String> qfMembNums = getQfDimMembNumberByType(modelCacheHelper, currentDimNumber, viewId);
            // 申请单自定义维度过滤
            Set<String> customDimMembFilter = getCustomDimMembFilter(modelCacheHelper, currentDimNumber, columnKey, viewId, entityKey, rowIndex);

            if (qfMembNums != null) {
                membNums.retainAll(qfMembNums);
            }

            if (customDimMembFilter != null) {
                membNums.retainAll(customDimMembFilter);
            }

            CloseCallBack closeCallBack = new CloseCallBack(this, "dimMembSelect" + columnKey + "_" + rowIndex);

            Long modelId = getModelId();

            Dimension dimension = NewF7Utils.getDimension(modelId, currentDimNumber);

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, dimension, ListSelectedRow.class.getName());

            f7Param.setBusModelId(bizCtrlRangeId);
            f7Param.setDatasetId(dataSetId);

            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }

            // The number filter and the id set restrict the same choice; the relation filter below
            // adds further conditions to this filter.
            QFilter filter = new QFilter("number", "in", membNums);

            Set<Long> memberIds = NewF7Utils.transMemberNumber(currentDimNumber, f7Param.getViewId(), membNums, modelCacheHelper);

            if (column instanceof RowDimensionColumn) {
                setDimensionRelationFilter(entryTemplateConfig, (RowDimensionColumn) column, rowIndex, modelCacheHelper, memberIds, filter);

            }

            f7Param.addCustomFilter(filter);

            // 按下级单据过滤可选成员ID
            filterSubBillMember(memberIds, currentDimNumber, entryTemplateConfig, rowIndex);

            f7Param.setSelectRangeIds(memberIds);

            // 调用自定义的F7方法
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
    }

    private void setDimensionRelationFilter(EntryTemplateConfig entryTemplateConfig, RowDimensionColumn column,
                                            int rowIndex, IModelCacheHelper modelCache, Set<Long> memberIds, QFilter filter) {
        // Restricts a row-dimension column by active relation records. It finds source columns
        // whose auto-update targets include this column and reads their current members on the
        // row. Each source member is expanded with the members from getParents, every combination
        // is matched against relation records, and the ids found are added to the filter. The ids
        // are then expanded to leaf members of this dimension and added again.
        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entryTemplateConfig.getDatasetId());

        if (column.getEnableDimensionRelation() && !column.getDimensionRelationSchemas().isEmpty()) {
            // 自动回填列的映射
            Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
            // 匹配的mappingKey
            List<String> sourceKeys = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
                String key = rowDim.getKey();
                List<String> value = rowDim.getValue();
                if (value.contains(column.getKey()) && !sourceKeys.contains(key)) {
                    sourceKeys.add(key);
                }
            }
            if (!sourceKeys.isEmpty()) {
                // 查询出所有维度关系数据
                QFilter qFilter2 = new QFilter("relationid", "in", column.getDimensionRelationSchemas());
                qFilter2.and(new QFilter("status", "=", "1"));
                Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[]{qFilter2});
                List<DynamicObject> datas = new ArrayList<>(querys.values());
                // 关联的结果ID
                Set<Long> ids = new HashSet<>(16);
                for (String key : sourceKeys) {
                    List<String> matchSourceKeys = new ArrayList<>(16);
                    // A compound source key such as "h_a|h_b" means several source columns
                    // together decide the target.
                    if (key.contains("|")) {
                        String[] arrs = key.split("\\|");
                        matchSourceKeys.addAll(Arrays.asList(arrs));
                    } else {
                        matchSourceKeys.add(key);
                    }
                    if (!matchSourceKeys.isEmpty()) {
                        List<Long> compareValues = new ArrayList<>(16);
                        // 组合查询维度与值的映射
                        Map<String, Long> matchKeyMapValue = new HashMap<>(16);
                        for (String matchSourceKey : matchSourceKeys) {
                            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(matchSourceKey, rowIndex);
                            // An empty source cell counts as id 0.
                            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
                            compareValues.add(id);
                            matchKeyMapValue.put(matchSourceKey, id);
                        }
                        // 匹配的源列
                        List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream().filter(s -> matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
                        // 各源列成员及其上级的排列组合
                        List<List<Long>> allArrays = new ArrayList<>();
                        for (BaseColumn findcolumn : columns) {


                            Long dimId = 0L;
                            if (findcolumn instanceof DimensionColumn) {
                                DimensionColumn colum = (DimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            } else if (findcolumn instanceof RelationDimensionColumn) {
                                RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            } else if (findcolumn instanceof RowDimensionColumn) {
                                RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            }
                            if (dimId != 0L) {
                                Dimension dimension = modelCache.getDimension(dimId);
                                Long value = matchKeyMapValue.get(findcolumn.getKey());
                                Long _viewId = dimViewMap.get(dimension.getNumber());
                                Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
                                List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
                                List<Long> subArrays = new ArrayList<>(16);
                                parentOrgList.forEach(s -> {
                                    subArrays.add(s.getId());
                                });
                                allArrays.add(subArrays);
                            }

                        }
                        List<List<Long>> results = new ArrayList<>();
                        // Each list in results is one combination of the source members and their
                        // ancestors built by arrangeCombine, and each is matched against the
                        // relation records.
                        ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(), 0, results);
                        if (!results.isEmpty()) {
                            for (List<Long> result : results) {
                                Set<Long> allRelationValue = getAllRelationValue(datas, result, matchSourceKeys, true);
                                ids.addAll(allRelationValue);
                            }
                            // The ids gathered so far are added to the filter after each source
                            // key.
                            filter.and(new QFilter("id", "in", ids));
                        }
                    }
                }
                ApplyBillPluginUitl.getMatchSourceKeys(sourceKeys, rowIndex, this.getModel());
                if (!ids.isEmpty()) {
                    // 如果关联后，查询当前 维度的叶子节点
                    String dimNumber = column.getDimNumber();
                    List<Long> arrids = new ArrayList<>();
                    for (Long id : ids) {
                        Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), id);
                        if (member != null) {
                            // A member with leaves is replaced by all its leaves; a member with
                            // none keeps its own id.
                            List<Member> leaf = member.getLeaf();
                            if (leaf == null || leaf.isEmpty()) {
                                arrids.add(id);
                            } else {
                                List<Long> mids = leaf.stream().map(s -> s.getId()).collect(Collectors.toList());
                                arrids.addAll(mids);
                            }
                        }
                    }

                    if (!arrids.isEmpty()) {
                        filter.and(new QFilter("id", "in", arrids));
                    }
                }
            }
        }
    }
    private Set<Long> getAllRelationValue(List<DynamicObject> datas, List<Long> compareValues,List<String> matchSourceKeys,boolean isall) {
		// Finds target members in relation records. A record's non-zero dimension ids must number
		// exactly one more than the source columns; removing the compared values must then leave
		// exactly one id, which is the target. Example: sources [d1, p1] and record (d1, p1, a9,
		// 0, 0, 0) give a9. With isall false the scan stops once more than one target is found.
		Set<Long> results = new HashSet<>(16);
		for(DynamicObject query:datas) {
			long id1 = query.getLong("dimension1");
			long id2 = query.getLong("dimension2");
			long id3 = query.getLong("dimension3");
			long id4 = query.getLong("dimension4");
			long id5 = query.getLong("dimension5");
			long id6 = query.getLong("dimension6");
			List<Long> values = new ArrayList<>(6);
			values.add(id1);
			values.add(id2);
			values.add(id3);
			values.add(id4);
			values.add(id5);
			values.add(id6);
			values.removeIf(s->s.equals(0L));
			int length = matchSourceKeys.size()+1;
			if(length!=values.size()) {
				continue;
			}
			List<Long> subs = values.stream().filter(s->!compareValues.contains(s)).collect(Collectors.toList());
			if(subs.size()==1) {
				results.add(subs.get(0));
			}
			if(!isall && results.size()>1) {
				return results;
			}
		}
		return results;
	}
    private void filterSubBillMember(Set<Long> memberIds,String currentDimNumber,EntryTemplateConfig entryTemplateConfig,int rowIndex) {
        // Narrows selectable members to the scope of a child approval bill. It applies only to
        // apply-audit or collect-audit bills shown as a child of a central approval. Scope maps
        // come from every approval config, once at least one config matches this template. For
        // each other dimension in those maps only maps allowing the row's current member are kept,
        // with 0 keeping all. If any remaining map lacks the current dimension, nothing is
        // narrowed.
        CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
        if(!(isApplyAuditBill() || isCollectAuditBill()) || centralAppShowInfo == null || centralAppShowInfo.isMainBill()) {
            return;
        }
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();
        if(approveBillConfigs == null || approveBillConfigs.isEmpty()) {
            return;
        }
        long templateID = entryTemplateConfig.getTemplateID();
        List<ApproveBillConfig> approveconfigs = approveBillConfigs.stream().filter(s->s.getTemplateId().equals(templateID)).collect(Collectors.toList());
        if(approveconfigs.isEmpty()) {
        	return;
        }
        List<Map<String, Set<Long>>> allMemberIds = new ArrayList<Map<String,Set<Long>>>(16);
        for(ApproveBillConfig approveBillConfig:approveBillConfigs) {
            List<Map<String, Set<Long>>> matchMemberIds = approveBillConfig.getMatchMemberIds();
            allMemberIds.addAll(matchMemberIds);
        }
        Set<String> dimNumbers = new HashSet<>(16);
        for(Map<String, Set<Long>> allMemberId:allMemberIds) {
        	dimNumbers.addAll(allMemberId.keySet());
        }
        Map<String, String> dimNumberMapkey = entryTemplateConfig.selectColumnMapDimNum().entrySet().stream().collect(Collectors.toMap(s->s.getValue(), s->s.getKey()));
        List<String> otherDims = dimNumbers.stream().filter(s->!s.equals(currentDimNumber)).collect(Collectors.toList());
        if(!otherDims.isEmpty()) {
        	for(String otherDim:otherDims) {
        		String fieldkey = dimNumberMapkey.get(otherDim);
        		// The value is read without a row index; a missing value counts as id 0.
        		Object value = getModel().getValue(fieldkey);
        		long id = 0l;
        		if(value != null) {
        			id = ((DynamicObject)value).getLong("id");
        		}
        		allMemberIds = filterSubByEveryDim(allMemberIds,otherDim,id);
        	}
        }
        List<Long> ids = new ArrayList<Long>(16);
        for(Map<String, Set<Long>> allMemberId:allMemberIds) {
        	Set<Long> mids = allMemberId.get(currentDimNumber);
        	if(mids == null) {
        		return ;
        	}
        	ids.addAll(mids);
        }
        memberIds.retainAll(ids);
       
    }
    private List<Map<String, Set<Long>>> filterSubByEveryDim(List<Map<String, Set<Long>>> datas,String dim,long dimid){
    	// Keeps the scope maps whose set for the dimension contains the id; an empty input gives
    	// empty, and id 0 keeps every map.
    	List<Map<String, Set<Long>>> result = new ArrayList<Map<String, Set<Long>>>(16);
    	if(datas.isEmpty()) {
    		return result;
    	}
    	if(dimid==0) {
    		result.addAll(datas);
    		return result;
    	}
    	for(Map<String, Set<Long>> data:datas) {
    		Set<Long> ids = data.get(dim);
    		if(ids.contains(dimid)) {
    			result.add(data);
    		}
    	}
    	return result;
    }
    @Override
    protected void addCustomColumn(ColumnsContext columnsContext) {
        addTextFieldForBaseDataField(columnsContext.getMainColumns());
        super.addCustomColumn(columnsContext);
        addLevelColumn(columnsContext);
    }


    /**
     * 对于系统维字段，添加文本字段
     */
    private void addTextFieldForBaseDataField(List<BaseColumn> collect) {
        // For each dimension column it inserts, just before it, an editable mandatory TextColumn
        // "<key>_text" with the same title and visibility that is not stored in the database, and
        // it disables the dimension column itself. The list is rebuilt in place, so the caller's
        // list changes.
        List<String> dimColumnList = ApplyTemplateUtils.getDimKeyList(collect);
        List<BaseColumn> collectNew = new ArrayList<>(16);
        for (BaseColumn column : collect) {
            //系统维度字段前添加"字段标识_text"的文本字段
            if (dimColumnList.contains(column.getKey())) {
                column.setEnable(false);
                TextColumn textColumn = new TextColumn();
                textColumn.setKey(column.getKey()+"_text");
                textColumn.setTitle(column.getTitle());
                textColumn.setType(ColumnEnum.Text);
                textColumn.setFieldtype(FieldTypeEnum.TextField);
                textColumn.setEditStyle(1);
                textColumn.setIsmustinput(true);
                textColumn.setCategory("h");
                textColumn.setIgnoreDB(true);
                textColumn.setBaseVisible(column.isBaseVisible());
                collectNew.add(textColumn);
            }
            collectNew.add(column);
        }
        collect.clear();
        collect.addAll(collectNew);
    }

    private void addLevelColumn(ColumnsContext columnsContext) {
        // The hidden, read-only level column is not stored; it holds each page row's tree depth,
        // read when collapsing rows and when recalculating totals.
        BaseColumn levelColumn = new BaseColumn();
        levelColumn.setKey(getLevelColKey(columnsContext.getEntitySeq()));
        levelColumn.setTitle("");
        levelColumn.setIgnoreDB(true);
        levelColumn.setEnable(false);
        levelColumn.setType(ColumnEnum.Others);
        levelColumn.setFieldtype(FieldTypeEnum.TextField);
        levelColumn.setBaseVisible(false);
        columnsContext.getMainColumns().add(levelColumn);
    }

    protected String getLevelColKey(String mainEntryKey) {
        // For example sequence 2 gives "h_level_2_text".
        int entrySeq = this.getEntrySeqByMainEntryKey(mainEntryKey);
        return "h_level_" + entrySeq + "_text";
    }

    protected String getLevelColKey(int entrySeq) {
        return "h_level_" + entrySeq + "_text";
    }

    /**
     * 查找新增行
     *
     * @param rowIndexMapId 新行id存入此map
     */
    private void selectNewRowInfo(List<Object[]> toSaveRowsData,
                                  EntryTemplateConfig templateConfig,
                                  String billType, String billNumber, String entityKey,
                                  DetailMembBillData detailData, BigDecimal unitData,
                                  Map<Integer, Long> rowIndexMapId, List<Integer> todelRowIndexs) {

        // Collects unsaved grid rows (id null or 0) for insertion, skipping subtotal rows. A row
        // marked for cancelling is recorded for deletion; a row missing dimension members throws;
        // a row whose member combination already exists in the detail data throws with its 1-based
        // number. Accepted rows get a new id, recorded against their index.
        List<BaseColumn> columns = templateConfig.selectEntryColumnsNoDimText();
        columns.removeIf(BaseColumn::isIgnoreDB);
        // The value array holds the fixed table columns followed by every stored template column.
        int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();
        DynamicObjectCollection allrow = this.getModel().getEntryEntity(entityKey);
        final String subtotalKey = templateConfig.getSubtotalKey();
        int rowIndex = 0;
        for (DynamicObject row : allrow) {
            Long rowId = row.getLong("id");
            final boolean subtotal = row.getBoolean(subtotalKey);
            if (subtotal) {
                //小计行不处理
                continue;
            }
            if (rowId == null || rowId.equals(0L)) {
                Object[] rowVal = new Object[valLength];
                rowId = GlobalIdUtil.genGlobalLongId();
                setDefaultColumnVal(rowVal, rowId, billType, billNumber,
                        EntityRowDataType.NEW_DETAIL.getNumber());
                selectRowVal(columns, row, rowVal,
                        templateConfig.getCurrencyColumnKeys(), unitData);
                Pair<Boolean, Boolean> checkResult = checkRowValDimAndModifColVal(
                        rowVal, templateConfig.getModifKeys(),
                        templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
                // p2 means the row should be dropped; p1 means dimension members are missing.
                if (checkResult.p2) {//取消新增行
                    todelRowIndexs.add(rowIndex);
                    continue;
                } else if (checkResult.p1) {//校验维度成员
                    throw new KDBizException(ResManager.loadKDString(
                            "请选择新增行的维度成员。",
                            "BgApplyBillPlugin_19",
                            "epm-eb-formplugin",
                            new Object[]{}));
                }

                //判断是否重复
                String membIdStr = seletRowDimMembIds(rowVal, templateConfig.getDimKeysList(),
                        templateConfig.getColumnIndex());
                if (detailData.getDetailRowStatus().containsKey(membIdStr)) {
                    throw new KDBizException(ResManager.loadResFormat(
                            "第%1行维度组合数据已存在，无法新增。", "BgApplyBillPlugin_22",
                            "epm-eb-formplugin", new Object[]{(rowIndex + 1)}));
                }
                rowIndexMapId.put(rowIndex, rowId);

                toSaveRowsData.add(rowVal);
            }
            rowIndex++;
        }
    }


    /**
     * @param rowIndex 从此行的上一行向上更新汇总
     * @param aggType 汇总范围
     */
	protected List<RowInfo> updateAggDataToForm(String entityKey,
			Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType) {
		// Recomputes total columns of page rows above rowIndex, walking upwards, from the detail
		// data. New rows, ignored ids and rows with an unset dimension are skipped. ROWPARENTS
		// keeps only rows whose every member lies on the starting row's member paths, and the walk
		// ends after the first level-1 row unless the type is ALL. The flag set around the walk
		// keeps these writes from counting as user edits.
		List<RowInfo> updatedRowInfo = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityKey);
        // A start beyond the last row updates nothing.
        if (rowIndex > rows.size()) {
            return updatedRowInfo;
        }
        this.setIsAggDataUpdate(true);
        DetailMembBillData detailMembBillData = this.getOrCacheDetailData(entityKey,null);
        ApplyBillEntityNodeData billEntityNodeData = this.getOrCacheBillEntityNodeData(entityKey,null);
        ApplyBillEntityData billEntityData = billEntityNodeData.getCurrentNodeData();
        EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
        String levelColKey = this.getLevelColKey(entityKey);
		Map<String, Set<String>> allParentNumsOnRow = null;
		if (aggType == AggTypeEnum.ALL) {
			// ALL walks the whole grid from the bottom row.
			rowIndex = rows.size();
		} else if (aggType == AggTypeEnum.ROWPARENTS) {
			// The starting row's member paths decide which rows are ancestors: with members
			// A!A1!A11 and B!B2, a row (A1, B) matches and a row (A2, B) does not.
			DynamicObject currentRowObj = (DynamicObject) rows.get(rowIndex);
			allParentNumsOnRow = selectAllParentNumsOnRow(tempConfig, this.getModelCacheHelper(), currentRowObj);
		}
        Map<String, String> membParam = new HashMap<>(16);
        for(int i = rowIndex-1; i>=0; i--) {
            DynamicObject row = (DynamicObject)rows.get(i);
            Long rowId = row.getLong("id");
            int rowLevel = row.getInt(levelColKey);
            //跳过新增行及已经更新了的汇总
            if (!isNewRow(row) && (ignoreRowIds == null || !ignoreRowIds.contains(rowId))) {
                //计算明细维度及父级维度
                selectRowDimMembs(tempConfig.getDimKeysList(), row, membParam);
                if(membParam.isEmpty()) {
                	continue;
                }
        		if (allParentNumsOnRow != null) {
        			if (!matchParentRow(tempConfig.getDimKeysList(), allParentNumsOnRow, membParam)) {
        				continue;
        			}
        			
        		}
                
                int rowIndexOnCache = billEntityData.getRowIndexByRowId(rowId);
                Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance()
                        .getData(membParam, detailMembBillData, toUpAggKeys, tempConfig);
                for(String auditKey : toUpAggKeys) {
                    BigDecimal auditData = data.get(auditKey);
                    List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(auditKey);
                    if (otherDataOfColumn != null) {
                        otherDataOfColumn.set(rowIndexOnCache, auditData);
                    }

                    // Both the view cache and the grid receive the new total.
                    this.getModel().setValue(auditKey, auditData,i);
                }
                updatedRowInfo.add(new RowInfo(i,rowIndexOnCache,rowId));
            }

            // A level-1 row is the top of its tree, so the walk ends there after processing that
            // row.
            if (rowLevel == 1 && aggType != AggTypeEnum.ALL) {
                break;
            }
        }
		afterUpdateAggDataToForm(updatedRowInfo, entityKey, toUpAggKeys, ignoreRowIds, rowIndex, aggType, allParentNumsOnRow);
        this.getOrCacheBillEntityNodeData(entityKey, billEntityNodeData);
        this.setIsAggDataUpdate(false);
        return updatedRowInfo;
    }

	/**
	 * Boolean form: true recomputes every row, false only the ancestors of the row at rowIndex.
	 */
	protected List<RowInfo> updateAggDataToForm(String entityKey, Set<String> toUpAggKeys,
			Set<Long> ignoreRowIds, int rowIndex, boolean updateAll) {
		return updateAggDataToForm(entityKey, toUpAggKeys, ignoreRowIds, rowIndex,
				updateAll ? AggTypeEnum.ALL : AggTypeEnum.ROWPARENTS);
	}
	
    protected boolean matchParentRow(List<String> dimKeysList, Map<String, Set<String>> allParentNums, Map<String, String> rowDimMembNums) {
		// True only when every dimension has a row member that lies in that dimension's ancestor
		// set.
		for (String dimColKey : dimKeysList) {
			Set<String> parentNums = allParentNums.get(dimColKey);
			String membNum = rowDimMembNums.get(dimColKey);
			if (membNum == null || parentNums == null || !parentNums.contains(membNum)) {
				return false;
			}
		}
		return true;
	}

	private void selectRowDimMembs( List<String> dimKeysList, DynamicObject pRowObj, Map<String, String> rowDimMembNums) {
		// Fills member numbers per dimension; if any dimension cell is empty the map is left
		// empty, which callers treat as "skip this row".
		rowDimMembNums.clear();
		for (String dimColKey : dimKeysList) { //维度成员不全的行返回空
			DynamicObject membObj = pRowObj.getDynamicObject(dimColKey);
			if (membObj == null) {
				rowDimMembNums.clear();
				break;
			}
			rowDimMembNums.put(dimColKey, membObj.getString("number"));
		}
	}
	
	
	protected Map<String, Set<String>> selectAllParentNumsOnRow(EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper, DynamicObject rowObj) {
		// Pairs dimension keys and row dimension numbers by position, so both lists must have the
		// same order and length. Each member's long number becomes the set of its path members.
		// Every dimension cell of the row must hold a member the cache can find.
		Map<String, Set<String>> allParentNums = new HashMap<>(tempConfig.getDimKeysList().size());
		Map<String,Long> viewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
		for (int seq = 0; seq < tempConfig.getDimKeysList().size(); seq++) {
			String dimNum = tempConfig.getRowDimNums().get(seq);
			String dimColKey = tempConfig.getDimKeysList().get(seq);
			Long viewId = viewIds.get(dimNum);
			DynamicObject membObj = rowObj.getDynamicObject(dimColKey);
			Long membId = membObj.getLong("id");
			Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
			String longNumber = member.getLongNumber();
			Set<String> longNumSet = CommonServiceHelper.changeLongNumToSet(longNumber);
			allParentNums.put(dimColKey, longNumSet);
		}
		return allParentNums;
	}

	/**
	 * Extension point called after totals are rewritten; it gets the updated rows and the ancestor
	 * sets used.
	 */
	protected void afterUpdateAggDataToForm(
			List<RowInfo> updatedRowInfo, String entityKey, Set<String> toUpAggKeys,
			Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType, Map<String, Set<String>> allParentNumsOnRow) {
	}
    private void replateFirstRowMemb(Map<String, String> sameParentNum,
                                     EntryTemplateConfig templateConfig, Map<String, Set<Long>> dimsMembId) {
        // Adjusts the top-row members after the common-ancestor search. Dimensions outside the
        // system enum, or those using the user-defined member tree, are set to the dimension
        // number itself. A tree dimension with exactly one detail member moves up to that member's
        // parent, so lone leaf A11 under A1 shows A1, which expands to A11. Not-tree dimensions
        // and an empty map stay unchanged.
        if (sameParentNum.isEmpty()) {
            return;
        }
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for(String dimColumnKey:templateConfig.getDimKeysList()) {
            if(notTreeDimKeys.contains(dimColumnKey)) {
                continue;
            }
            String dimNum = columnMapDimNum.get(dimColumnKey);
            if(dimNum == null) {
                continue;
            }
            SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
            if (enumByNumber == null
                    || enumByNumber.getMemberTreemodel().equals("epm_userdefinedmembertree")) {
                sameParentNum.put(dimColumnKey,dimNum);
                continue;
            }
            //只有一个成员时取其父级
            Set<Long> detailMembIds = dimsMembId.get(dimColumnKey);
            if(detailMembIds ==null || detailMembIds.size()!=1) {
                continue;
            }
            Long membId = detailMembIds.iterator().next();
            Long viewId = viewsByDataSet.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum,viewId,membId);
            if(member ==null) {
                continue;
            }
            Member parent = modelCacheHelper.getMember(dimNum,viewId,member.getParentId());
            if(parent ==null) {
                continue;
            }
            sameParentNum.put(dimColumnKey,parent.getNumber());
        }
    }
    private Map<String, String> getSameParentNum(EntryTemplateConfig templateConfig, Map<String, Set<Long>> detailRowMembIds) {
        // For each dimension it takes the leaf members' long-number paths and keeps their common
        // prefix; the last element is the deepest shared ancestor. Example: "A!A1!A11", "A!A1!A12"
        // and "A!A2!A21" narrow [A, A1, A11] to [A, A1], then to [A], giving A. Non-leaf or
        // unknown members are ignored. If any dimension ends with no common prefix, an empty map
        // is returned for all dimensions.
        Map<String, String> sameParentNums = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        for(Map.Entry<String,Set<Long>> rowMembIds : detailRowMembIds.entrySet()) {
            String dimNum = templateConfig.selectColumnMapDimNum().get(rowMembIds.getKey());
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(templateConfig.getDatasetId(), dimNum);
            List<String> parentNums = new ArrayList<>(16);
            boolean isInit = true;
            for(Long membId : rowMembIds.getValue()) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                if (member == null || !member.isLeaf()){
                    continue;
                }
                String[] membNums = member.getLongNumber().split("!");
                int index = 0;
                for(String number:membNums) {
                    // Empty segments, such as one from a leading "!", are skipped.
                    if (number.equals("")){
                        continue;
                    }
                    if(isInit) {
                        //第一个成员
                        parentNums.add(number);
                        continue;
                    }
                    if(index>=parentNums.size()) {
                        break;
                    }
                    String num = parentNums.get(index);
                    //和前边的数据相同，不用处理
                    //不同，截取之前的数据
                    if(num.equals(number)) {
                        index++;
                        continue;
                    }
                    // The prefix is cut at the first differing position; the later comparisons
                    // work on this shorter list.
                    parentNums = parentNums.subList(0,index);
                    break;
                }
                if(isInit) {
                    isInit =false;
                }
            }
            if(parentNums.isEmpty()) {
                //没有找到共同的父，其他字段的父不用查找，直接返回
                sameParentNums.clear();
                return sameParentNums;
            }
            sameParentNums.put(rowMembIds.getKey(),parentNums.get(parentNums.size()-1));
        }
        return sameParentNums;
    }
    protected void setEntityInitData(int newEntryRowIndex, Map<String, String> sameParentNum,
                                     DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                     ApplyBillEntityData billEntityData,String entityKey,
                                     EntryTemplateConfig templateConfig,
                                     Map<String, BigDecimal> data) {
    	// Fills one new top row, then gives the grid row the cache row id and level 1 so it lines
    	// up with the cache.
    	IDataModel dataModel = this.getModel();
        this.initFirstRow(dataModel, newEntryRowIndex, sameParentNum,
                detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, data);
        Long newRowId = billEntityData.getRowIbByIndex(newEntryRowIndex);
        DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey,newEntryRowIndex);
        rowObj.set("id",newRowId);
        rowObj.set(this.getLevelColKey(this.getEntrySeqByMainEntryKey(entityKey)),1);
    }


    /**
     * 初始化第一行
     * 查询模型，并将查询到的数据，填写到新增行中
     *
     * @param newEntryRowIndex
     * @param sameParentNum
     */
    protected void initFirstRow(IDataModel dataModel, int newEntryRowIndex, Map<String, String> sameParentNum,
                                DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                ApplyBillEntityData billEntityData,
                                String entityKey, EntryTemplateConfig templateConfig, Map<String, BigDecimal> data) {
        // Fills a new top row in the grid and the cache. Each dimension takes the member named in
        // sameParentNum, which must exist in the model cache. Totals come from the detail data,
        // merged in a main bill with the pre-scaled cube data passed in, and plain number columns
        // come from the detail rows. A detail row with the same member ids lends its id and other
        // values; otherwise a new id is made.
        List<String> baseDataKeySeq = templateConfig.getDimKeysList();
        Map<String, String> membParam = new HashMap<>(16);
        Map<String, String> membIdParam = new HashMap<>(16);

        //准备成员的参数
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();

        boolean isMainBill = isMainBill();

        for (String baseDataKey : baseDataKeySeq) {
            String membNum = sameParentNum.get(baseDataKey);
            String dimNum = columnMapDimNum.get(baseDataKey);

            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), membNum);
            setData(billEntityData, newEntryRowIndex, dataModel, baseDataKey, member);

            membParam.put(baseDataKey, member.getNumber());
            membIdParam.put(baseDataKey, member.getId().toString());
        }

        Set<String> allAggColumnKeys = getTempConfig(entityKey).getAggKeys();
        Map<String, BigDecimal> bizData = null;
        List<String> numberColumnKeys = new ArrayList<>(templateConfig.getEntryColumns().size());
        templateConfig.getEntryColumns().forEach(col -> {
            if (col instanceof NumberColumn) {
                numberColumnKeys.add(col.getKey());
            }
        });
        if (isMainBill) {
            bizData = ApplyBillAggHelper.getInstance().getDataNew(membParam, detailMembBillData, allAggColumnKeys, templateConfig
                    , null, data);
            if (CollectionUtils.isNotEmpty(bizData) && !numberColumnKeys.isEmpty()) {
                Map<String, BigDecimal> bizDataNumber = null;
                bizDataNumber = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, allAggColumnKeys, templateConfig
                );
                for (String columnKey : numberColumnKeys) {//普通列单独取
                    bizData.put(columnKey, bizDataNumber.get(columnKey));
                }
            }
        } else {
            bizData = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, allAggColumnKeys, templateConfig);
        }


        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Object[] rowData = ApplyBillAggHelper.getInstance().getRowData(membIdParam, detailMembBillData, templateConfig.getDimKeysList());
        Long rowId;
        if (rowData != null) {
            rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
        } else {
            //没有行数据时生成新的行ID
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        billEntityData.addRowId(newEntryRowIndex, rowId);
        setOtherData(dataModel, bizData, columnIndex, rowData, templateConfig.selectColumnMapDimNum().keySet(),
                newEntryRowIndex, newEntryRowIndex, billEntityData);

        // The changed flag is inserted at the same index as the row id, keeping both lists
        // aligned.
        billEntityData.getRowChanged().add(newEntryRowIndex, false);
    }

    /**
     * 给单元格添加数据
     *
     * @param entityData
     * @param rowIndex
     * @param dataModel
     * @param key
     * @param member
     */
    protected void setData(ApplyBillEntityData entityData, int rowIndex, IDataModel dataModel, String key, Member member) {
        // Creates a level-1, unopened cache cell for a member and, when dataModel is given, shows
        // it: "+name" with CLOSE for a non-leaf, the plain name with NONE for a leaf, plus the id
        // in the hidden column. A null member gives an empty leaf cell with id 0 and writes
        // nothing to the grid.
        EntityCellBaseData cellData = new EntityCellBaseData();
        cellData.setLevel(1);
        cellData.setOpened(false);
        if (member != null) {
            cellData.setId(member.getId());
            cellData.setName(member.getName());
            cellData.setNumber(member.getNumber());

            String showName;
            if (!member.isLeaf()) {//非明细成员显示成员"+"
                showName = "+" + cellData.getName();
                cellData.setLeaf(false);
                cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
            } else {
                showName = cellData.getName();
                cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                cellData.setLeaf(true);
            }

            if (dataModel != null) {
                dataModel.setValue(key + "_text", showName, rowIndex);//显示成员名称
                dataModel.setValue(key, member.getId(), rowIndex);//设置真实value
            }
        } else {
            cellData.setId(0L);
            cellData.setName("");
            cellData.setNumber("");
            cellData.setLeaf(true);
        }
        entityData.addCellBaseData(rowIndex, key, cellData);
    }


    /**
     * 按照模板数据初始化控制的界面组件状态（显隐，锁定...）
     */
    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        // The breadcrumb panel is shown in addition to the base controls.
        super.setOtherControlStatus(fieldStatus);
        fieldStatus.addShowKeys(ApplyBillConstant.lab_pathpanel);
    }


    /**
     * 给非基础数据列赋值
     * dataModel可能为空，此时就不用给界面的字段赋值，仅仅将数据缓存
     *
     * @param dataModel
     * @param aggData
     * @param columnIndex
     * @param rowData
     * @param rowDimColumnKeys
     * @param newEntryRow
     * @param cacheRowIndex
     */
    protected void setOtherData(IDataModel dataModel, Map<String, BigDecimal> aggData,
                                Map<String, Integer> columnIndex,
                                Object[] rowData, Set<String> rowDimColumnKeys, int newEntryRow,
                                int cacheRowIndex, ApplyBillEntityData billEntityData) {
        // Fills non-dimension cells of one row in the cache, and in the grid when dataModel is not
        // null. Total columns take aggData values. Other columns take rowData at their column
        // index; indexes past the end of rowData give null in the grid and no cache cell. Fixed
        // system columns are cached but not written to the grid. With no rowData, cached values
        // are null and the grid is untouched.
        for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
            String key = column.getKey();
            if (key.endsWith("_text") || rowDimColumnKeys.contains(key)) { //排除文本列和行维度列
                continue;
            }
            if (aggData.containsKey(key)) {//汇总列
                BigDecimal data = aggData.get(key);
                if (dataModel != null) {
                    dataModel.setValue(key, data, newEntryRow);
                }
                billEntityData.addCellOtherData(cacheRowIndex, key, data);
            } else {
                if (rowData != null) {
                    if (!ApplyBillConstant.fixEntityTableKeySet.contains(key) && dataModel != null) { //排除一些固定字段不赋值
                        if (column.getValue() < rowData.length) {
                            dataModel.setValue(key, rowData[column.getValue()], newEntryRow);//其他列
                        } else {
                            dataModel.setValue(key, null, newEntryRow);
                        }
                    }
                    if (column.getValue() < rowData.length) { //防止加列出现数组越界异常（行数据长度小于列数）
                        billEntityData.addCellOtherData(cacheRowIndex, key, rowData[column.getValue()]);
                    }
                } else {
                    billEntityData.addCellOtherData(cacheRowIndex, key, null);
                }
            }
        }
    }


    /**
     * 获取列引用维度成员信息，可缓存
     *
     * @return
     */
    private Map<String, Map<Long, Long>> getOrCacheColumnRefMembInfo( Map<String, Map<Long, Long>> columnRefMembInfo) {
        // A null argument reads the member map from this field, loading it once from the
        // page-cache entry "ColumnRefMembInfo" or starting empty. A non-null argument stores it in
        // both places. The field's value is returned either way.
        if (columnRefMembInfo == null ) {
            if (this.columnRefMembInfo == null) {
                String cacheStr = getPageCache().get("ColumnRefMembInfo");
                if (cacheStr == null) {
                    columnRefMembInfo = new HashMap<>(16);
                } else {
                    columnRefMembInfo = (Map<String, Map<Long, Long>>)SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.columnRefMembInfo = columnRefMembInfo;
            }
        } else {
            getPageCache().put("ColumnRefMembInfo", SerializationUtils.serializeToBase64(columnRefMembInfo));
            this.columnRefMembInfo = columnRefMembInfo;
        }
        return this.columnRefMembInfo;
    }


    /**
     * 动态  按钮的状态
     *
     * @param fieldStatus
     */
    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        // The view-data button is shown in addition to the base buttons.
        super.setButtonStatus(fieldStatus);
        fieldStatus.addShowKeys(ApplyBillConstant.btns_viewdata);
    }


    /**
     * 动态模型，隐藏基础数据字段
     *
     * @param fieldStatus
     */
    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        // Hides the dimension columns of every template; users see and edit the "_text" companion
        // columns instead.
        super.setColumnStatus(fieldStatus);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        for (EntryTemplateConfig templateConfig : entryInfoFromFormParam.getEntryTemplateConfig().values()) {
            if (templateConfig.getDimKeysList() != null) {
                for (String key : templateConfig.getDimKeysList()) {
                    fieldStatus.addHideKeys(key);
                }
            }
        }
    }


    /**
     * 查询模板，根据模板里的基础数据列，根据全部被切断出的路径，查询出数据，并填写到单据体
     *
     * @param datas 从下推来源单取出的数据
     */
    @Override
    protected void fillEntryData(Map<String, List<Object[]>> datas) {
        // Builds both caches from the loaded rows and fills each main grid with its top rows. For
        // each main entry, it fills central-org text, groups the detail rows, clears the grid, and
        // creates top rows from the common ancestors. It also creates a single root path node. At
        // the end every cache is written to the page cache.
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        String billNumber = getBillNumber();
        String billType;
        FormShowParameter formShowParameterBillType = this.getView().getFormShowParameter();
        // The "bill_type" form parameter must be present.
        billType = formShowParameterBillType.getCustomParam("bill_type").toString();
        String parentFormId = formShowParameterBillType.getParentFormId();
        //判断是否再打开是业务数据回写的填报表
        if (!"eb_centralappbill".equals(parentFormId)) {
            List<ApproveBill> query = getCenAppBillByRptOrColBill(billNumber, billType);
            if (query != null && query.size() == 1) {
                ApproveBill bill = query.get(0);
                billNumber = bill.getBillNo();
            }
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Long bizCtrlRangeId = getBizCtrlRangeId();
        // Any earlier cache state is discarded, because every entry is rebuilt here.
        this.allDetailData = new HashMap<>(16);
        this.allNodeEntryData = new HashMap<>(16);
        this.columnRefMembInfo = new HashMap<>(16);

        //根据控制体系获取维度对应的视图
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            // 遍历页签
            String entityKey = entry.getKey();
            long templateID = entry.getValue().getTemplateID();
            //业务子表模板无需处理
            if (entityKey.startsWith("bizentryentity")) {
                continue;
            }

            ApplyBillEntityData billEntityData = new ApplyBillEntityData();
            DetailMembBillData detailMembBillData = new DetailMembBillData();
            List<Object[]> data = datas.get(entityKey);
            if (data == null) {
                data = new ArrayList<>(16);
            }
            EntryTemplateConfig entryConfig = entry.getValue();
            List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
            EntryTemplateConfig templateConfig = entry.getValue();
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            // Scale factor 1/unit, for example unit 1000 gives 0.001.
            unitData = BigDecimal.ONE.divide(unitData);
            // Central-org text is written into the row arrays in place, before they are grouped.
            initCentralOrg(billNumber, data, main_collect, columnIndexes, templateID);
            //初始化明细数据分组数据
            Map<String, Map<String, Set<Long>>> groupMembsByStats = ApplyBillAggHelper.getInstance().initDetailDataGroup(detailMembBillData, data, modelCacheHelper, viewIds,
                    unitData, templateConfig);

            allDetailData.put(entityKey, detailMembBillData);

            // The grid is emptied so only the rebuilt top rows appear.
            getModel().deleteEntryData(entityKey);
            if (groupMembsByStats.size() > 0) {
                setEntityInitData(templateConfig, groupMembsByStats, detailMembBillData, entityKey, bizCtrlRangeId, modelCacheHelper, billEntityData);
            }

            // The root breadcrumb node has id 0, data index 0 and node index 1, and points at the
            // single view created here.
            EntityPathNode pathNode = new EntityPathNode(0L,
                    ResManager.loadKDString("全部", "BgApplyBillMultColTreePlugin_1", "epm-eb-formplugin"));
            pathNode.setNodeDataIndex(0);
            pathNode.setNodeIndex(1);

            ApplyBillEntityNodeData nodeData = new ApplyBillEntityNodeData();
            nodeData.addNodeData(billEntityData);
            nodeData.addNode(pathNode);

            allNodeEntryData.put(entityKey, nodeData);
        }

        cacheAllSourceData();
        getOrCacheColumnRefMembInfo(columnRefMembInfo);
        cacheAllBillEntityNodeData(false);
    }

    private void initCentralOrg(String billNumber, List<Object[]> billRowData, List<BaseColumn> main_collect, Map<String, Integer> columnIndexes, Long templateID) {
        // Writes central-org names into text columns sourced from CentralOrg. It looks up the
        // central approval bill by number. If that bill has sub items, each row gets the org of
        // the first child bill (status not "F") whose config for this template has a scope map
        // matching the row's dimension values. Otherwise, when the bill exists, every row gets the
        // bill's own org name.
        List<ApproveBill> approveBills;
        HashMap<String, String> centralOrgMap;
        boolean ishassubitems;
        DynamicObject ebCentralAppBillId = QueryServiceHelper.queryOne("eb_centralappbill", "parentid,id,billno,ishassubitems,splitnode,centralorg.name,approveconfig_tag", new QFilter[]{new QFilter("billno", "=", billNumber)});
        if (ebCentralAppBillId != null) {
            //父单据
            centralOrgMap = QueryCentralOrg(ebCentralAppBillId.getLong("id"));
            ishassubitems = ebCentralAppBillId.getBoolean("ishassubitems");
            QFilter qFilter = new QFilter("parentid", "=", ebCentralAppBillId.get("id"));
            qFilter.and("billstatus", "!=", "F");
            approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        } else {
            ishassubitems = false;
            centralOrgMap = null;
            approveBills = new ArrayList<>(16);
        }
        Map<String, String> dimkeyMapfieldKey = new HashMap<>(16);
        for (BaseColumn baseColumn : main_collect) {
            // DimensionColumn、RowDimensionColumn都有getDimNumber属性
            if (baseColumn instanceof DimensionColumn) {
                DimensionColumn ncolumn = (DimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            } else if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn ncolumn = (RowDimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            }
        }
        for (Object[] billRowDatum : billRowData) {
            List<ApproveBill> finalApproveBills = approveBills;
            main_collect.forEach(column -> {
                if (column instanceof TextColumn) {
                    TextColumn textColumn = (TextColumn) column;
                    if (SourceTextEnum.CentralOrg.getValue() == textColumn.getSourceTextEnum()) {
                        if (ishassubitems) {
                            for (ApproveBill approveBill : finalApproveBills) {
                                List<ApproveBillConfig> approveConfig = approveBill.getApproveconfig();
                                List<ApproveBillConfig> filterList = approveConfig.stream().
                                        filter(s -> Objects.equals(s.getTemplateId(), templateID)).collect(Collectors.toList());
                                List<Map<String, Set<Long>>> matchMemberIds = new ArrayList<>(16);
                                for (ApproveBillConfig approveBillConfig : filterList) {
                                    matchMemberIds.addAll(approveBillConfig.getMatchMemberIds());
                                }
                                boolean ismatch = false;
                                for (Map<String, Set<Long>> filterMemberIds : matchMemberIds) {
                                    Set<Boolean> isrowmatch = new HashSet<>(16);
                                    for (Map.Entry<String, Set<Long>> stringSetEntry : filterMemberIds.entrySet()) {
                                        String memberKey = stringSetEntry.getKey();
                                        Set<Long> values = stringSetEntry.getValue();
                                        // A scope dimension missing from the template counts as a
                                        // match and stops checking that map.
                                        if (dimkeyMapfieldKey.get(memberKey) == null) {
                                            isrowmatch.add(true);
                                            break;
                                        }
                                        Integer index = columnIndexes.get(dimkeyMapfieldKey.get(memberKey));
                                        // 行数据对应维度的value
                                        Object value = billRowDatum[index];
                                        // The row's member id must be in the allowed set for this
                                        // dimension.
                                        isrowmatch.add(values.contains(value));
                                    }
                                    if (!isrowmatch.contains(false)) {
                                        ismatch = true;
                                        break;
                                    }
                                }
                                if (ismatch) {
                                    Integer index = columnIndexes.get(column.getKey());
                                    billRowDatum[index] = centralOrgMap.get(approveBill.getBillNo());
                                    break;
                                }
                            }
                        } else if (ebCentralAppBillId != null) {
                            Integer index = columnIndexes.get(column.getKey());
                            billRowDatum[index] = ebCentralAppBillId.getString("centralorg.name");
                        }
                    }
                }
            });
        }
    }

    private HashMap<String, String> QueryCentralOrg(Long id) {
        // Maps each child approval bill number to its central org name.
        HashMap<String, String> centralOrgMap = new HashMap<>(16);
        DynamicObjectCollection ebCentralAppBills = QueryServiceHelper.query("eb_centralappbill", "parentid,id,billno,ishassubitems,splitnode,centralorg.name,approveconfig_tag", new QFilter[]{new QFilter("parentid", "=", id)});
        if (ebCentralAppBills.size() > 0) {
            for (DynamicObject ebCentralAppBill : ebCentralAppBills) {
                centralOrgMap.put(ebCentralAppBill.getString("billno"), ebCentralAppBill.getString("centralorg.name"));
            }
        }
        return centralOrgMap;
    }

    /**
     * 根据行单据号，查询联查来的集中审批单
     *
     * @param billNo
     * @return
     */
    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {
        // Finds uncancelled approval bills listing this bill: a collect bill is matched on
        // sumbillno; an apply bill is matched on reportbillno among rows whose sumbillno is empty.
        QFilter qFilter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        //编报单据
        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNoField = "reportbillno";
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }
        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        return approveBills;
    }

    /**
     * 填写某个页签数据
     *
     * @param templateConfig 单据模板配置
     * @param groupMembsByStats  维度与成员对应关系分组
     * @param entityKey 页签标识
     * @param billEntityData
     */
    protected void setEntityInitData(EntryTemplateConfig templateConfig, Map<String
                                             , Map<String, Set<Long>>> groupMembsByStats,
                                     DetailMembBillData detailMembBillData,
                                     String entityKey,
                                     Long bizCtrlRangeId,
                                     IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData) {
        // Fills one entry with its top rows. Cube figures are queried once for all top rows, and
        // only when the template has a tree dimension. Rows are created in one batch, and each one
        // is filled from its member map with figures scaled by 1/unit in currency columns.
        List<Map<String, String>> allFirstRow = getAllFirstRow(templateConfig, groupMembsByStats, detailMembBillData);
        if (allFirstRow.size() > 0) {
            List<String> dimKeysList = templateConfig.getDimKeysList();
            List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
            Set<String> noDetailKeys = dimKeysList.stream().filter(dimKey -> !notTreeDimKeys.contains(dimKey)).collect(Collectors.toSet());
            Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(allFirstRow.size());
            // If every dimension is a not-tree dimension, no cube query parameters are built.
            if (CollectionUtils.isNotEmpty(noDetailKeys)) {
                //有非明细维度
                for (int i = 0; i < allFirstRow.size(); i++) {
                    noDetailMembers.put(i, allFirstRow.get(i));
                }
            }
            Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().getOlapDataForNoDetail(templateConfig, noDetailMembers, templateConfig.getAggKeys());

            //查询好了数据，再添加行数据
            int[] newRowIndexs = getModel().batchCreateNewEntryRow(entityKey, allFirstRow.size());
            //初始化第一行
            int count = 0;
            for (Map<String, String> sameParentNum : allFirstRow) {
                BigDecimal unitData = getUnitData(templateConfig.getUnit());
                List<BaseColumn> columns = templateConfig.getEntryColumns();
                //单位换算系数
                unitData = BigDecimal.ONE.divide(unitData);
                Map<String, BigDecimal> data = Maps.newHashMap();
                if (aggColumnDataMap != null && aggColumnDataMap.get(count) != null) {
                    data = changeBigDecimalUnit(aggColumnDataMap.get(count), unitData, columns, templateConfig.getCurrencyColumnKeys());
                }
                int rowIndex = newRowIndexs[count++];
                setEntityInitData(rowIndex, sameParentNum, detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, data);
            }
        }
    }

    /**
     * 金额单位转换
     * @param data
     * @param unitData
     * @param dataColumns
     * @return
     */
    private Map<String, BigDecimal> changeBigDecimalUnit(Map<String, BigDecimal> data, BigDecimal unitData, List<BaseColumn> dataColumns,Set<String> currencyColumnKeys) {
        // Scales currency columns by unitData and leaves others as they are; a null currency value
        // becomes zero and a null map returns null. With factor 0.001, 25000 becomes 25.
        if(data == null) {
            return null;
        }
        Map<String, BigDecimal> modifiedMap = data.entrySet().stream()
                .collect(Collectors.toMap(s -> s.getKey(), entry-> {
                    if(!(isCurrencyColumn(entry.getKey(),currencyColumnKeys) )){
                         return entry.getValue();
                        }
                    if(entry.getValue() != null) {
                        return entry.getValue().multiply(unitData) ;
                }
                return BigDecimal.ZERO;
        }));
        return modifiedMap;
    }

    /**
     * True when the key is one of the currency column keys.
     */
    private boolean isCurrencyColumn(String key, Set<String>  currencyColumnKeys) {
        if(currencyColumnKeys.contains(key))
            return true;
        return false;
    }

    /**
     * 从统计维度组合中提取当前行的维度数据
     * @param templateConfig
     * @param groupMembsByStats
     * @param detailMembBillData
     * @return
     */
    protected List<Map<String, String>> getAllFirstRow(EntryTemplateConfig templateConfig, Map<String, Map<String, Set<Long>>> groupMembsByStats, DetailMembBillData detailMembBillData) {
        // Each group key is the comma-joined member ids of the not-tree dimensions in order; each
        // id becomes a single-member set for its dimension. For example "101,202" with not-tree
        // keys [h_a, h_b] sets h_a to {101} and h_b to {202}. An empty key means no not-tree
        // dimensions. Groups with no common ancestor produce no top row.
        List<Map<String, String>> allFirstRow = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Set<Long>>> entry : groupMembsByStats.entrySet()) {
            Map<String, Set<Long>> dimsMembId = entry.getValue();
            if(entry.getKey().length() > 0) {
                String[] membIds = entry.getKey().split(",");
                for (int i = 0; i < membIds.length; i++) {
                    Set<Long> ids = new HashSet<>(1);
                    ids.add(Long.valueOf(membIds[i]));
                    dimsMembId.put(templateConfig.getNotTreeDimKeys().get(i), ids);
                }
            }
            Map<String, String> sameParentNum = getSameParentNum(templateConfig, dimsMembId);
            replateFirstRowMemb(sameParentNum, templateConfig, dimsMembId);
            if(!sameParentNum.isEmpty()) {
                allFirstRow.add(sameParentNum);
            }
        }
        return allFirstRow;
    }

    @Override
    public void click(EventObject evt) {
        // Breadcrumb labels have keys starting with "path_"; clicking one returns to that view.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(key.startsWith("path_")) {
            backToNode(key, false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations whose keys start with "viewdata" or "queryplan" open their dialogs after the
        // base handling.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if (opKey.startsWith("viewdata")) {
            doViewData(opKey);
        }else if (opKey.startsWith("queryplan")) {
            doQueryPlan();
        }
    }

    @Override
    protected Boolean beforeEntryEntityExport() {
        // Prepares the custom dimension choice for export. For each main entry it lists visible,
        // non-system dimension columns that are configured for statistics. Templates with several
        // candidates go into a selection dialog; a template with exactly one gets it chosen
        // directly. Direct choices are stored in the page cache. Returns true when the dialog was
        // opened, in which case the export runs from closedCallBack.
        BgApplyENtryInfo formParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = formParam.getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<CustomSelectGroup> groups = new ArrayList<>(16);
        Map<Long, String> definedDimensions = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entryKey = entry.getKey();
            if(!entryKey.startsWith("entryentity")) {
                continue;
            }
            CustomSelectGroup group = new CustomSelectGroup();
            List<CustomSelectItem> customSelectItems = new ArrayList<>(16);
            EntryTemplateConfig tempConfig = entry.getValue();
            long templateId = tempConfig.getTemplateID();
            Set<String> dims = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateId);
            List<BaseColumn> entryColumns = tempConfig.getEntryColumns();
            entryColumns.forEach(col -> {
                String colDimNumber = null;
                if (col instanceof DimensionColumn || col instanceof RelationDimensionColumn
                        || col instanceof RowDimensionColumn) {
                    colDimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(col, modelCacheHelper);
                }
                if (StringUtils.isNotEmpty(colDimNumber) && col.isFinalVisible()
                        && !SysDimensionEnum.include(colDimNumber, true) && dims.contains(colDimNumber)) {
                    customSelectItems.add(new CustomSelectItem(colDimNumber, col.getTitle()));
                }
            });
            if(customSelectItems.size() > 1) {
                group.setKey(String.valueOf(templateId));
                group.setName(tempConfig.getName());
                CustomSelectItemSetting setting = new CustomSelectItemSetting();
                setting.setMultiply(false);
                group.setSetting(setting);
                group.setCustomSelectItems(customSelectItems);
                groups.add(group);
            }else if(customSelectItems.size() == 1) {
                definedDimensions.put(templateId, customSelectItems.get(0).getKey());
            }
        }
        getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(definedDimensions));
        if(groups.size() != 0) {
            openCustomDimSel(groups);
            return true;
        }
        return false;
    }

    private void openCustomDimSel(List<CustomSelectGroup> groups) {
        // The dialog returns to closedCallBack under "openCusDimSelForm".
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        CustomShowParam customShowParam = instance.createCustomShowParam(groups, ResManager.loadKDString("自定义维度选择", "", "", new Object[0]), null, 10);
        FormShowParameter formShowParameter = instance.getCustomPageParameter(customShowParam);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openCusDimSelForm"));
        this.getView().showForm(formShowParameter);
    }

    private void doQueryPlan() {
        // Opens the business-plan query for the focused row of the current tab. The entry key is
        // the tab key without its first three characters, and the matching "biz" sub-entry must
        // also be configured. The row's business-plan-detail flag must be true and at least one
        // plan tab must apply, otherwise an error is raised. Row, view data and settings are
        // passed to the 1200x600 modal as serialized parameters.
        Tab tabap = this.getView().getControl("tabap");
        String currentTab = tabap.getCurrentTab();
        String entryentityname=currentTab.substring(3,currentTab.length());
        EntryGrid entrygrid = this.getView().getControl(entryentityname);
        int focusRow = entrygrid.getEntryState().getFocusRow();
        if (focusRow == -1) {
            getView().showTipNotification(ResManager.loadKDString( "请选择一行数据。" , "BgApplyBillPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        //获取全局参数并校验
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        String bizentityName="biz"+entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        if(entityEntryTemplateConfig==null||bizentityEntryTemplateConfig==null){
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        Object value = getModel().getValue(busPlanDetailKey, focusRow);
        // The flag is read as text and parsed, so a missing value counts as false.
        if(value==null||!Boolean.parseBoolean(value.toString())){
            throw new KDBizException(ResManager.loadKDString("请勾选预算申报信息当前行的“业务计划明细”。",
                    "BgApplyBillPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        List<String> bizTableKeys = openBizTableKeys(focusRow,entryentityname);
        if (bizTableKeys == null || bizTableKeys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请勾选预算申报信息当前行的“业务计划明细”。",
                    "BgApplyBillPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        ApplyBillEntityNodeData nodeData = getOrCacheBillEntityNodeData(entryentityname, null);
        ApplyBillEntityData entityNodeData = nodeData.getCurrentNodeData();
        DynamicObject dataentity = getModel().getEntryRowEntity(entryentityname, focusRow);
        FormShowParameter formShowParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1200");
        styleCss.setHeight("600");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setFormId("eb_queryplan");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //组装全场参数
        String paramStr=(String) getView().getFormShowParameter().getCustomParam("bgApplyENtryInfo");
        formShowParameter.setCustomParam("bgApplyENtryInfo", paramStr);
        formShowParameter.setCustomParam("dny", SerializationUtils.serializeToBase64(dataentity));
        formShowParameter.setCustomParam("allApplyBillEntityData", SerializationUtils.serializeToBase64(entityNodeData));
        formShowParameter.setCustomParam("entryentityname", bizentityName);
        formShowParameter.setCustomParam("entryname", entryentityname);
        formShowParameter.setCustomParam("bizCtrlRangeId", String.valueOf(bizCtrlRangeId));
        formShowParameter.setCustomParam("row",focusRow);
        formShowParameter.setCustomParam("bizEntryCache", this.getView().getPageCache().get("bizEntryCache"));
        formShowParameter.setCustomParam("BizPlanRangeSumKeys", SerializationUtils.serializeToBase64(bizTableKeys));
        this.getView().showForm(formShowParameter);
    }

    protected List<String> openBizTableKeys(int row,String entryname) {
        // Returns the plan tab keys for a row of a main entry, or an empty list for other entries
        // or no row. When the template and member combination has no configured range keys, every
        // column of the matching "biz" sub-entry is used; otherwise only the columns whose keys
        // are listed.
        List<String> tabKeys = new ArrayList<>(16);
        if (!entryname.startsWith("entryentity") || row == -1) {
            return tabKeys;
        }
        DynamicObject dataentity = getModel().getEntryRowEntity(entryname, row);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entryname);
        long templateID = entryTemplateConfig1.getTemplateID();
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
        String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
        String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(templateID), dimStr);
        Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, entryname, dataentity);
        // For example "entryentity1" becomes "bizentryentity1".
        String bizentityName = entryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
        if (bizPlanRangeSumKeys == null || bizPlanRangeSumKeys.isEmpty()) {
            for (BaseColumn entryColumn : bizEntryCfg.getEntryColumns()) {
                tabKeys.add(entryColumn.getBizPlanTabKey());
            }
        } else {
            List<String> keys = new ArrayList<>(16);
            for (Map.Entry<String, Set<String>> stringSetEntry : bizPlanRangeSumKeys.entrySet()) {
                keys.addAll(stringSetEntry.getValue());
            }
            tabKeys = bizEntryCfg.getEntryColumns().stream().filter(s -> keys.contains(s.getKey()))
                    .map(BaseColumn::getBizPlanTabKey).collect(Collectors.toList());
        }
        return tabKeys;
    }

    private void doViewData(String opKey) {
        // Offers the tree dimensions (dimension keys not in the not-tree list) with their titles,
        // and preselects the current view's column or else the first one. With no tree dimension
        // nothing opens; the result returns under "viewData".
        String currentEntityKey = getCurrentEntityKey();
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(currentEntityKey);
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        List<String> dimKeysList = templateConfig.getDimKeysList();
        List<Pair<String, String>> dimInfo = new ArrayList<>(16);
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            String columnKey = column.getKey();
            if(dimKeysList.contains(columnKey) && !notTreeDimKeys.contains(columnKey)) {
                dimInfo.add(new Pair<>(columnKey, column.getTitle()));
            }
        }
        if(dimInfo.isEmpty()) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(currentEntityKey, null);
        String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
        if (currentDimColumnKey == null) {
            currentDimColumnKey = dimInfo.get(0).p1;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_viewdataway");
        formShowParameter.setCustomParam("ROWDIMINFO",SerializationUtils.toJsonString(dimInfo));
        formShowParameter.setCustomParam("DEFAULTDIMCOLUMN", currentDimColumnKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewData"));
        getView().showForm(formShowParameter);
    }

    private void backToNode(String nodeKey, boolean fromViewData) {
        // Returns the grid to a path node's view. An init node, or a call from view data, shows
        // all rows for the first node. For later nodes it shows all rows with parents open when
        // the node was opened fully; otherwise levels 1 and 2, with level 1 open and deeper
        // parents closed. Other nodes show their visible rows. Edits made in the current view are
        // copied into the target first.
        String entityKey = getCurrentEntityKey();
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
        ApplyBillEntityData toNodeData = entityNodeData.getNodeDataByKey(nodeKey);
        EntityPathNode nodeByKey = entityNodeData.getNodeByKey(nodeKey);
        List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(entityKey);
        this.getModel().deleteEntryData(entityKey);
        String nodeDimColumn = nodeByKey.getRefDimColumnKey();
        int[] cacheDataRowIndexs;
        if(nodeByKey.isInitNode() || fromViewData) {
            boolean isFirstNode = entityNodeData.getNodes().get(0) == nodeByKey;
            if(isFirstNode) {
                int rowSize = toNodeData.getRowIds().size();
                cacheDataRowIndexs = new int[rowSize];
                for (int i = 0; i < rowSize; i++) {
                    cacheDataRowIndexs[i] = i;
                }
            }else {
                List<Integer> cacheDataRowIndexList = new ArrayList<>(16);
                List<EntityCellBaseData> listDataOfColumn = toNodeData.getListDataOfColumn(nodeDimColumn);
                for (int index = 0; index < listDataOfColumn.size(); index++) {
                    EntityCellBaseData entityCellBaseData = listDataOfColumn.get(index);
                    if(nodeByKey.isOpenAll()) {
                        cacheDataRowIndexList.add(index);
                        if(!entityCellBaseData.isLeaf()) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    }else {
                        int level = entityCellBaseData.getLevel();
                        if(level == 1 || level == 2) {
                            cacheDataRowIndexList.add(index);
                        }
                        if(!entityCellBaseData.isLeaf() && level != 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        }else if(!entityCellBaseData.isLeaf() && level == 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    }
                }
                cacheDataRowIndexs = new int[cacheDataRowIndexList.size()];
                for (int i = 0; i < cacheDataRowIndexList.size(); i++) {
                    cacheDataRowIndexs[i] = cacheDataRowIndexList.get(i);
                }
            }
        }else {
            cacheDataRowIndexs = getChildCacheRowIndexs(-1, toNodeData, nodeDimColumn);
        }
        // 更新当前实体未持久化参数数据到缓存
        ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
        // If the current view had changes, totals are recomputed for every view from the first up
        // to the target.
        if (toNodeData != currentNodeData) {
            boolean hasChangeRow = updateAllEntryModifiedData(entityKey,currentNodeData,toNodeData);
            // 如果更新了数据就重新计算整个分录的聚合参数
            if(hasChangeRow) {
                for (ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()) {
                    updateNowEntryAggData(entityKey, nodeData);
                    if(nodeData == toNodeData) {
                        break;
                    }
                }
            }
        }
        // The node stack is trimmed through removeNodeDataByKey before the target rows are drawn.
        entityNodeData.removeNodeDataByKey(nodeKey);
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        this.setNeedDealPropchange(false);
        // A page position of -1 inserts the rows from the top of the emptied grid.
        openChildRowFromCache(this.getModel(),toNodeData,-1,-1,cacheDataRowIndexs,entityKey,templateConfig.getColumnIndex(),nodeDimColumn);
        this.setNeedDealPropchange(true);
        updatePathShow(entityKey,entityNodeData.getNodes());
        getOrCacheBillEntityNodeData(entityKey, entityNodeData);
        backNewRowAfterChangeNode(newRowObjs, entityKey);
    }

    private List<DynamicObject> cacheNewRowB4ChangeNode(String entryKey) {
        // Collects unsaved rows (id null or 0) so they can be appended back after the grid is
        // rebuilt.
        DynamicObjectCollection entryRowObjs = getModel().getEntryEntity(entryKey);
        List<DynamicObject> newRowObjs = new ArrayList<>(16);
        entryRowObjs.forEach(row -> {
            Long rowId = row.getLong("id");
            if(rowId == null || rowId.equals(0L)) {
                newRowObjs.add(row);
            }
        });
        return newRowObjs;
    }

    private void backNewRowAfterChangeNode(List<DynamicObject> newRowObjs, String entryKey) {
        // Re-appends the set-aside unsaved rows at the end of the grid in their original order.
        IDataModel dataModel = getModel();
        for (DynamicObject rowObj : newRowObjs) {
            dataModel.createNewEntryRow(entryKey, rowObj);
        }
    }

    private void updateNowEntryAggData(String entityKey, ApplyBillEntityData entityData) {
        // Recomputes every total cell of one view from the detail data, using each cache row's
        // member numbers.
        DetailMembBillData detailMembBillData = getOrCacheDetailData(entityKey, null);
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Set<String> allAggColumnKeys = templateConfig.getAggKeys();
        int rowSize = entityData.getRowIds().size();
        Map<String, String> dimMembNums = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {
            for (String dimColumnKey : dimKeysList) {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex, dimColumnKey);
                dimMembNums.put(dimColumnKey, cellBaseData.getNumber());
                sb.append(cellBaseData.getNumber()).append(',');
            }
            Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(dimMembNums, detailMembBillData,
                allAggColumnKeys, templateConfig);
            for (Map.Entry<String, BigDecimal> dataEntry : data.entrySet()) {
                entityData.addCellOtherData(rowIndex, dataEntry.getKey(), dataEntry.getValue());
            }
            sb.setLength(0);
            dimMembNums.clear();
        }
    }

    private boolean updateAllEntryModifiedData(String entityKey, ApplyBillEntityData nowNodeData,
        ApplyBillEntityData toNodeData) {
        // Copies changes into the target view and adds the changed row ids of this entry to the
        // page cache.
        Map<String, Set<Long>> changedRowIds = getChangedRowIds();
        Set<Long> cRowIds = changedRowIds.computeIfAbsent(entityKey, key -> new HashSet<>(16));
        boolean hasChangedRow = syncChangeOnNodeData(nowNodeData, toNodeData, cRowIds);
        if (hasChangedRow) {
            cacheChangedRowIds(changedRowIds);
        }
        return hasChangedRow;
    }

    private boolean syncChangeOnNodeData(ApplyBillEntityData nowNodeData, ApplyBillEntityData toNodeData,
        Set<Long> cRowIds) {
        // Walks the source view's changed flags; for each changed row it copies all non-dimension
        // cells to the target row with the same id and flags that row changed. Rows the target
        // lacks are skipped. Returns true when any row was changed, even if nothing was copied.
        int rowIndexSource = 0;
        boolean hasChangedRow = false;
        List<Boolean> rowChangeds = (List<Boolean>) (List) nowNodeData.getRowChanged();
        for (Boolean b : rowChangeds) {
            boolean rowChanged = b;
            if (rowChanged) {
                Long rowId = nowNodeData.getRowIbByIndex(rowIndexSource);
                if (cRowIds != null) {
                    cRowIds.add(rowId);
                }
                hasChangedRow = true;
                if (toNodeData != null) {
                    int rowIndexTarget = toNodeData.getRowIndexByRowId(rowId);
                    if (rowIndexTarget == -1) {
                        rowIndexSource++;
                        continue;
                    }
                    Set<String> otherDataKeys = toNodeData.getOtherDataKeys();
                    for (String key : otherDataKeys) {
                        toNodeData.addCellOtherData(rowIndexTarget, key,
                            nowNodeData.getCellOtherData(rowIndexSource, key));
                    }
                    toNodeData.setRowChanged(rowIndexTarget, true);
                }
            }
            rowIndexSource++;
        }
        return hasChangedRow;
    }

    @Override
    protected void afterInitEntityData() {
        // After loading, the breadcrumb of every entry is drawn and relation values and reject
        // text are set on all rows.
        super.afterInitEntityData();
        updateAllEntryNodePathShow();
        afterInitRowData();
    }

    private void afterInitRowData() {
        // Business sub-entries and empty grids are skipped.
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            if (isBizEntry(entryKey)) {
                return;
            }
            int rowCount = getModel().getEntryRowCount(entryKey);
            if (rowCount > 0) {
                List<Integer> rowIndexs = CommonServiceHelper.buildIntArrays(rowCount);
                updateRowsRelationValues(rowIndexs, tempConfig);
                setRowRejectTxt(entryKey, rowIndexs);
            }
        });
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        // Breadcrumb labels are created at runtime, so a Label control is supplied for keys
        // starting with "path_" and this plugin is registered for its clicks.
        super.onGetControl(e);
        String key = e.getKey();
        if (key == null || !key.startsWith("path_")) {
            return;
        }
        Label label = new Label();
        label.setKey(key);
        label.setView(this.getView());
        label.setModel(this.getModel());
        label.addClickListener(this);
        e.setControl(label);
    }

    protected void updateAllEntryNodePathShow() {
        // Redraws the breadcrumb of every entry that has a view stack.
        Map<String, ApplyBillEntityNodeData> billEntityNodeData = getAllBillEntityNodeData();
        for (Map.Entry<String, ApplyBillEntityNodeData> entry : billEntityNodeData.entrySet()) {
            updatePathShow(entry.getKey(), entry.getValue().getNodes());
        }
    }

    protected DetailMembBillData getSourceData(String entryKey) {
        // Returns the detail data, reloaded from the page cache if needed.
        return getOrCacheDetailData(entryKey, null);
    }

    protected void cacheAllSourceData() {
        // Writes every in-memory detail data object to the page cache.
        if (allDetailData == null) {
            return;
        }
        allDetailData.forEach(this::getOrCacheDetailData);
    }

    protected Map<String, DetailMembBillData> getAllSourceData() {
        // Reloads main entries from the page cache when the map holds fewer than half as many
        // entries as there are templates. For example 4 templates with 1 cached entry triggers a
        // reload, while 2 cached entries do not.
        if (allDetailData == null) {
            allDetailData = new HashMap<>(16);
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        if (entryTemplateConfig.size() > allDetailData.size() * 2) {
            for (String key : entryTemplateConfig.keySet()) {
                if (isMainEntry(key)) {
                    getOrCacheDetailData(key, null);
                }
            }
        }
        return allDetailData;
    }

    protected void cacheSourceData(String entryKey) {
        // Writes one entry's detail data to the page cache, if it is loaded.
        if (allDetailData == null) {
            return;
        }
        DetailMembBillData detailMembBillData = allDetailData.get(entryKey);
        if (detailMembBillData == null) {
            return;
        }
        getOrCacheDetailData(entryKey, detailMembBillData);
    }

    protected DetailMembBillData getOrCacheDetailData(String entryKey, DetailMembBillData detailMembBillData) {
        // A null argument reads from memory, or else from the page cache with the template config
        // attached again, and returns null when neither has it. A non-null argument is stored in
        // both places. computeIfAbsent does not store a null result.
        if (allDetailData == null) {
            allDetailData = new HashMap<>(16);
        }
        String cacheKey = "DetailRowBillData_" + entryKey;
        if (detailMembBillData == null) {
            detailMembBillData = allDetailData.computeIfAbsent(entryKey, key -> {
                String cacheStr = (String)getPageCache().getBigObject(cacheKey);
                if (notEmpty(cacheStr)) {
                    DetailMembBillData billData =
                        (DetailMembBillData)SerializationUtils.deSerializeFromBase64(cacheStr);
                    if (billData != null) {
                        billData.setTemplateConfig(getTempConfig(entryKey));
                    }
                    return billData;
                }
                return null;
            });
        } else {
            getPageCache().putBigObject(cacheKey, SerializationUtils.serializeToBase64(detailMembBillData));
            allDetailData.put(entryKey, detailMembBillData);
        }
        return detailMembBillData;
    }

    protected ApplyBillEntityData getCurrentNodeData(String mainEntryKey) {
        // Returns null when the entry has no view stack.
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(mainEntryKey, null);
        if (entityNodeData == null) {
            return null;
        }
        return entityNodeData.getCurrentNodeData();
    }

    protected Map<String, ApplyBillEntityNodeData> getAllBillEntityNodeData() {
        // Like getAllSourceData, this reloads main entries from the page cache when fewer than
        // half of the templates are in memory.
        if (allNodeEntryData == null) {
            allNodeEntryData = new HashMap<>(16);
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        if (entryTemplateConfig.size() > allNodeEntryData.size() * 2) {
            for (String key : entryTemplateConfig.keySet()) {
                if (isMainEntry(key)) {
                    getOrCacheBillEntityNodeData(key, null);
                }
            }
        }
        return allNodeEntryData;
    }

    protected void cacheAllBillEntityNodeData(boolean clearAll) {
        // With clearAll, page-cache copies are removed and memory is reset; otherwise every view
        // stack is written to the page cache.
        if (allNodeEntryData == null) {
            return;
        }
        if (clearAll) {
            for (String entryKey : allNodeEntryData.keySet()) {
                String cacheKey = "ApplyBillEntityNodeData_" + entryKey;
                getPageCache().removeBigObject(cacheKey);
            }
            allNodeEntryData = new HashMap<>(16);
        } else {
            allNodeEntryData.forEach(this::getOrCacheBillEntityNodeData);
        }

    }

    protected ApplyBillEntityNodeData getOrCacheBillEntityNodeData(String entryKey,
        ApplyBillEntityNodeData entityNodeData, boolean backDefault) {
        String cacheKey = "ApplyBillEntityNodeData_" + entryKey;
        if (allNodeEntryData == null) {
            allNodeEntryData = new HashMap<>(10);
        }
        if (entityNodeData == null) {
            entityNodeData = allNodeEntryData.computeIfAbsent(entryKey, key -> {
                String cacheStr = (String)getPageCache().getBigObject(cacheKey);
                if (notEmpty(cacheStr)) {
                    return (ApplyBillEntityNodeData)SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                if (backDefault) {
                    return new ApplyBillEntityNodeData();
                }
                return null;
            });
        } else {
            allNodeEntryData.put(entryKey, entityNodeData);
            getPageCache().putBigObject(cacheKey, SerializationUtils.serializeToBase64(entityNodeData));
        }
        return entityNodeData;
    }

    protected void cacheBillEntryNodeData(String entryKey) {
        // Writes one entry's view stack to the page cache, if it is loaded.
        if (allNodeEntryData == null) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = allNodeEntryData.get(entryKey);
        if (entityNodeData == null) {
            return;
        }
        getOrCacheBillEntityNodeData(entryKey, entityNodeData);
    }

    protected ApplyBillEntityNodeData getOrCacheBillEntityNodeData(String entryKey,
        ApplyBillEntityNodeData entityNodeData) {
        return getOrCacheBillEntityNodeData(entryKey, entityNodeData, false);
    }

    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        // Writes each main entry to its table. Unsaved grid rows are checked and inserted. For
        // each row with recorded starting values, an audit record is built; rows created by edits
        // are inserted and other rows get column updates. If the collect org changed since it was
        // last stored, the bill's old rows are deleted first. Results, rows to delete and new-row
        // ids are passed back through the event arguments.
        Map<String, DetailMembBillData> detailDatas = getAllSourceData();
        Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        String billNumber = getBillNumber();
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        Long currentOrgId = (Long)getValue("collectorg", "id");
        Long lastCollectOrg = getOrCacheLastCollectOrg(null);
        // A change of collect org since the value was last stored means the bill's existing rows
        // in each table are deleted before the inserts.
        boolean needDelOldRecord = lastCollectOrg != null && !lastCollectOrg.equals(currentOrgId);
        Map<String, List<AuditRecordObj>> allAuditRecordObjs = new HashMap<>(16);
        Map<String, List<Integer>> allToDelRowIndex = new HashMap<>(16);
        Map<String, Map<Integer, Long>> allNewRowIndexMapId = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (Map.Entry<String, EntryTemplateConfig> entry : eNtryInfo.getEntryTemplateConfig().entrySet()) {
            String entityKey = entry.getKey();
            if (isBizEntry(entityKey)) {
                continue;
            }
            List<AuditRecordObj> auditRecordList = new ArrayList<>(16);
            allAuditRecordObjs.put(entityKey, auditRecordList);
            EntryTemplateConfig templateConfig = entry.getValue();
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            List<BaseColumn> main_columns = templateConfig.selectEntryColumnsNoDimText();
            main_columns.removeIf(BaseColumn::isIgnoreDB);
            String tableName = templateConfig.getEntryTable();
            Map<Long, Map<String, Object>> entityAllChangeVals = changeAuditData.get(entityKey);
            DetailMembBillData detailData = detailDatas.get(entityKey);
            // Builds the lookup by row id used through getSourceDataRowStatus below.
            detailData.initRowStatusByRowId();
            Map<String, Integer> columnMapIndex = templateConfig.getColumnIndex();
            Map<String, BaseColumn> columnMap = main_columns.stream().collect(Collectors.toMap(p -> p.getKey(), p -> p));
            List<String> dimColumnKeys = templateConfig.getDimKeysList();
            List<Object[]> toSaveRowsData = new ArrayList<>(16);
            List<Object[]> toUpdateRowsData = new ArrayList<>(16);
            Map<Integer, Long> rowIndexMapId = new HashMap<>(16);
            List<Integer> todelRowIndexs = new ArrayList<>(16);
            selectNewRowInfo(toSaveRowsData, templateConfig, getBillType(), billNumber, entityKey, detailData,
                unitData, rowIndexMapId, todelRowIndexs);
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            updateAuditRecord(templateConfig.getCurrencyColumnKeys(), entityAllChangeVals, unitData);
            Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
            if (!toSaveRowsData.isEmpty()) {

                for (Object[] rowVal : toSaveRowsData) {
                    AuditRecordObj recordObj = selectNewRowAuditRecord(rowVal, templateConfig);
                    addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                }
                // Any new row makes the page reload after saving.
                eventArgs.setReloadPage(true);
                eventArgs.setHasNewRow(true);
            }

            if (entityAllChangeVals != null) {
                Map<String, Object> moddifVals = new HashMap<>(16);
                for (Map.Entry<Long, Map<String, Object>> changedDataEntry : entityAllChangeVals.entrySet()) {
                    Long rowId = changedDataEntry.getKey();
                    RowDataStatus rowDataStatus = detailData.getSourceDataRowStatus().get(rowId);
                    if (rowDataStatus == null) {
                        continue;
                    }
                    Object[] rowData = detailData.getAllRowData().get(rowDataStatus.getRowIndex());
                    Map<String, BigDecimal> bizData = null;
                    // A non-detail row also gets its computed totals for the audit record.
                    if (!rowDataStatus.isDetail()) {
                        Map<String, String> dimMembParam =
                            selectRowDimMembNum(dimColumnKeys, rowData, columnMapIndex,
                                templateConfig.selectColumnMapDimNum(), modelCacheHelper, dimViewMap);
                        bizData = ApplyBillAggHelper.getInstance().getData(dimMembParam, detailData,
                            templateConfig.getAggKeys(), templateConfig);
                    }
                    // The row is converted with changeValByUnit for storage, copied, and converted
                    // back afterwards with changeValByDivideUnit, so the cached detail row keeps
                    // the scale it had before.
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), false);
                    updateUnit(bizData, unitData, templateConfig.getCurrencyColumnKeys());
                    AuditRecordObj recordObj = selectRowAuditRecord(rowData, templateConfig, false, rowDataStatus.isDetail(), changedDataEntry.getValue(),
                        bizData);
                    addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                    // Rows created by edits are inserted with type EDIT_NOTDETAIL; other rows
                    // contribute column updates grouped by their SQL text.
                    if (rowDataStatus.isNewEdit()) {
                        setDefaultColumnVal(rowData, rowId, getBillType(), billNumber, EntityRowDataType.EDIT_NOTDETAIL.getNumber(),
                            main_columns, columnMapIndex);
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toSaveRowsData.add(rowDataCopy);
                    } else {
                        selectChangeVal(moddifVals, rowData, Collections.emptySet(), unitData,
                            changedDataEntry.getValue().keySet(), columnMap, columnMapIndex);
                        ApplyBillPluginUitl.selectToUpdateVal(moddifVals, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toUpdateRowsData.add(rowDataCopy);
                    }
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), true);
                }
            }
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            allNewRowIndexMapId.put(entityKey, rowIndexMapId);
            DBRoute route = new DBRoute("epm");
            if (needDelOldRecord) {
                String sql = "delete from %s where fbillnumber = ?";
                // Deletes every row of this bill number in the entry table.
                executeOrBatch(route, String.format(sql, tableName),
                    Collections.singletonList(new Object[] {billNumber}), true);
            }
            if (!toSaveRowsData.isEmpty()) {
                String insertSql = ApplyTemplateUtils.buildInsertSql(tableName, main_columns);
                updateModifInfo(toSaveRowsData, userId, now);
                executeOrBatch(route, insertSql, toSaveRowsData, true);
                eventArgs.setToSaveRowsData(toSaveRowsData);
                log.info("saveDB:" + billNumber + "entry:" + entityKey + ":count:" + toSaveRowsData.size());
            }
            if (!toUpdateVals.isEmpty()) {
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                    executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                }
                eventArgs.setToUpdateRowsData(toUpdateRowsData);
                log.info("udpateDB:" + billNumber + "entry:" + entityKey + ":count:" + toUpdateVals.size());
            }
        }
        eventArgs.setAllChangeRecord(allAuditRecordObjs);
        eventArgs.setToDelRowIndexs(allToDelRowIndex);
        eventArgs.setNewRowIndexMapId(allNewRowIndexMapId);
    }

    private void executeOrBatch(DBRoute route, String sql, List<Object[]> rowData, boolean isBatch) {
        // Every call here passes true, so batches always go through executeBatch.
        if (isBatch) {
            DB.executeBatch(route, sql, rowData);
        } else {
            DB.execute(route, sql);
        }
    }

    private void updateUnit(Map<String, BigDecimal> bizData, BigDecimal unitData, Set<String> currencyColumnKeys) {
        // Converts currency entries of a total map in place; null maps and null values are
        // skipped.
        if (bizData != null) {
            for (Map.Entry<String, BigDecimal> entry : bizData.entrySet()) {
                String key = entry.getKey();
                if (currencyColumnKeys.contains(key)) {
                    Object val = entry.getValue();
                    if (val != null) {
                        val = changeValByUnit(val, unitData);
                        bizData.put(key, (BigDecimal)val);
                    }
                }
            }
        }
    }

    protected void updateUnit(Object[] rowData, BigDecimal unitData, Set<String> currencyColumnKeys,
        Map<String, Integer> columnIndex, boolean isDiv) {
        if (!currencyColumnKeys.isEmpty()) {
            for (String key : currencyColumnKeys) {
                int index = columnIndex.get(key);
                if (currencyColumnKeys.contains(key)) {
                    Object val = rowData[index];
                    if (val != null) {
                        if (isDiv) {
                            val = changeValByDivideUnit(val, unitData);
                        } else {
                            val = changeValByUnit(val, unitData);
                        }
                        rowData[index] = val;
                    }
                }
            }
        }
    }

    @Override
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
        saveQuteInfo4AuditBill(eventArgs);
    }

    protected void selectChangeVal(Map<String, Object> changedVal, Object[] rowVals, Set<String> currencyColumnKeys,
        BigDecimal unitData, Set<String> changedKeySet, Map<String, BaseColumn> columnMap,
        Map<String, Integer> columnIndex) {
        // Rebuilds changedVal from scratch with the changed keys that are stored columns, each
        // value passed through selectColumnVal.
        changedVal.clear();
        for (String key : changedKeySet) {
            BaseColumn column = columnMap.get(key);
            if (column == null) {
                continue;
            }
            Integer index = columnIndex.get(column.getKey());
            Object columnVal = rowVals[index];
            columnVal = selectColumnVal(column, columnVal, currencyColumnKeys, unitData);
            changedVal.put(column.getKey(), columnVal);
        }
    }

	/**
	 * 找当前行的行维度  用于导出行维度成员号码
	 *
	 * @param rowDimColumnKeys 行维度列key
	 * @param rowData          一行
	 * @param columnIndex      模板列
	 */
	private Map<String, String> selectRowDimMembNum(List<String> rowDimColumnKeys, Object[] rowData, Map<String, Integer> columnIndex, Map<String, String> columnMapDimNum, IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap) {
		// Every row member id must resolve in the model cache.
		Map<String, String> dimMembInfo = new HashMap<>(rowDimColumnKeys.size());
		for (String columnKey : rowDimColumnKeys) {
			Long membId = (Long) rowData[columnIndex.get(columnKey)];
			String dimNum = columnMapDimNum.get(columnKey);
			Member member = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), membId);
			dimMembInfo.put(columnKey, member.getNumber());
		}
		return dimMembInfo;
	}
//----------------------------多列树导出----------------

	@Override
	protected void mainEntryEntityExport() {
		// Exports the detail data of all templates. It passes the editable columns, units, the
		// custom dimensions chosen by the user, and the row member numbers with central-org text
		// by row id. A child central approval bill exports under its parent's bill number.
		Map<String, Long> templateIds = getTemplateIds();
		Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
		Map<String, String> entityUnitSet = getOrCacheEntityUnitSet(null);
		CentralAppShowInfo showInfo = getCentralAppShowInfo();
		Map<Long, String> defineDimensions = getUserSelCusDimOfExport();//当前导出的用户选择的自定义维度
		SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(), getReportSchemeId(), getYearId(), getVersionId(), getDataTypeId());
		//子中央归集签报导出时要求显示主中央归集签报单据号
		List<String> billNumbers = new ArrayList<>(16);
		Map<String,Map<String,Map<String,String>>> RowDimMemberMap=new HashMap<>(templateIds.size());
		//进入单据查询到所属组织
		HashMap<String,String> centralOrgMap=new HashMap<>(16);
		getChildRowDim(templateIds, billNumbers,RowDimMemberMap,centralOrgMap);
		String billNumber = getBillNumber();
		if (!billNumbers.isEmpty()) {
			billNumber = billNumbers.get(0);
		}

		BgStatisticsDataExportPlugin.getInstance().colExport(showInfo, templateIds, getModelId(), getView(), billNumber, enableCols, entityUnitSet, defineDimensions, false, schemeAssignDimGroup,RowDimMemberMap,centralOrgMap, null);
	}
    //字：中央归集签报导出
	private void getChildRowDim(Map<String, Long> templateIds, List<String> billNumbers, Map<String,Map<String,Map<String,String>>> RowDimMemberMap, HashMap<String, String> centralOrgMap) {
		// A central approval bill with a parent puts the parent's number into billNumbers; the row
		// data is collected in every case.
		DynamicObject ebCentralAppBillId = QueryServiceHelper.queryOne("eb_centralappbill", "parentid,id",
				new QFilter[] {new QFilter("billno", "=", getBillNumber()) });
		//若是子中央归集签和结果导出时要求导出
		if (ebCentralAppBillId != null && ebCentralAppBillId.getLong("parentid") != 0) {
			DynamicObject ebCentralMainAppBill = QueryServiceHelper.queryOne("eb_centralappbill", "id,billno",
					new QFilter[] {new QFilter("id", "=", ebCentralAppBillId.getLong("parentid")) });
			if (ebCentralMainAppBill != null) {
				billNumbers.add(ebCentralMainAppBill.getString("billno"));
			}
		}
		getRowData(templateIds, RowDimMemberMap, centralOrgMap);
	}
	//获得子中央归集签报导出的行维度数据
	private void getRowData(Map<String, Long> templateIds, Map<String, Map<String, Map<String, String>>> RowDimMemberMap, HashMap<String,String> centralOrgMap) {
		// For each template with detail data, it maps row id to dimension number and member
		// number, and row id to the central-org text; ids that are empty or unknown are left out.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<String, DetailMembBillData> allSourceData = getAllSourceData();
		for(String entryKey : templateIds.keySet()) {
			Map<String, Map<String, String>> RowDimMap = new LinkedHashMap<>(templateIds.size());
			EntryTemplateConfig tempConfig = getTempConfig(entryKey);
			Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
			DetailMembBillData detailMembBillData = allSourceData.get(entryKey);
			if (detailMembBillData == null) {
				continue;
			}
			List<Object[]> allRowData = detailMembBillData.getAllRowData();
			List<BaseColumn> RowColumns = (List) tempConfig.getEntryColumns().stream().filter(e -> e instanceof RowDimensionColumn || e instanceof DimensionColumn || (Object) e instanceof RelationValueColumn).collect(Collectors.toList());
			List<BaseColumn> textColumns = (List) tempConfig.getEntryColumns().stream().filter(e -> e instanceof TextColumn && ((TextColumn) e).getSourceTextEnum() == SourceTextEnum.CentralOrg.getValue()).collect(Collectors.toList());
			Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
			if (allRowData != null) {
				for (int i = 0; i < allRowData.size(); i++) {
					HashMap<String, String> rowMap = new HashMap<>(allRowData.size());
					Object[] entryDataObj = allRowData.get(i);
					for (BaseColumn rowColumn : RowColumns) {
						String dimNumber = null;
						String key = null;
						if(rowColumn instanceof DimensionColumn) {
							DimensionColumn rowDimensionColumn=(DimensionColumn)rowColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key=rowDimensionColumn.getKey();
						}else if (rowColumn instanceof RowDimensionColumn) {
							RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) rowColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key=rowDimensionColumn.getKey();
						}
						Object dimMemberId = entryDataObj[columnIndex.get(key)];
						if (dimMemberId == null) {
							continue;
						}
						Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), (Long) dimMemberId);
						if (member == null) {
							continue;
						}
						rowMap.put(dimNumber, member.getNumber());
					}
					RowDimMap.put(String.valueOf(entryDataObj[0]), rowMap);
					//字中央归集单填写的所属组织
					for(BaseColumn textColumn : textColumns) {
						Integer integer = columnIndex.get(textColumn.getKey());
						if (integer == null) {
							continue;
						}
						Object centralOrg = entryDataObj[integer];
						if (centralOrg == null) {
							continue;
						}
						//行id-所属组织
						centralOrgMap.put(String.valueOf(entryDataObj[0]),String.valueOf(centralOrg));
					}
				}
				RowDimMemberMap.put(entryKey, RowDimMap);
			}
		}
	}

	//获取当前导出的用户选择的自定义维度
	private Map<Long,String> getUserSelCusDimOfExport() {
		// The choice is removed after it is read, so it applies to a single export.
		String parStr = getPageCache().get("userSelCusDimOfExport");
		if (StringUtils.isNotEmpty(parStr)) {
			Map<Long,String> defineDimensions = (Map<Long,String>) SerializationUtils.deSerializeFromBase64(parStr);
			getPageCache().remove("userSelCusDimOfExport");
			return defineDimensions;
		}
		return new HashMap<>(16);
	}

	@Override
	protected boolean needCheckSameShowType() {
		// This tree layout does not ask for the same display type across entries.
		return false;
	}



	@Override
	protected void showMemberName() {
		// Every display-type change re-renders the dimension texts through showMemberInfo.
		showMemberInfo();
	}

	@Override
	protected void showMemberNumber() {
		showMemberInfo();
	}

	@Override
	protected void showMemberNameNumber() {

		showMemberInfo();
	}

	@Override
	protected void showMemberSimpName() {
		showMemberInfo();
	}

	@Override
	protected void showMemberSimpNameNumber() {
		showMemberInfo();
	}

	/**
	 * 显示基础成员 名称/简称/编码...
	 */
	protected void showMemberInfo() {
		// Re-renders every dimension text cell of the current entry with its group sign and the
		// chosen display type. A cell missing from the cache is formatted from the member object
		// in the grid. Property-change handling is off while the cells are written.
		String entityKey = getCurrentEntityKey();
		ApplyBillEntityNodeData applyBillEntityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
		if (applyBillEntityNodeData == null) {
			return;
		}
		ApplyBillEntityData entityData = applyBillEntityNodeData.getCurrentNodeData();
		DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
		if (entity == null) {
			return;
		}
		List<String> curEntryDimKeys = getCurEntryDimKeys();
		setNeedDealPropchange(false);
		Map<String, BaseColumn> collect = getcollect(entityKey);
		IModelCacheHelper modelCache = getIModelCacheHelper();
		for (int i = 0; i < entity.size(); i++) {
			DynamicObject entry = (DynamicObject) entity.get(i);
			int finalI = i;
			int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(entry.getLong("id"));
			curEntryDimKeys.forEach(e -> {
				EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, e);
				BaseColumn baseColumn = collect.get(e);
				String dimNumber = getdimNumber(baseColumn);
				String sign = getMemberStatusSign(currentCellData);
				String value = null;
				if(currentCellData!=null) {
				    value = formatSign(sign, currentCellData);
				}else {
					DynamicObject dimDyn = entry.getDynamicObject(e);
					 value = formatSign(sign, dimDyn);
				}
				value = chackvalue(value, dimNumber, modelCache, currentCellData, sign);



				getModel().setValue(e + "_text", value, finalI);


			});


		}
		setNeedDealPropchange(true);
	}


	/**
	 * Only a DimensionColumn gives a dimension number; any other column gives "", which skips the
	 * short-name lookup.
	 */
	private String getdimNumber(BaseColumn baseColumn) {
		if (baseColumn instanceof DimensionColumn) {
			DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
			String dimNumber = dimensionColumn.getDimNumber();
			return dimNumber;
		}
		return "";
	}

	private Map<String, BaseColumn> getcollect(String entityKey) {
		// Maps column key to column for the entry; duplicate keys would make toMap throw.
		EntryTemplateConfig entryTemplat = (EntryTemplateConfig) templateInfo.getEntryTemplateConfig().get(entityKey);
		Map<String, BaseColumn> collect = (Map) entryTemplat.getEntryColumns().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e));
		return collect;
	}

	private String chackvalue(String value, String dimNumber, IModelCacheHelper modelCache, EntityCellBaseData currentCellData, String sign) {

		value = getDimensionColumn(dimNumber, modelCache, currentCellData, value, sign);
		return value;
	}

	/**
	 * 格式化名称简称号码
	 * @param sign 树节点状态标识 - + 或者空
	 */
	private String getDimensionColumn(String dimNumber, IModelCacheHelper modelCache, EntityCellBaseData currentCellData, String value, String sign) {

		// Without a cached cell the value is returned unchanged; with an empty dimension number no
		// short name is looked up.
		if (currentCellData != null) {
			Map<String,Long> viewIds = getViewIds();//默认视图
			String name = currentCellData.getName();
			String number = currentCellData.getNumber();
			String simpleName = "";
			if (dimNumber.length()> 0) {
				Dimension dimension = modelCache.getDimension(dimNumber);
				Member member = dimension.getMember(viewIds.get(dimNumber), number);
				if( member != null ) {
					simpleName = member.getSimpleName();
				}
			}
			value = getSimplname(value, simpleName, name, number, sign);
		}

		return value;

	}


	/**
	 * 获取用户选择显示方式 替换成员name
	 */
	private String getSimplname(String value, String simpleName, String name, String number, String sign) {
		// Only SIMPNAME and SIMPNAME_NUMBER rewrite the text, and they fall back to the name when
		// there is no short name. For example sign "+", number "D01", name "Sales" and no short
		// name give "+D01#Sales". Other types keep the value as passed in.
		MemberShowType memberShowType = getMemberShowType();
		switch (memberShowType) {
			case SIMPNAME:
				if (simpleName.length()==0) {
					value = sign +  name;
				} else {
					value = sign + simpleName;
				}
				break;
			case SIMPNAME_NUMBER:
				if (simpleName.length()==0) {
					value = sign +  number + "#" + name;
				} else {
					value = sign +  number + "#" + simpleName;
				}
				break;
			default:

		}
		return value;
	}

	private String getMemberStatusSign(EntityCellBaseData currentCellData) {
		// OPEN maps to "-", CLOSE to "+", and anything else, including a null cell, to "".
		String sign = "";
		if( currentCellData == null)
            return sign;
		CellGroupStatusEnum groupStatus = currentCellData.getGroupStatus();
		if( CellGroupStatusEnum.OPEN == groupStatus ) {
			sign = "-";
		}
		else if( CellGroupStatusEnum.CLOSE == groupStatus ) {
			sign = "+";
		}
		return sign;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill also applies the display type passed by the opener.
		super.afterCreateNewData(e);
		dealStatisticsInit();
	}

	private void dealStatisticsInit() {
		// A valid "memberShowType" form parameter is stored in the page cache and the texts are
		// redrawn; a missing or unknown value changes nothing.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String obj = (String) formShowParameter.getCustomParam("memberShowType");
		if (obj == null) {
			return;
		}
		MemberShowType memberShowType = MemberShowType.getEnumByValue(obj);
		if (memberShowType == null) {
			return;
		}
		getPageCache().put("memberShowType", obj);
		showMemberInfo();
	}

	/**
	 * 加载完数据
	 *
	 * @param e
	 */
	@Override
	public void afterLoadData(EventObject e) {
		// Loaded bills apply the passed display type too.
		super.afterLoadData(e);
		dealStatisticsInit();
	}

	@Override
	protected void afterMainEntityTabChange(String entityKey) {
		// A newly selected tab gets its texts drawn in the current display type.
		super.afterMainEntityTabChange(entityKey);
		showMemberInfo();
	}
	/**
	 * 获取没有下级的成员列表
	 * <p>
	 * 如果选中节点有下级, 返回参数中members下级中所有非叶子成员
	 *
	 * @param cacheRowIndex 缓存行索引
	 * @param members       成员列表
	 * @return 没有下级的成员列表, 结构 map{序号, map{维度, 成员编码}}
	 */
	private Map<Integer, Map<String, String>> getNoDetailMembers(ApplyBillEntityData entityData, String baseEditKey, int cacheRowIndex, List<Member> members) {
		// Picks the children whose figures must come straight from the cube. If any other
		// dimension on the parent row is a non-leaf, every child is picked; otherwise only
		// non-leaf children are. Keys are positions in members, so children [X leaf, Y non-leaf]
		// with leaf other dimensions give {1: ...Y}. Each map holds the parent's other member
		// numbers plus the child.
		boolean isNoDetail = false;
		Set<String> baseDataKeys = entityData.getBaseDataKeys();
		for (String columnKey : baseDataKeys) {
			if (columnKey.equals(baseEditKey)) {
				continue;
			}
			EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
			if (!pCellData.isLeaf()) {
				//有非叶子节点,则要创建多个
				isNoDetail = true;
				break;
			}
		}
		Map<String, String> otherMemberMap = new HashMap<>(baseDataKeys.size());
		for (String columnKey : baseDataKeys) {
			if (!columnKey.equals(baseEditKey)) {
				EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
				otherMemberMap.put(columnKey, pCellData.getNumber());
			}
		}
		Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(16);
		//全部都是叶子成员需要,则第一个维度可以依次穿透
		int i = 0;
		if (isNoDetail) {
			for (Member child : members) {
				Map<String, String> noDetailMemberMap = new HashMap<>(16);
				noDetailMemberMap.putAll(otherMemberMap);
				noDetailMemberMap.put(baseEditKey, child.getNumber());
				noDetailMembers.put(i++, noDetailMemberMap);
			}
		} else {
			for (Member child : members) {
				if (!child.isLeaf()) {
					Map<String, String> noDetailMemberMap = new HashMap<>(16);
					noDetailMemberMap.putAll(otherMemberMap);
					noDetailMemberMap.put(baseEditKey, child.getNumber());
					noDetailMembers.put(i, noDetailMemberMap);
				}
				i++;
			}
		}
		return noDetailMembers;
	}

	/**
	 * 是否为父单据
	 *
	 * @return true:父
	 */
	private boolean isMainBill() {
		// The split form is always a main bill. Otherwise the "applyAuditParam" JSON from the form
		// parameter or the page cache decides, and it counts as main when absent.
		String formId = getView().getFormShowParameter().getFormId();
		if ("eb_bgapplybill_split".equals(formId)) {
			return true;
		} else {
			String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
			if (StringUtils.isEmpty(cacheStr)) {
				cacheStr = getCacheOfPage().get("applyAuditParam");
			}
			if (StringUtils.isNotEmpty(cacheStr)) {
				CentralAppShowInfo centralAppShowInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
				return centralAppShowInfo.isMainBill();
			}
		}
		return true;
	}
}
