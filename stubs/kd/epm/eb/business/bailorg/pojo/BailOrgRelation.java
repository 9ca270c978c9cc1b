// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bailorg.pojo;

import java.util.List;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

public class BailOrgRelation {

    public BailOrgRelation() {
    }

    public Long getDefaultBailId() {
        return null;
    }

    public Object getBailOrgNumbers() {
        return null;
    }

    public Object getBailOrgNames() {
        return null;
    }

    public int getBailOrgSize() {
        return 0;
    }

    public List<SimpleObject> getBailOrgs() {
        return null;
    }

    public Object getEntityNumber() {
        return null;
    }

    public void setEntityId(Long longValue) {
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void addBailOrg(SimpleObject value) {
    }

    public java.util.Set<Long> getBailOrgIds() {
        return null;
    }

    public void setDefaultBailId(Object bailOrgId) {
    }
}
