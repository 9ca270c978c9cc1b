// Stand-in, not the real class: only what this project calls, with plain defaults; a form's metadata id is its number, its
// runtime form metadata names the entity of the same number, whose runtime metadata has no items yet.
package kd.bos.metadata.dao;

public class MetadataDao {

    public static String getIdByNumber(Object formpageid, Object form) {
        return formpageid == null ? null : String.valueOf(formpageid);
    }

    public static Object readRuntimeMeta(Object formId, Object form) {
        if (formId == null) {
            return null;
        }
        return MetaCategory.Form.equals(form) ? new kd.bos.metadata.form.FormMetadata(formId) : new kd.bos.metadata.entity.EntityMetadata();
    }
}
