// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    public static FilterField create(MainEntityType mainEntityType, String listColumnName) {
        return null;
    }

    public IDataEntityProperty getFieldProp() {
        return null;
    }

    public boolean isFieldPropAliasEmpty() {
        return false;
    }

    public Object getLatestParent() {
        return null;
    }
}
