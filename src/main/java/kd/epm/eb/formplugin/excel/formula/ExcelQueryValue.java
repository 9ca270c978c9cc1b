/*
 * Serves Excel formula requests on the server. queryValue reads the "Formulas" and
 * "DimensionMembers" maps, lets ExcelCheckUtil validate them and build a dimension-to-member map,
 * picks the dataset from the account member, and stores the first OLAP cell value under the
 * formula's QueryKey in the caller's result map. getUserPermissionMember walks a model's datasets,
 * handles each business model once, and turns the read and write permission members of one
 * dimension into ExcelPermissionEntity rows for the current user. One lazily created instance is
 * shared through getInstance, and the class keeps no other state.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Excel查询单个值的服务端取数类
 */
public class ExcelQueryValue {
    // 防止服务端多次实例化的单例模式代码

    public static volatile ExcelQueryValue excelQueryValue = null;

    private ExcelQueryValue() {
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists. The
     * volatile field keeps another thread from seeing a half-built instance, and the second test
     * inside the lock stops two racing threads from each creating one.
     */
    public static ExcelQueryValue getInstance() {
        if (excelQueryValue == null) {
            synchronized (ExcelQueryValue.class) {
                if (excelQueryValue == null) {
                    excelQueryValue = new ExcelQueryValue();
                }
            }
        }
        return excelQueryValue;
    }


    //region ----------查询单个值----------

    /**
     * 查询单个值的入口函数
     *
     * @param params
     * @param out_ResultMap
     */
    public void queryValue(Map<String, Object> params, Map<String, Object> out_ResultMap) {
        // 获取并校验取数维度
        Map<String, String> filterDimMap = (Map)params.get("DimensionMembers");
        Map<String, Object> formula = (Map)params.get("Formulas");
        String queryKey = ExcelCheckUtil.getValueT(formula, "QueryKey");
        Long modelId = IDUtils.toLong(formula.get("ModelId"));

        // 调用封装的检查代码，校验取数参数并构建维度编码-维度成员编码的集合
        Map<String, String> out_dimensions = new HashMap<String, String>(20);
        // Validation errors are written into the result map under the same QueryKey, so a
        // non-empty string read back under that key means the request failed. In that case the
        // error is already in out_ResultMap and no query runs.
        out_ResultMap.putAll(ExcelCheckUtil.checkGetVParam(formula, filterDimMap, out_dimensions));

        // 校验失败则直接返回
        String checkMap = ExcelCheckUtil.getValueT(out_ResultMap, queryKey);
        if (StringUtils.isNotEmpty(checkMap)) {
            return;
        }

        // 根据维度编码-成员编码进行取数，结果只取第一个值
        IModelCacheHelper modelcache = ExcelCheckUtil.getModelCacheHelper(modelId);
        String  accountNumber = SysDimensionEnum.Account.getNumber();
        // 按科目成员所属的数据集取数
        Long datasetId = modelcache.getMember(accountNumber, null, out_dimensions.get(accountNumber)).getDatasetId();
        queryOlap(modelId, datasetId, queryKey, out_dimensions, out_ResultMap);
    }

    /**
     * 取数使用的查询服务
     */
    private void queryOlap(Long modelId, Long datasetId, String queryKey, Map<String, String> dimensions, Map<String, Object> out_ResultMap) {
        // 设置查询的Query请求参数
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());
        // Each dimension is fixed to exactly one member, wrapped in a one-element set. For
        // example, {"Account":"A1"} becomes {"Account":{"A1"}}, so the query targets a single cell
        // when every dimension is present.
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            memberInfo.put(entry.getKey(), Sets.newHashSet(entry.getValue()));
        }
        //确定使用datasetId进行取数
        QueryRequest queryRequest = new QueryRequest(modelId,datasetId, memberInfo);

        // 查询olap多维模型
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        // Only the first returned cell is used. A null or empty result stores null under queryKey,
        // and any earlier entry under that key is replaced.
        out_ResultMap.put(queryKey, (bgCells != null && !bgCells.isEmpty()
                ? bgCells.get(0).getValue() : null));
    }

    /**
     * Builds a select on the dimensions in dimArr order with the money measure as the only
     * measure. Each dimension is filtered to the single member that olapParam maps it to. The
     * request is then sent to the remote OLAP service through getOlapValue.
     */
    private List<IKDCell> queryIKDCell(Map<String, String> olapParam, Long dataSetId, Long bizModelId,
                                       Long modelId,
                                       IModelCacheHelper modelcache, String[] dimArr) {

        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dimArr);
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});

        String accountNumber = null;
        for (String dimNumber : dimArr) {
            String member = olapParam.get(dimNumber);
            if (StringUtils.isEmpty(accountNumber)
                    && SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                accountNumber = member;
            }
            queryInfo.addFilter(dimNumber, new String[]{member});
        }

        OlapCommandInfo[] olapCommandInfos = new OlapCommandInfo[]{OlapCommandInfo.of(null, queryInfo)};
        IKDOlapRequest request = KDOlapRequestUtils.of(modelcache, modelId, bizModelId,
                dataSetId, null, olapCommandInfos, (List) null, false);
        // The DATA_GET_ALL property is set to true on the request before it is dispatched.
        request.getProperties().setPropertyValue("DATA_GET_ALL", KDValue.TRUE);
        return getOlapValue(request);
    }

    /**
     * 通过olap查询数据
     *
     * @param request
     * @return
     */

    @SuppressWarnings("unchecked")
    private static List<IKDCell> getOlapValue(IKDOlapRequest request) {
        // Calls the "get" method of the "OlapService" business service in the epm/eb application
        // through the dispatch helper. The untyped result is cast to a list of IKDCell without
        // checking.
        return (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService",
                "get", new Object[]{request});
    }

    //endregion ----------查询单个值----------

    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> params) {

        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);


        Long modelId = ExcelCheckUtil.getValueT(params,"ModelId");
        String dimensionNumber = ExcelCheckUtil.getValueT(params,"DimensionNumber");


        //校验取数模型是否存在
        boolean notExist = ExcelCheckUtil.checkModelIsExist(resultMap,modelId,"");
        if (notExist) {
            Set<String> errSet = resultMap.entrySet().stream().filter(entry ->entry.getValue() != null).map(entry -> entry.getValue().toString()).collect(Collectors.toSet());
            String join = String.join("|",errSet);
            throw new KDBizException(new ErrorCode("ExcelQueryValue.getUserPermissionMember_ERROR:",join),this);
        }

        //加载数据集
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
        // A model with no datasets yields an empty list rather than null.
        if (allDatasets == null || allDatasets.size() == 0) {
            return new ArrayList<>(0);
        }


        List<ExcelPermissionEntity> list = new ArrayList<>(16);

        Set<Long> bizScopeIds = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for (Dataset dataset : allDatasets) {
            Long datasetId = dataset.getId();

            Long bizScopeId = modelCacheHelper.getBusModelByDataSet(datasetId);

            //按业务模型处理，每个业务模型只处理一次
            if (bizScopeIds.contains(bizScopeId)) {
                continue;
            }
            bizScopeIds.add(bizScopeId);
            Map<String, List<Long>> viewGroupViewsByBusModel = modelCacheHelper.getViewGroupViewsByBusModel(bizScopeId);

            // The view list for the dimension may be absent from the map. loadPermissionSet then
            // takes its no-view branch, which uses view id 0.
            loadPermissionSet(modelId, list, bizScopeId, dimensionNumber, DimMembPermType.READ, viewGroupViewsByBusModel.get(dimensionNumber));
            loadPermissionSet(modelId, list, bizScopeId, dimensionNumber, DimMembPermType.WRITE, viewGroupViewsByBusModel.get(dimensionNumber));
        }
        return list;
    }

    /**
     * Merges the permitted member numbers of every given view into one set, so a member allowed in
     * several views is listed once per permission type. With no views, it asks once with view id
     * 0. Each merged member becomes one entity appended to the shared list, and the order follows
     * the HashSet, so it is unspecified.
     */
    private void loadPermissionSet(Long modelId, List<ExcelPermissionEntity> list, Long bizScopeId, String dim, DimMembPermType permType, List<Long> viewIds) {
        Set<String> allViewHasPermNumbers = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(viewIds)) {
            for (Long viewId : viewIds) {
                //获取该视图下有权限的成员编码
                Set<String> membNumbers = DimMembPermHelper.getPermMembNumbers(dim, modelId, bizScopeId, viewId, permType, true);
                if (membNumbers != null) {
                    allViewHasPermNumbers.addAll(membNumbers);
                }
            }
        } else {
            //无视图情况
            Set<String> membNumbers = DimMembPermHelper.getPermMembNumbers(dim, modelId, bizScopeId, 0L, permType, true);
            if (membNumbers != null) {
                allViewHasPermNumbers.addAll(membNumbers);
            }
        }
        for (String membNumber : allViewHasPermNumbers) {
            //TODO 批量生成
            list.add(new ExcelPermissionEntity(modelId, bizScopeId, dim, membNumber, UserUtils.getUserId(), permType.getIndex(), UserUtils.getUserId()));
        }
    }

}
