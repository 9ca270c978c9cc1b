/*
 * Drives a modal form where the user confirms submitting report templates for approval. On new
 * data it fills the applicant, the company, the base period, data type and version, the
 * organization text, a default offset organization and one entry row per template, all taken from
 * an ApproveBillSubMitInfo passed in serialized as the custom parameter rptinfo. That info object
 * is kept serialized in the page cache under rptinfo, and getApproveBill rebuilds a fresh copy on
 * each call, so any change must be written back to the cache to be seen later. Pressing btnok runs
 * two steps in order: beforeClick narrows the templates to the selected rows, checks permission
 * and report processes, creates the approval bills and caches their ids; click then reads those
 * ids and submits them. Closed callbacks handle a department switch, a batch description setting
 * and the result of a bill shown in a container.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreateEB;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.excel.ExcelFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织范围选择界面
 */
public class DimRangeSelect extends AbstractFormPlugin {

    /**
     * Logger for the submitReport_* step markers, which show in the log how far a submission got
     * before it stopped.
     */
    private static final Log log = LogFactory.getLog(DimRangeSelect.class);
    /**
     * Page-cache key under which createAndSaveBills stores the created bill ids during
     * beforeClick, for click to read and submit in the same btnok press.
     */
    private static final String TO_SUBMIT_BILLS = "toSubmitBills";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the three button keys handled below; only btnok also has a before-click step.
        addClickListeners("btnok", "switchdept", "btn_copydesc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // fillUserInfo runs before setOtherParams, which reads company, department and position
        // from the model and then writes the info object to the page cache. Until that write,
        // fillOtherInfo still gets the info from the show parameter.
        fillUserInfo();
        fillOtherInfo();
        setOtherParams();
    }

    /**
     * 绑定数据后，在审批单中提交时默认选中全部报表行
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        if (!rptInfo.isSubmitInApproveBill()) {
            return;
        }
        // The entry has rows only if fillTempEntry found templates, so an empty entry leaves
        // nothing to select.
        int rowCount = getModel().getEntryRowCount("tempentry");
        if (rowCount <= 0) {
            return;
        }
        // Builds the indexes 0 to rowCount-1 (for example 3 rows give {0,1,2}), so every row
        // starts out selected.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("tempentry");
        entryGrid.selectRows(rows, 0);
    }

    /**
     * 填充用户信息
     */
    private void fillUserInfo() {
        IDataModel dataModel = getModel();
        // The applier is set from the current user id and then read back as a user record, which
        // supplies the name, phone and id used below.
        dataModel.setValue("applier", UserUtils.getUserId());
        BasicInfoHelper.setFormInfo(dataModel, getView(), true);
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (object == null) {
            // When no user record can be resolved, only a tip is shown, and the name, phone and
            // avatar stay unset.
            getView().showTipNotification(ResManager.loadKDString("获取用户信息失败。", "EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
            return;
        }
        Label label = this.getControl("appliertag");
        label.setText(object.getString("name"));
        label = this.getControl("userphone");
        label.setText(object.getString("phone"));
        Image pic = (Image) this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // Avatars are looked up with a one-element id list, and the picture URL is whatever the
        // returned map holds for this user id.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));
    }

    /**
     * 设置其他信息
     */
    private void setOtherParams() {
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        IDataModel dataModel = getModel();
        // Stamps the creator, creating company, department, position and note from the current
        // model onto the info. It runs again from closedCallBack, so a department switch is
        // reflected as well.
        rptInfo.setCreaterId(UserUtils.getUserId());
        Label label = null;
        DynamicObject dynamicObjectCompany = (DynamicObject) dataModel.getValue("company");
        // A missing company gives a creating-org id of 0.
        rptInfo.setCreateOrgId((dynamicObjectCompany == null) ? 0 : ((DynamicObject) dataModel.getValue("company")).getLong("id"));

        // The company label mirrors the model value and is cleared when no company is set. Both
        // branches skip the label if the control is absent.
        if (dynamicObjectCompany != null && (label = (Label) getControl("companytag")) != null) {
            label.setText(dynamicObjectCompany.getString("name"));
        } else if (dynamicObjectCompany == null && (label = (Label) getControl("companytag")) != null) {
            label.setText("");
        }

        rptInfo.setDepartment((DynamicObject) dataModel.getValue("department") == null ? 0 : ((DynamicObject) dataModel.getValue("department")).getLong("id"));
        rptInfo.setPosition(dataModel.getValue("position") == null ? "" : dataModel.getValue("position").toString());
        rptInfo.setApproveNote(dataModel.getValue("approveinfo") == null ? "" : dataModel.getValue("approveinfo").toString());
        // The updated info must be written back here, because getApproveBill deserializes a fresh
        // copy on every call and would otherwise lose these values.
        this.getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptInfo));
        if (!rptInfo.isSubmitInApproveBill()) {
            // The description panel is shown only when the submission comes from an approval bill.
            this.getView().setVisible(false, "descpanel");
        }
    }

    /**
     * 填充组织，版本等信息
     */
    private void fillOtherInfo() {
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        // Fills the base fields, the organization and offset org, and then the template rows, all
        // from the same info copy.
        fillBaseCtrl(rptInfo);
        fillOrgCtrl(rptInfo);
        fillTempEntry(rptInfo);
    }

    /**
     * Rebuilds the submission info from the page cache, or from the form's rptinfo custom
     * parameter before anything has been cached. It also syncs the approval note with the
     * approveinfo field. The returned copy is not cached here, so callers that change it must put
     * it back.
     */
    protected ApproveBillSubMitInfo getApproveBill() {
        ApproveBillSubMitInfo rptInfo = null;
        String rptInfoCache = this.getPageCache().get("rptinfo");
        if (StringUtils.isEmpty(rptInfoCache)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            rptInfo = (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("rptinfo"));
        } else {
            rptInfo = (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes(rptInfoCache);
        }

        // If the field is an empty string and the info has a note, the note fills the field; in
        // every other string case the field's text overwrites the note. For example, field "" with
        // note "ok" sets the field to "ok", while field "x" sets the note to "x". A non-string
        // value leaves both untouched.
        Object approveinfo = this.getModel().getValue("approveinfo");
        if (approveinfo instanceof String) {
            if (StringUtils.isEmpty(approveinfo.toString()) && StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                this.getModel().setValue("approveinfo", rptInfo.getApproveNote());
            } else {
                rptInfo.setApproveNote((String) approveinfo);
            }
        }
        return rptInfo;
    }


    /**
     * 填充版本信息
     *
     * @param rptInfo
     */
    private void fillBaseCtrl(ApproveBillSubMitInfo rptInfo) {
        // Copies the period, data type and version ids from the submission dimensions into the
        // base fields.
        getModel().setValue("baseperiod", rptInfo.getSubmitDims().getYearPeriodId());
        getModel().setValue("basedatatype", rptInfo.getSubmitDims().getDataTypeId());
        getModel().setValue("baseversion", rptInfo.getSubmitDims().getVersionId());
    }

    private void fillOrgCtrl(ApproveBillSubMitInfo rptInfo) {
        // Resolves the organization member of the submission. An unknown org id aborts form
        // creation, and the id appears in the message.
        Member entityMember = ApproveBillCommon.getOrgMember(rptInfo, null);
        if (entityMember == null) {
            throw new KDBizException(ResManager.loadResFormat("组织ID“%1”不存在。","DimRangeSelect_4", "epm-eb-formplugin",
                    rptInfo.getSubmitDims().getOrgId()));
        }
        // Shows text in the form "number (name)", followed by the name that RangeEnum gives for
        // value 50.
        getModel().setValue("orgtext", StringUtils.join(entityMember.getNumber(), " (", entityMember.getName(), ")",
                RangeEnum.getRangeByVal(50).getName()));
        //组织维度默认带出抵消组织
        fillBailOrg(rptInfo, entityMember);
    }

    /**
     * 抵消组织
     *
     * @param rptInfo
     * @param member
     */
    private void fillBailOrg(ApproveBillSubMitInfo rptInfo, Member member) {
        // Looks up the offset-organization relation by model id and org number. When one exists,
        // its default offset org preselects the multi-select bailorg field; otherwise the field
        // stays empty.
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(rptInfo.getSubmitDims().getModelId(), member.getNumber());
        if (bailOrgRelation != null) {
            Long bailOrgId = bailOrgRelation.getDefaultBailId();
            getModel().setValue("bailorg", new Object[]{bailOrgId});
        }
    }

    /**
     * 填充报表实例
     *
     * @param rptInfo
     */
    private void fillTempEntry(ApproveBillSubMitInfo rptInfo) {
        // With no templates nothing is filled, and the entry and the taskname column visibility
        // stay as they were.
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }
        TableValueSetter tableValueSetter = new TableValueSetter("tempnumber");

        // 提交报表ids
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // 提交报表所属下钻任务ids
        Set<Long> subTaskIds = rptTemps.stream().map(ApproveBillRptTemp::getSubTaskId).collect(Collectors.toSet());
        //下钻任务id-名称对应map
        Map<Long, String> subTaskName = BgTaskDeployListService.getInstance().getSubTaskName(subTaskIds);

        // beginInit and endInit wrap all the row writes below, and updateView then refreshes the
        // grid once they are done.
        getModel().beginInit();


        for (Long tempid : tempids) {
            tableValueSetter.addRow(tempid);
        }

        //记录 各行的状态
        Map<String, Set<Integer>> map = new HashMap<>(16);

        // Old rows are cleared and exactly one row is created per template, so row i holds the
        // i-th template in iteration order. Two templates with the same id therefore give two
        // rows.
        getModel().deleteEntryData("tempentry");
        int i = 0;
        getModel().batchCreateNewEntryRow("tempentry", rptTemps.size());
        for (ApproveBillRptTemp approveBillRptTemp : rptTemps) {
            getModel().setValue("tempnumber", approveBillRptTemp.getTempId(), i);
            getModel().setValue("taskname", subTaskName.get(approveBillRptTemp.getSubTaskId()), i);
            getModel().setValue("temporg", approveBillRptTemp.getOrgId(), i);
            getModel().setValue("approvedesc", approveBillRptTemp.getApproveDesc(), i);
            String status = approveBillRptTemp.getStatus();
            Set<Integer> statusSet = map.computeIfAbsent(status, v -> Sets.newLinkedHashSet());
            statusSet.add(i);
            // The status column shows a localized description, while the map above keeps the raw
            // code for coloring.
            getModel().setValue("status", getBgTaskStateDesc(status), i);
            i++;
        }
        getModel().endInit();

        //设置表格中状态字体颜色
        setStateColor(map);

        // Refreshes the grid so the rows written during init mode are displayed.
        getView().updateView("tempentry");
        //任务名称为非空才显示
        getView().setVisible(subTaskName.size() > 0, "taskname");
    }

    /**
     * 按报表状态设置状态列的字体颜色
     *
     * @param map 要设置颜色的状态row集合
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(16);
        for (Map.Entry<String, Set<Integer>> entry : map.entrySet()) {
            String key = entry.getKey();
            Set<Integer> value = entry.getValue();
            // The color is held in a one-element array so the lambda below can read the value
            // chosen in this pass of the loop.
            String[] color = {""};
            // UNPREPARED and INCOMPLETE share the first entry of BgConstant.COLOR, COMPLETED uses
            // the second, and every other status, including an unknown one, uses the third.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key)
                    || BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[1];
            } else {
                color[0] = BgConstant.COLOR[2];
            }

            // Adds one style per row, always on the status column, and all styles are applied to
            // the grid in a single call.
            value.forEach(it -> {
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });

        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("tempentry");
        entryGrid.setCellStyle(styleList);
    }

    private String getBgTaskStateDesc(String status) {
        // INCOMPLETE is shown with its own localized text instead of the enum name. Other codes
        // map to their enum name, and unknown or null codes map to an empty string.
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
            return ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin");
        }
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (StringUtils.equals(value.getNumber(), status)) {
                return value.getName();
            }
        }
        return "";
    }

    /**
     * 根据提交及汇总信息创建审批单
     *
     * @param rptInfo
     * @return
     */
    private Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
        Object[] approveBillIds = null;
        // The EB subclass is checked first, so an ApproveBillSubMitInfoEB is created only by the
        // EB creator and never also by the generic one.
        if (rptInfo instanceof ApproveBillSubMitInfoEB) {
            approveBillIds = new ApproveBillAutoCreateEB().createApproveBillAuto(rptInfo);
        } else if (rptInfo instanceof ApproveBillSubMitInfo) {
            approveBillIds = new ApproveBillAutoCreate().createApproveBillAuto(rptInfo);
        }
        return approveBillIds;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only btnok has a pre-check; the other buttons go straight to click.
        String key = ((Control) evt.getSource()).getKey();
        if (!"btnok".equals(key)) {
            return;
        }
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        // When submitting from an approval bill, only the templates on selected rows are kept. The
        // narrowed list and its template ids are cached before the later steps reload the info.
        if (rptInfo.isSubmitInApproveBill()) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("tempentry");
            int[] rows = entryGrid.getSelectRows();
            // With no selected row the click is cancelled, so click does not submit anything.
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要提交的报表。", "", ""));
                evt.setCancel(true);
                return;
            }
            Set<Long> tempIds = new HashSet<>(16);
            for (int row : rows) {
                // Reads the id of the template referenced by tempnumber on each selected row; the
                // set drops duplicates.
                Long tempId = (Long) this.getEntryValue("tempentry", "tempnumber", "id", row);
                tempIds.add(tempId);
            }
            if (tempIds.size() == 0) {
                return;
            }
            Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
            List<ApproveBillRptTemp> rptTemps_new = new ArrayList<>(16);
            // Keeps matching templates in their original order. For example, templates 11, 12, 13
            // with rows for 11 and 13 selected leave [11, 13].
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                Long tempId = rptTemp.getTempId();
                if (tempIds.contains(tempId)) {
                    rptTemps_new.add(rptTemp);
                }
            }
            if (rptTemps_new.size() == 0) {
                return;
            }
            rptInfo.setRptTemps(rptTemps_new);
            rptInfo.getSubmitDims().setTempIds(tempIds);
            // Caching here is required because createAndSaveBills reloads the info through
            // getApproveBill, and the narrowed templates would be lost otherwise.
            this.getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptInfo));
        }
        // When the model forbids committing a parent org, CommitCommandUtil returns a message
        // about child approval bills. Any non-empty message is shown and the click is cancelled.
        if (ControlParamsSettingUtil.forbidCommitParent(rptInfo.getSubmitDims().getModelId())) {
            String commitMsg = CommitCommandUtil.checkChildrenApproveBill(rptInfo);
            if (StringUtils.isNotEmpty(commitMsg)) {
                this.getView().showMessage("", commitMsg, MessageTypes.Default);
                evt.setCancel(true);
                return;
            }
        }
        // Creates the bills now and caches their ids under TO_SUBMIT_BILLS; the click event that
        // follows submits them.
        createAndSaveBills();
    }

    @Override
    public void click(EventObject evt) {
        // Business exceptions pass through unchanged. Any other failure is logged with its stack
        // trace and rethrown as a business exception that carries the request trace id.
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                ApproveBillSubMitInfo rptInfo = getApproveBill();
                log.info("submitReport_submitBills");
                // Reads the ids left by createAndSaveBills in beforeClick, or an empty list if
                // none were cached. An empty list makes submitBills show the creation-failed tip.
                List<Long> toSubmitBills = this.getCache(TO_SUBMIT_BILLS, ArrayList.class, ArrayList::new);
                submitBills(toSubmitBills, rptInfo);
                log.info("submitReport_ok");

            } else if ("switchdept".equals(key)) {
                selectDept();
            } else if ("btn_copydesc".equals(key)) {
                openCopyDescPage();
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception ex) {
            log.info(StringUtils.join("submitReport_fail!", ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("报表提交失败，请联系管理员查看日志:traceId[%1$s]", "DimRangeSelect_1", "epm-eb-formplugin"),
                    RequestContext.get().getTraceId()));
        }
    }

    /**
     * Runs the permission check, the report-process check, the offset-org copy, bill creation and
     * submission in a single call. beforeClick and click split this same sequence into two steps.
     */
    protected void submitBill() {
        log.info("submitReport_getApproveBill");
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        // Permission is checked before the report processes are looked up or any bill is created.
        checkPerm(rptInfo);
        log.info("submitReport_checkReportProcess");
        //是否有报表流程实例，没有说明实例没生成，不能提交审批单
        if (!checkReportProcess(rptInfo)) {
            return;
        }
        Object[] approveBillIds = null;
        log.info("submitReport_addBailOrg");
        //添加抵消组织信息
        addBailOrg(rptInfo);
        log.info("submitReport_createApproveBillAuto");
        approveBillIds = createApproveBillAuto(rptInfo);
        log.info("submitReport_submitBills");
        submitBills(approveBillIds, rptInfo);
        log.info("submitReport_ok");
    }

    /**
     * Follows the same steps as submitBill up to bill creation. Instead of submitting, it stores
     * the created bill ids under TO_SUBMIT_BILLS for click to submit.
     */
    protected void createAndSaveBills() {
        log.info("submitReport_getApproveBill");
        ApproveBillSubMitInfo rptInfo = getApproveBill();
        checkPerm(rptInfo);
        log.info("submitReport_checkReportProcess");
        //是否有报表流程实例，没有说明实例没生成，不能提交审批单
        if (!checkReportProcess(rptInfo)) {
            return;
        }
        Object[] approveBillIds = null;
        log.info("submitReport_addBailOrg");
        //添加抵消组织信息
        addBailOrg(rptInfo);
        log.info("submitReport_createApproveBillAuto");
        approveBillIds = createApproveBillAuto(rptInfo);
        // Each created object is a bill record, and only its id is cached.
        List<Long> approveBillIdList = Arrays.stream(approveBillIds).map(p -> ((DynamicObject) p).getLong("id")).collect(Collectors.toList());
        putCache(TO_SUBMIT_BILLS, approveBillIdList);
    }

    /**
     * 添加抵消组织信息
     *
     * @param rptInfo
     */
    protected void addBailOrg(ApproveBillSubMitInfo rptInfo) {
        // The bailorg multi-select value is a collection of link rows whose fbasedataid_id holds
        // each chosen org id; these ids replace the info's offset org ids. Any other value leaves
        // those ids unchanged.
        Object bailOrgObj = this.getModel().getValue("bailorg");
        if (bailOrgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection bailOrg = (DynamicObjectCollection) bailOrgObj;
            Set<Long> bailOrgSet = bailOrg.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            rptInfo.setBailOrgIds(bailOrgSet);
        }

    }


    /**
     * 打开批量处理页面
     */
    private void openCopyDescPage() {
        // Returns without opening anything when the info or its dimensions are missing.
        ApproveBillSubMitInfo approveBill = this.getApproveBill();
        if (null == approveBill) {
            return;
        }

        ApproveBillSubMitDim submitDims = approveBill.getSubmitDims();
        if (null == submitDims) {
            return;
        }

        // Opens the batch setting page for the tempentry rows, scoped to the submission's model,
        // with the keys from getInvisibleKeys hidden.
        ApproveOptimization.getInstance().openBatchSetPage(this.getView(),
                this.getPluginName(),
                //需隐藏字段
                this.getInvisibleKeys(),
                submitDims.getModelId(),
                "tempentry");
    }

    /**
     * Builds the list of field keys the batch page must hide.
     */
    private String getInvisibleKeys() {
        List<String> invisibleKeys = new ArrayList<>(16);
        invisibleKeys.add("needreject");
        invisibleKeys.add("mustreject");
        invisibleKeys.add("opinion");

        // Serialized as a JSON array of keys, for example ["needreject","mustreject","opinion"].
        return SerializationUtils.toJsonString(invisibleKeys);
    }

    /**
     * 判断是否生成报表流程实例
     *
     * @return
     */
    private Boolean checkReportProcess(ApproveBillSubMitInfo rptInfo) {
        // Queries the report processes for the org, view, template ids, period, data type and
        // version. It throws when the number found differs from the number of template ids (for
        // example 3 templates but 2 processes), and returns true otherwise, including when there
        // is no info or no dimensions.
        if (rptInfo != null && rptInfo.getSubmitDims() != null) {
            Set<Long> tempIds = rptInfo.getSubmitDims().getTempIds();
            Set<Long> entityIds = new HashSet<>(16);
            entityIds.add(rptInfo.getSubmitDims().getOrgId());
            List<ReportProcess> list = ReportProcessServiceImpl.getInstance().getReportProcessList(
                    rptInfo.getSubmitDims().getModelId(),
                    rptInfo.getSubmitDims().getViewId(), entityIds, tempIds,
                    rptInfo.getSubmitDims().getYearPeriodId(), rptInfo.getSubmitDims().getDataTypeId(), rptInfo.getSubmitDims().getVersionId()
            );
            if (list.size() != tempIds.size()) {
                throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "ExportCommand_22", "epm-eb-formplugin"));
            }
        }
        return true;
    }


    private void selectDept() {
        // Opens eb_userdeptlist modally and passes the current user. The department is passed only
        // when a user is set, and the position only when a department is also set and the position
        // is not null. The choice comes back through the switchdept callback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_userdeptlist");
        Object user = this.getModel().getValue("applier");
        Object dept = this.getModel().getValue("department");
        String position = (String) this.getModel().getValue("position");
        if (user instanceof DynamicObject) {
            formShowParameter.setCustomParam("user", ((DynamicObject) user).getString("id"));
            if (dept instanceof DynamicObject) {
                formShowParameter.setCustomParam("dept.id", ((DynamicObject) dept).getString("id"));
                if (position != null) {
                    formShowParameter.setCustomParam("position", position);
                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
        this.getView().showForm(formShowParameter);
    }

    private void submitBills(Object[] approveBillIds, ApproveBillSubMitInfo rptInfo) {
        // Converts the created bill records to ids. A null or empty array submits nothing and
        // shows no tip.
        if (approveBillIds != null && approveBillIds.length > 0) {
            List<Long> approveBillIdList = Arrays.stream(approveBillIds).map(p -> ((DynamicObject) p).getLong("id")).collect(Collectors.toList());
            submitBills(approveBillIdList, rptInfo);
        }
    }

    /**
     * 提交单据
     *
     * @param toSubmitBills 待提交单据 id
     */
    private void submitBills(List<Long> toSubmitBills, ApproveBillSubMitInfo rptInfo) {
        // An empty list means no bill was created, so only a tip is shown and the buttons stay
        // enabled.
        if (toSubmitBills == null || toSubmitBills.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("审批单创建失败。", "BgDimRangeSelect_1", "epm-eb-formplugin"));
            log.info("submitReport_aftersubmitBills");
            return;
        }
        String appid = ApproveBillCommon.getAppId(rptInfo);
        String formId = ApproveBillCommon.getFormId(rptInfo);
        log.info(StringUtils.join("submitReport_appid:", appid, formId));
        OperateOption op = OperateOption.create();
        // The per-template approval descriptions travel with the operation option as descInfo.
        addApproveDesc(op);
        op.setVariableValue("currbizappid", appid);
        // The buttons are disabled during submission, and the dimrangeselect callback re-enables
        // them.
        this.getView().setEnable(Boolean.FALSE, "btnok", "btncancel");
        OperationResult operationResult = null;
        String viewFormId = getView().getFormShowParameter().getFormId();
        //只有一张审批单时，直接弹出审批单
        if (toSubmitBills.size() <= 1 && !StringUtils.isBlank(viewFormId)) {
            showApproveBillFormInContainer(toSubmitBills.get(0), formId, op);
        } else {
            operationResult = ApproveBillSubmitHelper.getInstance().submitApproveBillWithShowMessage(getView(), appid, formId, rptInfo.getSubmitDims().getModelId(), new HashSet<>(toSubmitBills), op);
        }
        // After a direct submit, the successful bill ids drive the follow-up updates: submit info,
        // audit type, and the reject status for the report processes linked to those bills.
        if (operationResult != null) {
            RptSubmitResult rptSubmitResult = new RptSubmitResult();
            String submitType = (String) getView().getFormShowParameter().getCustomParam("submitType");
            rptSubmitResult.setSubmitType(submitType);
            if (StringUtils.isBlank(viewFormId)) {
                showEpmOperationResult(operationResult);
            }
            Set<Long> pkIds = operationResult.getSuccessPkIds().stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
            ApproveUtils.getInstance().saveSubmitInfos(pkIds);
            ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
            Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(pkIds);
            ApproveUtils.getInstance().updateRejectBillStatus(pkIds, approveReportProcessIds);
            ApproveBillSubMitInfo approveBill = this.getApproveBill();
            String passiveCommitMsg = CommitCommandUtil.checkChildPassiveCommit(approveBill, operationResult.getSuccessPkIds());
            rptSubmitResult.setPassiveCommitMsg(passiveCommitMsg);
            // Success ids are cleared after the updates above and before serialization, so the
            // JSON returned to the parent carries none.
            operationResult.setSuccessPkIds(new ArrayList<>(16));
            rptSubmitResult.setOpResult(SerializationUtils.toJsonString(operationResult));
            // The passive-commit warning is shown only when the view's form id is blank, and in
            // that case the view is used as an ExcelFormView.
            if (StringUtils.isBlank(viewFormId) && StringUtils.isNotEmpty(passiveCommitMsg)) {
                String title = ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，请确认。", "DimRangeSelect_2", "epm-eb-formplugin");
                ((ExcelFormView) getView()).showMessage(title, passiveCommitMsg, true);
            }
            // The result goes back to the parent as JSON and this form closes.
            getView().returnDataToParent(SerializationUtils.toJsonString(rptSubmitResult));
            getView().close();
        }

        log.info("submitReport_aftersubmitBills");
    }

    /**
     * 添加审批意见
     *
     * @param op
     */
    protected void addApproveDesc(OperateOption op) {
        // Maps each template id, as a string, to its non-empty approval description. For example,
        // rows (101,"ok") and (102,"") give {"101":"ok"}. The map is stored as JSON in descInfo.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("tempentry");

        Map<String, String> descMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entity) {
            String approveDesc = dynamicObject.getString("approvedesc");
            if (StringUtils.isEmpty(approveDesc)) {
                continue;
            }
            DynamicObject temp = dynamicObject.getDynamicObject("tempnumber");
            descMap.put(temp.getString("id"), approveDesc);
        }
        op.setVariableValue("descInfo", SerializationUtils.toJsonString(descMap));
        log.info("submitReport_aftersubmitBills");
    }

    /**
     * 显示单据
     *
     * @param id
     * @param formId
     */
    private void showApproveBillFormInContainer(Object id, String formId, OperateOption option) {
        // Opens the bill by its id inside the approvebill container, marked from=dimrangeselect
        // and carrying the descriptions. The bill's model id is read from the database by its id.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setTargetKey("approvebill");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setPkId(id);
        formShowParameter.setCustomParam("from", "dimrangeselect");
        formShowParameter.setCustomParam("descInfo", option.getVariableValue("descInfo"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimrangeselect"));
        formShowParameter.setCustomParam("model", CommonServiceHelper.getValueFromDB(formId, "modelid", "id", id));
        this.getView().showForm(formShowParameter);
    }

    /**
     * The app id comes from the view when it is the BGRP application, and from the submission info
     * otherwise. The permission service is then called with the model, the current user, that
     * app's id, the bill form and btn_submit.
     */
    private void checkPerm(ApproveBillSubMitInfo rptInfo) {
        String appid = null;
        String formId = ApproveBillCommon.getFormId(rptInfo);
        IFormView view = this.getView();
        if (view != null) {
            appid = view.getFormShowParameter().getAppId();
        }
        if (appid == null || !appid.equals(ApplicationTypeEnum.BGRP.getAppnum()))
            appid = ApproveBillCommon.getAppId(rptInfo);
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",
                new Object[]{rptInfo.getSubmitDims().getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id tells which opened form closed: the department list, the batch setting
        // page or the bill container.
        String actionId = closedCallBackEvent.getActionId();
        if ("switchdept".equals(actionId)) {
            String data = (String) closedCallBackEvent.getReturnData();
            if (data != null) {
                IDataModel dataModel = getModel();
                // The returned department data is applied to the model, and setOtherParams
                // restamps and recaches the info from it.
                Map<String, String> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel, getView(), dataMap);
                this.setOtherParams();
            }
        } else if ("batchSet".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            // The submitdesc value, or an empty string if it is absent, overwrites approvedesc on
            // every selected row. With no selection nothing changes.
            Map<String, String> retData = SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);

            EntryGrid entryGrid = (EntryGrid) this.getControl("tempentry");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                return;
            }

            String submitDesc = retData.getOrDefault("submitdesc", "");
            for (int row : rows) {
                this.getModel().setValue("approvedesc", submitDesc, row);
            }
        } else if ("dimrangeselect".equals(actionId)) {
            // The bill container returns a map whose submitResult is a Base64-serialized
            // OperationResult.
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                Map<String, String> returnDataMap = (Map<String, String>) returnData;
                String submitResult = returnDataMap.get("submitResult");
                RptSubmitResult rptSubmitResult = new RptSubmitResult();
                if (StringUtils.isNotBlank(submitResult)) {
                    OperationResult operationResult = (OperationResult) SerializationUtils.deSerializeFromBase64(submitResult);
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    String submitType = (String) formShowParameter.getCustomParam("submitType");
                    // The operation result is passed to the parent only when it failed, or when it
                    // carries a message meant to be shown.
                    if (!operationResult.isSuccess() || (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage()))) {
                        rptSubmitResult.setOpResult(SerializationUtils.toJsonString(operationResult));
                    }
                    rptSubmitResult.setSubmitType(submitType);
                    List<Object> successPkIds = operationResult.getSuccessPkIds();

                    if (StringUtils.isBlank(getView().getFormShowParameter().getFormId())) {
                        showEpmOperationResult(operationResult);
                    }
                    ApproveBillSubMitInfo approveBill = this.getApproveBill();

                    String passiveCommitMsg = CommitCommandUtil.checkChildPassiveCommit(approveBill, successPkIds);
                    rptSubmitResult.setPassiveCommitMsg(passiveCommitMsg);
                    if (StringUtils.isBlank(getView().getFormShowParameter().getFormId()) && StringUtils.isNotEmpty(passiveCommitMsg)) {
                        String title = ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，请确认。", "DimRangeSelect_2", "epm-eb-formplugin");
                        ((ExcelFormView) getView()).showMessage(title, passiveCommitMsg, true);
                    }
                    getView().returnDataToParent(SerializationUtils.toJsonString(rptSubmitResult));
                    getView().close();
                } else {
                    // A missing or blank submitResult keeps the form open and shows a tip.
                    getView().showTipNotification(ResManager.loadKDString("提交失败，请稍后再试。", "DimRangeSelect_0", "epm-eb-formplugin"));
                }
            }
            // The buttons are re-enabled whenever this callback fires, including when no data came
            // back.
            getView().setEnable(Boolean.TRUE, "btnok", "btncancel");
        }

    }

    /**
     * Shows the result's own message when it asks for one and has text; otherwise it shows a
     * generic success or failure text.
     */
    public void showEpmOperationResult(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())) {
                getView().showSuccessNotification(operationResult.getMessage());
            } else {
                String title = ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin");
                getView().showSuccessNotification(title);
            }

        } else {
            if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())) {
                getView().showTipNotification(operationResult.getMessage());
            } else {
                String title = ResManager.loadKDString("提交失败。", "ApproveBillList_002", "epm-eb-formplugin");
                getView().showTipNotification(title);
            }

        }
    }

}
