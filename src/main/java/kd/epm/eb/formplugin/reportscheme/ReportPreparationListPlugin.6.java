package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation by scheme. Toolbar and panel clicks are routed through click,
 * and organization submission runs either for one focused tree node or for a checked set of nodes.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {


    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Dispatches on the clicked control's key. Keys that match no case and lack the "filter_"
     * prefix do nothing beyond the base handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
                // Unsaved, saveable edits first raise a save confirmation. The click key doubles
                // as the callback id, so the confirm handler can tell which action was put on
                // hold.
                if (isModified()  && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
                } else {
                    // A central bill view is closed outright instead of returning to the left
                    // panel.
                    if(isCentralBill()){
                        getView().close();
                    }else{
                        this.switchShowLeftPanel(true);
                    }
                }
                break;
            case "searchbefore":
                // The first argument is the search direction: -1 steps back and 1 steps forward. A
                // null tree argument leaves the choice of tree to searchNext, while the "t"
                // variants search the template catalog tree.
                this.searchNext(-1,null);
                break;
            case "searchnext":
                this.searchNext(1,null);
                break;
            case "searchbefore1":
                this.searchNext(-1,null);
                break;
            case "searchnext1":
                this.searchNext(1,null);
                break;
            case "tsearchbefore":
                this.searchNext(-1, "templatecatalogtree");
                break;
            case "tsearchnext":
                this.searchNext(1, "templatecatalogtree");
                break;
            case "orgcommit"://机构提交
                this.showOrgCommitView();
                break;
            case "orgbatchcommit":
                // Switches the org tree into check mode for batch submission and hides the report
                // examine panel. The cancel case below reverses both.
                TreeNode treeNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", false, true,treeNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                showExamineReportListPanel(false);
                renderList(false);
                break;
            case "btn_orgcommit_cancel":
                TreeNode focusNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true,focusNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
                renderList(false);
                break;
            case "btn_orgcommit_ok":
                Set<Long> selectedLeftOrgIds  = getCheckedLeftOrgIds();
                if(CollectionUtils.isEmpty(selectedLeftOrgIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // A single batch submission accepts at most 100 organizations. With 101 checked
                // nodes the request is refused before any lookup is made.
                if(selectedLeftOrgIds.size() > 100){
                    getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Every selected organization must own at least one report under the current
                // scheme and template set. One organization without a report blocks the whole
                // batch.
                Set<Long> hasNotRptEntityIds  = new ReportPreparationListHelper()
                        .commitOrgIsAllHaveRpt(getModelId(),getPeriodId(),getDataTypeId(),getVersionId(),getModelCacheHelper(),
                                getSchemeOrgViewId(),getSchemeId(),selectedLeftOrgIds,getReportPreparationListLocal().getTemplateIdSet());
                if(CollectionUtils.isNotEmpty(hasNotRptEntityIds)){
                    // Names are collected into a set, so two organizations sharing a name are
                    // listed once in the ";"-joined message.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    getView().showTipNotification(ResManager.loadResFormat("组织“%1”没有可提交的报表。", "", "epm-eb-formplugin", new Object[]{String.join(";",
                            query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))}));
                    return;
                }
                ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_org_commit, getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
                reportSubmitRangeViewParam.setSchemeId(getSchemeId());
                reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);
                ReportSubmitRangeController.getInstance().openSubmitRangeView(this,getView(), reportSubmitRangeViewParam);
                break;
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float":
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            default:
                // Keys with the "filter_" prefix come from the filter panel. As with the panel
                // switch, pending edits are offered for saving before the filter is applied.
                if (key.startsWith("filter_")) {
                    if (isModified()  && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                        break;
                    }
                    RptPluginCommonLogic.getInstance(ReportPreparationListPlugin.this).filterClick(key);
                }
                break;
        }
    }

    /**
     * Submits the focused organization and its subordinates. Scheme, year, version and data type
     * must all be chosen, and the first missing one stops the flow with its own message.
     */
    private void showOrgCommitView() {
        if(ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeView orgtree = (TreeView)this.getView().getControl("ORGTREE");
            // The submit type is cached before any check runs, so it stays set even when a later
            // check ends the flow.
            this.getPageCache().put("submitType", "batchCommit");
            if (orgtree != null) {
                TreeNode focusNode = this.getOrgTreeFocusNode();
                if (focusNode == null) {
                    this.getView().showMessage(ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                } else {
                    DynamicObject schemecondition = (DynamicObject)this.getView().getModel().getValue("schemecondition");
                    if (schemecondition == null) {
                        this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案。", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    } else {
                        DynamicObject year = (DynamicObject)this.getView().getModel().getValue("year");
                        if (year == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间。", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                        } else {
                            DynamicObject version = (DynamicObject)this.getView().getModel().getValue("version");
                            if (version == null) {
                                this.getView().showMessage(ResManager.loadKDString("请选择一个版本。", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                            } else {
                                DynamicObject datatype = (DynamicObject)this.getView().getModel().getValue("datatype");
                                if (datatype == null) {
                                    this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型。", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                                } else {
                                    // Org tree node ids hold the member id after the first "#". An
                                    // id such as "x#123" yields 123, and an id with no "#" is
                                    // treated as no organization.
                                    String[] ids = focusNode.getId().split("#");
                                    if (ids.length < 2) {
                                        this.getView().showMessage(ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                                    } else {
                                        String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
                                        this.getPageCache().put("select_org", memberNumber);
                                        JSONObject paramMap = ParamQueryServiceHelper.getJSON(this.getModelId(), ParamEnum.BG011);
                                        String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）", "ReportPreparationListPlugin_36", "epm-eb-formplugin", new Object[]{focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name")});
                                        if (Objects.nonNull(paramMap)) {
                                            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                                            // When the BG011 data-lock switch is on, the
                                            // confirmation text also names the audit trail member
                                            // whose data is locked together with the submission.
                                            // If that member is not found, its name is passed as
                                            // null.
                                            if (paramMap.getBoolean("datalockswitch") && modelCacheHelper != null) {
                                                Long audittrail = paramMap.getLong("audittrail");
                                                Member member = modelCacheHelper.getMember("AuditTrail", Long.valueOf(0L), audittrail);
                                                String auditName = member != null ? member.getName() : null;
                                                tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）", "ReportPreparationListPlugin_37", "epm-eb-formplugin", new Object[]{focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), auditName});
                                            }
                                        }

                                        CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg("orgcommit");
                                        // beforeExecute runs before getRptTemps so the command is
                                        // prepared before it gathers the report templates to
                                        // submit.
                                        commitCommandBGMReportOrg.beforeExecute(this);
                                        Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps("orgcommit", this.getView(), this,getPageCache());
                                        // The org view id is converted to a Long here, and the tip
                                        // built above becomes the confirmation text.
                                        ApproveBillUtil.doEntityCommitClick(rptTemps, this, this.getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, "orgcommit", IDUtils.toLong(this.getOrgViewId()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the checked org tree nodes to member ids taken from the part after the first "#".
     * An empty check list gives an empty set, and nodes that repeat an id collapse into one entry.
     */
    private Set<Long> getCheckedLeftOrgIds() {
        TreeView treeView = (TreeView)this.getControl("orgtree");
        List<String> checkedNodeId = treeView.getTreeState().getCheckedNodeIds();
        return CollectionUtils.isEmpty(checkedNodeId) ? new HashSet<>(16) : checkedNodeId.stream().map(t -> IDUtils.toLong(t.split("#")[1])).collect(Collectors.toSet());
    }

    private String getCurAuditNodeName() {
        String nodeName = (String)this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // Both an absent and an empty custom parameter come back as null, so callers only need to
        // test for null.
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }
}
