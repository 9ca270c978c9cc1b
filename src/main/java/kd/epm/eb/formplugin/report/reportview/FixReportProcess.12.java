package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import org.apache.commons.collections4.MapUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {
    private Log logger = LogFactory.getLog(FixReportProcess.class);

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        // Re-entry guard for scroll refreshes, kept in the page cache. The finally block below
        // always resets it to "false", even on calls that never set it.
        if("true".equals(getPageCache().get("refreshInprogress")))
            return;
        try {
            if(dataInfo instanceof LinkedHashMap) {
                getPageCache().put("refreshInprogress", "true");
                LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap) dataInfo).get("data");
                String prevTopRow = getPageCache().get("prevTopRow");
                Integer topRow = data.get("topRow");
                boolean isUpScore = false;
                if(StringUtils.isNotEmpty(prevTopRow)){
                    int preIndex = Integer.parseInt(prevTopRow);
                    // Scrolling counts as up when the new top row is above the start row kept from
                    // the last refresh. With nothing kept yet, the callback counts as scrolling
                    // down.
                    isUpScore = topRow < preIndex;
                }
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
                // The raw viewport is cached before it is widened for fixed viewports.
                cacheLastViewArea(viewArea);
                viewArea = handleFixViewPort(viewArea, data.get("fixedViewport"));
                OlapQuerySync.ViewArea viewAreaToRefresh = viewAreaToRefresh(viewArea, isUpScore);
                if (viewAreaToRefresh != null && getSpreadManager() != null) {
                    // Keeps the start of the range actually refreshed, which can be above the raw
                    // top row after widening, as the baseline for the next up/down check.
                    getPageCache().put("prevTopRow", viewAreaToRefresh.getStartrow() + "");
                    removeRemarkCol();
                    refreshCellData(false, viewAreaToRefresh, false);
                }else {
                    if(getVersionConstrastResultFromCache()!=null){
                        updateCellColorByVersionConstrast(null,false);
                    }
                    // nothing was refreshed: skip the filter and style updates below
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
        }finally {
            // This runs on every exit from the try, including the early return, so a failed or
            // skipped refresh never leaves the guard at "true".
            getPageCache().put("refreshInprogress", "false");
        }

        // Execution gets here after a successful refresh, after a caught exception, and when
        // dataInfo is not a LinkedHashMap. Only the branch that refreshed nothing skips these
        // updates.
        String memberCacheStr=getPageCache().get(getProcessId()+ "filterMemberCache");
        Map<String,List<MemberCondition>> memberCacheMap=new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap=(Map<String,List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        setFilterMemberMap(Collections.singletonList(memberCacheMap));
        handleFilterHidden(this.getFilterWithFilterAndCentralized());
        this.updateCellColorByExamineCheckResult(Collections.emptyList(),Collections.emptyMap());
        this.setRemarkColStyle("remarkColRel"+this.getProcessId());

        this.updateCellColorByVersionConstrast(null,false);
    }


    @Override
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea, boolean isUpScore) {
        OlapQuerySync.ViewArea viewAreaToRefresh = super.viewAreaToRefresh(viewArea, isUpScore);
        return viewAreaToRefresh;
    }

    /**
     * Widens the rows of the view area to cover the first fixed viewport whose top or bottom row
     * has not been refreshed yet, so its rows get data with the scrolled rows. Columns are kept.
     * Example: view rows 40..80 with an unrefreshed fixed viewport 0..3 becomes rows 0..80. Later
     * unrefreshed viewports wait for another callback. The area is returned unchanged when no
     * viewport list is given.
     */
    private OlapQuerySync.ViewArea handleFixViewPort(OlapQuerySync.ViewArea viewArea, Object fixViewPortObj) {
        if (viewArea == null || !(fixViewPortObj instanceof ArrayList)) {
            return viewArea;
        }
        ArrayList fixViewPorts = (ArrayList)fixViewPortObj;
        refreshRows = this.getRefreshedRows();

        for (Object vpObject : fixViewPorts) {
            if (vpObject instanceof LinkedHashMap) {
                Integer fixTopRow = (Integer)((LinkedHashMap)vpObject).get("topRow");
                Integer fixBottomRow = (Integer)((LinkedHashMap)vpObject).get("bottomRow");
                if (!refreshRows.contains(fixTopRow) || !refreshRows.contains(fixBottomRow)) {
                    Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
                    Integer bottomRow = Math.max(fixBottomRow, viewArea.getEndrow());
                    this.logger.info("handleFixViewPort " + vpObject + ": " + viewArea + " changed to topRow=" + topRow + ", bottomRow=" + bottomRow);
                    return new OlapQuerySync.ViewArea(topRow, bottomRow, viewArea.getStartcol(), viewArea.getEndcol());
                }
            }
        }

        return viewArea;
    }

    // 获取当前视图范围内的所有维度值
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        FixSpreadManager fixSpreadManager = (FixSpreadManager)this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = null;
        if (fixSpreadManager != null && (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) != null) {
            Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);
            for (MultiAreaManager multiAreaManager : multiAreaManagers) {
                String areaIndex = multiAreaManager.getAreaIndex();
                List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
                List<String> col_dimnums = multiAreaManager.getColpartitionDims();
                List<List<CellDimMember>> rowPartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
                Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());

                List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
                List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
                row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
                col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));

                boolean hasRowMembers = false;
                MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
                int row_start = valueAreaStart.getRow_start();
                int relatedRow = -1;
                int endRow = viewArea.getEndrow();
                Set<Integer> refreshedRows = getRefreshedRows();
                for (int row = viewArea.getStartrow(); row <= endRow; row++) {
                    // Gives the row index relative to the area's value start. Rows above the start
                    // are negative and are skipped.
                    relatedRow = row - row_start;
                    if (outsideViewArea(refreshedRows, row, relatedRow)) {
                        continue;
                    }
                    List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                    if(row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    // Only rows whose header cells are all dimension members count. Property cells
                    // are skipped below, so rowDimPos stays aligned with the order of row_dimnums.
                    Boolean isFullDim = DimPropertyHelper.isFullDimCells(rowDimPosMap, row_dimMembers);//是否是维度成员

                    if (isFullDim) {
                        int rowDimPos = 0;
                        for (int i = 0; i < row_dimMembers.size(); i++) {
                            if (row_dimMembers.get(i) != null && !row_dimMembers.get(i).isProperty()) {
                                rowdimMems.get(rowDimPos).add(row_dimMembers.get(i));
                                rowDimPos++;
                            }
                        }
                        hasRowMembers = true;
                    }
                }
                if (hasRowMembers) {
                    for (int i = 0; i < row_dimnums.size(); i++) {
                        Set<CellDimMember> members = membersWithinView.get(row_dimnums.get(i));
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(row_dimnums.get(i), members);
                        }
                        members.addAll(rowdimMems.get(i));
                    }

                    for (int i = 0; i < col_dimnums.size(); i++) {
                        Set<CellDimMember> members = membersWithinView.get(col_dimnums.get(i));
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(col_dimnums.get(i), members);
                        }

                        // colDimPosMap must hold every column partition dimension. It gives the
                        // member's index inside each column header list.
                        int colDimPos = colDimPosMap.get(col_dimnums.get(i));
                        for (List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()) {
                            if (m != null && m.get(colDimPos) != null && !m.get(colDimPos).isProperty()) {
                                members.add(m.get(colDimPos));
                            }
                        }
                    }

                    Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                    for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                        Set<CellDimMember> members = membersWithinView.get(entry.getKey());
                        if (members == null) {
                            members = new HashSet<>(16);
                            membersWithinView.put(entry.getKey(), members);
                        }
                        members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                    }
                }

                //补充PartitionIndex信息。
                for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
                    cellDimMembers.forEach(e -> {
                        if(e.getPartition() == null) {
                            e.setPartition(areaIndex);
                        }
                    });
                }
            }

            if(membersWithinView.isEmpty()) {
                return null;
            }
            for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
                if(entry.getValue() == null || entry.getValue().isEmpty()) {
                    // A single empty dimension makes the whole result null.
                    return null;
                }
            }
            Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
            for (Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()) {
                alldimensionWithMembers.put(entry.getKey(), entry.getValue());
            }
            logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(fixSpreadManager.getAlldimensionWithMembers()));
            Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
            for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
                // computeIfAbsent keeps the members found in the view and only adds dimensions the
                // view did not yield.
                alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
            logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
            return alldimensionWithMembers;
        } else {
            return null;
        }
    }

    /**
     * A row is skipped when it was already refreshed, which is checked only while a view is
     * attached, or when it lies above the area's value start.
     */
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        return  ((this.getView() != null && refreshedRows.contains(row)) ) || relatedRow < 0;
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
        }
        return null;
    }


    /**
     * Maps dimension number to member number for the selection's start cell. It uses the row and
     * column header members, then the area page dimensions, and for every other dimension the
     * first member of the spread manager's set, or "" when that set is empty. The result follows
     * the dataset's dimension order. The map is empty when the cell is outside a value area, a
     * header member is null, or the count differs from the template's row and column dimensions.
     */
    public Map<String,String> getMemberMapByCell(String range) {
        Map<String,String> allDimMap = new LinkedHashMap<>(16);
        //根据选择的起始位置 确定当前使用的多维区域以及固定区域
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
            Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
            if (rowMems != null) {
                dimMemberMap.putAll(rowMems);
            }
            // Column members are put after row members, so on a shared key the column member wins.
            // Page dimensions below override both.
            Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
            if (colMems!= null) {
                dimMemberMap.putAll(colMems);
            }

            for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                if(entry.getValue() == null) {
                    return allDimMap;
                }
            }

            Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (pageViewDimMemberMap != null) {
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    dimMemberMap.put(entry.getKey(),  new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                }
            }

            if (dimMemberMap.size() != this.getTemplateModel().getRowcolDims().size()) {
                return allDimMap;
            }
            Map<String,String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key->key.getKey()
                    ,value->value.getValue().getDimMemberNumber()));

            Map<String,Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
            //按照报表模板中配置的页面维度和分析结果的行列维度 来生成维度信息
            for(Map.Entry<String,Set<String>> dimMem : allDimMems.entrySet()) {
                String curDim = dimMem.getKey();
                if(rowColDimMap.containsKey(curDim)) {
                    allDimMap.put(dimMem.getKey(),rowColDimMap.get(curDim));
                }else {
                    String curMem = "";
                    if(dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                        // Takes the first member in the set's iteration order.
                        curMem = dimMem.getValue().iterator().next();
                    }
                    allDimMap.put(dimMem.getKey(),curMem);
                }
            }
            //按照当前数据集维度的顺序进行重新排序
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream().map(dimsion->dimsion.getNumber()).collect(Collectors.toList());
            Map<String,String> result = AttachmentHelper.sortDimByDataSet(allDimMap,orderDims);
            return result;

        } else {
            return allDimMap;
        }
    }

    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        Map<String,Integer> dimindexs=this.getDimIndex();
        dimindexs=AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums =dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr,allDimNums);
        MembersKey membersKey=new MembersKey();
        List<String> attachementRanges=new ArrayList<>(16);
        Map<String, String> rangesRemarkMap=new HashMap<>(16);
        for(MultiAreaManager multiAreaManager : this.getSpreadManager().getMultiAreaManager()) {
            multiAreaManager.getValueAreaStart();
            Point startpoint = multiAreaManager.getStartpoint();

            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaManager.getAreaRange().toString(),startpoint);
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();
            int rowHeadDimsCount=row_dimnums.size();
            int colHeadDimsCount=col_dimnums.size();
            //加上属性的行列数量
            if (multiAreaManager.getDimPropertys()!=null){
                rowHeadDimsCount+= DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(),row_dimnums);
                colHeadDimsCount+= DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(),col_dimnums);
            }

            multiAreaManager.getData().getDataSheet();
            for (int row = 0; row < multiAreaManager.getRowpartitionDimMems().size(); ++row) {
                // When floatonWhere is 1, the column header rows sit above the data, so rows shift
                // by the column header count. Example: two column header rows put row 0 at
                // relative row 2.
                int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row+colHeadDimsCount : row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                for(int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); ++col) {
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    // Only column header lists exactly as long as the header count, dimensions
                    // plus properties, describe a data column.
                    if(col_dimMembers != null && col_dimMembers.size() != 0 && col_dimMembers.size() == colHeadDimsCount) {
                        membersKey=new MembersKey();
                        String metricType = this.getDimNumbers(membersKey, dimindexs,row_dimnums,col_dimnums, row_dimMembers, col_dimMembers, multiAreaManager);
                        if (metricType == null) {
                            continue;
                        }
                        // Likewise, when floatonWhere is 0 the row headers sit left of the data,
                        // so columns shift by the row header width. Other values get no shift.
                        int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col+rowHeadDimsCount : col;
                        if(selMembersKey.equals(membersKey)) {
                            // xy2Pos takes the column first, then the row, both offset by the
                            // area's absolute data point.
                            String axis=ExcelUtils.xy2Pos(relativecol+dataPoint.x,relativerow+dataPoint.y);
                            attachementRanges.add(axis);
                            rangesRemarkMap.put(axis,remark);
                        }
                    }
                }
            }
        }
        if(attachementRanges.size()>0){
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges,isShow,this.spreadContainer);
        }
        if(rangesRemarkMap.size()>0){
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,this.spreadContainer);
        }
        return attachementRanges.size();
    }

    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList(16);
        List<Map<String, Object>> cellTagList = new ArrayList(16);
        for (Map<String, String> ran : rangeList) {
            for (Map.Entry<String, String> entry : ran.entrySet()) {
                String row = entry.getKey();
                String col = entry.getValue();
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(row), Integer.parseInt(col), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(row), Integer.parseInt(col), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }

        if (cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList, this.spreadContainer);
        }

        if (commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, this.spreadContainer);
        }
        return cellTagList.size();
    }


    public Set<String> getRowDimRelationMemNum(String dim) {
        Map<String,String> dimMemberMap = getBeforeDimRowMemberMapByCell();
        return getDimRelationMemNum(dim,dimMemberMap);
    }

    /***
     * 获取之前的行成员map
     * */
    public Map<String,String> getBeforeDimRowMemberMapByCell() {
        List<String> viewDims = this.getTemplateModel().getViewpointmembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        List<String> pageDims = this.getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
        viewDims.addAll(pageDims);
        Map<String, String> dimMap = this.getSpreadManager().getPageViewDims().entrySet().stream().filter(kvEntry->{
            return viewDims.contains(kvEntry.getKey());
        }).collect(Collectors.toMap(Map.Entry::getKey,value->{
            return value.getValue().getNumber();
        }));
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            String dim = this.getDimByAreaInfo(areaInfo);
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
            if (MapUtils.isNotEmpty(areaPageViewDims)) {
                areaPageViewDims.forEach((k,v)-> dimMap.put(k,v.getNumber()));
            }
            Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

            List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
            for(String rowdim:rowpartitionDims) {
                if(dim.equals(rowdim)){
                    // Stops at the selected cell's own dimension, so that dimension and later row
                    // dimensions are left out.
                    break;
                }
                if (rowMems.get(rowdim) != null) {
                    dimMap.put(rowdim, rowMems.get(rowdim).getDimMemberNumber());
                }
            }
            return dimMap;
        } else {
            return dimMap;
        }
    }


}
