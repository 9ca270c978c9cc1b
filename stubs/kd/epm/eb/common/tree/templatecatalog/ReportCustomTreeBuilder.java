// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportCustomTreeBuilder {

    public static boolean isShareNode(String curLongNumber) {
        return false;
    }

    public static Map<String, Object> categoryHasReport(CustomTreeNode customTreeNode, Long modelId, Object userId) {
        return null;
    }

    public static CustomTreeNode getDimSetCataTree(Long modelId, String name) {
        return null;
    }

    public static void addExistDimSetNodes(CustomTreeNode customTreeNode, List dataSetIds) {
    }

    public static CustomTreeNode getCustomTreeNode(Long modelId, Object userId) {
        return null;
    }

    public static void addRptNodes(CustomTreeNode customTreeNode, Object userId, Long modelId, Set startReport) {
    }
}
