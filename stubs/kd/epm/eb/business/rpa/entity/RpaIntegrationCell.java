// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its mapping data (refData).
package kd.epm.eb.business.rpa.entity;

public class RpaIntegrationCell {

    private String refData;

    public RpaIntegrationCell() {
    }

    public RpaIntegrationCell(String refData) {
        this.refData = refData;
    }

    public String getRefData() {
        return refData;
    }
}
