// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
        return null;
    }

    public boolean getCentralRangeStatus(Long centralRangeId) {
        return false;
    }

    public Long getCentralRangeBizModelId(Long centralRangeId) {
        return null;
    }

    public Map<String, Set<String>> getPermMemNums(Set centralRangeDim, Long modelId, Long bizModelId, Map centralRangeDimView) {
        return null;
    }

    public boolean queryRelationByScheme(Set schemeIdSet) {
        return false;
    }

    public void delCentralRelation(Set updateCentralSchemes) {
    }

    public void delCentralRelationRelationMemberQuote(ArrayList arrayList) {
    }

    public void updateCentralRelationStatus(long id) {
    }

    public TreeNode buildTreeNode(DynamicObject relRange, boolean flag, boolean flag2, boolean flag3) {
        return null;
    }

    public boolean existRelScheme(Long schemeId) {
        return false;
    }

    public List<CentralRelationRecord> getCentralRelationRecord(Long schemeId, boolean flag) {
        return null;
    }

    public void delCentralRelation(HashSet hashSet) {
    }

    public void saveCentralRelationRecord(List records) {
    }

    public void delCentralRelationRelationMemberQuote(List list) {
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
