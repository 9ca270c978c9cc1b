/*
 * Shows budget application progress for a chosen model, year, version and data type as a tree
 * grid: report schemes at the top, their organizations below, and each organization row filled
 * with its application or collection bill and the central approval bill covering it. A rebuild
 * runs refreshEntry → getSchemeOrgTree → creatLeftTreeData (schemes and orgs filtered by
 * permission sets) → setBillDataToNodeData (bills attached) → rows written depth first → distinct
 * bill counts shown in labels. Several steps pass data through the page cache (scheme names,
 * scheme business ranges, dealer ids), so they must keep their order. Hyperlinks open the bills,
 * sometimes through an org selection dialog, and the toolbar reruns the build or opens an urge
 * dialog for rows that have dealers.
 */
package kd.epm.eb.formplugin.applyschedule;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplyTempHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.applybill.ApplyBillStatusEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @DESCRIPTION 预算申报进度
 */
public class BgApplyScheduleQueryListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(BgApplyScheduleQueryListPlugin.class);

    /**
     * Key of the model field, also the page-cache key under which modelChanged stores the chosen
     * model id.
     */
    private static final String MODEL = "model";
    /**
     * These keys name both the form fields and the query properties of bills and scheme records,
     * so getBillData and getHasAdminSchemes read the same names.
     */
    private static final String DATATYPE_KEY = "datatype";
    private static final String YERA_KEY = "year";
    private static final String VERSION_KEY = "version";

    private static final String TOOLBARAP = "toolbarap";

    /**
     * Toolbar item keys dispatched in itemClick.
     */
    private static final String BTN_TASKURGE = "btn_taskurge";

    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * The model is resolved before the filter and the grid because both read it through
     * getModelId. When no model is found, initDim does not run, so the three dimension fields are
     * not filled from the saved selection; getRecords then returns null whenever one of them is
     * empty, leaving the grid with no rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initModel();
        setModelFilter();
        refreshEntry();
    }

    /**
     * Takes the model from the user's saved selection. When none is found, only a tip is shown and
     * the dimension fields are left as they are.
     */
    private void initModel() {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, Boolean.FALSE);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。","BgApplyScheduleQueryListPlugin_0","epm-eb-formplugin", new Object[0]));
        } else {
            this.getModel().setValue(MODEL, modelId);
            // The model value and its page-cache entry are set before initDim loads the remembered
            // year, version and data type.
            modelChanged(modelId);
            initDim();
        }
    }

    /**
     * Restores year, version and data type from the saved selection under the keys Period, Version
     * and DataType, the same keys saveUserSelectYVD writes. With no saved selection, all three
     * fields are cleared.
     */
    private void initDim(){
        HashMap userSelect = UserSelectUtils.getWholeUserSelect(this.getView(), HashMap.class);
        if (userSelect != null) {
            this.getModel().setValue(YERA_KEY, userSelect.get("Period"));
            this.getModel().setValue(VERSION_KEY, userSelect.get("Version"));
            this.getModel().setValue(DATATYPE_KEY, userSelect.get("DataType"));
        } else {
            this.getModel().setValue(YERA_KEY, null);
            this.getModel().setValue(VERSION_KEY, null);
            this.getModel().setValue(DATATYPE_KEY, null);
        }
    }

    /**
     * Hooks the toolbar, the four F7 fields (all handled by beforeF7Select) and hyperlink clicks
     * on the tree grid's bill columns.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
        addF7SelectListener(this,MODEL,YERA_KEY,DATATYPE_KEY,VERSION_KEY);
        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * The event's row index reads the matching bill field on the same row. Application and
     * collection numbers open the application bill after checking it is still current for the
     * model. The audit column opens the central approval bill.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        String fieldName = event.getFieldName();
        if ("applynumber".equals(fieldName)) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("apply", event.getRowIndex());
            if (dynamicObject != null && !isPastPage(dynamicObject.getLong("id"), "apply")) {
                openApplyBillPage(dynamicObject.getString("id"));
            }
        } else if ("collectnumber".equals(fieldName)) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("collect", event.getRowIndex());
            if (dynamicObject != null && !isPastPage(dynamicObject.getLong("id"), "collect")) {
                openApplyBillPage(dynamicObject.getString("id"));
            }
        } else if ("audit".equals(fieldName)) {
            String auditId = (String) this.getModel().getValue("auditid", event.getRowIndex());
            if (auditId != null) {
                Map<String, String> entityMap = new HashMap<>(16);
                Map<String, Set<String>> entityApprovePlanMap = new HashMap<>(16);
                // Thanks to the short-circuit, the two maps are filled only for users without root
                // permission on the model. If the bill's current step is held by more than one
                // centralized approval org, the user picks an org in a modal that receives those
                // maps; otherwise the bill opens directly.
                if (!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), getModelId()) && isExistMultiApproveEntity(IDUtils.toLong(auditId), entityMap, entityApprovePlanMap)) {
                    openApproveBillOrgSelPage(IDUtils.toLong(auditId), entityMap, entityApprovePlanMap);
                } else if (!isPastPage(IDUtils.toLong(auditId), "audit")) {
                    openApproveBillPage(auditId, null);
                }
            }
        }
    }

    /**
     * 单据是否不存在或已过期
     * @param billId 单据id
     * @param billType 单据类型
     */
    private Boolean isPastPage(Long billId,String billType) {
        // Returns true and shows a tip when the bill is not among the current bills. For any
        // billType other than apply, collect or audit, existCurrentBill stays false, so the result
        // is also true.
        Boolean existCurrentBill = false;
        if ("apply".equals(billType) || "collect".equals(billType)) {
            existCurrentBill = ReportSchemeService.getInstance().isExistCurrentApCoBill(getModelId(), billId);
        } else if ("audit".equals(billType)) {
            existCurrentBill = ReportSchemeService.getInstance().isExistCurrentAuditBill(getModelId(), billId);
        }
        if (!existCurrentBill) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的单据不存在或已过期，请刷新页面后重试。","BgApplyScheduleQueryListPlugin_1","epm-eb-formplugin", new Object[0]));
        }
        return !existCurrentBill;
    }

    /**
     * Passes both maps as JSON to the org selection dialog. Its result comes back through
     * closedCallBack under action id select_entity, the only action id that method handles.
     */
    private void openApproveBillOrgSelPage(Long billId,Map<String, String> entityMap,Map<String, Set<String>> entityApprovePlanMap) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_approvebillentitysel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("请选择组织","BgApplyScheduleQueryListPlugin_2", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("billId",billId);
        showParameter.setCustomParam("entityMap",SerializationUtils.toJsonString(entityMap));
        showParameter.setCustomParam("entityApprovePlanMap",SerializationUtils.toJsonString(entityApprovePlanMap));
        CloseCallBack closeCallBack = new CloseCallBack(this, "select_entity");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the approval plans at the bill's current workflow step. For each centralized plan it
     * records org number → org name in entityMap and adds the plan's scheme number to a set stored
     * first under the org name, then also under the org number, so both keys share one set.
     * Returns true only for more than one distinct org number: plans at orgs O1 and O2 give true,
     * two plans at O1 give false.
     */
    private boolean isExistMultiApproveEntity(Long billId,Map<String, String> entityMap,Map<String, Set<String>> entityApprovePlanMap) {
        DynamicObject billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_centralappbill");
        Set<String> approvePlans = new HashSet<>();
        getPlansInWorkFlow(billId.toString(),billObject,approvePlans);
        Map<String, Map<String, Object>> approvePlanInfo = CentralApprovePlanService.getInstance().getApprovePlanInfoByNumbers(approvePlans, this.getModelId());
        if (approvePlanInfo != null && approvePlanInfo.size() > 0) {
            for (Map<String, Object> object : approvePlanInfo.values()) {
                if ((Boolean) object.get("centralizedstatus")) {
                    String centralizeApproveOrgNumber = (String) object.get("centralizeApproveOrgNumber");
                    String centralizeApproveOrgName = (String) object.get("centralizeApproveOrgName");
                    String approveSchemeNumber = (String) object.get("approveSchemeNumber");
                    entityMap.put(centralizeApproveOrgNumber,centralizeApproveOrgName);
                    Set<String> orgApprovePlans = entityApprovePlanMap.computeIfAbsent(centralizeApproveOrgName, k -> new HashSet<>());
                    orgApprovePlans.add(approveSchemeNumber);
                    entityApprovePlanMap.put(centralizeApproveOrgNumber,orgApprovePlans);
                }
            }
        }
        if (entityMap.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Opens the application or collection bill in a new main tab. The status is view for bill
     * status B, C or D and edit otherwise. It is then forced to view, with NOT_CREATOR set, when
     * the user neither created the bill nor has root permission on the model.
     */
    private void openApplyBillPage(String billId) {
        IFormView parentView = this.getView().getParentView();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, "eb_bgapplybill");
        ApplyBillType billType = ApplyBillType.getBillTypeByNumber(dynamicObject.getString("billtype"));
        String billNumber = dynamicObject.getString("billnumber");
        BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(dynamicObject.getLong("applyscheme.id"), this.getModelId(), billNumber, billType);
        Long orgId = dynamicObject.getLong("org.id");
        baseShowParameter.setCustomParam("orgId", orgId);
        baseShowParameter.setPkId(billId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billStatus = dynamicObject.getString("billstatus");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        if ("C".equals(billStatus) || "D".equals(billStatus) || "B".equals(billStatus)) {
            baseShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            baseShowParameter.setStatus(OperationStatus.EDIT);
        }

        if(!checkCreator(dynamicObject)){
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setCustomParam("NOT_CREATOR","true");
        }
        // The page id is this page's id followed by the bill id, so reopening the same bill from
        // this page targets the same page id.
        baseShowParameter.setPageId(this.getView().getPageId() + billId);
        // When this form sits inside a parent view, the bill is shown through the parent and the
        // parent's pending actions are sent with this view's response. Otherwise this view shows
        // it itself.
        if (parentView == null) {
            baseShowParameter.setParentPageId(this.getView().getPageId());
            baseShowParameter.setParentFormId(this.getView().getEntityId());
            this.getView().showForm(baseShowParameter);
        } else {
            baseShowParameter.setParentPageId(parentView.getPageId());
            baseShowParameter.setParentFormId(parentView.getEntityId());
            parentView.showForm(baseShowParameter);
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * The user may edit only as the bill's creator or with root permission on the current model.
     */
    private boolean checkCreator(DynamicObject bill) {
        Long userId = getUserId();
        return checkCreator(bill, userId) || isModelManager(userId);
    }

    /**
     * True only when the bill's creater.id equals the given user id.
     */
    private boolean checkCreator(DynamicObject bill, Long currentUser) {
        Long creator = bill.getLong("creater.id");
        return creator != null && creator.equals(currentUser);
    }

    private boolean isModelManager(Long currentUser) {
        Long modelId = getModelId();
        return ModelServiceHelper.isUserHasRootPermByModel(currentUser, modelId);
    }

    /**
     * Dialogs closed without data return early. Only the org selection result is handled; it is a
     * map whose billId, selectedOrgNumber and approvePlanNumbers entries openApproveBillPage
     * reads.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        if ("select_entity".equals(key)) {
            openApproveBillPage(null,(Map) returnData);
        }
    }

    /**
     * With no dialog result, opens the approval bill by billId. With a result, billId is taken
     * from that result, nothing opens when no org was selected, and otherwise the bill opens with
     * two JSON custom parameters: the central plan ids of the selected orgs and the templates of
     * the returned approve plans.
     */
    private void openApproveBillPage(String billId,Map<String,Object> returnData) {
        Map<String, Object> openParameter = new HashMap<>(16);
        if (returnData == null) {
            openParameter.put("formId", "eb_centralappbill");
            openParameter.put("pkId", billId);
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            this.getView().showForm(formShowParameter);
        } else {
            billId = returnData.get("billId").toString();
            if (returnData.get("selectedOrgNumber") == null) {
                return;
            } else {
                openParameter.put("formId", "eb_centralappbill");
                openParameter.put("pkId", billId);
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setShowTitle(true);
                Set<Long> centralPlans = getCentralPlansBySelOrg(billId,(Set)returnData.get("selectedOrgNumber") );
                Set<Long> templates = getApprovePlanTemplates((Set)returnData.get("approvePlanNumbers"),IDUtils.toLong(billId));
                formShowParameter.setCustomParam("centralPlans",SerializationUtils.toJsonString(centralPlans));
                formShowParameter.setCustomParam("templates",SerializationUtils.toJsonString(templates));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Repeats the workflow plan lookup of isExistMultiApproveEntity and keeps centralizePlanId for
     * each centralized plan whose org number was selected. For example, plans at O1 and O2 with
     * only O1 selected give just O1's plan id.
     */
    private Set<Long> getCentralPlansBySelOrg(String billId,Set<String> selectedOrgNumber) {
        DynamicObject billObject = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(billId), "eb_centralappbill");
        Set<Long> centralPlans = new HashSet<>(16);
        Set<String> approvePlans = new HashSet<>(16);
        getPlansInWorkFlow(billId,billObject,approvePlans);
        Map<String, Map<String, Object>> approvePlanInfo = CentralApprovePlanService.getInstance().getApprovePlanInfoByNumbers(approvePlans, this.getModelId());
        if (approvePlanInfo != null && approvePlanInfo.size() > 0) {
            for (Map<String, Object> object : approvePlanInfo.values()) {
                if ((Boolean) object.get("centralizedstatus")) {
                    String centralizeApproveOrgNumber = (String) object.get("centralizeApproveOrgNumber");
                    if (selectedOrgNumber.contains(centralizeApproveOrgNumber)) {
                        centralPlans.add((Long) object.get("centralizePlanId"));
                    }
                }
            }
        }
        return centralPlans;
    }

    /**
     * Uses the approval bill's own model id rather than the form's, and returns null when the bill
     * cannot be loaded.
     */
    private Set<Long> getApprovePlanTemplates(Set<String> selectOrgNumber,Long billId) {
        DynamicObject billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_centralappbill");
        if (billObject != null) {
            Long modelId = billObject.getLong("model.id");
            return CentralApprovePlanService.getInstance().getApprovePlanTemplatesByNumbers(selectOrgNumber, modelId);
        }
        return null;
    }

    /**
     * Null or zero ids are ignored, so the cached model and the saved selection keep their
     * previous values.
     */
    private void modelChanged(final Long modelId) {
        if (IDUtils.isNotEmptyLong(modelId)) {
            this.getPageCache().put(MODEL, modelId.toString());
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
    }

    /**
     * Each model filter from ModelUtil is ORed with id = current model, so the model already on
     * the form stays selectable even when the other filters would exclude it.
     */
    private void setModelFilter() {
        QFilter filter1 = new QFilter("id", "=", this.getModelId());
        BasedataEdit basedataEdit = this.getView().getControl(MODEL);
        // The app id is set on the show parameter before ModelUtil builds the filters from this
        // view.
        this.getView().getFormShowParameter().setAppId("bgmd");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());
        List<QFilter> filters = new ArrayList(modelFilters.size());
        for (QFilter filter : modelFilters) {
            filter.or(filter1);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }

    /**
     * The model F7 merges the control's filters (set by setModelFilter) with ModelUtil's filters.
     * Any other field needs a model first, then opens a single-select member F7 on the dimension
     * returned by getCurrentDimNumber.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(MODEL)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            BasedataEdit control = (BasedataEdit)this.getControl(MODEL);
            List<QFilter> qFilterList = control.getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else {
            Long modelId = this.getModelId();
            if (IDUtils.isEmptyLong(modelId)) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadResFormat("请先选择体系","BgApplyScheduleQueryListPlugin_3", "epm-eb-formplugin", new Object[0]));
            } else {
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,this.getCurrentDimNumber(key)), ListSelectedRow.class.getName());
                if (key.equals(YERA_KEY)) {
                    // The year F7 lists members at level 2 plus any period used by a scheme that
                    // has an application template. With periods {P1} the filter is level = 2 OR id
                    // in {P1}; with none, only the level filter applies.
                    QFilter qFilter = new QFilter("level", "=", 2);
                    Set<Long> periodsOfSchemeHasApTem = ReportSchemeAssignService.getInstance().getPeriodsOfSchemeHasApTem(this.getModelId());
                    if (periodsOfSchemeHasApTem.size() > 0) {
                        qFilter.or("id","in",periodsOfSchemeHasApTem);
                    }
                    f7Param.addCustomCommFilter(qFilter);
                }
                NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
            }
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNum = null;
        if (controlKey.equals(YERA_KEY)) {
            dimNum = SysDimensionEnum.BudgetPeriod.getNumber();
        } else if (controlKey.equals(DATATYPE_KEY)) {
            dimNum = SysDimensionEnum.DataType.getNumber();
        } else if (controlKey.equals(VERSION_KEY)){
            dimNum = SysDimensionEnum.Version.getNumber();
        }
        return dimNum;
    }

    /**
     * A model change caches and saves the model, reloads the remembered dimensions, then rebuilds
     * the grid. A change to year, version or data type rebuilds first and then saves the three
     * current ids as the user's selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        switch (itemKey) {
            case MODEL:
                modelChanged((Long) getValue(MODEL,"id"));
                initDim();
                refreshEntry();
                break;
            case YERA_KEY:
            case VERSION_KEY:
            case DATATYPE_KEY:
                refreshEntry();
                saveUserSelectYVD();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the ids under Period, Version and DataType, the keys initDim reads. A cleared field
     * stores null. The double-brace block creates an anonymous HashMap subclass whose initializer
     * does the puts.
     */
    private void saveUserSelectYVD() {
        Long yearId = (Long)getValue(YERA_KEY, "id");
        Long versionId = (Long)getValue(VERSION_KEY, "id");
        Long datatypeId = (Long)getValue(DATATYPE_KEY, "id");
        Map<String, Long> userSelect = new HashMap<String, Long>() {
            {
                this.put("Period", yearId);
                this.put("Version", versionId);
                this.put("DataType", datatypeId);
            }
        };
        UserSelectUtils.saveWholeUserSelect(this.getView(), getModelId(), userSelect);
    }

    /**
     * Full rebuild from the current field values. Clearing the entry first keeps rows from the
     * previous selection from staying in the grid; then the tree is built with bills attached,
     * rows are written, scheme rows are expanded, the first row is selected and the labels are
     * recounted.
     */
    private void refreshEntry() {
        this.getModel().deleteEntryData("treeentryentity");
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        TreeNode root = getSchemeOrgTree();
        ArrayList<Integer> schemeRowIndex = new ArrayList<>();
        createTreeEntryEntityAllRows(root,schemeRowIndex);

        // expandOne takes an int array, so the collected scheme row indexes are copied into one.
        int[] schemeRows = new int[schemeRowIndex.size()];
        for(int i=0;i<schemeRowIndex.size();i++) {
            schemeRows[i] = schemeRowIndex.get(i);
        }
        treeEntryGrid.expandOne(schemeRows);
        this.getView().updateView("treeentryentity");
        treeEntryGrid.selectRows(0);
        // Counting runs last because it reads the rows just written.
        countBillNumbers();
    }

    /**
     * Counts distinct numbers over all rows: application, collection and approval bills, plus
     * approval numbers grouped by the status text of each row's billstatus. Sets remove
     * duplicates, so audit values A1, A1, A2 on three rows show approvals as 2.
     */
    private void countBillNumbers(){
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        Map<String,Set<String>> billCount = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(entity)) {
            for (DynamicObject dynamicObject : entity) {
                if (StringUtils.isNotEmpty(dynamicObject.getString("applynumber"))) {
                    Set<String> applyNumbers = billCount.computeIfAbsent("apply", k -> new HashSet<>(16));
                    applyNumbers.add(dynamicObject.getString("applynumber"));
                }
                if (StringUtils.isNotEmpty(dynamicObject.getString("collectnumber"))) {
                    Set<String> collectNumbers = billCount.computeIfAbsent("collect", k -> new HashSet<>(16));
                    collectNumbers.add(dynamicObject.getString("collectnumber"));
                }
                if (StringUtils.isNotEmpty(dynamicObject.getString("audit"))) {
                    Set<String> collectNumbers = billCount.computeIfAbsent("audit", k -> new HashSet<>(16));
                    collectNumbers.add(dynamicObject.getString("audit"));
                }
                if (StringUtils.isNotEmpty(dynamicObject.getString("audit")) && StringUtils.isNotEmpty(dynamicObject.getString("billstatus"))) {
                    String billStatus = ApplyBillStatusEnum.getStatusByNumber(dynamicObject.getString("billstatus")).toString();
                    Set<String> appBillStatusNumbers = billCount.computeIfAbsent(billStatus, k -> new HashSet<>(16));
                    appBillStatusNumbers.add(dynamicObject.getString("audit"));
                }
            }
        }
        // Creating each key the labels read means an empty grid shows 0 in every label instead of
        // leaving the previous text.
        billCount.computeIfAbsent("apply", k -> new HashSet<>());
        billCount.computeIfAbsent("collect", k -> new HashSet<>());
        billCount.computeIfAbsent("audit", k -> new HashSet<>());
        billCount.computeIfAbsent(AppBillStatusEnum.SUBMITTED.toString(), k -> new HashSet<>());
        billCount.computeIfAbsent(AppBillStatusEnum.AUDITED.toString(), k -> new HashSet<>());
        if (billCount.get("apply") != null) {
            Label label = getView().getControl("lable_apply");
            label.setText(ResManager.loadResFormat("申报单（%1）","BgApplyScheduleQueryListPlugin_4", "epm-eb-formplugin", new Object[]{billCount.get("apply").size()}));
        }
        if (billCount.get("collect") != null) {
            Label label = getView().getControl("lable_collect");
            label.setText(ResManager.loadResFormat("汇总单（%1）","BgApplyScheduleQueryListPlugin_5", "epm-eb-formplugin", new Object[]{billCount.get("collect").size()}));
        }
        if (billCount.get("audit") != null) {
            Label label = getView().getControl("lable_audit");
            label.setText(ResManager.loadResFormat("审批单（%1）","BgApplyScheduleQueryListPlugin_6", "epm-eb-formplugin", new Object[]{billCount.get("audit").size()}));
        }
        if (billCount.get(AppBillStatusEnum.SUBMITTED.toString()) != null) {
            Label label = getView().getControl("lable_inapprove");
            label.setText(ResManager.loadResFormat("审批中（%1）","BgApplyScheduleQueryListPlugin_7", "epm-eb-formplugin", new Object[]{billCount.get(AppBillStatusEnum.SUBMITTED.toString()).size()}));
        }
        if (billCount.get(AppBillStatusEnum.AUDITED.toString()) != null) {
            Label label = getView().getControl("lable_approved");
            label.setText(ResManager.loadResFormat("已审批（%1）","BgApplyScheduleQueryListPlugin_8", "epm-eb-formplugin", new Object[]{billCount.get(AppBillStatusEnum.AUDITED.toString()).size()}));
        }
    }

    /**
     * Bills load before dealer ids because getBillData writes the dealerIds page cache that
     * getDealerIdsMap reads. In the other order, the dealers of the previous build, or none, would
     * be used.
     */
    private void setBillDataToNodeData(TreeNode root){
        List<TreeNode> schemeNodes = root.getChildren();
        if(CollectionUtils.isEmpty(schemeNodes)){
            return;
        }
        Map<String, DynamicObject> bills = getBillData();
        Map<String, List<Long>> dealerIdsMap = getDealerIdsMap();
        for(TreeNode schemeNode:schemeNodes){
            updateNodeData(schemeNode,bills,dealerIdsMap);
        }
    }

    /**
     * For each org child, finds its application and collection bills by scheme_org_billtype and,
     * through each bill's number, the approval bill covering it. An org with only one of the two
     * keeps it on its own row. With both, the application stays on the org row and the collection
     * goes to a new sibling row with the same text, a fresh id and its own approval info. Then
     * recurses into the org's children.
     */
    private void updateNodeData(TreeNode node,Map<String, DynamicObject> bills,Map<String, List<Long>> dealerIdsMap){
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isEmpty(children)){
            return;
        }
        List<TreeNode> newEntry=new ArrayList();
        for(TreeNode orgNode:children){
            Map<String,Object> data = (Map)orgNode.getData();
            String orgId = (String) data.get("orgId");
            Long schemeId = (Long) data.get("schemeId");
            // Keys match those getBillData builds from applyscheme, org and billtype; scheme 10,
            // org 20 and type number X give 10_20_X.
            String applyKey = schemeId + "_" + orgId + "_" + ApplyBillType.APPLY.getNumber();
            String collectKey = schemeId + "_" + orgId + "_" + ApplyBillType.COLLECY.getNumber();
            if (bills.get(applyKey) != null) {
                data.put("apply",bills.get(applyKey));
                data.put("apply_id",bills.get(applyKey).getLong("id"));
                String billNumber = bills.get(applyKey).getString("billnumber");
                data.put("apply_number",billNumber);
                setApproveBillInfo(billNumber, data, bills, dealerIdsMap);
            }
            if(bills.get(applyKey) != null && bills.get(collectKey) != null){
                TreeNode node1 = new TreeNode();
                Long id1 = GlobalIdUtil.genGlobalLongId();
                node1.setId(id1.toString());
                node1.setText(orgNode.getText());
                node1.setParentid(node.getId());
                Map<String, Object> data1 = new HashMap<>(16);
                data1.put("schemeId",schemeId);
                data1.put("orgId", orgId);
                data1.put("isScheme",Boolean.FALSE);
                data1.put("collect",bills.get(collectKey));
                data1.put("collect_id",bills.get(collectKey).getLong("id"));
                String billNumber = bills.get(collectKey).getString("billnumber");
                data1.put("collect_number",billNumber);
                setApproveBillInfo(billNumber, data1, bills, dealerIdsMap);
                node1.setData(data1);
                newEntry.add(node1);
            } else if (bills.get(collectKey) != null) {
                data.put("collect", bills.get(collectKey));
                data.put("collect_id", bills.get(collectKey).getLong("id"));
                String billNumber = bills.get(collectKey).getString("billnumber");
                data.put("collect_number", billNumber);
                setApproveBillInfo(billNumber, data, bills, dealerIdsMap);
            }
            updateNodeData(orgNode,bills,dealerIdsMap);
        }
        // Each new collection row is inserted just before every child with the same text, and the
        // extra j++ skips the original that the insertion shifted right. Children [A, B] with a
        // new A' become [A', A, B].
        if(newEntry.size()>0) {
            for (int i = 0; i < newEntry.size(); i++) {
                for (int j = 0; j < node.getChildren().size(); j++) {
                    if (newEntry.get(i).getText() != null && newEntry.get(i).getText().equals(node.getChildren().get(j).getText())) {
                        node.getChildren().add(j, newEntry.get(i));
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Parses the dealerIds JSON that getBillData caches, keyed by approval bill id as text. The
     * map is empty when nothing has been cached.
     */
    private Map<String, List<Long>> getDealerIdsMap() {
        String dealerIdsStr = (String) this.getView().getPageCache().get("dealerIds");
        Map<String, List<Long>> dealerIdsMap = new HashMap<>(16);
        if (dealerIdsStr != null) {
            dealerIdsMap = (Map<String, List<Long>>) ObjectSerialUtil.parseObject(dealerIdsStr, new TypeReference<Map<String, List<Long>>>() {}, new Feature[0]);
        }
        return dealerIdsMap;
    }

    /**
     * Pre-order walk: each node gets a row before its children, so every row follows its parent's
     * row. The root itself gets no row.
     */
    private void createTreeEntryEntityAllRows(TreeNode root,ArrayList<Integer> schemeRowIndex){
        List<TreeNode> children = root.getChildren();
        if(children==null || children.size()==0){
            return;
        }
        for(TreeNode child:children){
            int rowIndex = this.getModel().createNewEntryRow("treeentryentity");
            updateTreeEntryEntityData(rowIndex,child,schemeRowIndex);
            createTreeEntryEntityAllRows(child,schemeRowIndex);
        }
    }

    /**
     * Copies the node's id, parent id and text, plus every bill field in its data map, into the
     * row. Dealer ids are joined with commas; getRowEntity later tests that field to pick rows to
     * urge. Scheme rows are recorded for expansion, and any node with children is marked as a
     * group node.
     */
    private void updateTreeEntryEntityData(int rowIndex,TreeNode node,ArrayList<Integer> schemeRowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        rowEntity.set("applyinfo",node.getText());
        rowEntity.set("id",node.getId());
        rowEntity.set("pid",node.getParentid());
        Map<String,Object> data = (Map) node.getData();
        if (data != null) {
            rowEntity.set("apply",data.get("apply"));
            rowEntity.set("apply_id",data.get("apply_id"));
            rowEntity.set("collect",data.get("collect"));
            rowEntity.set("collect_id",data.get("collect_id"));
            rowEntity.set("applynumber",data.get("apply_number"));
            rowEntity.set("collectnumber",data.get("collect_number"));
            rowEntity.set("audit",data.get("audit"));
            rowEntity.set("auditid",data.get("audit_id"));
            rowEntity.set("billstatus",data.get("billstatus"));
            rowEntity.set("dealer",data.get("dealer"));
            rowEntity.set("approveorg",data.get("approveorg"));
            rowEntity.set("auditdate",data.get("auditdate"));
            List dealerids = (List) data.get("dealerids");
            if (CollectionUtils.isNotEmpty(dealerids)) {
                rowEntity.set("dealerids", StringUtils.join(dealerids.toArray(), ","));
            }
            if(data.get("isScheme")!=null && (Boolean)data.get("isScheme")) {
                schemeRowIndex.add(rowIndex);
            }
        }
        if(node.getChildren()!=null && node.getChildren().size()>0){
            rowEntity.set("isgroupnode",Boolean.TRUE);
        }
    }

    /**
     * Refresh reruns the full rebuild with the current model and dimension values.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_TASKURGE:
                openTaskUrgePage();
                break;
            case BTN_REFRESH:
                refreshEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Sends every row that has dealer ids, as JSON, together with the current model, year, version
     * and data type ids, to the urge dialog. With no such row it shows a tip and opens nothing.
     */
    private void openTaskUrgePage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskurge");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("任务催办","BgApplyScheduleQueryListPlugin_9","epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskUrge_close");
        showParameter.setCloseCallBack(closeCallBack);
        List<DynamicObject> rowEntity = getRowEntity();
        if (rowEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无待催办任务。","BgApplyScheduleQueryListPlugin_10","epm-eb-formplugin", new Object[0]));
            return;
        } else {
            showParameter.setCustomParam("rowEntity",SerializationUtils.toJsonString(rowEntity));
        }

        showParameter.setCustomParam("model",getValue(MODEL,"id"));
        showParameter.setCustomParam("year",getValue(YERA_KEY,"id"));
        showParameter.setCustomParam("version",getValue(VERSION_KEY,"id"));
        showParameter.setCustomParam("datatype",getValue(DATATYPE_KEY,"id"));
        this.getView().showForm(showParameter);
    }

    /**
     * A row qualifies when its dealerids text is non-empty, which happens only when getBillData
     * found dealers for the row's approval bill.
     */
    private List<DynamicObject> getRowEntity() {
        List<DynamicObject> rowEntity = new ArrayList<>();
        if (this.getModel().getEntryEntity("treeentryentity") != null) {
            for (DynamicObject dynamicObject : this.getModel().getEntryEntity("treeentryentity")) {
                if (StringUtils.isNotEmpty(dynamicObject.getString("dealerids"))) {
                    rowEntity.add(dynamicObject);
                }
            }
        }
        return rowEntity;
    }

    /**
     * Builds root → scheme → org nodes under a root with a fresh id. Each scheme node is the top
     * node of that scheme's org tree, re-identified with the scheme id and marked isScheme so its
     * row gets expanded.
     */
    private TreeNode getSchemeOrgTree(){
        Long rootId = GlobalIdUtil.genGlobalLongId();
        TreeNode rootNode = new TreeNode("0",rootId.toString(), ResManager.loadKDString("根","BgBillTreeTypeEnum_2","epm-eb-common", new Object[0]));
        // creatLeftTreeData must run before getSchemeIdNameMap because it writes the
        // schemeIdNameMap cache through getHasAdminSchemes.
        Map<Long, TreeNode> schemeOrgMap = creatLeftTreeData();
        if (schemeOrgMap == null || schemeOrgMap.size() == 0) {
            return rootNode;
        }
        Map<String, String> schemeIdNameMap = getSchemeIdNameMap();
        for (Map.Entry<Long, TreeNode> longTreeNodeEntry : schemeOrgMap.entrySet()) {
            Long key = longTreeNodeEntry.getKey();
            TreeNode treeNode = longTreeNodeEntry.getValue();
            treeNode.setId(key.toString());
            // Without cached names, the node keeps the text it had in the org tree.
            if (schemeIdNameMap != null) {
                treeNode.setText(schemeIdNameMap.get(key.toString()));
            }
            treeNode.setParentid(rootId.toString());
            Map<String,Object> data = new HashMap<>(16);
            data.put("isScheme",Boolean.TRUE);
            treeNode.setData(data);
            // resetOrgId gives org nodes fresh ids, since the same org under two schemes would
            // otherwise give two rows one id. The real org id moves into the node data, where
            // updateNodeData reads it.
            resetOrgId(treeNode,key);
            List<TreeNode> children = treeNode.getChildren();
            if (children != null && children.size() != 0) {
                for (TreeNode child : children) {
                    child.setParentid(key.toString());
                }
            }
            rootNode.addChild(treeNode);
        }
        setBillDataToNodeData(rootNode);
        return rootNode;
    }

    /**
     * Map keys come back from JSON as text, hence the lookup by key.toString() in
     * getSchemeOrgTree. Returns null when nothing is cached.
     */
    private Map<String,String> getSchemeIdNameMap(){
        String cacheSchemeIdNameMap = this.getPageCache().get("schemeIdNameMap");
        Map<String,String> schemeIdNameMap = null;
        if (cacheSchemeIdNameMap != null) {
            schemeIdNameMap = (Map) SerializationUtils.fromJsonString(cacheSchemeIdNameMap, HashMap.class);
        }
        return  schemeIdNameMap;
    }

    /**
     * Steps: permission sets per business range; scheme records for the chosen year, version and
     * data type; schemes kept by getHasAdminSchemes; their org assignments; orgs kept by
     * getSchemeOrgMap; one org tree per scheme. A null or empty result at these steps returns
     * null, which getSchemeOrgTree turns into an empty tree.
     */
    private Map<Long, TreeNode> creatLeftTreeData() {
        Map<Long,Set<Long>> noAdminMap = getNoAdminMap();
        DynamicObjectCollection dynamicObjects = getRecords();
        if(dynamicObjects!=null&&dynamicObjects.size() != 0) {
            Set<Long> adminSchemes = getHasAdminSchemes(dynamicObjects,noAdminMap);
            if(adminSchemes.size()==0){
                return null;
            }
            DynamicObjectCollection proOrgobjects = ReportSchemeService.getInstance().queryRecordBySchemeIds(IDUtils.toLongs(adminSchemes));
            if(proOrgobjects==null){
                return null;
            }
            Map<Long, Set<Long>> schemeOrgMap = getSchemeOrgMap(proOrgobjects,noAdminMap);
            if(schemeOrgMap.size()==0){
                return null;
            }
            Map<Long, TreeNode> schemeOrgTree = getOrgTree(schemeOrgMap);

            Map<Long,TreeNode> schemeOrgTreeMap = new HashMap<>(16);
            // Iterating over the kept schemes leaves out any scheme that got no org tree.
            for (Long schemeId : adminSchemes) {
                if(schemeOrgTree.get(schemeId)==null){
                    continue;
                }
                schemeOrgTreeMap.put(schemeId,schemeOrgTree.get(schemeId));
            }
            return schemeOrgTreeMap;
        } else {
            return null;
        }
    }

    /**
     * Builds one org tree per scheme from orgs whose status is C and whose id is in the scheme's
     * set. Schemes with an empty set are skipped.
     */
    private Map<Long, TreeNode> getOrgTree(Map<Long, Set<Long>> schemeOrgMap) {
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        Map<Long, TreeNode> schemeOrgTree = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : schemeOrgMap.entrySet()) {
            Long scheme = entry.getKey();
            Set<Long> orgIds = entry.getValue();
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            QFilter qf = new QFilter("status", "=", 'C').and("id", "in", orgIds);
            TreeNode orgTreeNode = instance.buildOrgTreeByFilters(this.getModelId(), qf, null);
            schemeOrgTree.put(scheme, orgTreeNode);
        }
        return schemeOrgTree;
    }

    private TreeNode copyOrgTree(TreeNode treeNode) {
        TreeNode node = new TreeNode();
        node.setId(treeNode.getId());
        node.setText(treeNode.getText());
        node.setParentid(treeNode.getParentid());
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            List<TreeNode> childrenCopy = new ArrayList<>(children.size());
            for (TreeNode child : children) {
                childrenCopy.add(copyOrgTree(child));
            }
            node.setChildren(childrenCopy);
        }
        return node;
    }

    /**
     * Recursive. Each descendant stores the scheme id and its former id as orgId, then gets a new
     * global id. Its parent id points to the parent's new id, because a parent is reset before its
     * children are visited; at the top level that parent id is the scheme id.
     */
    private void resetOrgId(TreeNode rootNode,Long schemeId){
        List<TreeNode> children = rootNode.getChildren();
        if(children!=null) {
            for (TreeNode node : children) {
                Map<String, Object> data = new HashMap<>(16);
                data.put("schemeId",schemeId);
                data.put("orgId", node.getId());
                data.put("isScheme",Boolean.FALSE);
                node.setData(data);
                Long id = GlobalIdUtil.genGlobalLongId();
                node.setId(id.toString());
                node.setParentid(rootNode.getId());
                resetOrgId(node,schemeId);
            }
        }
    }

    /**
     * The key is an application or collection bill number. getBillData stores each approval bill
     * under the numbers of its source bills, so a hit means an approval bill covers this bill.
     * Copies that bill's number, id, approve org, dealer names, source numbers, audit date and
     * status, and its dealer ids when there are any.
     */
    private void setApproveBillInfo(String key, Map<String, Object> data, Map<String, DynamicObject> bills, Map<String, List<Long>> dealerIdsMap) {
        if (bills.get(key) != null) {
            if (CollectionUtils.isNotEmpty(dealerIdsMap.get(bills.get(key).getString("id")))) {
                data.put("dealerids", dealerIdsMap.get(bills.get(key).getString("id")));
            }
            data.put("audit", bills.get(key).getString("billno"));
            data.put("audit_id", bills.get(key).getLong("id"));
            data.put("approveorg", bills.get(key).getString("approveorg"));
            data.put("dealer", bills.get(key).getString("dealer"));
            data.put("sourcebillno", bills.get(key).getString("sourcebillno"));
            data.put("auditdate", bills.get(key).getDate("auditdate"));
            data.put("billstatus", bills.get(key).getString("billstatus"));
        }
    }

    /**
     * Returns one map holding two kinds of keys: scheme_org_billtype for application and
     * collection bills, and bill number for approval bills. Both queries filter on the current
     * model, year, version and data type, and approval bills with status F are excluded.
     */
    private Map<String,DynamicObject> getBillData(){
        Map<String,DynamicObject> map = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter = qFilter.and(new QFilter(YERA_KEY, "=", this.getValue("year", "id")));
        qFilter = qFilter.and(new QFilter(VERSION_KEY, "=", this.getValue(VERSION_KEY, "id")));
        qFilter = qFilter.and(new QFilter(DATATYPE_KEY, "=", this.getValue(DATATYPE_KEY, "id")));
        String selectFiled="id,billnumber,billtype,billstatus,applyscheme,org,modifier,modifydate,auditdate";
        DynamicObjectCollection list = QueryServiceHelper.query("eb_bgapplybill", selectFiled,
                new QFilter[] {qFilter});
        if (list != null) {
            for (DynamicObject dynamicObject : list) {
                map.put(dynamicObject.getString("applyscheme") + "_" + dynamicObject.getString("org") +"_"+dynamicObject.getString("billtype"), dynamicObject);
            }
        }
        String selectFiled1="id,billno,billstatus,reportscheme,reportentity,dealer,modifier.name,auditdate,sourcebillno,approveorg,model.id";
        DynamicObjectCollection list1 = QueryServiceHelper.query("eb_centralappbill", selectFiled1, new QFilter[] { qFilter.and(new QFilter("billstatus", "!=", "F")) });
        if (list1 != null) {
            Set<String> pkIds = new HashSet<>(16);
            Map<String,DynamicObject> entities = new HashMap<>(16);
            for (DynamicObject dynamicObject : list1) {
                pkIds.add(dynamicObject.getString("id"));
                entities.put(dynamicObject.getString("id"), dynamicObject);
            }
            Map<String, List<Long>> dealerIdsMap = new HashMap<>(16);
            Map<String, Map<String,Object>> entityInfos = getEntityInfos(pkIds);
            Map<String, List<BizProcessStatus>> status = WorkflowServiceHelper.getBizProcessStatus(pkIds.toArray(new String[0]));
            // Source numbers come from the summary bill numbers when there are any, else from the
            // report bill numbers. Each source number becomes a key to this approval bill, and all
            // are joined with "; " for display.
            for (Map.Entry<String,DynamicObject> dynamicObjectEntry : entities.entrySet()) {
                DynamicObject dynamicObject = dynamicObjectEntry.getValue();
                String key = dynamicObjectEntry.getKey();
                Map<String, Object> entryInfo = entityInfos.get(key);
                Object sumbillnoList = entryInfo.get("sumbillno");
                if (sumbillnoList == null || !CollectionUtils.isNotEmpty((Set) sumbillnoList)) {
                    Object reportbillnoList = entryInfo.get("reportbillno");
                    if (reportbillnoList != null && CollectionUtils.isNotEmpty((Set) reportbillnoList)) {
                        dynamicObject.set("sourcebillno", String.join("; ", (Set)reportbillnoList));
                        for (String billNo : (Set<String>) reportbillnoList) {
                            map.put(billNo,dynamicObject);
                        }
                    }
                } else {
                    dynamicObject.set("sourcebillno", String.join("; ", (Set)sumbillnoList));
                    for (String billNo : (Set<String>) sumbillnoList) {
                        map.put(billNo,dynamicObject);
                    }
                }
                // Approve org, dealer names and dealer ids are replaced with workflow data:
                // getApproveOrgStr reads the plans at the current step, and the dealers come from
                // the process status fetched above for all bills in one call.
                Set<String> approveOrgList = getApproveOrgStr(dynamicObjectEntry);
                if (CollectionUtils.isNotEmpty(approveOrgList)){
                    dynamicObject.set("approveorg",String.join("; ", approveOrgList));
                }
                List<String> dealer = CentralAppBillService.getInstance().getDealer(status.get(key), key);
                if (CollectionUtils.isNotEmpty(dealer)) {
                    dynamicObject.set("dealer", String.join("; ", dealer));
                }
                List<Long> dealerIds = CentralAppBillService.getInstance().getBillDealerIds(status.get(key),key);
                dealerIdsMap.put(key, dealerIds);
            }
            // Dealer ids are cached for getDealerIdsMap instead of being returned, keyed by
            // approval bill id.
            this.getView().getPageCache().put("dealerIds", SerializationUtils.toJsonString(dealerIdsMap));
        }
        return map;
    }

    /**
     * For each plan at the bill's current step, gives the centralized org name for a centralized
     * plan and the approve scheme name otherwise. Returns an empty set when the workflow yields no
     * plans or no plan info.
     */
    private Set<String> getApproveOrgStr(Map.Entry<String,DynamicObject> rowEntry) {
        Set<String> approveOrg = new HashSet<>(16);
        Set<String> approvePlans = new HashSet<>();
        getPlansInWorkFlow(rowEntry.getKey(),rowEntry.getValue(),approvePlans);
        if (approvePlans.size() > 0) {
            Map<String, Map<String, Object>> approvePlanInfo = CentralApprovePlanService.getInstance().getApprovePlanInfoByNumbers(approvePlans, rowEntry.getValue().getLong("model.id"));
            if (approvePlanInfo == null || approvePlanInfo.size() == 0) {
                return approveOrg;
            }
            for (Map<String, Object> object : approvePlanInfo.values()) {
                if ((Boolean) object.get("centralizedstatus")) {
                    approveOrg.add((String) object.get("centralizeApproveOrgName"));
                } else {
                    approveOrg.add((String) object.get("approveSchemeName"));
                }
            }
        }
        return approveOrg;
    }
    /**
     * Collects approval plan numbers stored as process variables for the bill's current step.
     * Normally, for each current node id, the part after the last underscore names the variable:
     * a_b_N3 reads variable N3. With no current node, plans are collected only for an admin of the
     * bill's model, from the nodes flowing into the next task, and the result is then true.
     */
    private boolean getPlansInWorkFlow(String businessKey,DynamicObject approveBill,Set<String> plans) {
        boolean adminPerm = false;
        List<Map<String,Object>> nextNode = WorkflowServiceHelper.getNextUserTaskNodeByBusinessKey(businessKey);
        if (nextNode == null || nextNode.size() == 0) {
            return false;
        }
        // Only the first next node is used, and the process containing it supplies the variable
        // list.
        FlowElement flowElement = (FlowElement) nextNode.get(0).get("nextNode");
        if (flowElement == null) {
            return false;
        }
        FlowElementsContainer parentContainer = flowElement.getParentContainer();
        List<Variable> variables = ((kd.bos.workflow.bpmn.model.Process) parentContainer).getVariables();
        Set<String> nodeIds = CentralAppBillService.getInstance().getCurrentNodeNameOrId(null, businessKey, null, false);
        if (nodeIds == null || nodeIds.size() == 0) {
            if (!isModelAdmin(approveBill)) {
                return false;
            }
            List<SequenceFlow> incomingFlows = null;
            // A next node that is not an audit task is handled as an end event.
            if (flowElement instanceof AuditTask) {
                incomingFlows = ((AuditTask) flowElement).getIncomingFlows();
            } else {
                incomingFlows = ((EndEvent) flowElement).getIncomingFlows();
            }
            for (SequenceFlow incomingFlow : incomingFlows) {
                FlowElement sourceFlowElement = incomingFlow.getSourceFlowElement();
                String number = sourceFlowElement.getNumber();
                plans.addAll(getPlansInVariable(number, variables));
            }
            adminPerm = true;
        } else {
            for (String nodeId : nodeIds) {
                String[] node = nodeId.split("_");
                String nodeNum = node[node.length - 1];
                plans.addAll(getPlansInVariable(nodeNum, variables));

            }
        }
        return adminPerm;
    }

    /**
     * Takes the default value of the first variable with that name and splits it on commas, so
     * P1,P2 gives {P1, P2}. No such variable, or a null default, gives an empty set.
     */
    private Set<String> getPlansInVariable(String number,List<Variable> variables){
        Set<String> retPlans = new HashSet<>(16);
        Object planObj = null;
        for (Variable variable : variables) {
            if (number.equals(variable.getName())) {
                planObj = variable.getDefaultValue();
                break;
            }
        }
        if(planObj!=null){
            retPlans.addAll(Arrays.asList(planObj.toString().split(",")));
        }
        return retPlans;
    }

    /**
     * Uses the given bill's model when a bill is passed, else the form's model.
     */
    private boolean isModelAdmin(DynamicObject entry) {
        Long modelId;
        if (entry != null) {
            modelId = entry.getLong("model.id");
        } else {
            modelId = getModelId();
        }
        return CentralAppBillService.getInstance().isModelAdmin(modelId);
    }

    /**
     * Bill ids are parsed to longs for the query, so a non-numeric id throws
     * NumberFormatException. The result is keyed by the same bill ids that getBillData looks up.
     */
    private Map<String, Map<String,Object>> getEntityInfos(Set<String> pkIds) {
        Set<Long> ids = pkIds.stream().map(Long::parseLong).collect(Collectors.toSet());
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "in", ids));
        return CentralAppBillService.getInstance().getCentralAppBillShowText(approveBills);
    }

    /**
     * Expands each assignment's org, by its org range, into entity members of the scheme's org
     * view, skipping rows whose application template is not among the admin templates. A member is
     * dropped when it is in the permission set of the scheme's business range. That range comes
     * from the schemeBizMap cache that getHasAdminSchemes writes, so this must run after it. Also
     * caches member id → assigned org id as orgOrgCache.
     */
    private Map<Long, Set<Long>> getSchemeOrgMap(DynamicObjectCollection proOrgobjects,Map<Long,Set<Long>> noAdminMap) {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> hasPermTemplateIds = BgApplyTempHelper.getInstance().getAdminApplyTemplate(modelId);
        Map<Long, Set<Long>> schemeOrgMap = new HashMap<>(16);
        Map<Long,Long> orgOrgCache = new HashMap<>(16);
        for (DynamicObject dynamicObject : proOrgobjects) {
            Long scheme = dynamicObject.getLong("scheme");
            Long orgViewId = dynamicObject.getLong("scheme.orgview");
            Long applyTemplate = dynamicObject.getLong("applytemplate");
            if(!hasPermTemplateIds.contains(applyTemplate)){
                continue;
            }
            Long orgId = dynamicObject.getLong("org");
            String orgnumber = dynamicObject.getString("org.number");
            int orgrange = dynamicObject.getInt("orgrange");
            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgnumber, orgrange);
            // The cache is parsed again for each record. After JSON its keys are text, hence
            // scheme.toString() and IDUtils.toLong on the value.
            String schemeBizMap = this.getPageCache().get("schemeBizMap");
            Map<String, Long> schBizMap = new HashMap<>(16);
            if (schemeBizMap != null) {
                schBizMap = (Map) SerializationUtils.fromJsonString(schemeBizMap, HashMap.class);
            }
            for (Member member : members) {
                // orgOrgCache is filled before the permission check, so dropped members are mapped
                // too.
                orgOrgCache.put(member.getId(),orgId);
                if(noAdminMap!=null&&noAdminMap.get(IDUtils.toLong(schBizMap.get(scheme.toString())))!=null&&noAdminMap.get(IDUtils.toLong(schBizMap.get(scheme.toString()))).contains(member.getId())){
                    continue;
                }

                schemeOrgMap.computeIfAbsent(scheme,k->new HashSet<>(16));
                Set<Long> set = schemeOrgMap.get(scheme);
                set.add(member.getId());
                schemeOrgMap.put(scheme, set);
            }
        }
        this.getPageCache().put("orgOrgCache",SerializationUtils.toJsonString(orgOrgCache));
        return schemeOrgMap;
    }


    /**
     * For each business range of the model, gathers into one set the member ids that
     * getReadPermMembIds returns for Version, DataType and Entity, the entity ids taken across
     * each entity view of that range. Ranges with no ids get no entry. With no ranges the map is
     * empty, and the later checks filter nothing.
     */
    private Map<Long,Set<Long>> getNoAdminMap() {
        Set<Long> bizSet = BgApplyBillUtils.getInstance().queryBizByModel(this.getModelId());
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<Long,Set<Long>> noAdminMap = new HashMap<>(16);
        if(CollectionUtils.isEmpty(bizSet)){
            return noAdminMap;
        }else{
            for (Long bizrange : bizSet) {
                Set<Long> versionNumbers = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Version.getNumber(), this.getModelId(), bizrange, null, false);
                Set<Long> datatypeNumbers = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.DataType.getNumber(), this.getModelId(), bizrange, null, false);
                Set<Long> entityNumbers = new HashSet<>(16);
                List<Long> entityViewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizrange, SysDimensionEnum.Entity.getNumber());
                if (entityViewIds != null) {
                    for (Long entityViewId : entityViewIds) {
                        Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), this.getModelId(), bizrange, entityViewId, false);
                        if(readPermMemIds != null){
                            entityNumbers.addAll(readPermMemIds);
                        }
                    }
                }

                if (versionNumbers != null) {
                    for (Long perm : versionNumbers) {
                        noAdminMap.computeIfAbsent(bizrange,k->new HashSet<>(16));
                        Set<Long> longs = noAdminMap.get(bizrange);
                        longs.add(perm);
                        noAdminMap.put(bizrange,longs);
                    }
                }
                if (datatypeNumbers != null) {
                    for (Long perm : datatypeNumbers) {
                        noAdminMap.computeIfAbsent(bizrange,k->new HashSet<>(16));
                        Set<Long> longs = noAdminMap.get(bizrange);
                        longs.add(perm);
                        noAdminMap.put(bizrange,longs);
                    }
                }
                for (Long perm : entityNumbers) {
                    noAdminMap.computeIfAbsent(bizrange,k->new HashSet<>(16));
                    Set<Long> longs = noAdminMap.get(bizrange);
                    longs.add(perm);
                    noAdminMap.put(bizrange,longs);
                }
            }
        }
        return noAdminMap;
    }

    /**
     * Skips records whose business range set contains the record's version or data type id, and
     * collects the schemes of the rest. Also caches the scheme set, scheme → business range and
     * scheme → name; getSchemeOrgMap and getSchemeOrgTree read the last two. When a scheme appears
     * in several kept records, the last record's range and name win.
     */
    private Set<Long> getHasAdminSchemes(DynamicObjectCollection dynamicObjects,Map<Long,Set<Long>> noAdminMap) {
        Map<Long,Long> schemeBizMap = new HashMap<>(16);
        Map<Long, String> schemeIdNameMap = new HashMap<>(16);
        Set<Long> schemeSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long year = dynamicObject.getLong(YERA_KEY);
            Long version = dynamicObject.getLong(VERSION_KEY);
            Long datatype = dynamicObject.getLong(DATATYPE_KEY);
            String yearNumber = dynamicObject.getString("year.name");
            String versionNumber = dynamicObject.getString("version.name");
            String datatypeNumber = dynamicObject.getString("datatype.name");
            Long biz = dynamicObject.getLong("bizrange");
            if(noAdminMap!=null && noAdminMap.get(biz)!=null && (noAdminMap.get(biz).contains(version) || noAdminMap.get(biz).contains(datatype))){
                continue;
            }
            String key = datatype + "_" + year + "_" + version;
            schemeSet.add(dynamicObject.getLong("scheme"));
            schemeBizMap.put(dynamicObject.getLong("scheme"), biz);
            schemeIdNameMap.put(dynamicObject.getLong("scheme"), dynamicObject.getString("scheme.name"));
        }
        this.getPageCache().put("schemeSet", SerializationUtils.toJsonString(schemeSet));
        this.getPageCache().put("schemeBizMap", SerializationUtils.toJsonString(schemeBizMap));
        this.getPageCache().put("schemeIdNameMap", SerializationUtils.toJsonString(schemeIdNameMap));
        return schemeSet;
    }

    /**
     * Returns null unless year, version and data type are all set, which creatLeftTreeData treats
     * as no schemes.
     */
    private DynamicObjectCollection getRecords() {
        Long yearId = (Long)getValue(YERA_KEY, "id");
        Long versionId = (Long)getValue(VERSION_KEY, "id");
        Long datatypeId = (Long)getValue(DATATYPE_KEY, "id");
        if (yearId != null && versionId != null && datatypeId != null) {
            DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().querySchemesGroup(yearId, versionId, datatypeId, this.getModelId());
            return dynamicObjects;
        } else {
            return null;
        }
    }

    /**
     * A null or zero model id becomes 0L, so callers never get null and can test emptiness with
     * IDUtils.
     */
    @Override
    public Long getModelId() {
        Long modelId = (Long)getValue(MODEL, "id");
        return modelId != null && modelId != 0 ? modelId : 0L;
    }

}
