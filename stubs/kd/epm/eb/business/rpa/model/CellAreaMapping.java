// Stand-in, not the real class: only what this project calls; a fastjson bean of an area's cell mappings (mappings).
package kd.epm.eb.business.rpa.model;

import java.util.List;

public class CellAreaMapping {

    private List<Object> mappings;

    public List<Object> getMappings() {
        return mappings;
    }

    public void setMappings(List<Object> mappings) {
        this.mappings = mappings;
    }
}
