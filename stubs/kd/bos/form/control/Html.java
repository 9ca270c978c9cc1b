// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class Html {

    public void setConent(String content) {
    }
}
