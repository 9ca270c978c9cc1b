// Stand-in, not the real class: only what this project calls, with plain defaults; value and user objects are kept as by ECell.
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

public class StyleCell extends ECell {

    public void setLocked(boolean flag) {
    }

    public void setChangeVal(boolean flag) {
    }

    public void setSpanInfo(ESpanInfo eSpanInfo) {
    }

    public void setValue(Object typename) {
        super.setValue(typename);
    }

    public void setBackColor(Object string) {
    }

    public int getTextIndent() {
        return 0;
    }

    public void setUserObject(String string, Object i) {
        super.setUserObject(string, i);
    }

    public void setFont(String string) {
    }

    public void setTextIndent(int ti) {
    }

    public Object getFormatter() {
        return null;
    }
}
