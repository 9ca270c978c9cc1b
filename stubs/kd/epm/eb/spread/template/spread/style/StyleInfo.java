// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spread.style;

public class StyleInfo {

    public StyleInfo() {
    }

    public void putColWidth(String string, Integer w) {
    }

    public java.util.Map<String, Object> getColWidths() {
        return null;
    }

    public java.util.Map<String, Object> getRowHeigths() {
        return null;
    }

    public void putRowHeigth(String string, Integer h) {
    }
}
