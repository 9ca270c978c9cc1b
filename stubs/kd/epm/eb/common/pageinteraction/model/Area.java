// Stand-in, not the real class: only what this project calls, with plain defaults; an area keeps its elements.
package kd.epm.eb.common.pageinteraction.model;

public class Area {

    private final java.util.List<Element> elements = new java.util.ArrayList<>();

    public Area() {
    }

    public Area(String areaPanel) {
    }

    public void addElement(Element f7) {
        elements.add(f7);
    }

    public void addElement(TextEditElement textEditElement) {
        elements.add(textEditElement);
    }

    public void addElement(BaseEditElement f7) {
        elements.add(f7);
    }

    public void addElement(MultiBaseEditElement f7) {
    }

    public java.util.List<Element> getElementListList() {
        return elements;
    }
}
