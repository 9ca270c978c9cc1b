// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread;

public class Spread {

    public Spread() {
    }

    public SpreadPostDataInfo getPostDataInfo() {
        return null;
    }

    public String getKey() {
        return null;
    }
}
