// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its sign and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class BaseEditElement extends Element {

    public BaseEditElement() {
    }

    public BaseEditElement(String name, String string, Object membermodel) {
        this.sign = string;
    }

    public void addUserObject(String string, String id) {
        super.addUserObject(string, id);
    }

    public void setLabelDirection(String string) {
    }

    public void setMustInput(boolean flag) {
    }

    public void setWidth(LocaleString localeString) {
    }

    public void setStyle(Style sl) {
    }

    public void setQuickAddNew(boolean flag) {
    }

    public void setDisplayProp(String string) {
    }
}
