// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

public class DataIntegration {

    public List<DataIntegrationRange> getIntegrationRanges() {
        return new java.util.ArrayList<>();
    }
}
