/*
 * Drives the approval-bill edit form: it loads the bill, shows its report list, sets which buttons
 * are visible and carries out submission and workflow actions. After data loads, it caches the
 * model id and turns the stored Base64 dimension map into display text. After binding, it checks
 * that the bill still exists and builds the embedded report list. It then sets buttons by status
 * and, when opened from an audit page, changes the parent and grandparent layouts. Toolbar clicks
 * either forward operations to the report list view, whose page id is read from the page cache key
 * "tplReportPageId", or open workflow dialogs on the parent view. Submission runs through
 * beforeDoOperation checks and confirm callbacks that reinvoke submit, with the page cache
 * carrying state between them; afterDoOperation then refreshes the report list and records submit
 * data.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.taskcenter.plugin.ApprovalPageAddSignPlugin;
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Besides the click and F7 listener methods, most of the behaviour lives in the form lifecycle
 * overrides below, which the platform calls in order: preOpenForm, afterLoadData, afterBindData,
 * then the operation and callback events.
 */
public class ApproveBillEditPlugin extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener {

    protected static final String CON_CTL_DIMORG = "dim_entity";
    private static final String CON_CTL_DIMDATATYPE = "dim_datatype";
    private static final String CON_CTL_EBORG = "eborgid";
    /**
     * Bill field holding the Base64-serialized map of dimension key to ApproveTempPojo list;
     * fillDimensionRangAndValue reads it and setJsonCache writes the re-serialized map back.
     */
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";
    private static final String CON_CTL_CREATERID = "createrid";

    // 保存
    private static final String CON_CTL_BTNSAVE = "bnt_save";
    // 提交
    private static final String CON_CTL_BTNSUBMIT = "btn_submit";
    // 审核
    private static final String CON_CTL_BTNAUDIT = "btn_audit";
    // 撤销
    private static final String CON_CTL_BTNCANCEL = "btn_cancel";

    /**
     * Split container that afterBindData collapses at SPLITPANELAP and loadApproveParam hides
     * upward when the form is opened from the central list.
     */
    private static final String SPLITCONTAINERAP = "splitcontainerap";

    private static final String SPLITPANELAP = "splitpanelap";

    private static final String CON_NUMBER = "number";
    //影响关联维度的缓存KEY
    private static final String CON_CACHE_DATATYPE = "cachedatatype";
    /**
     * Page-cache key for the re-serialized dimension map; setJsonCache writes this key and the
     * dimension JSON field together.
     */
    private static final String CON_CACHE_RETURNDATA = "returnDataMessage";

    protected static final String CON_LANGEUAGE = "epm-eb-formplugin";

    //条目
    protected static final String ENTRYENTITY = "entryentity";

    /**
     * Model basedata field that getModelId falls back to when the page cache has no "modelid"
     * entry.
     */
    protected static final String CON_MODEL = "modelId";

    /**
     * Returns true for every bill; AbstractBasePlugin uses this flag for its model check.
     */
    @Override
    public boolean isCheckModel() {
        return true;
    }


    @Override
    public Long getModelId() {
        // The "modelid" cache entry is filled by setModelTempToPageChache in afterLoadData, so
        // during and after loading the cache is used; for example, a cached "1024" gives 1024L.
        // Before that, the id of the modelId field is used, and that fallback expects the field to
        // hold a value.
        String modelId = (String) this.getPageCache().get("modelid");
        if (modelId == null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(CON_MODEL);
            return model.getLong("id");
        }
        return Long.valueOf(modelId);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // The special handling applies only when the opening app is in the inherited wfApps set;
        // for other apps the form opens with the base settings.
        if (wfApps.contains(appId)) {
            Object from = e.getFormShowParameter().getCustomParam("from");
            // The "dimrangeselect" opening is the hidden round-trip that only runs submit, so it
            // gets neither the close callback nor the extra plugin.
            if ("dimrangeselect".equals(from)) {
                return;
            }
            // The close callback goes to the named plugin's closeApproveBill method only when
            // ApproveUtils reports that extension class exists; the extra plugin is added in both
            // cases.
            if (ApproveUtils.getInstance().isExtClassExist()) {
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack("kd.bos.ext.fi.eb.ApprovalPagePlugin", "closeApproveBill"));
            }
            e.getFormShowParameter().addCustPlugin("kd.epm.eb.formplugin.workflow.ApproveBillExtraPlugin");
        }
    }

    /**
     * 提交新开界面选择范围之后调用
     */
    private void submitBillByInvoke() {
        // Runs only for the "dimrangeselect" opening, and is called from afterBindData. The dirty
        // flag is cleared before submit is invoked, and the caller's "descInfo" custom parameter
        // is passed as an operation variable of the same name.
        try {
            getView().setVisible(false, "floatmenuap");
            getModel().setDataChanged(false);
            log.info("begin invokeOperation.");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("descInfo", (String) getView().getFormShowParameter().getCustomParam("descInfo"));
            getView().invokeOperation("submit", operateOption);
        } catch (Exception ex) {
            // On any failure, the parent's btnok and btncancel are enabled again so that the range
            // dialog stays usable. The cause is logged, and the user gets a localized
            // KDBizException instead of the raw exception.
            getView().getParentView().setEnable(true, "btnok", "btncancel");
            log.error("submit approvebill exception.");
            log.error(ex);
            throw new KDBizException(ResManager.loadKDString("提交单据发生异常，请联系管理员。", "AuditOp_01", "epm-eb-opplugin"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This check runs first: when the bill is no longer normal, the parent view has already
        // been closed and nothing else should be built.
        if (checkBillStatusAndClose()) {
            return;
        }

        Object from = getView().getFormShowParameter().getCustomParam("from");
        // The submit-only opening skips all layout work below; the hidden form just fires submit.
        if ("dimrangeselect".equals(from)) {
            submitBillByInvoke();
            return;
        }

        Object pkId = getPkId();
        List<Long> auditors = new ArrayList<>();
        String nodeName = "";
        // For a new bill without a pk, the approver list stays empty and the node name stays
        // blank. Otherwise both come from the workflow engine, with the pk used as the business
        // key.
        if (pkId != null) {
            auditors.addAll(getAuditorId(String.valueOf(pkId)));
            nodeName = ApproveCommon.getCurrentNodeName(String.valueOf(pkId));
        }

        //显示报表 设置审批
        ApproveBillShowRptBGM rptBGM = new ApproveBillShowRptBGM();
        String billstatus = String.valueOf(getModel().getValue("billstatus"));
        boolean fromAuditPage = isFromAuditPage();
        // The final argument is true here, while deleteHasSubmitReport passes false when it
        // redraws the same report view after removing reports.
        rptBGM.showTplReport(getView(), auditors, nodeName, billstatus, getPluginName(), fromAuditPage, true);
        SplitContainer splitcontainerap = getControl(SPLITCONTAINERAP);
        splitcontainerap.setCollapse(SPLITPANELAP, true);

        //界面按钮控制
        changeBtnStatus();
        //界面布局处理
        if (fromAuditPage) {
            // 审批界面，隐藏左侧审核人信息及按钮
            hideApprovePageLeftPanel();
            getView().getPageCache().put("isNewApprovePage", "true");
            getView().setVisible(false, "approveinfo");
        } else {
            getView().setVisible(false, "floatmenuap", "btn_approve", "btn_rejectonreport", "btn_reject");
            //控制提交审核中的报表操作菜单
            getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        }

        // Runs after the layout choices because it may reopen the shrunken approve panel state on
        // the parent and write keys into the parent's page cache.
        loadApproveParam(pkId);

        //控制关联审批类型,以及审批范围控制
        Long approveTypeId_old = (Long) getValue("approvaltype", "id");
        // A missing or zero approval type hides the approvaltypepanel. Any real type hides the
        // approvetypepanel and the bail-org info, so only one of the two panels is ever shown.
        if (approveTypeId_old == null || approveTypeId_old.longValue() == 0L) {
            getView().setVisible(false, "approvaltypepanel");
        } else {
            getView().setVisible(false, "approvetypepanel", "bailorginfo");
        }

        setBailOrgShowValue();

        String centralBillType = (String) this.getModel().getValue("centralbilltype");
        // flexpanelap23 stays visible only for central bills of type Child; main bills and bills
        // with no central type hide it.
        if (!CentralBillType.Child.getNumber().equals(centralBillType)) {
            getView().setVisible(false, "flexpanelap23");
        }

        // The export and version-contrast buttons are passed to
        // IBgTaskExecutePlugin.hideNoBgmdItem, which decides from the model id whether to hide
        // them.
        IBgTaskExecutePlugin.hideNoBgmdItem(this.getView(), this.getModelId(), Sets.newHashSet("btn_exportvc", "btn_versionconstrast"));
    }

    /**
     * 当从其它入口打开时，若当前审批单不是正常状态，[审核]、[查看]、[编辑]等入口均应友好关闭，提示用户
     *
     * @return true 审批单不是正常状态且已关闭上级界面，否则false
     */
    private boolean checkBillStatusAndClose() {
        // A bill with an empty id, such as a new one, counts as normal. An abnormal bill only
        // leads to closing when a parent view exists; without a parent the method returns false
        // and loading continues.
        Long _pkId = IDUtils.toLong(getModel().getValue("id"));
        if (!isEmpty(_pkId) && !ApproveBillHelper.isNormalBill(_pkId)) {
            // The tip goes to the grandparent because the parent itself is about to close; each
            // view change needs sendFormAction to reach the client.
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                IFormView pParentView = parentView.getParentView();
                if (pParentView != null) {
                    pParentView.showTipNotification(ResManager.loadKDString("审核单据内容已删除，请联系管理员。", "ApproveBillEditPlugin_10", "epm-eb-formplugin"));
                    // 推送提示到上上级界面
                    getView().sendFormAction(pParentView);
                }
                // 关闭上级界面
                parentView.close();
                // 推送上级界面的关闭动作
                getView().sendFormAction(parentView);
                return true;
            }
        }
        return false;
    }

    private Object getPkId() {
        // The form is assumed to be opened with a BillShowParameter; any other show parameter type
        // fails this cast.
        return ((BillShowParameter) getView().getFormShowParameter()).getPkId();
    }

    private void loadApproveParam(Object pkId) {
        // A null pk means the bill is unsaved, so there is no model id to look up and nothing is
        // written to the parent.
        if (pkId == null) {
            return;
        }
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "modelid", new QFilter[]{new QFilter("id", "=", ConvertUtils.toLong(pkId))});
        Long modelId = approveBill.getLong("modelid");
        IFormView parentView = getView().getParentView();
        if (isFromAuditPage()) {
            // Model parameter BG008 makes the parent's approve panel open in its floating, shrunk
            // form (float_flexpanelap shown, flexpanelap hidden). openApprovePanel reverses this
            // when the user asks for it.
            boolean isNeedShrink = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG008);
            if (isNeedShrink && parentView != null) {
                parentView.setVisible(Boolean.TRUE, "float_flexpanelap");
                parentView.setVisible(Boolean.FALSE, "flexpanelap");
                getView().sendFormAction(parentView);
                getPageCache().put("isNeedShrink", "true");
            }
        }
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        boolean isShowList = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG009);
        // The "isShowList" cache flag is set only when BG009 is on and the form was not opened
        // from the central list. From the central list, the upper split panel is hidden instead.
        if (isShowList && !fromCentralList) {
            getPageCache().put("isShowList", "true");
        }
        if (fromCentralList) {
            SplitContainer splitContainerAp = getControl(SPLITCONTAINERAP);
            splitContainerAp.hidePanel(SplitDirection.up, true);
        }
        // The bill pk and model id are published in the parent's page cache under
        // EPM_APPROVEBILL_KEY and EPM_MODEL_KEY, so that plugins on the parent page can read them.
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            if (pageCache != null) {
                pageCache.put("EPM_APPROVEBILL_KEY", pkId.toString());
                pageCache.put("EPM_MODEL_KEY", modelId.toString());
            }
        }

    }

    private void hideApprovePageLeftPanel() {
        // This goes two levels up (this form, its host, then the workflow page), so the form must
        // have a parent view here.
        IFormView parentView = getView().getParentView().getParentView();
        // Only a workflow page owns flexpanelap1; for other hosts the local floating menu is
        // hidden instead. The expandmenu click and beforeClosed undo this.
        if (isFromWFPage(parentView)) {
            // 隐藏左侧主区域
            parentView.setVisible(Boolean.FALSE, "flexpanelap1");
            // 刷新界面
            getView().sendFormAction(parentView);
        } else {
            // 隐藏悬浮按钮区域
            getView().setVisible(false, "floatmenuap");
        }
    }

    /**
     * A null view is not a workflow page. A ListView counts as one only when its bill form is not
     * eb_approvebill, which excludes the bill's own list. Any other view type counts as a workflow
     * page.
     */
    private boolean isFromWFPage(IFormView parentView) {
        if (parentView == null) {
            return false;
        }
        if (parentView instanceof ListView) {
            ListView view = (ListView) parentView;
            String billFormId = view.getBillFormId();
            return !"eb_approvebill".equals(billFormId);
        }
        return true;
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    private void setBailOrgShowValue() {
        String showValue = "-";
        DynamicObjectCollection bailOrg_entity = this.getModel().getEntryEntity("entryentity_bailorg");
        // Entry rows are joined with ";"; for example, orgs "East" and "West" give "East;West",
        // and an empty entry gives "-".
        List<String> bailOrgNames = bailOrg_entity.stream().map(e -> e.getString("bail_org.name")).collect(Collectors.toList());
        String _showValue = String.join(";", bailOrgNames);
        if (StringUtils.isNotEmpty(_showValue)) {
            showValue = _showValue;
        }
        this.getModel().setValue("bailorginfo", showValue);
        // The display value is set by code, so the dirty flag is reset to keep the form from
        // asking to save on close.
        this.getModel().setDataChanged(false);
    }

    /**
     * 控制按钮状态
     */
    private void changeBtnStatus() {
        // Status is read from the database, not the model, so after save or submit the buttons
        // follow the stored state. A bill that is not yet saved has no row, and the buttons are
        // left as they are.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[]{new QFilter("id", "=", getModel().getValue("id"))});
        if (dynamicObject == null) {
            log.info("changeBtnStatus approvebill is null.");
            return;
        }
        String billStatus = dynamicObject.getString("billstatus");
        // The model's status is cached separately under "billstatus" for other readers of the page
        // cache.
        this.getPageCache().put("billstatus", String.valueOf(getModel().getValue("billStatus")));
        // Status "A" or "C" shows submit only; "B" shows the cancel button; any other status hides
        // both, and shows approve (disabled) along with unapprove.
        if (StringUtils.equals("A", billStatus) || StringUtils.equals("C", billStatus)) {
            // 提交
            getView().setVisible(true, CON_CTL_BTNSUBMIT);
            getView().setVisible(false, CON_CTL_BTNCANCEL);
            getView().setVisible(false, "approve");
        } else if (StringUtils.equals("B", billStatus)) {
            // 撤销
            getView().setVisible(true, CON_CTL_BTNCANCEL);
            getView().setVisible(false, CON_CTL_BTNSUBMIT);
            Long userId = UserUtils.getUserId();
            String businessKey = String.valueOf(getPkId());
            List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(businessKey);
            // With status "B", approve is shown only when the current user is among the workflow
            // approvers for this bill's pk.
            getView().setVisible(auditors.contains(userId), "approve");
            getView().setVisible(false, "unapprove");
        } else {
            getView().setVisible(false, CON_CTL_BTNCANCEL, CON_CTL_BTNSUBMIT);
            getView().setVisible(true, "approve");
            getView().setEnable(false, "approve");
            getView().setVisible(true, "unapprove");
        }

        // In workflow apps, approve and cancel are always hidden after the status rules above,
        // because the workflow page offers its own actions.
        if (wfApps.contains(this.getBizAppId())) {
            getView().setVisible(false, "approve", CON_CTL_BTNCANCEL);
        }
    }

    /**
     * 用户相关信息填充
     */
    private void updataUserInfoShow() {
        IDataModel dataModel = getModel();

        // With no creator set, nothing changes; otherwise the avatar is fetched for that single
        // user id, and the handler field is set to the same id.
        DynamicObject user = (DynamicObject) dataModel.getValue(CON_CTL_CREATERID);
        Image pic = getControl("userpic");
        if (user != null) {
            Long userId = user.getLong("id");
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
            pic.setUrl(userPics.get(userId));
            dataModel.setValue("handler", Long.valueOf(user.getLong("id")));
            getView().updateView("userpic");
            getView().updateView("handler");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // The four toolbars and the version-contrast export button all route to itemClick below.
        addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap", "floatmenuap", "toolbarap1"});
        addItemClickListeners("btn_exportvc");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "expandmenu":
                // This undoes hideApprovePageLeftPanel: it shows the grandparent's left panel and
                // hides the floating menu that offered to expand it. Outside the audit page it
                // does nothing.
                if (isFromAuditPage()) {
                    IFormView parentView = getView().getParentView().getParentView();
                    if (parentView != null) {
                        // 显示左侧主区域
                        parentView.setVisible(Boolean.TRUE, "flexpanelap1");
                        // 刷新界面
                        getView().sendFormAction(parentView);
                    }
                    getView().setVisible(false, "floatmenuap");
                }
                break;

            case "btn_open":
                // These report actions are not handled here; they are forwarded as same-named
                // operations to the embedded report list view, and nothing happens if that view is
                // not cached.
                invokeChildPageView("open");
                break;

            case "btn_export":
                invokeChildPageView("export");
                break;

            case "btn_refresh":
                invokeChildPageView("refresh");
                // After a refresh, the stored bill status may have changed, so the buttons are
                // re-evaluated from the database.
                changeItemStatusByFormType();
                break;

            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                break;

            case "btn_reject":  // 驳回(按单据驳回)
                invokeChildPageView("reject");
                break;

            case "btn_rejectonreport": // 按表驳回
                invokeChildPageView("rejectonreport");
                break;

            case "approve":
                ApproveOptimization.getInstance().batchApprove(getView(), "", getPluginName(), getModelId(), true);
                break;

            case "unapprove":
                // Unapprove runs the bill's own "unaudit" operation on this form rather than on
                // the report list.
                getView().invokeOperation("unaudit");
                break;

            case "btn_circulation"://传阅
                showCirculationPage();
                break;

            case "btn_circulationrecord"://传阅记录
                showCirculationRecordPage();
                break;

            case "btn_approve":
                openApprovePanel();
                break;

            // 转审
            case "btn_transfer":
                showTransferPage();
                break;

            // 协办
            case "btn_coordinate":
            case "btn_coortransfer":
                showCoordinatePage();
                break;

            // 加签
            case "btn_allowaddsign":
                showAllowAddSignPage();
                break;
            case "btn_approveopinion":
                // The opinion needs exactly one selected report row in the embedded list; zero or
                // several rows show a tip and stop.
                IFormView tplReportView = getTplReportView();// 获得报表list界面
                if (tplReportView == null) {
                    return;
                }
                String formId = tplReportView.getEntityId();
                String entityKey, reportField;
                // The grid and the report id field depend on which list is embedded:
                // "bgm_rptpreparation" uses billlist_entity with process.id, and any other form
                // uses entryentity with reportprocess.id.
                if ("bgm_rptpreparation".equals(formId)) {//编制报表
                    entityKey = "billlist_entity";
                    reportField = "process.id";
                } else {//任务执行
                    entityKey = "entryentity";
                    reportField = "reportprocess.id";
                }

                EntryGrid control = (EntryGrid) tplReportView.getControl(entityKey);
                int[] selectRows = control.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ApproveOptimization_0", "epm-eb-formplugin"));
                    return;
                }
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个报表审核意见", "ApproveOptimization_1", "epm-eb-formplugin"));
                    return;
                }
                //当前选中行实体
                DynamicObject entryRowEntity = tplReportView.getModel().getEntryRowEntity(entityKey, selectRows[0]);

                Long reportId = entryRowEntity.getLong(reportField);
                // An empty report process id on the selected row means there is no report instance
                // to show opinions for.
                if (IDUtils.isEmptyLong(reportId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取报表实例失败", "ApproveOptimization_2", "epm-eb-formplugin"));
                    return;
                }
                ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), reportId, getModelId(), getPluginName());
                break;
            case "btn_exportvc":
                // The dimension view id is read from the page cache key "filterf7_entitymember"
                // and passed to the export helper together with this plugin and model.
                new VersionConstrastExportHelper("0", true, false, getDimViewIdFromCache("filterf7_entitymember")).exportBatch(this, getModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result acts. "submit" comes from the save-confirm prompt and "submitDelete"
        // from the already-submitted-reports prompt, both raised in beforeDoOperation.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String eventId = messageBoxClosedEvent.getCallBackId();
            switch (eventId) {
                case "submit":
                    submitAndClosePage(true);
                    break;
                case "submitDelete":
                    deleteHasSubmitReport();
                    break;
                default:
                    break;
            }

        }
    }

    private void deleteHasSubmitReport() {
        String hasSubmitReportProcessIds = this.getPageCache().get("hasSubmitReportProcessIds");
        // The id set was cached as Base64 by beforeDoOperation when the confirm was raised, so
        // this callback depends on that earlier step for the same page.
        Set<Long> reportProcessIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasSubmitReportProcessIds);

        // Removes those already-submitted report processes from this bill only, and then redraws
        // the report list so it no longer shows them.
        ApproveUtils.getInstance().deleteHasSubmitReport(reportProcessIds, Sets.newHashSet(getModel().getValue("id")));

        Object pkId = getPkId();
        List<Long> auditors = new ArrayList<>();
        String nodeName = "";
        if (pkId != null) {
            auditors.addAll(getAuditorId(String.valueOf(pkId)));
            nodeName = ApproveCommon.getCurrentNodeName(String.valueOf(pkId));
        }
        //显示报表 设置审批
        ApproveBillShowRptBGM rptBGM = new ApproveBillShowRptBGM();
        String billstatus = String.valueOf(getModel().getValue("billstatus"));
        boolean fromAuditPage = isFromAuditPage();
        rptBGM.showTplReport(getView(), auditors, nodeName, billstatus, getPluginName(), fromAuditPage, false);
    }

    private void submitAndClosePage(boolean needClose) {
        // Setting the flag to "false" makes the reinvoked submit skip the save confirm in
        // beforeDoOperation and go straight to the reject-report check.
        this.getPageCache().put("submitShowConfirm", "false");
        OperateOption operateOption = OperateOption.create();
        getView().invokeOperation("submit", operateOption);
    }

    private void invokeTplReportRefresh() {
        try {
            // 获得报表list界面
            final IFormView tplReportView = getTplReportView();
            if (tplReportView != null) {
                // The status is reread after the operation and written into the report view's show
                // parameter, and cacheFormShowParameter keeps it; the report view then sees the
                // new status.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[]{new QFilter("id", "=", getModel().getValue("id"))});
                tplReportView.getFormShowParameter().setCustomParam("billstatus", dynamicObject.getString("billstatus"));
                tplReportView.cacheFormShowParameter();
                String pluginName = null;
                String formId = tplReportView.getFormShowParameter().getFormId();
                // The refresh is sent straight to the list plugin that matches the embedded form
                // id. Forms other than the two known ones get only the status update.
                if ("bgm_rptpreparation".equals(formId)) {//编制报表
                    pluginName = "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin";
                } else if ("eb_executetask".equals(formId)) {//任务执行
                    pluginName = "kd.epm.eb.formplugin.task.BgTaskExecutePlugin";
                }
                if (StringUtils.isNotEmpty(pluginName)) {
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy) tplReportView.getService(FormViewPluginProxy.class);
                    IFormPlugin plugin = pluginProxy.getPlugin(pluginName);
                    if (plugin != null) {
                        // 触发【refresh】动作
                        plugin.itemClick(new ItemClickEvent(plugin, "refresh", ""));
                        // 刷新当前界面(报表画面)
                        getView().sendFormAction(tplReportView);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("提交单据后刷新报表发生异常，请联系管理员。", "AuditOp_02", "epm-eb-opplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only submit is checked here; every other operation passes through unchanged.
        if ("submit".equals(operateKey)) {

            Long approveId = ConvertUtils.toLong(getModel().getValue("id"));
            // The full bill is loaded from storage, because the checks below need its central
            // type, its billno and its entry rows.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(approveId, EntityMetadataCache.getDataEntityType("eb_approvebill"));

            // Child central bills skip the duplicate check. For other bills, a non-null pair means
            // some reports were already submitted elsewhere: p1 describes them for the prompt, and
            // p2 holds their process ids for deleteHasSubmitReport.
            if (!CentralBillType.Child.getNumber().equals(dynamicObject.getString("centralbilltype"))) {
                Pair<String, Set<Long>> pair = ApproveUtils.getInstance().validateApproveBillCanSubmit(Sets.newHashSet(approveId));
                if (pair != null) {
                    this.getView().showConfirm(ResManager.loadResFormat("当前选择审批单包含的%1，本次提交将不再重复提交，请知悉",
                            "ApproveBillListPlugin_42", "epm-eb-formplugin", pair.p1), MessageBoxOptions.YesNo, new ConfirmCallBackListener("submitDelete", this));
                    // Submit is cancelled while the user decides; a Yes answer only removes the
                    // reports and does not submit again.
                    args.setCancel(true);
                    this.getPageCache().put("hasSubmitReportProcessIds", SerializationUtils.serializeToBase64(pair.p2));
                    return;
                }
            }

            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // A bill with no entry rows has nothing left to submit and is rejected with its billno
            // in the tip.
            if (CollectionUtils.isEmpty(entryentity)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadResFormat("审批单%1中不存在未提交的报表，不允许提交",
                        "ApproveBillListPlugin_40", "epm-eb-formplugin", dynamicObject.getString("billno")));
                return;
            }

            Object from = getView().getFormShowParameter().getCustomParam("from");
            // In the hidden range round-trip, the parent buttons are enabled again and the Base64
            // OperateOption passed as custom param "op" is merged into this submit's options.
            if ("dimrangeselect".equals(from)) {
                getView().getParentView().setEnable(true, "btnok", "btncancel");
                getView().sendFormAction(getView().getParentView());
                Object op = getView().getFormShowParameter().getCustomParam("op");
                if (op != null) {
                    OperateOption operateOption = (OperateOption) SerializationUtils.deSerializeFromBase64(op.toString());
                    operate.getOption().merge(operateOption);
                }
            } else if (StringUtils.equals("C", String.valueOf(getModel().getValue("billstatus")))) {
                String submitShowConfirm = this.getPageCache().get("submitShowConfirm");
                // The first attempt cancels and shows the confirm. Because the flag is removed
                // only here and confirmCallBack sets it to "false", once it is set the prompt
                // stays suppressed for the rest of this page's life.
                if (!"false".equals(submitShowConfirm)) {
                    this.getPageCache().remove("submitShowConfirm");
                    args.setCancel(true);
                    this.getView().showConfirm(ResManager.loadKDString("请确认所有数据已保存。", "ApplyBgApplybillListPlugin_9", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit", this));
                } else {
                    ApproveUtils instance = ApproveUtils.getInstance();
                    Set<Long> processIds = new HashSet<>(16);
                    HashSet<Long> approveBillIds = Sets.newHashSet(approveId);
                    // Bills still in reject add the process ids of their related reports. If any
                    // of the collected processes are not fully handled, submit is cancelled and
                    // their names are listed one per line.
                    List<Long> inRejectApproveBills = instance.getInRejectApproveBills(approveBillIds, processIds);
                    if (inRejectApproveBills.size() != 0) {
                        processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
                    }
                    Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds, approveBillIds);
                    if (notAllDealProcesses.size() != 0) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表：\r\n%s", "", "", String.join("\r\n", notAllDealProcesses)));
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The branch is chosen by operation type rather than operate key, so any operation of type
        // save, submit, unsubmit or close clears the dirty flag.
        String opType = ((FormOperate) afterDoOperationEventArgs.getSource()).getType();
        if ("save".equalsIgnoreCase(opType) || "submit".equalsIgnoreCase(opType)
                || "unsubmit".equalsIgnoreCase(opType) || "close".equalsIgnoreCase(opType)) {
            getModel().setDataChanged(false);
            Object from = getView().getFormShowParameter().getCustomParam("from");
            if ("submit".equals(opType)) {
                // In normal use, the report list is refreshed and bail orgs are added for the
                // bills that succeeded. In the hidden range round-trip, the Base64 OperationResult
                // goes back to the parent as "submitResult" and this form closes.
                if (!"dimrangeselect".equals(from)) {
                    invokeTplReportRefresh();
                    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    if (operationResult != null && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
                        Set<Long> approveIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream().map(IDUtils::toLong).collect(Collectors.toSet());
                        ApproveBillSubmitHelper.getInstance().autoAddBailOrg(approveIds, getModelId());
                    }
                } else {
                    Map<String, Object> returnData = new HashMap<>(16);
                    returnData.put("submitResult", SerializationUtils.serializeToBase64(afterDoOperationEventArgs.getOperationResult()));
                    getView().returnDataToParent(returnData);
                    getView().close();
                }
                // For both submit paths, the successful bill ids then get their submit info and
                // audit type stored, and their reject bill status updated; this requires an
                // operation result.
                Set<Long> pkIds = Objects.requireNonNull(afterDoOperationEventArgs.getOperationResult()).getSuccessPkIds().stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
                ApproveUtils.getInstance().saveSubmitInfos(pkIds);
                ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
                Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(pkIds);
                ApproveUtils.getInstance().updateRejectBillStatus(pkIds, approveReportProcessIds);
            }
        } else if ("donothing".equalsIgnoreCase(opType)) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // Only the "app_optimize" donothing operation is dispatched, using its "epm_op"
            // variable. Other donothing keys return before the button refresh at the end.
            if (!"app_optimize".equals(operateKey)) {
                return;
            }
            Donothing operate = (Donothing) afterDoOperationEventArgs.getSource();
            OperateOption option = operate.getOption();
            String opKey = option.getVariableValue("epm_op");
            switch (opKey) {
                case "circulation"://传阅
                    showCirculationPage();
                    break;
                case "circulationrecord"://传阅记录
                    showCirculationRecordPage();
                    break;
                case "openapprovepanel":
                    openApprovePanel();
                    break;
                case "transfer":  // 转审
                    showTransferPage();
                    break;
                case "coordinate":// 协办
                case "coortransfer":
                    showCoordinatePage();
                    break;
                case "allowaddsign": // 加签
                    showAllowAddSignPage();
                    break;
                case "showCentralList"://回到中心审批列表
                    invokeParentOperation(opKey);
                    break;
                case "open":
                    // The "open" action forwards the EPM_OP_PARAM variable, with "" as its
                    // default, so the report list gets the parameter through OperateOptionPrivate.
                    invokeChildPageView(opKey, option.getVariableValue(CentralOptimization.EPM_OP_PARAM, ""));
                    break;
                default:
                    break;
            }
        }
        // Buttons are re-evaluated from the stored status after every handled operation.
        changeItemStatusByFormType();
    }

    private void showAllowAddSignPage() {
        // Throws when the bill still has unprocessed reject reports, so the dialog never opens in
        // that state.
        validateRejectReportsForBill();
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_addsignpage");
        // Both the task id and the process instance id come from the parent's page cache. The
        // dialog opens on the parent view, which must exist, and its close callback is bound by
        // plugin name to ApprovalPageAddSignPlugin.
        parameter.setCustomParam("taskid", getApproveTaskId());
        parameter.setCustomParam("processInstanceId", parentView.getPageCache().get("processInstanceId"));
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPageAddSignPlugin().getPluginName(), "showAddSignPageCallBack"));
        parameter.setHasRight(true);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parentView.showForm(parameter);
        getView().sendFormAction(parentView);
    }

    private void showCoordinatePage() {
        validateRejectReportsForBill();
        final String taskId = getApproveTaskId();
        // The task must still exist in wf_task and must not be suspended; otherwise a notification
        // is shown and no dialog opens.
        final boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "ApprovalPagePluginNew_18", "bos-wf-formplugin"));
        } else {
            final boolean isTaskSuspended = TaskUtils.isTaskSuspended(ConvertUtils.toLong(taskId));
            if (isTaskSuspended) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_26", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            } else {
                final IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                final HashMap<String, Object> customParams = new HashMap<>(16);
                customParams.put("taskid", ConvertUtils.toLong(taskId));
                final String taskCoordinate = (String) parentView.getPageCache().get("is_taskcoordinate");
                customParams.put("is_taskcoordinate", taskCoordinate);
                final FormShowParameter para = new FormShowParameter();
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setFormId("wf_taskcoordinate");
                // The "is_taskcoordinate" flag from the parent's cache decides between the caption
                // that combines coordinate and transfer and the coordinate-only caption; the same
                // flag is also passed to the dialog.
                if (Boolean.parseBoolean(taskCoordinate)) {
                    para.setCaption(String.format(ResManager.loadKDString("%1$s任务%2$s", "ApprovalPagePluginNew_23", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
                } else {
                    para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
                }
                para.setCustomParams(customParams);
                para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCoordinate"));
                para.setHasRight(true);
                customParams.put("isIgnoreLicense", Boolean.TRUE);
                parentView.showForm(para);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    private void showTransferPage() {
        validateRejectReportsForBill();
        final List<Long> taskIds = new ArrayList<>(16);
        // getApproveTaskId returns "0" when there is no parent; in that case the dialog is still
        // built but never shown, because showForm needs the parent view.
        taskIds.add(ConvertUtils.toLong(getApproveTaskId()));
        final FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertohandletask");
        parameter.setCaption(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin", WfConfigurationUtil.getTransferName()));
        parameter.setCustomParam("taskIds", taskIds);
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "tasktransfercallback"));

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        }
    }

    private void openApprovePanel() {
        // This reverses the BG008 shrink from loadApproveParam, swapping the floating panel for
        // the full approve panel on the parent. It does nothing outside the audit page.
        if (isFromAuditPage()) {
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }
            parentView.setVisible(Boolean.FALSE, "float_flexpanelap");
            parentView.setVisible(Boolean.TRUE, "flexpanelap");
            getView().sendFormAction(parentView);
        }
    }

    /**
     * The circulation log opens modally on this form's own view with no close callback, so it
     * needs no parent and no refresh afterwards.
     */
    private void showCirculationRecordPage() {
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculationlog");
        para.setCustomParam("taskid", ConvertUtils.toLong(getApproveTaskId()));
        para.setCaption(ResManager.loadKDString("传阅记录", "WorkflowTCDataPluginUtil_6", "bos-wf-formplugin"));
        this.getView().showForm(para);
    }

    private void showCirculationPage() {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", ConvertUtils.toLong(getApproveTaskId()));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", "bos-wf-formplugin", WfConfigurationUtil.getCirculationName()));
        para.setCustomParams(customParams);
        // The circulation dialog's close callback goes to ApprovalPagePluginNew's
        // showCirculationPage, and the dialog is shown on the parent only when one exists.
        para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCirculationPage"));
        para.setHasRight(true);
        para.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showForm(para);
            this.getView().sendFormAction(parentView);
        }
    }

    private void changeItemStatusByFormType() {
        changeBtnStatus();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The model id is cached first, because setDataTypeControlFilter, reached from
        // fillDataToPage, reads "modelid" from the page cache.
        setModelTempToPageChache("modelid");
        fillDataToPage(e);
        updataUserInfoShow();
        // All the values above were set by code, so the form starts out clean.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    /**
     * Works both ways: a filled field writes its id into the cache, and an empty field is restored
     * from the cache, which may itself be null.
     */
    private void setModelTempToPageChache(String strCtlKey) {
        if (getModel().getValue(strCtlKey) != null) {
            getPageCache().put(strCtlKey, ((DynamicObject) getModel().getValue(strCtlKey)).getString("id"));
        } else {
            getModel().setValue(strCtlKey, getPageCache().get(strCtlKey));
        }
    }

    private void setJsonCache(String strValue) {
        // The same Base64 string goes into the page cache and into the dimensionjson field, so
        // both stay in step.
        getPageCache().put(CON_CACHE_RETURNDATA, strValue);
        getModel().setValue(CON_CTL_DIMENSTIONJSON, strValue);
    }

    private void fillDataToPage(EventObject e) {
        // The event source is assumed to be a BillView opened with a BillShowParameter; the pk is
        // converted with IDUtils.toLong.
        Object pkid = ((BillShowParameter) ((BillView) e.getSource()).getFormShowParameter()).getPkId();
        getBillAndFilldimension(IDUtils.toLong(pkid));
    }

    private void getBillAndFilldimension(Long billId) {
        // Only the dimensionjson property is loaded; no bill row for the id means no dimension
        // text is filled.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_approvebill", CON_CTL_DIMENSTIONJSON, new QFilter[]{new QFilter("id", "=", billId)});
        if (doc != null) {
            fillDimensionRangAndValue(doc, CON_CTL_DIMENSTIONJSON);
        }
    }

    private void setDataTypeControlFilter(List<ApproveTempPojo> lstScope) {
        // A null or empty scope, or a model id that is not yet cached, leaves the data-type F7
        // unfiltered and the cache untouched.
        if (lstScope == null || lstScope.size() == 0) {
            return;
        }
        final String model = this.getPageCache().get("modelid");
        if (StringUtils.isEmpty(model)) {
            return;
        }
        // The member ids resolved from the scope become an "id in" filter on the dim_datatype F7,
        // so only those data types can be picked.
        final List<Long> idfilter = ApproveCommon.getListMemberFromScope(lstScope, 0L, Long.valueOf(model));
        final BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(ApproveBillEditPlugin.CON_CTL_DIMDATATYPE);
        basedataEdit.setQFilter(new QFilter("id", "in", idfilter));
        this.getPageCache().put(ApproveBillEditPlugin.CON_CACHE_DATATYPE, SerializationUtils.toJsonString(lstScope));
    }

    @SuppressWarnings("unchecked")
    private void fillDimensionRangAndValue(DynamicObject doc, String jsonField) {
        String text;
        String saveDimension = doc.getString(jsonField);
        // A null or blank value means no dimension ranges were saved, and the fields stay empty.
        if (saveDimension == null || saveDimension.trim().length() == 0) {
            return;
        }
        String dimensionText = SerializationUtils.deSerializeFromBase64(saveDimension).toString();
        // When the deserialized object's text contains "bcm", nothing is filled and nothing is
        // cached.
        if (dimensionText.contains("bcm")) {
            return;
        }
        Map<String, List<ApproveTempPojo>> dimMap = (Map<String, List<ApproveTempPojo>>) SerializationUtils.deSerializeFromBase64(saveDimension);
        String[] defaultDimesion = new String[dimMap.size()];
        int i = 0;
        for (Map.Entry<String, List<ApproveTempPojo>> dimKey : dimMap.entrySet()) {
            // Keys are lowercased with the default locale and must be listed in
            // ApproveCommon.Alldimsion; the lowercased key is also the field that receives the
            // text.
            String dim = dimKey.getKey().toLowerCase(Locale.getDefault());
            if (!ApproveCommon.Alldimsion.contains(dim)) {
                continue;
            }
            if (dim.equalsIgnoreCase("dim_datatype")) {
                // The data-type dimension gets no text; it turns into an F7 filter instead.
                setDataTypeControlFilter(dimKey.getValue());
                continue;
            }
            text = null;
            List<ApproveTempPojo> map = dimKey.getValue();
            // For custom dimension fields, the caption is taken from the first pojo's dimension
            // name, which assumes the list is not empty.
            if (dim.startsWith("dim_userdefind")) {  // 处理自定义维度(前端)
                TextEdit textEdit = (TextEdit) this.getControl(dim);
                textEdit.setCaption(new LocaleString(map.get(0).getDimensionName()));
            }
            for (ApproveTempPojo EBApproveTempPojo : map) {
                if (text == null) {
                    // Each pojo adds "<dimName>的<range name>", joined by commas; for example,
                    // pojos X and Y give "X的<range of X>,Y的<range of Y>", where each range name
                    // comes from RangeEnum for that pojo's scope.
                    text = ResManager.loadResFormat("%1的%2", "ApproveBillEditPlugin_9", "epm-eb-formplugin", EBApproveTempPojo.getDimName(), RangeEnum.getRangeByVal(EBApproveTempPojo.getScope()).getName());
                } else {
                    text = String.format("%1$s,%2$s", text, ResManager.loadResFormat("%1的%2", "ApproveBillEditPlugin_9", "epm-eb-formplugin", EBApproveTempPojo.getDimName(), RangeEnum.getRangeByVal(EBApproveTempPojo.getScope()).getName()));
                }
            }
            this.getModel().setValue(dim, text);
            defaultDimesion[i] = map.get(0).getDimensionId();
            ++i;
        }
        // The whole map is re-serialized, including keys skipped above, so the cached JSON holds
        // every saved dimension.
        setJsonCache(SerializationUtils.serializeToBase64(dimMap));
    }

    private List<Long> getAuditorId(String pkId) {
        List<Long> auditorsId = WorkflowServiceHelper.getApproverByBusinessKey(pkId);
        // A null or empty approver list is normalized to Collections.EMPTY_LIST, so callers can
        // addAll without a null check.
        if (auditorsId == null || auditorsId.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        return auditorsId;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When leaving the audit page, the grandparent's left panel hidden in afterBindData is
        // shown again, and "close" is returned to the parent.
        if (isFromAuditPage()) {
            IFormView parentView = getView().getParentView().getParentView();
            if (isFromWFPage(parentView)) {
                parentView.setVisible(Boolean.TRUE, "flexpanelap1");
                getView().sendFormAction(parentView);
            }
            getView().returnDataToParent("close");
        }

    }

    private String getApproveTaskId() {
        // The task id comes from the parent's "taskid" cache entry; with no parent it is "0", and
        // it can be null if the parent never cached it.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return String.valueOf(0);
        }
        return parentView.getPageCache().get("taskid");
    }

    /**
     * 获得报表list界面IFormView
     */
    public IFormView getTplReportView() {
        // The embedded report list is found by the page id cached under "tplReportPageId"; when
        // that entry is missing, null is returned, and every caller must handle that.
        final String tplReportPageId = this.getPageCache().get("tplReportPageId");
        if (StringUtils.isEmpty(tplReportPageId)) {
            return null;
        }
        return (IFormView) getView().getView(tplReportPageId);
    }

    /**
     * 调用【报表list】界面的同名操作
     *
     * @param opKey 操作名称
     */
    private void invokeChildPageView(String opKey) {
        // Without a parameter, the plain invokeOperation overload is used.
        invokeChildPageView(opKey, "");
    }

    /**
     * 调用【报表list】界面的同名操作
     *
     * @param opKey 操作名称
     * @param param 参数
     */
    private void invokeChildPageView(String opKey, String param) {
        // 获得list画面
        final IFormView tplReportView = getTplReportView();
        if (tplReportView != null) {
            // A non-empty param travels as the EPM_OP_PARAM variable of an OperateOptionPrivate;
            // an empty one uses the plain call. Either way, sendFormAction pushes the list's
            // changes to the client.
            if (StringUtils.isEmpty(param)) {
                tplReportView.invokeOperation(opKey);
            } else {
                OperateOptionPrivate optionPrivate = new OperateOptionPrivate();
                optionPrivate.setVariableValue(CentralOptimization.EPM_OP_PARAM, param);
                tplReportView.invokeOperation(opKey, optionPrivate);
            }
            // 刷新当前（parent）
            getView().sendFormAction(tplReportView);
        }
    }

    public void invokeParentOperation(String operateKey) {
        // Passes the key, this view and false to CentralOptimization, which runs the operation on
        // the parent.
        CentralOptimization.getInstance().invokeParentOperation(operateKey, getView(), false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("closePage".equals(actionId)) {//关闭表单
            // "closePage" closes only this form when the extension class exists or the form is not
            // on an audit page; otherwise it closes the parent, which must exist.
            if (ApproveUtils.getInstance().isExtClassExist() || !isFromAuditPage()) {
                getView().close();
            } else {
                IFormView parentView = getView().getParentView();
                parentView.close();
                getView().sendFormAction(parentView);
            }
        } else if ("btn_reject".equals(actionId)) {
            // After a reject that needRejectClose accepts, the form always closes. In workflow
            // apps without the extension class, the parent also closes.
            if (ApproveOptimization.getInstance().needRejectClose(event.getReturnData())) {
                if (wfApps.contains(getBizAppId()) && !ApproveUtils.getInstance().isExtClassExist()) {
                    IFormView parentView = getView().getParentView();
                    parentView.close();
                    getView().sendFormAction(parentView);
                }
                getView().close();
            }
        } else if ("btn_batchapprove".equals(actionId)) {
            // A confirmed batch approve refreshes the report list and writes an "audit" log entry.
            // The description depends on approveDecision: the reject-task index gives the reject
            // text, the reject-report index gives the per-report reject text, and anything else
            // gives the approve text.
            if (ApproveOptimization.getInstance().isApproveConfirm(event.getReturnData())) {
                getView().showSuccessNotification(ResManager.loadKDString("审批成功", "", ""));
                invokeChildPageView("refresh");
                Object billNo = getModel().getValue("billno");
                Map<String, Object> returnData = (Map) event.getReturnData();
                String approveDecision = (String) returnData.get("approveDecision");
                MultiLangEnumBridge desc = new MultiLangEnumBridge("单据：%1$s审核成功。", "ApproveBillListPlugin_29", "epm-eb-formplugin");
                String[] descArgs = {String.valueOf(billNo)};
                if (ApproveDecisionEnum.REJECT_TASK.getIndex().equals(approveDecision)) {
                    desc = new MultiLangEnumBridge("单据：%1$s驳回成功。", "ApproveBillListPlugin_44", "epm-eb-formplugin");
                } else if (ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(approveDecision)) {
                    desc = new MultiLangEnumBridge("单据：%1$s按表驳回成功。", "ApproveBillListPlugin_45", "epm-eb-formplugin");
                }
                MultiLangEnumBridge opName = new MultiLangEnumBridge("审核", "ApproveBillListPlugin_28", "epm-eb-formplugin");
                writeLog(null, "audit", opName, desc, descArgs);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Before any toolbar item runs, the admin-mode check for this model may block it; only
        // btn_close is exempt.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
    }

    private void writeOpLog(AfterDoOperationEventArgs args, String opName) {
    }


    /**
     * Used before the add-sign, coordinate and transfer dialogs. Unlike the submit check, it takes
     * every report process linked to the bill, whether or not the bill is in reject, and throws
     * with their names when any are unprocessed.
     */
    private void validateRejectReportsForBill() {
        Long approveBillId = ConvertUtils.toLong(getModel().getValue("id"));
        Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singletonList(approveBillId));
        Set<String> notAllDealProcesses = ApproveUtils.getInstance().getNotAllDealProcesses(reportProcessIds, Collections.singletonList(approveBillId));
        if (notAllDealProcesses.size() != 0) {
            throw new KDBizException(ResManager.loadKDString("操作失败，当前单据存在如下未处理完成的驳回报表：\r\n%s", "", "", String.join("\r\n", notAllDealProcesses)));
        }
    }

}
