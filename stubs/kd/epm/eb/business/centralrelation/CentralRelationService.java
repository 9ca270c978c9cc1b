// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a
// central range (eb_centralrelrange) gives its dimensions and their views (its entryentity rows), business model and
// status from the in-memory store, and its tree node: the range with a "rangeId_entityId" child per managed entity; the
// relations of a relation scheme (eb_centralrelscheme) are kept as eb_centralrelation records (scheme, entity, status,
// enable and disable dates, modifier, modify date, seq).
package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;

public class CentralRelationService {

    public static CentralRelationService getInstance() {
        return new CentralRelationService();
    }

    public Set<String> getCentralRangeDim(Long centralRangeId) {
        return new java.util.LinkedHashSet<>(getCentralRangeDimView(centralRangeId).keySet());
    }

    public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
        Map<String, Long> dimViews = new java.util.LinkedHashMap<>();
        DynamicObject range = kd.bos.runner.Store.byId("eb_centralrelrange", centralRangeId);
        if (range != null) {
            for (DynamicObject row : range.getDynamicObjectCollection("entryentity")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                DynamicObject view = row.getDynamicObject("dimensionview");
                if (dimension != null) {
                    dimViews.put(dimension.getString("number"), view == null ? 0L : view.getLong("id"));
                }
            }
        }
        return dimViews;
    }

    public boolean getCentralRangeStatus(Long centralRangeId) {
        DynamicObject range = kd.bos.runner.Store.byId("eb_centralrelrange", centralRangeId);
        return range != null && range.getBoolean("status");
    }

    public Long getCentralRangeBizModelId(Long centralRangeId) {
        DynamicObject range = kd.bos.runner.Store.byId("eb_centralrelrange", centralRangeId);
        DynamicObject bizModel = range == null ? null : range.getDynamicObject("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public Map<String, Set<String>> getPermMemNums(Set centralRangeDim, Long modelId, Long bizModelId, Map centralRangeDimView) {
        return null;
    }

    public boolean queryRelationByScheme(Set schemeIdSet) {
        return false;
    }

    public void delCentralRelation(Set updateCentralSchemes) {
        kd.bos.runner.Store.delete("eb_centralrelation", new kd.bos.orm.query.QFilter("scheme", "in", updateCentralSchemes));
    }

    public void delCentralRelationRelationMemberQuote(ArrayList schemeIds) {
    }

    public void updateCentralRelationStatus(long id) {
    }

    public TreeNode buildTreeNode(DynamicObject relRange, boolean flag, boolean flag2, boolean flag3) {
        String rangeId = String.valueOf(relRange.getPkValue());
        TreeNode node = new TreeNode("0", rangeId, relRange.getString("name"));
        for (DynamicObject row : relRange.getDynamicObjectCollection("entityrange")) {
            DynamicObject entity = row.getDynamicObject("fbasedataid");
            if (entity != null) {
                node.addChild(new TreeNode(rangeId, rangeId + "_" + entity.getPkValue(), entity.getString("name")));
            }
        }
        return node;
    }

    public boolean existRelScheme(Long schemeId) {
        return kd.bos.runner.Store.byId("eb_centralrelscheme", schemeId) != null;
    }

    public List<CentralRelationRecord> getCentralRelationRecord(Long schemeId, boolean flag) {
        List<CentralRelationRecord> records = new ArrayList<>();
        for (DynamicObject row : kd.bos.runner.Store.find("eb_centralrelation", new kd.bos.orm.query.QFilter("scheme", "=", schemeId), "seq", 0)) {
            CentralRelationRecord record = new CentralRelationRecord();
            record.setSchemeId(schemeId);
            Object entity = row.get("entity");
            record.setEntityId(entity instanceof DynamicObject ? ((DynamicObject) entity).getPkValue() : entity);
            record.setStatus(row.get("status"));
            record.setEnableDate(row.getDate("enabledate"));
            record.setDisableDate(row.getDate("disabledate"));
            record.setModifier(row.get("modifier"));
            record.setModifyDate(row.get("modifydate"));
            record.setSeq(row.getInt("seq"));
            records.add(record);
        }
        return records;
    }

    public void delCentralRelation(HashSet schemeIds) {
        delCentralRelation((Set) schemeIds);
    }

    public void saveCentralRelationRecord(List records) {
        int seq = 0;
        for (Object obj : records) {
            CentralRelationRecord record = (CentralRelationRecord) obj;
            DynamicObject row = kd.bos.runner.Store.newObject("eb_centralrelation");
            row.set("scheme", record.getSchemeId());
            row.set("entity", record.getEntityId());
            row.set("status", record.isStatus() ? "1" : "0");
            row.set("enabledate", record.getEnableDate());
            row.set("disabledate", record.getDisableDate());
            row.set("modifier", record.getModifier());
            row.set("modifydate", record.getModifyDate());
            row.set("seq", record.getSeq() == null ? ++seq : record.getSeq());
            kd.bos.runner.Store.save(row);
        }
    }

    public void delCentralRelationRelationMemberQuote(List schemeIds) {
    }

    public void addCentralRelationRecordQuote(Long modelId, Long bizModelId, List records) {
    }

    public String getDefaultRelSchemeNumber(Long model, Long entity, Long centralRange) {
        return null;
    }

    public Map<Long, String> getCentralSchemeNames(Set allSchemeIds) {
        return null;
    }

    public Map<Long, List<CentralRelationRecord>> getCentralRelationByManageEntity(Long curCentralRangeId, Long curManageEntityId) {
        return null;
    }
}
