// Stand-in, not the real class: only what this project calls, with plain defaults; the registered-bill tree and records
// come from the store (eb_structofbill); a field's references, from its registration (eb_bgcontrolbizreg.referedstatus).
package kd.epm.eb.business.billlist;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.model.DynamicInfoCollection;

public class BillListUtil {

    public BillListUtil() {
    }

    /** The first bill node of the tree, depth first (null when there is none). */
    public static TreeNode getFirstBillNode(TreeNode treeNode) {
        if (treeNode == null) {
            return null;
        }
        if (treeNode.getData() instanceof java.util.Map && "bill".equals(((java.util.Map<?, ?>) treeNode.getData()).get("billType"))) {
            return treeNode;
        }
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                TreeNode bill = getFirstBillNode(child);
                if (bill != null) {
                    return bill;
                }
            }
        }
        return null;
    }

    /** The registered bills (eb_structofbill): a root, its applications and below each its bills, by id; each node's data
     * the record's id, number, name, billType and isFromOuter. */
    public TreeNode getUserBillTree() {
        TreeNode root = new TreeNode("", "0", "root");
        root.setData(java.util.Map.of("billType", "root"));
        java.util.Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        java.util.List<DynamicObject> records = kd.bos.runner.Store.find("eb_structofbill", null, "id", 0);
        for (DynamicObject record : records) {
            java.util.Map<String, String> data = new java.util.HashMap<>();
            data.put("id", record.getString("id"));
            data.put("number", record.getString("number"));
            data.put("name", record.getString("name"));
            data.put("billType", record.getString("billtype"));
            data.put("isFromOuter", String.valueOf(record.getBoolean("isfromouter")));
            TreeNode node = new TreeNode("", record.getString("id"), record.getString("name"));
            node.setData(data);
            nodes.put(record.getString("id"), node);
        }
        for (DynamicObject record : records) {
            Object parent = record.get("parent") instanceof DynamicObject ? ((DynamicObject) record.get("parent")).getPkValue() : record.get("parent");
            TreeNode parentNode = parent == null ? null : nodes.get(String.valueOf(parent)); // a parent id set as text too
            (parentNode == null ? root : parentNode).addChild(nodes.get(record.getString("id")));
        }
        return root;
    }

    /** The registered bill or application of this id. */
    public DynamicObject queryFieldTableByID(Object id) {
        return kd.bos.runner.Store.byId("eb_structofbill", id);
    }

    /** The registered entries of these ids (eb_conbizregdata): id, number and refed_no, false where the bill's registration of
     * that number (eb_bgcontrolbizreg) has its referedstatus set. */
    public DynamicInfoCollection checkFieldRef(List entryIds, Long billId, Long applicationId) {
        DynamicInfoCollection result = new DynamicInfoCollection("refed", new String[]{"id", "number", "refed_no"});
        for (DynamicObject show : kd.bos.runner.Store.find("eb_conbizregdata", java.util.List.of(new kd.bos.orm.query.QFilter("bill", "=", billId)), null, 0)) {
            for (DynamicObject entry : show.getDynamicObjectCollection("entryentity")) {
                if (entryIds.contains(entry.getPkValue())) {
                    List<DynamicObject> regs = kd.bos.runner.Store.find("eb_bgcontrolbizreg", java.util.List.of(new kd.bos.orm.query.QFilter("bizUnitId", "=", billId),
                            new kd.bos.orm.query.QFilter("number", "=", entry.getString("number"))), null, 0);
                    result.addInfo(new Object[]{entry.getPkValue(), entry.getString("number"), regs.stream().noneMatch(r -> r.getBoolean("referedstatus"))});
                }
            }
        }
        return result;
    }

    /** The numbers of the referenced ones. */
    public List<String> getRefedInfo(DynamicInfoCollection checkResult) {
        return checkResult.getAllValOfOnePropByAnotherProp("number", "refed_no", false).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
    }
}
