// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.List;

public class ControlWarningRecipientMappingPojo {

    public ControlWarningRecipientMappingPojo() {
    }

    public Object getOrg() {
        return null;
    }

    public Collection<?> getPersons() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getOrgTypeItem() {
        return null;
    }

    public Object getBgOrgView() {
        return null;
    }

    public ControlWarningRecipientMappingPojo setBgOrgView(Long longValue) {
        return this;
    }

    public ControlWarningRecipientMappingPojo setOrgTypeItem(String string) {
        return this;
    }

    public ControlWarningRecipientMappingPojo setOrg(Object longValue) {
        return this;
    }

    public ControlWarningRecipientMappingPojo setPersons(List personIds) {
        return this;
    }

    public ControlWarningRecipientMappingPojo setStatus(boolean flag) {
        return this;
    }
}
