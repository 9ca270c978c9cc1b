// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    public static class LEAF {
    }

    public static class NOTLEAF {
    }
}
