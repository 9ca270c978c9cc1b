// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// buildEntityMemberTree(Long, Long, ...) builds the view's members (eb_viewmember records) from the runner's store.
package kd.epm.eb.business.bailorg;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

public class BailOrgService {

    public static BailOrgService getInstance() {
        return new BailOrgService();
    }

    public TreeNode buildEntityMemberTree(Long modelId, long viewId, String orgViewNumber, boolean flag, Object object) {
        return null;
    }

    public Map<String, BailOrgRelation> getModelBailOrgRelation(Long modelId, Object object) {
        return null;
    }

    /** The view's members as a tree (node id = view member id, text = name, long number = number); an empty node without any. */
    public TreeNode buildEntityMemberTree(Long modelId, Long viewId, Object longNumber, boolean flag, Object object) {
        Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        TreeNode root = new TreeNode();
        for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.runner.Store.find("eb_viewmember",
                new kd.bos.orm.query.QFilter("view", "=", viewId), "dseq", 0)) {
            Object parent = m.get("parent");
            String parentId = parent instanceof kd.bos.dataentity.entity.DynamicObject ? String.valueOf(((kd.bos.dataentity.entity.DynamicObject) parent).getPkValue()) : null;
            TreeNode node = new TreeNode(parentId, m.getPkValue(), m.getString("name"));
            node.setLongNumber(m.getString("number"));
            nodes.put(node.getId(), node);
            if (nodes.containsKey(parentId)) {
                nodes.get(parentId).addChild(node);
            } else if (root.getId() == null) {
                root = node;
            }
        }
        return root;
    }

    public DynamicObjectCollection getEntityMemberObjects(Long modelId, String string, long viewId, String orgViewNumber, boolean flag, Object object) {
        return null;
    }

    public void saveBailOrgRelation(Long modelId, Map allEntityBailOrgRelation) {
    }

    public List<String> getBaseViewEntityMemberContainAnalyse(Long modelId, boolean flag, Object object) {
        return null;
    }

    public Map<String, Long> getEntityBaseViewMemberId(Long modelId, List entityNumbers) {
        return null;
    }

    public Map<String, SimpleObject> getAdminOrgInfoMap(List entityNumbers) {
        return null;
    }

    public Map<String, Long> getEntityBaseViewMemberId(Long modelId, HashSet hashSet) {
        return null;
    }

    public Map<String, Long> getEntityViewIdMap(Long modelId) {
        return null;
    }

    public Map<String, Map<String, Long>> getEntityViewMemberId(Long modelId, Set set, Set entityNumbers, boolean ebModel) {
        return null;
    }

    public Set<String> getViewNumberSet(Long modelId, String string, Set set) {
        return null;
    }

    public Set<String> getEntityMemberNumberSet(Long modelId, String viewNum, boolean flag, Set memNumbers) {
        return null;
    }

    public Map<String, SimpleObject> getAdminOrgInfoMap(Set set) {
        return null;
    }

    public Map<String, BailOrgRelation> allocateBailOrgRelation(Long modelId, List toSaveMembers) {
        return null;
    }

    public Map<String, Long> getDefaultBailOrgIds(long modelId, Set entityNumbers) {
        return null;
    }

    public Map<Long, BailOrgRelation> getBailOrgRelationMap(Long modelId, Set submitEntityNumbers) {
        return null;
    }

    public BailOrgRelation getBailOrgRelation(Long modelId, String number) {
        return null;
    }

    public List<Object[]> getDimensionViews(Long modelId, String string) {
        return null;
    }
}
