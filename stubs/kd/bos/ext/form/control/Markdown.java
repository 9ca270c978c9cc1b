// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.ext.form.control;

public class Markdown {

    public void setText(String gptResult) {
    }
}
