// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.entity.datamodel.IDataModel;

public interface SetFilterListener {

    default void setFilter(SetFilterEvent e) {
    }

    default Object getPageCache() {
        return null;
    }

    default IDataModel getModel() {
        return null;
    }
}
