// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

import java.util.ArrayList;

public class Recorder<T> {

    public Recorder() {
    }

    public Recorder(int value) {
    }

    public Recorder(ArrayList arrayList) {
    }

    public void setRecord(int max) {
    }

    public <T> T getRecord() {
        return null;
    }
}
