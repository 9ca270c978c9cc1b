// Stand-in, not the real class: only what this project calls; a column of an import template: its field key
// (getColumnNum), title and tips (the two-argument form: a title that is its own key, and tips).
package kd.epm.eb.common.utils.fileImport.entity;

public class Header implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String columnNum;
    private String header;
    private String tips;

    public Header(Object header, Object tips) {
        this(header == null ? null : header.toString(), header, tips);
    }

    public Header() {
    }

    public Header(String columnNum, Object header, Object parentNumberTips) {
        this.columnNum = columnNum;
        this.header = header == null ? null : header.toString();
        this.tips = parentNumberTips == null ? null : parentNumberTips.toString();
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header == null ? null : header.toString();
    }

    public String getColumnNum() {
        return columnNum;
    }

    public String getTips() {
        return tips;
    }
}
