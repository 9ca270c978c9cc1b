// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

public class ListOperationColumn {

    public Object getKey() {
        return null;
    }
}
