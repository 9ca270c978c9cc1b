// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// the task packages (eb_tasklist) of the filters and those with tasks (eb_task) come from the in-memory store; so do
// the names (also of the sub-tasks), packages (with their org view), tasks (with their status and monitor fields), variable rows (the package's variable_entry) and
// the model's highest package seq, whether a catalog is taken, the model's packages with a task that is not unable, and per sub-task the organisations it
// is executed (eb_taskprocess) or dispatched (eb_taskorg) to, and the names of its dispatches' organisations and users.
package kd.epm.eb.business.task.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

public class BgTaskDeployListService {

    public static BgTaskDeployListService getInstance() {
        return new BgTaskDeployListService();
    }

    public String getNameByIdAndEntityName(Long taskPackId, String entityName) {
        DynamicObject record = kd.bos.runner.Store.byId(entityName, taskPackId);
        return record == null ? null : record.getString("name");
    }

    public String getNameByIdAndEntityName(long taskPackId, String entityName) {
        return getNameByIdAndEntityName(Long.valueOf(taskPackId), entityName);
    }

    public Map<Long, SubTaskStatusEnum> getSubTasksStatus(Set taskIds) {
        Map<Long, SubTaskStatusEnum> status = new HashMap<>();
        for (Object id : taskIds) {
            DynamicObject task = kd.bos.runner.Store.byId("eb_task", id);
            if (task != null) {
                SubTaskStatusEnum e = SubTaskStatusEnum.getEnumByValue(task.getString("isclosed"));
                status.put(task.getLong("id"), e == null ? SubTaskStatusEnum.ENABLE : e);
            }
        }
        return status;
    }

    /** The names of the package's tasks whose monitor fields (operation, pre-task status, pre-tasks) are filled in part. */
    public Set<String> checkSubTaskMonitorComplete(Long modelId, Long taskPack) {
        Set<String> names = new java.util.LinkedHashSet<>();
        for (DynamicObject task : tasks(taskPack, false)) {
            int filled = (task.getString("monitorop") == null || task.getString("monitorop").isEmpty() ? 0 : 1)
                    + (task.getString("pretaskstatus") == null || task.getString("pretaskstatus").isEmpty() ? 0 : 1)
                    + (task.getDynamicObjectCollection("relytasks").isEmpty() ? 0 : 1);
            if (filled != 0 && filled != 3) {
                names.add(task.getString("name"));
            }
        }
        return names;
    }

    /** The package's tasks (eb_task) in taskseq order, only the enabled ones when asked. */
    private static List<DynamicObject> tasks(Long taskPackId, boolean onlyEnable) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject task : kd.bos.runner.Store.find("eb_task", null, "taskseq", 0)) {
            DynamicObject pack = task.getDynamicObject("tasklist");
            if (pack != null && pack.getLong("id") == (taskPackId == null ? 0L : taskPackId)
                    && (!onlyEnable || SubTaskStatusEnum.getEnumByValue(task.getString("isclosed")) == null
                    || SubTaskStatusEnum.getEnumByValue(task.getString("isclosed")) == SubTaskStatusEnum.ENABLE)) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    public boolean isTaskPackageNotExistEnableTask(long taskId) {
        return false;
    }

    public boolean isTaskNotEnable(long taskId) {
        return false;
    }

    public Long getDefaultViewId(Long modelId, long bizModelId, long taskPackId) {
        // the org view of the package
        DynamicObject pack = kd.bos.runner.Store.byId("eb_tasklist", taskPackId);
        Object view = pack == null ? null : pack.get("orgview");
        return view instanceof DynamicObject ? ((DynamicObject) view).getLong("id") : view == null ? 0L : Long.valueOf(view.toString());
    }

    public DynamicObject[] getSubTaskData(long value, long taskPackId, String selectFields) {
        return tasks(taskPackId, false).toArray(new DynamicObject[0]);
    }

    /** "subTaskId_orgId": the status of the saved dispatch rows (eb_taskdispatchsave) of the tasks. */
    public Map<String, String> getSubTaskDispatchOrgStatus(Set subTaskIds) {
        Map<String, String> status = new HashMap<>();
        for (DynamicObject row : kd.bos.runner.Store.find("eb_taskdispatchsave", new kd.bos.orm.query.QFilter("taskid", "in", subTaskIds), null, 0)) {
            status.put(row.getLong("taskid") + "_" + row.getLong("distorg"), row.getString("taskstatus"));
        }
        return status;
    }

    public Set<Long> getSubTaskIds(Long modelId, long taskPackId, boolean onlyEnable) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        tasks(taskPackId, onlyEnable).forEach(task -> ids.add(task.getLong("id")));
        return ids;
    }

    public boolean isOpenTaskPermControl(Long modelId) {
        return false;
    }

    public DynamicObjectCollection getHasDataTaskPagePeriods(Long modelId, Long bizModelId) {
        return null;
    }

    public Long getUserInItDefaultPeriod(Long modelId, Long bizModelId) {
        return null;
    }

    public DynamicObject[] getTaskPackageData(List qFilters) {
        return kd.bos.runner.Store.find("eb_tasklist", qFilters, "tpseq", 0).toArray(new DynamicObject[0]);
    }

    public Set<Long> getExistSubTask(DynamicObject[] taskPackageData) {
        Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject task : kd.bos.runner.Store.find("eb_task", null, null, 0)) {
            DynamicObject pack = task.getDynamicObject("tasklist");
            if (pack != null) {
                ids.add(pack.getLong("id"));
            }
        }
        return ids;
    }

    /** Per sub-task of the package: the names of its dispatches' organisations, executors and supervisors (eb_taskorg), ";"-joined. */
    public Map<Long, Map<String, String>> getSubTaskDisPatchInfo(Long taskPackageId) {
        Map<Long, Map<String, Set<String>>> names = new HashMap<>();
        for (DynamicObject dispatched : kd.bos.runner.Store.find("eb_taskorg", new kd.bos.orm.query.QFilter("task", "=", taskPackageId), null, 0)) {
            Map<String, Set<String>> info = names.computeIfAbsent(dispatched.getLong("taskid"), k -> new HashMap<>());
            DynamicObject org = kd.bos.runner.Store.byId("epm_entitymembertree", dispatched.getLong("distorg"));
            info.computeIfAbsent("disPatchOrg", k -> new java.util.LinkedHashSet<>()).add(org == null ? "" : org.getString("name"));
            dispatched.getDynamicObjectCollection("executors").forEach(u -> userName(info, "executor", u.getLong("fbasedataid_id")));
            dispatched.getDynamicObjectCollection("entryentity").forEach(u -> userName(info, "supervisor", u.getLong("supervisor")));
        }
        Map<Long, Map<String, String>> joined = new HashMap<>();
        names.forEach((task, info) -> info.forEach((k, v) -> joined.computeIfAbsent(task, t -> new HashMap<>()).put(k, String.join(";", v))));
        return joined;
    }

    private static void userName(Map<String, Set<String>> info, String key, Long userId) {
        DynamicObject user = kd.bos.runner.Store.byId("bos_user", userId);
        if (user != null) {
            info.computeIfAbsent(key, k -> new java.util.LinkedHashSet<>()).add(user.getString("name"));
        }
    }

    public Map<Long, String> getSubTaskName(Set allSubTaskIds) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject task : kd.bos.runner.Store.find("eb_task", new kd.bos.orm.query.QFilter("id", "in", allSubTaskIds), null, 0)) {
            names.put(task.getLong("id"), task.getString("name"));
        }
        return names;
    }

    public List<Long> getTaskPackageOrderList(List pageTaskPackageIdList) {
        return null;
    }

    public boolean existCurSubTask(Long subTaskId) {
        return kd.bos.runner.Store.byId("eb_task", subTaskId) != null;
    }

    public DynamicObject getTaskPackageData(Long modelId, Object taskPackageId) {
        return kd.bos.runner.Store.byId("eb_tasklist", taskPackageId);
    }

    public boolean existSubTask(Long modelId, Long taskPackId) {
        return !tasks(taskPackId, false).isEmpty();
    }

    public Long getDefaultViewId(Long modeId, Long bizModelId, Long taskPackageId) {
        // the org view of the package
        DynamicObject pack = kd.bos.runner.Store.byId("eb_tasklist", taskPackageId);
        Object view = pack == null ? null : pack.get("orgview");
        return view instanceof DynamicObject ? ((DynamicObject) view).getLong("id") : view == null ? 0L : Long.valueOf(view.toString());
    }

    /** The package's variable rows (its variable_entry rows as the package form saves them: dimension, variablenumber, variable, variablejson). */
    public List<Map<String, Object>> getCurVariableInfo(Long curTaskPackageId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject pack = kd.bos.runner.Store.byId("eb_tasklist", curTaskPackageId);
        if (pack != null) {
            for (DynamicObject entry : pack.getDynamicObjectCollection("variable_entry")) {
                Map<String, Object> row = new HashMap<>();
                row.put("dimension", entry.get("dimension"));
                row.put("variable", entry.get("variablenumber"));
                row.put("variableValue", entry.get("variable"));
                row.put("variableJson", entry.get("variablejson"));
                rows.add(row);
            }
        }
        return rows;
    }

    public Integer getTaskPackageMaxSeq(Long modelId) {
        int max = 0;
        for (DynamicObject pack : kd.bos.runner.Store.find("eb_tasklist", null, null, 0)) {
            DynamicObject model = pack.getDynamicObject("model");
            if (model != null && modelId != null && model.getLong("id").longValue() == modelId) {
                max = Math.max(max, pack.getInt("tpseq"));
            }
        }
        return max;
    }

    public String checkVarInTemplate(Object bizModel, DynamicObjectCollection entries, List list) {
        return null;
    }

    /** Per dimension, the variables of the templates (variables) that the task gives no value (taskVariable). */
    public Map<String, Set<String>> checkVarAndRetErrMessage(Map taskVariable, Map variables) {
        Map<String, Set<String>> unfilled = new HashMap<>();
        ((Map<String, List<String>>) variables).forEach((dim, vars) -> vars.stream().filter(v -> taskVariable.get(dim) == null || !((List) taskVariable.get(dim)).contains(v))
                .forEach(v -> unfilled.computeIfAbsent(dim, d -> new HashSet<>()).add(v)));
        return unfilled;
    }

    /** "dimension number_variable number": the id of the model's variable (eb_periodvariable) of that number. */
    public Map<String, Long> getVariablesId(Set varNumbers, Long modelId) {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject var : kd.bos.runner.Store.find("eb_periodvariable", new kd.bos.orm.query.QFilter("model", "=", modelId).and("number", "in", varNumbers), null, 0)) {
            ids.put(var.getString("dimension.number") + "_" + var.getString("number"), var.getLong("id"));
        }
        return ids;
    }

    public String getNeedFillValueVariableMes(Map noFillValueVariables, IModelCacheHelper modelCache) {
        return null;
    }

    /** Whether another package of the model holds the catalog in that period, version and data type. */
    public boolean existSameTaskCatLogName(Long modelId, long yearId, long versionId, long datatypeId, String catalog, Long curTaskPackageId) {
        return kd.bos.runner.Store.find("eb_tasklist", new kd.bos.orm.query.QFilter("model", "=", modelId).and("year", "=", yearId).and("version", "=", versionId)
                .and("datatype", "=", datatypeId).and("id", "!=", curTaskPackageId), null, 0).stream().anyMatch(p -> String.valueOf(catalog).equals(p.getString("catalog")));
    }

    /** The variables the templates use, by dimension (as the templates' variable info gives them). */
    public Map<String, List<String>> getTemplateVars(ArrayList templateIds) {
        Map<String, List<String>> vars = new HashMap<>();
        kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil.getTemplateVarInfo(new HashSet<>(templateIds)).values()
                .forEach(byDim -> byDim.forEach((dim, numbers) -> vars.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(numbers)));
        return vars;
    }

    public Map<String, Set<String>> checkVarAndRetErrMessage(HashMap taskVariable, Map templateVars) {
        return checkVarAndRetErrMessage((Map) taskVariable, templateVars);
    }

    /** The highest taskseq of the package's tasks (0 without any). */
    public Integer getSubMaxSeq(Long modelId, Long curTaskPackageId) {
        return tasks(curTaskPackageId, false).stream().mapToInt(task -> task.getInt("taskseq")).max().orElse(0);
    }

    /** Per sub-task, its templates: the links the sub-task page saves (t_eb_taskreftemplate), in their order. */
    public Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplates(Set subTaskIds, Long modelId) {
        Map<Long, Map<Long, RelTemplateDto>> templates = new HashMap<>();
        for (Object taskId : subTaskIds) {
            Map<Long, RelTemplateDto> links = new java.util.LinkedHashMap<>();
            kd.bos.db.DB.query(null, "select ftemplateid, ftemplatetype from t_eb_taskreftemplate where fid = ? order by fseq", new Object[] {taskId}, rs -> {
                while (rs.next()) {
                    DynamicObject template = kd.bos.runner.Store.byId("eb_templateentity", rs.getLong(1));
                    RelTemplateDto link = new RelTemplateDto();
                    link.setId(rs.getLong(1));
                    link.setTaskId((Long) taskId);
                    link.setType(rs.getString(2));
                    link.setNumber(template == null ? null : template.getString("number"));
                    link.setName(template == null ? null : template.getString("name"));
                    links.put(rs.getLong(1), link);
                }
                return null;
            });
            templates.put((Long) taskId, links);
        }
        return templates;
    }

    public Map<Long, RelTemplateDto> getSubTaskRelTemplates(IModelCacheHelper jdmc, Long modelId, List tempIds, Long curSubTaskId) {
        return null;
    }

    public boolean existSameSubTaskName(Long modelId, Long curTaskPackageId, String childName, Long curSubTaskId) {
        return tasks(curTaskPackageId, false).stream().anyMatch(task -> !curSubTaskId.equals(task.getLong("id")) && String.valueOf(childName).equals(task.getString("name")));
    }

    public Date getOldBeginTime(Long taskId) {
        return null;
    }

    public Map<Object, DynamicObject> getSubTaskDataMap(Long modelId, Long curTaskPackageId) {
        return null;
    }

    public boolean checkCircle(long curTaskId, Map relMap, Set relTaskIds) {
        return false;
    }

    public String getTemplateVariable(IModelCacheHelper modelCacheHelper, Map templateVarInfo) {
        return null;
    }

    public Set<Long> getTaskProcessTemplateIds(Long taskId) {
        return null;
    }

    /** Whether the task is dispatched to an organisation (an eb_taskorg record of it). */
    public boolean isAssigned(Long curSubTaskId) {
        return !kd.bos.runner.Store.find("eb_taskorg", new kd.bos.orm.query.QFilter("taskid", "=", curSubTaskId), null, 0).isEmpty();
    }

    /** Per sub-task id, the names of the organisations it is executed (eb_taskprocess) or dispatched (eb_taskorg) to. */
    public Map<Long, Set<String>> getSubTaskExecuteOrgNames(Long modelId, Set subTaskIds) {
        Map<Long, Set<String>> names = new HashMap<>();
        for (DynamicObject process : kd.bos.runner.Store.find("eb_taskprocess", new kd.bos.orm.query.QFilter("task", "in", subTaskIds), null, 0)) {
            DynamicObject org = process.getDynamicObject("org");
            if (org != null) {
                names.computeIfAbsent(process.getLong("task"), k -> new java.util.LinkedHashSet<>()).add(org.getString("name"));
            }
        }
        for (DynamicObject dispatched : kd.bos.runner.Store.find("eb_taskorg", new kd.bos.orm.query.QFilter("taskid", "in", subTaskIds), null, 0)) {
            DynamicObject org = kd.bos.runner.Store.byId("epm_entitymembertree", dispatched.getLong("distorg"));
            if (org != null) {
                names.computeIfAbsent(dispatched.getLong("taskid"), k -> new java.util.LinkedHashSet<>()).add(org.getString("name"));
            }
        }
        return names;
    }

    /** The ids of the model's packages that have a task that is not unable (isclosed not "2"). */
    public Set<Long> getExistNoUnableTaskPackageIds(Long modelId) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject task : kd.bos.runner.Store.find("eb_task", null, null, 0)) {
            DynamicObject pack = task.getDynamicObject("tasklist");
            DynamicObject model = pack == null ? null : pack.getDynamicObject("model");
            if (model != null && model.getLong("id").equals(modelId)
                    && SubTaskStatusEnum.getEnumByValue(task.getString("isclosed")) != SubTaskStatusEnum.UNABLE) {
                ids.add(pack.getLong("id"));
            }
        }
        return ids;
    }

    public Map<Long, Set<String>> getSubTaskExecuteOrgNames(Long modelId, List subTaskIds) {
        return getSubTaskExecuteOrgNames(modelId, new HashSet<>(subTaskIds));
    }

    public String checkTaskMonitor(Object modelId, Set taskIds, Object operation, Object submitEntityId, Object entityViewId) {
        return null;
    }


    /** (taskId): the task; (modelId, taskPackId): the package's tasks. */
    public <T> T getSubTaskData(Long... modelIds) {
        if (modelIds.length == 1) {
            return (T) kd.bos.runner.Store.byId("eb_task", modelIds[0]);
        }
        return (T) tasks(modelIds[1], false).toArray(new DynamicObject[0]);
    }
}
