// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.ILocaleString;

public class FlexProperty {

    public String getNumber() {
        return null;
    }

    public String getValueSource() {
        return null;
    }

    public String getFlexField() {
        return null;
    }

    public ILocaleString getName() {
        return null;
    }

    public String getGLName() {
        return null;
    }
}
