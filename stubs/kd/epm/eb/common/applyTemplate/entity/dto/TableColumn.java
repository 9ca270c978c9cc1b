// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.dto;

public class TableColumn {

    public TableColumn() {
    }

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getColKey() {
        return null;
    }

    public void setColKey(String key) {
    }

    public void setName(String name) {
    }

    public void setKey(String fKey) {
    }

    public void setType(Object type) {
    }
}
