/*
 * Answers Excel-side questions about which dimensions and members a model's dataset offers.
 * getReportQueryF7Scope has ExcelReportQueryDesigner build the F7 selection event for one
 * dimension. It drops the view, offset-source and show-self filters from that event's list filter
 * and reads distinct member numbers using the remaining filters. getDimenstionsByDataSet lists the
 * ids of the dataset's dimensions from the model cache.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ExcelReportQuery {

    /**
     * 获取维度支持的成员范围
     */
    public List<String> getReportQueryF7Scope(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        // The F7 key entry must be present, or toString throws NullPointerException. The key is
        // used below as a dimension number.
        String F7Key = param.get(ExcelReportQueryCommon.KEY_F7Key).toString();

        // 获取值
        Map<String, Long> out_params = new HashMap(16);
        // out_params is handed to getF7Select and then passed on to queryScope.
        BeforeF7SelectEvent event = new ExcelReportQueryDesigner().getF7Select(modelId, dataSetId, F7Key, out_params);
        return queryScope(modelId, F7Key, event, out_params);
    }

    public List<Long> getDimenstionsByDataSet(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
        // Returns null when the model cache or the dimension list is missing. A dataset whose list
        // is empty gives an empty list.
        if (mocalCache == null) {
            return null;
        }
        List<Dimension>  dimens = mocalCache.getDimensionList(dataSetId);
        if (dimens == null) {
            return null;
        }
        List<Long> returns = new ArrayList<>(16);
        dimens.forEach(e-> {
            returns.add(e.getId());
        });
        return returns;
    }

    /**
     * Returns true when params is null or empty, or when the query returns null. Otherwise it adds
     * the dimension number of each source-"0" dimension view to dimensions. It returns false as
     * soon as a view's id equals params' "viewId" and its usage is "0", so rows after that match
     * are not added. A non-empty params must contain "viewId".
     */
    private boolean queryDimensions(Long modelId, Set<String> dimensions, Map<String, Long> params) {
        Long viewId = 0L;
        if (params == null || params.size() == 0 ) {
            return true;
        }
        viewId = params.get("viewId");
        QFilter  qFilter = new QFilter("model", "=", modelId);
        qFilter.and("source", "=", "0");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview","id,usage,dimension.number", qFilter.toArray());
        if (query == null) {
            return true;
        }

        for (DynamicObject q : query) {
            dimensions.add(q.getString("dimension.number"));
            if (viewId.compareTo(q.getLong("id")) == 0 && q.getString("usage").compareTo("0") == 0) {
                return false;
            }
        }
        return  true;
    }

    private List<String> queryScope(Long modelId, String F7Key, BeforeF7SelectEvent event, Map<String, Long> params) {
        // Returns null when there is no show parameter or no list filter, and an empty list when
        // the query finds nothing.
        if (event == null || event.getFormShowParameter() == null) {
            return null;
        }
        List<String> returns = new ArrayList<>(16);

        ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
        if (listShowParameter.getListFilterParameter() == null) {
            return null;
        }
        // 去掉视图、偏移来源和显示自身这三个过滤条件
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        Iterator<QFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // Filter properties are matched ignoring case, so "view" and "View" are both removed.
            if (next.getProperty().toUpperCase().compareTo("VIEW") == 0) {
                iterator.remove();
            } else if (next.getProperty().toUpperCase().compareTo("OFFSETSOURCE") == 0) {
                iterator.remove();
            } else if (next.getProperty().toUpperCase().compareTo("SHOWSELF") == 0) {
                iterator.remove();
            }
        }

        // The entity is looked up from the F7 key ignoring case. However, the NoViewDimNums check
        // is an exact match, and every key not in that set queries "eb_viewmember" instead.
        String formId = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(F7Key);
        if (!View.NoViewDimNums.contains(F7Key))
            formId = "eb_viewmember";

        // 查询对应数据集的成员范围
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), //标识调用者的类名
                formId,  //实体元数据
                "id,number ", //查询字段列表（字段名），逗号分隔
                filters.toArray(new QFilter[0]), //QFilter 对象数组，会与form的filter做”与“操作。
                null //排序规则：见【DataSet】支持的排序方式。
        );) {
            String number;
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    number = row.getString("number");
                    // The contains check drops repeated numbers and keeps them in first-seen
                    // order. It scans the whole list for each row.
                    if (!returns.contains(number))
                        returns.add(number);
                }
            }
        } catch (Exception e) {
            // Exceptions propagate unchanged, after try-with-resources has closed the DataSet.
            throw e;
        }
        return returns;
    }
}
