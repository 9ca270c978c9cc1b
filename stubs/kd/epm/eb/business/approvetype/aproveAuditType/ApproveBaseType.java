// Stand-in, not the real class: only what this project calls, with plain defaults; the template allocation of an approval
// type's rows (their templates) and whether it is empty.
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class ApproveBaseType {

    public ApproveBaseType() {
    }

    public ApproveBaseType(Object view, Object model) {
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
    }

    public void bindAllocateRecord(List entryEntity, Long modelId) {
    }

    public void fillAllocateEntry(Entity.AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
    }

    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        return null;
    }

    public void updateTreeShowType(String showType) {
    }

    public Entity.AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map templateBaseInfo) {
        return null;
    }

    public void removeHasAllocateRecords(Entity.AllocateRecord toAllocateRecord) {
    }

    public void addToHasAllocateRecordEntry(Entity.AllocateRecord toAllocateRecord, Map templateBaseInfo, Long viewId) {
    }

    public Entity.AllocateRecord buildHasAllocateRecords(Object object) {
        return null;
    }
}
