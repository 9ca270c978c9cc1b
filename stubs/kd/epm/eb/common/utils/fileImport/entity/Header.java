// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.fileImport.entity;

public class Header {

    public Header(Object string, Object string2) {
    }

    public Header() {
    }

    public Header(String string, Object object, Object parentNumberTips) {
    }

    public String getHeader() {
        return null;
    }

    public void setHeader(Object string) {
    }

    public String getColumnNum() {
        return null;
    }
}
