// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

import java.util.Map;

public class MoveEntryUp {

    public MoveEntryUp() {
    }

    public void setParameter(Map parameter) {
    }

    public void setView(Object view) {
    }

    public void invokeOperation() {
    }
}
