// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit() {
    }

    public void click() {
        super.click();
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener bgSubTaskEditPlugin) {
        getRunnerListeners().add(bgSubTaskEditPlugin);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener bgSubTaskEditPlugin) {
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setKey(String controlKey) {
        super.setKey(controlKey);
    }

    public void setModel(Object model) {
        super.setModel(model);
    }

    public void setView(Object view) {
        super.setView(view);
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String entryKey) {
    }

    /**
     * Gives null even after setFieldKey here; the real control returns its field key.
     */
    public String getFieldKey() {
        return null;
    }

}
