// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    public IDataEntityProperty getProperty() {
        return null;
    }

    public <T> T getChangeSet() {
        return null;
    }
}
