package kd.epm.eb.formplugin.task.process;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.epm.eb.formplugin.task.process.pojo.TaskRemindTreeNode;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;

public class TaskProcessUtil {

    /**
     * The org nodes of the task processes by org id, linked as in the org view: each node counts the
     * processes of its org and of the orgs below it by state; the orgs above them are added too.
     */
    public static Map<Long, TreeNodeObj> getEntityNodeMap(List taskProcessList, Long modelId, Long orgViewId) {
        Map<Long, TreeNodeObj> nodeMap = new HashMap<>(16);
        if (taskProcessList == null || taskProcessList.isEmpty()) {
            return nodeMap;
        }
        Map<Long, Long> parents = getOrgParentMap(orgViewId);
        Map<Long, String> names = getOrgNames(modelId, orgViewId);
        Date nowDate = getNowDate();
        for (Object obj : taskProcessList) {
            TaskProcess tp = (TaskProcess) obj;
            Long orgId = tp.getOrgId();
            TreeNodeObj child = null;
            // the org and each org above it count the process once
            while (orgId != null && orgId != 0L) {
                TreeNodeObj node = nodeMap.get(orgId);
                boolean added = node == null;
                if (added) {
                    node = new TreeNodeObj(names.get(orgId), orgId);
                    // setOrgChildIds looks children up by their fid, so a node's fid must stay its
                    // org id in this map.
                    node.setExtraId(orgId);
                    nodeMap.put(orgId, node);
                }
                // Later processes walk the same path up. Without this check, each of them would
                // link the child under its parent again.
                if (child != null && (node.getChildNodes() == null || !node.getChildNodes().contains(child))) {
                    node.addChildNode(child);
                }
                addCount(node, tp, nowDate);
                child = node;
                orgId = parents.get(orgId);
            }
        }
        return nodeMap;
    }

    /** Counts the process under its state column (overdue as well, which the total leaves out). */
    private static void addCount(TreeNodeObj node, TaskProcess tp, Date nowDate) {
        if (checkMatchStatus(tp, nowDate, TaskStatus.READONLY)) {
            node.setReadOnly(node.getReadOnly() + 1);
        } else if (checkMatchStatus(tp, nowDate, TaskStatus.COMMITED)) {
            node.setSubmitted(node.getSubmitted() + 1);
        } else if (checkMatchStatus(tp, nowDate, TaskStatus.STARTTING)) {
            node.setStarting(node.getStarting() + 1);
        } else if (checkMatchStatus(tp, nowDate, TaskStatus.INCOMPLETE)) {
            node.setInComplete(node.getInComplete() + 1);
        } else if (checkMatchStatus(tp, nowDate, TaskStatus.AUDITED)) {
            node.setAudited(node.getAudited() + 1);
        } else {
            node.setNotStart(node.getNotStart() + 1);
        }
        if (checkMatchStatus(tp, nowDate, TaskStatus.OVERDUE)) {
            node.setOverdue(node.getOverdue() + 1);
        }
    }

    /** The org view's members (eb_viewmember) by member id: the member id of each one's parent. */
    private static Map<Long, Long> getOrgParentMap(Long orgViewId) {
        Map<Long, Long> parents = new HashMap<>(16);
        for (DynamicObject member : queryOrgMembers(null, orgViewId)) {
            parents.put(member.getLong("memberid"), getParentMemberId(member));
        }
        return parents;
    }

    private static Long getParentMemberId(DynamicObject member) {
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("memberid");
        }
        // When parent holds only an id, each such member costs one more load.
        DynamicObject parentObj = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent, "eb_viewmember");
        return parentObj == null ? 0L : parentObj.getLong("memberid");
    }

    private static Map<Long, String> getOrgNames(Long modelId, Long orgViewId) {
        Map<Long, String> names = new HashMap<>(16);
        for (DynamicObject member : queryOrgMembers(modelId, orgViewId)) {
            names.put(member.getLong("memberid"), member.getString("name"));
        }
        return names;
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

    /**
     * The task tree under a root (fid 0): task package, then org, then task nodes, each counting the
     * processes below it by state; the extra id of a node is its package, org or task id and its fid
     * a number unique in the tree (the row id of the grid).
     */
    public static TreeNodeObj buildTaskTree(List taskProcessMap, Long modelId, Long bizModelId, Long orgViewId) {
        TreeNodeObj root = new TreeNodeObj("root", 0L);
        Map<String, TreeNodeObj> nodes = new HashMap<>(16);
        Map<Long, String> names = getOrgNames(modelId, orgViewId);
        Date nowDate = getNowDate();
        // The counter is a one-element array so the lambda in getOrAddNode can advance it.
        long[] fid = {0L};
        for (Object obj : taskProcessMap) {
            TaskProcess tp = (TaskProcess) obj;
            Task task = tp.getTaskInfo();
            if (task == null || task.getTaskPackage() == null) {
                continue;
            }
            TaskPackage taskPackage = task.getTaskPackage();
            String packageKey = String.valueOf(taskPackage.getId());
            String orgKey = packageKey + "_" + tp.getOrgId();
            String taskKey = orgKey + "_" + task.getId();
            TreeNodeObj packageNode = getOrAddNode(nodes, packageKey, root, taskPackage.getName(), taskPackage.getId(), fid);
            TreeNodeObj orgNode = getOrAddNode(nodes, orgKey, packageNode, names.get(tp.getOrgId()), tp.getOrgId(), fid);
            TreeNodeObj taskNode = getOrAddNode(nodes, taskKey, orgNode, task.getName(), task.getId(), fid);
            // All processes of one task carry that task's begin time and deadline, so overwriting
            // these dates each time gives the same values.
            taskNode.setBeginDate(tp.getBeginDate());
            taskNode.setEndDate(tp.getEndDate());
            taskNode.setSubTaskStatus(task.getSubTaskStatus());
            // Each process counts once at each level, so a package's counts are the sum of its org
            // nodes' counts.
            for (TreeNodeObj node : new TreeNodeObj[]{packageNode, orgNode, taskNode}) {
                addCount(node, tp, nowDate);
            }
        }
        return root;
    }

    private static TreeNodeObj getOrAddNode(Map<String, TreeNodeObj> nodes, String key, TreeNodeObj parent, String name, Long extraId, long[] fid) {
        // The factory runs only for a new key, so the fid advances and the parent link is added
        // once per node. The parent must already exist, which the package, org, task call order
        // ensures.
        return nodes.computeIfAbsent(key, k -> {
            TreeNodeObj node = new TreeNodeObj(name, ++fid[0]);
            node.setExtraId(extraId);
            parent.addChildNode(node);
            return node;
        });
    }

    /** The members (eb_viewmember: memberid, name, number, parent) of the org view, in their order. */
    public static DynamicObject[] queryOrgMembers(Long modelId, Long orgViewId) {
        // Sorted by dseq, so children come out in the view's order.
        return BusinessDataServiceHelper.load("eb_viewmember", "id,memberid,name,number,parent,dseq",
                new QFilter("view", "=", orgViewId).toArray(), "dseq");
    }

    /** A node of the org member (id = member id, parent = the parent's member id, text = name). */
    public static TreeNode createOrgTreeNode(DynamicObject member, Long modelId, Long orgViewId, boolean flag) {
        // A top member's parent id is "0".
        TreeNode node = new TreeNode(String.valueOf(getParentMemberId(member)), String.valueOf(member.getLong("memberid")), member.getString("name"));
        node.setLongNumber(member.getString("number"));
        return node;
    }

    /** Links each node under its parent in the map, or under the root when its parent is not there. */
    public static TreeNode buildOrgTreeNode(Map orgTreeNodeMap, TreeNode root, Long modelId, Long orgViewId) {
        for (Object obj : orgTreeNodeMap.values()) {
            TreeNode node = (TreeNode) obj;
            TreeNode parent = (TreeNode) orgTreeNodeMap.get(node.getParentid());
            if (parent == null) {
                node.setParentid(root.getId());
                parent = root;
            }
            parent.addChild(node);
        }
        return root;
    }

    /**
     * Writes the org tree into the org grid (orgtreeentryentity), depth first below the root: name, the
     * counts of the org's node (none for an org without processes), finish rate, id and parent id.
     */
    public static void insertNode2Entry(Object model, TreeNode orgTreeNode, int rows, Map entityNodeMap) {
        // All rows are created up front and then filled by index, so rows must be at least the
        // number of nodes below the root. The root itself gets no row.
        IDataModel dataModel = (IDataModel) model;
        dataModel.batchCreateNewEntryRow("orgtreeentryentity", rows);
        insertNode2Entry(dataModel, orgTreeNode, new int[]{0}, entityNodeMap);
    }

    /**
     * The row counter is shared across the recursion, so rows are numbered 0..n-1 in depth-first
     * order and a parent's row comes before its children's.
     */
    private static void insertNode2Entry(IDataModel model, TreeNode parent, int[] row, Map entityNodeMap) {
        if (parent.getChildren() == null) {
            return;
        }
        for (TreeNode child : parent.getChildren()) {
            int i = row[0]++;
            // entityNodeMap is keyed by Long while tree ids are strings, so tree ids must be
            // numeric.
            TreeNodeObj node = (TreeNodeObj) entityNodeMap.get(Long.valueOf(child.getId()));
            if (node == null) {
                node = new TreeNodeObj();
            }
            int allCount = node.getAllCount();
            model.setValue("name", child.getText(), i);
            model.setValue("all", allCount, i);
            model.setValue("nostart", node.getNotStart(), i);
            model.setValue("startting", node.getStarting(), i);
            model.setValue("commited", node.getSubmitted(), i);
            model.setValue("incomplete", node.getInComplete(), i);
            model.setValue("audited", node.getAudited(), i);
            model.setValue("overdue", node.getOverdue(), i);
            model.setValue("readonly", node.getReadOnly(), i);
            // as the task tree: (read-only + audited) / all
            BigDecimal rate = allCount == 0 ? new BigDecimal("0.00")
                    : new BigDecimal((node.getReadOnly() + node.getAudited()) * 100).divide(new BigDecimal(allCount), 2, RoundingMode.UP);
            model.setValue("finishrate", rate + "%", i);
            model.setValue("id", Long.valueOf(child.getId()), i);
            model.setValue("pid", Long.valueOf(parent.getId()), i);
            insertNode2Entry(model, child, row, entityNodeMap);
        }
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
        // Package and org nodes match as well as task nodes; only the root is left out. fids are
        // unique within one built tree, so no match replaces another.
        rootNode.iterate(node -> {
            if (node != rootNode && node.getFname() != null && node.getFname().toLowerCase().contains(text)) {
                searchResultMap.put(node.getFid(), node);
            }
        });
    }

    /** The org and the orgs above it in the org view, nearest first. */
    public static List<Long> getOrgParentIds(Long modelId, Long orgViewId, Long focusRowId) {
        Map<Long, Long> parents = getOrgParentMap(orgViewId);
        List<Long> ids = new ArrayList<>(16);
        // The walk also stops at an id already collected, so a loop in the parent links ends. The
        // member list is reloaded on every call.
        for (Long id = focusRowId; id != null && id != 0L && !ids.contains(id); id = parents.get(id)) {
            ids.add(id);
        }
        return ids;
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
        // For example, ids 12 and 34 are sent as ["12","34"]. userIds must not be null.
        userIds.forEach(id -> receivers.add(String.valueOf(id)));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_messageandset");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("receivers", SerializationUtils.toJsonString(receivers));
        view.showForm(parameter);
    }

    /**
     * The org tree (nodes of the class given, under a root of id 0) of the task processes of each
     * package: an org node per org of the view with processes, and the orgs above it; each counts the
     * processes of its org and keeps their executors.
     */
    public static Object buildOrgTree(Collection processGroups, Class nodeClass, Long orgViewId, Long modelId) {
        Map<Long, Long> parents = getOrgParentMap(orgViewId);
        Map<Long, String> names = getOrgNames(modelId, orgViewId);
        TaskRemindTreeNode root = new TaskRemindTreeNode(0L, "root");
        Map<Long, TaskRemindTreeNode> nodes = new HashMap<>(16);
        for (Object processes : processGroups) {
            for (Object obj : (Collection) processes) {
                TaskProcess tp = (TaskProcess) obj;
                TaskRemindTreeNode node = getOrAddOrgNode(nodes, tp.getOrgId(), parents, names, root);
                node.setTaskCount(node.getTaskCount() + 1);
                if (node.getExecutorIds() == null) {
                    node.setExecutorIds(new ArrayList<>(16));
                }
                for (Long userId : tp.getExecUsersId()) {
                    // Keeps each executor once, in the order first seen.
                    if (!node.getExecutorIds().contains(userId)) {
                        node.getExecutorIds().add(userId);
                    }
                }
            }
        }
        return root;
    }

    /**
     * The node is put in the map before its parent is resolved. A loop in the parent links then
     * finds it already present and stops instead of recursing forever.
     */
    private static TaskRemindTreeNode getOrAddOrgNode(Map<Long, TaskRemindTreeNode> nodes, Long orgId, Map<Long, Long> parents,
            Map<Long, String> names, TaskRemindTreeNode root) {
        TaskRemindTreeNode node = nodes.get(orgId);
        if (node == null) {
            node = new TaskRemindTreeNode(orgId, names.get(orgId));
            nodes.put(orgId, node);
            Long parentId = parents.get(orgId);
            (parentId == null || parentId == 0L ? root : getOrAddOrgNode(nodes, parentId, parents, names, root)).addChildNode(node);
        }
        return node;
    }

    /** The task packages (eb_tasklist) of the ids, by id, with their business model and org view. */
    public static Map<Long, TaskPackage> getSelTaskPackage(Set<Long> taskPackageIds) {
        // Entries follow the query's row order, not the order of the ids. Ids with no row are
        // simply absent.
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
        // With useFilter, the filter's org and task id sets must not be null.
        QFilter qFilter = new QFilter("task.tasklist.id", "in", taskPackage.keySet());
        if (useFilter && taskProcessFilter != null) {
            if (!taskProcessFilter.getOrgIds().isEmpty()) {
                qFilter.and(new QFilter("org.id", "in", taskProcessFilter.getOrgIds()));
            }
            if (!taskProcessFilter.getTaskIds().isEmpty()) {
                qFilter.and(new QFilter("task.id", "in", taskProcessFilter.getTaskIds()));
            }
        }
        // The user fields are loaded only when loadUsers is set, and are read only then.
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
                // Processes of one task share a single Task object, built from the first row that
                // names the task.
                process.setTaskInfo(tasks.computeIfAbsent(taskObj.getLong("id"), id -> {
                    Task task = new Task();
                    task.setId(id);
                    task.setName(taskObj.getString("name"));
                    task.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(taskObj.getString("isclosed")));
                    // This gives the same TaskPackage instance passed in, so all tasks of a
                    // package share it.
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

    /**
     * Callers fetch this once per build so every process is compared with the same instant.
     */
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
        // A null target is treated as ALL.
        if (targetStatus == null || targetStatus == TaskStatus.ALL) {
            return true;
        }
        switch (targetStatus) {
            case READONLY:
                return tp.isReadOnly();
            case OVERDUE:
                // A deadline equal to now is not overdue yet. A process without a deadline, or
                // with no now given, never is.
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

    /**
     * A state with no number never matches, and neither does a process with a null status.
     */
    private static boolean isState(TaskProcess tp, BgTaskStateEnum... states) {
        for (BgTaskStateEnum state : states) {
            if (state.getNumber() != null && state.getNumber().equals(tp.getStatus())) {
                return true;
            }
        }
        return false;
    }
}
