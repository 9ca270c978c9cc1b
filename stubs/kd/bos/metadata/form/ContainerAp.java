// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return null;
    }
}
