// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service;

public enum LeafFeature {
    LEAF, ALL, NOTLEAF;

    public static LeafFeature of(Object executerangeString) {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
