// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    public SetFilterEvent() {
    }

    public SetFilterEvent(Object object) {
    }

    public Object getSource() {
        return null;
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setOrderBy(String string) {
    }

    public QFilter getMainOrgQFilter() {
        return null;
    }

    public void setDataPermQFilters(ArrayList arrayList) {
    }

    public List<QFilter> getDataPermQFilters() {
        return null;
    }

    public List<QFilter> getMergeQFilters() {
        return null;
    }

    public void addCustomQFilter(QFilter qFilter) {
    }

    public List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return null;
    }

    public void setQFilters(List qFilters) {
    }

    public void setCustomQFilters(List qFilters) {
    }

    public void setDataPermQFilters(List list) {
    }
}
