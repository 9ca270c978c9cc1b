// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration;

public class GLField {

    public Object getName() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}
