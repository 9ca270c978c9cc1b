/*
 * Drives a confirmation dialog for approving or rejecting budget approval bills, where the
 * alternative combo picks approve, reject to a workflow node, reject selected reports, or a local
 * approve or reject. Its settings arrive as custom form parameters, are read lazily, and are
 * cached in the nullable fields, so each getter reads its parameter at most once per plugin
 * instance. Changing the alternative rebuilds the page, loads the reject entry rows and the
 * reject-node combo once each, and shows or hides controls. On a button click, a chain of
 * validators runs first. The chosen branch then completes workflow tasks, or writes opinions,
 * reject status and report status, or hands reject data back to the audit page through a shared
 * page cache.
 */
package kd.epm.eb.formplugin.approveBill;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBaseElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApproveOperationConfirmPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ApproveOperationConfirmPlugin.class);

    /**
     * Null until isLocalApprove reads the containLocalApprove parameter; after that it holds the
     * cached result.
     */
    private Boolean isLocalApprove;

    /**
     * Lazily cached BG007 model parameter. It decides whether reject opinions, the must-reject
     * column and batch setting are offered.
     */
    private Boolean isRejectOpinion;

    /**
     * Lazily cached result of isRejectOnReport: the BG034 parameter, cleared when any related bill
     * is a central bill.
     */
    private Boolean isRejectOnReport;

    /**
     * Approval bill ids parsed from the relateApproveBills JSON parameter. This stays null when
     * the parameter is absent, so getters that call get(0) on it need the parameter to be present.
     */
    private List<Long> relateApproveBills;

    /**
     * Control keys hidden for every alternative, parsed once from the invisible_object parameter.
     */
    private List<String> invisibleObjects;

    private Long modelId;

    private Boolean isFromAuditPage;

    /**
     * Maps an alternative index to the control keys hidden for that alternative.
     * getRefVisibleObjects and getRefInvisibleObjects both derive their results from it.
     */
    private Map<String, List<String>> alterRelateInvisibleMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on all three buttons go to click, which sends btn_batchset to the batch page and
        // the other two through validation.
        this.addClickListeners("btn_confirm", "btn_reject", "btn_batchset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // This has to run first: it writes the alternative into the model, downgrading an
        // unavailable reject-on-report choice, and the later steps build the page for that value.
        String defaultAlternative = getDefaultAlternative();
        setItemsVisible();
        setDefaultOpinion(ApproveDecisionEnum.APPROVE.getIndex().equals(defaultAlternative));
        // Building the page for the alternative creates the reject entry rows when it is not
        // approve. setSavedData then needs those rows to exist before it can restore saved values
        // into them.
        alternativeChange(defaultAlternative);
        setSavedData();
    }

    // 按传入的报表流程默认选中分录行
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDefaultSelected();
    }

    /**
     * Selects the grid rows whose reportprocess id appears in the selectProcessIds JSON list, and
     * focuses the first match. With no parameter, an empty list or no matching rows, the selection
     * is left unchanged.
     */
    public void setDefaultSelected() {
        String selectProcessIdsJson = (String) this.getCustomFormParam("selectProcessIds");
        if (StringUtils.isEmpty(selectProcessIdsJson)) {
            return;
        }
        List<Long> selectProcessIds = (List<Long>) SerializationUtils.fromJsonString(selectProcessIdsJson, ArrayList.class);
        if (selectProcessIds.size() == 0) {
            return;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        List<Integer> toSelectRows = new ArrayList<>(16);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long reportProcess = dynamicObject.getLong("reportprocess");
            if (selectProcessIds.contains(reportProcess)) {
                toSelectRows.add(i);
            }
        }
        if (toSelectRows.size() == 0) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // The platform's selectRows takes a primitive int array, so the collected row indexes are
        // copied into one.
        int[] selectRows = new int[toSelectRows.size()];
        for (int i = 0; i < toSelectRows.size(); i++) {
            selectRows[i] = toSelectRows.get(i);
        }
        entryGrid.selectRows(selectRows, toSelectRows.get(0));
    }

    private void setItemsVisible() {
        // With BG007 off, the per-row reject opinion column is hidden entirely.
        if (!this.isRejectOpinion()) {
            this.getView().setVisible(false, "rejectopinion");
        }
        // Reject-on-report is unavailable when BG034 is off or a related bill is a central bill,
        // so its control is hidden.
        if (!this.isRejectOnReport()) {
            this.getView().setVisible(false, "rejectonreport");
        }
    }

    /**
     * Resolves the starting alternative. A missing parameter falls back to the approve index, and
     * a requested reject-on-report becomes reject-to-task when reject-on-report is unavailable.
     * For example, passing the REJECT_REPORT index with BG034 off stores and returns the
     * REJECT_TASK index.
     */
    public String getDefaultAlternative() {
        Object defaultAlternative = this.getView().getFormShowParameter().getCustomParam("defaultAlternative");
        String defaultAlternativeValue = Convert.toStr(defaultAlternative, ApproveDecisionEnum.APPROVE.getIndex());
        if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(defaultAlternativeValue) && !isRejectOnReport()) {
            defaultAlternativeValue = ApproveDecisionEnum.REJECT_TASK.getIndex();
        }
        this.getModel().setValue("alternative", defaultAlternativeValue);
        return defaultAlternativeValue;
    }

    /**
     * Parses the invisible_object JSON list once. A missing parameter yields an empty list, so
     * callers never see null.
     */
    public List<String> getInvisibleObjects() {
        if (invisibleObjects == null) {
            Object invisibleObjectsJson = this.getView().getFormShowParameter().getCustomParam("invisible_object");
            if (invisibleObjectsJson == null) {
                invisibleObjects = new ArrayList<>(16);
            } else {
                invisibleObjects = ( List<String>)SerializationUtils.fromJsonString(invisibleObjectsJson.toString(), ArrayList.class);
            }
        }
        return invisibleObjects;
    }

    /**
     * Parses the alterRelateInvisible JSON map once. A missing parameter yields an empty map.
     */
    public Map<String, List<String>> getAlterRelateInvisibleMap() {
        if (alterRelateInvisibleMap == null) {
            Object alterRelateInvisibleMapJson = this.getView().getFormShowParameter().getCustomParam("alterRelateInvisible");
            if (alterRelateInvisibleMapJson == null) {
                alterRelateInvisibleMap = new HashMap<>(16);
            } else {
                alterRelateInvisibleMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(alterRelateInvisibleMapJson.toString(), HashMap.class);
            }
        }
        return alterRelateInvisibleMap;
    }

    /**
     * Returns the keys that other alternatives hide but the selected one does not, so they can be
     * shown again after switching. Example: with the map {"1":["a","b"],"2":["b","c"]} and select
     * "1", the invisible list is [a,b]. Entry "2" then gives [b,c] minus [a,b] = [c], so the
     * result is [c]. The HashSet removes keys listed by several alternatives.
     */
    public List<String> getRefVisibleObjects(String select) {
        Map<String, List<String>> alterRelateInvisibleMap = getAlterRelateInvisibleMap();
        if (alterRelateInvisibleMap.size() == 0) {
            return new ArrayList<>(16);
        }
        List<String> invisible = alterRelateInvisibleMap.get(select);
        if (invisible == null) {
            invisible = new ArrayList<>(16);
        }
        Set<String> visible = new HashSet<>(16);
        for (Map.Entry<String, List<String>> entry : alterRelateInvisibleMap.entrySet()) {
            String selectKey = entry.getKey();
            if (select.equals(selectKey)) {
                continue;
            }
            // 复制一份，避免改动缓存的配置
            List<String> visibleKeys = new ArrayList<>(entry.getValue());
            visibleKeys.removeAll(invisible);
            visible.addAll(visibleKeys);
        }
        return new ArrayList<>(visible);
    }

    /**
     * Returns the keys configured as hidden for the selected alternative, or an empty list when
     * the map or that entry is missing. The list returned is the one held in the cached map.
     */
    public List<String> getRefInvisibleObjects(String select) {
        Map<String, List<String>> alterRelateInvisibleMap = getAlterRelateInvisibleMap();
        if (alterRelateInvisibleMap.size() == 0) {
            return new ArrayList<>(16);
        }
        List<String> invisible = alterRelateInvisibleMap.get(select);
        if (invisible == null) {
            invisible = new ArrayList<>(16);
        }
        return invisible;
    }

    private void setSavedData() {
        // Only the audit-page flow stores reject data for reuse, so any other caller has nothing
        // to restore.
        if (!isFromAuditPage()) {
            return;
        }

        // Reads the same grandparent page cache key that click writes when confirming
        // reject-to-task from the audit page. Reopening the dialog therefore restores the previous
        // must-reject flags and opinions.
        String saveRejectInfo = this.getView().getParentView().getParentView().getPageCache().getBigObject("saveRejectInfo");
        if (StringUtils.isEmpty(saveRejectInfo)) {
            return;
        }

        Map<String, String> savedInfos = (Map<String, String>)SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
        for (Map.Entry<String, String> entry : savedInfos.entrySet()) {
            String fieldKey = entry.getKey();
            // relateBills is a plain list of process ids, not a per-row field map, so it cannot be
            // written into the entry.
            if ("relateBills".equals(fieldKey)) {
                continue;
            }
            setEntryFieldValues(fieldKey, entry.getValue());
        }
    }

    /**
     * fieldValue is JSON mapping a reportprocess id, as a string, to a value. JSON object keys are
     * strings, so each row looks up String.valueOf of its id. Example: {"1001":"true"} under
     * mustreject sets mustreject to Boolean true on the row whose reportprocess is 1001. Rows
     * without an entry keep their current value.
     */
    private void setEntryFieldValues(String fieldKey, String fieldValue) {
        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }
        boolean isMustRejectField = "mustreject".equals(fieldKey);
        Map<String, String> fieldValueMap = (Map<String, String>)SerializationUtils.fromJsonString(fieldValue, HashMap.class);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long reportProcess = dynamicObject.getLong("reportprocess");
            String curFieldValue = fieldValueMap.get(String.valueOf(reportProcess));
            if (StringUtils.isNotEmpty(curFieldValue)) {
                // The mustreject column is a checkbox, so its saved text is converted to a
                // boolean. Other fields are written back as text.
                this.getModel().setValue(fieldKey, isMustRejectField ? Convert.toBool(curFieldValue, false) : curFieldValue, i);
            }
        }
    }

    private boolean isFromAuditPage() {
        if (isFromAuditPage == null) {
            Object isFromAuditPageStr = this.getView().getFormShowParameter().getCustomParam("isFromAuditPage");
            isFromAuditPage = Convert.toBool(isFromAuditPageStr, false);
        }
        return isFromAuditPage;
    }

    private void showApproveInnerPage() {
        // The inner page is shown only on the first switch to approve in this page. Later switches
        // keep the existing embedded form.
        if (isNotFirstLoad("auditpasspanel")) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchcancelconfirm");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("auditpasspanel");

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("450");
        styleCss.setWidth("600px");
        openStyle.setInlineStyleCss(styleCss);

        // The embedded form gets this dialog's custom parameters, plus flags that hide its own
        // buttons and relabel its header.
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("hideButtons", "true");
        formShowParameter.setCustomParam("definedLabelText",
                ResManager.loadKDString("本次操作会审核通过的报表如下：",
                "ApproveOperationConfirmPlugin_0", "epm-eb-formplugin"));

        // The action id showInnerPage is not batchSet, so closedCallBack ignores the close of the
        // embedded form.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "showInnerPage"));
        this.getView().showForm(formShowParameter);
    }

    private boolean isRejectOpinion() {
        if (isRejectOpinion == null) {
            isRejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
        }
        return isRejectOpinion;
    }

    private boolean isRejectOnReport() {
        if (isRejectOnReport == null) {
            // Both conditions must hold. Evaluating this calls getRelateApproveBills, so it
            // depends on the relateApproveBills parameter.
            isRejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG034)
                && !ApproveBillHelper.hasCentralBill(getRelateApproveBills());
        }
        return isRejectOnReport;
    }

    private boolean isLocalApprove() {
        if (isLocalApprove == null) {
            Object containLocalApprove = this.getView().getFormShowParameter().getCustomParam("containLocalApprove");
            isLocalApprove = Convert.toBool(containLocalApprove, false);
        }
        return isLocalApprove;
    }

    /**
     * Fills the main opinion with a localized approve or reject word, overwriting what was there.
     * alternativeChange calls this on every switch.
     */
    private void setDefaultOpinion(boolean isApprove) {
        String opinion = ResManager.loadKDString("驳回", "ApproveOperationConfirmPlugin_1", "epm-eb-formplugin");
        if (isApprove) {
            opinion = ResManager.loadKDString("同意", "ApproveOperationConfirmPlugin_2", "epm-eb-formplugin");
        }
        this.getModel().setValue("opinion", opinion);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // The flag is set while closedCallBack writes batch values. Without this guard, each
        // batch-set mustreject would run the default-opinion logic below and could overwrite a
        // batch-set opinion.
        if ((Boolean) getCache("ignorePropertyChange", Boolean.class, () -> false)) {
            return;
        }

        if ("alternative".equals(name)) {
            ChangeData changeSet = e.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            // A rejected switch restores the old value and shows the message. The page is rebuilt
            // only for an accepted value.
            String errMessage = validateSwitchItem(newValue);
            if (StringUtils.isNotEmpty(errMessage)) {
                this.getModel().setValue("alternative", changeSet.getOldValue());
                this.getView().showTipNotification(errMessage);
            } else {
                alternativeChange(newValue);
            }
        } else if ("mustreject".equals(name)) {
            ChangeData changeSet = e.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // The edited cell is located through the grid's focus row, which the checkbox edit is
            // expected to have set.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            if (Convert.toBool(newValue, false)) {
                // 设置未填写驳回意见的，填入默认意见
                String rejectOpinion = (String) this.getModel().getValue("rejectopinion", focusRow);
                if (StringUtils.isEmpty(rejectOpinion)) {
                    this.getModel().setValue("rejectopinion", ResManager.loadKDString("驳回", "ApproveOperationConfirmPlugin_1", "epm-eb-formplugin"),
                            focusRow);
                }
            }
        }
    }

    /**
     * Returns an error text, or null when the switch is allowed. Approve is always allowed. Every
     * reject alternative needs exactly one related approval bill unless the dialog is in
     * local-approve mode; for example, two related bills yield the multiple-bills message.
     */
    private String validateSwitchItem(Object selected) {
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex((String) selected);
        if ((selected == null) || (decision == null)) {
            return ResManager.loadKDString("选择了错误的决策项类型，请检查。",
                    "ApproveOperationConfirmPlugin_3", "epm-eb-formplugin");
        }
        if (ApproveDecisionEnum.APPROVE == decision) {
            return null;
        }

        // 本地审核不限制单据数量
        if (!this.isLocalApprove()) {
            // Counting the rows that actually exist in eb_approvebill means ids with no bill
            // behind them are not counted.
            DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id",
                    new QFilter[] { new QFilter("id", "in", this.getRelateApproveBills()) });
            if (approveBills.size() != 1) {
                return ResManager.loadKDString("不支持多张单据驳回",
                        "ApproveOperationConfirmPlugin_4", "epm-eb-formplugin");
            }
        }
        return null;
    }

    /**
     * Parses the relateApproveBills JSON list on first use. If the parameter is missing, the field
     * stays null and every call reads the parameters again.
     */
    private List<Long> getRelateApproveBills() {
        if (relateApproveBills == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object relateApproveBillsJson = customParams.get("relateApproveBills");
            if (relateApproveBillsJson != null) {
                relateApproveBills = ( List<Long>)SerializationUtils.fromJsonString(relateApproveBillsJson.toString(), ArrayList.class);
            }
        }
        return relateApproveBills;
    }


    /**
     * Rebuilds the page for an alternative: the approve branch embeds the pass page, while reject
     * branches fill the entry, the reject node and the grid layout. The visibility rules then
     * apply in a fixed order: global hidden keys, then keys re-shown from other alternatives, then
     * keys hidden for this one. A key in both the global list and the re-shown list therefore ends
     * visible.
     */
    private void alternativeChange(Object selected) {
        String select = selected.toString();
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(select);
        if (ApproveDecisionEnum.APPROVE == decision) {
            showApproveInnerPage();
        } else {
            // Batch setting depends only on BG007, so the same flag drives both the button and the
            // choice of grid.
            Boolean isBatchSetVisible = isRejectOpinion();
            loadRejectEntity(isBatchSetVisible);
            if (this.isFromAuditPage()) {
                // On the audit page, the node and opinion were already chosen there and arrive as
                // parameters. They replace what loadRejectNodes would compute.
                String rejectNode = (String) this.getView().getFormShowParameter().getCustomParam("rejectNode");
                String rejectOpinion = (String) this.getView().getFormShowParameter().getCustomParam("rejectOpinion");
                this.getModel().setValue("rejectnode", rejectNode);
                this.getModel().setValue("opinion", rejectOpinion);
            } else {
                loadRejectNodes();
            }
            setLabelView(select);
            setEntryView(isBatchSetVisible, decision);
        }

        List<String> invisibleObjects = this.getInvisibleObjects();
        if (invisibleObjects.size() != 0) {
            this.getView().setVisible(false, invisibleObjects.toArray(new String[0]));
        }

        List<String> refVisibleObjects = getRefVisibleObjects(select);
        if (refVisibleObjects.size() != 0) {
            this.getView().setVisible(true, refVisibleObjects.toArray(new String[0]));
        }

        List<String> refInvisibleObjects = getRefInvisibleObjects(select);
        if (refInvisibleObjects.size() != 0) {
            this.getView().setVisible(false, refInvisibleObjects.toArray(new String[0]));
        }

        // Applied last among the column rules, so BG007 off hides mustreject even if a re-show
        // list named it.
        if (!this.isRejectOpinion()) {
            this.getView().setVisible(false, new String[] { "mustreject" });
        }

        setDefaultOpinion(ApproveDecisionEnum.APPROVE == decision);

        // The handler column is hidden for reject-to-task and shown for reject-on-report. Other
        // decisions leave it as the earlier rules set it.
        if (ApproveDecisionEnum.REJECT_TASK == decision) {
            this.getView().setVisible(false, new String[] { "handler" });
        } else if (ApproveDecisionEnum.REJECT_REPORT == decision) {
            this.getView().setVisible(true, new String[] { "handler" });
        }
    }

    /**
     * Reject-on-report always uses the selectable entryentity grid, because dealSingleReject reads
     * its selected rows. Other reject alternatives show that grid only when batch setting is
     * available; otherwise they show entryentity_withoutselect instead.
     */
    private void setEntryView(Boolean isBatchSetVisible, ApproveDecisionEnum decision) {
        if (ApproveDecisionEnum.REJECT_REPORT == decision) {
            this.getView().setVisible(isBatchSetVisible, new String[] { "btn_batchset" });
            this.getView().setVisible(true, new String[] { "entryentity" });
            this.getView().setVisible(false, new String[] { "entryentity_withoutselect" });
        } else {
            this.getView().setVisible(isBatchSetVisible, new String[] { "btn_batchset", "entryentity" });
            this.getView().setVisible(!isBatchSetVisible, new String[] { "entryentity_withoutselect" });
        }
    }

    private void setLabelView(String select) {
        Label label = (Label) this.getControl("labelap");
        String labelValue = ResManager.loadKDString("本次操作会驳回的报表如下：",
                "ApproveOperationConfirmPlugin_5", "epm-eb-formplugin");
        // Reject-on-report asks the user to mark rows; other reject alternatives list what will be
        // rejected.
        if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(select)) {
            labelValue = ResManager.loadKDString("请标记需要驳回的报表：",
                    "ApproveOperationConfirmPlugin_6", "epm-eb-formplugin");
        }
        label.setText(labelValue);
    }

    /**
     * On the first call, fills both entry grids with one row per report process, mapped to its
     * template id. Later calls keep the rows and only clear the must-reject flags and opinions, so
     * switching between reject alternatives never duplicates rows.
     */
    public void loadRejectEntity(Boolean isBatchSetVisible) {
        if (isNotFirstLoad("entryentity")) {
            clearRejectEntity();
            return;
        }
        List<Long> relateApproveBills = this.getRelateApproveBills();
        Map<Long, String> rejectStatusMap = new HashMap<>(16);
        Map<Long, Long> processInfo;
        // In local mode, no reject-status map is loaded, so every row gets an empty status and
        // handler.
        if (isLocalApprove()) {
            processInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(relateApproveBills);
        } else {
            Map<Long, ReportProcess> _processInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(relateApproveBills);
            processInfo = new HashMap<>(16);
            // Only the template id of each ReportProcess is kept, which gives both modes the same
            // process-to-template map.
            _processInfo.forEach((key, value) -> processInfo.put(key, value.getTemplateId()));
            rejectStatusMap = ApproveUtils.getInstance().getProcessRejectStatusByApprove(relateApproveBills);
        }
        Map<String, String> nextAuditorMap = new HashMap<>(16);
        Set<Long> rejectRptIds = new HashSet<>(16);
        // Collects the processes that have a recorded reject status, so that their approval bills
        // can be looked up next.
        for (Map.Entry<Long, Long> entry : processInfo.entrySet()) {
            String rejectInfo = rejectStatusMap.get(entry.getKey());
            if (StringUtils.isNotEmpty(rejectInfo)) {
                rejectRptIds.add(entry.getKey());
            }
        }
        Map<Long, String> rejectBillMap = new HashMap<>(16);
        if (!rejectRptIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", rejectRptIds);
            // Maps each rejected process to the approval bill recorded on its eb_reportprocess
            // row. Rows without a bill id are left out.
            DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,approvebill", qFilter.toArray());
            for (DynamicObject report : reportList) {
                Long reportId = report.getLong("id");
                Long approveBillId =  report.getLong("approvebill");
                if (IDUtils.isNotNull(approveBillId)) {
                    rejectBillMap.put(reportId, approveBillId.toString());
                }
            }
        }
        if (!rejectBillMap.isEmpty()) {
            List<String> rejectBillIds = new ArrayList<>(rejectBillMap.size());
            // The bill id strings become the keys passed to getNextAuditor, and nextAuditorMap is
            // looked up with the same strings.
            rejectBillMap.values().forEach(ids -> rejectBillIds.addAll(Collections.singleton(ids)));
            nextAuditorMap = ApproveUtils.getInstance().getNextAuditor(rejectBillIds);
        }

        for (Map.Entry<Long, Long> entry : processInfo.entrySet()) {
            // reportnumber receives the template id, and the companion grid repeats it under the
            // fields ending in 1.
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("reportprocess", entry.getKey(), newEntryRow);
            this.getModel().setValue("reportnumber", entry.getValue(), newEntryRow);
            String status = "";
            String handler = "";
            String rejectInfo = rejectStatusMap.get(entry.getKey());
            if (StringUtils.isNotEmpty(rejectInfo)) {
                // The status is the text before the first "#". Example: "2#x" for process 10, with
                // process 10 linked to bill 500, gives status "2" and handler
                // nextAuditorMap.get("500"). A bill missing from that map leaves the handler null.
                String[] rejectInfoArr = rejectInfo.split("#");
                status = rejectInfoArr[0];
                // 驳回状态为"2"时，填入驳回单的下一个审核人
                if ("2".equals(status)) {
                    String rejectBillId = rejectBillMap.get(entry.getKey());
                    if (StringUtils.isNotEmpty(rejectBillId)) {
                        handler = nextAuditorMap.get(rejectBillId);
                    }
                }
            }
            this.getModel().setValue("status", status, newEntryRow);
            this.getModel().setValue("handler", handler, newEntryRow);

            int newRow = this.getModel().createNewEntryRow("entryentity_withoutselect");
            this.getModel().setValue("reportprocess1", entry.getKey(), newRow);
            this.getModel().setValue("reportnumber1", entry.getValue(), newRow);
        }
    }

    /**
     * Writes only the cells that hold a value, resetting mustreject to false and rejectopinion to
     * empty.
     */
    public void clearRejectEntity() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if (mustReject) {
                this.getModel().setValue("mustreject", false, i);
            }
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if (StringUtils.isNotEmpty(rejectOpinion)) {
                this.getModel().setValue("rejectopinion", "", i);
            }
        }
    }

    /**
     * Builds the reject-node combo once. It uses the first related bill as the workflow business
     * key and the current user's task. With no task, no reject option or no nodes, the combo is
     * left empty.
     */
    public void loadRejectNodes() {
        if (isNotFirstLoad("rejectnode")) {
            return;
        }
        Long relateApproveBill = this.getRelateApproveBills().get(0);
        String businessKey = String.valueOf(relateApproveBill);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey,
                UserUtils.getUserId());

        if (taskId == null || taskId == 0) {
            return;
        }
        String rejectOptionNumber = WorkFlowUtil.getRejectOptionNumber(taskId);
        if (StringUtils.isEmpty(rejectOptionNumber)) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>(16);
        List<String> nodeIds = new ArrayList<>(16);
        String firstNodeId = getRejectNodes(taskId, rejectOptionNumber, nodeIds, businessKey,
                comboItems);

        ComboEdit nodeCombo = (ComboEdit) this.getControl("rejectnode");
        nodeCombo.setComboItems(comboItems);

        if (!comboItems.isEmpty()) {
            // The default value is the first combo item, in the "nodeId#userIds" format
            // getRejectNodes uses for the item values.
            this.getModel().setValue("rejectnode", comboItems.get(0).getValue());
        }
    }

    /**
     * Builds one combo item per reject-target node that has non-waiting approval records, in the
     * order WorkFlowUtil lists the nodes. Each item's value is nodeId#userIds, with ids joined by
     * "_". Example: node N with users 11 and 12 becomes "N#11_12". It returns the user part of the
     * first item, or null when there are no reject nodes or no matching records; the combo items
     * come back through the list argument.
     */
    private String getRejectNodes(Long taskId, String rejectOptionNumber, List<String> nodeIds,
            String businessKey, List<ComboItem> comboItems) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                getRelateApproveBills().get(0), "eb_approvebill");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject,
                "submit");

        Map<String, WFFlowElement> elementMap;
        if (elements == null) {
            elementMap = new HashMap<>(16);
        } else {
            // Indexes the submit-process elements by id, so that each node can later be checked
            // for being a user task. On a duplicate id, the later element wins.
            elementMap = elements.stream()
                    .collect(Collectors.toMap(WFBaseElement::getId, e -> e,
                            (n1, n2) -> n2));
        }

        List<WFRejectNodesModel> rejectNodes = WorkFlowUtil.getRejectNodes(taskId,
                rejectOptionNumber);
        if (rejectNodes.size() == 0) {
            return null;
        }

        nodeIds.addAll(rejectNodes.stream().map(WFRejectNodesModel::getItemId)
                .collect(Collectors.toList()));
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(
                businessKey);
        Map<String, List<BasedataPojo>> nodeDetailInfo = new HashMap<>(16);
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            // Groups still waiting have not acted, so their users are not offered as reject
            // targets.
            if ("wait".equals(groupDecisionType)) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children) {
                String activityId = child.getActivityId();
                if (nodeIds.contains(activityId)) {
                    String activityName = child.getActivityName();
                    // Users are grouped per activity. isNotContain skips null user ids and
                    // repeats, so each user appears once per node.
                    List<BasedataPojo> baseDataPojos = nodeDetailInfo.computeIfAbsent(activityId,
                            k -> new ArrayList<>(16));
                    if (isNotContain(baseDataPojos, child.getUserId())) {
                        baseDataPojos.add(
                                new BasedataPojo(child.getUserId(),
                                        activityName.substring(0, activityName.length() - 1),
                                        child.getAssignee()));
                    }
                }
            }
        }
        if (nodeDetailInfo.size() == 0) {
            return null;
        }

        String firstNodeId = "";
        for (String nodeId : nodeIds) {
            ComboItem item = new ComboItem();
            List<BasedataPojo> baseDataPojos = nodeDetailInfo.get(nodeId);
            if (baseDataPojos == null || baseDataPojos.size() == 0) {
                continue;
            }

            String nodeName = "";
            List<String> showNames = new ArrayList<>(16);
            List<String> userIds = new ArrayList<>(16);
            WFFlowElement wfFlowElement = elementMap.get(nodeId);
            boolean isSubmitTask = isSubmitTask(wfFlowElement);
            for (BasedataPojo baseDataPojo : baseDataPojos) {
                // Only nodes whose element is a UserTask add the getNumber values of their users
                // to the caption, joined with "、".
                if (isSubmitTask) {
                    showNames.add(baseDataPojo.getNumber());
                }
                userIds.add(String.valueOf(baseDataPojo.getId()));
                // The caption uses the name from the last user in the list for this node.
                nodeName = baseDataPojo.getName();
            }
            String showNameStr = String.join("、", showNames);
            if (StringUtils.isNotEmpty(showNameStr)) {
                nodeName = nodeName + "-" + showNameStr;
            }
            item.setCaption(new LocaleString(nodeName));
            String nodeUserId = String.join("_", userIds);
            item.setValue(nodeId + "#" + nodeUserId);
            comboItems.add(item);

            // firstNodeId holds the user part of the first node that gets a combo item.
            if (StringUtils.isEmpty(firstNodeId)) {
                firstNodeId = nodeUserId;
            }
        }
        return firstNodeId;
    }

    /**
     * True only for a WFUserTask whose type equals "UserTask" ignoring case. A null or non-task
     * element gives false.
     */
    private boolean isSubmitTask(WFFlowElement wfFlowElement) {
        boolean isSubmitTask = false;
        if (wfFlowElement instanceof WFUserTask) {
            WFUserTask wfUserTask = (WFUserTask) wfFlowElement;
            String type = wfUserTask.getType();
            if ("UserTask".equalsIgnoreCase(type)) {
                isSubmitTask = true;
            }
        }
        return isSubmitTask;
    }

    /**
     * Returns false for a null id as well as for an id already listed, so records without a user
     * add nothing.
     */
    private boolean isNotContain(List<BasedataPojo> baseDataPojos, Long userId) {
        if (userId == null) {
            return false;
        }
        for (BasedataPojo baseDataPojo : baseDataPojos) {
            if (userId.equals(baseDataPojo.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Long getModelId() {
        // The model id parameter is converted once and cached. isRejectOpinion and
        // isRejectOnReport read model parameters with it.
        if (modelId == null) {
            Object modelIdStr = this.getView().getFormShowParameter().getCustomParam("modelId");
            modelId = ConvertUtils.toLong(modelIdStr);
        }
        return modelId;

    }

    /**
     * Returns false on the first call for a key and records the key in the page cache; every later
     * call returns true. The flag lives in the page cache, not a field, so it holds across
     * requests for this page.
     */
    private boolean isNotFirstLoad(String fieldKey) {
        String loadKey = this.getPageCache().get("firstLoad_" + fieldKey);
        if (StringUtils.isEmpty(loadKey)) {
            cacheFirstLoad(fieldKey);
            return false;
        }
        return true;
    }

    private void cacheFirstLoad(String fieldKey) {
        this.getPageCache().put("firstLoad_" + fieldKey, Boolean.TRUE.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_batchset".equals(key)) {
            openBatchSetPage();
            return;
        }

        // approveNotValidate fills these two lists, and dealReject later uses them to check and
        // update rejected bills.
        List<Long> inRejectApproveBills = new ArrayList<>(16);
        List<Long> processIds = new ArrayList<>(16);
        // The checks run in order and stop at the first failure: an empty opinion, a must-reject
        // row without an opinion, unfinished rejected reports, then a main central bill.
        // approveNotValidate fills the lists only if the first two checks pass.
        if (approveInfoNotValidate() || rejectInfoNotValidate(key) || approveNotValidate(key, inRejectApproveBills, processIds) || checkCentralAuditPass(key)) {
            return;
        }


        boolean needClose = false;
        if ("btn_confirm".equals(key)) {
            String alternative = (String) this.getValue("alternative", null);
            ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
            // From the audit page, reject-to-task makes no workflow call here. It stores the entry
            // data in the grandparent page cache, which setSavedData reads on reopen, and returns
            // success to the parent.
            if (isFromAuditPage() && ApproveDecisionEnum.REJECT_TASK == decision) {
                Map<String, String> retData = new HashMap<>(16);
                collectRejectEntityData(retData);
                this.getView().getParentView().getParentView().getPageCache().putBigObject("saveRejectInfo", SerializationUtils.toJsonString(retData));
                Map<String, Object> returnData = new HashMap<>(2);
                returnData.put("result", "success");
                returnData.put("approveDecision", decision.getIndex());
                this.getView().returnDataToParent(returnData);
                needClose = true;
            } else {
                boolean success;
                if (this.isLocalApprove()) {
                    // Local approval runs in its own transaction. A false result or any exception
                    // marks it for rollback, so earlier writes in dealLocalApprove are undone. The
                    // exception is logged and replaced by a localized business error.
                    try (TXHandle tx = TX.requiresNew("localApprove")) {
                        try {
                            success = dealLocalApprove();
                            if (!success) {
                                tx.markRollback();
                            }
                        } catch (Exception ex) {
                            tx.markRollback();
                            log.error(ex);
                            throw new KDBizException(ResManager.loadKDString("本地审核存在问题，请联系管理员。",
                                    "ApproveOperationConfirmPlugin_28", "epm-eb-formplugin"));
                        }
                    }
                } else if (ApproveDecisionEnum.APPROVE == decision) {
                    // Workflow tasks are agreed first, and only then are reject statuses and read
                    // records updated.
                    dealAuditPass();
                    batchUpdateStatus();
                    success = true;
                } else {
                    success = dealReject(inRejectApproveBills, processIds);
                }

                if (success) {
                    Map<String, Object> returnData = new HashMap<>(2);
                    returnData.put("result", "success");
                    returnData.put("approveDecision", decision.getIndex());
                    this.getView().returnDataToParent(returnData);
                    needClose = true;
                }
            }
        } else if ("btn_reject".equals(key)) {
            // The reject button always takes the workflow reject path, whatever the alternative,
            // and returns a fixed marker string instead of a map.
            if (dealReject(inRejectApproveBills, processIds)) {
                this.getView().returnDataToParent("rejectAndClosePage");
                needClose = true;
            }
        }

        // The dialog closes only on success. Failed paths have already shown a tip and stay open.
        if (needClose) {
            this.getView().close();
        }
    }

    // 更新驳回单状态，移除单据打开记录
    private void batchUpdateStatus() {
        // Bills at a join-audit node are left out. getInRejectApproveBills fills processIds with
        // the processes of the rejected bills it returns, and the report processes of those bills
        // are added before their status is updated.
        List<Long> relateApproveBills = this.getRelateApproveBills();
        // 跳过 isJoinAuditNode 为真的单据
        List<Long> toUpdateBills = new ArrayList<>(16);
        for (Long relateApproveBill : relateApproveBills) {
            boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(relateApproveBill);
            if (joinAuditNode) {
                continue;
            }
            toUpdateBills.add(relateApproveBill);
        }

        List<Long> processIds = new ArrayList<>(16);
        List<Long> inRejectApproveBills = ApproveUtils.getInstance().getInRejectApproveBills(toUpdateBills, processIds);
        if (inRejectApproveBills.size() != 0) {
            processIds.addAll(ApproveUtils.getInstance().getApproveRefReportProcessIds(inRejectApproveBills));
        }

        ApproveUtils.getInstance().updateRejectBillStatus(inRejectApproveBills, processIds);
        if (toUpdateBills.size() != 0) {
            ApproveUtils.getInstance().deleteApproveBillReadRecord(toUpdateBills);
        }
    }

    /**
     * Returns true, after a tip, when the opinion is empty. If the opinion panel is hidden for the
     * current alternative, the opinion cannot be entered, so it is not required.
     */
    private boolean approveInfoNotValidate() {
        String alternative = (String) this.getValue("alternative", null);
        List<String> refInvisibleObjects = this.getRefInvisibleObjects(alternative);
        if (refInvisibleObjects.contains("opinionpanel")) {
            return false;
        }
        // 审批意见不能为空
        Object opinion = this.getValue("opinion", null);
        if ((opinion == null) || StringUtils.isEmpty(opinion.toString())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("审批失败，审批意见不能为空",
                    "ApproveOperationConfirmPlugin_7", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    private void openBatchSetPage() {
        ApproveOptimization.getInstance().openBatchSetPage(this.getView(), this.getPluginName(),
                getInvisibleKeys(), getModelId(), "entryentity");
    }

    /**
     * Lists the columns the batch page should hide as JSON. Example: REJECT_TASK gives
     * ["submitdesc"], while REJECT_LOCAL or REJECT_REPORT gives ["mustreject","submitdesc"].
     */
    private String getInvisibleKeys() {
        List<String> invisibleKeys = new ArrayList<>(16);
        String alternative = (String) this.getValue("alternative", null);
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
        if (ApproveDecisionEnum.REJECT_LOCAL == decision) {
            invisibleKeys.add("mustreject");
        } else if (ApproveDecisionEnum.REJECT_REPORT == decision) {
            invisibleKeys.add("mustreject");
        }
        invisibleKeys.add("submitdesc");
        return SerializationUtils.toJsonString(invisibleKeys);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (!"batchSet".equals(actionId)) {
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        // The returned JSON map is applied to each selected row. The key opinion goes to the
        // rejectopinion column, and every other key is written as a boolean column.
        Map<String, String> retData = (Map<String, String>) SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }

        // This suppresses propertyChanged while the batch values are written, and removeCache
        // restores normal handling afterwards.
        this.putCache("ignorePropertyChange", true);
        for (int row : rows) {
            retData.forEach((key, value) -> {
                if ("opinion".equals(key)) {
                    getModel().setValue("rejectopinion", value, row);
                } else {
                    getModel().setValue(key, Convert.toBool(value, false), row);
                }
            });
        }
        this.removeCache("ignorePropertyChange");
    }

    /**
     * Returns true, after listing the offending rows, when any must-reject row has no opinion.
     * Rows are numbered from 1: empty flagged rows 0 and 2 appear as "1、3". Only confirm with
     * approve skips the check.
     */
    private boolean rejectInfoNotValidate(String key) {
        String alternative = (String) this.getValue("alternative", null);
        if ("btn_confirm".equals(key) && ApproveDecisionEnum.APPROVE.getIndex().equals(alternative)) {
            return false;
        }
        List<String> errRows = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if (mustReject) {
                String rejectOpinion = dynamicObject.getString("rejectopinion");
                if (StringUtils.isEmpty(rejectOpinion)) {
                    errRows.add(String.valueOf(i + 1));
                }
            }
        }
        if (errRows.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("驳回失败，第%s行需要填入驳回意见",
                    "ApproveOperationConfirmPlugin_8", "epm-eb-formplugin", String.join("、", errRows)));
            return true;
        }
        return false;
    }

    /**
     * Returns true when the selected bills still have unfinished rejected reports. It also fills
     * both output lists for dealReject. The audit-page reject-to-task confirm returns at once and
     * leaves the lists empty.
     */
    private boolean approveNotValidate(String clickKey, List<Long> inRejectApproveBills, List<Long> processIds) {
        String alternative = (String) this.getValue("alternative", null);
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
        if ("btn_confirm".equals(clickKey) && isFromAuditPage() && ApproveDecisionEnum.REJECT_TASK == decision) {
            return false;
        }

        // 当前提交的审批单是否存在被退回的报表
        ApproveUtils instance = ApproveUtils.getInstance();
        inRejectApproveBills.addAll(instance.getInRejectApproveBills(this.getRelateApproveBills(), processIds));
        // This snapshot holds only the processes found directly, before those of rejected bills
        // are added. Approve checks this narrower set, while reject-to-task checks the full list.
        List<Long> _processIds = new ArrayList<>(processIds);
        if (inRejectApproveBills.size() != 0) {
            // 加入被退回单据关联的报表
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }

        // 存在未处理完成的驳回报表时，不允许继续操作
        if (ApproveDecisionEnum.REJECT_TASK == decision || ApproveDecisionEnum.APPROVE == decision) {
            if (ApproveDecisionEnum.REJECT_TASK == decision) {
                _processIds = processIds;
            }
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(_processIds, this.getRelateApproveBills());
            if (notAllDealProcesses.size() != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("审核失败，当前单据存在如下未处理完成的驳回报表：\r\n%s",
                        "ApproveOperationConfirmPlugin_9", "epm-eb-formplugin", String.join("\r\n", notAllDealProcesses)));
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes the entry for the audit-page round trip: a map of true must-reject flags, a map
     * of non-empty opinions, both keyed by reportprocess id, and the list of every process id.
     * Empty maps are left out, so setSavedData skips them.
     */
    private void collectRejectEntityData(Map<String, String> retData) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        Map<Long, String> mustRejectMap = new HashMap<>(16);
        Map<Long, String> opinion = new HashMap<>(16);
        List<Long> relateProcessIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entity) {
            long reportProcess = dynamicObject.getLong("reportprocess");
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if (mustReject) {
                mustRejectMap.put(reportProcess, "true");
            }

            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if (StringUtils.isNotEmpty(rejectOpinion)) {
                opinion.put(reportProcess, rejectOpinion);
            }
            relateProcessIds.add(reportProcess);
        }
        if (mustRejectMap.size() != 0) {
            retData.put("mustreject", SerializationUtils.toJsonString(mustRejectMap));
        }
        if (opinion.size() != 0) {
            retData.put("rejectopinion", SerializationUtils.toJsonString(opinion));
        }
        retData.put("relateBills", SerializationUtils.toJsonString(relateProcessIds));
    }

    /**
     * This writes local approve or reject records, report status and reject opinions for the
     * related processes. It returns false, after showing a tip, when an upper organisation has
     * already submitted. click calls it inside a requiresNew transaction and rolls back on any
     * exception or a false result.
     */
    public boolean dealLocalApprove() {
        // 根据入参的报表id，得到每个id的信息
        String fields = "id, template.id as tempId, approvebill, approvebill.billno as billno, "
                + "entity, submitentity, approvebill.orgviewid as orgviewid";
        // Reads the relateApproveBills field directly, not through its getter, and uses those ids
        // as eb_reportprocess ids. The field must already be populated; for this caller, the
        // validators in click populate it through getRelateApproveBills.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields,
                new QFilter[] {new QFilter("id", "in", this.relateApproveBills)});

        List<Long> processIds = new ArrayList<>(16);
        List<Long> tempIds = new ArrayList<>(16);
        List<Long> approveBillIds = new ArrayList<>(16);
        List<Object[]> params = new ArrayList<>(16);

        // One id per process for the decision records. Each process adds exactly one row in the
        // loop below, so params.size() before the add is that row's index into pkIds.
        long[] pkIds = DB.genGlobalLongIds(processes.size());
        String opinion = (String) this.getValue("opinion", null);
        String alternative = (String) this.getValue("alternative", null);
        // Only REJECT_LOCAL counts as a reject. Any other alternative is written as a local
        // approve record and completes the reports.
        boolean isReject = ApproveDecisionEnum.REJECT_LOCAL.getIndex().equals(alternative);
        String type = isReject ? LocalRecordTypeEnum.REJECT.getIndex() : LocalRecordTypeEnum.APPROVE.getIndex();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        Long userId = UserUtils.getUserId();
        String userMainJob = UserServiceHelper.getUserMainJob(userId);

        Map<Long, Long> approveProcessMap = new HashMap<>(16);
        Map<Long, String> processDetailMap = new HashMap<>(16);
        processes.forEach(e -> {
            long id = e.getLong("id");
            processIds.add(id);
            tempIds.add(e.getLong("tempId"));
            long approvebill = e.getLong("approvebill");
            approveBillIds.add(approvebill);

            params.add(new Object[] {pkIds[params.size()], id, type, opinion, timeStamp, userId, userMainJob,
                    e.getString("billno"), e.getLong("entity"), e.getLong("submitentity"),
                    e.getLong("orgviewid")});

            approveProcessMap.put(id, approvebill);
            // Packs the bill number and three ids as "billno!entity!submitentity!orgviewid", which
            // the second loop splits on "!".
            processDetailMap.put(id, e.getString("billno") + "!" + e.getLong("entity")
                    + "!" + e.getLong("submitentity")
                    + "!" + e.getLong("orgviewid"));
        });

        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(approveProcessMap.keySet());
        String _fields = "id, approveinfo, createrid.id as creater, createdate";
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", _fields,
                new QFilter[] {new QFilter("id", "in", approveProcessMap.values())});

        Map<Long, String> approveInfoMap = new HashMap<>(16);
        Map<Long, Pair<Long, Date>> approveUserMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>(16);
        bills.forEach(e -> {
            long id = e.getLong("id");
            approveInfoMap.put(id, e.getString("approveinfo"));
            approveUserMap.put(id, new Pair(e.getLong("creater"), e.getDate("createdate")));
            userIds.add(e.getLong("creater"));
        });
        Map<Long, String> userMainJobs = UserServiceHelper.getUserMainJob(userIds);

        // Two ids per process, one for the approval-description record and one for the
        // submit-description record, taken in order through ++index starting from -1.
        long[] pkids = DB.genGlobalLongIds(approveProcessMap.size() * 2);
        int index = -1;
        for (Map.Entry<Long, Long> entry : approveProcessMap.entrySet()) {
            Long processId = entry.getKey();
            Long approveBillId = entry.getValue();
            if (isReject) {
                // For a local reject, the first bill whose upper organisation has already
                // submitted stops the run before any record is saved.
                boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReportCanOperation(approveBillId, null, false);
                if (!canOperation) {
                    this.getView().showTipNotification(ResManager.loadKDString("上级组织已提交，不能驳回。",
                            "ApproveOperationConfirmPlugin_25", "epm-eb-formplugin"));
                    return false;
                }
            }

            // A bill with no eb_approvebill row gets creator 0 and the current time, so that its
            // records can still be built.
            Pair<Long, Date> pair = approveUserMap.getOrDefault(approveBillId, new Pair<>(0L, new Date()));

            String detailInfos = processDetailMap.getOrDefault(processId, "");
            // Missing parts become null ids. For example, a bare "B1" gives billNo "B1" and null
            // entity, submit entity and view.
            String[] split = detailInfos.split("!");
            String billNo = split[0];
            Long entityId = ConvertUtils.toLong(split.length >= 2 ? split[1] : null);
            Long submitEntityId = ConvertUtils.toLong(split.length >= 3 ? split[2] : null);
            Long viewId = ConvertUtils.toLong(split.length >= 4 ? split[3] : null);

            String mainJob = userMainJobs.getOrDefault(pair.p1, "");
            String approveDesc = approveDescMap.getOrDefault(processId, "");
            params.add(new Object[] {pkids[++index], processId, LocalRecordTypeEnum.APPROVE_DESC.getIndex(),
                    approveDesc, new Timestamp(pair.p2.getTime()), pair.p1, mainJob,
                    billNo, entityId, submitEntityId, viewId});
            String submitDesc = approveInfoMap.getOrDefault(approveBillId, "");
            params.add(new Object[] {pkids[++index], processId, LocalRecordTypeEnum.SUBMIT_DESC.getIndex(),
                    submitDesc, new Timestamp(pair.p2.getTime()), pair.p1, mainJob,
                    billNo, entityId, submitEntityId, viewId});
        }

        String reportStatus = BgTaskStateEnum.COMPLETED.getNumber();
        // A local reject sets the reports back to incomplete and writes an empty-or-entered reject
        // opinion per entry row. It also adds a local unsubmit history record to each bill.
        if (isReject) {
            reportStatus = BgTaskStateEnum.INCOMPLETE.getNumber();
            List<Object[]> opinion_params = new ArrayList<>(16);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // Ids are taken by opinion_params.size(), which grows by one per entry row, so each
            // row gets its own id.
            long[] _pkIds = DB.genGlobalLongIds(entity.size());
            for (DynamicObject dynamicObject : entity) {
                String rejectOpinion = dynamicObject.getString("rejectopinion");
                if (StringUtils.isEmpty(rejectOpinion)) {
                    rejectOpinion = "";
                }
                opinion_params.add(new Object[] {_pkIds[opinion_params.size()], dynamicObject.getLong("reportprocess"),
                        "0", rejectOpinion, "", "", "0", userId,
                        timeStamp, "0", "1", 0L});
            }
            if (opinion_params.size() != 0) {
                ApproveUtils.getInstance().saveRejectOpinion(opinion_params);
            }
            ApproveUtils.getInstance().addHistoryApproveRecord(new HashSet<>(approveBillIds),
                    "local_unsubmit", ResManager.getLocaleString("撤销",
                            "ApproveOperationConfirmPlugin_26", "epm-eb-formplugin"));
        }

        // 确认数据层级 ，不支持跨层级提交
        for (DynamicObject process : processes) {
            if (process.getLong("entity") != process.getLong("submitentity")) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "存在上级组织提交的单据，不允许审核",
                        "ApproveOperationConfirmPlugin_27", "epm-eb-formplugin"));
                return false;
            }
        }

        // 更新报表状态
        Set<Long> relProcessIds = ApproveUtils.getInstance().getProcessRefReportProcessInfoWithAllEntity(processIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ", new Object[] {reportStatus});
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn("fid", relProcessIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        ApproveUtils.getInstance().saveLocalApproveOpinion(params);

        // 驳回类型的单据一并审核
        Set<Long> rejectBillIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,splitbilltype", qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            String billType = approveBill.getString("splitbilltype");
            // Related bills of the reject split type are audited together with this operation.
            if (CentralBillType.Reject.getNumber().equals(billType)) {
                rejectBillIds.add(billId);
            }
        }
        RejectOnReportService.getInstance().auditSelfRejectBill(rejectBillIds);

        // 驳回时解锁维度成员，否则保存本地审核单据
        if (isReject) {
            ApproveBillServiceHelper.unLockDimMemForLocalApprove(new HashSet<>(approveBillIds));
        } else {
            ApproveBillServiceHelper.saveLocalApproveBill(new HashSet<>(approveBillIds));
        }

        // 删除审批单中对应模板的引用
        ApproveOptimization.getInstance().deleteTemplateInApproveBill(approveBillIds, tempIds);
        // 清除报表流程的数据实体缓存
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        return true;
    }

    /**
     * Rejects the first related bill through the workflow. Any rejected bill whose upper
     * organisation has submitted, or a parent entity already in approval, throws a business error.
     * Reject-on-report goes to dealSingleReject. Otherwise the node and opinion come from the
     * audit page parameters or from the form, the task is completed toward the node, and the
     * opinions are saved.
     */
    public boolean dealReject(Collection<Long> inRejectApproveBills, Collection<Long> processIds) {
        List<Long> relateApproveBills = this.getRelateApproveBills();
        Long relateApproveBill = relateApproveBills.get(0);
        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(relateApproveBill);
        for (Long inRejectApproveBill : inRejectApproveBills) {
            boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReportCanOperation(inRejectApproveBill, null, false);
            if (!canOperation) {
                throw new KDBizException(ResManager.loadKDString("上级组织已提交，不能驳回。",
                        "ApproveOperationConfirmPlugin_25", "epm-eb-formplugin"));
            }
        }

        if (billNo != null) {
            throw new KDBizException(ResManager.loadResFormat("存在上级组织提交的单据“%1”，不能驳回。",
                    "ApproveOperationConfirmPlugin_14", "epm-eb-formplugin", billNo));
        }
        Long userId = this.getUserId();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());

        String businessKey = String.valueOf(relateApproveBill);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey,
                userId);
        String nodeId;
        String opinion;

        // 如果是单个单据驳回到指定报表
        String alternative = (String) this.getValue("alternative", null);
        if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(alternative)) {
            return dealSingleReject(taskId, relateApproveBill);
        } else if (this.isFromAuditPage()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object decision = customParams.get("decision");
            if (decision == null || StringUtils.isEmpty(decision.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("获取审批决策失败，请返回审批页面驳回。",
                        "ApproveOperationConfirmPlugin_10", "epm-eb-formplugin"));
                return false;
            }
            // The decision's last "_and_" part is its type. For example, "x_and_reject" gives
            // "reject", while anything ending in "approve" is refused.
            String[] split = decision.toString().split("_and_");
            String auditType = split[split.length - 1];
            if ("approve".equals(auditType)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前审批决策非驳回，请调整后重试。",
                        "ApproveOperationConfirmPlugin_11", "epm-eb-formplugin"));
                return false;
            }

            Object rejectNode = customParams.get("rejectNode");
            if (rejectNode == null || StringUtils.isEmpty(rejectNode.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("获取驳回节点失败，请返回审批页面驳回。",
                        "ApproveOperationConfirmPlugin_12", "epm-eb-formplugin"));
                return false;
            }
            nodeId = rejectNode.toString();

            Object approveMessage = customParams.get("approveMessage");
            opinion = "";
            if (approveMessage != null) {
                Map<String, String> messageValue = (Map<String, String>)SerializationUtils.fromJsonString(approveMessage.toString(), HashMap.class);
                // The approval message is a language-keyed map, and only its zh_CN text becomes
                // the opinion. A missing key leaves the opinion null.
                opinion = messageValue.get(LanguageUtils.getLang(Lang.zh_CN).name());
            }
        } else {
            opinion = (String) this.getValue("opinion", null);
            nodeId = (String) this.getValue("rejectnode", null);
            if (StringUtils.isEmpty(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("驳回节点不允许为空",
                        "ApproveOperationConfirmPlugin_13", "epm-eb-formplugin"));
            }
        }

        // Node values use the nodeId#userIds combo format, so the part before "#" is the target
        // node.
        String rejectToNode = nodeId.split("#")[0];
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        Map<String, Object> variables = new HashMap<>(16);
        variables.put("nextNodeId", rejectToNode);
        variables.put("dynType", "dynReject");
        String rejectOptionNumber = WorkFlowUtil.getRejectOptionNumber(taskId);

        // The workflow task is completed before any opinion is saved, so a later failure leaves
        // the task already moved.
        WorkFlowUtil.completeTask(String.valueOf(relateApproveBill), curNodeId, userId,
                rejectOptionNumber, opinion, false, variables);

        // 按当前节点是否 isJoinAuditNode 决定驳回意见的保存方式
        boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(relateApproveBill, curNodeId);

        List<Object[]> params = new ArrayList<>(16);
        DynamicObjectCollection rejectEntity = this.getModel().getEntryEntity("entryentity");
        long[] pkIds = DB.genGlobalLongIds(rejectEntity.size());
        int index = 0;
        for (DynamicObject dynamicObject : rejectEntity) {
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if (StringUtils.isEmpty(rejectOpinion)) {
                rejectOpinion = "";
            }
            // Join-audit nodes save nine-field temporary opinions and skip the status, read-record
            // and reject-status updates. Other nodes save the full twelve-field rows.
            if (joinAuditNode) {
                params.add(new Object[] {pkIds[index++], dynamicObject.getLong("reportprocess"),
                        mustReject ? "1" : "0", rejectOpinion, curNodeId, nodeId, userId,
                        timeStamp, relateApproveBill});
            } else {
                params.add(new Object[] {pkIds[index++], dynamicObject.getLong("reportprocess"),
                        mustReject ? "1" : "0", rejectOpinion, curNodeId, nodeId, "0", userId,
                        timeStamp, "0", "1", relateApproveBill});
            }
        }

        if (joinAuditNode) {
            if (params.size() != 0) {
                ApproveUtils.getInstance().saveTmpRejectOpinion(params);
            }
        } else {
            // 更新被退回报表的状态
            ApproveUtils.getInstance().updateRejectBillStatus(inRejectApproveBills, processIds);

            // 保存驳回意见
            if (params.size() != 0) {
                ApproveUtils.getInstance().saveRejectOpinion(params);
            }
            // 删除已打开的单据
            ApproveUtils.getInstance().deleteApproveBillReadRecord(
                    this.getRelateApproveBills());
            // 保存审批单驳回的情况
            ApproveUtils.getInstance().saveApproveBillRejectStatus(
                    Collections.singletonList(new Object[] {DB.genGlobalLongId(), relateApproveBill, "1",
                            0L, userId, timeStamp}));
        }
        return true;
    }

    /**
     * Rejects the selected reports of one bill to the chosen node: it saves opinion and
     * reject-status rows, then either resets report status (a reject to the submit node) or
     * creates a reject bill (new workflow). It then messages the node's users. Each failed
     * precondition shows a tip and returns false before anything is written.
     */
    public boolean dealSingleReject(Long taskId, Long relateApproveBill) {
        Long userId = this.getUserId();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        String businessKey = String.valueOf(relateApproveBill);

        String nodeId = (String) this.getValue("rejectnode", null);
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("驳回节点不允许为空",
                    "ApproveOperationConfirmPlugin_15", "epm-eb-formplugin"));
            return false;
        }
        List<Object[]> params_opinion = new ArrayList<>(16);
        List<Object[]> params_status = new ArrayList<>(16);
        Map<String, String> templateOpinions = new HashMap<>(16);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // 获取选中的驳回报表
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要驳回的报表",
                    "ApproveOperationConfirmPlugin_16", "epm-eb-formplugin"));
            return false;
        }

        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);

        // Each selected row uses two ids in turn, the first for its opinion and the second for its
        // status row. For example, three rows take six ids, pkIds[0] to pkIds[5].
        long[] pkIds = DB.genGlobalLongIds(selectedRows.length * 2);

        int index = -1;
        Set<Long> reportProcessIds = new HashSet<>(16);
        for (int selectedRow : selectedRows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(
                    "entryentity", selectedRow);
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            long reportProcess = dynamicObject.getLong("reportprocess");
            reportProcessIds.add(reportProcess);
            params_opinion.add(
                    new Object[] {
                            pkIds[++index],
                            reportProcess,
                            "0", rejectOpinion, curNodeId, nodeId, "0", userId, timeStamp, "0", "1",
                            relateApproveBill});

            params_status.add(new Object[] {pkIds[++index], relateApproveBill, "1", reportProcess, userId, timeStamp});
            // Opinions are keyed by template name for the message, so two rows of the same
            // template name keep only the last opinion.
            templateOpinions.put(dynamicObject.getString("reportnumber.name"), rejectOpinion);
        }

        // 选中的报表存在未处理完成的驳回时，不允许驳回
        Set<String> notAllDealProcesses = ApproveUtils.getInstance()
                .getNotAllDealProcesses(reportProcessIds, this.getRelateApproveBills());
        if (notAllDealProcesses.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("驳回失败，以下报表已被驳回且未处理完成：\r\n%s",
                    "ApproveOperationConfirmPlugin_24", "epm-eb-formplugin",
                    String.join("\r\n", notAllDealProcesses)));
            return false;
        }

        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        String submitNodeId = ApproveUtils.getInstance().getSubmitNodeId(allApprovalRecord);
        if (StringUtils.isEmpty(submitNodeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取提交节点信息失败",
                            "ApproveOperationConfirmPlugin_17", "epm-eb-formplugin"));
            return false;
        }

        QFilter qFilter = new QFilter("id", "=",
                relateApproveBill);
        String field = "eborgid.name as entity, dim_period.name as period, dim_version.name as version, dim_datatype.name as datatype";
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill",
                field, new QFilter[] {qFilter});
        if (approveBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取单据信息失败，请检查",
                    "ApproveOperationConfirmPlugin_18", "epm-eb-formplugin"));
            return false;
        }

        String[] split = nodeId.split("#");
        // Without the "#userIds" part there is no one to notify, so the reject is refused before
        // saving.
        if (split.length < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("获取驳回人信息失败，请检查",
                    "ApproveOperationConfirmPlugin_19", "epm-eb-formplugin"));
            return false;
        }

        // 新增驳回意见、保存驳回表状态
        ApproveUtils.getInstance().saveRejectOpinion(params_opinion);
        ApproveUtils.getInstance().saveApproveBillRejectStatus(params_status);

        // 驳回到提交节点时，直接更新报表状态
        String rejectToNode = split[0];
        // A reject to the submit node resets the selected reports, together with their passive
        // reports from getSrcBillRptIds, to incomplete. The data-entity cache is then cleared so
        // that reads see the new status.
        if (submitNodeId.equals(rejectToNode)) {
            Map<Long, Set<Long>> billRptMap = RejectOnReportService.getInstance().getSrcBillRptIds(Collections.singleton(relateApproveBill), reportProcessIds);
            if (CollectionUtils.isNotEmpty(billRptMap)) {
                Set<Long> passiveRptIds = billRptMap.get(relateApproveBill);
                reportProcessIds.addAll(passiveRptIds);
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ",
                    new Object[] {BgTaskStateEnum.INCOMPLETE.getNumber()});
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", reportProcessIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        } else {
            // 匹配新工作流时，生成驳回单
            boolean isMatchNewWorkFlow = RejectOnReportService.getInstance().isMatchNewWorkFlow(getModelId());
            // When the submit node is not the target and the model does not match the new
            // workflow, no reject bill is created; only the opinions and status rows are kept.
            if (isMatchNewWorkFlow) {
                Set<Long> approveBillIds = new HashSet<>(1);
                approveBillIds.add(relateApproveBill);
                RejectOnReportService.getInstance().createRejectBill(approveBillIds, reportProcessIds, "audit");
            }
        }
        StringBuilder message = new StringBuilder();
        message.append(ResManager.loadResFormat("预算审核任务被%1驳回，请处理！",
                "ApproveOperationConfirmPlugin_20", "epm-eb-formplugin", UserUtils.getUserName()));
        message.append("\r\n");
        message.append(ResManager.loadResFormat("预算审核任务范围：%1-%2-%3-%4;",
                "ApproveOperationConfirmPlugin_21", "epm-eb-formplugin",
                approveBill.getString("entity"), approveBill.getString("period"),
                approveBill.getString("version"), approveBill.getString("datatype")));

        message.append("\n\r");

        List<String> templateNotifies = templateOpinions.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.toList());
        message.append(String.join("\n\r", templateNotifies));

        String userStr = split[1];
        // The user part is split on "_" into ids. Because the argument is a boxed Long, remove(0L)
        // is remove(Object): it drops the first entry equal to 0. Example: "11_0_12" gives [11, 0,
        // 12], then [11, 12].
        String[] userSplit = userStr.split("_");
        List<Long> senders = new ArrayList<>(16);
        for (String user : userSplit) {
            senders.add(ConvertUtils.toLong(user));
        }
        senders.remove(0L);
        // No message is sent when no recipient is left.
        if (senders.size() != 0) {
            MessageUtils.get().sendMessageWithSender("eb_approvebill",
                    ResManager.loadKDString("预算审批驳回", "ApproveOperationConfirmPlugin_22", "epm-eb-formplugin"),
                    message.toString(), senders, MessageUtils.MessageType.YUNZHIJIA, userId,
                    ResManager.loadKDString("预算审核", "ApproveOperationConfirmPlugin_23", "epm-eb-formplugin"));
        }
        return true;
    }

    /**
     * Agrees every related bill's task for the current user in one batch call with comma-joined
     * task ids, for example "7,9" for two bills. Bills without a task are logged and skipped.
     */
    private void dealAuditPass() {
        List<Long> relateApproveBills = this.getRelateApproveBills();
        String opinion = (String) this.getValue("opinion", null);

        List<String> taskIds = new ArrayList<>(16);
        for (Long relateApproveBill : relateApproveBills) {
            Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(relateApproveBill), this.getUserId());
            if (taskId == null) {
                log.info("ApproveOperationConfirmPlugin_cannot_find_task: " + relateApproveBill);
                continue;
            }
            taskIds.add(String.valueOf(taskId));
        }
        String operateMessage = WorkFlowUtil.batchAgreeTaskWithUserId(String.join(",", taskIds), new LocaleString(opinion), this.getUserId());
        log.info("ApproveOperationConfirmPlugin_audit_pass_message: " + operateMessage);
    }

    /**
     * On confirm, any related bill whose central type is Main blocks the operation. A tip appears
     * only for approve, reject-to-task and reject-on-report, but the method returns true for every
     * alternative. The reject button skips this check.
     */
    private boolean checkCentralAuditPass(String clickKey) {
        String alternative = (String) this.getValue("alternative", null);
        if ("btn_confirm".equals(clickKey)) {
            List<Long> billIds = this.getRelateApproveBills();
            DynamicObject[] approveBills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject approveBill : approveBills) {
                String billNo = approveBill.getString("billno");
                String centralBillType = approveBill.getString("centralbilltype");
                // 有未审核通过的子审批单，不允许审核与驳回
                if (CentralBillType.Main.getNumber().equals(centralBillType)) {
                    if (ApproveDecisionEnum.APPROVE.getIndex().equals(alternative)) {
                        this.getView().showTipNotification(
                                ResManager.loadResFormat("审批失败，当前单据“%1”存在未审核通过的子审批单",
                                        "", "epm-eb-formplugin", billNo));
                    } else if (ApproveDecisionEnum.REJECT_TASK.getIndex().equals(alternative)
                            || ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(alternative)) {
                        this.getView().showTipNotification(
                                ResManager.loadResFormat("驳回失败，当前单据“%1”存在未审核通过的子审批单",
                                        "", "epm-eb-formplugin", billNo));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Closing is cancelled while the notClose page cache flag is true. The supplier gives
        // false when the flag is absent.
        Boolean notClose = (Boolean) getCache("notClose", Boolean.class, () -> false);
        if (notClose) {
            evt.setCancel(true);
        }
    }
}
