package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表填报列表
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {
    private final static Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * 显示左边树形结构面板，并隐藏报表展示面板
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree ){
        this.setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        this.setItemvisible(! showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        if (showLeftTree) {//显示列表
            selectRow();
            ISpreadContainer spreadContainer = new SpreadContainer(this.getView(),"report");
            // A workbook with zero sheets replaces whatever report was open, so the report control
            // shows nothing while the list is displayed.
            String spreaddata = "{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}";
            spreadContainer.rebuildSpread(spreaddata);
            // Drops the cached spread manager so a later report does not reuse the state of the
            // one just closed.
            this.getPageCache().removeBigObject("spread_mananger_cache_key");
            this.getView().setVisible(false,BgTaskConstant.getInstance().getF7Keys());
            this.getView().setVisible(false,BgTaskConstant.getInstance().getFilterKeys());
            refreshReportList();
            this.setParentPageItemVisible(true);
            // The mutex lock is released only when this page uses mutex locking; the key comes
            // from the page cache entry written when the report was opened.
            if(!this.isNeedMutexLock()) {
                return;
            }
            String mutexKey = (String)this.getPageCache().get("eb_rpt_mutexkey");
            this.getAppCacheMutexRequestService().releaseMutexLock(mutexKey, true);
        }
    }

    /**
     * Restores the grid selection from the serialized set of process ids cached under
     * "totalSelect". Only rows on the loaded page can match. When none match, the entry state is
     * cleared rather than leaving an old selection.
     */
    public void selectRow(){
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds =  SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl)getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            pageIndex = Integer.parseInt(currentPageIndex)-1;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);
        for(int j=0;j<entryEntity.size();j++){
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject!=null){
                long processId = dynamicObject.getLong("process.id");
                if(processIds.contains(processId)){
                    // Grid rows are numbered across pages, so a cached page index of 3 (one-based,
                    // made zero-based above) with 20 rows per page puts the fifth entry (j = 4) at
                    // row 2 * 20 + 4 = 44.
                    containIndex.add(pageIndex*pageRow+j);
                }
            }
        }
        if(containIndex.size()>0){
            int[] rows = new int[containIndex.size()];
            for(int i=0;i<containIndex.size();i++){
                rows[i] = containIndex.get(i);
            }
            // The first matching row also becomes the focused row.
            control.selectRows(rows,rows[0]);
        }else {
            control.clearEntryState();
        }

    }

    private boolean reportPanelIsVisible(){
        return this.getView().getControl("multrptpanel")!=null;
    }

    private void updateReportStatus(){
        String processid=this.getPageCache().get("current_report_id");
        Object isallrpt = this.getPageCache().get("CURRENT_ORG_VIEW");
        // Both the process id and the org view id must be cached. Both are parsed as longs, and
        // nothing is updated while the report is read only.
        if (!StringUtils.isEmpty(processid) && !StringUtils.isEmpty((String)isallrpt)) {
            if (!this.isRptReadonly()) {
                ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid), Long.parseLong((String)isallrpt));
                this.updateReportTabStatus();
            }
        }
    }

    protected void updateReportTabStatus() {
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    public void auditRefresh(boolean isAudit) {
        // Auditing with unsaved edits is refused; otherwise the report is just refreshed.
        if (isAudit && isModified()) {
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin"));
        } else {
            clickRefresh();
        }
    }

    /**
     * 检测数据是否修改过
     */
    protected boolean isModified() {
        try {
            List<AdjustSaveDto> adjustRecordCache =
                    AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + this.getCurrentReportProcessId());
            // Grouped as (plugin present and modified) or pending adjust records, so cached adjust
            // records count as changes even with no process plugin.
            return ((this.getReportProcessPlugin() != null) && this.getReportProcessPlugin().isModified() || CollectionUtils.isNotEmpty(adjustRecordCache));
        } catch (KDBizException e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    private Long getVirtualReportProcess(){
        Long reportProcessId = this.getCurrentReportProcessId();
        if(this.getReportProcessPlugin()!=null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(this.getTemplateId(),this.getPeriodId(),this.getVersionId(),this.getDataTypeId(),getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), spreadManager, processQInfo);
        }
        return reportProcessId;
    }

    /**
     * Order matters: a report opened from a hyperlink is never editable, whatever its status. A
     * process id of 0 skips the status lookup and counts as editable.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getVirtualReportProcess();
        //查看报表不能编辑
        if(isFromHyperLink(this.getCurrentReportProcessId())) {
            return false;
        }
        if(reportProcessId!=0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId,getApproveBillId());
            if (!StringUtils.equals(approveBillStatus, "B") && !StringUtils.equals(approveBillStatus, "E")) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    //检查审核的数据是否需要驳回或者审核通过不让编辑
    private Boolean checkReportProcessStatusAndApproveEdit() {

        Long reportProcess=  getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        // With a process id of 0 the report stays editable. An audited bill never is, and a "B"
        // bill is editable only when the reject has to be dealt with.
        if(reportProcess!=0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess,approveBillId);
            //审核完成的单据不能编辑
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())){
                return false;
            }
            //驳回中的单据，如果需要驳回编辑，那么不能编辑
            if (StringUtils.equals(approveBillStatus, "B")){
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess, ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }

    /**
     * 判断当前报表是否可以保存
     */
    private boolean canSaveReport() {
        // Mutex lock, relation graph entry and the read-only flags veto saving before any approve
        // bill logic runs.
        if("true".equals(getPageCache().get("lockedbymutex")) || isFromRelationGraph() || isReadonly() || isRptReadonly()){
            return false;
        }
        if(!getRptPluginCommonLogic().isApproveBill()) {
            return true;
        }
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        //如果单据状态为空，只有当前登录人的角色是审核的时候，才生成单据，才能改变
        RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillInfo);
        // With no reject status, the outcome rests entirely on whether the current user is an
        // auditor.
        if(processRejectStatus == null){
            return currentUserIsAuditor();
        }
        boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.getModelId());
        // Any one grant is enough: the reject status allows editing, the model allows approval
        // edits on non-leaf cells, or the bill is still in the saved state.
        if(processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo!=null &&  ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()))){
            return true;
        }
        return false;
    }

    //只有当前登录人的角色是审核的时候，才生成单据，才能改变
    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel,  new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue(){
        initSearchValue();
    }
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = (TreeView)this.getControl(treeName);
        TreeNode root = this.getTreeNode(treeName);
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if (root != null) {
            List<TreeNode> hitNode = new ArrayList<TreeNode>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            // Long-number substring search runs only when the text search found nothing, so a name
            // hit always wins over a number hit.
            if(CollectionUtils.isEmpty(hitNode)){
                searchTreeByNumber(root, hitNode,text);
            }
            if(hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // Only the first hit is focused. The whole result is cached under the tree name
                // plus "search_result" so later searches can step through it, and it is reset to
                // null when nothing was found.
                TreeNode next = result.next(1);
                if(StringUtils.equals("templatecatalogtree", treeName)){
                    cacheTemplateEntityId(next.getId());
                }
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                focusLeftTreeNode(treeView, next);
                searchRenderReportList();
                // Export and batch import are enabled and shown only on the org tab.
                this.getView().setEnable(Boolean.valueOf(getCurrentTab().equals("orgtab")), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin"));
            }
            this.getPageCache().put(treeName+"search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * Depth-first and includes the node passed in, so hits keep tree order.
     */
    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode,String text){
        if(StringUtils.isNotBlank(root.getLongNumber())&&root.getLongNumber().contains(text)){
            hitNode.add(root);
        }
        List<TreeNode> children = root.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for(TreeNode child : children){
                searchTreeByNumber(child, hitNode,text);
            }
        }
    }

    /**
     * Walks from the hit up to the top, expanding each ancestor. Recursion stops at a node with an
     * empty parent id. The root is expanded only on the first call, because recursive calls pass
     * null.
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
        if (node != null && treeView != null && !StringUtils.isEmpty(node.getParentid()) && treeNodesMap != null) {
            if (rootNode != null) {
                treeView.expand(rootNode.getId());
            }
            Object data = node.getData();
            Object cacheKey = node.getParentid();
            // Org tree nodes are keyed as "data#parentId" in the node map, so the node data must
            // not be null here.
            if ("orgtree".equals(treeName)) {
                cacheKey = data.toString() + "#" + cacheKey;
            }
            treeView.expand(node.getId());
            TreeNode parentNode = treeNodesMap.get(cacheKey);
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                this.expandSearchTreeNode(treeView, (TreeNode)null, treeName, parentNode, treeNodesMap, memberMap);
            } else {
                if (!"orgtree".equals(treeName)) {
                    return;
                }

                String nodeId = node.getId();
                if (StringUtils.isBlank(nodeId)) {
                    return;
                }

                // Org node ids have the form "prefix#memberId". If the parent is not in the map,
                // the org parent member is resolved and looked up under the same prefix.
                String[] split = nodeId.split("#");
                if (split.length < 2) {
                    return;
                }

                Member member = (Member)memberMap.get(IDUtils.toLong(split[1]));
                Member orgParentMember = this.getOrgParentMember(member, memberMap);
                if (orgParentMember != null) {
                    parentNode = (TreeNode)treeNodesMap.get(split[0] + "#" + orgParentMember.getId());
                    if (parentNode != null) {
                        treeView.expand(parentNode.getId());
                        this.expandSearchTreeNode(treeView, (TreeNode)null, treeName, parentNode, treeNodesMap, memberMap);
                    }
                }
            }

        }
    }

    private void deleteEntryData() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    /**
     * Always reloads from page one. An empty result still resets the paging info so the grid shows
     * zero rows.
     */
    private void renderList(boolean userSmallCache) {
        this.deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        int currentPageIndex = 1;
        entryGridControl.getEntryState().setCurrentPageIndex(currentPageIndex);
        int pageRow = entryGridControl.getPageRow();
        List<Long> reportProcessIdList = this.initReportProcessList(1, pageRow, userSmallCache);
        int rowCount = this.getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();
        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
        } else {
            Set<Long> ids = new HashSet(reportProcessIdList);
            List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);
            this.getModel().beginInit();
            // Paging is first reset inside an init block, then set to the real total row count
            // once the rows are rendered.
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getModel().endInit();
            IDataModel model = this.getModel();
            model.beginInit();
            Map<String, Set<Integer>> map = new HashMap(16);
            int i = 0;
            entryGridControl.renderEntryByPage(reportProcessDynamicList);
            for (DynamicObject processObj : reportProcessDynamicList) {
                String statusStr = processObj.getString("status");
                // The fresh default set is stored only on first use; afterwards the stored set is
                // non-empty and is reused. Row indexes are page-relative and follow render order.
                Set<Integer> statusSet = (Set)map.getOrDefault(statusStr, new HashSet(16));
                if (statusSet.isEmpty()) {
                    map.put(statusStr, statusSet);
                }

                statusSet.add(i);
                ++i;
            }

            entryGridControl.setEntryPageInfo(pageRow, rowCount, 0);
            this.getModel().endInit();
            this.getModel().updateCache();
            this.setStateColor(map);
            this.getView().updateView("billlist_entity");
            // The first row is selected after each render.
            entryGridControl.selectRow(0);
        }
    }

    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map != null && !map.isEmpty()) {
            Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
            List<CellStyle> styleList = new ArrayList(16);

            for (Map.Entry<String, Set<Integer>> set : entries) {
                String key = set.getKey();
                // A one-element array so the lambda below can read the chosen colour.
                String[] colors = new String[]{""};
                // Unprepared and incomplete share COLOR[0], completed uses COLOR[1], and every
                // other status uses COLOR[2].
                if (!BgTaskStateEnum.UNPREPARED.getNumber().equals(key) && !BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                    if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                        colors[0] = BgConstant.COLOR[1];
                    } else {
                        colors[0] = BgConstant.COLOR[2];
                    }
                } else {
                    colors[0] = BgConstant.COLOR[0];
                }

                set.getValue().forEach(it -> {
                    CellStyle style = new CellStyle();
                    style.setFieldKey("status");
                    style.setRow(it);
                    style.setForeColor(colors[0]);
                    styleList.add(style);
                });
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    private Map<Long, Integer> orgIdSeqOfDeep=null;
    private Map<String, Integer> orgNumberSeqOfDeep=null;
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;
    protected ReportPreparationListLocal reportPreparationListLocal;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    /**
     * Lazily built; both maps are filled together on the first call.
     */
    public Map<Long, Integer> getOrgSeqOfDeep(){
        if(orgIdSeqOfDeep!=null){
            return orgIdSeqOfDeep;
        }
        buildOrgSeqOfDeep();
        return orgIdSeqOfDeep;
    }

    private Map<String, Integer> getOrgNumberSeqOfDeep(){
        if(orgNumberSeqOfDeep!=null){
            return orgNumberSeqOfDeep;
        }
        buildOrgSeqOfDeep();
        return orgNumberSeqOfDeep;
    }

    private void buildOrgSeqOfDeep(){
        orgIdSeqOfDeep = new HashMap<>(16);
        orgNumberSeqOfDeep = new HashMap<>(16);
        IModelCacheHelper modelCache = getModelCacheHelper();
        // Without a model cache both maps stay empty but non-null, so they are not rebuilt on
        // later calls.
        if (modelCache==null){
            return;
        }
        List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), (Long)getOrgViewId(), SysDimensionEnum.Entity.getNumber(), kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE.getIndex());
        if(CollectionUtils.isNotEmpty(memberSort)){
            for (int i=0;i<memberSort.size();i++) {
                Member member=memberSort.get(i);
                // The value is the member's position in the sorted entity list, from 0. A repeated
                // number keeps the last position.
                orgIdSeqOfDeep.put(member.getId(),i);
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }
    }
}
