package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;
import java.util.Set;

public class MainSubDimsEntity {

    public MainSubDimsEntity() {
    }

    public void setDataId(Object ruleId) {
    }

    public void setRefMembers(Map singDims) {
    }

    public Map<String, Map<Long, Set<String>>> getRefMembers() {
        return null;
    }
}
