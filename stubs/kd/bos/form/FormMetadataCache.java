// Stand-in, not the real class: only what this project calls, with plain defaults; getFormConfig gives a plain config of the
// form (its entity, no caption, no plug-ins); getListFormConfig the list config of an entity the store holds records of.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNum) {
        FormConfig config = new FormConfig(); // a form's metadata: its entity, no caption, no plug-ins
        config.setEntityTypeId(formNum);
        return config;
    }

    public static FormConfig getListFormConfig(String entityId) { // none where the store holds no record of the entity
        if (entityId == null || kd.bos.runner.Store.find(entityId, null, null, 1).isEmpty()) {
            return null;
        }
        FormConfig config = getFormConfig(entityId);
        config.setPlugins(new java.util.ArrayList<>());
        config.setF7ListFormId("bos_listf7"); // the platform's F7 list, where the entity's metadata names no other
        return config;
    }
}
