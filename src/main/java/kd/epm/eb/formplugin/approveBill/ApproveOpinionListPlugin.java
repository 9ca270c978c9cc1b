/*
 * Builds the approval-activity list for one report process and its approval bill, and shows it in
 * a tree entry grid. When the form is created, refreshed, or its list control is clicked,
 * loadListRecords takes opinions either from local approval records or from workflow approval
 * records. It may put history records of other bills in front of them, then writes every opinion
 * into one entry row and keeps the whole opinion as JSON in a hidden column. Central-node and
 * countersign rows are flagged as expandable; expanding one reads that JSON back and inserts child
 * rows. A hyperlink click also reads that JSON to choose bills, opens a central approve list in
 * the parent view and closes this form. The process id and bill id are read lazily from the form's
 * custom parameters and kept in fields, so every step sees the same ids.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveOpinion;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * Implements TreeNodeQueryListener so that the grid calls queryTreeNodeChildren when a row flagged
 * as a group node is expanded.
 */
public class ApproveOpinionListPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

    /**
     * Prefix put before a group decision type when central and countersign group rows look up
     * their operation type. getOpType falls back to the bare decision type when the prefixed key
     * does not match exactly one enum value.
     */
    private static final String GROUP_NODE_PRE = "c_";

    /**
     * Prefix put before each child decision type in countersign detail rows, with the same
     * fallback rule in getOpType.
     */
    private static final String JOIN_AUDIT_PRE = "h_";


    /**
     * Null until getProcessId first reads the "processId" custom parameter; after that the value
     * is reused for the life of this plugin instance.
     */
    private Long processId;

    /**
     * Null until getApproveBillId first runs; it then holds the parameter value, or the report
     * process's approvebill field when the parameter converts to 0.
     */
    private Long approveBillId;

    /**
     * Key of the tree entry grid control and of the entry it shows. Every row read, write, delete
     * and insert in this class uses this key.
     */
    private static final String ENTITY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("vector_list");
        addItemClickListeners("toolbarap");
        // The grid gets both listeners, so hyperlink cells reach hyperLinkClick. Tree expansion
        // reaches queryTreeNodeChildren through the TreeNodeQueryListener interface.
        TreeEntryGrid entryGrid = this.getControl(ENTITY);

        entryGrid.addCellClickListener(this);

        entryGrid.addHyperClickListener(this);
    }

    /**
     * 加载审批动态列表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the list once when the form's data is first created; later rebuilds come only from
        // the refresh button or a click on vector_list.
        loadListRecords();
    }


    /**
     * 按钮条点击
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The cached current view defaults to "vector_list" when nothing is cached, so refresh
        // works unless some other code stored a different view under "curView".
        if (!"vector_list".equals(getCurrentView())) {
            return;
        }
        switch (itemKey) {
            case "btn_refresh":
                // Refresh rebuilds the whole entry from scratch and keeps no expanded child rows,
                // because loadListRecords deletes all rows first.
                loadListRecords();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches fresh opinions, clears the entry, then writes rows in list order: history rows
     * first, then current opinions sorted by time.
     */
    private void loadListRecords() {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        // This single check decides whether current opinions come from local records or from the
        // workflow engine, and whether history rows are added.
        boolean notInWorkFlow = ApproveUtils.getInstance().notInWorkFlowWithoutType(getApproveBillId());
        List<ApproveOpinion> approveOpinions = getApproveOpinions(notInWorkFlow);
        // History rows are added when the bill is in workflow, when there are no current opinions,
        // or when the form metadata's "showlocaloperation" field defaults to true. Example: a
        // local bill with three local records and that default left false gets no history rows.
        if (!notInWorkFlow || approveOpinions.size() == 0
                || (boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_approveopinion_list",
                "showlocaloperation", () -> Boolean.FALSE)) {
            // History is added before the current opinions so that older bills' records appear
            // above the sorted current activity.
            opinions.addAll(getHistoryOpinions(notInWorkFlow));
        }
        opinions.addAll(approveOpinions);
        // 删除原有数据
        getModel().deleteEntryData(ENTITY);
        // The entry is cleared before this check so that stale rows disappear even when there is
        // nothing new to show.
        if (isEmpty(opinions)) {
            return;
        }

        // One batch call creates all rows; rows[i] is the row index that batchLoadRecords pairs
        // with opinions.get(i).
        int[] rows = getModel().batchCreateNewEntryRow(ENTITY, opinions.size());
        boolean existNode = batchLoadRecords(opinions, rows);
        // The node column stays visible only if at least one opinion carries a node name, which
        // only workflow-built opinions set.
        if (!existNode) {
            // 本地状态下，隐藏【节点】栏目信息
            this.getView().setVisible(false, "auditnode");
        }
    }

    /**
     * Returns the process's history records minus those whose bill number equals the current
     * bill's number. For a local bill the number is never looked up and stays empty, so only
     * records with an empty bill number are dropped.
     */
    private List<ApproveOpinion> getHistoryOpinions(boolean notInWorkFlow) {
        Long approveBillId = getApproveBillId();
        String billNo = "";
        if (!notInWorkFlow) {
            // The current bill number is read only for workflow bills, because only then do the
            // current workflow rows duplicate history records of the same bill.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billno",
                    new QFilter[] {new QFilter("id", "=", approveBillId)});
            if (dynamicObject != null) {
                billNo = dynamicObject.getString("billno");
            }
        }
        List<ApproveOpinion> opinions = getProcessRefOpinions();
        // The lambda needs an effectively final copy, since billNo is reassigned above.
        String finalBillNo = billNo;
        return opinions.stream().filter(e -> !e.getApproveBillNo().equals(finalBillNo)).collect(Collectors.toList());
    }

    /**
     * Turns every eb_historyapproverecord row of the process into an opinion. These opinions have
     * no operation type, so batchLoadRecords shows the stored operation name as the result text
     * instead of an enum name.
     */
    private List<ApproveOpinion> getProcessRefOpinions() {
        Long processId = getProcessId();
        QFilter qFilter = new QFilter("id", "=", processId);
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "template.name as tempName, entity.name" +
                " as entName", new QFilter[] {qFilter});
        String tempName = "";
        String entity = "";
        // If the report process is missing, template and entity names stay empty strings instead
        // of null on each history opinion.
        if (process != null) {
            tempName = process.getString("tempName");
            entity = process.getString("entName");
        }

        // The filter variable is reused; the history query filters on the process field, not on
        // id.
        qFilter = new QFilter("process", "=", processId);
        String fields = "billno, operationname, user, user.name as userName, entity.name as entName, view.name as viewName, audittime";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_historyapproverecord", fields,
                new QFilter[] {qFilter});
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        for (DynamicObject dynamicObject : query) {
            ApproveOpinion opinion = new ApproveOpinion();
            opinion.setTempName(tempName);
            opinion.setEntity(entity);
            opinion.setApproveBillNo(dynamicObject.getString("billno"));
            opinion.setOpName(dynamicObject.getString("operationname"));
            opinion.setUserId(dynamicObject.getLong("user"));
            opinion.setUserName(dynamicObject.getString("userName"));
            opinion.setSubmitEntity(dynamicObject.getString("entName"));
            opinion.setView(dynamicObject.getString("viewName"));
            opinion.setRecordTime(dynamicObject.getDate("audittime"));
            opinions.add(opinion);

        }
        return opinions;
    }

    /**
     * A process id of 0 returns an empty list without any query, so the form then shows at most
     * history rows.
     */
    private List<ApproveOpinion> getApproveOpinions(boolean notInWorkFlow) {
        Long processId = getProcessId();
        if (processId == 0L) {
            return new ArrayList<>(16);
        }
        Long approveBill = getApproveBillId();
        List<ApproveOpinion> opinions;
        // Local approvals cover bills that are missing or not in a workflow state; everything else
        // is read from the workflow engine's approval record groups.
        if (notInWorkFlow) {
            // 本地审批(审批单为空或审批单为非工作流状态)
            opinions = getLocalApproveOpinions(approveBill, processId);
        } else {
            opinions = getWfApproveOpinions(approveBill, processId);
        }
        // Opinions without a record time are dropped, so the comparator never meets a null. The
        // rest are sorted oldest first. Waiting central or countersign rows were given the current
        // time, so they sort to the end.
        return opinions.stream().filter(e -> e.getRecordTime() != null).sorted(
                Comparator.comparing(ApproveOpinion::getRecordTime)).collect(Collectors.toList());
    }

    // 依据审批动态，批量赋值
    private boolean batchLoadRecords(List<ApproveOpinion> opinions, int[] rows) {
        // Turns true as soon as any opinion has a node name, and tells the caller whether the node
        // column has anything to show.
        boolean existNode = false;
        // Null or empty input writes nothing and returns false, which also hides the node column
        // in loadListRecords.
        if (opinions == null || rows == null || opinions.size() == 0 || rows.length == 0) {
            return false;
        }
        // Assumes rows has at least as many entries as opinions; both callers create exactly
        // opinions.size() rows.
        for (int i = 0; i < opinions.size(); i++) {
            ApproveOpinion opinion = opinions.get(i);
            DynamicObject row = getModel().getEntryRowEntity(ENTITY, rows[i]);
            String userName = opinion.getUserName();
            String _nodeName = opinion.getNodeName();
            if (StringUtils.isNotEmpty(_nodeName)) {
                row.set("auditnode", _nodeName);
                existNode = true;
            }
            row.set("auditor", userName);
            // The result text is the enum's name when an operation type is set. Otherwise it is
            // the raw operation name (history rows), and otherwise empty. Example: a history row
            // with operation name "Submit" and no type shows "Submit".
            ApproveOpTypeEnum opType = opinion.getOpType();
            String result = "";
            if (opType != null) {
                result = opType.getName();
            } else {
                String opName = opinion.getOpName();
                if (opName != null) {
                    result = opName;
                }
            }
            row.set("auditresult", result);

            // Submit rows show their submit description in the opinion column; all other rows show
            // the approver's message.
            row.set("auditopinion", ApproveOpTypeEnum.SUBMIT == opType ? opinion.getSubmitDesc()
                    : opinion.getApproveOpinion());
            //大部分等待处理，无需时间展示
            if (ApproveOpTypeEnum.WAIT != opType) {
                // Only WAIT rows leave the time blank. Rows whose type resolved to null still show
                // their time.
                row.set("audittime", opinion.getRecordTime());
            }
            // The submitdesc column takes the approve description; for submit rows the submit
            // description was already placed in auditopinion above.
            row.set("submitdesc", opinion.getApproveDesc());
            row.set("rejectopinion", opinion.getRejectOpinion());
            if (opinion.isShowAdjust()) {
                row.set("isadjust", "✔");
            }
            // The full opinion is stored as JSON. queryTreeNodeChildren and hyperLinkClick rebuild
            // it from this column, so expandType, nodeId, group, centralOrgId and mainNodeId must
            // survive serialization for expansion and drill-through to work.
            row.set("detailinfo", SerializationUtils.toJsonString(opinion));

            row.set("reportname", opinion.getTempName());

            // Only opinions marked expandable become group nodes. Child rows built on expansion
            // never set canExpand, so the tree is at most two levels deep.
            if (opinion.isCanExpand()) {
                row.set("isgroupnode", true);
            }
            row.set("entity", opinion.getEntity());
            row.set("approvebill", opinion.getApproveBillNo());
            row.set("submitentity", opinion.getSubmitEntity());
            row.set("view", opinion.getView());
        }
        // Pushes all row values to the client in one update after the loop, instead of one update
        // per row.
        getView().updateView(ENTITY);
        return existNode;
    }

    /**
     * Builds opinions for a bill outside workflow from the process's local approval records, and
     * adds one submit row taken from the bill header when the bill status is "B".
     */
    private List<ApproveOpinion> getLocalApproveOpinions(Long approveBill, Long processId) {

        List<ApproveOpinion> opinions = new ArrayList<>(16);
        // The ApproveUtils helpers take sets of process ids and return maps keyed by process, so a
        // one-element set is used and the result is read back by processId.
        Set<Long> processIds = Sets.newHashSet(processId);
        // 提交信息
        String fields = "id, approveinfo, createrid.id as creater, createrid.name as creatername," +
                " createdate, billstatus, orgviewid.name as view, billno";
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                new QFilter[] {new QFilter("id", "=", approveBill)});
        String submitDesc = "";
        String submitUserName = "";
        String submitOrg = "";
        Date createTime = null;
        String billNo = null;
        String orgView = null;
        long submitUser = 0L;
        // When the bill is missing, the submit fields keep their empty or zero defaults, and the
        // closing submit row is not added because that step also needs the bill.
        if (bill != null) {
            submitDesc = bill.getString("approveinfo");
            submitUserName = bill.getString("creatername");
            submitUser = bill.getLong("creater");
            // The submitter's main job is later shown after a "|" in the user name, the same
            // format used for the local records.
            submitOrg = UserServiceHelper.getUserMainJob(submitUser);
            createTime = bill.getDate("createdate");
            billNo = bill.getString("billno");
            orgView = bill.getString("view");
        }

        // 报告基本信息
        String tempName = null;
        String entity = null;
        String submitEntity = null;
        fields = "template.name as tempName, entity.name as entName, submitentity.name as subName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "=", processId)});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
            submitEntity = query.getString("subName");
        }

        // 审批描述
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(processIds);
        // A process with no approve description gets an empty string rather than null.
        String approveDesc = approveDescMap.getOrDefault(processId, "");
        // 驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance().getApproveRejectOpinions(processIds, Sets.newHashSet(approveBill), false);
        // A missing entry becomes an empty list, so getSuitRejectOpinion returns "" right away.
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

        List<LocalApproveRecord> localApproveRecords = ApproveUtils.getInstance().getLocalApproveRecords(processIds);
        for (LocalApproveRecord localApproveRecord : localApproveRecords) {
            ApproveOpinion opinion = new ApproveOpinion();
            opinion.setRecordTime(localApproveRecord.getApproveTime());
            opinion.setUserId(localApproveRecord.getApproveUser());
            // The displayed user is "name|main job", built from the record's own fields.
            opinion.setUserName(localApproveRecord.getUserName() + "|" + localApproveRecord.getMainJob());
            opinion.setApproveOpinion(localApproveRecord.getOpinion());
            opinion.setTempName(tempName);
            opinion.setEntity(localApproveRecord.getEntityName());
            opinion.setApproveBillNo(localApproveRecord.getBillNo());
            opinion.setSubmitEntity(localApproveRecord.getSubmitEntityName());
            opinion.setView(localApproveRecord.getViewName());
            LocalRecordTypeEnum type = localApproveRecord.getType();
            // Submit-description and approve-description records both become SUBMIT rows; any
            // other type becomes APPROVE or REJECT below.
            if (LocalRecordTypeEnum.SUBMIT_DESC == type || LocalRecordTypeEnum.APPROVE_DESC == type) {
                opinion.setOpType(ApproveOpTypeEnum.SUBMIT);
                // 提交描述和审批描述需要去重
                ApproveOpinion _opinion = getFilterOpinion(opinion, opinions);
                // If an opinion already added has the same user id and exactly the same record
                // time, this record's text is put on that opinion and no new row is added.
                // Example: a SUBMIT_DESC and an APPROVE_DESC by user 42 at the same millisecond
                // end up as one row carrying both texts. The match can also land on an APPROVE or
                // REJECT row added earlier.
                if (_opinion != null) {
                    if (LocalRecordTypeEnum.SUBMIT_DESC == type) {
                        _opinion.setSubmitDesc(localApproveRecord.getOpinion());
                    } else {
                        _opinion.setApproveDesc(localApproveRecord.getOpinion());
                    }
                    continue;
                }
                if (LocalRecordTypeEnum.SUBMIT_DESC == type) {
                    opinion.setSubmitDesc(localApproveRecord.getOpinion());
                } else {
                    opinion.setApproveDesc(localApproveRecord.getOpinion());
                }
                opinions.add(opinion);
                continue;
            }
            // APPROVE is the default for every record type that is not a description or a reject.
            opinion.setOpType(ApproveOpTypeEnum.APPROVE);
            if (LocalRecordTypeEnum.REJECT == type) {
                // A reject row takes the reject reason from the same user whose time is closest to
                // the row's time, and only if it is within 1000 ms; otherwise the reason is empty.
                opinion.setOpType(ApproveOpTypeEnum.REJECT);
                // 获取驳回原因
                opinion.setRejectOpinion(getSuitRejectOpinion(opinion, rejectOpinions));

            }
            opinions.add(opinion);
        }
        // Only status "B", which getOpTypeByBillStatus maps to SUBMIT, adds the header submit row.
        // It uses the bill's creation time, the stored submit and approve descriptions, and the
        // report's own entity and submit-entity names.
        if (bill != null && "B".equals(bill.getString("billstatus"))) {
            ApproveOpinion approveOpinion = new ApproveOpinion();
            approveOpinion.setRecordTime(createTime);
            approveOpinion.setUserId(submitUser);
            approveOpinion.setUserName(submitUserName + "|" + submitOrg);
            approveOpinion.setOpType(ApproveOpTypeEnum.SUBMIT);
            approveOpinion.setSubmitDesc(submitDesc);
            approveOpinion.setApproveDesc(approveDesc);
            approveOpinion.setTempName(tempName);
            approveOpinion.setEntity(entity);
            approveOpinion.setApproveBillNo(billNo);
            approveOpinion.setSubmitEntity(submitEntity);
            approveOpinion.setView(orgView);
            opinions.add(approveOpinion);
        }

        return opinions;
    }

    // 获取审批动态信息（审批单状态为非本地保存和审批完成）
    private List<ApproveOpinion> getWfApproveOpinions(Long approveBill, Long processId) {
        // Each workflow approval record group adds at most one row for central and countersign
        // groups, none for waiting groups, and one row per child for the rest.
        List<ApproveOpinion> opinions = new ArrayList<>(16);

        Set<Long> processIds = Sets.newHashSet(processId);
        // 驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions =
                ApproveUtils.getInstance().getApproveRejectOpinions(processIds, Sets.newHashSet(approveBill),
                        true);
        // Reject records for this process and bill, with an empty list when the process has none.
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));
        // 获取审批描述审批
        Map<Date, String> approveInfos = new HashMap<>(16);
        // Approve-description records are selected by process, by bill, and by type "1".
        // getSuitApproveDesc matches them to submit rows by time.
        QFilter qFilter = new QFilter("relateid", "=", processId);
        qFilter.and("otherrelateid", "=", approveBill);
        qFilter.and("type", "=", "1");
        Map<Object, DynamicObject> approveInfoRecords = BusinessDataServiceHelper.loadFromCache("eb_approveinforecord",
                "submittime,approveinfo", new QFilter[] {qFilter});
        // Keyed by submit time; two records with the same submit time keep only whichever the loop
        // meets last.
        for (DynamicObject approveInfoRecord : approveInfoRecords.values()) {
            approveInfos.put(approveInfoRecord.getDate("submittime"), approveInfoRecord.getString("approveinfo"));
        }
        // 获取集团节点、节点审批单相关信息
        // 获取节点对应审批单规则，保存审批单
        List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
        // Groups sub bills by node id. isCentralNode looks up each group's activity suffixes in
        // this map.
        Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
        for (ApproveBillInfo approveBillInfo : subApproveBillList) {
            List<ApproveBillInfo> approveBillInfos =
                    billInfos.computeIfAbsent(approveBillInfo.getNodeId(), k -> new ArrayList<>(16));
            // 无需过滤
            approveBillInfos.add(approveBillInfo);
        }

        String submitEntity = null;
        // 获取本节点、其他审批单相关信息
        String fields = "orgviewid.name as view, billno, eborgid.name as submitentity";
        // Bill number, organization view and submit entity are copied onto every workflow row.
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                new QFilter[] {new QFilter("id", "=", approveBill)});
        String billNo = null;
        String orgView = null;
        if (bill != null) {
            billNo = bill.getString("billno");
            orgView = bill.getString("view");
            submitEntity = bill.getString("submitentity");
        }

        String tempName = null;
        String entity = null;
        // 报告基本信息
        fields = "template.name as tempName, entity.name as entName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "=", processId)});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }
        // A single "now" is taken before the loop, so every central or countersign group with no
        // processed time gets the same timestamp and sorts last.
        long curTime = System.currentTimeMillis();
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(approveBill));
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            // Each group is handled in order: a central-node group becomes one expandable row, a
            // countersign group becomes one expandable row, a waiting group is skipped, and any
            // other group gives one row per child.
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            // 当前节点集团审批与分组审批处理方式
            if (isCentralNode(billInfos, approvalRecordGroup)) {
                // A central group with no children gives no row, although isCentralNode already
                // returns false for empty children.
                if (children == null || children.size() == 0) {
                    continue;
                }
                // 获取节点类型,默认获取发起状态，存在多个子节点则取节点最近时间子节点（流程实例，从头节点到最新节点，存在多个仍取最后一个子节点）
                IApprovalRecordItem child = getLatestChildNode(children);
                // Null is only possible when the list is empty, since getLatestChildNode keeps the
                // first child it meets.
                if (child == null) {
                    continue;
                }
                ApproveOpinion approveOpinion = new ApproveOpinion();// 首节点
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                approveOpinion.setTempName(tempName);
                // A child with no processed time is still waiting, so the row gets the shared
                // current time and is never dropped by the record-time filter.
                Long formatTime = child.getFormatTime();
                if (formatTime == null) {
                    formatTime = curTime;// 等待处理的时间
                }
                approveOpinion.setRecordTime(new Date(formatTime));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));// 记录进入时间
                // canExpand marks the row as a group node, and expandType "centralNode" sends its
                // expansion to getChildApproveBillStatus.
                approveOpinion.setCanExpand(true);
                approveOpinion.setExpandType("centralNode");
                // The type is looked up as "c_" plus the group decision type first, so group rows
                // can map to enum values different from plain approval rows.
                approveOpinion.setOpType(
                        getOpType(groupDecisionType, GROUP_NODE_PRE)); // 生成节点时处理 decisionType 为 c_ 开头
                approveOpinion.setEntity(entity);
                approveOpinion.setApproveBillNo(billNo);
                approveOpinion.setSubmitEntity(submitEntity);
                approveOpinion.setView(orgView);
                opinions.add(approveOpinion);
                continue;
            }
            // A countersign group is recognised by its group type on the concrete
            // ApprovalRecordGroup class; the cast assumes the engine returns that class.
            if ("huiqian".equals(((ApprovalRecordGroup) approvalRecordGroup).getGroupType())) {
                // 会签审批
                if (children == null || children.size() == 0) {
                    continue;
                }
                // 获取节点类型,默认获取发起状态，存在多个子节点则取节点最近时间子节点（流程实例，从头节点到最新节点，存在多个仍取最后一个子节点）
                IApprovalRecordItem child = getLatestChildNode(children);
                if (child == null) {
                    continue;
                }
                ApproveOpinion approveOpinion = new ApproveOpinion();// 首节点
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                approveOpinion.setTempName(tempName);
                Long formatTime = child.getFormatTime();
                if (formatTime == null) {
                    formatTime = curTime;// 等待处理的时间
                }
                approveOpinion.setRecordTime(new Date(formatTime));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));// 记录进入时间
                approveOpinion.setCanExpand(true);
                // Expansion of this row goes to getJoinAuditDetailOpinions, which selects the
                // detail records by the group value stored on the opinion.
                approveOpinion.setExpandType("huiqian");
                approveOpinion.setOpType(getOpType(groupDecisionType, GROUP_NODE_PRE)); // 生成节点时处理 decisionType 为 c_ 开头
                approveOpinion.setGroup(approvalRecordGroup.getGroup());// 设置子分组，用于过滤
                approveOpinion.setEntity(entity);
                approveOpinion.setApproveBillNo(billNo);
                approveOpinion.setSubmitEntity(submitEntity);
                approveOpinion.setView(orgView);
                opinions.add(approveOpinion);

                continue;
            }


            // 等待处理类型。同步节点信息，待处理时，不进行信息展示
            if ("wait".equals(groupDecisionType)) {
                // A waiting group that is neither central nor countersign adds nothing, so pending
                // approvers are not listed as separate rows.
                continue;
            }
            // 普通审批类型，全部进行展示
            for (IApprovalRecordItem child : children) {
                // Each child becomes its own row with its user, node, processed time and entry
                // time.
                ApproveOpinion approveOpinion = new ApproveOpinion();// 首节点
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                approveOpinion.setRecordTime(new Date(child.getFormatTime()));
                approveOpinion.setEnterTime(DateTimeUtils.parseToDate(child.getTime()));// 记录进入时间
                approveOpinion.setUserId(child.getUserId());
                approveOpinion.setUserName(((ApprovalRecordItem) child).getUserNameFormat());
                // APPROVE is the default; only "submit" and "reject" group types override it, so
                // any other decision type is shown as an approval.
                approveOpinion.setOpType(ApproveOpTypeEnum.APPROVE);
                approveOpinion.setTempName(tempName);
                // For a submit row the child's message is the submit description, and the approve
                // description is the stored record whose submit time is within 5000 ms of the
                // row's time.
                if ("submit".equals(groupDecisionType)) {
                    approveOpinion.setOpType(ApproveOpTypeEnum.SUBMIT);
                    String _approveDesc = getSuitApproveDesc(approveOpinion, approveInfos);
                    approveOpinion.setApproveDesc(_approveDesc);
                    approveOpinion.setSubmitDesc(child.getMessage());
                } else {
                    // For every non-submit row the child's message is the approver's opinion.
                    approveOpinion.setApproveOpinion(child.getMessage());
                    if ("reject".equals(groupDecisionType)) {
                        // The reject reason is taken from the same user's non-report reject record
                        // closest in time, within 1000 ms.
                        approveOpinion.setOpType(ApproveOpTypeEnum.REJECT);
                        String rejectOpinion = getSuitRejectOpinion(approveOpinion, rejectOpinions);
                        approveOpinion.setRejectOpinion(rejectOpinion);
                    } else if ("approve".equals(groupDecisionType)) {
                        // 获取报告驳回
                        String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                        // On approval rows, a reject raised against the report is shown only when
                        // one falls between the node's entry time and the approval time.
                        if (StringUtils.isNotEmpty(rejectOpinion)) {
                            approveOpinion.setRejectOpinion(rejectOpinion);
                        }
                    }
                }
                approveOpinion.setEntity(entity);
                approveOpinion.setApproveBillNo(billNo);
                approveOpinion.setSubmitEntity(submitEntity);
                approveOpinion.setView(orgView);
                opinions.add(approveOpinion);
            }
        }
        return opinions;
    }

    // 获取处理时间最近的子节点
    private IApprovalRecordItem getLatestChildNode(List<IApprovalRecordItem> children) {
        IApprovalRecordItem item = null;
        long time = 0L;
        long curTime = System.currentTimeMillis();
        for (IApprovalRecordItem child : children) {
            Long formatTime = child.getFormatTime();
            if (formatTime == null) {
                formatTime = curTime;// 等待处理的时间
            }
            // While time is still 0 the first child is always taken; after that only a strictly
            // later time replaces it.
            if (time != 0L && time >= formatTime) {
                continue;
            }
            time = formatTime;
            item = child;
        }
        return item;
    }

    /**
     * Example: group type "approve" with prefix "c_" first tries "c_approve". If that does not
     * match exactly one enum value it tries "approve", and if that also does not match exactly one
     * it returns null. A null type makes batchLoadRecords show the raw operation name, or an empty
     * result.
     */
    private ApproveOpTypeEnum getOpType(String groupDecisionType, String preKey) {
        List<ApproveOpTypeEnum> approveTypesByOpType =
                ApproveOpTypeEnum.getApproveTypesByOpType(preKey + groupDecisionType); // 判断当前节点类型
        if (approveTypesByOpType.size() != 1) {
            approveTypesByOpType = ApproveOpTypeEnum.getApproveTypesByOpType(groupDecisionType);
        }
        return (approveTypesByOpType.size() == 1) ? approveTypesByOpType.get(0) : null;
    }

    /**
     * Maps the codes A, B, C and E to SAVE, SUBMIT, INCOMPLETE and COMPLETE; any other code gives
     * null and a blank result column. billStatus must be non-null, since a switch on a null String
     * throws NullPointerException.
     */
    private ApproveOpTypeEnum getOpTypeByBillStatus(String billStatus) {
        ApproveOpTypeEnum type = null;
        switch (billStatus) {
            case "A":// 本地保存，提交即可
                type = ApproveOpTypeEnum.SAVE;
                break;
            case "C":// 未完成 ： 处理中
                type = ApproveOpTypeEnum.INCOMPLETE;
                break;
            case "B"://  提交
                type = ApproveOpTypeEnum.SUBMIT;
                break;
            case "E":// 审批通过 ： 完成
                type = ApproveOpTypeEnum.COMPLETE;
                break;
            default:
        }
        return type;
    }

    // 判断是否为集团节点
    private boolean isCentralNode(Map<String, List<ApproveBillInfo>> billInfos, IApprovalRecordGroup approvalRecordGroup) {
        // A group counts as central when any child's activity id ends in a segment that is a node
        // id of a sub bill.
        List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
        if (children == null || children.size() == 0) {
            return false;
        }
        Set<String> activities = new HashSet<>(16);
        children.forEach(e -> {
            String activityId = e.getActivityId();
            if (StringUtils.isNotEmpty(activityId)) {
                // Only the part after the last "_" is compared; for example "task_node_17" gives
                // "17". An id with no "_" is compared whole.
                String[] split = activityId.split("_");
                activities.add(split[split.length - 1]);
            }
        });
        List<ApproveBillInfo> refBills = getNodeRefBills(billInfos, activities);
        return refBills.size() != 0;
    }


    // 获取节点关联审批单
    private List<ApproveBillInfo> getNodeRefBills(Map<String, List<ApproveBillInfo>> billInfos, Set<String> activities) {
        List<ApproveBillInfo> refBills = new ArrayList<>(16);
        if (billInfos == null || billInfos.size() == 0 || activities == null || activities.size() == 0) {
            return refBills;
        }
        for (String activity : activities) {
            List<ApproveBillInfo> approveBillInfos = billInfos.get(activity);
            if (approveBillInfos != null) {
                refBills.addAll(approveBillInfos);
            }
        }
        return refBills;
    }


    // 关联调整公式和批注
    private void relateAdjustStatus(List<ApproveOpinion> opinions, Long approveBill) {

    }

    // 获取审批描述信息
    private String getSuitApproveDesc(ApproveOpinion approveOpinion, Map<Date, String> approveInfos) {
        Date recordTime = approveOpinion.getRecordTime();
        if (recordTime == null) {
            return "";
        }
        for (Map.Entry<Date, String> approveInfo : approveInfos.entrySet()) {
            Date subTime = approveInfo.getKey();
            long abs = Math.abs(recordTime.getTime() - subTime.getTime());
            if (abs <= 5000) {
                return approveInfo.getValue();
            }
        }
        return "";
    }

    // 同一用户同一时间的提交描述、审批描述，进行内容合并
    private ApproveOpinion getFilterOpinion(ApproveOpinion opinion, List<ApproveOpinion> opinions) {
        if (opinions.size() == 0) {
            return null;
        }
        for (ApproveOpinion approveOpinion : opinions) {
            // 同一用户同一操作时间，直接进行返回
            if (approveOpinion.getUserId().equals(opinion.getUserId()) && approveOpinion.getRecordTime().equals(
                    opinion.getRecordTime())) {
                return approveOpinion;
            }
        }
        return null;
    }

    // 分析驳回原因--审批节点审批
    private String getSuitRejectOpinionOnReport(ApproveOpinion approveOpinion, List<RejectOpinionRecord> rejectOpinions) {
        Date recordTime = approveOpinion.getRecordTime();
        if (recordTime == null) {
            return "";
        }
        Date lastApproveTime = approveOpinion.getEnterTime();   // 记录进入时间
        // 从进入时间到审批时间之间选取最近的记录
        RejectOpinionRecord filterRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            // Non-report rejects are skipped here; getSuitRejectOpinion handles those.
            if (!rejectOpinion.isRejectOnReport()) {
                continue;
            }
            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }

            Long userId = rejectOpinion.getUserId();
            // The opinion's user id must be non-null, since equals is called on it.
            if (!approveOpinion.getUserId().equals(userId)) {
                continue;
            }
            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = approveOpinion.getNodeId();
            // 驳回意见和报告节点个数不匹配, 报告节点数 + 1；其余进行节点对比
            if ((StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId))
                    || (StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId))) {
                // Only whether each node id is empty is compared here; two different non-empty
                // node ids still pass this check.
                continue;
            }

            // A reject recorded after the approval time cannot belong to that approval and is
            // skipped.
            if (recordTime.before(time)) {
                continue;
            }

            // Without an entry time, the latest reject at or before the approval time is kept,
            // with no lower bound.
            if (lastApproveTime == null) {
                // 记录进入时间为空，取最后一条驳回意见
                if (filterRejectOpinion == null) {
                    filterRejectOpinion = rejectOpinion;
                    continue;
                }
                Date _time = filterRejectOpinion.getTime();
                if (_time.before(time)) {
                    filterRejectOpinion = rejectOpinion;
                }
                continue;
            }
            // A reject before the node was entered belongs to an earlier pass and is skipped.
            if (lastApproveTime.after(time)) {
                continue;
            }
            if (filterRejectOpinion == null) {
                filterRejectOpinion = rejectOpinion;
                continue;
            }
            Date _time = filterRejectOpinion.getTime();
            if (_time.before(time)) {
                filterRejectOpinion = rejectOpinion;
            }


        }
        // An empty string means no matching reject, and callers treat that as "leave the reject
        // column unset".
        return filterRejectOpinion != null ? filterRejectOpinion.getOpinion() : "";
    }

    // 获取合适的驳回原因--提交节点 时间差 <= 1s, 驳回理由，不一定为最后记录
    private String getSuitRejectOpinion(ApproveOpinion record, List<RejectOpinionRecord> rejectOpinions) {

        if (rejectOpinions.size() == 0) {
            return "";
        }
        Long minAbs = null;
        RejectOpinionRecord minRejectOpinion = null;
        for (RejectOpinionRecord rejectOpinion : rejectOpinions) {
            if (rejectOpinion.isRejectOnReport()) {
                continue;
            }
            Date time = rejectOpinion.getTime();
            if (time == null) {
                continue;
            }
            Long userId = rejectOpinion.getUserId();
            // The row's user id must be non-null, since equals is called on it.
            if (!record.getUserId().equals(userId)) {
                continue;
            }
            String nodeId = rejectOpinion.getNodeId();
            String _nodeId = record.getNodeId();
            // 驳回意见和报告节点个数不匹配, 报告节点数 + 1；其余进行节点对比
            if ((StringUtils.isEmpty(nodeId) && StringUtils.isNotEmpty(_nodeId))
                    || (StringUtils.isNotEmpty(nodeId) && StringUtils.isEmpty(_nodeId))) {
                continue;
            }
            Date recordTime = record.getRecordTime();

            // Uses the absolute difference, so a reject logged just after the row time is as good
            // a match as one just before.
            long abs = Math.abs(time.getTime() - recordTime.getTime());
            if (minAbs == null) {
                minAbs = abs;
            } else {
                minAbs = Math.min(minAbs, abs);
            }
            // On equal gaps the record met later in the list replaces the earlier one.
            if (minAbs == abs) {
                minRejectOpinion = rejectOpinion;
            }

        }
        // A nearest gap above one second is treated as no match, so an unrelated reject by the
        // same user is not shown.
        if (minAbs != null && minAbs <= 1000 && minRejectOpinion != null) {
            return minRejectOpinion.getOpinion();
        }
        return "";
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // The row key is the index of the expanded row, and its detailinfo JSON rebuilds the
        // opinion that batchLoadRecords stored.
        int row = treeNodeEvent.getRowKey();
        DynamicObject selectRow = getModel().getEntryRowEntity(ENTITY, row);
        String detailInfo = selectRow.getString("detailinfo");
        ApproveOpinion opinion = null;
        if (StringUtils.isNotEmpty(detailInfo)) {
            opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        }
        if (opinion == null) {
            return;
        }
        String expandType = opinion.getExpandType();
        if (expandType == null) {
            return;
        }
        List<ApproveOpinion> children = null;
        // Only "centralNode" and "huiqian" rows can expand; any other or missing expand type
        // inserts nothing.
        switch (expandType) {
            case "centralNode":
                children = getChildApproveBillStatus(opinion);
                break;
            case "huiqian":
                children = getJoinAuditDetailOpinions(opinion);
                break;
            default:
        }
        if (children == null) {
            return;
        }
        // The inserted rows go directly under the expanded row. beginInit and endInit bracket the
        // insert so the rows are written as initialisation. batchLoadRecords calls updateView
        // before endInit runs.
        getModel().beginInit();
        int[] rows = getModel().batchInsertEntryRow(ENTITY, row, children.size());
        batchLoadRecords(children, rows);
        getModel().endInit();
    }

    // 获取集团子节点审批单状态
    private List<ApproveOpinion> getChildApproveBillStatus(ApproveOpinion opinion) {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Long approveBillId = getApproveBillId();
        String nodeId = opinion.getNodeId();
        // 保存审批单节点规则
        List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBillId, false);
        Map<String, List<ApproveBillInfo>> billInfos = new HashMap<>(16);
        for (ApproveBillInfo approveBillInfo : subApproveBillList) {
            List<ApproveBillInfo> approveBillInfos =
                    billInfos.computeIfAbsent(approveBillInfo.getNodeId(), k -> new ArrayList<>(16));
            approveBillInfos.add(approveBillInfo);
        }

        // 获取本节点、其他审批单相关信息
        // 父数据提交人信息，随子审批单生成
        String fields = "createrid.id as creater, createrid.name as creatername, modelid, orgviewid.name as view, billno, eborgid.name as submitentity";
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                new QFilter[] {new QFilter("id", "=", approveBillId)});

        String submitUserName = "";
        String submitOrg = "";
        long submitUser = 0L;
        long modelId = 0L;
        String submitEntity = null;
        String orgView = null;
        if (bill != null) {
            submitUserName = bill.getString("creatername");
            submitUser = bill.getLong("creater");
            submitOrg = UserServiceHelper.getUserMainJob(submitUser);
            modelId = bill.getLong("modelid");
            orgView = bill.getString("view");
            submitEntity = bill.getString("submitentity");
        }

        String tempName = null;
        String entity = null;
        // 报告基本信息
        fields = "template.name as tempName, entity.name as entName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "=", getProcessId())});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }
        // 获取集团
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The Entity dimension from the model cache is used to turn each sub bill's central
        // organization into a member name.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        // An opinion with no node id cannot match any sub bill, so an empty list is returned.
        if (StringUtils.isEmpty(nodeId)) {
            return opinions;
        }
        // Uses the same last "_" segment rule as isCentralNode, so exactly the sub bills that made
        // this row central are found again.
        String[] split = nodeId.split("_");
        List<ApproveBillInfo> nodeRefBills = getNodeRefBills(billInfos, Sets.newHashSet(split[split.length - 1]));
        Map<Long, Long> processRefTemplateInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(Sets.newHashSet(getProcessId()));
        // A process with no template entry gives template id 0 to getFilterBills.
        Long tempId = processRefTemplateInfo.getOrDefault(getProcessId(), 0L);
        // 过滤审批单
        List<ApproveBillInfo> filterBills =
                ApproveUtils.getInstance().getFilterBills(nodeRefBills, tempId);
        // Node names come from each sub bill's newest workflow record; a bill without records gets
        // an empty node name below.
        Map<Long, String> childNodes = getRefNodeInfo(filterBills);
        for (ApproveBillInfo nodeRefBill : filterBills) {
            boolean isAudit = true;
            // Null means the sub bill is not in workflow, so an empty placeholder opinion is used
            // and isAudit becomes false.
            ApproveOpinion _opinion = getLastAuditNodeOpinion(nodeRefBill);
            if (_opinion == null) {
                _opinion = new ApproveOpinion();
                isAudit = false;// 当前子集团审批单
            }
            String memberName = "";
            Long centralOrgId = nodeRefBill.getCentralOrgId();
            Member member = dimension.getMember(nodeRefBill.getOrgViewId(), centralOrgId);
            if (member != null) {
                memberName = member.getName();
            }
            // An approver found in workflow is shown as "member-approver names", so several sub
            // bills can be told apart by organization.
            if (isAudit && _opinion.getUserId() != null) {
                _opinion.setUserName(memberName + "-" + _opinion.getUserName());// 审批人
            }
            // With no approver, the row shows the sub bill's creation time and creator id, but the
            // parent bill submitter's name and main job. This also covers a workflow bill whose
            // scan found no processed child.
            if (_opinion.getUserId() == null) {
                _opinion.setRecordTime(nodeRefBill.getCreateTime());
                _opinion.setUserId(nodeRefBill.getCreatorId());
                _opinion.setUserName(submitUserName + "|" + submitOrg);
            }
            _opinion.setNodeName(childNodes.getOrDefault(nodeRefBill.getBillId(), ""));// 当前子层级节点名称
            // The report name becomes "template【member】", for example a template name followed by
            // the member name in brackets.
            _opinion.setTempName(String.format("%s【%s】", tempName, memberName));
            _opinion.setOpType(getOpTypeByBillStatus(nodeRefBill.getBillStatus()));
            // centralOrgId and mainNodeId travel in the JSON so that hyperLinkClick can find this
            // exact sub bill again.
            _opinion.setCentralOrgId(centralOrgId);
            _opinion.setMainNodeId(nodeRefBill.getNodeId());
            _opinion.setEntity(entity);
            _opinion.setApproveBillNo(nodeRefBill.getBillNo());
            _opinion.setSubmitEntity(submitEntity);
            _opinion.setView(orgView);

            opinions.add(_opinion);
        }


        return opinions;
    }

    /**
     * Maps each bill id to the activity name of the last child in its last approval record group.
     * Bills with no groups or no children are left out, and callers read them as an empty name.
     */
    private Map<Long, String> getRefNodeInfo(List<ApproveBillInfo> nodeRefBills) {
        Map<Long, String> nodeInfos = new HashMap<>(16);
        if (nodeRefBills == null) {
            return nodeInfos;
        }
        for (ApproveBillInfo nodeRefBill : nodeRefBills) {
            Long billId = nodeRefBill.getBillId();
            List<IApprovalRecordGroup> allApprovalRecord =
                    WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
            if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                continue;
            }
            IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null || children.size() == 0) {
                continue;
            }
            IApprovalRecordItem iApprovalRecordItem = children.get(children.size() - 1);
            String activityName = iApprovalRecordItem.getActivityName();
            nodeInfos.put(billId, activityName);
        }
        return nodeInfos;
    }

    /**
     * Scans the sub bill's approval groups from newest to oldest and stops at the first submit
     * group. The first group whose children give a processed time fills the opinion; older groups
     * are then skipped. An opinion with no user and no time is returned when nothing qualifies,
     * and null only when the bill is not in workflow.
     */
    private ApproveOpinion getLastAuditNodeOpinion(ApproveBillInfo nodeRefBill) {
        Long billId = nodeRefBill.getBillId();
        boolean notInWorkFlow = ApproveUtils.getInstance().notInWorkFlowWithoutType(billId);
        if (notInWorkFlow) {
            return null;
        }
        Long processId = getProcessId();
        // Reject records are read for this sub bill, not the parent bill, so reasons match the sub
        // bill's own approvers.
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions = ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId), Sets.newHashSet(billId), true);
        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));
        ApproveOpinion opinion = new ApproveOpinion();
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
        for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
            IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            if ("submit".equals(groupDecisionType)) {
                // 发起提交节点，结束整个审批动态节点
                break;
            }
            // Once an approver or time is set, the remaining older groups are not read.
            if (opinion.getUserId() != null || opinion.getRecordTime() != null) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }
            List<String> userNames = new ArrayList<>(16);
            for (IApprovalRecordItem child : children) {// 审批人可能存在多人
                Date recordTime = opinion.getRecordTime();
                Long formatTime = child.getFormatTime();
                // Keeps the child with the largest processed time; children without a time never
                // replace it.
                if ((recordTime == null && formatTime != null)
                        || (recordTime != null && formatTime != null && formatTime > recordTime.getTime())) {
                    opinion.setRecordTime(new Date(formatTime));
                    opinion.setUserId(child.getUserId());
                    // Only approve and reject groups set an opinion text and look for a reject
                    // reason; other group types give only the time and user.
                    if ("approve".equals(groupDecisionType) || "reject".equals(groupDecisionType)) {
                        opinion.setApproveOpinion(child.getMessage());
                        if ("reject".equals(groupDecisionType)) {
                            opinion.setRejectOpinion(getSuitRejectOpinion(opinion, rejectOpinions));
                        } else {
                            // 获取报告驳回意见
                            String rejectOpinion = getSuitRejectOpinionOnReport(opinion, rejectOpinions);
                            if (StringUtils.isNotEmpty(rejectOpinion)) {
                                opinion.setRejectOpinion(rejectOpinion);
                            }
                        }
                    }
                }
                // Every child's name is collected whether or not it won, so all approvers of the
                // group are listed.
                userNames.add(((ApprovalRecordItem) child).getUserNameFormat());
            }
            // Names are joined with "、". A group where no child had a time still overwrites the
            // names, and an older group may overwrite them again.
            opinion.setUserName(String.join("、", userNames));
        }
        return opinion;
    }

    // 会签子审批动态详细信息
    private List<ApproveOpinion> getJoinAuditDetailOpinions(ApproveOpinion opinion) {
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        Long processId = getProcessId();
        Long approveBillId = getApproveBillId();
        // 驳回意见
        Map<Long, List<RejectOpinionRecord>> approveRejectOpinions =
                ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId), Sets.newHashSet(approveBillId),
                        true);
        // 子审批单驳回意见
        Map<Long, List<RejectOpinionRecord>> subRejectOpinions = ApproveUtils.getInstance().getApproveRejectOpinions(Sets.newHashSet(processId),
                Sets.newHashSet(approveBillId), true, true);
        // Merges the sub-bill reject lists into the parent lists per process. A key present in
        // both gets a new combined list, so neither source list is changed.
        subRejectOpinions.forEach((key, value) -> approveRejectOpinions.merge(key, value, (oldList, newList) -> {
            List<RejectOpinionRecord> merged = new ArrayList<>(oldList);
            merged.addAll(newList);
            return merged;
        }));

        List<RejectOpinionRecord> rejectOpinions = approveRejectOpinions.getOrDefault(processId, new ArrayList<>(16));

        String submitEntity = null;
        // 获取本节点、其他审批单相关信息
        String fields = "orgviewid.name as view, billno, eborgid.name as submitentity";
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                new QFilter[] {new QFilter("id", "=", approveBillId)});
        String billNo = null;
        String orgView = null;
        if (bill != null) {
            billNo = bill.getString("billno");
            orgView = bill.getString("view");
            submitEntity = bill.getString("submitentity");
        }

        String tempName = null;
        String entity = null;
        // 报告基本信息
        fields = "template.name as tempName, entity.name as entName, submitentity.name as subName";
        DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "=", processId)});
        if (query != null) {
            tempName = query.getString("tempName");
            entity = query.getString("entName");
        }
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(approveBillId));
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String group = approvalRecordGroup.getGroup();
            // Only groups whose group value equals the one stored on the expanded row are read;
            // getGroup must not return null here.
            if (!group.equals(opinion.getGroup())) {// 分组相同，获取详细分组审批记录
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children == null) {
                continue;
            }
            for (IApprovalRecordItem child : children) {
                // A child without its own decision type takes its group's decision type instead.
                String decisionType = child.getDecisionType();
                if (decisionType == null) {
                    decisionType = ((ApprovalRecordItem) child).getGroupDecisionType();
                }

                ApproveOpinion approveOpinion = new ApproveOpinion();
                approveOpinion.setNodeId(child.getActivityId());
                approveOpinion.setNodeName(child.getActivityName());
                Long formatTime = child.getFormatTime();
                if (formatTime != null) {
                    approveOpinion.setRecordTime(new Date(formatTime));
                }
                approveOpinion.setUserId(child.getUserId());
                approveOpinion.setUserName(((ApprovalRecordItem) child).getUserNameFormat());
                approveOpinion.setTempName(tempName);
                // Types are looked up with the "h_" prefix first, so countersign details can map
                // to their own enum values.
                approveOpinion.setOpType(getOpType(decisionType, JOIN_AUDIT_PRE));
                approveOpinion.setApproveOpinion(child.getMessage());
                approveOpinion.setEntity(entity);
                approveOpinion.setApproveBillNo(billNo);
                approveOpinion.setSubmitEntity(submitEntity);
                approveOpinion.setView(orgView);
                // Approve children may get a reject-against-report reason, reject children get the
                // nearest reject within one second, and wait children are kept without a reason.
                // Children of any other decision type are dropped.
                if ("approve".equals(decisionType)) {
                    // 审批驳回
                    String rejectOpinion = getSuitRejectOpinionOnReport(approveOpinion, rejectOpinions);
                    if (StringUtils.isNotEmpty(rejectOpinion)) {
                        approveOpinion.setRejectOpinion(rejectOpinion);
                    }
                } else if ("reject".equals(decisionType)) {
                    approveOpinion.setRejectOpinion(getSuitRejectOpinion(approveOpinion, rejectOpinions));
                } else if ("wait".equals(decisionType)) {
                } else {
                    continue;
                }
                opinions.add(approveOpinion);
            }
        }

        return opinions;
    }

    /**
     * Reads the "processId" parameter once, converts it with ConvertUtils.toLong and keeps it in
     * the field. Every later call returns that same value.
     */
    private Long getProcessId() {
        if (processId == null) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object processIdObj = customParams.get("processId");
            processId = ConvertUtils.toLong(processIdObj);
        }
        return processId;
    }

    /**
     * When the parameter converts to 0, the bill is taken from the report process's approvebill
     * field. If that process is not found, the value stays as converted.
     */
    private Long getApproveBillId() {
        if (approveBillId == null) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            approveBillId = ConvertUtils.toLong(customParams.get("approveBillId"));
            if (approveBillId == 0L) {
                Long processId = getProcessId();
                QFilter qFilter = new QFilter("id", "=", processId);
                DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id,approvebill",
                        qFilter.toArray());
                if (reportProcess != null) {
                    approveBillId = reportProcess.getLong("approvebill");
                }
            }
        }
        return approveBillId;
    }

    /**
     * Reads the "curView" cache entry and falls back to "vector_list", which is the only view
     * itemClick acts on.
     */
    private String getCurrentView() {
        return getCache("curView", String.class, () -> "vector_list");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String controlKey = control.getKey();
        // 本地审批人信息刷新
        if ("vector_list".equals(controlKey)) {
            loadListRecords();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);

        String checkFormId = getCheckFormId();
        if (StringUtils.isNotEmpty(checkFormId)) {
            // 验证 当前报表，集团合并报表的查看权限
            String appid = getAppId();
            DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",
                    new Object[] {getModelId(), UserUtils.getUserId(),
                            AppMetadataCache.getAppInfo(appid).getId(), checkFormId,
                            "btn_viewcentralreport_l"});
        }


        // 仅考虑集团关联报告穿透
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String detailInfo = (String) getEntryValue("detailinfo", null, rowIndex);
        // Rows without stored JSON, such as history rows created before this column existed for
        // them, simply do nothing on click.
        if (StringUtils.isEmpty(detailInfo)) {
            return;
        }
        ApproveOpinion opinion = SerializationUtils.fromJsonString(detailInfo, ApproveOpinion.class);
        if (opinion == null) {
            return;
        }
        Map<Long, List<Long>> billMap = new HashMap<>(16);
        Long approveBill = getApproveBillId();
        Long centralOrgId = opinion.getCentralOrgId();
        String mainNodeId = opinion.getMainNodeId();
        // For a row with no central organization: a central-node row opens every sub bill at that
        // node, and any other row opens the current bill when its id is set.
        if (centralOrgId == null || centralOrgId == 0L) {
            if (opinion.isCanExpand() && "centralNode".equals(opinion.getExpandType())) {
                // The node id is cut to its last "_" segment to match sub bill node ids. Sub bills
                // with a null node id are skipped.
                String[] split = opinion.getNodeId().split("_");
                String nodeId = split[split.length - 1];// 节点
                List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
                List<Long> bills = subApproveBillList.stream().filter(e -> e.getNodeId() != null && e.getNodeId().equals(nodeId)).map(
                        ApproveBillInfo::getBillId).collect(Collectors.toList());
                billMap.put(getProcessId(), bills);
            } else {
                if (IDUtils.isNotNull(approveBill)) {
                    billMap.put(getProcessId(), Lists.newArrayList(approveBill));
                }
            }

        } else {
            // A sub bill row opens the sub bill with the same main node and central organization.
            // If none matches, the current bill is opened instead.
            List<ApproveBillInfo> subApproveBillList = ApproveBillHelper.getSubApproveBillList(approveBill, false);
            Optional<ApproveBillInfo> optional =
                    subApproveBillList.stream().filter(e -> e.getNodeId() != null && e.getNodeId().equals(mainNodeId)
                            && e.getCentralOrgId().equals(centralOrgId)).findFirst();
            if (optional.isPresent()) {
                ApproveBillInfo approveBillInfo = optional.get();
                approveBill = approveBillInfo.getBillId();
            }
            if (IDUtils.isNotNull(approveBill)) {
                billMap.put(getProcessId(), Lists.newArrayList(approveBill));
            }
        }
        IFormView parentView = this.getView().getParentView();
        // The map is keyed by process id, with the bill ids to show. The target list opens in the
        // parent view, the action is sent there, and this form then closes.
        CentralOptimization.getInstance().openCentralApproveList(parentView, billMap, getModelId(), getCustomFormParam( "pluginName"), true);
        getView().sendFormAction(parentView);
        this.getView().close();
    }

    // 获取上层模型id
    @Override
    public Long getModelId() {
        // The model id comes from the "modelId" custom parameter and is used for the permission
        // check, the app choice and the opened list.
        return ConvertUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    public String getCheckFormId() {
        // Returns null when the parameter is absent, which skips the permission check in
        // hyperLinkClick.
        return (String) getView().getFormShowParameter().getCustomParam("checkFormId");
    }


    public String getAppId() {
        // Returns the EB app number for models of the newer EB type and the BGM app number for all
        // others.
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            return ApplicationTypeEnum.EB.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

}
