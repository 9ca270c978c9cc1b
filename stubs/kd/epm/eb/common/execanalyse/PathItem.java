// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;

public class PathItem {

    public String getDimKey() {
        return null;
    }

    public PathItem getParentPath() {
        return null;
    }

    public Object getMember() {
        return null;
    }

    public List<String> getMemberList() {
        return null;
    }

    public Object getKey() {
        return null;
    }

    public boolean isMainPath() {
        return false;
    }

    public void setParentPath(PathItem lastPathItem) {
    }

    public String getName() {
        return null;
    }
}
