// Stand-in, not the real class: the list's filters (the plug-in's, custom and data-permission ones) and order; the
// main-organisation filter the host gives (the runner's mainorg:).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private Object source;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private String orderBy;
    private QFilter mainOrgQFilter;

    public String getOrderBy() {
        return orderBy;
    }

    public SetFilterEvent() {
    }

    public SetFilterEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void setDataPermQFilters(ArrayList dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        all.addAll(dataPermQFilters);
        return all;
    }

    public void addCustomQFilter(QFilter qFilter) {
        customQFilters.add(qFilter);
    }

    public List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setQFilters(List qFilters) {
        this.qFilters = qFilters;
    }

    public void setCustomQFilters(List qFilters) {
        this.customQFilters = qFilters;
    }

    public void setDataPermQFilters(List dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }
}
