// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.plugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public interface IFormPlugin {

    default void setView(kd.bos.form.IFormView formView) {
    }

    default void initialize() {
    }

    default void click(java.util.EventObject evt) {
    }

    default void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    default void itemClick(ItemClickEvent evt) {
    }

    default void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
