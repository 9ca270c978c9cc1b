// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.domain;

public class ExamineRadio {

    public ExamineRadio() {
    }

    public void setTitle(Object title) {
    }

    public void setRadio1(Object radio1) {
    }

    public void setRadio2(Object radio2) {
    }

    public void setRadio3(Object radio3) {
    }

    public void setRadio4(Object radio4) {
    }
}
