// Stand-in, not the real class: only what this project calls; a budget org (entity id and number) with its entrusted
// admin orgs, in the order added, and the default one; numbers and names are joined with ",".
package kd.epm.eb.business.bailorg.pojo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

public class BailOrgRelation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long entityId;

    private String entityNumber;

    private Long defaultBailId;

    private final List<SimpleObject> bailOrgs = new ArrayList<>();

    public BailOrgRelation() {
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    public Object getBailOrgNumbers() {
        return bailOrgs.stream().map(SimpleObject::getNumber).collect(Collectors.joining(","));
    }

    public Object getBailOrgNames() {
        return bailOrgs.stream().map(SimpleObject::getName).collect(Collectors.joining(","));
    }

    public int getBailOrgSize() {
        return bailOrgs.size();
    }

    public List<SimpleObject> getBailOrgs() {
        return bailOrgs;
    }

    public Object getEntityNumber() {
        return entityNumber;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void addBailOrg(SimpleObject value) {
        bailOrgs.add(value);
    }

    public java.util.Set<Long> getBailOrgIds() {
        return bailOrgs.stream().map(SimpleObject::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void setDefaultBailId(Object bailOrgId) {
        this.defaultBailId = bailOrgId == null ? null : Long.valueOf(bailOrgId.toString());
    }
}
