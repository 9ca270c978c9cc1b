// Stand-in, not the real class: a bill plug-in is a form plug-in (the host's form plug-in base does the work).
package kd.bos.bill;

public class AbstractBillPlugIn extends kd.bos.form.plugin.AbstractFormPlugin {

    public AbstractBillPlugIn() {
    }
}
