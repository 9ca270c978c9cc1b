// Stand-in, not the real class: only what this project calls; a log line of a detail log (its type number, text, detail), as
// the control engine writes it as JSON.
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.Map;

public class ControlLog implements Serializable {

    private String type;
    private int lineCount;
    private String showMessage;
    private String tips;
    private String resultImageKey;
    private Map detailMap;
    private Object detailMapTitle;
    private Serializable detail;
    private boolean findParent;

    public String getType() {
        return type;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int value) {
        lineCount = value;
    }

    public String getShowMessage() {
        return showMessage;
    }

    public String getTips() {
        return tips;
    }

    public String getResultImageKey() {
        return resultImageKey;
    }

    public Map getDetailMap() {
        return detailMap;
    }

    public Object getDetailMapTitle() {
        return detailMapTitle;
    }

    public Serializable getDetail() {
        return detail;
    }

    public boolean isFindParent() {
        return findParent;
    }
}
