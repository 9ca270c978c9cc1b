// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its sign and user objects.
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class BaseEditElement extends Element {

    public BaseEditElement() {
    }

    public BaseEditElement(String name, String sign, Object membermodel) {
        this.sign = sign;
    }

    public void addUserObject(String key, String id) {
        super.addUserObject(key, id);
    }

    public void setLabelDirection(String labelDirection) {
    }

    public void setMustInput(boolean mustInput) {
    }

    public void setWidth(LocaleString localeString) {
    }

    public void setStyle(Style sl) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setDisplayProp(String displayProp) {
    }
}
