// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction.model;

import java.util.List;
import kd.bos.form.IFormView;

public class Page {

    public Page() {
    }

    public void addArea(Area area) {
    }

    public List<Area> getAreaList() {
        return null;
    }

    public void updatePage(Object view) {
    }

    public void bindCtrlMapping(IFormView view) {
    }

    public Element findElementBySign(String key) {
        return null;
    }
}
