package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report view plugin for fixed reports: enum lookup lists, the modified flag across all areas, and
 * the report-link and sort context menus.
 */
public class    FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport  {

    private Log log = LogFactory.getLog(kd.epm.eb.formplugin.report.reportview.FixReportProcess.class);

    private String version;

    /**
     * Finds the metric member for the cell, then fills the cell's dropdown with that metric's enum
     * values. The metric is looked up first among the global page dimensions, then among the
     * area's page dimensions, then among the row or column partition members at the cell's offset.
     */
    private   void  enumValueLookupData(LookUpDataArgs args , AreaInfo areaInfo) {

        if (  args ==null ||areaInfo ==null  || areaInfo.getMultiAreaManager() == null ) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();



        String metricDimMember = null;    //指标维度成员

        List<CellDimMember> cellDimMembers = null  ;
        //分页维度
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            // Only the first member in the set is used; if several are present, the one chosen
            // depends on the set's iteration order.
            Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
            if(mems !=null &&  mems.size()>0){
                metricDimMember= mems.iterator().next();
            }
        }else{
            PageViewDimMember pageAreaDim = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
            if(pageAreaDim != null && pageAreaDim.getNumber() != null ){
                metricDimMember =  pageAreaDim.getNumber();
            }else{
                //查找指标行分区和列分区内的维度

                if(multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){     //指标在行分区，使用数据行的下标求维度成员
                    // Offset from the first data row indexes the row partition members, e.g. row
                    // 12 with data rows starting at 10 gives index 2.
                    int dimMemPos =  args.getR()-multiAreaManager.getValueAreaStart().getData_row_start();
                    // An out-of-range offset means the cell is outside the partition members, so
                    // no lookup data is set.
                    if ( dimMemPos <  0 ||  dimMemPos >=  multiAreaManager.getRowpartitionDimMems().size()){        //超出分区成员范围

                        return;
                    }else{
                        cellDimMembers =  multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
                    }
                }else if(multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){
                    int dimMemPos =  args.getC()-multiAreaManager.getValueAreaStart().getData_col_start();    //指标在列分区，使用数据列的下标求维度成员
                    if ( dimMemPos <  0 ||  dimMemPos >=  multiAreaManager.getColpartitionDimMems().size()){        //超出分区成员范围
                        return;
                    }else{
                        cellDimMembers =  multiAreaManager.getColpartitionDimMems().get(dimMemPos);
                    }
                }
                 // The first member flagged as metric wins; later ones are ignored.
                 if ( cellDimMembers!= null ){
                    for ( CellDimMember cellDimMember : cellDimMembers){
                        if ( cellDimMember != null && cellDimMember.isMetric() &&  cellDimMember.getDimMemberNumber() !=null  ){
                            metricDimMember= cellDimMember.getDimMemberNumber();
                            break;
                        }
                     }
                 }
            }
        }

        if( metricDimMember!= null  ) {
            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMember);
            if ( member!= null ){
                QFilter filter = new QFilter("id", "=", member.getId());
                // Enum rows are filtered by the metric member id and sorted by textfield1, which
                // sets the order of the dropdown entries.
                DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter},"textfield1") ;
                List<Object> arrs = new ArrayList<>(16);
                // With no enum rows, the method returns before setting lookup data and before
                // afterEnumSpreadF7LookUpData runs.
                if (docs == null || docs.size() == 0 ) {
                    return;
                }
                for (DynamicObject doc : docs) {
                    List<Object> arr = new ArrayList<>(16);
                    // Each dropdown entry is [entryid, enumnumber, enumname]; entryid is the value
                    // sent back to the server.
                    arr.add(doc.getString("entryid"));  //下拉框选，传entryid到后台
                    arr.add(doc.getString("enumnumber"));
                    arr.add(doc.getString("enumname"));
                    arrs.add(arr);
                }
                getspreadContainer().setLookupData(new ECell(args.getR() ,args.getC()), arrs);
            }
            // Called even when no member was found, so the callback receives null in that case.
            afterEnumSpreadF7LookUpData(member);
        }



    }


    /**
     * The id is also put in the page cache so getReportVersion can recover it when the field is
     * not set.
     */
    private void initVersion() {
        version = String.valueOf(DBServiceHelper.genGlobalLongId());
        this.getPageCache().put("reportVersion", version);
    }

     /**
      * Returns null if initVersion never ran for this page.
      */
     public String getReportVersion(){
         if(version !=null){
             return version;
         }

         version= this.getPageCache().get("reportVersion");
         return version;
    }

    @Override
    public boolean isModified() {
        // Relation graph views always report unmodified.
        if(getSpreadManager() == null || getSpreadManager().getMultiAreaManager() ==null
                ||isGraphRelation()
        ) {
            return false;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for(MultiAreaManager multiAreaManager : multiAreaManagers) {
            // A change in any one area's data sheet marks the whole report as modified.
            if(multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setModified(boolean modified) {
        if(getSpreadManager() == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for(MultiAreaManager multiAreaManager : multiAreaManagers) {
            // Sets the same flag on every area's data sheet.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
        }
    }

    /**
     * 判断该动态实体简表是否是流程图
     * @return
     */
    private boolean isGraphRelation(){
        String entityId = this.getView().getEntityId();
        IFormView parentView = this.getView().getParentView();
        // The empty string keeps the check false when there is no parent view.
        String parentEntityId = parentView !=null?parentView.getEntityId():"";
        if( "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId)){
            return true;
        }
        return false;
    }
   private String getDimByAreaInfo(AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        return dimnumber;
    }



    private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
        // When floatonWhere is 0 the dimension is taken from the row headers by relative column;
        // otherwise from the column headers by relative row.
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        String dimnumber = "";
        if (floatonrow) {
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
        } else {
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
        }
        return dimnumber;
    }




    /**
     * 从F7回调中获取数据
     * @param returndata
     * @param areaInfo
     * @return
     */
    private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo);
        // returndata must be a ListSelectedRowCollection, or the cast throws.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
        List<Member> insertMembers = new ArrayList<>(rows.size());

        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());

        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            // The primary key goes through its string form, so a non-numeric key throws
            // NumberFormatException.
            Long id = Long.valueOf(row.getPrimaryKeyValue() + "");
            Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
            if (member != null) {
                insertMembers.add(member);
            } else {
                log.error("Cannot find member: id=" + row.getPrimaryKeyValue() +", viewId=" + viewId + ", dimnumber=" + dimnumber);
            }
        }
        return insertMembers;
    }



    /**
     * 显示报表联查右键菜单
     *
     * @param selector
     */
    protected void showTemplateHyperLink(SpreadSelector selector) {
        getView().getEntityId();
        if (getIsPreview()) { // 预览模式不支持
            return;
        }
        AreaInfo areaInfo = null;
        // Cached link data and the menu item are cleared first, so an earlier selection's template
        // cannot be opened from this one.
        getPageCache().remove("templateInfo");
        getPageCache().remove("cellMemberInfo");
        getspreadContainer().deleteContextMenuItems(new String[]{"reportHyperLink"});

        Long templateId = 0L;
        //表内的超链接
        if (selector == null || getSpreadManager() ==null ||(areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            getspreadContainer().deleteContextMenuItems(new String[]{"reportHyperLink"});

            // Links are offered only for a single-cell selection.
            if (selector == null ||selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol()){         //区域选中
                return;
            }
            // Out-of-area links apply only when the cell lies in no area at all.
            if (areaInfo ==null && getSpreadManager() !=null && !getSpreadManager().getOutAreaHyperLink().isEmpty()) {   //表外链接
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getSpreadManager().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
                    // When several link ranges overlap the selection, only the first one found is
                    // used.
                    Map<String, String> map = getSpreadManager().getOutAreaHyperLink().get(curRactHyperLink.get(0));
                    if (map != null && map.get("number") != null) {
                        QFilter qFilter = new QFilter("number", "=", map.get("number"));
                        qFilter.and(new QFilter("model", "=", getModelId()));
                        DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id,name", new QFilter[]{qFilter});
                        if (templateEntity == null) {
                            return;
                        }
                        templateId = templateEntity.getLong("id");
                        if (IDUtils.isNull(templateId)) {
                            return;
                        }
                        Map<String, Object> templateInfo = new HashMap<>(2);
                        templateInfo.put("id", templateId);
                        templateInfo.put("name", templateEntity.getString("name"));
                        getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
                        // templateInfo is cached just before the menu item is added, so the menu
                        // action finds it in the page cache.
                        getspreadContainer().addContextMenuItems("reportHyperLink",ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));//添加超链接操作
                        return;
                    } else {
                        return;
                    }
                } else {                       //说明没有链接
                    return;
                }
            }
            return;
        }else{
            if(selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol() ) {
                return;
            }
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            if(!multiAreaManager.isHasCellHyperLinkInfo()){       //没有超链接
                return;
            }
            ISheet dataSheet = multiAreaManager.getData().getDataSheet();
            String rect = getSpreadSelector().getRect();
            CellArea cellArea = new CellArea(rect);
            ECell cell;
            try {
                // Spread coordinates are turned into data sheet coordinates, e.g. row 15 in an
                // area starting at row 5 gives sheet row 10. A failed lookup ends the method.
                cell = dataSheet.getECell((cellArea.getR() - multiAreaManager.getValueAreaStart().getRow_start())
                        , (cellArea.getC() - multiAreaManager.getValueAreaStart().getCol_start()));
            } catch (Exception ex) {
                log.error("获取单元格错误");
                return;
            }
            if (cell == null) {
                log.info("cell is null");
                return;
            }
            Point point = ExcelUtils.pos2Point(selector.getStartPosition());
            Map<String, String> allDimMembNumByCell = getAllDimMembNumByCell(point);
            //更新一下PageCache信息
            if(allDimMembNumByCell !=null ){
                // cellMemberInfo stays cleared when no member map is returned.
                this.getPageCache().put("cellMemberInfo", SerializationUtils.toJsonString(allDimMembNumByCell));
            }
            String templateName = "";
            Object templatenumber = cell.getUserObject("templatenumber");
            if (templatenumber == null) {
                return;
            } else {
                QFilter qFilter = new QFilter("number", "=", templatenumber);
                qFilter.and(new QFilter("model", "=", getModelId()));
                DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                if (templateEntity !=null ) {
                    templateId = templateEntity.getLong("id");
                }
            }
            // templateId keeps its initial 0L when no template with this number exists in the
            // model.
            if (IDUtils.isNull(templateId)) {
                return;
            }
            Object templateNameValue = cell.getUserObject("templateName");
            if (templateNameValue != null) {
                templateName = String.valueOf(templateNameValue);
            }
            Map<String, Object> templateInfo = new HashMap<>(2);
            templateInfo.put("id", templateId);
            // When the name starts with '[', every '[' in it is removed and ']' is kept, e.g.
            // "[Plan]" becomes "Plan]".
            if(templateName.startsWith("[")){  //去掉名称中的中括号
                templateName = templateName.replace("[", "");
            }
            templateInfo.put("name", templateName);
            this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
            getspreadContainer().addContextMenuItems("reportHyperLink",ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
        }
    }

    /**
     * Returns the keys of the out-of-area links whose range overlaps the selection, or null when
     * there is no selector or no link.
     */
    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        if(spreadSelector == null || outAreaHyperLink.isEmpty())
            return null;
        String rect = spreadSelector.getRect();
        return outAreaHyperLink.keySet().stream().filter(key -> ExcelUtils.isOverlap(rect, key)).collect(Collectors.toList());
    }

    /**
     * 排序菜单
     *
     * @param selector
     */
    protected void showSortMenu(SpreadSelector selector) {
        if (getIsPreview()) { //预览模式不支持
            return;
        }
        AreaInfo areaInfo = null;
        getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
        if (selector == null  || getSpreadManager() ==null ||(areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            getspreadContainer().deleteContextMenuItems(new String[]{"showSortMenu"});
            return;
        } else {
            // Areas with floatonWhere -1 get no sort menu.
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
                return;
            }
            AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());
            // The selection must start and end in the same area.
            if (areaInfoend != null && areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {
                MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
                //选中范围须在维度列内，不含数据列
                RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
                RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
                // Dimension columns run from the area's first column to the one before the first
                // data column, e.g. columns 2 to 4 when data starts at column 5.
                RangeModel dimRange = new RangeModel(valueAreaStart.getRow_start(), areaRange.getY_end(), valueAreaStart.getCol_start(), valueAreaStart.getData_col_start() - 1);
                if (!ExcelUtils.isInDimRange(rangeSelect, dimRange)) {
                    return;
                }
                getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
            } else {
                return;
            }
        }
    }



}
