// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.bill;

public class BillView {

    public Object getFormShowParameter() {
        return null;
    }
}
