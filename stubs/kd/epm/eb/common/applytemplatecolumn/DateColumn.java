// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class DateColumn extends BaseColumn {

    public Object getKey() {
        return null;
    }

    public Object getSort() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public Object getTitle() {
        return null;
    }

    public Object getIsmustinput() {
        return null;
    }

    public Object getIspullfrommodel() {
        return null;
    }

    public Object isIsdoubletitle() {
        return null;
    }

    public Object getGrouptitle() {
        return null;
    }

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
