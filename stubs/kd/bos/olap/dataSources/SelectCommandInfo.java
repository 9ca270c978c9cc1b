// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.olap.dataSources;

public class SelectCommandInfo {

    public SelectCommandInfo() {
    }

    public void addFilter(Object k, String[] strings) {
    }

    public java.util.List<String> getDimensions() {
        return null;
    }

    public void setExcludeNull(boolean flag) {
    }

    public void setTop(int value) {
    }

    public void addDims(Object dimNumber) {
    }

    public void addMeasures(Object string) {
    }

    public Object getFilter() {
        return null;
    }

    public void setDimensions(Object object) {
    }
}
