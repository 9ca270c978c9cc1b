// Stand-in, not the real class: only what this project calls; keeps the id, template id, mapping status and effect status it is made with.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegrationSheet {

    private Object id, templateId, mappingStatus, effectStatus;

    public RpaIntegrationSheet() {
    }

    public RpaIntegrationSheet(Object sheetId, Object sheetTemplateId, Object sheetMappingStatus, Object sheetEffectStatus) {
        id = sheetId;
        templateId = sheetTemplateId;
        mappingStatus = sheetMappingStatus;
        effectStatus = sheetEffectStatus;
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
