// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.model;

import java.util.List;

public class CellAreaMapping {

    public List<Object> getMappings() {
        return null;
    }
}
