// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.ext.form.control;

import java.util.List;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasImgPlugin;
import kd.epm.eb.formplugin.task.BgSubTaskEditPlugin;

public class Listbox {

    public void addListboxClickListener(AnalysisCanvasImgPlugin analysisCanvasImgPlugin) {
    }

    public void addItems(List listBoxItems) {
    }

    public void activeItem(String id) {
    }

    public void addListboxClickListener(BgSubTaskEditPlugin bgSubTaskEditPlugin) {
    }
}
