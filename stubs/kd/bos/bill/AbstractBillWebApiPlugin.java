// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.bill;

public class AbstractBillWebApiPlugin implements IBillWebApiPlugin {

    public AbstractBillWebApiPlugin() {
    }
}
