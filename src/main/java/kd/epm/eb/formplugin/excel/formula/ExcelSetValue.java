/*
 * Saves one value entered through an Excel formula. arrangeParams validates the request, resolves
 * the dataset from the account member, orders the member numbers by that dataset's dimensions into
 * a KDCell, and returns a map of ModelId, DataSetId and the dimension members. saveOlap takes that
 * map with the cells, writes them for the matching dataset, then queues one rule-chain run per
 * cell on a thread pool. arrangeParams must run first, since saveOlap reads the ids and members
 * from the map it returns. The singleton keeps no state.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * Excel取数设置单个值后确认后保存数据的接口
 */
public class ExcelSetValue {
    public static volatile ExcelSetValue excelSetValue = null;

    private ExcelSetValue() {
    }

    public static ExcelSetValue getInstance() {
        if (excelSetValue == null) {
            synchronized (ExcelSetValue.class) {
                if (excelSetValue == null) {
                    excelSetValue = new ExcelSetValue();
                }
            }
        }
        return excelSetValue;
    }

    /**
     * 保存执行前的参数准备
     *
     * @param params
     * @param out_ResultMap
     * @param out_Cells
     * @return
     */
    public Map<String, String> arrangeParams(Map<String, Object> params,Map<String, Object> out_ResultMap,List<IKDCell> out_Cells) {
        // 获取并校验取数维度
        Map<String, String> filterDimMap = (Map)params.get("DimensionMembers");
        Map<String, Object> formula = (Map)params.get("Formulas");
        Long modelId = IDUtils.toLong(formula.get("ModelId"));
        String key = ExcelCheckUtil.getValueT(formula, "QueryKey");

        Map<String, String> dimensions = new HashMap<String, String>(20);
        // checkCellAllowEntered fills dimensions and reports any error under the QueryKey in the
        // result map. A non-empty entry there stops the method with null.
        out_ResultMap.putAll(ExcelCheckUtil.checkCellAllowEntered(formula, dimensions, filterDimMap));

        // 校验失败则直接返回错误信息
        String checkMap = ExcelCheckUtil.getValueT(out_ResultMap, key);
        if (StringUtils.isNotEmpty(checkMap)) {
            return null;
        }

        //获得 modelcache
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        //获得 datasetId
        Long datasetId = this.getDataSetId(modelcache,0L,
                dimensions.get(SysDimensionEnum.Account.getNumber()));
        String[] dimensionNums = modelcache.getDimensionNums(datasetId);

        //按维度顺序取成员编码
        String[] memberArr = this.getDimValueByDimOrd(dimensionNums, dimensions);

        //读取需要更新的值
        Object fvalue = formula.get("Value");
        BigDecimal writeValue = BigDecimal.ZERO;
        //校验值的合法性和类型
        if (fvalue instanceof BigDecimal) {
            writeValue = (BigDecimal)fvalue;
            out_Cells.add(KDCell.of(memberArr, writeValue));

            Map<String, String> returns = new HashMap<>(5);
            returns.put("ModelId", modelId.toString());
            returns.put("DataSetId", datasetId.toString());
            // The returned map carries both ids as strings plus every dimension member. saveOlap
            // and createCells depend on the keys "ModelId" and "DataSetId".
            returns.putAll(dimensions);
            return returns;
        }else {
            out_ResultMap.put(key, ResManager.loadKDString("需要更新的值不合法",
                    "ExcelSetValue_1", "epm-eb-formplugin"));
            return null;
        }
    }

    /**
     * 保存执行逻辑
     *
     * @param modelDataSetId
     * @param cells
     */
    public void saveOlap(Map<String, String> modelDataSetId,List<IKDCell> cells,Map<String,String> shrekProperties ) {
        Long modelId = IDUtils.toLong(modelDataSetId.get("ModelId"));
        Long dataSetId = IDUtils.toLong(modelDataSetId.get("DataSetId"));

        //获得缓存，用于获得多维数据集
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
        // Only the dataset whose id equals the given id is written. If none matches, nothing is
        // saved and no rules run.
        for(Dataset dataset : allDatasets) {
            if(dataset.getId().compareTo(dataSetId) != 0) {
                continue;
            }
            Model model = modelcache.getModelobj();
            //获得数据集中的所有维度
            String[] dimensionNums = modelcache.getDimensionNums(dataSetId);
            //保存参数设置
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ExcelApi));
            //生成olap写入控制类
			IShrekSave shrekOlapSave = ShrekOlapServiceHelper.
					saveData(model,dataset,dimensionNums,shrekProperties);
            //写入数据，结束时关闭写入控制类
            try (IShrekSave ignored = shrekOlapSave){
               for (IKDCell cell : cells) {
                   //按维度成员编码写入
                   shrekOlapSave.add(cell.getMeta().getNumber(),cell.getValue().getDecimal());
               }
            }
            // 使用线程池调用 RuleExecutionService 的执行逻辑，进行业务规则的计算
            final String traceId = RequestContext.getOrCreate().getTraceId();
            for (IKDCell cell : cells) {
                // One task is queued per cell, and saveOlap does not wait for any of them. Rule
                // failures therefore cannot reach the caller, and rules may still be running after
                // this method returns.
                EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                    RequestContext.getOrCreate().setTraceId(traceId);
                    RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, modelId,
                            this.createCells(modelDataSetId,cell),
                            RuleExecuteTypeEnum.EXCEL_CLIENT.getType());
                });
            }
        }
    }

    /**
     * 根据单元格的值和传入的维度成员构建业务规则使用的单元格
     *
     * @param cell 取值的单元格
     * @return
     */
    private List<BGCell> createCells(Map<String, String> modelDataSetId,IKDCell cell){
        // Returns null when the cell has no decimal value; that null is passed as the cell list to
        // executeRuleChain. The members are taken from modelDataSetId, not from the cell, so cells
        // saved in one call differ only in their value.
        Object fmoney = cell.getValue().getDecimal();
        if (fmoney == null) {
            return null;
        }
        //转换为金额字段
        BigDecimal money = ConvertUtils.toDecimal(fmoney);
        List<BGCell> cells = new LinkedList<>();
        //维度编码-值
        Map<String, String> memberMap = Maps.newHashMap();
        modelDataSetId.forEach((k,v)->{
            if (!"ModelId".equals(k) && !"DataSetId".equals(k))
               memberMap.put(k,v);
        });
        BGCell bgCell = new BGCell(memberMap, money);
        cells.add(bgCell);
        return cells;
    }

    /**
     * 按维度顺序生成对应的成员编码数组
     *
     * @param allDimKey 全维度编码
     * @param ebDimMap  维度编码-成员编码
     * @return ebDimMap为空时返回null
     */
    public String[] getDimValueByDimOrd(String[] allDimKey , Map<String, String> ebDimMap){
        // Maps each dimension code to its member, following the order of allDimKey. For example,
        // allDimKey {"Entity","Account"} with map {Account:A1, Entity:E1} gives {"E1","A1"}; a
        // code missing from the map gives null at its position.
        if(ebDimMap == null || ebDimMap.size() == 0) {
            return null;
        }
        String[] returns = new String[allDimKey.length];
        for (int i = 0; i < allDimKey.length; i++) {
            returns[i] = ebDimMap.get(allDimKey[i]);
        }
        return returns;
    }


    /**
     * 传入的 dataSetId 大于0时直接使用，否则根据科目编码获得数据集
     *
     * @param modelCacheHelper
     * @param dataSetId
     * @param accountNumber 科目编码
     * @return 根据科目编码获得对应数据集的dataSetId
     */
    public Long getDataSetId(IModelCacheHelper modelCacheHelper, Long dataSetId, String accountNumber){
        // A positive id is returned unchanged. Zero or a negative id falls back to the dataset of
        // the account member with the given number.
        if( dataSetId.compareTo(0L) > 0) return dataSetId;
        //按科目维度成员所属的数据集获得
        Dimension dim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        return dim.getMember(null,accountNumber).getDatasetId();
    }

}
