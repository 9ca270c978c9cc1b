// Stand-in, not the real class: only what this project calls, with plain defaults; a page keeps its areas.
package kd.epm.eb.common.pageinteraction.model;

import java.util.List;
import kd.bos.form.IFormView;

public class Page {

    private final List<Area> areas = new java.util.ArrayList<>();

    public Page() {
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public List<Area> getAreaList() {
        return areas;
    }

    public void updatePage(Object view) {
    }

    public void bindCtrlMapping(IFormView view) {
    }

    public Element findElementBySign(String key) {
        return null;
    }
}
