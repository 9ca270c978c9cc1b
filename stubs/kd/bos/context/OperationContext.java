// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.context;

public class OperationContext {

    public static OperationContext get() {
        return null;
    }

    public Object getOpMethod() {
        return null;
    }
}
