// Stand-in, not the real class: only what this project calls, with plain defaults; the template allocation of an approval
// type's rows (their templates) and whether it is empty; on the edit page (its view and model) the saved rows are bound
// to the page's allocation entry (entryentity_allocate: a row per template), whose rows make the type's allocation that
// fillAllocateEntry writes back as the type's rows (template, audittype, dataversion); no member references. loadTree puts
// the templates of the business model (their dataset's) under a root node of the page's temp_tree; the checked template
// nodes not allocated by another type of the filter, nor in the entry yet, are added to the entry.
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Stub of an approval type's template allocation. The methods that use the page need the
 * two-argument constructor; the no-argument constructor leaves view and model null. Each
 * AllocateRecord built here holds one detail record. buildToAllocateRecordAndFilter takes the
 * checked tree nodes that have a parentid, are not parents and are not allocated by the types the
 * filter matches. Running removeHasAllocateRecords before addToHasAllocateRecordEntry stops
 * templates already in entryentity_allocate from getting a second row.
 */
public class ApproveBaseType {

    public ApproveBaseType() {
    }

    private kd.bos.entity.datamodel.IDataModel model;

    private kd.bos.form.IFormView view;

    public ApproveBaseType(Object view, Object model) {
        this.view = (kd.bos.form.IFormView) view;
        this.model = (kd.bos.entity.datamodel.IDataModel) model;
    }

    public Entity.AllocateRecord buildHasAllocateRecords(List entryRows, Set toQueryTemplates, Set toQueryEntities, QFilter qFilter) {
        Entity.AllocateRecord record = new Entity.AllocateRecord();
        Entity.AllocateDetailRecord detail = new Entity.AllocateDetailRecord();
        for (Object obj : entryRows) {
            kd.bos.dataentity.entity.DynamicObject template = ((kd.bos.dataentity.entity.DynamicObject) obj).getDynamicObject("template");
            if (template != null) {
                detail.getTemplates().add(new kd.epm.eb.common.pojo.TemplateEntryPojo(template.getLong("id")));
                toQueryTemplates.add(template.getLong("id"));
            }
        }
        record.getTemplateRecords().add(detail);
        return record;
    }

    public boolean isRecordEmpty(Entity.AllocateRecord allocateRecord) {
        return allocateRecord == null || allocateRecord.getTemplateRecords().stream().allMatch(d -> d.getTemplates().isEmpty());
    }

    public void addTemplateQFilter(QFilter qFilter, Set toQueryTemplates) {
    }

    public void addEntityQFilter(Set toQueryEntities, QFilter qFilter) {
    }

    public void setPanelVisible(List unVisiblePanels, List visiblePanels, Long bizModelId) {
    }

    public void loadTree(Long bizModelId) {
        kd.bos.dataentity.entity.DynamicObject bizModel = kd.bos.runner.Store.byId("eb_businessmodel", bizModelId);
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", "temp_root", bizModel == null ? "" : bizModel.getString("name"));
        for (kd.bos.dataentity.entity.DynamicObject template : kd.bos.runner.Store.find("eb_templateentity", new QFilter("dataset.businessmodel", "=", bizModelId), "number", 0)) {
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(root.getId(), template.getPkValue(), template.getString("name"));
            node.setLeaf(true);
            root.addChild(node);
        }
        ((kd.bos.form.control.TreeView) view.getControl("temp_tree")).addNode(root);
    }

    public void bindAllocateRecord(List entryEntity, Long modelId) {
        for (Object obj : entryEntity) {
            int row = model.createNewEntryRow("entryentity_allocate");
            model.setValue("template", ((kd.bos.dataentity.entity.DynamicObject) obj).getDynamicObject("template").getPkValue(), row);
        }
    }

    public void fillAllocateEntry(Entity.AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        for (Entity.AllocateDetailRecord detail : allocateRecord.getTemplateRecords()) {
            for (kd.epm.eb.common.pojo.TemplateEntryPojo template : detail.getTemplates()) {
                kd.bos.dataentity.entity.DynamicObject row = records.addNew();
                row.set("template", kd.bos.runner.Store.byId("eb_templateentity", template.getId()));
                row.set("audittype", type);
                row.set("dataversion", curDataVersion);
            }
        }
    }

    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        return new java.util.ArrayList<>();
    }

    public void updateTreeShowType(String showType) {
    }

    public Entity.AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map templateBaseInfo) {
        Set<Long> allocated = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject type : kd.bos.runner.Store.find("eb_approvaltypeentity", qFilter, null, 0)) {
            type.getDynamicObjectCollection("entryentity").forEach(row -> allocated.add(row.getLong("template")));
        }
        Entity.AllocateRecord record = new Entity.AllocateRecord();
        Entity.AllocateDetailRecord detail = new Entity.AllocateDetailRecord();
        for (Map<String, Object> node : ((kd.bos.form.control.TreeView) view.getControl("temp_tree")).getTreeState().getCheckedNodes()) {
            if (!Boolean.TRUE.equals(node.get("isParent")) && node.get("parentid") != null && !allocated.contains(Long.valueOf(node.get("id").toString()))) {
                Long id = Long.valueOf(node.get("id").toString());
                detail.getTemplates().add(new kd.epm.eb.common.pojo.TemplateEntryPojo(id));
                templateBaseInfo.put(id, new kd.epm.eb.common.pojo.TemplateEntryPojo(id));
            }
        }
        record.getTemplateRecords().add(detail);
        return record;
    }

    public void removeHasAllocateRecords(Entity.AllocateRecord toAllocateRecord) {
        Set<Long> has = new java.util.HashSet<>();
        model.getEntryEntity("entryentity_allocate").forEach(row -> has.add(row.getLong("template")));
        toAllocateRecord.getTemplateRecords().forEach(d -> d.getTemplates().removeIf(t -> has.contains(t.getId())));
    }

    public void addToHasAllocateRecordEntry(Entity.AllocateRecord toAllocateRecord, Map templateBaseInfo, Long viewId) {
        for (Entity.AllocateDetailRecord detail : toAllocateRecord.getTemplateRecords()) {
            for (kd.epm.eb.common.pojo.TemplateEntryPojo template : detail.getTemplates()) {
                int row = model.createNewEntryRow("entryentity_allocate");
                model.setValue("template", template.getId(), row);
            }
        }
    }

    public Entity.AllocateRecord buildHasAllocateRecords(Object qFilter) {
        return buildHasAllocateRecords(model.getEntryEntity("entryentity_allocate"), new java.util.HashSet<>(), new java.util.HashSet<>(), null);
    }
}
