/*
 * Drives a report-analysis form: a tree lists the template's page dimensions, and picking one
 * rebuilds the spread so that dimension's member's children become the row axis. Every refresh
 * takes the cached focus dimension, collects a default member per dimension from the
 * "defaultmember" parameter and the mapped F7 fields, rewrites the template model's row partition
 * and area headers, and then has DynamicReportProcess recreate the data. The focused node id, the
 * F7-to-dimension mapping and the hide/show-empty-rows choice are kept in the page cache across
 * requests. After each tree click or F7 change, the cached empty-row choice is applied again
 * because the refresh rebuilds the sheet.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.PluginInitHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.spreadplugin.AbstractTemplateBasePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.MapUtils;

/**
 * Form plugin that links tree clicks, toolbar buttons and F7 fields to one shared
 * DynamicReportProcess, which loads and renders the spread data.
 */
public class ReportAnalysisPlugin extends AbstractTemplateBasePlugin implements TreeNodeClickListener, BeforeF7SelectListener, EbMembPerm {

    private static final String TREEVIEW = "treeviewap";
    /**
     * Created once in initialize() and reused by every refresh; property changes not tied to the
     * focused dimension are forwarded to it.
     */
    private DynamicReportProcess dynamicReportProcess = null;
    /**
     * Page-cache key holding the dimension number of the selected tree node, which all refreshes
     * read as the row dimension.
     */
    private String FOCUSNODEID="FOCUSNODEID";
    private Log log = LogFactory.getLog(ReportAnalysisPlugin.class);

    private static final String TOOLBARAP="toolbarap";

    @Override
    public void initialize() {
        super.initialize();
        // The null guard makes the process object get built and initialised only once per plugin
        // instance.
        if(dynamicReportProcess == null) {
            dynamicReportProcess = new DynamicReportProcess();
            new PluginInitHelper(this.getView()).initView(dynamicReportProcess);
            dynamicReportProcess.initialize();
            // The task process id, process id and type come from the form's custom parameters;
            // refreshSpread sets them again before each reload.
            dynamicReportProcess.setTaskProcessId(IDUtils.toLong(this.getCustomFormParam("current_processid")));
            dynamicReportProcess.setProcessId(IDUtils.toLong(this.getCustomFormParam("processId")));
            dynamicReportProcess.setProcessType((String) this.getCustomFormParam("processType"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW);
        if(treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        // Each configured F7 key that exists on this form gets the before-select hook, so member
        // pickers open with this template's view and dataset.
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if(basedataEdit_eb != null){
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }

        addItemClickListeners(TOOLBARAP);


    }

    /**
     * initTree runs first, outside the try, because it caches the first page dimension as the
     * focus that refreshSpread reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initTree();
        try {
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            // A ReportOrTaskPojo passed as a JSON string is copied into the page cache under the
            // class name; values of any other type are ignored.
            if (MapUtils.isNotEmpty(customParamMap)) {
                Object reportOrTaskPojoJsonStringObject = customParamMap.get(ReportOrTaskPojo.class.getName());
                if (reportOrTaskPojoJsonStringObject instanceof String) {
                    CacheUtils.put(this.getPageCache(), ReportOrTaskPojo.class.getName(), (String) reportOrTaskPojoJsonStringObject);
                }
            }
            refreshSpread(null);

            // Adds a "计算过程" (calculation process) entry to the spread's context menu for the
            // viewport area after the first load.
            SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
            spreadContainer.addContextMenuItems("viewComputeProcess",
                    ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true));

        } catch (KDException ex) {
            // A KDException from loading is logged and shown as a tip instead of being thrown, so
            // the form still opens.
            log.error(ex);
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "btn_hideemptyrows":
                hideShowEmptyRows(false);
                // The choice is stored as the text "false" or "true" so tree clicks and F7 changes
                // can apply it again after a refresh rebuilds the spread.
                this.getPageCache().put("isEmptyrowsVisible","false");
                break;
            case "btn_showemptyrows":
                hideShowEmptyRows(true);
                this.getPageCache().put("isEmptyrowsVisible","true");
                break;
        }
    }

    /**
     * Acts only on rows; columns are handled by calling hideShowEmptyRowCols with isRow false.
     */
    public void hideShowEmptyRows(boolean isVisible){
        hideShowEmptyRowCols(true,isVisible);
    }

    /**
     * 隐藏或显示空白行/列
     */
    public void hideShowEmptyRowCols(boolean isRow,boolean isVisible) {
        // Works on sheet 0's value area only: start indexes are inclusive, the real max row/col
        // counts exclusive, and a row or column is empty when every cell in range is null or has a
        // null value. Example: value rows 3 to 7 with data only in rows 4 and 6 gives the set {3,
        // 5, 7}, which is then hidden or shown. With no sheet nothing changes.
        IEbSpreadManager spreadManager = getSpreadManager();
        Set<Integer> indexs = new HashSet<>(16);//所有行/列坐标
        Set<Integer> indexsWithData = new HashSet<>(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if(sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            if (isRow){
                for (int i = rStart; i < rEnd; i++) {
                    indexs.add(i);
                    for (int j = cStart; j < cEnd; j++) {
                        cells = table.get(i);
                        // A null row list counts as having no data, so that row ends up in the
                        // empty set.
                        if (cells != null && cells.get(j)!=null && cells.get(j).getValue() != null ) {
                            indexsWithData.add(i);
                            break;
                        }
                    }
                }
            }else{
                for (int i = cStart; i < cEnd; i++) {
                    indexs.add(i);
                    for (int j = rStart; j < rEnd; j++) {
                        cells = table.get(j);
                        if (cells != null && cells.get(i)!=null && cells.get(i).getValue() != null ) {
                            indexsWithData.add(i);
                            break;
                        }
                    }
                }
            }

            // What remains after removing rows or columns that hold data is exactly the empty
            // indexes that visibility is applied to.
            indexs.removeAll(indexsWithData);

            if (isRow){
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs),isVisible);
            }else{
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs),isVisible);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Read before refreshSpread, because the refresh redraws the sheet and every hidden row
        // becomes visible again.
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        // "0L" is the id of the root "维度" (Dimension) node, which stands for no dimension, so
        // clicking it does nothing.
        if("0L".equals(evt.getNodeId())) {
            return;
        }
        cacheNodeId(String.valueOf(evt.getNodeId()));
        refreshSpread(null);

        // A null cache value means no button has been pressed yet, so no rows are hidden or shown.
        if("false".equals(isEmptyrowsVisible)){
            hideShowEmptyRows(false);
            this.getPageCache().put("isEmptyrowsVisible","false");
        }else if("true".equals(isEmptyrowsVisible)){
            hideShowEmptyRows(true);
            this.getPageCache().put("isEmptyrowsVisible","true");
        }
    }

    private void refreshSpread(String focusmember) {
        // The focused tree node id is a dimension number; it becomes the row dimension and the
        // drill-through key.
        String dimnumber = this.getFocusNodeId();
        // Must run before initTemplateModel, which reads the default member map built here to pick
        // the focus member.
        initDefaultDimNumber();
        initTemplateModel(dimnumber,focusmember);
        dynamicReportProcess.setDrillthrough_key(dimnumber);
        dynamicReportProcess.setMockCreateNewData(false);
        // 设置任务主键ID
        dynamicReportProcess.setTaskProcessId(IDUtils.toLong(this.getCustomFormParam("current_processid")));
        dynamicReportProcess.setProcessId(IDUtils.toLong(this.getCustomFormParam("processId")));
        dynamicReportProcess.setProcessType((String) this.getCustomFormParam("processType"));
        // Passing null reruns the process's own data load on the rebuilt template model.
        dynamicReportProcess.afterCreateNewData(null);
        // Called with cell 0,0 right after loading, using the process's locked-cell double-click
        // handling.
        dynamicReportProcess.doubleClickLockedCell(0,0);
    }

    private void initDefaultDimNumber(){
        // Maps dimension number to member id; entries from the F7 fields are added after the
        // "defaultmember" ones, so an F7 value overrides them for the same dimension.
        Map<String, Long> defaultDimMember = new HashMap<>(16);//维度-对应成员值
        // The serialized mapping goes from F7 control key to dimension number; the page cache is
        // used first and the form parameter "f7_mapping_key" only when the cache has none.
        String f7serial = (String) this.getPageCache().get("f7_mapping_cache");
        if (f7serial == null) {
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }

        //预算环境参数
        Map<String,String> defaultmember =  (Map<String,String>) this.getView().getFormShowParameter().getCustomParam("defaultmember");
        // Each entry of "defaultmember" holds a member number, which is resolved through the
        // template's dimension view; numbers that don't resolve are skipped.
        if(defaultmember != null){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());
            defaultmember.forEach((K,V) -> {
                Member member = modelCacheHelper.getMember(K, this.getTemplateModel().getDimemsionViews().get(K), V);
                if(member != null){

                    defaultDimMember.put(K,member.getId());
                }
            });
        }
        for (Map.Entry<String, String> dim_entry : dim_f7Key.entrySet()) {
            String f7key = dim_entry.getKey();
            String f7_dimnumber = dim_entry.getValue();
            Object value = this.getModel().getValue(f7key);//取f7值
            // An empty F7 on this form falls back to the same field on the parent view, when there
            // is one.
            if(value == null){
                IFormView parentview = this.getView().getParentView();
                if(parentview != null){
                    value = this.getView().getParentView().getModel().getValue(f7key);
                }
            }
            if(value != null) {
                DynamicObject f7_obj = (DynamicObject) value;
                defaultDimMember.put(f7_dimnumber, (Long) f7_obj.get("id"));
            }
        }
        // Replaces the process's default member map on each refresh, so dimensions no longer set
        // lose their default.
        this.dynamicReportProcess.setDefaultDimMember(defaultDimMember);
    }

    /**
     * Same reload as a single click, but the stored empty-row choice is not applied again
     * afterwards.
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        if("0L".equals(evt.getNodeId())) {
            return;
        }
        cacheNodeId(String.valueOf(evt.getNodeId()));
        refreshSpread(null);
    }

    public String getSpreadKey() {
        return "report";
    }

    /**
     * The template must have at least one page dimension, because the first child is focused and
     * cached as the starting row dimension.
     */
    private void initTree() {
        ITemplateModel templateModel = this.getTemplateModel();
        // Child node ids are dimension numbers and their parent id is "0L", which is how the click
        // handlers tell the root apart.
        TreeNode root = new TreeNode(null, "0L", ResManager.loadKDString("维度", "ReportAnalysisPlugin_0", "epm-eb-formplugin"));
        root.setIsOpened(true);//展开
        for(IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
            IDimension dimension = iPageDimensionEntry.getDimension();
            root.addChild(new TreeNode("0L", dimension.getNumber(),dimension.getName()));
        }
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addNode(root);
        treeView.focusNode(root.getChildren().get(0));
        cacheNodeId(root.getChildren().get(0).getId());
    }

    private void initTemplateModel(String dimnumber,String focusDimMemNumber) {
        ITemplateModel templateModel = this.getTemplateModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // Entries of the first row partition are cleared before the rebuild; the whole row
        // partition list is replaced further down anyway.
        if(templateModel.getPartitionSetting().getRowPartition().size() > 0) {
            templateModel.getPartitionSetting().getRowPartition().get(0).getRowColDimensionEntries().clear();
        }
        Member member = null;
        // When no member number is passed in, the default member id for this dimension is looked
        // up and turned into its number.
        if(kd.epm.eb.common.utils.StringUtils.isEmpty(focusDimMemNumber) ){
            if(this.dynamicReportProcess != null && this.dynamicReportProcess.getDefaultDimMember() != null && this.dynamicReportProcess.getDefaultDimMember().containsKey(dimnumber)){
                member = modelCacheHelper.getMember(dimnumber, templateModel.getDimemsionViews().get(dimnumber), this.dynamicReportProcess.getDefaultDimMember().get(dimnumber));
                focusDimMemNumber = member != null ? member.getNumber() : null;
            }

            if(kd.epm.eb.common.utils.StringUtils.isEmpty(focusDimMemNumber)) {
                //无默认成员时，取页面维度成员范围中的第一个成员
                IEbSpreadManager ebSpreadManager = new EbSpreadManager();
                ebSpreadManager.initModelObj(templateModel);
                Map<String,Set<Member>> pagescope = ebSpreadManager.resolvePageMemberScope(templateModel);
                // Takes whatever member the page scope set yields first for this dimension; the
                // dimension must have a scope entry here.
                focusDimMemNumber = pagescope.get(dimnumber).iterator().next().getNumber();
            }
        }
        member = modelCacheHelper.getMember(dimnumber, templateModel.getDimemsionViews().get(dimnumber), focusDimMemNumber);
        // The rows become the members returned as children of the focus member, so selecting a
        // leaf with no children gives no row members.
        List<Member> childs = modelCacheHelper.getChildren(member, true);
        RowColPartition rowpartion = null;
        if(templateModel.getPartitionSetting().getRowPartition().size() > 0) {
            rowpartion = templateModel.getPartitionSetting().getRowPartition().get(0);
        }
        if(rowpartion == null) {
            rowpartion = new RowColPartition();
        }
        IRowColDimensionEntry colDimensionEntry = new DefaultRowColDimensionEntry();
        IDimension dimension = new DefaultDimension();
        dimension.setNumber(dimnumber);
        dimension.setName(modelCacheHelper.getDimension(dimnumber).getName());
        colDimensionEntry.setDimension(dimension);
        // Each child becomes a row member with scope 10 and its own name and number.
        for(Member child : childs) {
            IDimensionMember dimensionMember = new DefaultDimMember();
            dimensionMember.setScope(10);
            dimensionMember.setName(child.getName());
            dimensionMember.setNumber(child.getNumber());
            colDimensionEntry.addOneMember(dimensionMember);
        }
        // The row axis ends up with a single partition holding a single entry for the focused
        // dimension.
        rowpartion.setRowColDimensionEntries(Lists.newArrayList(colDimensionEntry));
        templateModel.getPartitionSetting().setRowPartition(Lists.newArrayList(rowpartion));
        // Row and column header lists are rebuilt so the area range matches the new partitions
        // before both the process and this plugin get the model.
        refreshTemplateAreaRangeEntry(templateModel);
        if (this.dynamicReportProcess != null) {
            this.dynamicReportProcess.setTemplateModel(templateModel);
        }
        this.setTemplateModel(templateModel);
    }

    /**
     * Only the first row partition and the first column partition are read; each entry's dimension
     * becomes one "Dimension" header with that dimension's number.
     */
    private void refreshTemplateAreaRangeEntry(ITemplateModel templateModel) {
        List<RowColPartition> rowPartition = templateModel.getPartitionSetting().getRowPartition();
        if (rowPartition != null && rowPartition.size() > 0) {
            List<IDimension> dimensions = new ArrayList(16);
            List<IHeaderInfo> headerInfos = new ArrayList(16);
            for(IRowColDimensionEntry entry : rowPartition.get(0).getRowColDimensionEntries()) {
                IDimension dimension = entry.getDimension();
                dimensions.add(dimension);
                headerInfos.add(new HeaderInfo("Dimension", dimension.getNumber()));
            }
            templateModel.getAreaRangeEntry().setRowdimensions(dimensions);
            templateModel.getAreaRangeEntry().setRowHeaders(headerInfos);
        }
        List<RowColPartition> colPartition = templateModel.getPartitionSetting().getColPartition();
        // The column side is rebuilt from the existing column partitions, which initTemplateModel
        // leaves unchanged.
        if (colPartition != null && colPartition.size() > 0) {
            List<IDimension> dimensions = new ArrayList(16);
            List<IHeaderInfo> headerInfos = new ArrayList(16);
            for(IRowColDimensionEntry entry : colPartition.get(0).getRowColDimensionEntries()) {
                IDimension dimension = entry.getDimension();
                dimensions.add(dimension);
                headerInfos.add(new HeaderInfo("Dimension", dimension.getNumber()));
            }
            templateModel.getAreaRangeEntry().setColdimensions(dimensions);
            templateModel.getAreaRangeEntry().setColHeaders(headerInfos);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        String key = e.getProperty().getName();
        String f7serial = (String) this.getPageCache().get("f7_mapping_cache");
        if (f7serial == null) {
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = StringUtils.isNotEmpty(f7serial)
                ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial) : null;
        if(dim_f7Key == null) {
            dim_f7Key = new HashMap(16);
        }
        String dimnumber = getFocusNodeId();
        // The mapping goes from F7 key to dimension number, so this matches only the F7 bound to
        // the dimension shown on rows.
        if(dimnumber.equals(dim_f7Key.get(key))) {
            DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Clearing the focused dimension's F7 puts the old member id back and skips the
            // refresh, so that field can't be left empty.
            if(e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(key, oldValueObj.getLong("id"));
                return;
            }
            // A first-time assignment with no old value, or the same value again, causes no
            // reload.
            if(e.getChangeSet()[0].getOldValue() == null
                    || e.getChangeSet()[0].getNewValue().equals(e.getChangeSet()[0].getOldValue())) {
                return;
            }
            // The chosen member's number becomes the new root, so the rows switch to that member's
            // children.
            refreshSpread(((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("number"));
        }
        else {
            // Changes to any other field are handled by the shared process.
            dynamicReportProcess.propertyChanged(e);
        }
        // Empty rows are hidden after every change that reaches here; a stored "true" below shows
        // them again.
        hideShowEmptyRows(false);


        if("false".equals(isEmptyrowsVisible)){
            hideShowEmptyRows(false);
            this.getPageCache().put("isEmptyrowsVisible","false");
        }else if("true".equals(isEmptyrowsVisible)){
            hideShowEmptyRows(true);
            this.getPageCache().put("isEmptyrowsVisible","true");
        }


    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * Stores the selected node id so later requests, which run without this plugin's fields, can
     * read the focused dimension.
     */
    private void cacheNodeId(String nodeid) {
        this.getPageCache().put(FOCUSNODEID, nodeid);
    }

    private String getFocusNodeId() {
        return this.getPageCache().get(FOCUSNODEID);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A single-select tree F7 is built, but only when the template has a business model;
        // otherwise the default picker is used unchanged.
        ParameterF7Builder builder = new ParameterF7Builder("single");
        String key = e.getProperty().getName();
        BgTemplate templateBaseInfo = this.getTemplateModel().getTemplateBaseInfo();
        Long bizModel = templateBaseInfo.getBizModel();
        if (bizModel != null) {
            // For the Account dimension the choices are limited to the template's dataset.
            if ("Account".equals(getCurrentDimNumber(key))) {
                builder.setDataSetIds(Collections.singletonList(templateBaseInfo.getDatasetID()));
            }

            // The picker opens on the template's view for this dimension, and switching views or
            // opening the analysis view is turned off.
            builder.setOpenAnalyseView(false)
                    .setDefauteViewid(this.getTemplateModel().getDimemsionViews().get(getCurrentDimNumber(key)))
                    .setForceDisableView(true);

            switchSingleTreeF7(e, bizModel, (SingleTreeF7Parameter) builder.build());
        }
    }

    /**
     * Turns an F7 control key into its dimension number through the task execute helper.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    /**
     * Returns the model id of the current template model.
     */
    public Long getModelId(){
        return getTemplateModel().getModelId();
    }

}
