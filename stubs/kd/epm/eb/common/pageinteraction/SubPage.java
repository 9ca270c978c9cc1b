// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;

public interface SubPage {

    default void sendMsg(IFormView currView, CommandParam cmd) {
    }

    default void dealMsg(CommandParam com) {
    }
}
