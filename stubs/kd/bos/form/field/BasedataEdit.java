// Stand-in, not the real class: only what this project calls, with plain defaults; its key and view are kept by its stand-in base class;
// click opens the field's selection list as the host does.
package kd.bos.form.field;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    public BasedataEdit() {
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener dataLockListPlugin) {
        getRunnerListeners().add(dataLockListPlugin);
    }

    /**
     * This stub drops the filters given to setQFilters and always returns null, while the real
     * control returns the filters set on it.
     */
    public List<QFilter> getQFilters() {
        return null;
    }

    public String getKey() {
        return key;
    }

    public void setFieldKey(String key) {
    }

    public void setDisplayProp(String displayProp) {
    }

    /**
     * Gives null here even after setFieldKey, which stores nothing; the real control returns its
     * field key.
     */
    public String getFieldKey() {
        return null;
    }

    public void setModel(Object dataModel) {
        super.setModel(dataModel);
    }

    public void setCaption(LocaleString caption) {
    }

    public void addAfterF7SelectListener(java.util.function.Consumer<kd.bos.form.field.events.AfterF7SelectEvent> function) {
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public void setView(Object view) {
        super.setView(view);
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return null;
    }

    public void setKey(Object key) {
    }

    /** The user clicks the field: its listeners get beforeF7Select, then (not cancelled) the view shows the selection list. */
    public void click() {
        kd.bos.form.FormShowParameter list = new kd.bos.form.FormShowParameter();
        list.setFormId("bos_listf7");
        kd.bos.form.field.events.BeforeF7SelectEvent f7 = new kd.bos.form.field.events.BeforeF7SelectEvent(this, kd.bos.runner.RunnerModel.property(key), list);
        for (Object listener : getRunnerListeners()) {
            if (!f7.isCancel() && listener instanceof kd.bos.form.field.events.BeforeF7SelectListener) {
                ((kd.bos.form.field.events.BeforeF7SelectListener) listener).beforeF7Select(f7);
            }
        }
        if (!f7.isCancel() && getView() instanceof kd.bos.form.IFormView) {
            ((kd.bos.form.IFormView) getView()).showForm(list);
        }
    }

    public boolean isF7Click() {
        return false;
    }

    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        return null;
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener ruleControlListPlugin) {
    }

    public void setF7BatchFill(boolean f7BatchFill) {
    }

    public String getEntryKey() {
        return null;
    }

    public void addBasedataFuzzySearchListener(Object executeAnalyze) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setQFilters(Object qFilters) {
    }

    public void setQFilter(Object qFilter) {
    }

    public void setEntryKey(Object memberModel) {
    }

    public void setDroppable(boolean droppable) {
    }

}
