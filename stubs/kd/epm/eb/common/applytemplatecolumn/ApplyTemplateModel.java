// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class ApplyTemplateModel {

    public ApplyTemplateModel() {
    }

    public String getName() {
        return null;
    }

    public void setId(Long templateid) {
    }

    public void setNumber(Object string) {
    }

    public void setBizModelid(Object longValue) {
    }

    public void setAmountunit(Object string) {
    }

    public void setColumnList(Object string) {
    }

    public void setModelid(Object longValue) {
    }

    public void setName(Object string) {
    }

    public Object getModelid() {
        return null;
    }

    public long getBizModelid() {
        return 0L;
    }

    public ColumnList getColumnList() {
        return null;
    }
}
