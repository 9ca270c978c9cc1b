// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.request;

public class Options {

    public Options() {
    }

    public void setMobApprove(boolean mobApprove) {
    }
}
