// Stand-in, not the real class: only what this project calls; sendMsg delivers the message to the page that opened this
// one when it is the message's target form: its plug-ins' dealMsg (MainPage).
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;

public interface SubPage {

    default void sendMsg(IFormView currView, CommandParam cmd) {
        IFormView parent = currView.getParentView();
        if (parent != null && String.valueOf(cmd.target).equals(parent.getFormShowParameter().getFormId())) {
            parent.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().stream().filter(p -> p instanceof MainPage)
                    .forEach(p -> ((MainPage) p).dealMsg(cmd));
        }
    }

    default void dealMsg(CommandParam com) {
    }
}
