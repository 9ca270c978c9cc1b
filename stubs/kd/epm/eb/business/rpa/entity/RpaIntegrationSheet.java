// Stand-in, not the real class: only what this project calls; keeps the id, template id, mapping status and effect status it is made with.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegrationSheet {

    private Object id, templateId, mappingStatus, effectStatus;

    public RpaIntegrationSheet() {
    }

    public RpaIntegrationSheet(Object longValue, Object longValue2, Object string, Object string2) {
        id = longValue;
        templateId = longValue2;
        mappingStatus = string;
        effectStatus = string2;
    }

    public String getEffectStatus() {
        return (String) effectStatus;
    }

    public String getMappingStatus() {
        return (String) mappingStatus;
    }

    public Object getId() {
        return id;
    }

    public Object getTemplateId() {
        return templateId;
    }
}
