// Stand-in, not the real class: only what this project calls, with plain defaults; getData gives the store records of
// the list's entity that its filters match, in its order (what BillList.refresh sets).
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters = new java.util.ArrayList<>();
    private String orderBy;

    public ListDataProvider() {
    }

    /** The list's entity and filters (the runner's list). */
    public void setRunnerQuery(String entity, List<QFilter> filters) {
        this.entity = entity;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // Start and limit are ignored in this stub, so every matching record comes back in one
        // collection; the real provider returns only the page of rows they select.
        return kd.bos.runner.Store.query(entity, null, filters, orderBy, 0);
    }

    public List<ListField> getListFields() {
        return new java.util.ArrayList<>();
    }

    public IDataModel getModel() {
        return null;
    }

    private final QueryResult queryResult = new QueryResult();

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The number of records the list holds. */
    public int getBillDataCount() {
        return entity == null ? 0 : kd.bos.runner.Store.find(entity, filters, null, 0).size();
    }

    public int getRealCount() {
        return 0;
    }

    public boolean notEmpty(Map rowMap) {
        return false;
    }

    public DynamicObjectCollection getData(int value, Object maxCount) {
        return null;
    }

    public Object getMaxCount() {
        return null;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderBy = orderByExpr;
    }

    public List<ListField> getKeyFields() {
        return null;
    }

    public int getMaxReturnData() {
        return 0;
    }

    public String getOrderByExpr() {
        return null;
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void setQFilters(List baseFilter) {
    }

    public QueryBuilder getQueryBuilder() {
        return null;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
    }
}
