// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }

    public Object getName() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}
