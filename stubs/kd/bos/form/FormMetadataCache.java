// Stand-in, not the real class: only what this project calls, with plain defaults; getFormConfig gives a plain config of the
// form (its entity, no caption, no plug-ins).
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNum) {
        FormConfig config = new FormConfig(); // a form's metadata: its entity, no caption, no plug-ins
        config.setEntityTypeId(formNum);
        return config;
    }

    public static FormConfig getListFormConfig(String entityId) {
        return null;
    }
}
