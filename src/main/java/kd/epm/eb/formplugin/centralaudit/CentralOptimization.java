/*
 * Opens the centralized approval console list and moves its parameters between forms. The open
 * path runs through three overloads. A string map is converted to ids, then the process-to-bill
 * map is expanded into the filtered sub-bill ids under each process. Finally the form
 * "eb_centralapprovelist" is opened with that map, or a tip is shown when nothing remains. The
 * other helpers read what a console-opened form carries: the FROM_CENTRAL_LIST flag and a
 * DEFINED_CUSTOMS JSON payload holding PROCESS_BILL_MAP and CENTRAL_LIST_OPEN_ALL. One helper maps
 * bills to entity member names, and another relays an operation key to the parent view.
 */
package kd.epm.eb.formplugin.centralaudit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class CentralOptimization {
    /**
     * An eager singleton; the class holds no instance fields, so every caller shares this one
     * object without shared state.
     */
    private static final CentralOptimization instance = new CentralOptimization();

    public static CentralOptimization getInstance(){
        return instance;
    }

    /**
     * These names serve as custom parameter keys, a page cache key and, for CENTRAL_BILL_LIST, the
     * close-callback action id used when the console form closes.
     */
    public static String CENTRAL_BILL_LIST = "centralBillList";
    public static String PROCESS_BILL_MAP = "processBillMap";
    public static String CENTRAL_LIST_OPEN_ALL = "centralOpenAll";
    /**
     * 跳转到归口控制台界面的参数
     */
    public static String DEFINED_CUSTOMS = "definedCustoms";
    /**
     * 总部控制台
     */
    public static String FROM_CENTRAL_LIST = "formCentralList";
    public static String EPM_OP_PARAM = "epm_op_param";

    /**
     * 显示归口信息
     */
    public static String SHOW_CENTRAL_LIST = "showCentralList";
    /**
     * 调用drawer form 区分调用归口审批处
     */
    public static String CENTRAL_BILL = "centralBill";

    /**
     * openAll_所有总部控制台。否则，打开按钮列表包括的总部控制台
     * @param view 界面信息
     * @param billMap 按钮信息
     * @param pluginName 回调插件名称
     */
    public void openCentralApproveList(IFormView view, Map<String,String> billMap, String pluginName,Long modelId,boolean openAll){
        Map<Long, Long> approveBillMap = new HashMap<>(16);
        // Keys and values are converted to Long, so {"101":"5001"} becomes {101L:5001L}, keyed by
        // process id with the approval bill id as value.
        billMap.forEach((key, value) -> approveBillMap.put(ConvertUtils.toLong(key), ConvertUtils.toLong(value)));
        openCentralApproveList(view,modelId,approveBillMap,pluginName,openAll);
    }
    /**
     * openAll_所有总部控制台。否则，打开按钮列表包括的总部控制台
     * @param view 界面信息
     * @param modelId 模型id
     * @param approveBillMap 审批表信息
     * @param pluginName 回调插件名称
     */
    public void openCentralApproveList(IFormView view, Long modelId, Map<Long, Long> approveBillMap, String pluginName,boolean openAll){
        // The result maps each process id to the sub-bill ids left after template filtering.
        Map<Long, List<Long>> approveMap = getAllRefCentralBillMap(approveBillMap);
        openCentralApproveList(view,approveMap,modelId,pluginName,openAll);
    }

    /**
     * openAll_所有总部控制台。否则，打开按钮列表包括的总部控制台
     * @param view 界面信息
     * @param approveMap 审批数据信息
     * @param modelId 模型id
     * @param pluginName 回调插件名称
     * @param openAll 打开所有总部控制台
     */
    public void openCentralApproveList(IFormView view, Map<Long, List<Long>> approveMap, Long modelId, String pluginName,boolean openAll){
        // A null or empty map shows the "not linked" tip and opens no form.
        if (approveMap==null || approveMap.size()==0) {
            view.showTipNotification(ResManager.loadKDString("当前报表未关联归口审批表", "CentralOptimization_0", "epm-eb-formplugin"));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_centralapprovelist");
            formShowParameter.setCustomParam("model", modelId);
            // The map travels as a Base64 serialization, so the opened form must deserialize it
            // the same way.
            formShowParameter.setCustomParam("approveMap", SerializationUtils.serializeToBase64(approveMap));
            // The flag is passed as the text "true" or "false".
            formShowParameter.setCustomParam("openAll",String.valueOf(openAll));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // On close, the plugin named by pluginName receives a callback whose action id is
            // CENTRAL_BILL_LIST.
            formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, CENTRAL_BILL_LIST));
            // The caption is set only when all consoles are opened; otherwise the form keeps its
            // own caption.
            if (openAll) {
                formShowParameter.setCaption(ResManager.loadKDString("预算审核", "CentralOptimization_1", "epm-eb-formplugin"));
            }
            view.showForm(formShowParameter);
        }
    }

    /**
     * 根据归口表id 获取所有下挂的归口数据id
     * @param approveBillMap 审批表处理过程id-》审批表id
     * @return 审批表处理过程id-》下挂归口数据id
     */
    public Map<Long,List<Long>> getAllRefCentralBillMap(Map<Long,Long> approveBillMap){
        Map<Long,List<Long>> approveMap = new HashMap<>(16);
        // 1. 换算 审批表过滤处理过程
        Collection<Long> bills = approveBillMap.values();
        // The report process for each bill comes back keyed by process id, which is then matched
        // against the caller's keys.
        Map<Long,ReportProcess> tmp = ApproveUtils.getInstance().getApproveRefReportProcessInfo(bills);
        Map<Long,Long> approveBillMap_new = new HashMap<>(16);
        tmp.forEach((key,value) -> {
            Long bill = approveBillMap.get(key);
            // A pair is kept only when the process's own approval bill equals the caller's. For
            // example, {1:10} is dropped if process 1 reports bill 11, and processes missing from
            // the caller's map are dropped because bill is null.
            if (bill != null && bill.equals(value.getApproveBillId())) {
                approveBillMap_new.put(key,bill);
            }
        });
        // 2. 查询一下下挂数据对象，根据模板过滤
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(new HashSet<>(approveBillMap_new.values()),false);
        Map<Long, Long> processRefTemplateInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(approveBillMap_new.keySet());
        approveBillMap_new.forEach((key,value) -> {
            List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(value);
            if (approveBillInfos == null || approveBillInfos.size()==0) {
                return;
            }
            // A process with no template falls back to 0, which is passed to the filter as is.
            Long template = processRefTemplateInfo.getOrDefault(key,0l);

            List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(approveBillInfos, template);
            List<Long> collect = filterBills.stream().map(ApproveBillInfo::getBillId).collect(Collectors.toList());
            // Processes whose filter leaves no bills are left out, so a map left empty this way
            // makes the open path show the tip.
            if (collect.size()!=0){
                approveMap.put(key,collect);
            }
        });
        return approveMap;
    }

    /**
     * 获取调整记录
     * @param bills 数据包
     * @param userIds 用户id
     * @param nodeIds 节点id
     * @return 调整记录
     */
    public Map<String,Object> getAdjustRecords(Set<Long> bills, Set<Long> userIds, Set<String> nodeIds){
        Map<String, Object> result = new HashMap<>(16);
        return result;
    }

    /**
     * 传递参数
     * @param view 界面
     * @param formShowParameter 参数
     */
    public void addCentralParams(IFormView view, FormShowParameter formShowParameter) {
        // 增加传参，看控制台是哪里打开的
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // A missing or unconvertible flag counts as false.
        Boolean fromCentralList = Convert.toBool(customParams.get(FROM_CENTRAL_LIST),false);
        // The flag and the DEFINED_CUSTOMS payload are forwarded only from a console-opened view,
        // so the child form can answer isFromCentralList and getProcessBillMap the same way.
        if (fromCentralList) {
            formShowParameter.setCustomParam(FROM_CENTRAL_LIST,customParams.get(FROM_CENTRAL_LIST));
            formShowParameter.setCustomParam(DEFINED_CUSTOMS,customParams.get(DEFINED_CUSTOMS));
        }
    }

    /**
     * 判断从总部控制台打开
     * @param view 表单
     * @return boolean
     */
    public boolean isFromCentralList(IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        return Convert.toBool(customParams.get(FROM_CENTRAL_LIST),false);
    }

    /**
     * 获取总部控制台界面的附加信息
     * @param view  表单
     * @return 处理过程对应的审批表信息
     */
    public Map<String, List<Long>> getProcessBillMap(IFormView view) {
        Map<String,List<Long>> processBillMap = new HashMap<>(16);
        // A value in the page cache wins over the show parameter.
        String processBillMapJson = view.getPageCache().get(PROCESS_BILL_MAP);
        // 页面缓存中没有时，从参数中取
        if (StringUtils.isEmpty(processBillMapJson)) {
            String customParam = (String)view.getFormShowParameter().getCustomParam(DEFINED_CUSTOMS);
            if (StringUtils.isNotEmpty(customParam)) {
                // DEFINED_CUSTOMS is a JSON object whose PROCESS_BILL_MAP entry is itself a JSON
                // string, hence the second parse below.
                Map<String,String> definedCustoms = (Map<String,String>)SerializationUtils.fromJsonString(customParam,HashMap.class);
                processBillMapJson = definedCustoms.getOrDefault(PROCESS_BILL_MAP,"");
            }
        }
        // When neither source has a value, an empty map is returned.
        if (StringUtils.isNotEmpty(processBillMapJson)) {
            processBillMap.putAll((Map<String,List<Long>>)SerializationUtils.fromJsonString(processBillMapJson, HashMap.class));
        }

        return processBillMap;
    }

    /**
     * 获取总部控制台界面的打开方式
     * @param view  表单
     * @return 是否打开所有总部控制台
     */
    public boolean isCentralOpenAll(IFormView view) {
        // Unlike getProcessBillMap, this reads only the show parameter and ignores the page cache.
        String customParam = (String)view.getFormShowParameter().getCustomParam(DEFINED_CUSTOMS);
        if (StringUtils.isNotEmpty(customParam)) {
            Map<String,String> definedCustoms = (Map<String,String>)SerializationUtils.fromJsonString(customParam,HashMap.class);
            return Convert.toBool(definedCustoms.get(CENTRAL_LIST_OPEN_ALL),false);
        }

        return false;
    }

    /**
     * Maps each loaded bill, keyed as loadBillInfo returns it, to the name of its central
     * organization's member in the model's entity dimension.
     */
    public Map<Long,String> getCentralBillEntityMap(Set<Long> centralBills,Long modelId) {
        Map<Long,String> centralEntityMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("id", "in", centralBills);
        Map<Long, ApproveBillInfo> approveBillInfoMap = ApproveBillHelper.loadBillInfo(new QFilter[]{qFilter});
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        for (Map.Entry<Long, ApproveBillInfo> entry : approveBillInfoMap.entrySet()) {
            Long processId = entry.getKey();
            ApproveBillInfo billInfo = entry.getValue();
            Long centralOrgId = billInfo.getCentralOrgId();
            // The member is looked up by the bill's organization view and central organization id;
            // bills whose member is not found are skipped, not mapped to null.
            Member member = dimension.getMember(billInfo.getOrgViewId(), centralOrgId);
            if (member == null) {
                continue;
            }
            centralEntityMap.put(processId,member.getName());
        }

        return centralEntityMap;
    }

    /**
     * Relays operateKey to the parent view as the "epm_op" variable of its "app_optimize"
     * operation; with needCheckAudit set, this happens only when the view came from the audit
     * page.
     */
    public void invokeParentOperation(String operateKey, IFormView view, boolean needCheckAudit) {
        if (needCheckAudit && !ApproveUtils.getInstance().isFromAuditPage(view)) {
            return;
        }
        // 没有父页面时无需调用
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        OperateOptionPrivate op = new OperateOptionPrivate();
        op.setVariableValue("epm_op",operateKey);
        parentView.invokeOperation("app_optimize",op);
        // The parent view's resulting actions are sent along with this view's response, so the
        // parent updates on the client too.
        view.sendFormAction(parentView);
    }
}
