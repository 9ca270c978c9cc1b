// Stand-in, not the real class: only what this project calls; it keeps the member query set on it.
package kd.epm.eb.control.impl;

public class ControlParameter implements kd.epm.eb.control.face.IControlParameter {

    CalcMemberParameter calcParameter;

    public ControlParameter() {
    }

    @Override
    public void setCalcParameter(CalcMemberParameter calcMemberParameter) {
        this.calcParameter = calcMemberParameter;
    }
}
