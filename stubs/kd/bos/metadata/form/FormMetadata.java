// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id of its entity; its items are
// the controls the stand-in knows of the form: none.
package kd.bos.metadata.form;

public class FormMetadata {

    private Object entityId;

    public FormMetadata() {
    }

    public FormMetadata(Object entityId) {
        this.entityId = entityId;
    }

    public Object getEntityId() {
        return entityId;
    }

    private final java.util.List<kd.bos.metadata.form.ControlAp<?>> items = new java.util.ArrayList<>();

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return items;
    }
}
