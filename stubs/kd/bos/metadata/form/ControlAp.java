// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class ControlAp<T> {

    public String getKey() {
        return null;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return null;
    }

    public Object setLock(String lock) {
        return null;
    }
}
