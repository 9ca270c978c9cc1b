package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
        ApproveBillEditSupport, TreeNodeCheckListener {

    /** 报表处理器 */
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);


    /** Map the template id of each report process to the template number */
    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {

        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        // A null or empty id set returns an empty map without touching the grid.
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return templateIdNumberMap;
        }
        // The cast holds only because onGetControl has replaced billlist_entity with a
        // MyEntryGridControl.
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        for (DynamicObject value : reportProcessDynamicList) {
            //获取模板，没有机构维度，多个机构返回一份
            templateIdNumberMap.put(value.getLong("template.id"), value.getString("template.number"));
        }
        return templateIdNumberMap;
    }

    /**
     * 查找树所有子节点，递归查找
     */
    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren){
        if(rootNode == null || CollectionUtils.isEmpty(rootNode.getChildren())){
            return;
        }
        // Each level's children are added before any grandchildren are visited. For root→{A,B}
        // with A→{A1}, the list is A, B, A1.
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for (TreeNode child : children){
            getAllChildren(child,allChildren);
        }
    }

    /**
     * 搜索
     */
    private void searchNext(int i,String treeName) {
        //判断缓存中tree是否存在
        this.rebuildOrgTreeCache();
        // The tree caches are rebuilt before the node maps are read, so the search works on
        // current data.
        this.rebuildTemplateTreeNodeCache();
        this.rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = this.buildOrgMemberMap(); //所有机构成员信息

        Tab lefttab = this.getControl("lefttab");
        String tabKey = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);

        // With no tree name given, the tree is chosen from the current left tab. A given name
        // always uses the catalog tree's node map. An empty node map ends the search silently.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(tabKey)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(tabKey)) {
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }
        } else {
            treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        // Each tree keeps its own search result, under the tree name followed by "search_result".
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = (TreeView) this.getControl(treeName);
            if (next == null) {
                // A positive step moves forward, so a null result means the end was reached. Any
                // other step means the start was reached.
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                TreeNode root = this.getTreeNode(treeName);
                if (root != null) {
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    this.focusLeftTreeNode(tree, next);
                }
                // Only the catalog tree caches the id of the found node as the template entity id.
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }
                searchRenderReportList();
                // The result is stored again after next(i) so its state after this step is used by
                // the following click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            // No cached result means no search has been run on this tree yet.
            this.getView().showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The "modelclick" key identifies this picker when the close callback is handled.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        //eb.getQFilters() 获取官方基础资料的默认过滤
        List<QFilter> qFilterList =((BasedataEdit)getControl("model")).getQFilters();
        // The control may return no default filters, so an empty list is passed instead of null.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        this.addSpecialParam(listShowParameter);
        // The picker opens with the current model already selected.
        listShowParameter.setSelectedRow(getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 刷新报表列表
     */
    private void refreshReportList() {
        // The cache id and the cross-page selection are cleared before reloading, so ids from the
        // previous list are not carried into the new one.
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false, false);
    }

    /**
     * 清除totalSelect缓存数据
     */
    private void clearSelectCache() {
        // The cache is emptied by writing an empty string, not by removing the key. Both readers
        // check isNotEmpty before deserializing.
        this.getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前分类的Tab页签 orgtab 或 templatetab
     *
     * @return orgtab / templatetab
     */
    private String getCurrentTab() {
        // A tab stored in the page cache takes precedence over the tab control's current state.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = (Tab) this.getControl("lefttab"); //页签 对象Tab 或 Panel
        return lefttab.getCurrentTab();
    }

    /**
     * 获取分类树上某个聚焦节点的id
     */
    private String getFocusNodeId() {
        String result = "";
        String currentTab = this.getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = (TreeView) this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            // The focus node from the tree state is preferred. If there is none, the per-tree
            // cached focus id is used instead ("orgtreeleftTreeFocusId" or
            // "templatetreeleftTreeFocusId").
            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                // 获取缓存中的聚焦值
                String leftTreeFocusId = this.getPageCache().get("orgtreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = (TreeView) this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                // 获取缓存中的聚焦值
                String leftTreeFocusId = this.getPageCache().get("templatetreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        }
        // The result is an empty string when neither the tree state nor the cache has a focus id,
        // or when the tab is neither orgtab nor templatetab.
        log.info("leftFocusNodeId:" + result);
        return result;
    }


    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
                new String[]{"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
                        "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext", "searchbefore1",
                        "searchnext1", "designer_float", "designer_switchlist", "btn_orgcommit_cancel", "btn_orgcommit_ok"
                });
        this.addItemClickListeners(new String[]{"toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap", "btn_exportvc"});
        this.addF7SelectListener(this, //F7选择事件
                new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, //F7选择事件,选择完成后
                new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});
        // The task F7 keys get only the after-select listener here. Their before-select listener
        // is bound per control further down.
        this.addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());
        this.addClickListeners(new String[]{"showhidedetail", "btn_pagedim_float"});
        this.addClickListeners(new String[]{"btn_exportvc"});

        Tab lefttab = (Tab) this.getControl("lefttab"); //页签 对象Tab 或 Panel
        lefttab.addTabSelectListener(this);
        //批量审批切换事件
        Label label = (Label) getView().getControl("orgcommit");
        label.addClickListener(this);
        Label orgBatchCommitLabel = (Label) getView().getControl("orgbatchcommit");
        orgBatchCommitLabel.addClickListener(this);


        TreeView templateTreeView = (TreeView) this.getControl("templatetree"); //获取对象树
        TreeView orgTreeView = (TreeView) this.getControl("orgtree");
        TreeView catalogView = (TreeView) this.getControl("templatecatalogtree");
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeCheckListener(this);
        catalogView.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        Search templateSearch = this.getControl("tsearchap");
        // The extra search boxes may be absent from the form, so each one is checked before
        // binding.
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }
        Search temSearch = this.getControl("searchap1");
        if (temSearch != null) {
            temSearch.addEnterListener(this);
        }
        // 绑定报表切换事件
        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            // Report tab switches are routed to the same tabSelected handler as the left tab.
            reporttab.addTabSelectListener(this::tabSelected);
        }
        // 绑定基础资料加载前事件
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            // Keys in the task F7 list that do not exist on this form return null and are skipped.
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
    }


    @Override
    public void initialize() {
        super.initialize();
        // The processor is rebuilt from the report type cached in the page, because the plugin
        // instance does not keep it between requests.
        this.initReportPlugin((String) this.getPageCache().get("current_rpt_type"));
        // Registering the grid key as a custom control causes onGetControl to be raised for it.
        // That is where the grid is replaced by MyEntryGridControl.
        this.getView().addCustomControls(new String[]{"billlist_entity"});
        //新单据列表过滤条件界面-过滤条件设置
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            boolean isApproveBill = this.isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }
        // getClass() records the runtime class, so a subclass stores its own name rather than this
        // one.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // The constant is on the left of equals, so a null report type simply matches neither
        // branch. In that case abstractReportPlugin is left unchanged.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) { //==EBFIX
            if(BudgetFormHelper.isBudgetForm(this.getView())){
                this.abstractReportPlugin = new BudgetFormFixReportProcess(this);
            }else{
                this.abstractReportPlugin = new FixReportProcess(this);
            }
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) { //==DYNAMIC
            if(BudgetFormHelper.isBudgetForm(this.getView())){
                this.abstractReportPlugin = new BudgetFormDynamicReportProcess(this);
            }else{
                this.abstractReportPlugin = new DynamicReportProcess(this);
            }
        }

        if (this.abstractReportPlugin != null) {
            // The view is set on the processor before its initialize is called. The ids and the
            // process type are set after it.
            this.abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            this.abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            this.abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            this.abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            //关系图携带过来的数据
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            // The relation graph data arrives as a JSON string and is read back into a Map.
            // Without it, the processor gets no point map.
            if (pointMap != null)
                this.abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap,Map.class));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) { //自定义billlist控件
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);  //超级链接
            entryGrid.setSplitPage(true);           //分页
            entryGrid.setCacheId(getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());
            entryGrid.addDataBindListener(this);    //数据绑定监听
            // Selections are kept across pages in the "totalSelect" cache. The ids of the rows
            // previously selected on this page are removed first, then the ids of the rows now
            // selected are added. A row selected both before and after is therefore removed and
            // then added back, so it stays selected. Reversing the two calls would drop it.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows(); //当前页分录选中的行
                    List<Integer> oldRows = evt.getOldRows(); //当前页分录原来选中的行
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });
            // The event may carry no control, so the designed grid is then looked up in the form
            // tree by key.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = (Control) this.findControl(key);
            }
            // The columns and page size of the designed grid are copied so the replacement shows
            // the same columns and paging.
            if (oldGrid instanceof EntryGrid) {  //如果原来entrygrid存在，把item拷贝到自定义的entrygrid中
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {

            this.getReportProcessPlugin().onGetControl(e);
        }

    }



    /**
     * 从totalSelect去除需要去掉的id
     * @param oldRows 总分录中原来选择的行
     */
    private void clearOldSelectIds(List<Integer> oldRows){
        // An empty value is how clearSelectCache marks "no selection", so there is nothing to
        // remove. Only a non-empty value is deserialized.
        String totalSelect = (String) this.getView().getPageCache().get("totalSelect");
        if(StringUtils.isNotEmpty(totalSelect)){
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                if(entryRowEntity!=null){
                    // Only rows that still resolve to an entry are used, and they are identified
                    // by their process id, not by their row index.
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * 把当前页选中的id追加到总选中里面
     * @param rows 分录当前页选中的行
     */
    private void cacheSelectIds(List<Integer> rows){
        // Duplicate process ids collapse in the set, so selecting the same row again has no effect
        // on the total.
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if(entryRowEntity!=null){
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = (String) this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    /**
     * 递归查找控件
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 查找子控件
     */
    private Control findControl(String key, List<Control> items) {
        // The search goes depth first through nested containers. The first control with a matching
        // key wins, and null is returned if none matches.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }
}
