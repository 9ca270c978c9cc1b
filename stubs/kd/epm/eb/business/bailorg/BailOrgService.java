// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// buildEntityMemberTree (by a Long or long view id) builds the view's members (eb_viewmember records) from the runner's store;
// the relations of a model are eb_bailorg_entity records (entity, entitynumber, rows bailorg/default), saved and read
// back here (getBailOrgRelationMap: those of given entities by entity id; getDefaultBailOrgIds: their defaults by number); the base view's entities are the model's epm_entitymembertree records, admin orgs bos_adminorg records;
// the views of a dimension are its eb_dimensionview records, a view's members its eb_viewmember records (memberid: the entity).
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
        return buildEntityMemberTree(modelId, Long.valueOf(viewId), orgViewNumber, flag, object);
    }

    public Map<String, BailOrgRelation> getModelBailOrgRelation(Long modelId, Object entityNumbers) {
        Map<String, BailOrgRelation> relations = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.runner.Store.find("eb_bailorg_entity",
                new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            BailOrgRelation relation = new BailOrgRelation();
            relation.setEntityId(record.getLong("entity"));
            relation.setEntityNumber(record.getString("entitynumber"));
            for (kd.bos.dataentity.entity.DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                kd.bos.dataentity.entity.DynamicObject org = row.getDynamicObject("bailorg");
                relation.addBailOrg(new SimpleObject(org.getPkValue(), org.getString("name"), org.getString("number")));
                if (row.getBoolean("default")) {
                    relation.setDefaultBailId(org.getPkValue());
                }
            }
            relations.put(record.getString("entitynumber"), relation);
        }
        return relations;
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

    public DynamicObjectCollection getEntityMemberObjects(Long modelId, String selectFields, long viewId, String orgViewNumber, boolean flag, Object object) {
        return kd.bos.runner.Store.query("eb_viewmember", selectFields, new kd.bos.orm.query.QFilter("view", "=", viewId), "dseq", 0);
    }

    /** Keeps exactly the given relations of the model (an empty map removes them all). */
    public void saveBailOrgRelation(Long modelId, Map allEntityBailOrgRelation) {
        if (allEntityBailOrgRelation == null) {
            return;
        }
        kd.bos.runner.Store.delete("eb_bailorg_entity", new kd.bos.orm.query.QFilter("model", "=", modelId));
        for (Object value : allEntityBailOrgRelation.values()) {
            BailOrgRelation relation = (BailOrgRelation) value;
            kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject("eb_bailorg_entity");
            record.set("model", kd.bos.runner.Store.byId("epm_model", modelId));
            record.set("entity", relation.getEntityId() == null ? null : kd.bos.runner.Store.byId("epm_entitymembertree", relation.getEntityId()));
            record.set("entitynumber", relation.getEntityNumber());
            for (SimpleObject org : relation.getBailOrgs()) {
                kd.bos.dataentity.entity.DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
                row.set("bailorg", kd.bos.runner.Store.byId("bos_adminorg", org.getId()));
                row.set("default", org.getId().equals(relation.getDefaultBailId()));
            }
            kd.bos.runner.Store.save(new kd.bos.dataentity.entity.DynamicObject[] {record});
        }
    }

    public List<String> getBaseViewEntityMemberContainAnalyse(Long modelId, boolean flag, Object object) {
        List<String> numbers = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject member : kd.bos.runner.Store.find("epm_entitymembertree",
                new kd.bos.orm.query.QFilter("model", "=", modelId), "dseq", 0)) {
            numbers.add(member.getString("number"));
        }
        return numbers;
    }

    public Map<String, Long> getEntityBaseViewMemberId(Long modelId, List entityNumbers) {
        return getEntityBaseViewMemberId(modelId, (java.util.Collection) entityNumbers);
    }

    public Map<String, SimpleObject> getAdminOrgInfoMap(List entityNumbers) {
        return getAdminOrgInfoMap((java.util.Collection) entityNumbers);
    }

    public Map<String, Long> getEntityBaseViewMemberId(Long modelId, HashSet entityNumbers) {
        return getEntityBaseViewMemberId(modelId, (java.util.Collection) entityNumbers);
    }

    private Map<String, Long> getEntityBaseViewMemberId(Long modelId, java.util.Collection entityNumbers) {
        Map<String, Long> ids = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject member : kd.bos.runner.Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "in", entityNumbers)}, null, 0)) {
            ids.put(member.getString("number"), member.getLong("id"));
        }
        return ids;
    }

    private Map<String, SimpleObject> getAdminOrgInfoMap(java.util.Collection numbers) {
        Map<String, SimpleObject> orgs = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.runner.Store.find("bos_adminorg",
                new kd.bos.orm.query.QFilter("number", "in", numbers), null, 0)) {
            orgs.put(org.getString("number"), new SimpleObject(org.getPkValue(), org.getString("name"), org.getString("number")));
        }
        return orgs;
    }

    /** The views of the model's dimension of this number. */
    private List<kd.bos.dataentity.entity.DynamicObject> views(Long modelId, String dimNumber) {
        return kd.bos.runner.Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("dimension.number", "=", dimNumber)}, "number", 0);
    }

    /** The members of the model's Entity view of this number (with these numbers). */
    private List<kd.bos.dataentity.entity.DynamicObject> viewMembers(Long modelId, Object viewNumber, java.util.Collection numbers) {
        return kd.bos.runner.Store.find("eb_viewmember", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("dimension.number", "=", "Entity"), new kd.bos.orm.query.QFilter("view.number", "=", viewNumber),
                new kd.bos.orm.query.QFilter("number", "in", numbers)}, "dseq", 0);
    }

    /** The ids of the model's Entity views by number. */
    public Map<String, Long> getEntityViewIdMap(Long modelId) {
        Map<String, Long> ids = new java.util.HashMap<>();
        views(modelId, "Entity").forEach(v -> ids.put(v.getString("number"), v.getLong("id")));
        return ids;
    }

    /** For each of these Entity views, the entity ids of its members of these numbers, by number. */
    public Map<String, Map<String, Long>> getEntityViewMemberId(Long modelId, Set viewNumbers, Set entityNumbers, boolean ebModel) {
        Map<String, Map<String, Long>> ids = new java.util.HashMap<>();
        for (Object viewNumber : viewNumbers) {
            Map<String, Long> members = ids.computeIfAbsent(String.valueOf(viewNumber), k -> new java.util.HashMap<>());
            viewMembers(modelId, viewNumber, entityNumbers).forEach(m -> members.put(m.getString("number"), m.getLong("memberid")));
        }
        return ids;
    }

    /** Those of these view numbers that the model's dimension of this number has. */
    public Set<String> getViewNumberSet(Long modelId, String dimNumber, Set viewNumbers) {
        Set<String> numbers = new java.util.HashSet<>();
        views(modelId, dimNumber).stream().map(v -> v.getString("number")).filter(viewNumbers::contains).forEach(numbers::add);
        return numbers;
    }

    /** Those of these member numbers that the model's Entity view of this number holds. */
    public Set<String> getEntityMemberNumberSet(Long modelId, String viewNum, boolean flag, Set memNumbers) {
        Set<String> numbers = new java.util.HashSet<>();
        viewMembers(modelId, viewNum, memNumbers).forEach(m -> numbers.add(m.getString("number")));
        return numbers;
    }

    public Map<String, SimpleObject> getAdminOrgInfoMap(Set entityNumbers) {
        return getAdminOrgInfoMap((java.util.Collection) entityNumbers);
    }

    public Map<String, BailOrgRelation> allocateBailOrgRelation(Long modelId, List toSaveMembers) {
        return null;
    }

    /** The default entrusted org of each of these entities (its relation's default), by entity number. */
    public Map<String, Long> getDefaultBailOrgIds(long modelId, Set entityNumbers) {
        Map<String, Long> ids = new java.util.HashMap<>();
        getBailOrgRelationMap(modelId, entityNumbers).values().forEach(r -> ids.put((String) r.getEntityNumber(), r.getDefaultBailId()));
        return ids;
    }

    public Map<Long, BailOrgRelation> getBailOrgRelationMap(Long modelId, Set submitEntityNumbers) {
        Map<Long, BailOrgRelation> relations = new java.util.HashMap<>(); // those of the given entities, by entity id
        getModelBailOrgRelation(modelId, null).forEach((number, relation) -> {
            if (submitEntityNumbers.contains(number)) {
                relations.put(relation.getEntityId(), relation);
            }
        });
        return relations;
    }

    public BailOrgRelation getBailOrgRelation(Long modelId, String number) {
        return null;
    }

    /** Number and name of each view of the model's dimension of this number. */
    public List<Object[]> getDimensionViews(Long modelId, String dimNumber) {
        List<Object[]> views = new java.util.ArrayList<>();
        views(modelId, dimNumber).forEach(v -> views.add(new Object[] {v.getString("number"), v.getString("name")}));
        return views;
    }
}
