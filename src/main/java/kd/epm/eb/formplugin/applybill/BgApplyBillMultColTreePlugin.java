package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 填报制单后的后继变动
 */
public class BgApplyBillMultColTreePlugin  extends BgApplyBillBasePlugin {

    protected Map<String/*entryId*/, ApplyBillEntityNodeData> allNodeEntryData =null;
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
        String itemKey = e.getProperty().getName();
        if((isCollectBill() || isCollectAuditBill() || isSplitBill())){
            if(e.getProperty() instanceof BasedataProp){
                if(itemKey.startsWith("h_")){
                    String entityKey = e.getProperty().getParent().getName();

                    EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
                    if(entryTemplateConfig.getDimKeysList().contains(itemKey)){
                        // Only the first entry of the change set is handled.
                        int rowIndex = e.getChangeSet()[0].getRowIndex();

                        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

                        String refKey = itemKey + "_text";
                        Object refNameText = getModel().getValue(refKey, rowIndex);
                        // Each of the paired handlers writes only when the other column still
                        // holds a value, so clearing one column does not bounce back and forth.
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
        String itemKey = e.getProperty().getName();
        if((isCollectBill() || isCollectAuditBill() || isSplitBill())){
            if(itemKey.endsWith("_text")){
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if(StringUtils.isEmpty(newValue)){
                    if(itemKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)){
                        return; //驳回原因不处理
                    }
                    String refDimKey = itemKey.replace("_text","");
                    Object dimMemb = getModel().getValue(refDimKey, rowIndex);
                    // Clears the dimension only when it is still set, which keeps the mirror
                    // handler from firing again.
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
        // A null argument reads the last cached organization and returns null if none was cached.
        // A non-null one is cached and returned as is.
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
        // oldValue is reassigned below before it is recorded, so the untouched grid value is kept
        // for the subclass hook.
        Object oldValueCopy = oldValue;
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
        // The edited cell is cached first, so that when a dimension column changes, the key below
        // is built from the new member.
        cacheEntityCellChange(billEntityData,currentRowId,newValue,columnKey);
        boolean isDetail = true;
        // The row key is the member ids in getDimKeysList order joined by commas, e.g. "101,202".
        // A row is a detail row unless some member is found and is not a leaf. A member that is
        // not found counts as a leaf.
        for(String key : tempConfig.getDimKeysList()){
            EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(currentRowIndexOfCacheEntry, key);
            String dimNum = columnMapDimNum.get(key);
            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), cellBaseData.getId());
            if(member!=null && !member.isLeaf()){
                isDetail = false;
            }
            sb.append(cellBaseData.getId()).append(',');
        }
        // Drops the trailing comma. At least one dimension key is required, or this index is
        // negative.
        sb.deleteCharAt(sb.length() - 1);

        //查找是否需要创建新行
        RowDataStatus rowDataStatus = detailMembBillData.getDetailRowStatus().get(sb.toString());
        Map<String/*key*/, Integer/*index*/> columnIndexMap = tempConfig.getColumnIndex();
        Set<String> aggKeys = tempConfig.getAggKeys();
        Integer index = columnIndexMap.get(columnKey);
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
                // Aggregate columns start empty, so the new row carries only the delta of the
                // edited column.
                if(aggKeys.contains(key)){
                    rows[columnIndex] = null;
                }
            }

            if(aggKeys.contains(columnKey)){//当前度量修改
                if(oldValue == null){
                    oldValue = getZero();
                }
                // For a row that did not exist yet, the column stores only the difference: old 30
                // and new 50 store 20, and a null old value counts as zero. The recorded initial
                // value is then zero, because the row starts empty.
                BigDecimal subData = ((BigDecimal) newValue).subtract(((BigDecimal) oldValue));
                rows[index] = subData;
                oldValue = getZero();
            }

            addNewRow(rows,billEntityData.getRowIbByIndex(currentRowIndexOfCacheEntry),isDetail,detailMembBillData,sb.toString());
        } else {
            //数据和界面单元格同步变动
            Object[] rows = (Object[]) detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
            if(aggKeys.contains(columnKey)){//当前度量修改
                Object oldSubData = rows[index];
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
                // The value recorded as the cell's initial value is what the row held before this
                // edit, not the grid's old value.
                oldValue = oldSubData;
            }else {
                rows[index] = newValue;
            }
        }
        //处理cell缓存原始初始值
        recordColumnInitData(entityKey,currentRowId,oldValue,columnKey);
        //重算并更新汇总数据到前端
        if(aggKeys.contains(columnKey)){
            // Only aggregate columns trigger a recalculation of the totals, and only for the
            // edited column.
            updateAggDataToForm(entityKey, Collections.singleton(columnKey),null,rowIndex,false);
        }

        dealOthModifColumnCellChange(entityKey, newValue, oldValueCopy, currentRowId, columnKey, rowIndex);

        //更新变更的detail缓存数据
        getOrCacheDetailData(entityKey,detailMembBillData);
        //同步更新到node data
        getOrCacheBillEntityNodeData(entityKey,billEntityNodeData);
    }

    public void addNewRow(Object[] newRow,Long rowId,boolean isDetail,DetailMembBillData sourceData,String membIdStrs){
        if(rowId == null){
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        // Slot 0 holds the row id and slot 3 holds the row type; a missing id is generated.
        newRow[0] = rowId;

        newRow[3] = isDetail ? EntityRowDataType.NEW_DETAIL.getNumber() : EntityRowDataType.NEW_NOTDETAIL.getNumber();
        // The status records the index the row is about to get, so it must be built before the row
        // is added to the list.
        RowDataStatus rowDataStatus = new RowDataStatus(isDetail,sourceData.getAllRowData().size(), true);

        sourceData.getDetailRowStatus().put(membIdStrs,rowDataStatus);
        sourceData.getAllRowData().add(newRow);
    }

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
        eventArgs.setAllEntitySourceData(getAllSourceData());
        //保存所有模板更改信息
        saveAuditDataToOlap(eventArgs);
    }

    @Override
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        // The change cache is cleared first. After that the page is either reloaded in full, or
        // the failed rows are removed and the remaining rows are marked unchanged.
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
     * Row index lists that are null or empty are skipped. The indexes are passed to
     * deleteEntryRows as given.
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

    private void setAllEntityNoChange() {

        Map<String/*entryId*/, ApplyBillEntityNodeData> billEntityNodeData = getAllBillEntityNodeData();
        billEntityNodeData.forEach((entryKey,entityNodeData) ->{

            //先遍历更新汇总数据部分
            ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
            if(currentNodeData == null){
                return;
            }
            for(ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()){
                // The current node is compared by identity. Every other node is synced from it and
                // has its totals rebuilt only when a row changed.
                if(currentNodeData == nodeData){
                    continue;
                }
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
        // Clearing newEdit means rows added before the save are no longer treated as new.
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
            // A new row has no members to expand, so clicking it opens the F7 picker instead, if
            // beforeOpenF7Form allows it.
            if(isNewRow(rowObj)){
                if(beforeOpenF7Form(rowObj,columnKey,entityKey,rowIndex)){
                    openF7Form(columnKey,entityKey,rowIndex);
                }
                return;
            }

            //检验单元格是否有值 有值时 展开
            Object value = getModel().getValue(columnKey, rowIndex);
            // Only string cell text is expanded; the text is trimmed because its leading "+" or
            // "-" marks the expand state.
            if(value == null || !(value instanceof String)){
                return;
            }

            String showName = (String) value;
            showName = showName.trim();
            // Removing "_text" gives the dimension column key that the node data uses.
            columnKey = columnKey.replaceAll("_text","");
            ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey,null);
            String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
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

                upNodePathShow4CellClick(rowIndex,rowIndex,columnKey,entityKey,false);
                // The node data changed by the expand or collapse is written back to the cache.
                getOrCacheBillEntityNodeData(entityKey,entityNodeData);
            }
        }
    }

    private void examineCheckMarkerColor() {
        // A failure while coloring is logged and shown as a notification, so the click itself
        // still completes.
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
        String changeColorMapStr = this.getView().getPageCache().get("changeColorMapList");
        if (changeColorMapStr==null) {
            return;
        }
        // After the JSON round trip the row-index map keys come back as strings, hence the
        // parseInt below.
        List<Map<String, Map<String, List<String>>>> changeColorMapList = (List<Map<String, Map<String, List<String>>>>)SerializationUtils.fromJsonString(changeColorMapStr, ArrayList.class);
        ArrayList<CellStyle> csList = new ArrayList<>();
        for (Map<String, Map<String, List<String>>> changeColorMap : changeColorMapList) {
            for(Map.Entry<String, Map<String, List<String>>> entry : changeColorMap.entrySet()) {
                AbstractGrid grid = (AbstractGrid)this.getView().getControl(entry.getKey());

                for(Map.Entry<String, List<String>> rowColEntry : entry.getValue().entrySet()) {
                    for(String rowkey : rowColEntry.getValue()) {
                        // The style list is reused, so each setCellStyle call sends exactly one
                        // white cell.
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
        Long billId = this.getBillId();
        // With no bill id, null or 0, no check reports are queried.
        if(billId==null || billId == 0) {
            return;
        }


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
        // Any empty input returns before the cache is written, so the previously cached cells stay
        // in the page cache.
        if(examineCheckReportV1List==null || examineCheckReportV1List.isEmpty() || 0 == examineNoPassSignColor.size()) {
            return;
        }

        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        List<Map<String, Map<Integer, Set<String>>>> changeColorMapList = new ArrayList<>(16);
        for(ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            // Only results other than NoExamine and Pass are colored.
            if(examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine || examineCheckReportV1.getExamineCheckResultEnum()==ExamineCheckResultEnum.Pass) {
                continue;
            }
            List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
            for(ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                // Groups without dimension numbers or member keys cannot be matched to cells and
                // are skipped.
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
        // restoreCellColor reads this list to paint the same cells white before the next expand.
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

}
