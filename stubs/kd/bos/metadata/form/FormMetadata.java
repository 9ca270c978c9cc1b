// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id of its entity.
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

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return null;
    }
}
