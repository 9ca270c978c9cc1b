// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.domain;

public class ExamineRadio {

    public ExamineRadio() {
    }

    public void setTitle(Object object) {
    }

    public void setRadio1(Object object) {
    }

    public void setRadio2(Object object) {
    }

    public void setRadio3(Object object) {
    }

    public void setRadio4(Object object) {
    }
}
