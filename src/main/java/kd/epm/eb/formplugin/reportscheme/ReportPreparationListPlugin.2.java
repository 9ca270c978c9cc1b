package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
        MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private final List<ReportProcess> reportProcessList = new ArrayList<>(16);
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit changeC = (BasedataEdit) afterF7SelectEvent.getSource();
        String name = changeC.getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        // Only F7 fields listed in the task constant's F7 keys affect the attachment button.
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the report process status check passes.
            // Otherwise it is enabled only when a template attachment exists for the current
            // process and page members. The process status is checked first, so the attachment
            // lookup is skipped when it passes.
            getView().setEnable(checkReportProcessStatus()
                    || getReportProcessPlugin().getAttachementPk(this.getModelId(), getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");

        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        // This check runs before the String test below, so it applies to every node id, converted
        // with string concatenation.
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            evt.setCancel(true);
            return;
        }

        // 获取树的ID。 树的ID对应search控件的key。
        String key = source.getKey();
        // Only String node ids lead to a click; other id types pass through without action.
        if (nodeId instanceof String) {
            // In admin mode, the event is cancelled before any caching or rendering.
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                evt.setCancel(true);
                return;
            }
            // 执行树节点的点击事件。
            treeNodeClick(String.valueOf(nodeId), key, false);
        }
    }

    private boolean beforeTreeNodeClickCheck(TreeView source, String nodeId) {
        // 提交范围最多选中100个组织检查
        if (!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            return false;
        }
        // The limit is only enforced on the organisation tree, and it fires at 101 checked nodes.
        // The node just acted on is unchecked again, and returning true makes both callers cancel
        // the event before any list refresh.
        if ("orgtree".equals(source.getKey()) && source.getTreeState().getCheckedNodeIds().size() > 100) {
            source.uncheckNode(nodeId + "");
            this.getView().showTipNotification(ResManager
                    .loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 获取树的ID。 树的ID对应search控件的key。
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();

        Object nodeId = treeNodeCheckEvent.getNodeId();
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            treeNodeCheckEvent.setCancel(true);
            return;
        }
        String key = source.getKey();

        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                treeNodeCheckEvent.setCancel(true);
                return;
            }
            // 执行树节点的点击事件。
            treeNodeClick(String.valueOf(nodeId), key, true);
        }

    }

    /**
     * 缓存当前选择的行.
     */
    private void cacheCurrentSelectedRows() {
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // Rows are cached only when at least one is selected; with no selection the earlier cache
        // is kept.
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }
    }

    /**
     * 选中左侧树节点
     *
     * @param treeView 左侧树
     * @param node     要选中的节点
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        if (node == null || treeView == null) {
            return;
        }
        // 使用节点副本，避免修改缓存中的节点对象
        TreeNode focusNode = TreeNodeUtils.getBaseClone(node);
        treeView.focusNode(focusNode);
        String key = treeView.getKey();
        // 记录当前focus节点到页面缓存，模板目录树除外
        if (!StringUtils.equals("templatecatalogtree", key)) {
            this.getPageCache().put(key + "leftTreeFocusId", node.getId());
        }


    }

    private void treeNodeClick(String nodeId, String key, boolean isCheck) {
        if (nodeId == null) {
            return;
        }

        // Only a click records the focused node; a check leaves the cached focus alone. The
        // template catalog tree is never recorded, matching focusLeftTreeNode.
        if (!StringUtils.equals("templatecatalogtree", key) && !isCheck) {
            this.getPageCache().put(key + "leftTreeFocusId", nodeId);
        }

        // 审核报表列表走单独的左侧树点击处理
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        this.setExportBtnEnableByNodeId(nodeId);
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false,"multrptpanel");
        // 缓存之前选择的行记录
        cacheCurrentSelectedRows();
        if (StringUtils.equals("templatecatalogtree", key)) {
            cacheTemplateEntityId(nodeId);
        }
        // 点击组织树时刷新模板目录树
        // 如果勾选“本级及下级”/只有一种模板则不刷新
        if (StringUtils.equals("orgtree", key) && !getOrgAllChildChkValue() && hasMultiTemCatalog()) {
            reBuildTemplateCatalogTreeBySelOrg();
        }


        this.searchRenderReportList();
    }

    /**
     * 是否存在多个目录树
     *
     * @return 当前模型下模板目录多于1个时为true
     */
    private boolean hasMultiTemCatalog() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        // 查询到的目录树多于1个，需要处理这种关联关系
        if (query != null && query.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * 选择组织后重新构建目录树：选择组织之后，目录树需要匹配组织节点所在的目录
     */
    private void reBuildTemplateCatalogTreeBySelOrg() {
        // 选择的组织下的所有模板
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();

        // 勾选组织“本级及下级“则全部模板，否则使用当前实体下各报表关联模板
        if (!getOrgAllChildChkValue()) {
            List<ReportProcess> processes;
            if (isApproveBill() || isFromRelationGraph()) {
                processes = getReportProcessFromApprove(null);
                // Approval and relation-graph sources return processes for all entities, so they
                // are narrowed to the entity focused in the left tree.
                processes = processes.stream().filter(e -> e.getEntityId().longValue() == getLeftCurrentEntityId())
                        .collect(Collectors.toList());
            } else {
                processes = getCurrentEntityAllReportProcessList();
            }
            if (processes != null) {
                templateIdSet = processes.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            // 缓存
            cacheTemplateCataLog(templateIdSet);
        } else {
            // An empty set is still written, so "templatecatalog" holds an empty result rather
            // than whatever the previous organisation left.
            String s = SerializationUtils.serializeToBase64(templateIdSet);// 虽然是空集合，但也要缓存起来
            getPageCache().put("templatecatalog", s);
        }
        // 重新加载新选的组织生成的模板目录树
        buildTemplateCatalogTree();
        // 清空缓存
        this.getPageCache().remove("templateEntityIds");
    }

    /**
     * 目录树单据缓存已选择的模板树的所有子节点
     *
     * @param nodeId 模板目录节点ID
     */
    private void cacheTemplateEntityId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId),
                "eb_templatecatalog");
        if (dynamicObject == null) {
            return;
        }
        String number = dynamicObject.getString("number");
        // 根节点、跳过
        if (StringUtils.equals("root", number)) {
            this.getPageCache().remove("templateEntityIds");
            // 非根节点
        } else {
            Set<Long> catalogIds = new HashSet<>(16);
            TreeNode catalogNode = getTreeNode("templatecatalogtree");
            if (catalogNode != null) {
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode, catalogIds);

            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // 目录树型没有关联行业模板
            if (objects.size() == 0) {
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * 递归查找
     *
     * @param node 起始节点
     * @param ids  收集节点ID的集合
     * @return 节点及其所有子节点的ID
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids) {
        // The collection is post-order: children are added first, then the node itself, so the
        // start node's id is always included. Every node id must parse as a long, or parseLong
        // throws.
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    /**
     * 缓存模板所属目录
     *
     * @param templateIdSet 模板ID集合
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet) {
        // When no template rows or no catalogs are found, the existing "templatecatalog" entry is
        // left unchanged.
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if (load.size() > 0) {
                Set<Long> templatecatalog = load.stream()
                        .map(e -> e.getLong("templatecatalog.id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(templatecatalog)) {// 有可能是空的
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }

            }
        }

    }

    /**
     * 查询并渲染报表列表
     */
    private void searchRenderReportList() {
        if ("orgtab".equalsIgnoreCase(this.getCurrentTab())) {


            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            // The left entity ids are stored as a set, so duplicate ids from the tree collapse.
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));

            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            setReportPreparationListLocalSmall(reportPreparationListLocalSmall);


        }

        this.renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 重建左侧各树的缓存
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = this.getCurrentTab();

        Search search = (Search) searchEnterEvent.getSource();

        // 获取树的ID。 树的ID对应search控件的key。
        String key = search.getKey();
        String text = searchEnterEvent.getText();

        if (StringUtils.isNotEmpty(text)) {
            // Both "searchap" and "searchap1" search whichever of the organisation or template tab
            // is current; any other tab does nothing.
            if (StringUtils.equals(key, "searchap") || StringUtils.equals(key, "searchap1")) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    // A missing or empty node cache ends the search silently, with no tip.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    // 组织树
                    this.searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    // 模板树
                    this.searchTree(text, "templatetree", treeNodesMap);
                }
            } else if (StringUtils.equals(key, "tsearchap")) {
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                // 模板目录树
                this.searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            // The empty-text tip is shown for every search control.
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent close handling runs first, then the child dimension view is closed and the
        // relation and adjust caches are cleared.
        super.beforeClosed(e);
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private boolean isNeedTabSelect = true;


}
