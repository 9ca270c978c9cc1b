// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ListDataProvider {

    public ListDataProvider() {
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return null;
    }

    public List<ListField> getListFields() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public QueryResult getQueryResult() {
        return null;
    }

    public int getBillDataCount() {
        return 0;
    }

    public int getRealCount() {
        return 0;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return null;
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
