package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Stores the float row order for the current report under the current page member key. An
     * empty or null list returns before any query or save.
     */
    private void saveFloatInfo(List<FloatRows> floatRowsList){
        if(CollectionUtils.isEmpty(floatRowsList)){
            return;
        }
        //获取当前报表
        Long taskProId = getCurrentReportId();
        String pageMembersKey = getPageMembersKey();
        //获取上一次保存结果
        QFilter filter = new QFilter("reportid","=",taskProId);
        filter.and(new QFilter("memberkey","like",pageMembersKey));
        //查询维度成员组合是不是存在
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());
        DynamicObject dynamicObject;
        // Updates the existing record for this report and key. Otherwise a new record is created
        // with creator, model and report set once; modifier fields are set on every save.
        if(exists){
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember","id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey",filter.toArray());
        }else{
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getModelId());
            dynamicObject.set("reportid",taskProId);
        }
        //去除重复数据
        distinctFloatMember(floatRowsList);
        //根据规则判断如何保存当前结果
        if("false".equals(getPageCache().get("isFromItemClickSave"))){
            importHandleHistorySortInfo(floatRowsList);
        }else if(CollectionUtils.isNotEmpty(getFilterWithFilterAndCentralized()) && reportHasFilter()){
            // The result replaces the list, so the history-based order is what gets serialized
            // below.
            floatRowsList = handleFilterSortInfo(floatRowsList);
        }
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList));
        dynamicObject.set("memberkey",pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Returns false only when there is exactly one map and its only key is "templateFilter". An
     * empty list, several maps, or any other key counts as a filter.
     */
    private boolean reportHasFilter() {
        List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = getFilterWithFilterAndCentralized();
        if(CollectionUtils.isEmpty(filterWithFilterAndCentralized) || filterWithFilterAndCentralized.size() > 1 ){
            return true;
        }else if(filterWithFilterAndCentralized.get(0).size() == 1 && filterWithFilterAndCentralized.get(0).containsKey("templateFilter")){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Removes duplicate rows in place within each FloatRows. When two rows are equal, the earlier
     * copy is dropped, so the last occurrence keeps its position: [A,B,A] becomes [B,A]. The i--
     * re-checks the index that the next element shifted into.
     */
    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        if(CollectionUtils.isNotEmpty(floatRowsList)){
            for(FloatRows floatinfo:floatRowsList){
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                for(int i=0;i<floatRows.size();i++){
                    for(int j=i+1;j<floatRows.size();j++){
                        if(floatRows.get(i).equals(floatRows.get(j))){
                            floatRows.remove(i);
                            i--;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mutates both lists in place for each FloatRows equal to a history entry. History-only rows
     * are placed ahead of the imported rows, which keep their own order. History [A,B,C] with
     * import [C,D] gives [A,B,C,D].
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if(CollectionUtils.isEmpty(floatMemberInfo)){
            return;
        }
        for(FloatRows historyRow:floatMemberInfo){
            for(FloatRows floatRow:floatRows){
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    //将历史记录中与导入浮动维度成员相交的维度成员移除
                    historyFloatRow.removeAll(importFloatRow);
                    //将历史记录中剩余的成员放在导入成员集合的前面
                    importFloatRow.addAll(0,historyFloatRow);
                }
            }
        }
    }

    /**
     * Merges filtered rows into the saved order and returns the history list, not the argument.
     * History [A,B,C] with filtered [C,D] gives [A,B,C,D]. A current FloatRows that matches no
     * history entry is not in the returned list. With no history, the current list is returned
     * unchanged.
     */
    private List<FloatRows> handleFilterSortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = getFloatMemberInfo();
        if (CollectionUtils.isEmpty(floatMemberInfo)){
            return floatRows;
        }
        for(FloatRows historyRow:floatMemberInfo){
            for(FloatRows floatRow:floatRows){
                if(historyRow.equals(floatRow)){
                    List<FloatRows.FloatRow> filterFloarRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    //将当前过滤出来的维度成员中，历史浮动排序中已存在的成员移除
                    filterFloarRow.removeAll(historyFloatRow);
                    //将剩余的过滤成员追加到历史记录之后
                    historyFloatRow.addAll(filterFloarRow);
                }
            }
        }
        return floatMemberInfo;
    }

    /**
     * Cells with an empty position are skipped. Saving is refused when the selected cells have a
     * parent-child relation, checked before anything is saved.
     */
    private void saveAdjust(List<AdjustSaveDto> saveCaches) {
        List<Map<String,String>> selectedDimensions = new ArrayList<Map<String,String>>(10);
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID() ;
        for(AdjustSaveDto saveCach :saveCaches){
            String posStr = saveCach.getPosStr();
            if(StringUtils.isEmpty(posStr)){
                continue;
            }
            Point point = ExcelUtils.pos2Point(posStr);
            Map<String,String> dimenData = getDimenDataLocalCache(datasetId,point.y,point.x);
            selectedDimensions.add(dimenData);
        }
        IEbSpreadManager spreadManager = getSpreadManager();
        if(spreadManager == null){
            return;
        }
        if(AdjustServiceHelper.hasRelationShip(spreadManager.getModelobj().getId(),selectedDimensions, ebSpreadManager.getDimemsionViews())){
            throw new KDBizException(new ErrorCode("EB070001", ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。","Fn_9", "epm-eb-formplugin")));
        }
        AdjustRecordHelper.saveAdjusts(saveCaches,getTemplateModel(),getSpreadManager(),getModelCacheHelper(),this);

        // The adjustments are already saved here, so any failure while building or sending the
        // adjust record is only logged and does not roll back the save.
        try {
            //重要：记录调整记录
            if(getPageCache().get("adjPageModel_"+getProcessId()) != null){
                IFormPlugin parentPlugin = getParentPlugin();
                String json = null;
                if (parentPlugin instanceof BgTaskExecutePlugin){
                    BgTaskExecutePlugin plugin = (BgTaskExecutePlugin) parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                } else if(parentPlugin instanceof ReportPreparationListPlugin){
                    ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }

                AdjustRecordParam adjustRecordParam = null;
                if (json != null) {
                    Map<String,String> pageJson = JSONUtils.parse(json, HashMap.class);
                    //返回变化的行列
                    Map<String, String> rowColMaps = new HashMap<String, String>(16);
                    adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps);
                }

                CommandParam cmd = new CommandParam("bgm_rptpreparation","eb_adjustrecord","afterSave",new Object[]{adjustRecordParam});
                sendMsg(getView(),cmd);

            }
        } catch (Exception e) {
            log.error("saveAdjust-error",e);
        }
    }


    /**
     * Writes changed cells to OLAP with one SaveRequest per partition. Returns without any effect
     * when the template, data or spread manager is missing. Partitions with no cells are skipped.
     */
    protected void saveToOlap(Map<String, List<BGCell>> partitionDatas){
        BgTemplate templateBaseInfo = getTemplateBaseInfo() ;
        IEbSpreadManager spreadManager = getSpreadManager();
        if(templateBaseInfo == null || !MapUtils.isNotEmpty(partitionDatas) || spreadManager == null) return;
        //生成请求，并修改OLAP的值
        Long modelId = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();
        Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = templateBaseInfo.getId();

        List<SaveRequest> saveRequestList = partitionDatas.entrySet().stream().map(entry -> {
            String partition = entry.getKey();
            List<BGCell> cells = entry.getValue();
            if (CollectionUtils.isEmpty(cells)) {
                return null;
            }
            if (logCacheEnabled()) {
                // The key is overwritten per partition, so only the last processed partition's
                // cells remain in the page cache.
                getPageCache().put("enableLogCache_saveDatas", Arrays.toString(cells.toArray()));
            }
            Map<String, Long> viewMap = DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), partition);
            return new SaveRequest(modelId, datasetId, cells, viewMap);
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // The save context is set even when every partition was empty.
        putInSaveDataContext(templateBaseInfo);//处理保存数据的上下文
        if (CollectionUtils.isNotEmpty(saveRequestList)) {
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId,spreadManager.getAlldimensionWithMembers()), saveRequestList);
        }
        //修改OLAP的时候把要删除的数据给clear掉
        spreadManager.getMultiAreaManager().forEach(area->area.getToDeleteData().clear());

        //同步缓存
        cacheSpreadManager();
        // Read again after caching; both the number and the name are guarded for null in the log
        // call.
        BgTemplate bgTemplate = getTemplateBaseInfo();

        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1保存成功。", "FixReportProcess_5", "epm-eb-formplugin");
        writeLog(bgTemplate == null ? null : bgTemplate.getNumber(),"save",opNameBridge,opDescBridge,new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
        CacheServiceHelper.clearFloatDataByCache();
    }


    /**
     * 根据单元格的行列获取单元格所有维度的成员
     */
    public Map<String,String> getAllDimMembNumByCell(Point point) {
        AreaInfo areaInfo = null;
        Map<String,String> dimNums = new HashMap<String,String>(16);
        if(getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x)) == null) {
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        if(point.x<rangeIndexs.getData_col_start() || point.y<rangeIndexs.getData_row_start()) {
            return dimNums;
        }

        CellDimMember cellDimMember = null;
        // Indexes are relative to the area start: col_start 3 and point.x 5 give column 2.
        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        for(String dimNum :areaInfo.getMultiAreaManager().getColpartitionDims()) {
            // A dimension with no member for this column maps to null. If the column has no member
            // map at all, these dimensions are left out.
            if(colPartMembs != null) {
                cellDimMember = colPartMembs.get(dimNum);
                if(cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                }else {
                    dimNums.put(dimNum, null);
                }
            }
        }

        //添加行维度
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for(String dimNum :areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if(rowPartMembs != null) {
                cellDimMember = rowPartMembs.get(dimNum);
                if(cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                }else {
                    dimNums.put(dimNum, null);
                }
            }
        }

        // Added after row and column members, so page view members override them, and area page
        // view members override all earlier entries.
        for(Map.Entry<String, PageViewDimMember> pvMemb :getSpreadManager().getPageViewDims().entrySet() ) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }

        for(Map.Entry<String, PageViewDimMember> areaHideDimMemb :areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet() ) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }

        return dimNums;
    }

    /**
     * spread单元格F7搜索数据：数据区查枚举值，行列头查维度成员
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
        if(areaInfo == null){
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        if(args.getR() < multiAreaManager.getValueAreaStart().getData_row_start() || args.getC() < multiAreaManager.getValueAreaStart().getData_col_start()) {
            memberF7LookupData(args,areaInfo);
        }else {
            enumValueLookupData(args,areaInfo);
        }
    }

    /**
     * 行列头维度成员F7模糊搜索
     */
    private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {
        // 获取当前行的维度对应的scope
        if (args == null || areaInfo == null) {
            return;
        }
        ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(),areaInfo.getRelativecol());
        if (cell == null || cell.getUserObject("scope") == null) {
            return;
        }
        // A countEnd of 0 or less defaults to 10 results. A countEnd of 60 becomes -1, meaning no
        // limit.
        int size = args.getCountEnd() > 0 ? args.getCountEnd() :10;
        //模型数据如果超过50个直接展示名称+编码
        if(size>=50) {
            //查询全量
            size = -1;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
        // A missing range type is read as 0.
        Integer rangeType = (Integer) cell.getUserObject("rangeType", 0);
        //多区域
        MultiAreaManager multiAreaManger = areaInfo.getMultiAreaManager();
        //区域维度
        String dimNumber = dimensionEntry.getDimension().getNumber();

        Set<String> relationMems = new HashSet<String>(16);
        //判断行维度是否开启了层级过滤
        Boolean inDimRelation = checkDimNeedRelationFilter(dimNumber);
        // Without level filtering, an empty set is passed.
        if(inDimRelation) {
            relationMems = getRowDimRelationMemNum(dimNumber);
        }

        Long modelId = getModelId();
        Map<String, Map<String, String>> varValus = null;
        // Variable values are resolved only when there is a task process; otherwise null is
        // passed.
        if(IDUtils.isNotNull(getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), modelId,getTaskProcessId(), getTemplateModel().getTemplateBaseInfo().getVarBase());
        }

        //设置了过滤的成员
        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
        Set<String> filterMember = new HashSet(16);//存储的是number
        // Holds member numbers allowed by the filters for this dimension; it stays empty when no
        // filter is configured.
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap,memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager().getBusModelid(), getCurrentEntityNumber());
        }
        List<Member> members = multiAreaManger.resolveScopeFuzzySearch(dimensionEntry,args.getValue().trim(),size,inDimRelation,relationMems,varValus,getCurrentEntityNumber(),getCurrentEntityLongNumber(),rangeType, filterMember);
        List<Object> arrs = new ArrayList<Object>(members.size());
        int i = 0;
        for(Member member:members) {
            List<Object> arr = new ArrayList<>(16);
            // Each entry is [index, number, display text]. The unlimited search shows name plus
            // number.
            arr.add(i++);
            arr.add(member.getNumber());
            if (size == -1) {
                arr.add(member.getName() + " " + member.getNumber());
            } else {
                arr.add(member.getName());
            }
            arrs.add(arr);
        }
        // Results are attached to the cell that made the request.
        getspreadContainer().setLookupData(new ECell(args.getR(),args.getC()), arrs);
    }
}
