// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bailorg.graph;

public class ForwardLine<K, V> {

    public Object getSource() {
        return null;
    }

    public Object getTarget() {
        return null;
    }
}
