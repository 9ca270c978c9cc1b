// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class ImageList extends kd.bos.form.control.Control {

    public IDataModel getModel() {
        return null;
    }
}
