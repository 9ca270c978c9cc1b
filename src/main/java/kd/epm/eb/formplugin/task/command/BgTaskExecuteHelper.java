/*
 * Static helpers for budget task screens. They resolve an approval-bill state from the process
 * status, falling back to the bill's billstatus. They check whether tasks are enabled through
 * entity and SQL queries, and keep F7 selections and loaded report ids in the form's page cache.
 * They also turn TaskReportDto lists into grid rows, state counts, filters, colour styles and
 * transfer DTOs. The F7 methods share cache keys: "lastselect_"+dimension holds the latest pick,
 * and the value of "current_report_id" prefixed to that key holds the pick for one report.
 * getTableValueSetter fills the colour map that getStyleList later reads, so it must run first on
 * the same map.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * @description: 预算任务表工具类
 */
public class BgTaskExecuteHelper {
    /**
     * 校验报表是否有在审批流中且没有结束/或者已成功
     * @param id 报表的id
     * @return 审批单存在状态值
     */
    public static int isExistApproveBill(long id) {
        // Delegates with no preloaded bill info and returns the int value of the resulting
        // ApproveBillExistInfo.
        return getExistApproveBillInfo(id, null).getValue();
    }
    /**
     * 校验报表是否有在审批流中且没有结束/或者已成功
     * @param reportProcessId 报表的id
     * @return 已提交、已完成、驳回或空
     */
    public static ApproveBillExistInfo getExistApproveBillInfo(long reportProcessId, ApproveBillInfo approveBillInfo) {
        // Process status 5 maps to COMPLETED and 3 to SUBMIT. Any other status falls through to
        // the bill's own status: "C" gives REJECT, and anything else gives EMPTY, including the
        // empty string returned when no bill is found.
        int status = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillInfo);
        switch (status) {
            case 5:
                return ApproveBillExistInfo.COMPLETED;
            case 3:
                return ApproveBillExistInfo.SUBMIT;
            default:
                String billStatus = getBillStatus(reportProcessId);
                if ("C".equals(billStatus)) {
                    return ApproveBillExistInfo.REJECT;
                }
                return ApproveBillExistInfo.EMPTY;
        }
    }

    public static String getBillStatus(long reportProcessId) {
        // Passes 0L as billId so that the two-argument overload looks the bill up through the
        // report process instead of by bill id.
        return BgTaskExecuteHelper.getBillStatus(reportProcessId, 0L);
    }

    public static String getBillStatus(long reportProcessId, long billId) {
        DynamicObject approveBill;
        // A usable bill id reads billstatus straight from eb_approvebill. Otherwise the report
        // process row supplies the keys to match. Both paths return "" instead of null when a row
        // is missing.
        if (IDUtils.isNotNull(billId)) {
            approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", billId).toArray());
        } else {
            QFilter reportProcessQFilter = new QFilter("id", "=", reportProcessId);
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess",
                    "model,version,datatype,period,entity,template", reportProcessQFilter.toArray());
            if (reportProcess == null) {
                return "";
            }

            // A bill matches only when its entry rows contain the report's template and its model,
            // organisation, period, version and data type all equal those of the report process.
            final QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportProcess.getLong("template"));
            approveBillQFilter.and("modelid", "=", reportProcess.getLong("model"));
            approveBillQFilter.and("eborgid", "=", reportProcess.getLong("entity"));
            approveBillQFilter.and("dim_period", "=", reportProcess.getLong("period"));
            approveBillQFilter.and("dim_version", "=", reportProcess.getLong("version"));
            approveBillQFilter.and("dim_datatype", "=", reportProcess.getLong("datatype"));

            approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        }
        if (approveBill==null){
            return "";
        }
        return approveBill.getString("billstatus");
    }

    /**
     * 校验关联的任务是否已经被启用
     *
     * @param taskId 任务ID
     * @return 未关联的任务是否未启用
     */
    public static boolean isTaskNotEnable(Long taskId){
        // Thin delegate to the deploy-list service; the result is exactly what that service
        // returns for the id.
        return BgTaskDeployListService.getInstance().isTaskNotEnable(taskId);
    }

    /**
     * 校验子任务是否都已启用
     *
     * @param subTaskIds
     * @return 未启用的子任务名称，以逗号分隔；都已启用时返回空串
     */
    public static String isTaskNotEnable(Set<Long> subTaskIds) {
        // Returns "" both for a null or empty id set and when every task is enabled. Callers can
        // therefore test the result for emptiness instead of null.
        String closeTaskNameStr = "";
        if (CollectionUtils.isEmpty(subTaskIds)) {
            return closeTaskNameStr;
        }

        Set<String> closeTaskNameSet = new HashSet<>(16);
        // Selects names of the given tasks whose isclosed differs from the ENABLE value, so any
        // other closed state counts as not enabled.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "name", new QFilter[]{
                new QFilter("id", "in", subTaskIds),
                new QFilter("isclosed", "!=", SubTaskStatusEnum.ENABLE.getValue()),
        });
        if (query != null && query.size() > 0) {
            for (DynamicObject object : query) {
                closeTaskNameSet.add(object.getString("name"));
            }
        }
        if (closeTaskNameSet.size() > 0) {
            // Names are joined with a full-width comma. Because they come from a HashSet,
            // duplicate names collapse and their order is not fixed between calls.
            return String.join("，", closeTaskNameSet);
        }
        return closeTaskNameStr;
    }

    /**
     * 校验导入报表的数采任务是否已经被启用
     *
     * @param orgId      组织ID
     * @param templateId 模板ID
     * @return 未关联的任务是否未启用
     */
    public static boolean importDataTaskIsNotEnable(Long orgId, Long templateId){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins tasks to their distributed organisations and referenced templates, keeping tasks
        // with fisclosed = '1' for this organisation and template. The method returns true only
        // when no such row exists.
        sqlBuilder.append("select a.fid from t_eb_task a, t_eb_taskdistorg b, t_eb_taskreftemplate c where a.fid = b.ftask and a.fid = c.fid and a.fisclosed = '1' and b.forgid = ? and c.ftemplateid = ?", new Object[]{orgId, templateId});
        // try-with-resources closes the DataSet after the single hasNext probe.
        try (DataSet ds = DB.queryDataSet("importDataTaskIsClosed", DBRoute.of("epm"), sqlBuilder)) {
            if(!ds.hasNext()){
               return true;
            }
            return false;
        }
    }

    /**
     * 缓存选择的f7
     *
     * @param view
     * @param ctrlKey
     * @param f7value
     */
    public static void cacheUserSelectF7(IFormView view, String ctrlKey, String f7value) {
        // Translates the control key into a dimension number first, so the cache is keyed by
        // dimension rather than by control.
        if (view == null || StringUtils.isEmpty(ctrlKey)) {
            return;
        }
        String dimNumber = BgTaskExecuteHelper.getDimNumberFromF7Key(view, ctrlKey);
        BgTaskExecuteHelper.cacheDimF7(view, dimNumber, f7value);
    }

    /**
     * 缓存选择的f7
     *
     * @param view
     * @param dimNumber
     * @param f7value
     */
    public static void cacheDimF7(IFormView view, String dimNumber, String f7value) {
        if (view == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        // Writes two entries: the global latest pick and the pick for the current report. For
        // example, with current_report_id "123" and dimension "Entity", the keys are
        // "lastselect_Entity" and "123lastselect_Entity". If current_report_id is absent, the
        // prefix becomes the text "null".
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        pageCache.put("lastselect_" + dimNumber, f7value);


        pageCache.put(pageCache.get("current_report_id") + "lastselect_" + dimNumber, f7value);
    }

    /**
     * 从缓存中读取最近一次的选择
     *
     * @param view
     * @param dimNumber
     * @param defualt   组织未按报表缓存时是否取最后一次选择的组织，都没有则取环境组织
     * @return
     */
    public static String getUserSelectF7FromCache(IFormView view, String dimNumber, boolean defualt) {
        // Only the Entity dimension reads the per-report key first. When defualt is true it then
        // falls back to the global latest pick and copies that pick into the per-report key, so
        // later reads for the report hit directly. As a last resort it uses "current_org". Other
        // dimensions read only the global key and may return null.
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        //默认取值
        String f7Value = null;
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            String reportLastSelectEntity = pageCache.get("current_report_id") + "lastselect_" + dimNumber;
            //读取 组织 选择的最后一个对应的组织
            f7Value = pageCache.get(reportLastSelectEntity);
            if (StringUtils.isEmpty(f7Value)) {
                if (defualt) {
                    //没有则取最终选择的组织key lastselect_Entity
                    f7Value = pageCache.get("lastselect_" + dimNumber);
                    if (StringUtils.isNotEmpty(f7Value)) {
                        //填充当前列表key
                        pageCache.put(reportLastSelectEntity, f7Value);
                    }
                }
                if (StringUtils.isEmpty(f7Value)) {
                    //结果也没有取环境组织
                    f7Value = pageCache.get("current_org");
                }
            }
        } else {
            //取最后一次选择的 dimNumber
            f7Value = pageCache.get("lastselect_" + dimNumber);
        }
        return f7Value;
    }

    /**
     * 从缓存中读取最近一次的选择(默认取 坏境组织--当前主体)
     *
     * @param view
     * @param dimNumber
     * @return
     */
    public static String getUserSelectF7FromCache(IFormView view, String dimNumber) {
        // With defualt false, an Entity lookup skips the global latest pick and goes from the
        // per-report key straight to "current_org".
        return getUserSelectF7FromCache(view, dimNumber, false);
    }

    /**
     * 从缓存获取f7选中值
     *
     * @param view
     * @param forcedByReport    强制按报表取using 报表页面缓存
     * @return
     */
    public static Map<String, Long> getUserSelectF7FromCache(IFormView view, boolean forcedByReport, boolean useLastSelect) {
        // Builds a map from dimension number to selected id. forcedByReport collects the
        // per-report entries first. useLastSelect then adds global latest picks only for
        // dimensions still missing and, when forcedByReport is set, copies them into per-report
        // keys. Example: report "7", cache
        // {"7lastselect_Entity":"100","lastselect_Entity":"200","lastselect_Period":"300"}, both
        // flags true, gives {Entity:100, Period:300} and writes "7lastselect_Period"="300".
        // Non-numeric values make Long.valueOf throw NumberFormatException.
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        if (view==null){
            return f7KeyValues;
        }
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        String dimNumber = null;
        String cacheKeyPrefix = null;
        String cacheKeyPrefixLastSelect = null;
        if (forcedByReport){
            cacheKeyPrefix = pageCache.get("current_report_id") + "lastselect_";
            for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
                if (e.getKey().startsWith(cacheKeyPrefix) && e.getValue() != null) {
                    dimNumber = e.getKey().substring(cacheKeyPrefix.length());
                    f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
                }
            }
        }
        if (useLastSelect){
            cacheKeyPrefixLastSelect = "lastselect_";
            //默认情况下把最后一次选择缓存保存在 按报表缓存中
            Map<String, String> forceByReports = new HashMap<>(16);
            for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
                if (e.getKey().startsWith(cacheKeyPrefixLastSelect) && e.getValue() != null) {
                    dimNumber = e.getKey().substring(cacheKeyPrefixLastSelect.length());
                    if (!f7KeyValues.containsKey(dimNumber)){
                        f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
                        //同时更新按报表的缓存
                        if (forcedByReport){
                            forceByReports.put(cacheKeyPrefix+dimNumber,e.getValue());
                        }
                    }
                }
            }
            if (!forceByReports.isEmpty()){
                // All copied per-report entries are written in one batch put after the scan has
                // finished.
                pageCache.put(forceByReports);
            }
        }
        return f7KeyValues;
    }

    /**
     * 清除 f7 选中缓存
     *
     * @param view
     * @param reportProcessIds
     */
    public static void removeUserSelectF7FromCache(IFormView view, List<String> reportProcessIds) {
        // Collects the per-report F7 keys of every given report id first and then removes them in
        // one batchRemove call. Keys whose value is null are not collected.
        if (view == null || reportProcessIds == null || reportProcessIds.isEmpty()) {
            return;
        }
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        Map<String, String> reportF7KeyValues = pageCache.getAll();
        List<String> toRemoveKeys = new LinkedList<String>();
        for (String reportProcessId : reportProcessIds) {
            String cacheKeyPrefix = reportProcessId + "lastselect_";
            for (Map.Entry<String, String> e : reportF7KeyValues.entrySet()) {
                if (e.getKey().startsWith(cacheKeyPrefix) && e.getValue() != null) {
                    toRemoveKeys.add(e.getKey());
                }
            }

        }
        pageCache.batchRemove(toRemoveKeys);
    }

    /**
     * 获取缓存中已加载的报表ID
     *
     * @param view
     * @return
     */
    public static Set<String> getLoadedReportIdsFromCache(IFormView view) {
        if (view != null) {
            // The loaded ids are kept as a JSON-serialised set under "loadedReportIds". A missing
            // or empty entry yields a fresh, modifiable empty set.
            String str = view.getPageCache().get("loadedReportIds");
            if (StringUtils.isNotEmpty(str)) {
                return (Set<String>) SerializationUtils.fromJsonString(str, Set.class);
            }
        }
        return new HashSet<String>(16);
    }

    /**
     * 添加加载的报表ID到缓存
     *
     * @param view
     * @param reportId
     * @return isAdded
     */
    public static boolean addLoadedReportIdToCache(IFormView view, String reportId) {
        if (view!=null && StringUtils.isNotEmpty(reportId)) {
            // Read-modify-write of the serialised set. The result tells whether the id was new,
            // but the cache entry is rewritten either way.
            Set<String> ids = getLoadedReportIdsFromCache(view);
            boolean isAdded = ids.add(reportId);
            view.getPageCache().put("loadedReportIds", SerializationUtils.toJsonString(ids));
            return isAdded;
        }
        return false;
    }

    /**
     * 从缓存中移除加载的报表ID
     *
     * @param view
     * @param reportIds
     * @return
     */
    public static boolean removeLoadedReportIdFromCache(IFormView view, Collection<String> reportIds) {
        if (view!=null && reportIds!=null) {
            Set<String> ids = getLoadedReportIdsFromCache(view);
            // Returns true if at least one id was present and removed. The set is written back
            // even when nothing changed.
            boolean isRemoved = ids.removeAll(reportIds);
            view.getPageCache().put("loadedReportIds", SerializationUtils.toJsonString(ids));
            return isRemoved;
        }
        return false;
    }

    /**
     * 通过F7 KEY 获取维度 NUMBER
     *
     * @param view
     * @param f7Key
     * @return
     */
    public static String getDimNumberFromF7Key(IFormView view, String f7Key) {
        // Defaults to the key itself. Keys starting with "ebf7_" are looked up in the serialised
        // map under "f7_mapping_cache", and a key missing from that map yields null.
        String dimNumber = f7Key;
        if(view==null || StringUtils.isEmpty(f7Key)){
            return dimNumber;
        }
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        if (f7Key.startsWith("ebf7_")) {
            String f7serial = pageCache.get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                dimNumber = dim_f7Key.get(f7Key);
            }
        }
        //预算调整单组织选择下特殊处理
        if (BudgetFormHelper.isBudgetForm(view)) {
            if ("ebf7_entity".equals(f7Key)) {
                dimNumber = SysDimensionEnum.Entity.getNumber();
            }
        }
        return dimNumber;
    }

    /**
     * 判断f7key是否业务模型f7控件key
     *
     * @param ctrlKey 控件key
     * @return
     */
    public static boolean isBcmF7Key(String ctrlKey) {
        // Needs a "bcm_" or "eb_" prefix plus "membertree" anywhere in the key; for example
        // "eb_membertree" matches but "ebf7_entity" does not, since "ebf7_" lacks the underscore
        // after "eb".
        return ctrlKey!=null && (ctrlKey.startsWith("bcm_") || ctrlKey.startsWith("eb_")) && ctrlKey.contains("membertree");
    }

    /**
     * 判断f7key是否ebf7控件key
     *
     * @param ctrlKey 控件key
     * @return
     */
    public static boolean isEbF7Key(String ctrlKey) {
        return ctrlKey!=null && ctrlKey.startsWith("ebf7_");
    }

    /**
     * 是否预算f7相关
     *
     * @param ctrlKey
     * @return
     */
    public static boolean isF7Key(String ctrlKey) {
        return isBcmF7Key(ctrlKey) || isEbF7Key(ctrlKey);
    }

    /**
     * 分析组织是否没有权限
     *
     * @param modelId 模型ID
     * @param entityNumber 组织NUMBER
     * @return 组织是否没有权限
     */
    public static boolean isNopermOrg(Long modelId, Long busModelId, String entityNumber, Long viewId) {
        // "No permission" is reported only when a model id and entity number are given and the
        // user lacks root permission on the model. In every other case the method answers false.
        // The check builds a permission cache for the Entity dimension and looks the number up in
        // its no-permission set for the view.
        if (modelId == null || modelId == 0 || StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(),modelId);
        if(isHasRootPerm){
            return false;
        }
        IMemberPermCache memberPermCache = MemberPermCacheServiceHelper.build(null, modelId, busModelId, new String[]{
                SysDimensionEnum.Entity.getNumber()});
        Set<String> noPermOrgs = memberPermCache.getNopermMems(SysDimensionEnum.Entity.getNumber(),viewId);
        return noPermOrgs != null && noPermOrgs.contains(entityNumber);
    }

    /**
     * 展开节点及其下指定层数的子节点
     * @param treenode
     * @param level
     */
    public static void spreadTreeNodes(TreeNode treenode,int level){
        // Each call opens the node and recurses with level minus one. Level 0 opens only this
        // node, level 1 also opens its direct children, and so on. Negative levels behave like 0.
        if(treenode==null){
            return;
        }
        treenode.setIsOpened(true);
        if(treenode.getChildren()!=null && level > 0){
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadTreeNodes(t, level - 1);
            }
        }
    }

    public static void hideExamineBtn(IFormView view, long modelId) {

    }

    /**
     * Returns null, not an empty list, when the map is empty. UNPREPARED and INCOMPLETE share
     * COLOR[0], COMPLETED uses COLOR[1], and every other state uses COLOR[2]. One ls_taskstate
     * style is produced per recorded row index.
     */
    public static List<CellStyle> getStyleList(Map<String, Set<Integer>> colorMap) {
        if(colorMap.isEmpty()) {
            return null;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = colorMap.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for (Map.Entry<String, Set<Integer>> set : entries) {
            String key = set.getKey();
            // A one-element array holds the chosen colour because the lambda below can read only
            // effectively final locals.
            final String[] color = {""};
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[1];
            } else {
                color[0] = BgConstant.COLOR[2];
            }
            set.getValue().forEach(it -> {
                CellStyle style = new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });
        }
        return styleList;
    }

    public static List<TaskTransferDto> getTaskTransferList(List<TaskReportDto> myTaskList, String periodName) {
        // 统计任务每个组织的多个报送状态
        Map<String, Set<String>> taskStateMap = new HashMap<>(myTaskList.size());
        for (TaskReportDto taskReportDto : myTaskList) {
            Long taskId = taskReportDto.getTaskId();
            Long orgId = taskReportDto.getOrgId();
            String taskState = taskReportDto.getTaskState();
            Set<String> stateSet = taskStateMap.computeIfAbsent(taskId + "!!" + orgId, k -> new HashSet<>(16));
            stateSet.add(taskState);
        }

        Set<String> taskSet = new HashSet<>(myTaskList.size());
        List<TaskTransferDto> taskTransferList = new ArrayList<>(myTaskList.size());
        for (TaskReportDto taskReportDto : myTaskList) {
            Long taskId = taskReportDto.getTaskId();
            Long orgId = taskReportDto.getOrgId();
            String orgName = taskReportDto.getOrgName();
            // 过滤同一个任务组织
            if (taskSet.contains(taskId + "!!" + orgId)) {
                continue;
            }
            taskSet.add(taskId + "!!" + orgId);
            Set<String> stateCodes = taskStateMap.get(taskId + "!!" + orgId);
            // The combined state comes from the whole set of report states for the pair, so one
            // row's state alone does not decide it.
            TaskProcessStateEnum taskProcessStateEnum = BgTaskProcessServiceHelper.getTaskStateEnum(stateCodes);

            TaskTransferDto taskTransferDto = new TaskTransferDto();
            taskTransferDto.setTaskId(taskId);
            taskTransferDto.setOrgId(orgId);
            taskTransferDto.setOrgName(orgName);
            taskTransferDto.setTaskStateCode(taskProcessStateEnum.getCode());
            taskTransferDto.setTaskStateName(taskProcessStateEnum.getName());
            taskTransferDto.setTaskPackageId(taskReportDto.getTaskPackageId());
            taskTransferDto.setTaskPackageName(taskReportDto.getTaskPackageName());
            taskTransferDto.setTaskName(taskReportDto.getTaskName());
            taskTransferDto.setPeriodName(periodName);
            taskTransferDto.setStartData(taskReportDto.getStartDate());
            taskTransferDto.setEndDate(taskReportDto.getEndDate());
            taskTransferList.add(taskTransferDto);
        }

        return taskTransferList;
    }

    /**
     * 根据报送状态枚举过滤数据
     * @param myTaskList
     * @param labKey
     */
    public static void filterMyTaskList(List<TaskReportDto> myTaskList, String labKey) {
        // Removes rows in place through the iterator. The label key is first mapped to a
        // report-state number. ALL keeps every row, and any other state except OVERDUE keeps only
        // rows whose state equals it.
        String taskState = ReportQueryStatusEnum.getNumberByKey(labKey);
        Iterator<TaskReportDto> iterator = myTaskList.iterator();
        while (iterator.hasNext()) {
            TaskReportDto taskReportDto = iterator.next();
            if(ReportQueryStatusEnum.OVERDUE.getNumber().equals(taskState)) {
                Date endDate = taskReportDto.getEndDate();
                if(endDate != null) {
                    // Dates are compared as "yyyy-MM-dd" strings, so the comparison is by calendar
                    // day only and the lexical order matches date order.
                    String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
                    String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
                    String taskStateCode = taskReportDto.getTaskState();
                    // A row counts as overdue only when today is strictly after its end day and
                    // its state is NOTPREPARED or PREPARED. Rows ending today, rows in other
                    // states and rows without an end date are removed.
                    if (currDateStr.compareTo(endDateStr) <= 0) {
                        iterator.remove();
                    } else if (!ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskStateCode) && !ReportQueryStatusEnum.PREPARED.getNumber().equals(taskStateCode)) {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            } else {
                String taskStateCode = taskReportDto.getTaskState();
                if ( !(ReportQueryStatusEnum.ALL.getNumber().equals(taskState)) && !taskState.equals(taskStateCode)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获取我的任务标签统计
     * @param myTaskList
     * @param labKeys
     * @return
     */
    public static Map<String, Integer> getStateCountMap(List<TaskReportDto> myTaskList, String[] labKeys) {
        // For an empty list, each label that maps to a known state gets a count of 0. Otherwise
        // each state present in the rows is counted, ALL is set to the list size, and OVERDUE uses
        // the same rule as filterMyTaskList. States absent from the rows are then missing from the
        // map rather than 0.
        Map<String, Integer> stateCountMap = new HashMap<>(myTaskList.size());
        if(CollectionUtils.isEmpty(myTaskList)) {
            for (String labKey : labKeys) {
                ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
                if(enumByKey != null) {
                    stateCountMap.put(enumByKey.getNumber(), 0);
                }
            }
        } else {
            int overdueCount = 0;
            for (TaskReportDto taskReportDto : myTaskList) {
                String reportStatus = taskReportDto.getTaskState();
                Integer count = stateCountMap.get(reportStatus);
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
                stateCountMap.put(reportStatus, count);
                // 计算预计逾期
                Date endDate = taskReportDto.getEndDate();
                if(endDate != null) {
                    String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
                    String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
                    String taskState = taskReportDto.getTaskState();
                    boolean isOverdueCountState = ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskState) || ReportQueryStatusEnum.PREPARED.getNumber().equals(taskState);
                    if(currDateStr.compareTo(endDateStr) > 0 && isOverdueCountState) {
                        overdueCount ++;
                    }
                }


            }
            stateCountMap.put(ReportQueryStatusEnum.ALL.getNumber(), myTaskList.size());
            stateCountMap.put(ReportQueryStatusEnum.OVERDUE.getNumber(), overdueCount);
        }
        return stateCountMap;
    }

    /**
     * 填充TableValueSetter
     * @param myTaskList
     * @param colorMap
     * @return
     */
    public static TableValueSetter getTableValueSetter(List<TaskReportDto> myTaskList, Map<String, Set<Integer>> colorMap) {
        // Fills one grid row per task, using the list index as row number, so the order of
        // myTaskList is the display order.
        TableValueSetter setter = new TableValueSetter(new String[0]);

        for (int i = 0; i <myTaskList.size() ; i++) {
            TaskReportDto data = myTaskList.get(i);
            setter.set("ls_catalog", data.getTaskType(),i);
            setter.set("ls_taskListName", data.getTaskPackageName(),i);
            setter.set("ls_year", data.getPeriodName(),i);
            setter.set("ls_datatype", data.getDataTypeName(),i);
            setter.set("ls_version", data.getVersionName(),i);
            setter.set("ls_taskname", data.getTaskName(),i);
            setter.set("ls_taskid", data.getTaskId(),i);
            setter.set("ls_reportname", data.getTemplateName(),i);
            setter.set("ls_templatenumber", data.getTemplateNumber(),i);
            setter.set("ls_reportid", data.getTemplateId(),i);
            setter.set("ls_reporttype", data.getTemplateType(),i);
            setter.set("ls_orgname", data.getOrgName(),i);
            setter.set("ls_orgid", data.getOrgId(),i);
            setter.set("ls_executablecount", data.getExecutableCount(),i);
            setter.set("ls_completedcount", data.getCompletedCount(),i);
            setter.set("ls_taskstate", data.getTaskState(),i);
                Long reportProcessId = data.getReportProcessId();
                // Report-process, submission and approval-bill columns are set only when the row
                // has a report process id; other rows leave those cells unset.
                if(IDUtils.isNotNull(reportProcessId)) {
                    setter.set("reportprocess", reportProcessId, i);//报表流程ID
                    //如已提交
                    setter.set("ls_submitdate", data.getSubmitDate(), i); //提交日期
                    setter.set("ls_submituser", data.getSubmitUserName(), i);   //提交人
                    setter.set("ls_submitentity", data.getSubmitEntityName(), i);//提交主体名称
                    setter.set("approvebill", data.getApproveBillNo(), i);//审批单号
                    setter.set("approvedesc", data.getApproveDesc(), i);//审批单说明
                }

            setter.set("ls_begindate", data.getStartDate(),i);
            setter.set("ls_enddate", data.getEndDate(),i);

            setter.set("ls_executor", data.getExecutorName(),i);
            setter.set("ls_taskprocessid", data.getTaskProcessId(),i);
            setter.set("ls_tasklistid", data.getTaskPackageId(),i);
            setter.set("ls_modifiedtime", data.getModifyDate(),i);

            String taskStateStr = data.getTaskState();
            // Records the row index under its state for getStyleList. For example, states [A, B,
            // A] leave {A:{0,2}, B:{1}} in colorMap.
            Set<Integer> colorSet = colorMap.computeIfAbsent(taskStateStr, v -> new HashSet<>(16));
           colorSet.add(i);
        }

        return setter;
    }
}
