// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose.entity;

import java.util.Map;

public class BgNumberCell {

    public BgNumberCell() {
    }

    public BgNumberCell(Long datasetId, Map memberMap, Object change) {
    }
}
