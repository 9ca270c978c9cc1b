package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.Map;
import java.util.Set;

public class DataModelICUtil {

    public static DataModelICUtil getInstance() {
        return null;
    }

    public void addICInfos(Long modelId, Map entityViewMemberIds, boolean flag, Map param) {
    }

    public Map<Long, Set<Long>> getEntityByICs(Long modelId, Map iCs) {
        return null;
    }

    public Map<Long, Set<String>> getMemberNumberByIds(String number, Long modelId, Map entityByIc) {
        return null;
    }

    public Long getOneBaseViewId(Long mainModelId, String string) {
        return null;
    }
}
