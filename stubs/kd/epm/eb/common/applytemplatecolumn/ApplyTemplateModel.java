// Stand-in, not the real class: only what this project calls; an apply template as a bill page keeps it (id, number,
// name, model, data set, amount unit and its columns, read from the column JSON it is given), serializable.
package kd.epm.eb.common.applytemplatecolumn;

public class ApplyTemplateModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Object number;
    private Object bizModelid;
    private Object amountunit;
    private String columnList;
    private Object modelid;
    private Object name;

    public ApplyTemplateModel() {
    }

    public String getName() {
        return name == null ? null : name.toString();
    }

    public void setId(Long templateid) {
        id = templateid;
    }

    public void setNumber(Object string) {
        number = string;
    }

    public void setBizModelid(Object longValue) {
        bizModelid = longValue;
    }

    public void setAmountunit(Object string) {
        amountunit = string;
    }

    public void setColumnList(Object string) {
        columnList = string == null ? null : string.toString();
    }

    public void setModelid(Object longValue) {
        modelid = longValue;
    }

    public void setName(Object string) {
        name = string;
    }

    public Object getModelid() {
        return modelid;
    }

    public long getBizModelid() {
        return bizModelid == null ? 0L : Long.parseLong(bizModelid.toString());
    }

    public ColumnList getColumnList() {
        return columnList == null || columnList.isEmpty() ? new ColumnList()
                : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(columnList, ColumnList.class);
    }
}
