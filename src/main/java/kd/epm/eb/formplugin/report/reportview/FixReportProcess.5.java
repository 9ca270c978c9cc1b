package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,ITemplateModelSupport, ApproveBillEditSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    private Set<Integer> insertedRowCols = null;

    private Log logger= LogFactory.getLog(FixReportProcess.class);


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        SpreadSelector selector=getSpreadSelector();
        ebSpreadManager=getSpreadManager();
        // Without a spread manager there is nothing to update, so every action is skipped.
        if (ebSpreadManager==null){
            return;
        }
        switch (key){
            case "cellF7":
                Object returndata = closedCallBackEvent.getReturnData();
                if (returndata==null){
                    return;
                }
                // A selector cached when the F7 was opened replaces the current selection, so the
                // members are written where the F7 was clicked.
                String spreadF7ClickStr = getPageCache().get("spreadF7Click");
                if(StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
                List<Map<String, Object>> updateMembers = new ArrayList<>();
                if (areaInfo != null) {
                    List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
                    LinkedHashMap<Integer, Member> prevFloatMembers = null;
                    if (insertMembers!=null&&insertMembers.size()>1){
                        // The first returned member fills the clicked row, so only size-1 new
                        // float rows are inserted; for example, 4 selected members means 3
                        // inserted rows. The spread manager is not cached here because it is
                        // cached once after the values are written below.
                        insertFloatRows(selector,insertMembers.size()-1,insertMembers.get(0).getDimension().getNumber(), false);

                        prevFloatMembers = getPrevFloatMembers(areaInfo);
                    }
                    AutoFloatHelper autoFloatHelper=new AutoFloatHelper(this.getView(), ebSpreadManager, getspreadContainer(),getTemplateModel());
                    autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), true, updateMembers);

                    if (prevFloatMembers != null && !prevFloatMembers.isEmpty()){
                        int size = insertMembers.size();
                        for (Map.Entry<Integer, Member> entry : prevFloatMembers.entrySet()) {
                            List<Member> members = Lists.newArrayListWithCapacity(size);
                            for (int i = 0; i < size; i++) {
                                members.add(entry.getValue());
                            }
                            // Each earlier float column's member is repeated once per inserted
                            // member, so every new row carries the same left-hand members as the
                            // clicked row. The key is the distance back from the clicked column:
                            // with relativeCol 3 and a float cell at column 0, the key is 3 and
                            // the value is written at startCol-3.
                            autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol() - entry.getKey(), true, updateMembers);
                        }
                    }

                    cacheSpreadManager();
                    // Member changes are stored for adjustment records under
                    // pageId#reportProcessId. The adjustment-record page is told only when its
                    // model is present in the page cache.
                    if (!updateMembers.isEmpty()) {
                        AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + ebSpreadManager.getReportProcessId(), updateMembers);
                        if (this.getView().getPageCache().get( "adjPageModel_" + getProcessId() )!= null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
                            sendMsg(this.getView(), cmd);
                        }
                    }

                } else {
                    log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);
                }
                break;
            case "floatpasteupdate":
                returndata = closedCallBackEvent.getReturnData();
                if(returndata == null)
                    return;
                List<FloatPasteInfo> floatPasteInfos= (List<FloatPasteInfo>) ObjectSerialUtil.deSerializedBytes((String) returndata);
                // The member property cache is rebuilt before the relation check so that members
                // created during the paste are visible.
                MemberPropCacheService.rebulid(getModelId());
                Map<String, Set<String>> dimRelationMap = getDimRelationMap();
                for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
                    // The relation cache is cleared whenever a pasted dimension takes part in a
                    // dimension relation. It may be cleared more than once per paste.
                    if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
                        removeRelationCache();
                    }
                }
                this.floatPasteUpdate(floatPasteInfos);
                break;
            case "insertFloatRows":
                Integer count=null;
                if(closedCallBackEvent.getReturnData()!=null){
                    try{
                        // The dialog's return value is read as text and parsed as the row count. A
                        // parse failure surfaces as a business exception. A null return leaves
                        // count null, which makes insertFloatRows do nothing.
                        count=Integer.valueOf(closedCallBackEvent.getReturnData()+"");
                    }catch (Exception e){
                        throw new KDBizException(e.getMessage());
                    }
                }
                String dimNumber=getPageCache().get("floatDimNumber");
                insertFloatRows(selector,count,dimNumber,true);
                break;
            case "customSort":
                Object returnData = closedCallBackEvent.getReturnData();
                if (null == returnData) {
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) returnData;

                String sortInfo = getPageCache().get(this.getSortInfoKey());
                // Only a reply with exactly two entries, dimList and areaIndex, is handled;
                // anything else ends the callback.
                if (data != null && data.size() == 2) {
                    List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>)data.get("dimList");
                    String areaIndex = (String)data.get("areaIndex");
                    if(CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)){
                        //更新/插入排序数据
                        if(StringUtils.isNotEmpty(sortInfo)){
                            // Sort settings are kept in the page cache as JSON keyed by area
                            // index. A non-empty list replaces that area's entry, and an empty
                            // list removes it. Both paths re-render the report.
                            Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                            map.put(areaIndex,dimList);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }else{
                            Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                            map.put(areaIndex,dimList);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }
                        refreshBySortChange();
                    }else if (CollectionUtils.isEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                        //清空排序数据
                        if(StringUtils.isNotEmpty(sortInfo)){
                            Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                            map.remove(areaIndex);
                            getPageCache().put(this.getSortInfoKey(),SerializationUtils.toJsonString(map));
                        }
                        refreshBySortChange();
                    }
                } else {
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the members already chosen in float cells to the left of the area's relative column
     * in the same row. Each is keyed by its distance from that column. Insertion order follows the
     * scan, so the leftmost column comes first. The result is empty when there are no such cells
     * or no area.
     */
    private LinkedHashMap<Integer, Member> getPrevFloatMembers(AreaInfo areaInfo){
        LinkedHashMap<Integer, Member> result = new LinkedHashMap<>(16);
        if (areaInfo != null){
            int relativeRow = areaInfo.getRelativerow();
            int relativeCol = areaInfo.getRelativecol();
            List<IHeaderInfo> rowHeaders = areaInfo.getMultiAreaManager().getRowHeaders();
            if (relativeCol > 0){
                ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                for (int i = 0; i < relativeCol; i++) {
                    ECell eCell = sheet.getECellNotAdd(relativeRow, i);
                    if (eCell != null && eCell.isFloatCell()) {
                        String memNumber = (String) eCell.getUserObject("number");
                        if (eCell.getValue() != null && memNumber != null) {
                            IHeaderInfo headerInfo = rowHeaders.get(i);
                            if (headerInfo != null){
                                String dimNumber = headerInfo.getNumber();
                                Member member = getModelCacheHelper().getMember(dimNumber, DimensionViewServiceHelper.getViewId(dimViews,dimNumber, areaInfo.getMultiAreaManager().getAreaIndex()), memNumber);
                                if (member != null){
                                    // With relativeCol 3, i=0 gives key 3 and i=2 gives key 1.
                                    result.put(relativeCol - i, member);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inserts count float rows at the selector and then shifts the cached hidden-row indexes so
     * they follow the rows they belonged to. A null selector or count, or an empty dimension
     * number, makes this a no-op.
     */
    private void insertFloatRows(SpreadSelector selector,Integer count,String dimNumber, boolean cacheSpreadManager) {
        if(selector==null ||count ==null || StringUtils.isEmpty(dimNumber)){
            return;
        }
        ebSpreadManager=getSpreadManager();
        logger.info("insertFloatRows count="+count+",selector="+selector+",ebSpreadManager="+ebSpreadManager+",dimNumber="+dimNumber);
        if(selector!=null && ebSpreadManager!=null  && dimNumber!=null && count!=null){
            AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            IModelCacheHelper modelCacheHelper= getModelCacheHelper(ebSpreadManager.getModelobj().getId());
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            logger.info("insertFloatRows areaInfo = "+(areaInfo==null?"null": areaInfo.getMultiAreaManager().getAreaRange()));
            if(areaInfo!=null){
                UserObject cellUserObject=this.getUserObject(areaInfo.getMultiAreaManager(),  areaInfo.getRelativerow(),  areaInfo.getRelativecol());
                List<Member> members= new LinkedList<>();
                for (int i = 0; i < count; i++) {
                    // Only the first member keeps the current cell's number and name, and only
                    // when both are present. Every other row gets a blank member with id 0, so the
                    // inserted rows start empty.
                    if(i==0 && cellUserObject!=null && cellUserObject.getUserObject("number")!=null && cellUserObject.getUserObject("name")!=null){
                        Member member=new Member();
                        member.setNumber((String) cellUserObject.getUserObject("number"));
                        member.setName((String) cellUserObject.getUserObject("name"));
                        member.setDimension(dimension);
                        members.add(member);
                    }else{
                        Member member=new Member();
                        member.setId(0L);
                        member.setNumber("");
                        member.setName("");
                        member.setDimension(dimension);
                        members.add(member);
                    }
                }
                AutoFloatHelper floatHelper = new AutoFloatHelper(this.getView(), this.getSpreadManager(), getspreadContainer(),getTemplateModel());
                floatHelper.setActionType("insertFloatRows");
                floatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(),false,false,null);
                Set<Integer> insertedRowCols = floatHelper.getInsertedRowCols();
                if (CollectionUtils.isNotEmpty(insertedRowCols)){
                    Integer min = Collections.min(insertedRowCols);
                    int size = insertedRowCols.size();
                    updateCache(min, size, "totalRowHidden",true);
                    updateCache(min, size, "needHiddenRow",false);
                    String hiddenInfo =  getPageCache().get("hiddenRowAndColInfo");
                    if (StringUtils.isNotEmpty(hiddenInfo)){
                        Map<String, List<Integer>> map =  (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                        if (CollectionUtils.isNotEmpty(map.get("row"))){
                            List<Integer> row = map.get("row");
                            // Hidden rows at or after the first inserted row move down by the
                            // insert count. With min 10, size 3 and hidden rows [5,12], the result
                            // is [5,15].
                            Set<Integer> needUpdate = row.stream().filter(x -> x >= min).collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(needUpdate)){
                                List<Integer> temp = new ArrayList<>(needUpdate.size());
                                // The old indexes are shown first and only the shifted indexes are
                                // hidden afterwards, so the old index does not stay hidden over
                                // what is now an inserted row.
                                getspreadContainer().setRowsVisible(new ArrayList<>(needUpdate), true);
                                row.removeAll(needUpdate);
                                for (Integer integer : needUpdate) {
                                    temp.add(integer + size);
                                }
                                row.addAll(temp);
                                getspreadContainer().setRowsVisible(row, false);
                                map.put("row", row);
                                getPageCache().put("hiddenRowAndColInfo", JSONUtils.toString(map));
                            }
                        }
                    }
                    updateCache(min, size, "templateFilter",true);
                    updateCache(min, size, "hiddenByTemplateFilter",false);
                }
                if (cacheSpreadManager){
                    cacheSpreadManager();
                }
            }
        }
    }

    /**
     * Shifts row indexes stored as a JSON set under the given page cache key by size for every
     * index at or after min. When needUpdatUI is false, only the cache changes and row visibility
     * is left alone. Nothing happens if the key is absent or no index reaches min.
     */
    private void updateCache(Integer min, int size, String totalRowHidden2, boolean needUpdatUI){
        String totalRowHidden = getPageCache().get(totalRowHidden2);
        if (StringUtils.isNotEmpty(totalRowHidden)){
            Set<Integer> history = (Set<Integer>) JSONUtils.parse(totalRowHidden, Set.class);
            Set<Integer> needUpdate = history.stream().filter(x -> x >= min).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needUpdate)){
                if (needUpdatUI){
                    getspreadContainer().setRowsVisible(new ArrayList<>(needUpdate), true);
                }
                List<Integer> temp = new ArrayList<>(needUpdate.size());
                history.removeAll(needUpdate);
                for (Integer integer : needUpdate) {
                    temp.add(integer + size);
                }
                if (needUpdatUI){
                    getspreadContainer().setRowsVisible(temp, false);
                }
                history.addAll(temp);
                getPageCache().put(totalRowHidden2, JSONUtils.toString(history));
            }
        }
    }

    private void removeRelationCache(){
        Long processId =  getProcessId();
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }

    private void floatPasteUpdate(List<FloatPasteInfo> floatPasteInfos){
        // The refreshed cache helper is requested so that members added by the paste can be
        // resolved.
        IModelCacheHelper modelCacheHelperUpdated =  getModelCacheHelper(getModelId(), true);
        for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
            Member tempm=modelCacheHelperUpdated.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(),floatPasteInfo.getNumber());
            // The point's y is the row and its x is the column, matching getAreaInfoByRowCol(row,
            // col).
            Point point= ExcelUtils.pos2Point(floatPasteInfo.getPosition());
            AreaInfo areaInfo=ebSpreadManager.getAreaInfoByRowCol(point.y,point.x);
            AutoFloatHelper helper2=new AutoFloatHelper(this.getView(),ebSpreadManager,getspreadContainer(),getTemplateModel());

            helper2.setValueIntoSpreadManager(Lists.newArrayList(tempm),areaInfo.getMultiAreaManager(),point.y,point.x,true,null);

        }
        cacheSpreadManager();
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        AreaInfo areaInfo = null;
        if (getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC())) == null) {
            return;
        }

        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        // A cell at or beyond both data start positions is in the value area. Any other cell is in
        // the float header area.
        if (arg.getR() >= multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {  //在取值区域
            Long id = arg.getId();
            QFilter qFilter = new QFilter("entryid", "=",id);
            // Only ids found as entryid in eb_enumvalue are written into the value area; any other
            // id leaves the cell unchanged.
            if (QueryServiceHelper.exists("eb_enumvalue", new QFilter[]{qFilter})) {
                ECell cell =  multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                Object oldValue = cell.getValue();
                cell.setValue(arg.getName());
                Long modelId = getSpreadManager().getModelobj().getId();
                // Under approval adjustment, the old and new values are recorded in the adjustment
                // cache keyed by pageId#processId. The open adjustment-record page is also
                // notified. Otherwise the cell is only flagged as changed.
                if (ApproveAdjustUtils.getInstance().approveAdjust(modelId, getSpreadManager().getReportProcessId(), getView(), getApproveBillId())) {
                    Map<String, String> memberMap = this.getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                    String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                    String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
                    String cacheKey = this.getView().getPageId() + "#" + getProcessId();
                    AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                    if (this.getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                        CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                        sendMsg(this.getView(), cmd);
                    }
                } else {
                    cell.setChangeVal(true);
                }
                this.cacheSpreadManager();
                ArrayList<ECell> dirtyCells = new ArrayList<>();
                // Only the edited cell is pushed to the spread instead of refreshing the area.
                dirtyCells.add(new ECell(arg.getR(),arg.getC(),arg.getName()));//把修改的枚举行列传入只更新一格
                this.getspreadContainer().updateCellValue2(dirtyCells);
            }
            return;
        } else {//是浮动区域
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
            // A FloatonWhere of 0 means the area floats on rows. The dimension is then found from
            // the row headers by column; otherwise it comes from the column headers by row.
            boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;

            Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();

            String dimnumber;
            if (floatonrow)
                dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
            else
                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());

            List<Member> members = new ArrayList<>(8);
            // When both name and number are empty, null is passed as the member list.
            if (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber()) ) { //若输入空值
                members = null;
            } else {
                Member member = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());
                // A number with no member in this dimension and view is ignored and leaves the
                // spread unchanged.
                if (member == null) {
                    return;
                }
                members.add(member);
            }
            IEbSpreadManager  spreadManager = this.getSpreadManager();
            List<Map<String, Object>> updateMembers = new ArrayList<>();
            AutoFloatHelper autoFloatHelper = new  AutoFloatHelper(this.getView(), spreadManager, getspreadContainer(),getTemplateModel());
            autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(), true, updateMembers);

            if (!updateMembers.isEmpty()) {
                AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + this.ebSpreadManager.getReportProcessId(), updateMembers);
                if (this.getView().getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
                    this.sendMsg(this.getView(), cmd);
                }
            }
            this.cacheSpreadManager();
        }
    }
}
