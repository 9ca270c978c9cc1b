// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNum) {
        return null;
    }

    public static FormConfig getListFormConfig(String entityId) {
        return null;
    }
}
