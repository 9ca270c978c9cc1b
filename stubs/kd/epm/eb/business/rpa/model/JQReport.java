// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.model;

public class JQReport {

    public Object getDesc() {
        return null;
    }
}
