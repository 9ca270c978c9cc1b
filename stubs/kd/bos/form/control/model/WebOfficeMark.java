// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.model;

public class WebOfficeMark {

    public WebOfficeMark() {
    }

    public WebOfficeMark(String varselkey, String varnamesel) {
    }
}
