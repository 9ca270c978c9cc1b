// Stand-in, not the real class: only what this project calls; it holds the business model id it is made with.
package kd.epm.eb.business.rpa.entity;

public class RpaIntegration {

    private final Object bizModelId;

    public RpaIntegration(Object bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Object getBizModelId() {
        return bizModelId;
    }
}
