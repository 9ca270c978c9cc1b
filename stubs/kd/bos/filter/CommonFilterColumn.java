// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String string) {
    }

    public CommonFilterColumn() {
    }

    public AbstractListPlugin getContext() {
        return null;
    }

    public List<ComboItem> getComboItems() {
        return null;
    }

    public void setDefValue(Object object) {
    }

    public boolean isMulti() {
        return false;
    }

    public void setDefaultValue(Object string) {
    }

    public void setConstantDefaultValue(String selectCreator) {
    }

    public void setDefaultValues(Object[] objects) {
    }

    public void setCaption(LocaleString localeString) {
    }

    public void setMulti(boolean flag) {
    }

    public void setDefaultValues(List list) {
    }

    public String getFieldName() {
        return null;
    }

    public void setComboItems(Object arrayList) {
    }
}
