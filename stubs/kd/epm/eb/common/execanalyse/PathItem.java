// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its key and name; serializable (the
// page caches its path items).
package kd.epm.eb.common.execanalyse;

import java.util.List;

public class PathItem implements java.io.Serializable {

    private Object key;
    private String name;

    public void setKey(Object key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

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
        return key;
    }

    public boolean isMainPath() {
        return false;
    }

    public void setParentPath(PathItem lastPathItem) {
    }

    public String getName() {
        return name;
    }
}
