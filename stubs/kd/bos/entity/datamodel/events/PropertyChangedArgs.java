// Stand-in, not the real class: the event with its data, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;

    public PropertyChangedArgs() {
    }

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
