// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.entity.operation;

public class Operation {

    public kd.bos.dataentity.entity.LocaleString getName() {
        return null;
    }

    public String getKey() {
        return null;
    }
}
