// Stand-in, not the real class: only what this project calls, with plain defaults; its child items are a list.
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {

    private final java.util.List<kd.bos.metadata.form.ControlAp<?>> items = new java.util.ArrayList<>();

    public java.util.List<kd.bos.metadata.form.ControlAp<?>> getItems() {
        return items;
    }
}
