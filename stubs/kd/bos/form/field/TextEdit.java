// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class TextEdit extends FieldEdit {

    public TextEdit() {
    }

    public void addClickListener(Object ebRollConfigPlugin) {
        getRunnerListeners().add(ebRollConfigPlugin);
    }

    public void setCaption(LocaleString caption) {
    }

    /**
     * The view passed is dropped in this stub; the real control keeps it.
     */
    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(Object memberTreemodelByNumber) {
    }

    public void setKey(Object key) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setVisible(Object object, boolean visible) {
    }

    public void addTips(Tips tips) {
    }

    public void addInputFocusListener(kd.bos.form.control.events.InputFocusListener bgTemplatePartitionSettingPlugin) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public boolean isFireFocus() {
        return false;
    }

}
