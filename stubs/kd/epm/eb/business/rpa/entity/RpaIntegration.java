// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegration {

    public Object getBizModelId() {
        return null;
    }
}
