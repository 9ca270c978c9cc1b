// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegrationCell {

    public String getRefData() {
        return null;
    }
}
