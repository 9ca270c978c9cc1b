// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class DateColumn extends BaseColumn {

    public void setSort(int sort) {
    }

    public void setTitle(String string) {
    }

    public void setCategory(String string) {
    }

    public void setIsmustinput(Boolean booleanValue) {
    }

    public void setIspullfrommodel(Boolean booleanValue) {
    }

    public void setIsdoubletitle(Boolean booleanValue) {
    }

    public void setGrouptitle(String string) {
    }
}
