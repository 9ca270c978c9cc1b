// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; categories are
// the store's eb_analysiscanvas_cate records.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class AnalysisCanvasCateService {

    public static AnalysisCanvasCateService getInstance() {
        return new AnalysisCanvasCateService();
    }

    /** The categories as a tree, each under its parent in sequence order; the one without a parent is the root (parent id ""). */
    public TreeNode getCateTree() {
        java.util.Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("eb_analysiscanvas_cate", "id, name, parent", null, "sequence")) {
            nodes.put(row.getString("id"), new TreeNode(row.getLong("parent") == 0L ? "" : row.getString("parent"), row.getString("id"), row.getString("name")));
        }
        TreeNode root = null;
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(Integer.MAX_VALUE, node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }

    public DynamicObject load(Long id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "eb_analysiscanvas_cate");
    }

    /** The sequence a new child of the node takes: after its children's. */
    public int getCurNodeSequence(Long parentId) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_analysiscanvas_cate", "id", new kd.bos.orm.query.QFilter[]{
            new kd.bos.orm.query.QFilter("parent", "=", parentId)}).size() + 1;
    }

    public boolean checkNumberExisted(Long id, String number) {
        return existed(id, "number", number);
    }

    public boolean checkNameExisted(Long id, String localeValue) {
        return existed(id, "name", localeValue);
    }

    /** Whether another category (not the one of the given id) has the value in the field. */
    private static boolean existed(Long id, String field, String value) {
        return kd.bos.servicehelper.QueryServiceHelper.exists("eb_analysiscanvas_cate", new kd.bos.orm.query.QFilter[]{
            new kd.bos.orm.query.QFilter(field, "=", value), new kd.bos.orm.query.QFilter("id", "!=", id == null ? 0L : id)});
    }

    public boolean isDefault(Long nodeId) {
        return false;
    }

    /** The category and its sub-categories (childrenIds) deleted, the canvases collected under them moved to its parent. */
    public void delete(Long nodeId, List childrenIds) {
        DynamicObject cate = load(nodeId);
        DynamicObject[] collected = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_analysiscanvas_collect", "id, cate",
            new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("cate", "in", childrenIds)}, null);
        for (DynamicObject row : collected) {
            row.set("cate", cate == null ? null : cate.get("parent") instanceof DynamicObject ? ((DynamicObject) cate.get("parent")).getPkValue() : cate.get("parent"));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(collected);
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eb_analysiscanvas_cate", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", childrenIds)});
    }
}
