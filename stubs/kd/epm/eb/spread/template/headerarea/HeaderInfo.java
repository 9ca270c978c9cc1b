// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo implements IHeaderInfo {

    public HeaderInfo() {
    }

    public HeaderInfo(String string, Object number) {
    }

    public HeaderInfo(Object id, Object number, Object name, String string, Object string2, String string3) {
    }
}
