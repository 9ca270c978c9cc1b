// Stand-in, not the real class: only what this project calls, with plain defaults; a form's metadata id is its number, its
// runtime form metadata names the entity of the same number, whose runtime metadata has as items the fields the store
// describes for that entity (what the host reads from the form designer's metadata): the bos_entityfield records with
// entity = the entity's number, each a field (key, name), in the order of their ids.
package kd.bos.metadata.dao;

public class MetadataDao {

    public static String getIdByNumber(Object formpageid, Object form) {
        return formpageid == null ? null : String.valueOf(formpageid);
    }

    public static Object readRuntimeMeta(Object formId, Object form) {
        if (formId == null) {
            return null;
        }
        if (MetaCategory.Form.equals(form)) {
            return new kd.bos.metadata.form.FormMetadata(formId);
        }
        kd.bos.metadata.entity.EntityMetadata meta = new kd.bos.metadata.entity.EntityMetadata();
        for (kd.bos.dataentity.entity.DynamicObject f : kd.bos.runner.Store.find("bos_entityfield",
                new kd.bos.orm.query.QFilter("entity", "=", String.valueOf(formId)), "id", 0)) {
            kd.bos.metadata.entity.EntityItem<Object> item = new kd.bos.metadata.entity.EntityItem<>();
            item.setKey(f.getString("key"));
            item.setName(f.getLocaleString("name") == null ? null : new kd.bos.dataentity.entity.LocaleString(f.getLocaleString("name").getLocaleValue()));
            meta.getRootEntity().getItems().add(item);
        }
        return meta;
    }
}
