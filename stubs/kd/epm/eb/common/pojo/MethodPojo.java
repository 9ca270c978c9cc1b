// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class MethodPojo {

    public MethodPojo() {
    }

    public MethodPojo setListenMethodNameString(String string) {
        return this;
    }
}
