// Stand-in, not the real class: only what this project calls, with plain defaults; value and user objects are kept as by ECell.
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

public class StyleCell extends ECell {

    public void setLocked(boolean locked) {
    }

    public void setChangeVal(boolean changeVal) {
    }

    public void setSpanInfo(ESpanInfo eSpanInfo) {
    }

    public void setValue(Object typename) {
        super.setValue(typename);
    }

    public void setBackColor(Object backColor) {
    }

    public int getTextIndent() {
        return 0;
    }

    public void setUserObject(String key, Object i) {
        super.setUserObject(key, i);
    }

    public void setFont(String font) {
    }

    public void setTextIndent(int ti) {
    }

    public Object getFormatter() {
        return null;
    }
}
