/*
 * Opens the report or task form for one approve bill inside the reportlist container of the bill's
 * view. showTplReport must run first on an instance: it calls setDimId, which copies the bill's
 * model, period, version, data type, organization, org view, source and template ids into fields
 * that getTaskProcessIds and getReportProcess later read. Bills whose reporting process type is
 * not REPORT open eb_executetask with matching task-process ids; REPORT bills open
 * bgm_rptpreparation with report-process ids. buildCustomParamsMap and getParamsMap assemble the
 * custom parameters both forms receive.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;

/**
 * 审批操作
 */
public class ApproveBillShowRptBGM {
    protected static final String CON_CTL_DIMORG = "dim_entity";
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";
    private long model_id ;  //模型id
    private long dimPeriod_id ;  //期间id
    private long dimVersion_id ;  //版本id
    private long dimDatatype_id ;  //数据类型id
    private long org_id ;  //业务组织id
    private long orgview_id ; //组织视图
    private long source_id ; //来源id
    /**
     * Filled by setDimId from the bill entries and used as the template filter in
     * getReportProcess.
     */
    private Set<Long> temp_id = new HashSet<>(16);  //模板

    public void showTplReport(IFormView view, List<Long> auditors, String curNodeName, String billstatus, String pluginName, boolean isFromAuditPage, boolean showReport) {
        IDataModel model = view.getModel();
        // The bill is reloaded from the database by the id held in the view model rather than read
        // from the model's entity.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle((Long) model.getDataEntity().getLong("id"), "eb_approvebill");
        //审批单基础数据
        if (!setDimId(bill)) {
            view.setVisible(false, new String[]{"reportlist"});
            return;
        }

        // Any process type other than REPORT is treated as task-driven.
        boolean isFromTask = ProcessTypeEnum.REPORT.getIndex() != bill.getInt("rptProcessType");

        // 初始化动态报表参数
        Map<String, Object> paramsMap = buildCustomParamsMap(view, bill, isFromTask);

        // Auditors are passed as a JSON array only when the list is non-empty.
        if (auditors != null && auditors.size() != 0) {
            paramsMap.put("auditors", SerializationUtils.toJsonString(auditors));
        }
        // The current audit node and bill status are put in even when they are null.
        paramsMap.put("CurrentAuditNode", curNodeName);
        paramsMap.put("billstatus", billstatus);
        // 打开任务操作界面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("reportlist");
        formShowParameter.setCustomParams(paramsMap);
        if (isFromTask) {
            formShowParameter.setFormId("eb_executetask");
            if (isFromAuditPage && source_id !=0) {
                paramsMap.put("taskListId", String.valueOf(source_id));
            }
        } else {

            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            // setDimId has already rejected bills without entries, so this check passes for every
            // bill that reaches it.
            if (entryentity != null) {
                formShowParameter.setFormId("bgm_rptpreparation");
                Set<Long> processIds = new HashSet<>(16);
                List<String> process = new ArrayList<>(16);
                // Report-process ids arrive as strings and are parsed back to longs, deduplicated
                // in a set, then sent as a JSON array.
                getReportProcess(view, process);
                process.forEach(e -> {
                    processIds.add(Long.parseLong(e));
                });
                paramsMap.put("BILL_ORGID", org_id);
                paramsMap.put("BILL_PROCESSID", SerializationUtils.toJsonString(processIds));
                if (source_id !=0) {
                    paramsMap.put("source", source_id);
                }
            }
        }

        CentralOptimization.getInstance().addCentralParams(view, formShowParameter);

        // Closing the embedded form calls back the named plugin with the action closePage.
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "closePage"));
        formShowParameter.setCaption(ResManager.loadKDString("审核任务", "ApproveBillEditPlugin_12", "epm-eb-formplugin", new Object[0]));

        formShowParameter.setCustomParam("showReport", showReport);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(formShowParameter);
        // The embedded page id is cached under tplReportPageId so later code on this view can look
        // it up.
        view.getPageCache().put("tplReportPageId", formShowParameter.getPageId());
    }


    //初始化数据
    public boolean setDimId(DynamicObject bill)  {
        // Returns false when there are no entries, any entry lacks a template, the organization,
        // model, period, version or data type is missing, or the source id is 0; a missing org
        // view is allowed and stored as 0. Template ids are added to temp_id before the other
        // checks, so a rejected bill may still have added some.
        DynamicObject modelid = bill.getDynamicObject("modelid");
        DynamicObject dimPeriod = bill.getDynamicObject("dim_period");
        DynamicObject dimVersion = bill.getDynamicObject("dim_version");
        DynamicObject dimDatatype = bill.getDynamicObject("dim_datatype");
        DynamicObject eborgid = bill.getDynamicObject("eborgid");
        DynamicObject orgviewid = bill.getDynamicObject("orgviewid");
        Long source = bill.getLong("source_id");
        //获取表体模板集合
        DynamicObjectCollection entryentity = (DynamicObjectCollection) bill.get("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return false;
        } else {
            for (DynamicObject object : entryentity) {
                DynamicObject tempid = (DynamicObject) object.get("tempid");
                if (tempid == null) {
                    return false;
                } else {
                    temp_id.add(tempid.getLong("id"));
                }
            }
        }
        if (eborgid == null || modelid == null||dimPeriod==null||dimVersion==null||dimDatatype==null||source == 0L) {
            return false;
        }
        model_id = modelid.getLong("id");
        dimPeriod_id = dimPeriod.getLong("id");
        dimVersion_id = dimVersion.getLong("id");
        dimDatatype_id = dimDatatype.getLong("id");
        org_id = eborgid.getLong("id");
        if (orgviewid != null) {
            orgview_id = orgviewid.getLong("id");
        }else {
            orgview_id=0;
        }
        source_id = source;
        return true;
    }

    /**
     * Builds the parameters common to both forms: the bill's model id, the tab_myreport tab key,
     * the bill id and an approveBill flag of "2", plus task-process ids and organization for
     * task-driven bills, a view-only flag when opened from the already-handled page, and whether
     * the app is a workflow app. Ends in getParamsMap, which adds model and fails when the view
     * has no model id.
     */
    public Map<String, Object> buildCustomParamsMap(IFormView view, DynamicObject bill, boolean isFromTask) {
        Map<String, Object> paramsMap = new HashMap<>(16);
        List<String> taskProcessIds = new ArrayList<>(16);
        DynamicObject billDy = view.getModel().getDataEntity();
        paramsMap.put("modelid", bill.getString("modelid.id"));
        paramsMap.put("tabkey", "tab_myreport");
        long approveBillId = bill.getLong("id");
        // 若是单据转任务: 填写过程上下文环境参数: 明细任务, 主体
        if (isFromTask) {
            taskProcessIds = getTaskProcessIds(view, approveBillId);
            paramsMap.put("taskProcessIds", SerializationUtils.toJsonString(taskProcessIds));
            // org_id is only set after setDimId, so this depends on showTplReport calling setDimId
            // first.
            paramsMap.put("orgid", String.valueOf(org_id));
        }
        paramsMap.put("taskApproveBill", String.valueOf(approveBillId));
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(approveBillId);
        // For central bills each report process linked to this bill maps to a one-element list
        // holding the bill id; processes 11 and 12 with bill 5 give {11:[5], 12:[5]}, serialized
        // and wrapped inside the defined-customs JSON.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            Map<String, String> definedCustoms = new HashMap<>(16);
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Sets.newHashSet(approveBillId));
            Map<Long, List<Long>>  processBillMap = reportProcessIds.stream().collect(Collectors.toMap(e -> e, e -> Collections.singletonList(approveBillId)));
            definedCustoms.put(CentralOptimization.PROCESS_BILL_MAP, SerializationUtils.toJsonString(processBillMap));
            paramsMap.put(CentralOptimization.DEFINED_CUSTOMS, SerializationUtils.toJsonString(definedCustoms));
        }
        // 流程相关参数
        paramsMap.put("approveBill", "2");
        if (ApproveUtils.getInstance().isFromHasDealPage(view, bill.getString("billstatus"))) {
            paramsMap.put("wfTaskOnlyView", "true");
        }
        paramsMap.put("isWfApp", String.valueOf(EBPermission.wfApps.contains(view.getFormShowParameter().getAppId())));
        // 模型id
        long modelId = getModelId(view);
        return getParamsMap(paramsMap, billDy, modelId);
    }

    /**
     * Finds eb_taskprocess rows for this bill: organizations under the bill's organization in its
     * org view, the bill's templates, and the task list matching the bill's period, version, data
     * type and source_id. Returns their ids as strings, or an empty list when IDUtils rejects the
     * id or the bill is not found.
     */
    private List<String> getTaskProcessIds(IFormView view, Long approveBillId) {
        List<String> result = new ArrayList<>(16);
        if (IDUtils.isNotNull(approveBillId)) {
            QFilter qFilter = new QFilter("id", "=", approveBillId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_approvebill",
                    "eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid,orgviewid", qFilter.toArray());
            if (dynamicObject != null) {
                Long period = dynamicObject.getLong("dim_period.id");
                Long version = dynamicObject.getLong("dim_version.id");
                Long datatype = dynamicObject.getLong("dim_datatype.id");
                Set<Long> tempIds = new HashSet<>(16);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                entryentity.forEach(e -> tempIds.add(e.getLong("tempid.id")));
                Set<Long> entityIds = new HashSet<>(16);
                Long entity = dynamicObject.getLong("eborgid.id");
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId(view));
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("orgviewid.id"), entity);
                // Organizations come from the model cache's getChildren of the bill's organization
                // member; the member itself is in the set only if that call returns it.
                List<Member> entitys = modelCacheHelper.getChildren(member, true);
                entitys.forEach(e -> entityIds.add(e.getId()));
                qFilter = new QFilter("org", "in", entityIds);
                qFilter.and("template", "in", tempIds);
                qFilter.and("task.tasklist.year", "in", period);
                qFilter.and("task.tasklist.version", "in", version);
                qFilter.and("task.tasklist.datatype", "in", datatype);
                // source_id is the field set by setDimId, not a value from the bill loaded here.
                qFilter.and("task.tasklist", "=", source_id);
                DynamicObjectCollection ids = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
                ids.forEach(e -> result.add(e.getString("id")));
            }
        }
        return result;
    }

    public Map<String, Object> getParamsMap(Map<String, Object> paramsMap, DynamicObject dy, long modelId) {

        // A model id of 0 aborts with a business exception before the model parameter is added.
        if (modelId == 0L) throw new KDBizException(ResManager.loadKDString("单据体系为空", "ApproveBillEditPlugin_13",
                "epm-eb-formplugin", new Object[0]));

        // 参数1:模型id: model
        paramsMap.put("model", String.valueOf(modelId));

        return paramsMap;
    }


    public static Long getModelId(IFormView view) {
        // The page-cache entry wins; otherwise the id comes from the modelId value of the view
        // model.
        String modelId = view.getPageCache().get("modelid");
        if (modelId == null) {
            DynamicObject model = (DynamicObject) view.getModel().getValue("modelId");
            return model.getLong("id");
        } else {
            return Long.valueOf(modelId);
        }

    }

    /**
     * 获取填报过程id
     */
    public void getReportProcess(IFormView view, List<String> taskProcessIds) {
        // Appends, in ascending template number order, the ids of eb_reportprocess rows for the
        // bill's period, data type, version, model and templates whose entity lies in the range of
        // org_id within orgview_id given by RangeEnum.VALUE_50. All filter values come from fields
        // set by setDimId.
        Long modelId = getModelId(view);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Set<Long> entityIdSetByView = MemberHelper.getEntityIdSetByView(orCreate, orgview_id, org_id, RangeEnum.VALUE_50.getValue());

        QFBuilder qfBuilder = new QFBuilder("period", "=", dimPeriod_id);
        qfBuilder.add(new QFilter("datatype", "=", dimDatatype_id));
        qfBuilder.add(new QFilter("version", "=", dimVersion_id));
        qfBuilder.add(new QFilter("model", "=", model_id));
        qfBuilder.add(new QFilter("entity", "in", entityIdSetByView));
        qfBuilder.add(new QFilter("template", "in", temp_id));
        DynamicObject[] fromCache = BusinessDataServiceHelper.load("eb_reportprocess",
                "id,template",
                qfBuilder.toArrays(),
                "template.number asc"
        );
        for (DynamicObject dynamicObject : fromCache) {
            // Ids are stored as strings because the caller's list holds strings; showTplReport
            // parses them back.
            taskProcessIds.add(String.valueOf(dynamicObject.getLong("id")));
        }
    }
}
