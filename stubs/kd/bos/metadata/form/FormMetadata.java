// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id of its entity; its items are
// the controls the stand-in knows of the form: the toolbar items the store describes for it (what the host reads from the form
// designer's metadata): the bos_formbaritem records with form = the form's number, each a BarItemAp (key), in the order of their ids.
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
        if (items.isEmpty() && entityId != null) {
            for (kd.bos.dataentity.entity.DynamicObject f : kd.bos.runner.Store.find("bos_formbaritem",
                    new kd.bos.orm.query.QFilter("form", "=", String.valueOf(entityId)), "id", 0)) {
                kd.bos.metadata.form.control.BarItemAp item = new kd.bos.metadata.form.control.BarItemAp();
                item.setKey(f.getString("key"));
                items.add(item);
            }
        }
        return items;
    }
}
