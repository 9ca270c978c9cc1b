// Stand-in, not the real class: only what this project calls, with plain defaults; an entity's extend name is its name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    default DataEntityPropertyCollection getProperties() {
        return null;
    }

    default String getName() {
        return null;
    }

    default ISimpleProperty getPrimaryKey() {
        return null;
    }

    default String getAlias() {
        return null;
    }

    default Object getExtendName() {
        return getName();
    }
}
