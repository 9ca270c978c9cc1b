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

    public void setBgOrgView(Long longValue) {
    }

    public void setOrgTypeItem(String string) {
    }

    public void setOrg(Object longValue) {
    }

    public void setPersons(List personIds) {
    }

    public void setStatus(boolean flag) {
    }
}
