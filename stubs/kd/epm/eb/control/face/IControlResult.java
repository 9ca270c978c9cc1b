// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlResultEnum;

public interface IControlResult {

    default ControlResultEnum getResult() {
        return null;
    }

    default Object getCode() {
        return null;
    }
}
