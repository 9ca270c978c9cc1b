// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.List;

public class ControlWarningRecipientMappingPojo {

    private Object org;
    private Collection<?> persons;
    private boolean status;
    private String orgTypeItem;
    private Long bgOrgView;

    public ControlWarningRecipientMappingPojo() {
    }

    public Object getOrg() {
        return org;
    }

    public Collection<?> getPersons() {
        return persons;
    }

    public boolean getStatus() {
        return status;
    }

    public String getOrgTypeItem() {
        return orgTypeItem;
    }

    public Long getBgOrgView() {
        return bgOrgView;
    }

    public ControlWarningRecipientMappingPojo setBgOrgView(Long bgOrgView) {
        this.bgOrgView = bgOrgView;
        return this;
    }

    public ControlWarningRecipientMappingPojo setOrgTypeItem(String orgTypeItem) {
        this.orgTypeItem = orgTypeItem;
        return this;
    }

    public ControlWarningRecipientMappingPojo setOrg(Object org) {
        this.org = org;
        return this;
    }

    public ControlWarningRecipientMappingPojo setPersons(Collection<?> personIds) {
        this.persons = (Collection<?>) (Object) personIds;
        return this;
    }

    public ControlWarningRecipientMappingPojo setStatus(boolean status) {
        this.status = status;
        return this;
    }
}
