// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;

public class AnalyseRptTmpUtil {

    public static AnalyseRptTmpUtil getInstance() {
        return new AnalyseRptTmpUtil();
    }

    public Map<String, List<Long>> queryVarSel(Object modelid, Object id, Map varIdKeys) {
        return null;
    }

    public List<Map<String, String>> getVarSels(Map varTypeMap, Map varIdKeys) {
        return null;
    }

    public java.util.Collection<kd.bos.dataentity.entity.DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp, IDataModel model) {
        return null;
    }

    public Set<String> getBookMarkVar(List bookmarks) {
        return null;
    }

    public Collection<DynamicObject> getVarSelFromWebOffice(DynamicObjectCollection varSelEntity, Set bookMarks) {
        return null;
    }

    public Collection<DynamicObject> getSaveDataVarSel(Long rtpTempId, Collection varSelEntityByWebOffice) {
        return null;
    }

    public TableValueSetter setEntryValueSet(AnalyseRptEntity info, List varLst) {
        return null;
    }

    public TableValueSetter setEntryValueSel(List varLst) {
        return null;
    }

    public void putMap(Long varId, String varType, String varSelKey, Map varTypeMap, Map varIdKeys) {
    }

    public void delVarValUserRecord(List selectRowPkIds) {
    }

    public Set<Long> getRefDimGroupIds(Set refConditionIds, int value) {
        return new java.util.HashSet<>();
    }

    public void addVarValUserRecord(Long rptTemplateId, Map varValMap) {
    }

    public Map<Long, MemberView> getVarValUserRecord(Long rptTemplateId) {
        return null;
    }
}
