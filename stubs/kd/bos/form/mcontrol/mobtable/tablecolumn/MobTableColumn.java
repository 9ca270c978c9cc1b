// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its field key and caption.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class MobTableColumn {

    public MobTableColumn() {
    }

    private String fieldKey;
    private LocaleString caption;

    public void setFieldKey(String key) {
        fieldKey = key;
    }

    public void setCustomEditor(Object customEditor) {
    }

    public void setCaption(LocaleString columnName) {
        caption = columnName;
    }

    public void setColumnMeta(Map custom) {
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
