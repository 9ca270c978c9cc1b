// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class MobTableColumn {

    public MobTableColumn() {
    }

    public void setFieldKey(String string) {
    }

    public void setCustomEditor(Object object) {
    }

    public void setCaption(LocaleString columnName) {
    }

    public void setColumnMeta(Map custom) {
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return null;
    }

    public String getFieldKey() {
        return null;
    }
}
