// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicTextListColumn implements IListColumn {

    public DynamicTextListColumn() {
    }

    /**
     * Setters here keep nothing, so getKey gives null even after setKey.
     */
    public Object getKey() {
        return null;
    }

    public void setListFieldKey(String key) {
    }

    public void setKey(String key) {
    }

    public void setFieldName(String key) {
    }

    public void setEntityName(String entityName) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setVisible(int value) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setFormatExpression(String fieldKey) {
    }
}
