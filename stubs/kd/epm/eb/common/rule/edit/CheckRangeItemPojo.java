// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class CheckRangeItemPojo {

    private FormulaMembPojo formulaMembPojo;
    private FormulaPojo formulaPojo;

    public FormulaMembPojo getFormulaMembPojo() {
        return formulaMembPojo;
    }

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public CheckRangeItemPojo setFormulaPojo(FormulaPojo p0) {
        this.formulaPojo = p0;
        return this;
    }

    public CheckRangeItemPojo setFormulaMembPojo(FormulaMembPojo p0) {
        this.formulaMembPojo = p0;
        return this;
    }
}
