// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    default void closedCallBack(ClosedCallBackEvent event) {
    }
}
