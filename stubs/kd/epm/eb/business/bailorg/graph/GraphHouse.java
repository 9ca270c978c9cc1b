// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bailorg.graph;

public class GraphHouse<K, V> {

    public GraphHouse() {
    }

    public void addLine(Object entityNumber, Object id) {
    }

    public ForwardLine<String, Long> isExistMoreToMore() {
        return null;
    }
}
