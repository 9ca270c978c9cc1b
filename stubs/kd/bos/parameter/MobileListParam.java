// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.parameter;

import kd.bos.list.ListShowParameter;

public class MobileListParam {

    public MobileListParam() {
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
    }
}
