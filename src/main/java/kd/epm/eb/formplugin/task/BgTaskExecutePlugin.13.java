package kd.epm.eb.formplugin.task;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private TreeNode cacheLeftRoot = null;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。",
                        "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));// 审批单创建成功。
            }
            // After the dimension form closes, the workflow status is updated first and then the
            // current node is clicked again. The status tabs are then redrawn and reset to "all",
            // whether or not a bill was created.
            workFlowStatusChanged();
            fireCurrTreeNodeClick();
            // 刷新状态页签
            refreshStatusPanel();
            clickStatusAll();
        } else if ("modelclick".equals(key)) {
            if ((evt.getReturnData()) instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData.size() > 0) {
                    // Only the first selected row is used as the model.
                    this.getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        }else
        if ("currency_convert".equals(key)) {// 执行货币折算
            Object res = evt.getReturnData();
            // Only a non-empty return value starts the conversion. A CurrencyConvertException is
            // shown as a tip, while any other error is logged and rethrown with its message. The
            // refresh runs only after a successful conversion.
            if (res != null && StringUtils.isNotEmpty(res.toString())) {
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "折算完毕，请在折算表中检查数据准确性。",
                                    "BgTaskExecutePlugin_72", "epm-eb-formplugin", new Object[0]));
                    clickRefresh();
                } catch (CurrencyConvertException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    BgTaskExecutePlugin.log.error("bg-currency-convert-log : ",e);
                    throw new KDBizException(ResManager.loadResFormat(
                            "执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin",
                            new Object[] { e.getMessage() }));

                }
            }
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if ("callback_upload_attchement".equals(key)) {
            long reportProcessId = getReportProcessId();
            String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
            getReportProcessPlugin().setTaskAttachementTag(reportProcessId, pageMembersKey);
        } else if ("exportReport".equals(key)) {
            // 此回调无需处理
        } else if (key.equals("perioddistribution")) {
            this.itemClick(new ItemClickEvent(evt.getSource(), "refresh", ""));
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if (StringUtil.equals(key, "exportReportList")) {
            exportReportList(evt);
        } else if (("refreshCell").equals(key)) {
            // Reads the field directly instead of calling getReportProcessPlugin, so a refresh
            // never creates a report plugin. It only re-clicks when one is already loaded.
            if (abstractReportPlugin != null) {
                fireCurrTreeNodeClick();
            }
        }else if ("commit".equals(key) ) {
            Object returnData = evt.getReturnData();
            this.afterCommitRpt(returnData);
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if("examineCheckReport".equals(key)) {
            examineCheckReportCallBack(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if("needCheckMetricNotNull".equals(key)) {
            Object returnData = evt.getReturnData();
            // The commit is run again only when the form returned the same key.
            if(returnData != null && "needCheckMetricNotNull".equals((String) returnData)){
                this.handleCommit("needCheckMetricNotNull");
            }
        } else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if("transfer_callback".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData != null){
                this.getView().showSuccessNotification(ResManager.loadKDString("任务转交消息已发送；接收人同意后，任务转交成功。", "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        } else if("examineCheckResult".equals(key)){
            String returnData = (String) evt.getReturnData();
            // Nothing happens unless the check returned "success" and a current bill is cached.
            if(!"success".equals(returnData)){
                return;
            }
            String currBill = getPageCache().get("currBill");
            if(org.apache.commons.lang3.StringUtils.isEmpty(currBill)){
                return;
            }
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            // Central bills commit directly. Other bills are deserialized from the cache and
            // confirmed through the bgm_dimrangeselect form.
            if(null != approveBillInfo &&  approveBillInfo.isCentralBill()){
                handleCommit("commit",true);
            }else{
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill,this.getView(),"bgm_dimrangeselect", this);
            }
        } else if("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, getModelId(), getUserId(), getPageCache(), this.getView(), this);
            }
        } else if("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                // The "do not prompt" choice is saved before the result is checked, so it is kept
                // even when the user declines.
                String result = (String) returnDataMap.get("result");
                if("true".equals(result)) {
                    this.doOrgCommit();
                }
            }
        } else if("examineFloatClose".equals(key) || "examineResultClose".equals(key)){
            // getReportProcessPlugin may build a plugin from the cached type. Without one there is
            // no float state to clear.
            if(getReportProcessPlugin() == null){
                return;
            }
            getPageCache().remove("currentFloatId");
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            changeSplRuleStatus(true);
        } else if ("reportExportAddActionId".equals(key)) {
            ApproveOptimization.getInstance().handleCloseCallback(getView(),getModelId(),evt.getReturnData());
        } else if ("batch_examine".equals(key)){
            // A null return means the selection was cancelled.
            ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
            if(retData == null){
                return;
            }
            getPageCache().put("examineOrgIds",JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
            // The org ids go through the page cache because the command reads them from there. The
            // finally block removes them even if the command throws, so later commits never see
            // them.
            try{
                this.getCommitPlugin("examinecheck_inlist").execute(this);
            }finally {
                //清除缓存的待检查组织id
                getPageCache().remove("examineOrgIds");
            }
        } else if("submitRangeCallBackId".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof String) {
                // The return value is JSON for an RptSubmitResult, and its opResult is itself JSON
                // for an OperationResult. The view is refreshed whether or not the submit
                // succeeded.
                RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                this.getView().showOperationResult(operationResult);
                // Org commit is shown and enabled again only after a successful submit.
                if(operationResult.isSuccess()) {
                    TreeNode leftFocusNode = getLeftFocusNode();
                    ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(),"tasktree", true, true, leftFocusNode);
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                }
                this.doRefresh();
            }
        } else if("batchcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                // The choice is stored first, whatever the result. A confirmed batch commit then
                // clears select_org and marks submitType before the command runs, because the
                // command reads both from the cache.
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                if("true".equals(result)) {
                    getPageCache().remove("select_org");
                    getPageCache().put("submitType", "batchCommit");
                    getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                    this.getCommitPlugin("batch_commit").execute(this);
                }
            }
        } else if ("btn_showsetting".equals(key)) {
            showSettingCallback(evt.getReturnData());
        } else if ("closeAdjustRecord".equals(key) && getPageCache().get("adjustrecord_page_id") == null) {
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
    }

    private void showSettingCallback(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> map = (Map) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            // Each map value is replayed as a toolbar item click on the report plugin. The map
            // keys are ignored.
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }
    }

    private void doOrgCommit() {
        // Sets the flag on the show parameter before the command runs. The tree is refreshed after
        // the commit whether or not it succeeded.
        this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMTaskOrg("orgcommit").execute(this);
        this.doRefresh();
    }

    private void refreshStatusPanel() {
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),
                getPageCache().get("filterCache"), this.getView());
        taskTreePanelDraw.refreshStatusPanel();
    }

    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),
                getPageCache().get("filterCache"), this.getView());
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();
        // The tree has just been rebuilt, so any cached search state would point to old nodes.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));
        this.cacheLeftRoot(root);
        // An empty tree only hides the toolbar and panels when a click was requested.
        if ((root == null || root.getChildren() == null || root.getChildren().size() == 0) && isClick) {
            setItemvisible(false, this.enableToolbarItemList());
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
        }

        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
        // The focus node is passed as null because the tree has just been rebuilt.
        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", true, true, null);
        // 更新树, 自动展开第一个节点并设置默认值
        TreeView tree = this.getControl("tasktree");
        if (defaultFocus && root != null
                && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null
                && isClick) {

            // Cleared before the default click so the id of a node from the previous tree is not
            // kept.
            this.getPageCache().put("current_node_id", null);
            if (!isApproveBill() && !isFromRelationGraph()) {
                TreeNode taskPkgNode = root.getChildren().get(0);
                TreeNode defaultClickNode = taskPkgNode;
                // The default is the first org under the first task package. If the package has no
                // children, the package itself is clicked.
                if (taskPkgNode.getChildren().size() > 0 && taskPkgNode.getChildren().get(0) != null) {
                    defaultClickNode = taskPkgNode.getChildren().get(0);
                }
                treeNodeClick(root, tree, defaultClickNode);
            } else {
                // When opened from an approval bill or the relation graph, the node is chosen from
                // the orgid and taskListId parameters. If no node matches, the first top-level
                // node is clicked instead.
                if (!clickTreeNodeByApprove(root, tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            }
        }
        Object showType = this.getModel().getValue("showtype");
        // Show type "2" is left as is. Any other non-null value is applied again after the
        // rebuild.
        if (showType != null && !"2".equals(showType.toString())) {
            this.showTypeChange(showType);
        }
    }

    /**
     * 左侧树选中某个节点
     */
    private void treeNodeClick(TreeNode root, TreeView tree, TreeNode node){
        // A base clone is focused, then the click is fired by root and node id so the normal click
        // handling runs.
        tree.focusNode(TreeNodeUtils.getBaseClone(node));
        tree.treeNodeClick(root.getId(), node.getId());
    }

    /**
     * 根据组织和任务单进入，判断左侧树是否需要选中
     */
    private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree){
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = this.getView().getFormShowParameter().getCustomParam("taskListId");
        if(orgid instanceof String && taskListId instanceof String){
            List<TreeNode> children = root.getChildren();
            if(children != null && children.size() > 0){
                for(TreeNode cln : children){
                    // Task-list node ids split into two parts on "_", with the task list id first.
                    // Org node ids split into three parts, with the org id in the middle, so
                    // "a_b_c" gives org "b".
                    String[] split = cln.getId().split("_");
                    if(split.length == 2 && StringUtil.equals(split[0],(String)taskListId)){
                        for(TreeNode orgcln : cln.getChildren()){
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length == 3 && StringUtil.equals((String)orgid,strings[1])){
                                tree.expand(root.getChildren().get(0).getId());
                                treeNodeClick(root,tree,orgcln);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void refreshTaskTree() {
        refreshTaskTree(true, true);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap");
        // The panel is hidden when the left tree is not shown.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    /**
     * 控制视图上左侧树和穿透树的显示
     * @param showLeftTree true 显示左侧树；false 显示穿透树；
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        this.getView().setVisible(true, new String[]{showLeftTree
                ? "lefttreepanel" : "treepanelswitchpanelrpt"}); // 任务节点树
        this.getView().setVisible(false, new String[]{showLeftTree
                ? "treepanelswitchpanelrpt" : "lefttreepanel"}); // 任务节点树
        this.switchLeftSplitContainer(showLeftTree);
    }


    private void fireClickNodeEvent() {
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        this.clickTreeNode(event);
    }

    /**
     * 重新触发当前节点的点击
     */
    @Override
    public void fireCurrTreeNodeClick() {
        String nodeid = this.getPageCache().get("current_node_id");
        // Nothing is re-clicked when no current node is cached. The parent id is sent empty.
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();
        QFilter qFilter = null;
        // A filter is built only when both the current org and the template are cached. Otherwise
        // null is returned.
        if ((IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId))) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(),templateId,processId, ProcessTypeEnum.TASK);
            if(CollectionUtils.isNotEmpty(tmplOrgs)){

                //穿透 + 分组组织过滤
                QFilter qFilter2 = new QFilter("id", "=",current_org)
                        .or(new QFilter("number","in",tmplOrgs));

                // The result is model = current model AND (id = current org OR number in the
                // template's org range). An empty range leaves only the model filter.
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The cached plugin is rebuilt when it is missing or no longer fits the report type in the
        // page cache, so switching between a dynamic and a fixed report never reuses the wrong
        // processor.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return this.abstractReportPlugin;
    }

    /**
     * Returns false only for a DYNAMIC type held by a non-DynamicReportProcess plugin, or an EBFIX
     * type held by a non-FixReportProcess plugin. A null plugin, a missing type or any other type
     * counts as a match.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rpt_type = null;
        if (plugin != null && (rpt_type = getPageCache().get("current_rpt_type")) != null) {
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
                return plugin instanceof DynamicReportProcess;
            } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
                return plugin instanceof FixReportProcess;
            }
            return true;
        }
        return true;
    }
}
