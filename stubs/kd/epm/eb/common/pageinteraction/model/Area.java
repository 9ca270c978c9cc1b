// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction.model;

public class Area {

    public Area() {
    }

    public Area(String string) {
    }

    public void addElement(Element f7) {
    }

    public void addElement(TextEditElement textEditElement) {
    }

    public void addElement(BaseEditElement f7) {
    }

    public void addElement(MultiBaseEditElement f7) {
    }

    public java.util.List<Element> getElementListList() {
        return new java.util.ArrayList<>();
    }
}
