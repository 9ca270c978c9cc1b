// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilters {

    public List<Object> getFilter(Object fieldName) {
        return null;
    }

    public java.util.Map<String, Object> getFilters() {
        return null;
    }
}
