// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.model;

public class CellMapping {

    public CellMapping() {
    }

    public CellMapping(String ebCell, String jqCell, String cellValue) {
    }

    public String getJqCell() {
        return null;
    }

    public String getEbCell() {
        return null;
    }
}
