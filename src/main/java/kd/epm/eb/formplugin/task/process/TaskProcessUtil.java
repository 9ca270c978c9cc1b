package kd.epm.eb.formplugin.task.process;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.formplugin.task.process.pojo.Task;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;

public class TaskProcessUtil {

    public static Map<Long, TreeNodeObj> getEntityNodeMap(List taskProcessList, Long modelId, Long orgViewId) {
        return null;
    }

    /** Adds the ids of every org below the given one in the org nodes of the task processes. */
    public static void setOrgChildIds(Long id, Set<Long> childOrgIds, Map<Long, TreeNodeObj> entityNodeMap) {
        TreeNodeObj node = entityNodeMap == null ? null : entityNodeMap.get(id);
        if (node != null && node.hasChild()) {
            for (TreeNodeObj child : node.getChildNodes()) {
                if (childOrgIds.add(child.getFid())) {
                    setOrgChildIds(child.getFid(), childOrgIds, entityNodeMap);
                }
            }
        }
    }

    public static TreeNodeObj buildTaskTree(List taskProcessMap, Long modelId, Long bizModelId, Long orgViewId) {
        return null;
    }

    public static DynamicObject[] queryOrgMembers(Long modelId, Long orgViewId) {
        return null;
    }

    public static TreeNode createOrgTreeNode(DynamicObject member, Long modelId, Long orgViewId, boolean flag) {
        return null;
    }

    public static TreeNode buildOrgTreeNode(Map orgTreeNodeMap, TreeNode root, Long modelId, Long orgViewId) {
        return null;
    }

    public static void insertNode2Entry(Object model, TreeNode orgTreeNode, int rows, Map entityNodeMap) {
    }

    /** Adds the ids of the orgs below node whose name holds text (lower case), depth first. */
    public static void setOrgSearchIds(TreeNode node, List<Long> searchResult, String text) {
        if (node == null || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            String name = child.getText();
            if (name != null && name.toLowerCase().contains(text)) {
                searchResult.add(Long.valueOf(child.getId()));
            }
            setOrgSearchIds(child, searchResult, text);
        }
    }

    /** Puts, by id and in tree order, the task nodes below the root whose name holds text (lower case). */
    public static void setTaskSearchIds(TreeNodeObj rootNode, Map<Long, TreeNodeObj> searchResultMap, String text) {
        if (rootNode == null) {
            return;
        }
        rootNode.iterate(node -> {
            if (node != rootNode && node.getFname() != null && node.getFname().toLowerCase().contains(text)) {
                searchResultMap.put(node.getFid(), node);
            }
        });
    }

    public static List<Long> getOrgParentIds(Long modelId, Long orgViewId, Long focusRowId) {
        return null;
    }

    /** Adds the ids of the node's parents, nearest first, up to the top. */
    public static void setTaskParentIds(TreeNodeObj treeNodeObj, List<Long> parentList) {
        TreeNodeObj parent = treeNodeObj == null ? null : treeNodeObj.getParentNode();
        while (parent != null && parent.getFid() != null) {
            parentList.add(parent.getFid());
            parent = parent.getParentNode();
        }
    }

    /** Fills the row's multi-select user field with the users of the ids found in userObjs. */
    public static void fillMultiBaseData(DynamicObject newRow, String field, Collection<Long> userIds, Map<Object, DynamicObject> userObjs) {
        if (userIds == null || userObjs == null) {
            return;
        }
        DynamicObjectCollection users = newRow.getDynamicObjectCollection(field);
        for (Long userId : userIds) {
            DynamicObject user = userObjs.get(userId);
            if (user != null) {
                users.addNew().set("fbasedataid", user);
            }
        }
    }

    /** Opens the reminder setting (eb_messageandset) for the users; it reads them as a JSON array of id strings. */
    public static void openMessageAndSet(Set<Long> userIds, IFormView view) {
        List<String> receivers = new ArrayList<>(userIds.size());
        userIds.forEach(id -> receivers.add(String.valueOf(id)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_messageandset");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("receivers", SerializationUtils.toJsonString(receivers));
        view.showForm(parameter);
    }

    public static Object buildOrgTree(Collection collection, Class classValue, Long orgViewId, Long modelId) {
        return null;
    }

    /** The task packages (eb_tasklist) of the ids, by id, with their business model and org view. */
    public static Map<Long, TaskPackage> getSelTaskPackage(Set<Long> taskPackageIds) {
        Map<Long, TaskPackage> result = new LinkedHashMap<>(16);
        if (taskPackageIds == null || taskPackageIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_tasklist", "id,name,bizmodel,orgview",
                new QFilter("id", "in", taskPackageIds).toArray());
        for (DynamicObject row : rows) {
            TaskPackage taskPackage = new TaskPackage();
            taskPackage.setId(row.getLong("id"));
            taskPackage.setName(row.getString("name"));
            taskPackage.setBizModelId(row.getLong("bizmodel"));
            taskPackage.setOrgViewId(row.getLong("orgview"));
            result.put(taskPackage.getId(), taskPackage);
        }
        return result;
    }

    /**
     * The task processes (eb_taskprocess) of the tasks of the packages, each with its task, org,
     * template and state; with loadUsers also its executors and supervisors; with useFilter only
     * those of the filter's orgs and tasks (an empty set does not restrict).
     */
    public static List<TaskProcess> getRefTaskProcessInfoByPackage(Map<Long, TaskPackage> taskPackage, Long modelId, Long bizModelId,
            TaskProcessFilterInfo taskProcessFilter, boolean loadUsers, boolean useFilter) {
        List<TaskProcess> result = new ArrayList<>(16);
        if (taskPackage == null || taskPackage.isEmpty()) {
            return result;
        }
        QFilter qFilter = new QFilter("task.tasklist.id", "in", taskPackage.keySet());
        if (useFilter && taskProcessFilter != null) {
            if (!taskProcessFilter.getOrgIds().isEmpty()) {
                qFilter.and(new QFilter("org.id", "in", taskProcessFilter.getOrgIds()));
            }
            if (!taskProcessFilter.getTaskIds().isEmpty()) {
                qFilter.and(new QFilter("task.id", "in", taskProcessFilter.getTaskIds()));
            }
        }
        String fields = "id,task,org,template,state" + (loadUsers ? ",executors,entryentity.supervisor" : "");
        Map<Long, Task> tasks = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_taskprocess", fields, qFilter.toArray())) {
            TaskProcess process = new TaskProcess();
            process.setId(row.getLong("id"));
            process.setOrgId(row.getLong("org.id"));
            process.setTempId(row.getLong("template.id"));
            process.setStatus(row.getString("state"));
            process.setReadOnly(BgTaskStateEnum.READONLY.getNumber() != null && BgTaskStateEnum.READONLY.getNumber().equals(process.getStatus()));
            DynamicObject taskObj = row.getDynamicObject("task");
            if (taskObj != null) {
                process.setTaskInfo(tasks.computeIfAbsent(taskObj.getLong("id"), id -> {
                    Task task = new Task();
                    task.setId(id);
                    task.setName(taskObj.getString("name"));
                    task.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(taskObj.getString("isclosed")));
                    task.setTaskPackage(taskPackage.get(taskObj.getLong("tasklist.id")));
                    return task;
                }));
                process.setBeginDate(taskObj.getDate("begintime"));
                process.setEndDate(taskObj.getDate("deadline"));
            }
            if (loadUsers) {
                for (DynamicObject executor : row.getDynamicObjectCollection("executors")) {
                    process.getExecUsersId().add(executor.getLong("fbasedataid_id"));
                }
                for (DynamicObject supervisor : row.getDynamicObjectCollection("entryentity")) {
                    process.getWatchUsersId().add(supervisor.getLong("supervisor.id"));
                }
            }
            result.add(process);
        }
        return result;
    }

    public static Date getNowDate() {
        return TimeServiceHelper.now();
    }

    /**
     * Whether the process is in the state the monitor counts under the target column: ALL matches
     * every process, READONLY a read-only one, OVERDUE one past its task's deadline that is not yet
     * committed; the others compare the process state with the report states: not started
     * (unstarted, unprepared), in progress (underway, temporarily saved), committed (completed),
     * incomplete (incomplete). No report state the project names stands for audited, so AUDITED matches
     * none here.
     */
    public static boolean checkMatchStatus(TaskProcess tp, Date nowDate, TaskStatus targetStatus) {
        if (targetStatus == null || targetStatus == TaskStatus.ALL) {
            return true;
        }
        switch (targetStatus) {
            case READONLY:
                return tp.isReadOnly();
            case OVERDUE:
                return tp.getEndDate() != null && nowDate != null && tp.getEndDate().before(nowDate)
                        && !isState(tp, BgTaskStateEnum.COMPLETED, BgTaskStateEnum.READONLY);
            case NOSTART:
                return isState(tp, BgTaskStateEnum.UNSTARTED, BgTaskStateEnum.UNPREPARED);
            case STARTTING:
                return isState(tp, BgTaskStateEnum.UNDERWAY, BgTaskStateEnum.TEMPSAVE);
            case COMMITED:
                return isState(tp, BgTaskStateEnum.COMPLETED);
            case INCOMPLETE:
                return isState(tp, BgTaskStateEnum.INCOMPLETE);
            default:
                return false;
        }
    }

    private static boolean isState(TaskProcess tp, BgTaskStateEnum... states) {
        for (BgTaskStateEnum state : states) {
            if (state.getNumber() != null && state.getNumber().equals(tp.getStatus())) {
                return true;
            }
        }
        return false;
    }
}
