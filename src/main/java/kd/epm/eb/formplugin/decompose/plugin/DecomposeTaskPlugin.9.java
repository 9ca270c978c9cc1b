package kd.epm.eb.formplugin.decompose.plugin;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecomposeConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener , RowClickEventListener,TabSelectListener,CellClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    protected Long getBizModelId() {
        // Returns 0 when no business model is chosen, so the tree filter then matches bizmodel 0.
        Long bizModelId = 0L;
        DynamicObject bizmodel = (DynamicObject) getModel().getValue("bizmodel");
        if (bizmodel != null) {
            bizModelId = (Long) bizmodel.getPkValue();
        }
        return bizModelId;
    }

    private void deleteAll() {
        IDataModel model = this.getModel();
        // showSchemeTask resets the panel state; the scheme task entry is then cleared too, so
        // every entry ends empty.
        showSchemeTask();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");

        getView().updateView("scheme_task_entryentity");
        getView().updateView("task_entryentity");
        getView().updateView("target_entryentity");
        getView().updateView("tree_entryentity");
    }

    private void setBizModelCache(Long bizModelId) {
        this.getView().getPageCache().put("bizmodel", String.valueOf(bizModelId));
    }

    private void updateBizModelLabels() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        // Assumes a business model is selected; a null value fails here.
        String modelname = bizModel.getString("name");

        ((Label)this.getControl("bizmodellabel")).setText(modelname);
    }

    private void showBizModelForm() {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(
                new CloseCallBack(this, "bizmodelclick"));

        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bizmodel");
        List<QFilter> qFilterList = basedataEdit.getQFilters();
        if (qFilterList == null)
            qFilterList = new ArrayList<>(16);
        // Limits the list to business models of the current model; getModelId throws when no model
        // is chosen.
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        if (listShowParameter.getCustomParams() != null)
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        listShowParameter.setListFilterParameter(
                new ListFilterParameter(qFilterList, null));

        this.getView().showForm(listShowParameter);
    }

    @Override
    public Long getModelId(){
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        // Every caller that needs the model id stops with this message when no model is chosen.
        if (model == null)
            throw new KDBizException(ResManager.loadResFormat("请选择体系。", "ModifyNotePlugin_1", "epm-eb-formplugin"));
        return (Long)model.getPkValue();
    }

    /**
     *	树过滤条件
     */
    private QFilter getLeftTreeQfilter(Long modelId, Long bizModelId) {
        // Only tasks of schemes in START or FINISHED status of the current model and business
        // model are listed.
        QFilter qFilter = new QFilter("scheme.model", "=", modelId);
        qFilter.and("scheme.bizmodel", "=", bizModelId);
        List<String> list = new LinkedList<>();
        list.add(DecomposeSchemeStatus.START.getNumber());
        list.add(DecomposeSchemeStatus.FINISHED.getNumber());
        qFilter.and("scheme.status", "in", list);
        andHasPermEntityQfilter(qFilter, modelId, bizModelId);
        return qFilter;
    }
    
    private void andHasPermEntityQfilter(QFilter qFilter, Long modelId, Long bizModelId) {
        // 是否系统管理员
        boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(modelId));
        // Users with root permission on the model skip the entity filter and see tasks for every
        // entity.
        if (!modelManage) {
            Set<Long> hasPermEntitySet = new HashSet<>(16);
            // 获取体系分布管理视图
            List<Long> viewIds = getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            for (Long viewId : viewIds) {
                Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, viewId, true);
                if (readPermMembIds != null)
                    hasPermEntitySet.addAll(readPermMembIds);
            }
            if (hasPermEntitySet.isEmpty() ) {
                // A condition that is always false, so a user with no readable entity in any view
                // sees no tasks at all.
                qFilter.and("1", "=", 2);
            } else {
                qFilter.and("entity", "in", hasPermEntitySet);
            }
        }
    }

    /**
     *	懒加载
     */
    private void queryLeftTreeNodeChildren(TreeNodeEvent event) {
        // 方案id
        String schemeId = (String) event.getNodeId();
        TreeView tv = (TreeView) event.getSource();
        queryLeftTreeNodeChildren(tv, schemeId, null);
    }

    /**
     *	获取树结构
     */
    private void queryLeftTreeNodeChildren(TreeView tv, String schemeId, String focusNodeId) {
        try {
            List<TreeNode> nodes = new LinkedList<>();
            TreeNode rootNode = SerializationUtils.fromJsonString(getPageCache().get("lefttreecache"), TreeNode.class);
            TreeNode schemeNode = rootNode.getTreeNode(schemeId, 1);

            // 分解任务实体成员
            QFilter qFilter = this.getLeftTreeQfilter(this.getModelId(), this.getBizModelId());
            qFilter.and("scheme", "=", Long.parseLong(schemeId));
            // Grouping gives one row per entity even when several tasks of the scheme share it.
            String oql = "select entity.id,entity.number,entity.name from eb_decompose_task where " + qFilter + " group by entity.id,entity.number,entity.name";
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql);
            // With no tasks the scheme node gets no children, and neither the cache nor the tree
            // changes.
            if (ds == null || ds.isEmpty()) {
                return;
            }

            IModelCacheHelper modelCacheContext = getModelCacheHelper();
            // key : 节点id,  value : 节点树成员
            Map<String, TreeNode> treeNodeMap = new HashMap<>(16);

            List<Member> members = new ArrayList<>(10);
            List<Member> pViewMembers = new ArrayList<>(10);

            String dim = SysDimensionEnum.Entity.getNumber();
            Long viewId = getEntityViewId(Long.parseLong(schemeId));
            while (ds.hasNext()) {
                Row row = ds.next();
                Long memberId = row.getLong("entity.id");

                // Entities missing from the scheme's entity view in the model cache are left out
                // of the tree.
                Member member = modelCacheContext.getMember(dim, viewId, memberId);
                if (member == null) {
                    continue;
                }
                members.add(member);
            }
            // Sorting by level adds parents before their children, so getParentId finds an
            // ancestor already in treeNodeMap; without it a child seen before its parent would
            // attach to a higher ancestor or the scheme node.
            members = members.stream().sorted(Comparator.comparing(Member::getLevel)).collect(Collectors.toList());
            pViewMembers = pViewMembers.stream().sorted(Comparator.comparing(Member::getLevel)).collect(Collectors.toList());

            Long bizModelId = getBizModelId();
            for (Member member : members) {
                addChild(nodes, schemeNode, schemeId, modelCacheContext, member, treeNodeMap, viewId, bizModelId);
            }
            for (Member member : pViewMembers) {
                addChild(nodes, schemeNode, schemeId, modelCacheContext, member, treeNodeMap, viewId, bizModelId);
            }

            // Marks as opened each added node that is the focus node or contains it, so the
            // focused entity stays visible after a refresh. A direct match ends the loop.
            for (TreeNode node : nodes) {
                if (StringUtils.equals(node.getId(), focusNodeId)) {
                    node.setIsOpened(true);
                    break;
                }
                TreeNode treeNode = node.getTreeNode(focusNodeId, 100);
                if (treeNode != null) {
                    node.setIsOpened(true);
                }
            }
            // The entity nodes were added to the deserialized cached tree, so it is written back;
            // the search cache is cleared so later searches use the updated tree.
            this.getPageCache().put("lefttreecache",SerializationUtils.toJsonString(rootNode));
            TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree","lefttreecache"));
            tv.addNodes(nodes);
        } catch (Exception e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 添加节点，构建树
     */
    private void addChild(List<TreeNode> nodes, TreeNode schemeNode, String schemeId, IModelCacheHelper modelCacheContext, Member member, Map<String, TreeNode> treeNodeMap, Long viewId, Long bizModelId) {
        if(member != null) {
            // Entity node ids are "schemeId!memberId", e.g. scheme 100 and member 205 give
            // "100!205". Scheme nodes use the bare scheme id, and callers split on "!" to tell the
            // two apart.
            String nodeId = schemeId + "!" + member.getId();
            String memberName = member.getName();
            String parentId = getParentId(modelCacheContext, member, treeNodeMap, schemeId, viewId, bizModelId);
            if (StringUtils.isNotEmpty(parentId)) {
                TreeNode parentTreeNode = treeNodeMap.get(parentId);
                TreeNode treeNode = new TreeNode(parentId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                parentTreeNode.addChild(treeNode);
                nodes.add(treeNode);
            } else {
                TreeNode treeNode = new TreeNode(schemeId, nodeId, memberName);
                treeNodeMap.put(nodeId, treeNode);
                schemeNode.addChild(treeNode);
                nodes.add(treeNode);
            }
        }
    }

    /**
     *	递归获取父节点id
     */
    private String getParentId(IModelCacheHelper modelCacheContext, Member member, Map<String, TreeNode> treeNodeMap, String schemeId, Long viewId, Long bizModelId) {
        if(member == null) {
            return null;
        }
        String parentId = schemeId + "!" + member.getParentId();
        if (treeNodeMap.containsKey(parentId)) {
            return parentId;
        }
        String dimNumber = member.getDimension().getNumber();
        Long parentId1 = member.getParentId();

        Member member1 = modelCacheContext.getMember(dimNumber, viewId, parentId1);
        return getParentId(modelCacheContext, member1, treeNodeMap, schemeId, viewId, bizModelId);
    }

    private void buildLeftTreeData(Long modelId, Long bizModelId, boolean clickFlag) {
        TreeView tv = (TreeView) this.getView().getControl("lefttree");
        tv.getTreeState().getSelectedNodeId();
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        // 刷新树，选中的节点是哪个分解方案，就需要聚焦到哪个分解方案
        String focusSchemeId = null;
        // Both node id forms start with the scheme id, so the part before "!" picks the scheme to
        // select again after the rebuild.
        if (focusNodeId != null) {
            focusSchemeId = focusNodeId.split("!")[0];
        }

        // 先删除所有节点
        tv.deleteAllNodes();
        QFilter qFilter = this.getLeftTreeQfilter(modelId, bizModelId);
        String oql = "select scheme.id,scheme.number,scheme.name from eb_decompose_task where " + qFilter + " group by scheme.id,scheme.number,scheme.name";
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), oql);
        // With no visible scheme the tree stays empty and all entries are cleared.
        if (ds == null || ds.isEmpty()) {
            this.deleteAll();
            return;
        }

        // 添加根节点
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        rootNode.setId("0");
        rootNode.setText("0");
        Set<Long> schemeIds = new HashSet<>(16);
        while (ds.hasNext()) {
            Row row = ds.next();
            Long schemeId = row.getLong("scheme.id");
            String schemeName = row.getString("scheme.name");
            // Keeps only the first row per scheme id, so a scheme gets a single node.
            if (schemeIds.add(schemeId)) {
                TreeNode treeNode = new TreeNode("0", String.valueOf(schemeId), schemeName, true);
                rootNode.addChild(treeNode);
            }
        }
        ds.close();
        this.getPageCache().put("lefttreecache",SerializationUtils.toJsonString(rootNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("lefttree","lefttreecache"));
        tv.addNode(rootNode);
        tv.setRootVisible(false);

        List<TreeNode> childrenNodes = rootNode.getChildren();
        // 默认选中第一个
        TreeNode selectNode = childrenNodes.get(0);
        if (StringUtils.isNotEmpty(focusSchemeId)) {
            for (TreeNode treeNode : childrenNodes) {
                if (StringUtils.equals(focusSchemeId, treeNode.getId())) {
                    selectNode = treeNode;
                    break;
                }
            }
        }

        // 选中方案后，设置方案的值
        this.getModel().setValue("scheme", Long.parseLong(selectNode.getId()));
        queryLeftTreeNodeChildren(tv, selectNode.getId(), focusNodeId);
        // Re-read from the page cache because queryLeftTreeNodeChildren stored its own copy with
        // the entity nodes attached; the local rootNode only holds scheme nodes, so the focus node
        // could not be found in it.
        rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("lefttreecache"), TreeNode.class);
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 100);

        // With clickFlag the click handler runs as well, falling back to the selected scheme node
        // when the old focus node is gone. Without it only the focus moves, and focusNode may be
        // null.
        if (clickFlag) {
            if (focusNode == null) {
                focusNode = selectNode;
            }
            tv.focusNode(focusNode);
            tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        } else {
            tv.focusNode(focusNode);
        }

        tv.expand(selectNode.getId());
    }

    /**
     *	树节点单击
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String nodeId = (String) evt.getNodeId();

            // When showChangeFlagConfirm returns true the click is not handled here.
            if (showChangeFlagConfirm("confirm_tree_click"))
                return;

            treeClick(nodeId);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void treeClick(String nodeId) {
        try {
            this.deleteAll();
            // One part means a scheme node, two parts mean an entity node.
            String[] strings = nodeId.split("!");
            Long schemeId = this.getSchemeIdFromNodeId(nodeId);
            this.getModel().setValue("scheme", schemeId);
            if (strings.length > 1) {
                // The entity id is kept in the page cache for getTaskByEntity.
                this.getPageCache().put("entityIdCache", strings[1]);
            }
            if (strings.length == 1) {
                showSchemeTask();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_decompose_scheme", "id,status,type");
                if (dynamicObject != null) {
                    String type = dynamicObject.getString("type");
                    showDecomposeComplete(DecomposeSchemeType.TARGET.getValue().equals(type));
                }
                this.getTaskByScheme(schemeId);
                // !Boolean.TRUE is false, so btn_issue is hidden for scheme nodes and shown for
                // entity nodes.
                this.getView().setVisible(!Boolean.TRUE, "btn_issue");
            } else {
                showEntityTask();
                showDecomposeComplete(!Boolean.TRUE);
                this.getView().setVisible(!Boolean.FALSE, "btn_issue");
                this.getTaskByEntity();
            }

            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("scheme");
            // btn_cancel is shown only for schemes of TARGET type.
            this.getView().setVisible(DecomposeSchemeType.TARGET.getValue().equals(dynamicObject.getString("type")), "btn_cancel");
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void showDecomposeComplete(boolean visible) {
        getView().setVisible(visible, "btn_done");
    }

    private void showSchemeTask() {
        this.getPageCache().put("panel", "scheme_taskpanel");
        this.getView().setVisible(!Boolean.FALSE, "scheme_taskpanel", "btn_start");
        this.getView().setVisible(!Boolean.TRUE, "entity_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result", "floatmenuap");

        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");
    }

    private void showDecomposeTarget() {
        IFormView iFormView = this.getView();

        this.getPageCache().put("panel", "decompose_targetpanel");
        iFormView.setVisible(!Boolean.FALSE, "decompose_targetpanel", "btn_issue");
        iFormView.setVisible(!Boolean.TRUE, "entity_taskpanel", "scheme_taskpanel", "btn_start", "decompose_result", "floatmenuap");

        IDataModel model = this.getModel();
        model.deleteEntryData("task_entryentity");
        model.deleteEntryData("scheme_task_entryentity");

        // Custom dimension columns 1 to CUSTOM_DIM_NUM start hidden each time the panel opens.
        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            iFormView.setVisible(!Boolean.TRUE, "target_customdim" + i);
        }
    }

    private void showEntityTask() {
        this.getPageCache().put("panel", "entity_taskpanel");
        IFormView iFormView = this.getView();
        iFormView.setVisible(!Boolean.FALSE, "entity_taskpanel", "btn_start", "floatmenuap");
        iFormView.setVisible(!Boolean.TRUE, "scheme_taskpanel", "decompose_targetpanel", "btn_issue", "decompose_result");

        IDataModel model = this.getModel();
        model.deleteEntryData("scheme_task_entryentity");
        model.deleteEntryData("target_entryentity");
        model.deleteEntryData("tree_entryentity");

        for (int i = 1; i <= DecomposeConstant.CUSTOM_DIM_NUM; i++) {
            iFormView.setVisible(!Boolean.TRUE, "task_customdim" + i);
        }
    }

    /**
     * 获取实体任务分录
     */
    private void getTaskByEntity() {
        String entityId = this.getPageCache().get("entityIdCache");
        // Without a cached entity id the task entry is left empty.
        if (StringUtils.isNotEmpty(entityId)) {
            DynamicObject scheme = (DynamicObject)this.getModel().getValue("scheme");
            if (scheme == null)
                throw new KDBizException(ResManager.loadKDString("分解方案不存在。", "DecomposeTaskPlugin_53", "epm-eb-formplugin"));

            Long schemeId = scheme.getLong("id");
            this.getModel().setValue("scheme", schemeId);
            QFilter qFilter1 = new QFilter("scheme.id", "=", schemeId);
            // Tasks of schemes still in SAVE status are not shown.
            qFilter1.and("scheme.status", "!=", DecomposeSchemeStatus.SAVE.getNumber());
            qFilter1.and("entity.id", "=", Long.parseLong(entityId));
            this.putTaskByEntryEntityKey(qFilter1,"task_entryentity");
        }
    }

}
