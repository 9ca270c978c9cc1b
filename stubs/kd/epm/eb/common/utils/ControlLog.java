// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.Map;

public class ControlLog {

    public String getType() {
        return null;
    }

    public int getLineCount() {
        return 0;
    }

    public void setLineCount(int value) {
    }

    public String getShowMessage() {
        return null;
    }

    public String getTips() {
        return null;
    }

    public String getResultImageKey() {
        return null;
    }

    public Map getDetailMap() {
        return null;
    }

    public Object getDetailMapTitle() {
        return null;
    }

    public Serializable getDetail() {
        return null;
    }

    public boolean isFindParent() {
        return false;
    }
}
