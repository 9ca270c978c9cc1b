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

    public CheckRangeItemPojo setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
        return this;
    }

    public CheckRangeItemPojo setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
        return this;
    }
}
