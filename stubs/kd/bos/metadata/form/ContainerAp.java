// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.form;

public class ContainerAp {

    public Object getItems() {
        return null;
    }
}
