// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

public class Dataset extends BaseCache {

    public Dataset() {
    }

    public Dataset(Object value, Object string) {
    }

    public String getNumber() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public void addViewIds(Object viewIds) {
    }

    public void addDimension(Object dimension) {
    }

    public String getName() {
        return null;
    }

    public static <T> T of(Object datasetMap) {
        return null;
    }
}
