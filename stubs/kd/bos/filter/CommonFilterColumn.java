// Stand-in, not the real class: only what this project calls; a column of a list's filter container (field name,
// combo items, default value; its context is the list plug-in the runner opened).
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;

public class CommonFilterColumn extends FilterColumn {

    private String fieldName;
    private List<ComboItem> comboItems = new java.util.ArrayList<>();
    private Object defaultValue;
    private AbstractListPlugin context;

    public CommonFilterColumn(String field) {
        fieldName = field;
    }

    /** Runner: the list plug-in whose filter container holds the column. */
    public void setRunnerContext(AbstractListPlugin context) {
        this.context = context;
    }

    /** Runner: the default value set by the plug-in. */
    public Object getRunnerDefaultValue() {
        return defaultValue;
    }

    public CommonFilterColumn() {
    }

    public AbstractListPlugin getContext() {
        return context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setDefValue(Object defValue) {
    }

    public boolean isMulti() {
        return false;
    }

    public void setDefaultValue(Object value) {
        defaultValue = value;
    }

    public void setConstantDefaultValue(String selectCreator) {
        defaultValue = selectCreator;
    }

    public void setDefaultValues(Object[] values) {
        defaultValue = values == null ? null : java.util.Arrays.asList(values);
    }

    public void setCaption(LocaleString caption) {
    }

    public void setMulti(boolean multi) {
    }

    public void setDefaultValues(List values) {
        defaultValue = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setComboItems(Object items) {
        comboItems = (List<ComboItem>) items;
    }
}
