// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class IntegrationSchemeBaseInfo {

    public IntegrationSchemeBaseInfo() {
    }

    public IntegrationSchemeType getSchemeType() {
        return null;
    }

    public DataIntegrationType getIntegrationType() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public OrmLocaleValue getName() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public void setNumber(String string) {
    }

    public void setName(OrmLocaleValue ormLocaleValue) {
    }

    public void setStatus(Boolean booleanValue) {
    }

    public void setSchemeType(Object typeByVal) {
    }

    public void setIntegrationType(Object typeByVal) {
    }
}
