package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.TaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,ISpreadRightClickSupport, ApproveBillEditSupport {
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);
    private Log logger=LogFactory.getLog(DynamicTemplateProcess.class);
    private Map<Integer,Set<Integer>> lockedKeys = new LinkedHashMap<>();

    private boolean isFirstRefreshData = false;

    /**
     * 合并组列
     */
    public void applyGroupNodes(){
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        int dRowStart = sheet.getDimRowStart();
        int vRowStart = sheet.getValueAreaRowStart();
        int dColStart = sheet.getDimColStart();
        int vColStart = sheet.getValueAreaColStart();
        int maxRowCount = sheet.getMaxRowCount();
        int maxColCount = sheet.getMaxColumnCount();
        Set<ECell> rowLeafMemberCells = new HashSet<>(16);
        Set<ECell> colLeafMemberCells = new HashSet<>(16);
        List<Integer> groupRow = new ArrayList<>(16);
        for (int r = 0; r < maxRowCount; r++) {
            for (int c = dColStart; c < vColStart; c++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if(eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if(groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode" , groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                    } else if(Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        rowLeafMemberCells.add(eCell);
                    }
                }
            }
        }
        for (int c = 0; c < maxColCount; c++) {
            for (int r = dRowStart; r < vRowStart; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if(eCell != null) {
                    if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
                        // A missing group node defaults to EXPEND and is written back to the cell,
                        // so later reads see the same state.
                        Integer groupNode = (Integer) eCell.getUserObject("groupNode");
                        if (groupNode == null) {
                            groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
                        }
                        // Column header levels are shifted by 2, and level is unboxed here, so
                        // every non-leaf header cell needs a level.
                        Integer level = (Integer) eCell.getUserObject("level");
                        eCell.setUserObject("groupNode", groupNode);
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level - 2, true));
                        // One entry is added per grouped cell, so a row can appear more than once.
                        if (GroupNodeTypeEnum.NONE.getIndex() != groupNode.intValue()) {
                            groupRow.add(eCell.getRow());
                        }
                    } else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
                        colLeafMemberCells.add(eCell);
                    }
                }
            }
        }
        // Leaf cells only get NONE buttons when at least one non-leaf node exists. Otherwise no
        // group nodes are sent at all.
        if(groupNodeInfos.size()>0) {
            //行维也加隐藏按钮
            rowLeafMemberCells.forEach(e -> groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer)e.getUserObject("level"))));
            //列维也加隐藏按钮
            colLeafMemberCells.forEach(e -> groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer)e.getUserObject("level") - 2)));
            getSpreadContainer().setGroupColNode(groupNodeInfos);
        }
        // Header rows with expand or collapse buttons get height 60 and a top-aligned, centered
        // style across the full sheet width.
        if(groupRow.size()>0) {
            getspreadContainer().setRowsHeight(groupRow,60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer integer : groupRow) {
                cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas,
                    new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent b) {
        String key = b.getProperty().getName();
        // For "ebf7_" fields, the F7 is cancelled while sheet 0 has unsaved changes. The confirm
        // callback id carries the field name so the handler knows which view dimension was being
        // changed.
        if(key != null && key.startsWith("ebf7_") && (getSpreadManager()!=null) && (getSpreadManager().getEbook().getSheet(0)).isIsdatachanged()) {
            b.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？","DynamicReportProcess_1","epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewdimchange_" + key));
        }
    }

    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        // A template with no unit is treated as unit "0".
        if(kd.bos.util.StringUtils.isEmpty(dataunit))
            dataunit = "0";
        // The target unit is the key's last character, so a key ending in "3" switches to unit
        // "3". The key must be non-empty or substring throws.
        String changeunit = key.substring(key.length()-1,key.length());
        if(dataunit.equals(changeunit))return ;
        // The new unit is cached before the values are rescaled from the old unit, then unit
        // formula cells are refreshed.
        cacheDataUnit(changeunit);
        refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0),dataunit,changeunit,true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(), getTemplateModel().getFormulaMap(), changeunit);
        setStatusBarContent("","","");
        // 更新历史调整记录
        IFormPlugin parentPlugin = getParentPlugin();
        // Adjustment records are refreshed only when an adjustment page model is cached for this
        // process and the parent is one of the two list plugins holding basePageJson. Failures are
        // logged, not rethrown.
        if(getPageCache().get("adjPageModel_"+getProcessId()) != null){
            String json = null;
            AbstractFormPlugin plugin = null;
            if(parentPlugin instanceof BgTaskExecutePlugin){
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json =  plugin.getView().getPageCache().get("basePageJson_"+getProcessId());
            }else if(parentPlugin instanceof ReportPreparationListPlugin){
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json =  plugin.getView().getPageCache().get("basePageJson_"+getProcessId());
            }
            if(plugin != null && json != null){
                Map<String,String>pageJson =  (Map<String,String>) JSONUtils.parse(json, HashMap.class);
                pageJson.put("unit",changeunit);
                try {
                    AdjustRecordHelper.showAllRecords(plugin,this,pageJson);
                }catch (Exception e){
                    log.error("error", e);
                }
            }
        }
    }

    /**
     * Writes the unit into the separately cached base info under "bgtemplate_info", into the
     * template model, and into a per-process key when a process id exists.
     */
    void cacheDataUnit(String changeunit) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if(templateBaseInfo != null){
            templateBaseInfo.setDataunit(changeunit);
            getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        }
        getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
        cacheTemplateModel();
        if(IDUtils.isNotNull(this.getProcessId())) {
            getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
        }
    }

    /**
     * Builds the query over the given view area and the rows already refreshed.
     */
    protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers) {
        return new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getView().getPageId(), viewArea, getRefreshedRows(),  alldimensionWithMembers, getModelCacheHelper());
    }

    /**
     * 刷新数据
     * @param needASyncRefreshData 是否需要异步刷新其余数据
     * @param viewArea
     */
    protected void refreshCellData(boolean isSave,OlapQuerySync.ViewArea viewArea , boolean needASyncRefreshData) {
        if(viewArea==null) return;
        Map<String, Set<CellDimMember>>  alldimensionWithMembers = getAllDimensionMembers(viewArea);
        boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
        // Only queries when some row in the view area is still unrefreshed.
        if (!allDataIsRefresh && alldimensionWithMembers != null) {
            OlapQuerySync olapQuerySync = newOlapQuerySnc(viewArea,alldimensionWithMembers);
            //设置报表单据id
            olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
            //设置流程Id
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            Set<Long> bizRuleSet = getBizRules();
            if (bizRuleSet != null && bizRuleSet.size() > 0) {
                olapQuerySync.setBizRules(bizRuleSet);
            }
            //关系图指标
            if(isFormRelationGraph){
                olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
            }
            olapQuerySync.setIsRuleExecution(isRuleExecution());
            //刷新
            refreshOlapData(olapQuerySync);
            // Relation graph messages are only shown on the first refresh. Above 50 real rows the
            // tip says the cell cannot be located; otherwise it asks the user to switch page
            // dimension members.
            if(isFormRelationGraph  && isFirstRefreshData ) {
                ISheet sheet = getSpreadManager().getEbook().getSheet(0);
                if(!olapQuerySync.isFindRelationGraphPointCell()){
                    if(sheet.getRealMaxRows()>50){
                        getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。","FixReportProcess_39","epm-eb-formplugin",new Object[]{}));
                    }else{
                        getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。","FixReportProcess_40","epm-eb-formplugin",new Object[0]));
                    }
                } else {
                    if(olapQuerySync.getRelationGraphAreasStyle() != null){

                        cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                    }
                }
            }
            // The spread manager is cached here only when this is not the first refresh.
            if(!isFirstRefreshData){
                cacheSpreadManager();
            }
            memPermStyleControl(viewArea);
            // The refreshed rows are recorded before the background thread starts, and that thread
            // is handed getRefreshedRows.
            cacheRefreshRows(viewArea);
            if (needASyncRefreshData) {
                // 异步刷新非当前已刷新数据
                aSyncRefreshCellData(isSave);
            }
            hideOrShowMenu();
        }
    }

    /**
     * 成员权限控制
     */
    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // Member permission styling is skipped once the lock context has flagged the command as
        // stopped.
        if("true".equals(getPageCache().get("spreadLockContextIsStop"))){
            return;
        }
        new MemPermStyleController(viewArea, getRefreshedRows()).control(getSpreadStyleControlContext());
        if (getSpreadStyleControlContext() != null) {
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
    }

    /**
     * 异步刷新其余数据
     */
    private void aSyncRefreshCellData(boolean isSave) {
        // The name is the template number plus the current time. It is both the pool task name and
        // the "currentThread" page cache value, so later code can tell which background refresh is
        // the latest.
        String threadname = String.valueOf(getTemplateModel().getTemplateBaseInfo().getNumber() + TimeServiceHelper.now());
        Thread thread = new ReportTherad(isSave, getTemplateModel(), getSpreadManager(), getView().getPageId(), getspreadContainer(), getRefreshedRows(), threadname);
        ThreadPools.executeOnceIncludeRequestContext(threadname,thread);
        getPageCache().put("currentThread", threadname);
        logger.info("动态报表后台刷数线程启动"+threadname);
    }

    /**
     * True means the last getAllDimensionMembers call found nothing left to query.
     */
    protected boolean allDataIsRefresh = true;

    /**
     * 获取已经刷新部分的行列维
     *
     * @param viewArea
     * @return
     */
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        // Resets the flag on every call, so refreshCellData must call this before it reads
        // allDataIsRefresh. Returns an empty map when viewArea is null, but null when there is no
        // sheet or every row in the area is already refreshed.
        allDataIsRefresh = true;
        if (viewArea == null)
            return new HashMap<>(16);
        IEbSpreadManager  ebspreadManager = getSpreadManager();
        ISheet sheet = null;
        if (ebspreadManager == null || ebspreadManager.getEbook() == null || (sheet = ebspreadManager.getEbook().getSheet(0)) == null)
            return null;
        List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebspreadManager.getColpartitionDims();
        List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
        List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
        row_dimnums.forEach(e->{
            rowdimMems.add(new HashSet(16));
        });
        col_dimnums.forEach(e->{
            coldimMems.add(new HashSet(16));
        });
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            // With no view, as on a background thread, every row in the range counts as
            // unrefreshed. Otherwise only rows missing from getRefreshedRows are queried.
            if (getView() == null || !getRefreshedRows().contains(row)) {
                List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
                allDataIsRefresh = false;
                // Member i of a row belongs to row partition dimension i, so each row's member
                // list must not be longer than getRowpartitionDims.
                for (int i = 0; i < row_dimMembers.size(); i++) {
                    rowdimMems.get(i).add(row_dimMembers.get(i));
                }

                // Every unrefreshed row adds the same value columns again. The sets drop the
                // duplicates, so the column members are collected once in effect.
                for(int col = sheet.getValueAreaColStart();col < sheet.getRealMaxCols();col++) {
                    List<CellDimMember> col_dimMembers = ebspreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) continue;
                    for (int i = 0; i < col_dimMembers.size(); i++) {
                        coldimMems.get(i).add(col_dimMembers.get(i));
                    }

                }
            }
        }
        if (allDataIsRefresh) {
            return null;
        }

        Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
        for (int i = 0; i < row_dimnums.size(); i++) {
            alldimensionWithMembers.put(row_dimnums.get(i),rowdimMems.get(i));
        }
        for (int i = 0; i < col_dimnums.size(); i++) {
            alldimensionWithMembers.put(col_dimnums.get(i),coldimMems.get(i));
        }
        logger.info("spreadManager allDimWithMems: " + SerializationUtils.toJsonString(ebspreadManager.getAlldimensionWithMembers()));
        // The manager's full map is round-tripped through byte serialization and read as string
        // sets. computeIfAbsent only fills dimensions not already on rows or columns, so row and
        // column members take precedence.
        Map<String, Set<String>> alldimensionWithMembers_str=(Map<String, Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));
        for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
            alldimensionWithMembers.computeIfAbsent(entry.getKey(), f->toSetCellDimMember(entry.getValue()));
        }
        logger.info("alldimensionWithMembers: " + SerializationUtils.toJsonString(alldimensionWithMembers));
        return alldimensionWithMembers;
    }

    /**
     * Returns null for null input. computeIfAbsent then records no entry for that dimension.
     */
    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if(origin != null) {
            Set<CellDimMember> target = new HashSet(origin.size());
            origin.forEach(e->{
                target.add(new CellDimMember(e));
            });
            return target;
        }
        return null;
    }

    protected void beforeRefreshCellData(boolean isSave,Map<String, Set<String>> alldimensionWithMembers) {}

    /**
     * Built-in lock controllers, added in a fixed order: task flow, page view dimension, approval,
     * non-leaf, actual rows, dimension relation, rolling cells, data lock, adjust decompose,
     * actual changes.
     */
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new TaskFlowLockCellController(getView()));
        //页面维锁定
        spreadLockControls.add(new PageViewDimNoLeafController(getView()));
        //审批锁定
        spreadLockControls.add(new ApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), getApproveBillInfo()));
        //非叶子节点不可输入
        spreadLockControls.add(new NoLeafCellLockController());

        //实际数行不可输入
        spreadLockControls.add(new RealNoLeafCellLockController());

        spreadLockControls.add(new DimRelationLockController(getView()));
        //滚动单元格加锁
        spreadLockControls.add(new RollCellLockController());
        //数据锁定
        spreadLockControls.add(new DataLockCellLockController());
        //调整分解
        spreadLockControls.add(new AdjustDecomposeCellLockController(getView(), getApproveBillInfo()));
        spreadLockControls.add(new ActualChangesLeafCellLockController());

        //扩展点
        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_lock_dym");
        bgm_report_style_fix.getPlugins().forEach(p->{
            try {
                if(p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    // getInterfaces lists only directly declared interfaces, so an extension class
                    // that inherits ISpreadLockControl from a superclass is skipped. A matching
                    // class needs an accessible no-arg constructor.
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
                            spreadLockControls.add(customControl);
                        }
                    }
                }
            }catch (ClassNotFoundException | IllegalAccessException | InstantiationException e){
                logger.error("获取自定义样式控制器失败",e);
            }
        });
    }

    @Override
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        SpreadLockContext spreadLockContext = super.lockCells(systemLockControllers);
        // Locks are recorded only when the context has lock cells and was not stopped. putAll
        // replaces any earlier column set stored for the same row key.
        if(spreadLockContext!=null && spreadLockContext.getLockCells()!=null && !spreadLockContext.isStopcommand()){
            lockedKeys.putAll(spreadLockContext.getLockCells());
        }
        return spreadLockContext;
    }

    public String getBizAppId() {
        String appID = getView().getFormShowParameter().getAppId();
        // Any app id other than EB, BGM or BGRP, compared case-insensitively, falls back to BGM.
        // This includes a null id.
        if(!(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appID)))
            appID = ApplicationTypeEnum.BGM.getAppnum();
        return appID;
    }
}
