/*
 * Drives the list page for budget apply bills (eb_bgapplybill): it handles toolbar buttons, opens
 * new apply or collect bills from the focused left-tree node, guards submit and revoke, and opens
 * bills from their number hyperlink. Tree node ids are underscore-joined segments, read as
 * datatype, year or period, version, scheme and org in that order, so both new-bill and report
 * paths depend on that layout. Revoking takes two steps: beforeDoOperation cancels the unsubmit
 * and shows a confirm box with callback id "unSubmit", and confirmCallBack then runs the unsubmit
 * operation itself. New-bill forms close back into billClosedCallBack, which refreshes the bill
 * list.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.applybill.util.BgApplyBillListBasePlugin;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

/**
 * 预算申报
 *
 */
public class BgApplybillListPlugin extends BgApplyBillListBasePlugin implements TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Shared logger; setFilter logs the final custom filters and confirmCallBack logs a successful
     * revoke.
     */
    private static final Log log = LogFactory.getLog(BgApplybillListPlugin.class);
    /**
     * Close-callback action id given to new-bill forms; billClosedCallBack compares against it to
     * decide whether to refresh the list.
     */
    private static final String APPLY_ADD = "applyAdd";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_new":
                showAddNewForm(true, "btn_new");
                break;
            case "btn_new_c":
                showAddNewForm(false, "btn_new_c");
                break;
            case "btn_reflesh":
                initSchemeTree();
                break;
            case "view_workflow":
                viewWorkFlow();
                break;
            case "btn_adjrecord":
                openAppAdjPage();
                break; //关联审批
            case "btn_examinereport":
                showExamineReportPage();
                break;
            case "btn_examinecheck":
                // Runs the same examine check used on submit, but with false as the third
                // argument, and its boolean result is not used here.
                ListSelectedRowCollection selectedRows = getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "MntExecutePlanListPlugin_4", "epm-eb-formplugin"));
                    return;
                }
                // Collecting into a set drops repeated primary keys before the bills are loaded by
                // id.
                Set<Object> idSet = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
                Map<Object, DynamicObject> billDynamicMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", new QFilter("id", "in", idSet).toArray());
                new CommitExaminCheck().examineCheck(billDynamicMap.values(),getView(),false);
                break;
        }
    }

    /**
     * Opens the examine result report list in a new main tab. It passes the model id, the APPLY
     * process type and a Base64-serialized condition map built from the clicked left-tree node.
     */
    private void showExamineReportPage() {
        ListShowParameter showParameter = new ListShowParameter();
        // With no cached tree, clickNode stays null; otherwise it becomes whatever getTreeNode
        // returns, possibly null.
        String clickNodeId = getOrCacheLeftTreeClickNodeId(null);
        TreeNode leftTreeNode = getOrCacheLeftTree(null);
        TreeNode clickNode = null;
        if (leftTreeNode != null) {
            clickNode = leftTreeNode.getTreeNode(clickNodeId, 20);
        }
        QFBuilder qb = new QFBuilder( "model", "=", getModelId());
        Map<String, Object> conditionMap = new HashMap<>(16);
        if (clickNode != null) {
            // Only node ids with at least three segments fill datatype, period and version. For
            // example, id "11_22_33_44" gives datatype 11, period 22 and version 33, while a
            // two-segment id adds none of them.
            String[] focus = clickNode.getId().split("_");
            if (focus.length >= 3) {
                conditionMap.put("period", IDUtils.toLong(focus[1]));
                conditionMap.put("version", IDUtils.toLong(focus[2]));
                conditionMap.put("datatype", IDUtils.toLong(focus[0]));
            }
            Set<Long> orgSet = new HashSet<>(16);
            // The org ids come from the clicked node through the base class; the entity condition
            // is added only when at least one was found.
            buildOrgSet(clickNode, orgSet);
            if (orgSet.size() > 0) {
                conditionMap.put("entity", orgSet);
            }
        } else {
            qb.add("1", "=", -1);
        }
        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");
        // The map is serialized even when empty, so the report always receives a formCondition
        // parameter.
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(conditionMap));
        showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
        showParameter.setCustomParam("processType", ProcessTypeEnum.APPLY);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineCheckReport"));
        getView().showForm(showParameter);
    }

    /***
     * 查看审批单关联的调整记录
     */
    private void openAppAdjPage() {
        // Shows the adjustment records linked to one bill's central approval bill, and needs
        // exactly one selected row.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApplyBgApplybillListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRow row = (ListSelectedRow) selectedRows.iterator().next();
        Long key = Long.parseLong(row.getPrimaryKeyValue().toString());
        String billNo = row.getNumber();
        DynamicObject billQuery = QueryServiceHelper.queryOne("eb_bgapplybill", "billtype", new QFilter[]{new QFilter("id", "=", key)});
        String billType = billQuery.getString("billtype");
        // The approval bill number is taken only when exactly one approval bill matches. Zero or
        // several matches leave it empty and end in the tip below.
        List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, billType);
        String spBillNo = "";
        if (query != null && query.size() == 1) {
            ApproveBill bill = query.get(0);
            spBillNo = bill.getBillNo();
        }
        if (StringUtils.isEmpty(spBillNo)) {
            getView().showTipNotification(ResManager.loadKDString("所选记录的审批单据编号为空。", "ApproveBillListNew_15", "epm-eb-formplugin"));
            return;
        }

        // Opens the adjustment page keyed by the approval bill number as an approve-adjust view of
        // apply-audit type, with the other ids passed as zero or null.
        FormShowParameter formShowParameter = CentralAppBillService.getInstance().getAdjustShowPage(spBillNo, 0L, null, 0l, AdjustShowTypeEnum.ApproveAdjust, ApplyBillType.APPLYAUDIT, 0L, getModelId());
        getView().showForm(formShowParameter);
    }

    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {
        // Cancelled approval bills are always excluded from the match.
        QFilter qFilter = new QFilter("billstatus","!=",AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        // Apply bills are matched by report bill number on entries whose sum bill number is empty;
        // every other type is matched by sum bill number. For apply bill "B1" the filter becomes
        // status not cancelled AND entry sumbillno = "" AND entry reportbillno = "B1".
        if(billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNoField = "reportbillno";
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }
        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));
        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        final BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        if (source instanceof Submit) {
            Set<Object> idSet = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            Map<Object, DynamicObject> billDynamicMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", new QFilter("id", "in", idSet).toArray());
            if (!new CommitExaminCheck().examineCheck(billDynamicMap.values(),getView(),true)) {
                args.setCancel(true);
            }
        }  else if (source instanceof UnSubmit) {
            List<Long> billHasSubmitIdList = new ArrayList<>(16);
            for (ListSelectedRow selectedRow : selectedRows) {
                String billStatus = selectedRow.getBillStatus();
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                // Rows in any other status, or without a primary key, are left out and cannot
                // trigger the confirmation.
                if ("C".equals(billStatus)
                        && primaryKeyValue != null) {
                    billHasSubmitIdList.add(IDUtils.toLong(primaryKeyValue));
                }
            }
            if (billHasSubmitIdList.size() == 0) {
                return;
            }
            // Restricting to the current model keeps bills from other models out even if their ids
            // were selected.
            QFilter filter = new QFilter("model","=",getModelId());
            filter.and("id" , "in", billHasSubmitIdList);
            Map<Object, DynamicObject> billDynamicMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
            Collection<DynamicObject> billObjs = billDynamicMap.values();
            // Unless the user is a model manager, bills created by other users are dropped in
            // place, so they never produce a confirmation message.
            filterCreator(billObjs);
            if (billObjs.isEmpty()) {
                return;
            }
            // Keyed by bill number, so a repeated number keeps the last type seen. Bills with a
            // blank number or type are skipped.
            Map<String, String> bills = new HashMap<>(16);
            for (DynamicObject applyBillDynamicObj : billObjs) {
                String billNumber = applyBillDynamicObj.getString("billnumber");
                String billType = applyBillDynamicObj.getString("billtype");
                if (!StringUtils.isEmpty(billNumber) && !StringUtils.isEmpty(billType)) {
                    bills.put(billNumber, billType);
                }
            }

            // A non-empty message cancels this unsubmit and asks for confirmation, and
            // confirmCallBack performs the revoke on OK. An empty message lets the original
            // operation run unchanged.
            String confirmMessage = CentralAppBillService.getInstance().checkBeforeRevoke(bills);
            if (StringUtils.isNotEmpty(confirmMessage)) {
                this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unSubmit", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "delete")) {
            Set<Long> billIds = new HashSet<>(16);
            ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
            Set<Long> successIds = new HashSet<>(16);
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult != null && operationResult.getSuccessPkIds() != null) {
                for (Object pk : operationResult.getSuccessPkIds()) {
                    successIds.add(IDUtils.toLong(pk));
                }
            }
            for (ListSelectedRow data : listSelectedData) {
                Long billId = IDUtils.toLong(data.getPrimaryKeyValue());
                if (successIds.contains(billId)) {
                    billIds.add(billId);
                }
            }
            // Called even when no delete succeeded, in which case the set is empty.
            ApplyBillAttachmentHelper.removeApplyBillAttachments(billIds);
        }
    }

    /**
     * Mutates the given collection rather than returning a new one; model managers keep every
     * bill.
     */
    private void filterCreator(Collection<DynamicObject> bills) {
        Long currentUserid = getUserId();
        boolean isModelManager = isModelManager( currentUserid);
        if (!isModelManager) {
            bills.removeIf(bill -> !checkCreator(bill, currentUserid));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (kd.bos.dataentity.utils.StringUtils.equals("billnumber", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IFormView parentView = this.getView().getParentView();
            // 通过当前使用的列表插件的视图，获取值
            Object objId = this.getFocusRowPkId();
            // 通过BusinessDataService获得该单据的正文。
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_bgapplybill");

            ApplyBillType billType = ApplyBillType.getBillTypeByNumber(dynamicObject.getString("billtype"));
            String billNumber = dynamicObject.getString("billnumber");
            BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(
                    Long.valueOf(dynamicObject.getLong("applyscheme.id")), getModelId(), billNumber, billType);
            Long orgId = dynamicObject.getLong("org.id");
            baseShowParameter.setCustomParam("orgId", orgId);
            baseShowParameter.setPkId(this.getFocusRowPkId());
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String billStatus = dynamicObject.getString("billstatus");
            // EDIT is set first, and the status check below replaces it. Status "D" or "B" opens
            // read-only. A user who neither created the bill nor manages the model also gets VIEW
            // plus the NOT_CREATOR flag. For example, a status "A" bill created by someone else
            // opens in VIEW for a non-manager.
            baseShowParameter.setStatus(OperationStatus.EDIT);
            if ("D".equals(billStatus) || "B".equals(billStatus)) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                baseShowParameter.setStatus(OperationStatus.EDIT);
            }
            if (!checkCreator(dynamicObject)) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setCustomParam("NOT_CREATOR", "true");
            }
            // The page id combines this list's page id with the bill id, so the same bill opened
            // from this list keeps the same page id.
            baseShowParameter.setPageId(getView().getPageId() + objId.toString());
            // When embedded in a parent view, the form is shown through the parent, and the
            // pending action is sent to it so the parent actually opens it.
            if(parentView != null){
                baseShowParameter.setParentPageId(parentView.getPageId());
                baseShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(baseShowParameter);
                this.getView().sendFormAction(parentView);
            }else {
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    /**
     * True when the current user created the bill or is a model manager.
     */
    private boolean checkCreator(DynamicObject dynamicObject) {
        Long userId = getUserId();
        return checkCreator(dynamicObject, userId) || isModelManager( userId);
    }

    /**
     * A null creator id never matches, so such bills count as created by someone else.
     */
    private boolean checkCreator(DynamicObject dynamicObject, Long currentUser) {
        Long creator = dynamicObject.getLong("creater.id");
        return creator != null && creator.equals(currentUser);
    }

    /**
     * The focus node id must have at least five segments: datatype_year_version_scheme_org. For
     * example, "1_2_3_4_5" gives datatype 1, year 2, version 3, scheme 4 and org 5. The checks run
     * in order: member level, duplicate (collect only), scheme assignment, then scheme closed. The
     * first failure stops the flow.
     */
    private void showAddNewForm(boolean isApply, String flag) {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        Map<String, Object> focusNodeData = treeView.getTreeState().getFocusNode();
        if (focusNodeData != null
                && ((String) focusNodeData.get("id")).split("_").length >= 5) {
            String[] focus = ((String) focusNodeData.get("id")).split("_");
            Long datatypeId = IDUtils.toLong(focus[0]);
            Long yearId = IDUtils.toLong(focus[1]);
            Long versionId = IDUtils.toLong(focus[2]);
            Long schemeId = IDUtils.toLong(focus[3]);
            Long orgId = IDUtils.toLong(focus[4]);
            //判断是否满足规则 不满足则直接返回
            if(memberLimitAdd(isApply, schemeId, orgId)) {
                return;
            }
            // The duplicate check runs only for the collect button, so apply bills are not checked
            // here.
            if (flag.equals("btn_new_c") && validateAdd((String) focusNodeData.get("id"),isApply)) {
                //已新增的不允许再新增
                return;
            }
            if (!ReportSchemeAssignService.checkSchemeAssgin(yearId, versionId, datatypeId, schemeId)) {
                getView().showTipNotification(ResManager.loadKDString("该组织所在的方案已取消下达。", "ApplyBgApplybillListPlugin_1", "epm-eb-formplugin"));
                return;
            }
            if(ReportSchemeService.getInstance().isSchemeClose(schemeId)){
                getView().showTipNotification(ResManager.loadKDString("该组织所在的方案已关闭。", "ApplyBgApplybillListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            ApplyBillType applyBillType = isApply ? ApplyBillType.APPLY : ApplyBillType.COLLECY;

            BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(
                    schemeId, yearId, versionId, datatypeId, orgId, getModelId(), null, applyBillType);
            // Only collect bills receive the org id again as collectOrgId.
            if (!isApply) {
                baseShowParameter.setCustomParam("collectOrgId", orgId);
            }
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // On close the new-bill form calls back with APPLY_ADD, which refreshes the list.
            CloseCallBack closeCallBack = new CloseCallBack(this, APPLY_ADD);
            //关闭后回调
            baseShowParameter.setCloseCallBack(closeCallBack);

            getView().showForm(baseShowParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择组织节点。", "ApplyBgApplybillListPlugin_0", "epm-eb-formplugin"));
        }
    }

    //成员限制添加
    private Boolean memberLimitAdd(boolean isApply, Long schemeId, Long orgId) {

        // Returns true when adding must stop. That happens when the org is not a member of the
        // Entity view of the scheme's business range (with no tip), when an apply bill is
        // requested on a non-leaf org, or when a collect bill is requested on a leaf org.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_rptscheme", "bizrange", new QFilter[]{new QFilter("id", "=", schemeId)});
        if (object == null) {
            // A missing scheme throws instead of returning, so the caller never opens a form for
            // it.
            throw new KDBizException(ResManager.loadKDString("当前方案不存在。","ApplyBgApplybillListPlugin_10", "epm-eb-formplugin"));
        }

        // The Entity view id is looked up from the scheme's business range, and the org is
        // resolved within that view.
        Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(object.getLong("bizrange.id"));
        Member member = modelCache.getMember("Entity", viewsByBusModel.get("Entity"), orgId);

        if (member == null) {
            return true;
        }
        if (isApply) {
            if (!member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("请在末级组织新增申报单据。", "ApplyBgApplybillListPlugin_3", "epm-eb-formplugin"));
                return true;
            }
        } else {
            if (member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("只能在非末级组织新增汇总单据。", "ApplyBgApplybillListPlugin_4", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Only the new-bill action refreshes the list; other close callbacks are ignored here.
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        String key = e.getCloseCallBack().getActionId();
        if (APPLY_ADD.equals(key)) {
            //刷新右侧单据列表
            refleshRightBillList();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFBuilder qb = new QFBuilder();
        HashSet<String> billTypeSet = new HashSet<>(16);
        // 只查询类型为“预算申报”或者“预算汇总”的单据
        billTypeSet.add("apply");
        billTypeSet.add("collect");
        qb.add("billtype","in",billTypeSet);
        e.getCustomQFilters().addAll(qb.toList());
        log.info("setFilters:" + e.getCustomQFilters().toString());
    }

    /**
     * Returns true and shows a tip naming the bill type when a bill of that type already exists
     * for the same scheme, datatype, year, version and org. It reads the same five-segment node id
     * as showAddNewForm.
     */
    private boolean validateAdd(String focusNode, boolean isApply) {

        String billtype = ApplyBillType.APPLY.getNumber();
        String tinfo = ApplyBillType.APPLY.getName();
        if(! isApply) {
            billtype = ApplyBillType.COLLECY.getNumber();
            tinfo = ApplyBillType.COLLECY.getName();
        }

        String[] focus = focusNode.split("_");
        QFBuilder qfBuilder = new QFBuilder("applyscheme","=",IDUtils.toLong(focus[3]));
        qfBuilder.add("datatype","=",IDUtils.toLong(focus[0]));
        qfBuilder.add("year","=",IDUtils.toLong(focus[1]));
        qfBuilder.add("version","=",IDUtils.toLong(focus[2]));
        qfBuilder.add("org.id","=",IDUtils.toLong(focus[4]));
        qfBuilder.add("billtype","=",billtype);

        if(QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays())) {
            getView().showTipNotification(ResManager.loadResFormat("该组织在该维度组合下的方案中已经存在“%1”。", "ApplyBgApplybillListPlugin_5", "epm-eb-formplugin", tinfo));
            return true;
        }
        return false;
    }

    /**
     * Needs exactly one selected row, then hands the bill number and its queried type to the
     * central approval service to show the workflow.
     */
    private void viewWorkFlow() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApplyBgApplybillListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRow row = (ListSelectedRow) selectedRows.iterator().next();
        Long key = Long.parseLong(row.getPrimaryKeyValue().toString());
        String billNo = row.getNumber();
        DynamicObject bill = QueryServiceHelper.queryOne("eb_bgapplybill", "billtype", new QFilter[]{new QFilter("id", "=", key)});
        String billType = bill.getString("billtype");
        CentralAppBillService.getInstance().viewWorkFlow(billNo, billType, getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!"unSubmit".equals(callBackId)) {
            return;
        }
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Both operation variables are set to "bgmd" for this unsubmit call.
        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgmd");
        op.setVariableValue("appnumber", "bgmd");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit", "eb_bgapplybill", selectedRows.getPrimaryKeyValues(), op);
        if (operationResult.isSuccess()) {
            log.info("BgApplyBillListPlugin.unSubmit: successful");
            refleshRightBillList();
            getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "ApplyBgApplybillListPlugin_7", "epm-eb-formplugin"));
            return;
        }
        // On failure the first error or validation message is embedded in the thrown exception,
        // and the list is not refreshed.
        throw new KDBizException(ResManager.loadResFormat("撤销失败%1。", "ApplyBgApplybillListPlugin_11", "epm-eb-formplugin", getErrMessage(operationResult)));
    }

    /**
     * Returns the message of the first error or validation entry, or an empty string when there is
     * none.
     */
    private String getErrMessage(OperationResult operationResult) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo.size() > 0) {
            String message = allErrorOrValidateInfo.get(0).getMessage();
            return message;
        }
        return "";
    }

}
