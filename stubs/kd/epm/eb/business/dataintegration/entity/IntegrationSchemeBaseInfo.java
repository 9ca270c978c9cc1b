// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class IntegrationSchemeBaseInfo implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public IntegrationSchemeBaseInfo() {
    }

    public IntegrationSchemeType getSchemeType() {
        return (IntegrationSchemeType) values.get("schemeType");
    }

    public DataIntegrationType getIntegrationType() {
        return (DataIntegrationType) values.get("integrationType");
    }

    public String getNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("number"));
    }

    public OrmLocaleValue getName() {
        return (OrmLocaleValue) values.get("name");
    }

    public Object getStatus() {
        return values.get("status");
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    public void setName(OrmLocaleValue ormLocaleValue) {
        values.put("name", ormLocaleValue);
    }

    public void setStatus(Boolean status) {
        values.put("status", status);
    }

    public void setSchemeType(Object typeByVal) {
        values.put("schemeType", typeByVal);
    }

    public void setIntegrationType(Object typeByVal) {
        values.put("integrationType", typeByVal);
    }
}
