// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

public class SetEntryBottom {

    public SetEntryBottom() {
    }

    public SetEntryBottom(String entryKey, Object view) {
    }

    public void invokeOperation() {
    }
}
