/*
 * Drives a form where the user picks an issued plan or task, browses the report templates assigned
 * to it in a tree, and opens the matching report or task page inside the reportlist container. On
 * creation, setDefaultValue loads plans and tasks, filters them by the model's rule record, sorts
 * them newest first and writes the default into the model fields sourceid, schematype, orgviewid,
 * periodid, datatypeid and versionid; initLeftTree then builds the tree from those fields. Later
 * events share state through the page cache: the serialized tree, the search position, the
 * plan/task list, the rule template ids and the org choice. The continue and OK buttons pass
 * cached dimension members and a cell count to the parent view.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormService;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * 调整数据录入（报表）
 */
public class AdjustBudgetFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Hooks up the button and label clicks handled in click, template tree node clicks handled in
     * treeNodeClick, and Enter in the template search box handled in search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("assignschema", "pre_temp", "next_temp", "schema_switch", "btn_continue", "btnok", "vectorap_close");

        TreeView templateTreeView = this.getControl("templatetree");
        templateTreeView.addTreeNodeClickListener(this);

        Search searchTemp = this.getControl("searchap_temp");
        searchTemp.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setDefaultValue must run before initLeftTree, because getTemplateIds reads schematype
        // and sourceid from the model and ruleTempIdsCache from the page cache, all written during
        // setDefaultValue; reversed, getTemplateIds returns null and the tree stays empty.
        super.afterCreateNewData(e);
        //给默认值
        setDefaultValue();
        //初始化左侧树
        initLeftTree();
        //设置右侧不可见
        this.getView().setVisible(false,"reportlist");
    }

    /**
     * Opens the report or task page for a clicked template node, with the org chosen by
     * getAssignOrgId.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String) evt.getNodeId();
        TreeNode templateTreeNode = getTemplateTreeNode();

        // The node is looked up in the tree that buildTemplateTree stored under templatetree in
        // the page cache; its data map is what tells template nodes from other nodes.
        TreeNode checkedNode = templateTreeNode.getTreeNode(focusNodeId,10);
        Map<String, String> data = (Map<String, String>) checkedNode.getData();
        if(data==null){
            return;
        }
        String hasTemplate = data.get("hasTemplate");
        // A hasTemplate value of "0" marks a node that is not a template, so clicking it only
        // shows a tip and nothing opens.
        if("0".equals(hasTemplate)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板", "AdjustBudgetFormPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Only nodes that passed the hasTemplate check reach this point, and their node id is
        // parsed as the template id.
        Long templateId = Long.valueOf(focusNodeId);
        //获取需要分配的组织
        Long orgId = getAssignOrgId(templateId);

        // getAssignOrgId returns 0L when the service finds no assigned org for this template; when
        // IDUtils reports the id as null, the user is told they lack preparing-org permission and
        // no page opens.
        if(IDUtils.isNull(orgId)){
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无报表编制组织权限，请联系管理员。", "AdjustBudgetFormPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //打开报表页面
        openReportList(orgId, templateId);
    }

    /**
     * Dispatches on the control key: schema_switch opens the plan/task picker, pre_temp and
     * next_temp step through search hits by -1 and +1, and the remaining keys push dimension
     * members to the parent or hide a panel.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("schema_switch".equals(key)){
            String schemaTaskCache = this.getView().getPageCache().get("schemaTaskCache");
            // schemaTaskCache is written only when setDefaultValue found at least one plan or
            // task, so an empty cache means there is nothing to switch to.
            if(StringUtils.isEmpty(schemaTaskCache)){
                this.getView().showTipNotification(ResManager.loadKDString("没有已下达的方案/任务", "AdjustBudgetFormPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }

            Long sourceId = IDUtils.toLong(this.getModel().getValue("sourceid"));
            Long periodId = IDUtils.toLong(this.getModel().getValue("periodid"));
            Long dataTypeId = IDUtils.toLong(this.getModel().getValue("datatypeid"));
            Long versionId = IDUtils.toLong(this.getModel().getValue("versionid"));
            // The four ids are combined into one unique id so the picker can tell which plan or
            // task is current; closedCallBack builds the same id to detect a real change.
            String uId = BudgetFormHelper.getUniqueId(sourceId, periodId, dataTypeId, versionId);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bgm_adjust_prtschema");
            showParameter.setCaption(ResManager.loadKDString("请选择下达方案/任务", "AdjustBudgetFormPlugin_3", "epm-eb-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            //自定义参数
            showParameter.setCustomParam("modelId", getModelId());
            showParameter.setCustomParam("bizModelId", getBizModelId());
            showParameter.setCustomParam("selectSourceId", uId);
            showParameter.setCustomParam("schemaTaskCache", schemaTaskCache);

            // The picker's choice comes back in closedCallBack under callback_schema_task.
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_schema_task"));
            this.getView().showForm(showParameter);
        }else if("pre_temp".equals(key)){
            moveSearchResult(-1);
        }else if("next_temp".equals(key)){
            moveSearchResult(1);
        }else if("btn_continue".equals(key)){
            // Continue hands the members to the parent but keeps this form open, so more cells can
            // be added.
            fillDimMember2Entry();
        }else if("btnok".equals(key)){
            // OK closes the form only when AdjustUtil reports success, so on failure the user
            // stays here and can try again.
            boolean isSuccess = fillDimMember2Entry();
            if(isSuccess){
                this.getView().close();
            }
        }else if("vectorap_close".equals(key)){
            this.getView().setVisible(false,"flexpanelap2");
        }
    }

    /**
     * Handles two returns: closing the embedded report page and choosing a plan or task in the
     * picker.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Checked before the null return-data test because closing the report page returns no
        // data; the tree panel flexpanelap3 is shown again and the report container is hidden.
        if("callback_close_report".equals(actionId)){
            getPageCache().remove("focusIdCache");
            this.getView().setVisible(false,"reportlist");
            this.getView().setVisible(true,"flexpanelap3");
        }
        Object returnData = evt.getReturnData();
        if(returnData == null){
            return;
        }
        if("callback_schema_task".equals(actionId)){
            //获取选择的方案/任务，切换方案或者任务
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            Long sourceId = (Long)dataMap.get("sourceId");
            Long periodId = (Long)dataMap.get("periodId");
            Long dataTypeId = (Long)dataMap.get("dataTypeId");
            Long versionId = (Long)dataMap.get("versionId");
            String newIds = BudgetFormHelper.getUniqueId(sourceId, periodId, dataTypeId, versionId);


            Long oldSourceId = IDUtils.toLong(this.getModel().getValue("sourceid"));
            Long oldPeriodId = IDUtils.toLong(this.getModel().getValue("periodid"));
            Long oldDataTypeId = IDUtils.toLong(this.getModel().getValue("datatypeid"));
            Long oldVersionId = IDUtils.toLong(this.getModel().getValue("versionid"));
            String oldIds = BudgetFormHelper.getUniqueId(oldSourceId, oldPeriodId, oldDataTypeId, oldVersionId);

            // Picking the plan or task that is already current changes nothing, so the tree is not
            // rebuilt and the open report stays.
            if(oldIds.equals(newIds)){
                return;
            }
            Long orgViewId = (Long)dataMap.get("orgViewId");
            String schemaType = (String)dataMap.get("schemaType");
            String assignName = (String)dataMap.get("assignName");

            // The model fields must be set before initLeftTree, since getTemplateIds and later
            // getAssignOrgId and openReportList read them back from the model.
            this.getModel().setValue("sourceid", sourceId);
            this.getModel().setValue("schematype", schemaType);
            this.getModel().setValue("orgviewid", orgViewId);
            this.getModel().setValue("periodid", periodId);
            this.getModel().setValue("datatypeid", dataTypeId);
            this.getModel().setValue("versionid", versionId);

            Label schemaLabel = this.getView().getControl("assignschema");
            schemaLabel.setText(assignName);

            // clearPageCache leaves ruleTempIdsCache in place, so the rebuilt tree is still
            // narrowed to the rule templates found when the form was created.
            initLeftTree();
            this.getView().setVisible(false,"reportlist");
            this.getView().setVisible(true,"flexpanelap3");
        }
    }

    /**
     * Finds the tree nodes whose text matches the entered text and focuses the first hit.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeNode root = getCacheTree();
        if(root == null){
            return;
        }
        String searchText = searchEnterEvent.getText();
        List<TreeNode> searchNodes = new ArrayList<>(16);
        root.getTreeNodeListByText(searchNodes, searchText,10);
        // With no matches the method returns before writing the cache, so the previous search
        // result stays and the arrow buttons keep stepping through it.
        if(searchNodes.isEmpty()){
            return;
        }

        TreeView treeView = this.getControl("templatetree");
        SearchResult searchResult = new SearchResult(searchNodes);
        TreeNode next = searchResult.next(1);
        treeView.focusNode(next);

        // The serialized result is what moveSearchResult reads when pre_temp or next_temp is
        // clicked.
        getPageCache().put("tempSearchResultCache", SerializationUtils.serializeToBase64(searchResult));
    }

    /**
     * Collects the issued plans and tasks for the model, business model and period ids passed in
     * by the opener, and selects the default one.
     */
    private void setDefaultValue() {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
        Long bizModelId = getBizModelId();
        String periodIdStr = (String) this.getView().getFormShowParameter().getCustomParam("periodIds");
        Set<Long> periodIds = SerializationUtils.fromJsonString(periodIdStr, Set.class);
        getView().getPageCache().put("model", modelId.toString());
        //获取下达方案
        BudgetFormService schemaService = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.SCHEMA.getCode());
        SchemaTaskReq schemaTaskReq = new SchemaTaskReq();
        schemaTaskReq.setModelId(modelId);
        schemaTaskReq.setBizModelId(bizModelId);
        schemaTaskReq.setPeriodIds(periodIds);
        // The rule record may be null; both filterSchemaTaskList and getDefaultSchemaTask then
        // fall back to the lists as given.
        DynamicObject schemaTaskRule = getSchemaTaskRule(modelId);

        List<AssignSchemaTaskDto> schemaDtoList = schemaService.getAssignSchemaTask(schemaTaskReq);
        //获取下达任务
        BudgetFormService taskService = BudgetFormHelper.getBudgetFormService(SchemaTaskEnum.TASK.getCode());
        List<AssignSchemaTaskDto> taskDtoList = taskService.getAssignSchemaTask(schemaTaskReq);
        List<AssignSchemaTaskDto> assignSchemaTaskList = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(schemaDtoList)){
            assignSchemaTaskList.addAll(filterSchemaTaskList(schemaDtoList, schemaTaskRule, SchemaTaskEnum.SCHEMA.getCode()));
        }
        if(CollectionUtils.isNotEmpty(taskDtoList)){
            assignSchemaTaskList.addAll(filterSchemaTaskList(taskDtoList, schemaTaskRule, SchemaTaskEnum.TASK.getCode()));
        }
        // When nothing is left after filtering, the model fields stay empty, so the tree is empty
        // and schema_switch reports that nothing has been issued.
        if(CollectionUtils.isEmpty(assignSchemaTaskList)){
            return;
        }
        // Sorted by assign time, newest first; for example, a plan issued at 10:00 and a task
        // issued at 11:00 end up as [task, plan], so index 0, the fallback default, is the newest.
        assignSchemaTaskList = assignSchemaTaskList.stream().sorted(Comparator.comparing(AssignSchemaTaskDto::getAssignTime).reversed()).collect(Collectors.toList());

        //缓存方案/任务
        BudgetFormHelper.saveSchemaTask(this.getModelId(), assignSchemaTaskList);
        // Kept in the page cache so the schema_switch picker receives the same merged, sorted
        // list.
        getView().getPageCache().put("schemaTaskCache", SerializationUtils.serializeToBase64(assignSchemaTaskList));
        //默认方案/任务
        AssignSchemaTaskDto assignSchemaTaskDto = getDefaultSchemaTask(assignSchemaTaskList, schemaTaskRule);
        // getDefaultSchemaTask also writes ruleTempIdsCache as a side effect, which getTemplateIds
        // depends on when the tree is built next.
        if(assignSchemaTaskDto == null){
            return;
        }
        Label schemaLabel = this.getView().getControl("assignschema");
        schemaLabel.setText(assignSchemaTaskDto.getAssignName());

        this.getModel().setValue("sourceid", assignSchemaTaskDto.getId());
        this.getModel().setValue("schematype", assignSchemaTaskDto.getType());
        this.getModel().setValue("orgviewid", assignSchemaTaskDto.getOrgViewId());
        this.getModel().setValue("periodid", assignSchemaTaskDto.getPeriodId());
        this.getModel().setValue("datatypeid", assignSchemaTaskDto.getDataTypeId());
        this.getModel().setValue("versionid", assignSchemaTaskDto.getVersionId());
    }

    /**
     * Drops the focus-related cache entries, then rebuilds the template tree from the current
     * model fields.
     */
    private void initLeftTree() {
        clearPageCache();
        buildTemplateTree();
    }

    /**
     * Clears the tree control and its cached copy first, so an empty template set leaves both
     * empty instead of showing the previous plan's templates.
     */
    private void buildTemplateTree() {
        TreeView viewTree = (TreeView) getControl("templatetree");
        viewTree.deleteAllNodes();

        deleteAllNodeInCache();

        Set<Long> templateIds = getTemplateIds();
        if(CollectionUtils.isEmpty(templateIds)){
            return;
        }
        TreeNode rootNode = BudgetFormHelper.buildTemplateRootNode(getModelId(), templateIds);

        viewTree.updateNode(rootNode);
        viewTree.addNode(rootNode);

        // The first child of the root is expanded when one exists, otherwise the root itself, so
        // one level of templates is visible at once.
        List<TreeNode> children = rootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            TreeNode treeNode = children.get(0);
            viewTree.expand(treeNode.getId());
        }else{
            viewTree.expand(rootNode.getId());
        }

        // The cached copy under templatetree is what treeNodeClick and search read, so it must be
        // stored after every rebuild.
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "templatetree", rootNode);
    }

    /**
     * Returns null when no plan or task is selected; otherwise returns the templates assigned to
     * it, narrowed to the rule templates when those are cached.
     */
    private Set<Long> getTemplateIds(){
        Long sourceId = (Long)this.getModel().getValue("sourceid");
        String schemaType = (String) this.getModel().getValue("schematype");
        if(StringUtils.isEmpty(schemaType)){
            return null;
        }
        BudgetFormService budgetFormService = BudgetFormHelper.getBudgetFormService(schemaType);
        //分配的报表模板
        Set<Long> assignTemplateIds = budgetFormService.getAssignTemplateIds(sourceId, getModelId());

        //过滤规则中间表中的模板
        Set<Long> templateIds = null;
        String ruleTempIdsCache = getPageCache().get("ruleTempIdsCache");
        if(StringUtils.isNotEmpty(ruleTempIdsCache)){
            templateIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(ruleTempIdsCache);
        }
        // Intersection example: assigned {1, 2, 3} and cached rule templates {2, 4} give {2};
        // without a cached rule set all assigned templates are kept.
        if(templateIds!= null){
            templateIds.retainAll(assignTemplateIds);
        }else {
            templateIds = assignTemplateIds;
        }
        return templateIds;
    }

    /**
     * Picks the org used to open the report for one template and also caches the default org that
     * the report page should focus on.
     */
    private Long getAssignOrgId(Long templateId) {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        Long sourceId = IDUtils.toLong(this.getModel().getValue("sourceid"));
        Long orgViewId = IDUtils.toLong(this.getModel().getValue("orgviewid"));
        String schemaType = (String) this.getModel().getValue("schematype");

        BudgetFormService budgetFormService = BudgetFormHelper.getBudgetFormService(schemaType);
        Set<Long> orgIds = budgetFormService.getAssignOrgIds(sourceId, modelId,bizModelId, orgViewId, templateId);
        // No assigned org yields 0L, which treeNodeClick turns into the permission tip.
        if(CollectionUtils.isEmpty(orgIds)){
            return 0L;
        }

        // Orgs are ordered by their position in the org view's member sequence, so the first entry
        // of orgIdList is the earliest in that order.
        Map<Long, Integer> seqMap = getOrgNumberSeqOfDeep();
        List<Long> orgIdList = new ArrayList<>(orgIds);
        orgIdList.sort((o1, o2) -> {
            Integer seq1 = seqMap.get(o1);
            Integer seq2 = seqMap.get(o2);
            if(seq1 == null || seq2 == null || seq1.compareTo(seq2) == 0){
                return 1;
            }else {
                return seq1.compareTo(seq2);
            }
        });


        //缓存
        getPageCache().put("orgViewIdCache", orgViewId.toString());
        // The org view and the sorted org list are cached together for the report page to read.
        getPageCache().put("orgIdsCache", SerializationUtils.serializeToBase64(orgIdList));

        Long assignOrgId;
        Long defaultOrgId;
        Long selectOrgId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("selectOrgId"));
        // When the opener's selected org is itself assigned, it is used both to open the report
        // and as the default focus.
        if(orgIdList.contains(selectOrgId)){
            assignOrgId = selectOrgId;
            defaultOrgId = selectOrgId;
        }else{

            // Otherwise the report opens on the first assigned org, while the default focus stays
            // on the selected org if any of its ancestors is assigned; for example, with list [A,
            // B] and selected C under B, the report opens on A and defaults to C.
            if(IDUtils.isNotNull(selectOrgId)){
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, selectOrgId);
                List<Member> parentMembers = modelCacheHelper.getParents(orgViewId, orgMember, false);
                List<Long> parentIds = parentMembers.stream().map(BaseCache::getId).collect(Collectors.toList());
                boolean disjoint = Collections.disjoint(orgIdList, parentIds);
                if(!disjoint){
                    defaultOrgId = selectOrgId;
                }else {
                    defaultOrgId = orgIdList.get(0);
                }
            }else {
                defaultOrgId = orgIdList.get(0);
            }

            assignOrgId = orgIdList.get(0);
        }

        //传递给报表页面的默认orgId
        getPageCache().put("defaultOrgId", defaultOrgId.toString());
        // defaultOrgId is cached under defaultOrgId for the report page, while the returned
        // assignOrgId decides which org the process ids are fetched for.
        return assignOrgId;
    }

    /**
     * Removes only the cached tree; the tree control itself is cleared separately in
     * buildTemplateTree.
     */
    private void deleteAllNodeInCache() {
        getPageCache().remove("templatetree");
    }

    /**
     * Opens the report page for a plan or the task page for a task, embedded in the reportlist
     * container, using the process ids assigned to this org and template.
     */
    private void openReportList(Long entityId, Long templateId){
        Long sourceId = IDUtils.toLong(this.getModel().getValue("sourceid"));
        Long periodId = IDUtils.toLong(this.getModel().getValue("periodid"));
        Long datatypeId = IDUtils.toLong(this.getModel().getValue("datatypeid"));
        Long versionId = IDUtils.toLong(this.getModel().getValue("versionid"));
        String schemaType = (String) this.getModel().getValue("schematype");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("reportlist");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        BudgetFormService budgetFormService = BudgetFormHelper.getBudgetFormService(schemaType);

        Map<String, Long> idMap = new HashMap<>(4);
        idMap.put("periodId", periodId);
        idMap.put("versionId", versionId);
        idMap.put("datatypeId", datatypeId);

        Map<String, Object> paramMap = new HashMap<>(5);
        paramMap.put("isBudgetForm", "true");
        paramMap.put("showReport", true);
        paramMap.put("model", getModelId());
        Set<Long> processIds;
        // Plans look up process ids by model id and open bgm_rptpreparation with them as
        // BILL_PROCESSID; tasks look them up by source id and open eb_executetask with
        // taskProcessIds.
        if(SchemaTaskEnum.SCHEMA.getCode().equals(schemaType)){
            idMap.put("modelId", getModelId());
            processIds = budgetFormService.getAssignProcessIds(idMap, entityId, templateId);
            // No process ids means the report instance is missing, so the tip is shown and the
            // panels are left as they were.
            if(CollectionUtils.isEmpty(processIds)){
                this.getView().showTipNotification(ResManager.loadKDString("报表实例不存在，请重新下达该报表实例。"
                        , "AdjustBudgetFormPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            paramMap.put("BILL_PROCESSID", SerializationUtils.toJsonString(processIds));
            paramMap.put("source", sourceId);
            formShowParameter.setFormId("bgm_rptpreparation");
        }else {
            idMap.put("sourceId", sourceId);
            processIds = budgetFormService.getAssignProcessIds(idMap, entityId, templateId);

            if(CollectionUtils.isEmpty(processIds)){
                this.getView().showTipNotification(ResManager.loadKDString("任务实例不存在"
                        , "AdjustBudgetFormPlugin_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            paramMap.put("taskProcessIds", SerializationUtils.toJsonString(processIds));
            formShowParameter.setFormId("eb_executetask");
        }
        // The callback key callback_close_report makes closedCallBack switch the panels back when
        // the embedded page closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "callback_close_report"));
        formShowParameter.setCustomParams(paramMap);
        this.getView().showForm(formShowParameter);
        // Shows the report container and hides the tree panel flexpanelap3; the close callback
        // reverses both.
        this.getView().setVisible(true,"reportlist");
        this.getView().setVisible(false,"flexpanelap3");
    }

    /**
     * 获取业务模型
     */
    private Long getBizModelId() {
        Long bizModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bizModelId"));
        return bizModelId;
    }
    /**
     * Only these two keys are removed; ruleTempIdsCache, schemaTaskCache and tempSearchResultCache
     * survive a tree rebuild.
     */
    private void clearPageCache() {
        getPageCache().remove("needBuildTemplateTree");
        getPageCache().remove("focusIdCache");
    }
    private TreeNode getTemplateTreeNode() {
        String templateTreeRootNodeStr = getPageCache().get("templatetree");
        return F7TreeUtils.getCacheTreeNodeData(templateTreeRootNodeStr);
    }

    /**
     * Chooses the default plan or task: the first, newest entry unless the rule names one for the
     * current business model that is also in the list.
     */
    private AssignSchemaTaskDto getDefaultSchemaTask(List<AssignSchemaTaskDto> assignSchemaTaskList, DynamicObject rptSchemaRule) {
        AssignSchemaTaskDto assignSchemaTaskDto = assignSchemaTaskList.get(0);
        if(rptSchemaRule == null){
            return assignSchemaTaskDto;
        }
        AssignSchemaTaskDto defaultSchemaTask = null;
        Long bizModelId = getBizModelId();
        String assignSchemaJson = rptSchemaRule.getString("schemataskjson");
        if(StringUtils.isNotEmpty(assignSchemaJson)){
            List<AssignSchemaTaskDto> ruleSchemaTaskList = SerializationUtils.fromJsonStringToList(assignSchemaJson, AssignSchemaTaskDto.class);
            for(AssignSchemaTaskDto ruleSchemaTask : ruleSchemaTaskList){
                Long bizModelIdForRule = ruleSchemaTask.getBizModelId();
                // Only the first rule entry whose business model id equals the current one is
                // used.
                if(bizModelIdForRule.compareTo(bizModelId) == 0){
                    defaultSchemaTask = ruleSchemaTask;
                    break;
                }
            }
        }

        // The rule's entry is accepted only if its unique id of source, period, data type and
        // version matches an entry in the list; note that the rule's own object is returned, so
        // its assign name and ids come from the rule JSON.
        if(defaultSchemaTask != null){
            Set<String> uIds = new HashSet<>(assignSchemaTaskList.size());
            for(AssignSchemaTaskDto schemaTaskDto : assignSchemaTaskList){
                String uId = BudgetFormHelper.getUniqueId(schemaTaskDto.getId(), schemaTaskDto.getPeriodId(), schemaTaskDto.getDataTypeId(), schemaTaskDto.getVersionId());
                uIds.add(uId);
            }
            String defaultUId = BudgetFormHelper.getUniqueId(defaultSchemaTask.getId(), defaultSchemaTask.getPeriodId(), defaultSchemaTask.getDataTypeId(), defaultSchemaTask.getVersionId());
            if(!uIds.contains(defaultUId)){
                defaultSchemaTask = assignSchemaTaskDto;
            }
        }else{
            defaultSchemaTask = assignSchemaTaskDto;
        }


        //过滤模板数据集和当前业务模型下一样的模板
        Set<Long> datasetIds = queryDataSetIds(getBizModelId());
        // Side effect: the rule templates whose dataset belongs to the current business model are
        // cached as ruleTempIdsCache, which getTemplateIds later intersects with the assigned
        // templates.
        DynamicObjectCollection templateColl = rptSchemaRule.getDynamicObjectCollection("entryentity_temp");
        Set<Long> ruleTemplateIds = new HashSet<>(templateColl.size());
        for(DynamicObject template : templateColl){
            Long templateId = template.getLong("template.id");
            Long datasetId = template.getLong("template.dataset.id");
            if(!datasetIds.contains(datasetId)){
                continue;
            }
            ruleTemplateIds.add(templateId);
        }
        // When no rule template matches, nothing is cached and getTemplateIds keeps all assigned
        // templates.
        if(CollectionUtils.isNotEmpty(ruleTemplateIds)){
            getPageCache().put("ruleTempIdsCache", SerializationUtils.serializeToBase64(ruleTemplateIds));
        }

        return defaultSchemaTask;
    }

    /**
     * Steps the cached search result by moveStep (-1 back, 1 forward) and focuses the node
     * reached.
     */
    private void moveSearchResult(int moveStep){
        String searchResultCache = getPageCache().get("tempSearchResultCache");
        if(StringUtils.isEmpty(searchResultCache)){
            return;
        }
        SearchResult result = (SearchResult)SerializationUtils.deSerializeFromBase64(searchResultCache);
        if(result == null){
            return;
        }
        TreeNode node = result.next(moveStep);
        // A null node means the end of the hits was reached in that direction; the tip says last
        // or first according to moveStep, and the cache is left as it was.
        if(node == null){
            if(moveStep == 1){
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7", "epm-eb-formplugin", new Object[0]));
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8", "epm-eb-formplugin", new Object[0]));
            }
            return;
        }
        TreeView treeView = this.getControl("templatetree");
        treeView.focusNode(node);
        // Written back after moving, so any position held inside the result carries over to the
        // next press.
        getPageCache().put("tempSearchResultCache", SerializationUtils.serializeToBase64(result));
    }

    private TreeNode getCacheTree(){
        String cacheTreeNode = getPageCache().get("templatetree");
        return F7TreeUtils.getCacheTreeNodeData(cacheTreeNode);
    }

    /**
     * Finds the rule record of the model by id, then loads the full object, because the later code
     * reads its schemataskjson field and the entryentity_temp entries with nested template fields.
     */
    private DynamicObject getSchemaTaskRule(Long modelId){
        QFilter ruleFilter = new QFilter("model", "=", modelId);
        DynamicObject rptSchemaRuleObj = QueryServiceHelper.queryOne("bgm_rptschema_rule", "id", ruleFilter.toArray());
        if(rptSchemaRuleObj == null){
            return null;
        }
        Long pkId = rptSchemaRuleObj.getLong("id");
        return BusinessDataServiceHelper.loadSingle(pkId, "bgm_rptschema_rule");
    }

    /**
     * Narrows plans or tasks to those linked to the rule's templates, but returns the list
     * unchanged when there is no rule, no rule entry for the current business model, no rule
     * template, or no rule template whose dataset belongs to this business model.
     */
    private List<AssignSchemaTaskDto> filterSchemaTaskList(List<AssignSchemaTaskDto> schemaTaskDtoList, DynamicObject rptSchemaRule, String code){
        if(rptSchemaRule == null){
            return schemaTaskDtoList;
        }
        boolean isFilter = false;
        Long bizModelId = getBizModelId();
        String assignSchemaJson = rptSchemaRule.getString("schemataskjson");
        if(StringUtils.isNotEmpty(assignSchemaJson)){
            List<AssignSchemaTaskDto> ruleSchemaTaskList = SerializationUtils.fromJsonStringToList(assignSchemaJson, AssignSchemaTaskDto.class);
            for(AssignSchemaTaskDto ruleSchemaTask : ruleSchemaTaskList){
                Long bizModelIdForRule = ruleSchemaTask.getBizModelId();
                if(bizModelIdForRule.compareTo(bizModelId) == 0){
                    isFilter = true;
                    break;
                }
            }
        }

        if(!isFilter){
            return schemaTaskDtoList;
        }


        //过滤模板不在同一数据集同一业务模型下的规则中间表的方案/任务
        DynamicObjectCollection templateColl = rptSchemaRule.getDynamicObjectCollection("entryentity_temp");
        if(CollectionUtils.isEmpty(templateColl)){
            return schemaTaskDtoList;
        }
        Set<Long> datasetIds = queryDataSetIds(getBizModelId());
        Set<Long> ruleTemplateIds = new HashSet<>(templateColl.size());
        for(DynamicObject template : templateColl){
            Long templateId = template.getLong("template.id");
            Long datasetId = template.getLong("template.dataset.id");
            if(!datasetIds.contains(datasetId)){
                continue;
            }
            ruleTemplateIds.add(templateId);
        }
        if(ruleTemplateIds.isEmpty()){
            return schemaTaskDtoList;
        }
        Set<Long> schemaIds = new HashSet<>(16);
        // Plan ids come from eb_templateorg rows for the rule templates, while task ids come from
        // the t_eb_taskreftemplate table in the epm database.
        if(SchemaTaskEnum.SCHEMA.getCode().equals(code)){
            QFilter tempFilter = new QFilter("template.id", "in", ruleTemplateIds);
            DynamicObjectCollection templateOrgColl = QueryServiceHelper.query("eb_templateorg", "scheme.id", tempFilter.toArray());
            for(DynamicObject templateOrg : templateOrgColl){
                schemaIds.add(templateOrg.getLong("scheme.id"));
            }
        } else {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from t_eb_taskreftemplate where");
            sqlBuilder.appendIn("ftemplateid",ruleTemplateIds.toArray());
            try(DataSet ds = DB.queryDataSet("queryTaskIds", DBRoute.of("epm"), sqlBuilder)){
                if(ds != null){
                    for(Row row : ds){
                        schemaIds.add(row.getLong("fid"));
                    }
                }
            }
        }

        // Rule templates that link to no plan or task remove every entry of this kind, unlike the
        // earlier checks that keep the whole list.
        if(schemaIds.isEmpty()){
            return new ArrayList<>(16);
        }

        // Example: rule templates {7} linked to plan 100 keep only the entry whose id is 100.
        return schemaTaskDtoList.stream().filter(schema -> schemaIds.contains(schema.getId())).collect(Collectors.toList());
    }

    /**
     * Passes the cached dimension members and cell count to AdjustUtil for the parent view, pushes
     * that view's pending actions to the client, and returns AdjustUtil's success flag.
     */
    private boolean fillDimMember2Entry(){
        Map<AdjustDimMem, List<String>> cellDimMemMap = null;
        String dimMemberCache = getPageCache().get("rptDimMemberCache");
        if(StringUtils.isNotEmpty(dimMemberCache)){
            cellDimMemMap = (Map<AdjustDimMem, List<String>>) SerializationUtils.deSerializeFromBase64(dimMemberCache);
        }

        // When the cache entries are missing the map stays null and the count 0, and both are
        // passed on as they are.
        int cellCount = 0;
        String cellCountCache = getPageCache().get("rptCellCountCache");
        if(StringUtils.isNotEmpty(cellCountCache)){
            cellCount = Integer.parseInt(cellCountCache);
        }
        // The parent view is the one that is filled; sendFormAction then sends its queued changes
        // so they show while this form is still open.
        IFormView adjustBillView = this.getView().getParentView();
        boolean result = AdjustUtil.handleReportDimMember(adjustBillView,cellDimMemMap,cellCount);

        //给编辑态的引用报表传递数据
        this.getView().sendFormAction(adjustBillView);

        return result;
    }

    /**
     * Maps each org id of the current org view to its index in the model cache's sorted member
     * list, for example [X, Y, Z] gives X→0, Y→1, Z→2; an empty list gives an empty map.
     */
    public Map<Long, Integer> getOrgNumberSeqOfDeep(){
        Long orgViewId = IDUtils.toLong(this.getModel().getValue("orgviewid"));
        Map<Long, Integer> orgSeqOfDeep = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Member> memberSort = modelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), orgViewId, SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(memberSort)){
            for(int i=0; i<memberSort.size(); i++){
                Member member = memberSort.get(i);
                orgSeqOfDeep.put(member.getId(), i);
            }
        }
        return orgSeqOfDeep;
    }

    /**
     * Returns the ids of the eb_dataset rows whose businessmodel field equals the given id, used
     * to keep only rule templates built on this business model's datasets.
     */
    private Set<Long> queryDataSetIds(Long bizModelId){
        Set<Long> datasetIds = new HashSet<>(16);
        QFilter filter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{filter});
        for(DynamicObject dc : dcs){
            datasetIds.add(dc.getLong("id"));
        }
        return datasetIds;
    }
}
