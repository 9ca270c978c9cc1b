// Stand-in, not the real class: only what this project calls, with plain defaults; its click listeners are kept (the runner's listbox:).
package kd.bos.ext.form.control;

import java.util.List;

public class Listbox extends kd.bos.form.control.Control {

    public void addListboxClickListener(kd.bos.form.control.events.ListboxClickListener analysisCanvasImgPlugin) {
        getRunnerListeners().add(analysisCanvasImgPlugin);
    }

    public void addItems(List listBoxItems) {
    }

    public void activeItem(String id) {
    }

}
