package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;
import java.util.Set;

/**
 * The members one data item (a rule, an examine, a template) refers to: dimension number to view id to member numbers.
 */
public class MainSubDimsEntity {

    /**
     * Declared as Object so that the id of any kind of data item fits.
     */
    private Object dataId;
    /**
     * Null until set; no empty map is created.
     */
    private Map<String, Map<Long, Set<String>>> refMembers;

    public MainSubDimsEntity() {
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public void setRefMembers(Map<String, Map<Long, Set<String>>> refMembers) {
        this.refMembers = refMembers;
    }

    public Map<String, Map<Long, Set<String>>> getRefMembers() {
        return refMembers;
    }
}
