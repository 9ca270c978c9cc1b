// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

public class ListField {

    public ListField() {
    }

    public ListField(String fieldName) {
    }

    public String getFieldName() {
        return null;
    }

    public void setSortType(Object sortType) {
    }

    public String getKey() {
        return null;
    }

    public void setFieldName(String fieldName) {
    }

    public void setEntityName(String entityName) {
    }
}
