// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration;

public class GLField {

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
