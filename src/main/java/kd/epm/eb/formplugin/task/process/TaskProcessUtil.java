package kd.epm.eb.formplugin.task.process;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;

public class TaskProcessUtil {

    public static Map<Long, TreeNodeObj> getEntityNodeMap(List taskProcessList, Long modelId, Long orgViewId) {
        return null;
    }

    public static void setOrgChildIds(Long id, Set childOrgIds, Map entityNodeMap) {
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

    public static void setOrgSearchIds(TreeNode node, List searchResult, String text) {
    }

    public static void setTaskSearchIds(TreeNodeObj rootNode, Map searchResultMap, String text) {
    }

    public static List<Long> getOrgParentIds(Long modelId, Long orgViewId, Long focusRowId) {
        return null;
    }

    public static void setTaskParentIds(TreeNodeObj treeNodeObj, List parentList) {
    }

    public static void fillMultiBaseData(DynamicObject newRow, String string, Object executorIds, Map userObjs) {
    }

    public static void openMessageAndSet(Set userIds, Object view) {
    }

    public static Object buildOrgTree(Collection collection, Class classValue, Long orgViewId, Long modelId) {
        return null;
    }

    public static Map<Long, TaskPackage> getSelTaskPackage(Object taskPackageIds) {
        return null;
    }

    public static List<TaskProcess> getRefTaskProcessInfoByPackage(Map taskPackage, Long modelId, Long bizModelId, TaskProcessFilterInfo taskProcessFilter, boolean flag, boolean flag2) {
        return null;
    }

    public static Date getNowDate() {
        return null;
    }

    public static boolean checkMatchStatus(TaskProcess tp, Date nowDate, TaskStatus targetStatus) {
        return false;
    }
}
