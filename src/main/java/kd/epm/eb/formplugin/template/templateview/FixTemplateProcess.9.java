package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板开发/查看
 *
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {


    /**
     * 填充约束维度属性到指定的开始单元格
     *
     * @param r                        开始单元格row
     * @param c                        开始单元格col
     * @param dimNum                   维度编码
     * @param member                   维度成员
     * @param propertyMap              维度属性Map
     * @param propPosMap               维度属性在AreaRange中的位置
     * @param memEntitys               维度成员的属性值
     * @param isRowPartition           是否行划分
     * @param eSheet                   所在sheet
     * @return 返回填充的属性cell
     */
    private List<ECell> setCellProperty(int r, int c, String dimNum, IDimensionMember member, Map<String, List<PropertyObj>> propertyMap,
                                        Map<String, Integer> propPosMap, List<PropertyObj> memEntitys,
                                        Boolean isRowPartition, ISheet eSheet) {
        List<ECell> result = new ArrayList<>(16);
        // The return is empty when the area has no property positions or the dimension has no
        // properties. Only propPosMap is checked for null, so propertyMap must not be null.
        if (propPosMap == null || !propertyMap.containsKey(dimNum)) {
            return result;
        }
        //成员节点中的属性Map
        Map<String, PropertyObj> memEntityMap = new HashMap<>(16);

        if (memEntitys != null) {
            // toMap throws on duplicate property numbers, so a member must not carry the same
            // property twice.
            memEntityMap = memEntitys.stream().collect(Collectors.toMap(entry->entry.getNumber(), entry->entry));
        }

        ECell propertyCell = null;
        Integer pos = null;
        for (PropertyObj property : propertyMap.get(dimNum)) {
            // Properties with no column or row placed in the area are skipped.
            if ((pos = propPosMap.get(property.getNumber())) == null) {
                continue;
            }
            // With row partitioning, each property occupies its own row in column c. Otherwise
            // each property occupies its own column in row r.
            if (isRowPartition) {
                propertyCell = eSheet.getECell(pos, c);
            } else {
                propertyCell = eSheet.getECell(r, pos);
            }
            String memNum = member == null ? "" : member.getNumber();

            //填充所属的属性值
            String propertyNum = "";
            if (memEntityMap.containsKey(property.getNumber())) {
                propertyCell.setUserObject("isproperty", "1");
                List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                if (memPropertys != null && memPropertys.size() > 0) {
                    // Only the first property value is shown, and its number is kept for the
                    // cell's user object.
                    propertyCell.setValue(memPropertys.get(0).getName());
                    propertyNum = memPropertys.get(0).getNumber();
                } else {
                    propertyCell.setValue(null);
                }
            } else {
                propertyCell.setValue(null);
            }

            //行列成员属性ID设置
            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber()
                    , property.getName(), propertyNum);
            // A detached copy of the cell is returned, so callers get a snapshot rather than the
            // sheet's own cell.
            ECell cell = createCell(propertyCell);
            result.add(cell);
        }
        return result;
    }

    private ECell createCell(ECell cell) {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());
        return eCell;
    }

    private String getMembermodel(String dimNum) {
        String memberModel = "";
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimNum)) {
                memberModel = dimension.getMemberModel();
                break;
            }
        }
        return memberModel;
    }

    /**
     *  取得当前位置(row,col)对应的维度对象。
     *  1、获取区域
     *  2、遍历区域的 固定行头 固定列头，查找row对应的 dimNumber
     */
    private IDimension getDimensionOnRowCol(int row ,int col){
        String dimNumber =  getDimensionNumberOnRowCol(row, col);
        if(dimNumber != null){
            return getDimByNumber(dimNumber);
        }
        return null;
    }

    private String getDimensionNumberOnRowCol(int row ,int col){
        // 获取区域
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, (getTemplateModel()).getAreaRanges());
        if (area == null) {
            return null;
        }
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
        // The offsets are relative to the data start point. A negative value means the cell lies
        // before the area, and the area is then ignored.
        int areaRowIndex = row- dataPoint.y;
        int areaColIndex = col- dataPoint.x;
        // 对应的维度
        String dimNum = null;

        if (area != null &&  areaRowIndex >=0 && areaColIndex >= 0 ) {
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            // A cell inside the header rows but to the right of the row-header columns belongs to
            // a column dimension. The mirrored case, further down, belongs to a row dimension. The
            // corner block resolves to no dimension.
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                // 列维度
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    // This lookup assumes each header row has exactly one entry in colHeaders at
                    // the same index. Property rows may fall beyond the list and then resolve to
                    // null.
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getColHeaders().get(areaRowIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            } else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                // 行维度
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }


    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        if (headerInfos != null && pos >=0 && headerInfos.size() > pos) {
            IHeaderInfo headerInfo = headerInfos.get(pos);
            if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                return headerInfo.getNumber();
            }
        }
        return null;
    }



    @Override
    public Long getModelId() {
        // The lookup order is the page cache, then the view's custom params, then the template
        // model. The first non-null id found is cached for later calls.
        Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        if(IDUtils.isNull(_modelId)){
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
            if(IDUtils.isNotNull(_modelId)){
                getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }
        if(IDUtils.isNull(_modelId)){
            _modelId = getTemplateModel().getModelId();
            if(IDUtils.isNotNull(_modelId)){
                getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        return _modelId;
    }





    protected void rebuildPageView() {

        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(getTemplateModel());

        // The page view is drawn with the page locked and with no permission check on members.
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), getTemplateModelFullInfo(), spreadManager);
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();

    }


    /**
     * 获取clientview 代理.
     * 用于和前端进行页面对象的数据传输.
     */
    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        refreshEbTemplateListView();
        // Closing is held back with a confirm only while changes are unsaved and the user has not
        // already agreed to close. The "isClose" flag set in confirmCallBack lets the second close
        // go through and unlock the report.
        if(getPageCache().get("isClose") == null && isDataChanged()){
            getView().showConfirm(ResManager.loadKDString("模板内容已改变但未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        }else {
            unlockReport();
        }
    }

    private boolean isDataChanged(){
        String ischanged = getPageCache().get("isdatachanged");
        // A missing flag counts as unchanged.
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    private void setTemplateChange(boolean ischanged){
        getPageCache().put("isdatachanged", String.valueOf(ischanged));
    }

    private void setDataArea(boolean isArea){
        getPageCache().put("issetarea", String.valueOf(isArea));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String key = m.getCallBackId() ;
        if("isClose".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                getPageCache().put("isClose", "true");
                getView().close();
            }
        }else if("btn_areasetting_callback".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                clearAreaSetting(getSpreadSelector().getRect());
            }
        }else if("btn_areasetting_cellClick_callback".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                clearAreaSetting(getSpreadSelector().getRect());
                cellClick(getSpreadSelector());
            }
        } else if("btn_deletearea_callback".equals(key)) {
            if(m.getResult().equals(MessageBoxResult.Yes)){
                String areaRange = getSpreadSelector().getRect();
                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange, (getTemplateModel()).getAreaRanges());

                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                if(listAreaSetting != null && dimViews != null && dimViews.size() > 0){
                    for(IMultiAreaSetting area : listAreaSetting){
                        Iterator<Map.Entry<String, Long>> it = dimViews.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry<String, Long> entry = it.next();
                            // Dimension-view keys end with "_" plus the start cell of the area, so
                            // views of the deleted areas are removed by that suffix.
                            if(entry.getKey().endsWith("_" + area.getAreaRangeStart())){
                                it.remove();
                            }
                        }
                    }
                }

                clearAreaSetting(areaRange);
                hideToolbarAndContextMenuItems();

            }
            // The data-area flag is reset once no areas remain, whether or not the user confirmed.
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            if(areaRanges.size() == 0){
                setDataArea(false);
            }

        }  else if("clearTemplateHyperLinkConfirm".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            List<AreasStyle> areasStyles = new ArrayList<>(16);
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            List<ECell> cells = new ArrayList<>(16);
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), (getTemplateModel()).getAreaRanges());
            // When the selection overlaps no area, only the hyperlinks placed outside areas are
            // cleared. Otherwise only the first overlapping area is handled.
            if(CollectionUtils.isEmpty(areaSettings)) {
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), (getTemplateModel()).getOutAreaHyperLink());
                if(CollectionUtils.isNotEmpty(curRactHyperLink)){
                    List<CellArea> ranges = new ArrayList<>(curRactHyperLink.size());
                    for(String s : curRactHyperLink){
                        ranges.add(new CellArea(s));
                        CellArea area = new CellArea(s);
                        ECell cell = new ECell();
                        cell.setRowAndCol(area.getR(), area.getC());
                        cell.setValue(null);
                        cells.add(cell);
                        getTemplateModel().getOutAreaHyperLink().remove(s);
                    }
                    AreasStyle areasStyle = new AreasStyle();
                    areasStyle.setRange(ranges);
                    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                    areasStyles.add(areasStyle);
                    getspreadContainer().setCellStyle(areasStyles);
                    getspreadContainer().unlockCells(ranges);
                    getspreadContainer().updateCellValue2(cells);
                }
            } else {

                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                if (areaSheet == null) {
                    return;
                }
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);

                for (int i = 0; i < e.getRc() ; i++) {
                    for(int i1 = 0; i1 < e.getCc() ; i1++) {
                        if(areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() == 0){
                            continue;
                        }
                        ECell cell = areaSheet.getECellNotAdd(e.getR() + i, e.getC() + i1);
                        if(cell == null){
                            cell = createCell(e.getR() + i, e.getC() + i1, null);
                        }

                        CellHyperLinkPOJO cellHyperLinkPOJO = new CellHyperLinkPOJO();
                        // The key cell is built relative to the data start, matching how hyperlink
                        // cells are stored, so the contains check finds them.
                        cellHyperLinkPOJO.setR(e.getR() - dataPoint.y + i );
                        cellHyperLinkPOJO.setC(e.getC() - dataPoint.x + i1);
                        boolean hasHyperInfo = false;
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> stringSetEntry : areaSetting.getCellHyperLinkMap().entrySet()) {
                            if (stringSetEntry.getValue().contains(cellHyperLinkPOJO)) {
                                hasHyperInfo = true;
                                break;
                            }
                        }
                        if (cell != null && hasHyperInfo) {
                            cell.setValue(null);
                            cell.removeUserObject("templateId");
                            cells.add(cell);
                            // Cleared positions are collected here and removed from every
                            // hyperlink group afterwards. Removing them inside the loop would
                            // change the map while it is being iterated.
                            hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i  - dataPoint.y, e.getC() + i1 - dataPoint.x));

                            AreasStyle areasStyle = new AreasStyle();
                            areasStyle.setRange(Collections.singletonList(e));
                            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                            areasStyles.add(areasStyle);
                        }

                    }
                }

                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                if (cellHyperLinkInfo != null) {
                    for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                        entry.getValue().removeAll(hyperLinkCellList);
                    }
                }
                areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                getspreadContainer().setCellStyle(areasStyles);
                getspreadContainer().unlockCells(Collections.singletonList(e));
                getspreadContainer().updateCellValue2(cells);
            }

            // The model is cached only after both the spread and the model are updated, so the
            // page cache matches what is shown.
            cacheTemplateModel();

        } else if("publish_filter_dim_check".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                // Publishing is re-enabled on cancel, because the publish button is left disabled
                // while the check is pending.
                getView().setEnable(true, "btn_publish");
                return;
            }
            afterPublishFilterDimCheck();
        } else if("confirmDelOrInsCol".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                String askExecuteParams = getPageCache().get("askExecuteParams");
                if(StringUtils.isNotEmpty(askExecuteParams)){
                    LinkedHashMap<String, Object> params = (LinkedHashMap) SerializationUtils.deSerializeFromBase64(askExecuteParams);
                    doAskExecute(params, false);
                }
            }
            // The saved params are removed whatever the answer, so a later confirm cannot replay
            // them.
            getPageCache().remove("askExecuteParams");
        }
    }

    /**
     * 强制解除区域设置
     *
     * @param areaRage 目标区域
     */
    public void clearAreaSetting(String areaRage) {
        List<IMultiAreaSetting> listAreaSetting = null;
        // The call returns early when there is no selector, no range, or no overlap list. Any area
        // that overlaps the given range is cleared, not only one that exactly matches it.
        if (getSpreadSelector() == null || areaRage == null || (listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRage, (getTemplateModel()).getAreaRanges())) == null) {
            return;
        }
        listAreaSetting.forEach(area -> {
            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

            // Column dimensions stack vertically above the data, so their count, plus any property
            // rows, gives the number of header rows. Row dimensions likewise give the number of
            // header columns.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            if (propertyMap != null) {
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }

            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, getTemplateModel());
            if(dataCellArea != null) {
                getspreadContainer().clearCellsStyle(Lists.newArrayList(dataCellArea));
            }
            /*---------------超链接单元格清除------------------*/

            ISheet areaSheet = area.getAreaSheet();
            List<ECell> eCells = new ArrayList<>(16);
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
            if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                 for(Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()){
                     if(CollectionUtils.isNotEmpty(entry.getValue())) {
                         for(CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()){
                             // Hyperlink positions are stored relative to the data start, so the
                             // data point offset is added to reach the absolute sheet cell.
                             ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
                             if(eCellNotAdd == null){
                                eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
                             }
                             if(eCellNotAdd != null) {
                                 eCellNotAdd.setValue(null);
                                 eCellNotAdd.removeUserObject("templateId");
                                 eCells.add(eCellNotAdd);
                             }
                         }
                     }
                 }
                 // All hyperlink settings of the area are dropped once their cells have been
                 // emptied.
                 area.setCellHyperLinkMap(null);
            }
            getspreadContainer().updateCellValue2(eCells);
            /*----------------------------*/
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y, endPoint.x - startPoint.x)));
            // The unlock range passes end minus start as the row and column counts, while the
            // delete ranges below add one; the two are built differently and should not be assumed
            // to cover the same cells.
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y + 1 ,endPoint.x - startPoint.x +1);
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.x, colCount, false);
            // The second delete works on the range narrowed by colCount, because the row-header
            // columns were already removed by the first call. Reversing the two calls would shift
            // the positions that the row delete relies on.
            cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y + 1 ,endPoint.x - startPoint.x +1 - colCount);
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.y, rowCount, true);

            List<IMultiAreaSetting> otherRanges = new ArrayList((getTemplateModel()).getAreaRanges());
            // Areas are matched by their range string, not by identity, so every setting with the
            // same range as this one is left out of the overlap check.
            otherRanges.removeIf(e -> e.getAreaRange().equals(area.getAreaRange()));

            // 行列划分被其他区域占用不用删除
            String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area.getAreaRange(), otherRanges);
            List<Integer> rowindexs = new ArrayList<>(16);
            List<Integer> colindexs = new ArrayList<>(16);
            // Header rows are deleted only when no other area shares them. checkRowColOverlap
            // returns "row", "col" or "rowcol" for shared rows, shared columns or both.
            if( !"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for(int i = 0; i < rowCount; i++) {
                    // Indexes count back from the last row of the area. For example, endPoint.y =
                    // 20 and rowCount = 3 gives rows 20, 19 and 18.
                    rowindexs.add(endPoint.y - i);
                }
            }
            if( !"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for(int i = 0; i < colCount; i++) {
                    colindexs.add(endPoint.x - i);
                }
            }
            // 删除多余行列
            if (rowindexs.size() > 0 || colindexs.size() > 0) {
                getspreadContainer().deleteRowCol(rowindexs, colindexs);
            }
            // 向前排序其余划分区域
            if(!otherRanges.isEmpty() && (rowindexs.size() > 0 || colindexs.size() > 0)) {
                FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, true);
            }
            (getTemplateModel()).getAreaRanges().remove(area);
            FixTemplateProcessHelper.templateHasOutLineElements(getView(), (getTemplateModel()).getTemplateBaseInfo().getId());
            cacheTemplateModel();
        });
    }



}
