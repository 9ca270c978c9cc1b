// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.controlprocess;

public class ParaInfo {

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public Long getFid() {
        return null;
    }
}
