// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billlist;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class BillListUtil {

    public BillListUtil() {
    }

    public static TreeNode getFirstBillNode(TreeNode treeNode) {
        return null;
    }

    public TreeNode getUserBillTree() {
        return null;
    }

    public DynamicObject queryFieldTableByID(Object object) {
        return null;
    }

    public DynamicInfoCollection checkFieldRef(List entryIds, Long billId, Long applicationId) {
        return null;
    }

    public List<String> getRefedInfo(DynamicInfoCollection checkResult) {
        return null;
    }
}
