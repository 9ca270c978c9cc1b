// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

public class DateColumn extends BaseColumn {

    public DateColumn() {
        put("type", ColumnEnum.Date);
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setTitle(String string) {
        put("title", string);
    }

    public void setCategory(String string) {
        put("category", string);
    }

    public void setIsmustinput(Boolean booleanValue) {
        put("ismustinput", booleanValue);
    }

    public void setIspullfrommodel(Boolean booleanValue) {
        put("ispullfrommodel", booleanValue);
    }

    public void setIsdoubletitle(Boolean booleanValue) {
        put("isdoubletitle", booleanValue);
    }

    public void setGrouptitle(String string) {
        put("grouptitle", string);
    }
}
