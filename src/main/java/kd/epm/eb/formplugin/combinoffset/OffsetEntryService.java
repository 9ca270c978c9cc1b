/*
 * Turns an offset entry bill into cube writes and checks member permissions on the same data.
 * convertOlapData loads the bill and builds one flat map per account and metric, from dimension
 * numbers to member numbers, with the data set id and value under two reserved keys.
 * handleOlapData reads the stored cell for each map, keeps the read cells per data set for
 * rollback, and replaces the value with the stored amount combined with the input. saveOlap writes
 * the maps one data set at a time and on failure calls rollBackOlapData to write the kept cells
 * back. The groupingBy calls in saveOlap and checkMemberPermission throw if a map lacks the data
 * set key, so that key must stay in every map.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 法人合并抵销核心业务逻辑
 */

public class OffsetEntryService {

	private final static Log log = LogFactory.getLog(OffsetEntryService.class);
	/**
	 * Reserved keys that carry the data set id and value inside the same maps as the
	 * dimension-to-member pairs. handleOlapData removes both while it builds its query and puts
	 * them back afterwards.
	 */
	private final static String K_DATASETID = "datasetid!";
	private final static String K_VALUE = "value!";

	/**
	 * volatile is required for the double-checked locking below, so that another thread never sees
	 * a partly built instance.
	 */
	private static volatile OffsetEntryService INSTANCE;

	/**
	 * get one instance
	 * @return OffsetEntryService
	 */
	public static OffsetEntryService getInstance() {
		// The outer check skips the lock once the instance exists. The inner check, run under the
		// class lock, stops two threads from each creating one.
		if (INSTANCE == null) {
			synchronized (OffsetEntryService.class) {
				if (INSTANCE == null) {
					INSTANCE = new OffsetEntryService();
				}
			}
		}
		return INSTANCE;
	}


	private OffsetEntryService() {
	}

	/**
	 * covert dynamicObject data to olap data
	 */
	public List<Map<String, String>> convertOlapData(Long id, IModelCacheHelper orCreate) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "eb_offsetentry");
		Map<String, String> map = new HashMap<>(16);
		map.put("Version", object.getString("version.number"));
		map.put("DataType", object.getString("datatype.number"));
		map.put("Entity", object.getString("offsetorg.number"));
		map.put("BudgetPeriod", object.getString("period.number"));
		map.put("AuditTrail", object.getString("audittrail.number"));
		map.put("ChangeType", object.getString("changetype.number"));
		map.put("Currency", object.getString("currency.number"));
		// InternalCompany is fixed to "ICNone" for every output map.
		map.put("InternalCompany", "ICNone");

		// Slots selfdim1 to selfdim6. Each filled slot adds its member under its own dimension's
		// number, so two slots on the same dimension leave the later slot's member.
		for (int i = 1; i < 7; i++) {
			DynamicObject selfdim = object.getDynamicObject("selfdim" + i);
			if (selfdim != null) {
				map.put(selfdim.getString("dimension.number"), selfdim.getString("number"));
			}
		}

		// Money maps are emitted only when metric is set and Amount maps only when metricqty is
		// set; with neither set, the result is empty.
		boolean isMoney = object.getDynamicObject("metric") != null;
		boolean isAmount = object.getDynamicObject("metricqty") != null;
		DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
		// Entries are grouped by account number, and each group yields at most two maps. The
		// HashMap gives no fixed account order.
		Map<String, List<DynamicObject>> collect = entryentity.stream().collect(Collectors.groupingBy(e -> e.getString("account.number")));
		List<Map<String, String>> list  = new ArrayList<>(10);
		for (Map.Entry<String, List<DynamicObject>>entry:collect.entrySet()){
			BigDecimal money = BigDecimal.ZERO;
			BigDecimal amount = BigDecimal.ZERO;
			Map<String, String> map1 = new HashMap<>(map);
			map1.put("Account", entry.getKey());
			List<DynamicObject> values = entry.getValue();
			// The data set of the group's first entry is used for the whole account group.
			Long datasetid = values.get(0).getLong("account.dataset.id");
			map1.put(K_DATASETID, String.valueOf(datasetid));
			// Each non-preset dimension of that data set that has no value yet gets its none
			// member. computeIfAbsent leaves header and custom dimension values as they are.
			List<Dimension> dims = orCreate.getDimensionList(datasetid).stream().filter(d -> !d.isPreset())
					.collect(Collectors.toList());
			dims.forEach(d->{
				String s = map1.computeIfAbsent(d.getNumber(),v-> d.getNoneNumber());
			});
			// Entries are summed per account; for example, amounts 10 and 20 give a Money value of
			// "30".
			for (DynamicObject value : values) {
				money = money.add(value.getBigDecimal("amount"));
				amount = amount.add(value.getBigDecimal("amountqty"));
			}
			if (isMoney) {
				map1.put("Metric", "Money");
				map1.put(K_VALUE, money.toString());
				list.add(map1);
			}
			if (isAmount) {
				// The copy is made after the Money values are set and then overwritten, so the
				// Amount map shares no instance with the Money map.
				Map<String, String> map2 = new HashMap<>(map1);
				map2.put("Metric", "Amount");
				map2.put(K_VALUE, amount.toString());
				list.add(map2);
			}


		}
		return list;
	}

	/**
	 * handle olap data
	 * @return map
	 */
	public Map<Long, List<IKDCell>> handleOlapData(List<Map<String, String>> olapData, IModelCacheHelper orCreate, boolean isadd) {
		// Keeps the cells read before any change, keyed by data set, so saveOlap can restore them.
		// Data sets with no stored cell get no entry.
		Map<Long, List<IKDCell>> originalData = new HashMap<>(16);
		for (Map<String, String> olapDatum : olapData) {
			// The maps are mutated in place: both reserved keys come out here and go back at the
			// end with the new value.
			String datasetid = olapDatum.remove(K_DATASETID);
			String value = olapDatum.remove(K_VALUE);
			SelectCommandInfo queryInfo = new SelectCommandInfo();
			queryInfo.addDims(orCreate.getDimensionNums(Long.valueOf(Long.parseLong(datasetid))));
			queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
			for (Map.Entry<String,String> e: olapDatum.entrySet()) {
				// Only keys that are dimensions of the data set become filters; any other key is
				// ignored by the query.
				if (queryInfo.getDimensions().contains(e.getKey())) {
					queryInfo.addFilter(e.getKey(), new String[]{e.getValue()});
				}
			}
			IKDOlapRequest olapRequest = KDOlapRequestUtils.of(orCreate.getModelobj().getId(), Long.valueOf(Long.parseLong(datasetid)),
					queryInfo, true);
			List<IKDCell> cells = new OlapServiceCaller().get(olapRequest);

			if (cells != null && cells.size() > 0) {
				// Only the first returned cell's value is used, and a null value counts as zero.
				BigDecimal getValue = cells.get(0).getValue().getDecimal();
				originalData.computeIfAbsent(Long.parseLong(datasetid), v-> new ArrayList<>()).addAll(cells);
				if (getValue == null) {
					getValue = BigDecimal.ZERO;
				}
				BigDecimal inputValue = new BigDecimal(value);
				// With isadd the input is subtracted from the stored value, otherwise it is added.
				// For example, stored 100 and input 30 give "70" with isadd and "130" without.
				if (isadd) {
					value = getValue.subtract(inputValue).toString();
				} else {
					value = getValue.add(inputValue).toString();
				}
			} else {
				// When nothing is stored yet, the existing value counts as zero.
				// Example: input 30 gives -30 with isadd and 30 without.
				value = (isadd ? BigDecimal.ZERO.subtract(new BigDecimal(value)) : new BigDecimal(value)).toString();
			}

			olapDatum.put(K_VALUE,value);
			olapDatum.put(K_DATASETID,datasetid);
		}
		return originalData;
	}

	/**
	 * save olap data
	 */
	public void saveOlap(List<Map<String, String>> olapData,IModelCacheHelper modelCache,Map<Long, List<IKDCell>> originalData,String functionName) {
		// Maps are grouped by the data set id string, so each data set is saved in a separate
		// call.
		Map<String, List<Map<String, String>>> group = olapData.stream().collect(Collectors.groupingBy(d -> d.get(K_DATASETID)));
		Long modelId = modelCache.getModelobj().getId();
		try {
			for (Map.Entry<String, List<Map<String, String>>> entry : group.entrySet()) {
				List<Map<String, String>> values = entry.getValue();
				List<IKDCell> cells = new ArrayList<>(values.size());
				long datasetId = Long.parseLong(entry.getKey());
				String[] dimensionNums = modelCache.getDimensionNums(Long.valueOf(datasetId));
				for (Map<String, String> value : values) {
					// Members follow the data set's dimension order. A dimension missing from the
					// map gives a null member.
					String[] mems = new String[dimensionNums.length];
					for (int i = 0; i < dimensionNums.length; i++) {
						mems[i] = value.get(dimensionNums[i]);
					}
					IKDCell cell = KDCell.of(mems);
					BigDecimal val = new BigDecimal(value.get(K_VALUE));
					// A zero result, "0.00" included because compareTo ignores scale, is written
					// as a null value.
					if (BigDecimal.ZERO.compareTo(val) == 0) val =null;
					cell.setValue(KDValue.valueOf(val));
					cells.add(cell);
				}
				List<Dimension> dimensionList = modelCache.getDimensionList(Long.valueOf(datasetId));
				List<BGCell> bgCellList = cells.stream().map(kdCell -> AlgoCalcUtils
						.toBGCell(kdCell, modelCache, dimensionList)).collect(Collectors.toList());
				// Data sets are saved one after another, so when a later save fails the earlier
				// ones are already written. For that reason the catch rolls back every recorded
				// data set.
				OlapManager.getInstance().saveList(new SaveRequest(modelId,
						Long.valueOf(datasetId), bgCellList));
			}
		} catch (Exception e) {
			// All cells read by handleOlapData are restored. The failure is then logged and
			// rethrown as a KDBizException with the same message.
			rollBackOlapData(modelCache,originalData,functionName);
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * roll back olap data
	 */
	public void rollBackOlapData(IModelCacheHelper modelCache, Map<Long, List<IKDCell>> originalDatas, String functionName) {
		long modelId =modelCache.getModelobj().getId();
		try {
			// The cells are written back as they were read, one save per data set.
			for (Map.Entry<Long, List<IKDCell>> entry : originalDatas.entrySet()) {
				Long datasetId = entry.getKey();
				List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
				List<BGCell> bgCellList = entry.getValue().stream().map(kdCell -> AlgoCalcUtils
						.toBGCell(kdCell, modelCache, dimensionList)).collect(Collectors.toList());
				OlapManager.getInstance().saveList(new SaveRequest(modelId,datasetId,bgCellList));
			}
		} catch (Exception e) {
			// If the restore itself fails, functionName is logged and the error is rethrown.
			log.error("offset :"+functionName, originalDatas);
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 检查引用数据成员权限
	 * @param olapData     引用数据
	 * @param permType     权限类型
	 */
	public void checkMemberPermission(IModelCacheHelper modelCacheHelper, List<Map<String, String>> olapData, DimMembPermType permType) {
		// With missing data, cache, or permission type, nothing is checked and the method returns
		// without error.
		if(olapData == null || olapData.isEmpty() || modelCacheHelper == null || permType == null) {
			return;
		}
		// Collects failing dimensions across all data sets on the per-dimension path, so one
		// exception names them all at the end.
		Set<String> noPermDims = new HashSet<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		Map<String, List<Map<String, String>>> groupByDS = olapData.stream().collect(Collectors.groupingBy(d -> d.get(K_DATASETID)));
		for(Map.Entry<String, List<Map<String, String>>> entry : groupByDS.entrySet()) {
			List<Map<String, String>> values = entry.getValue();
			Long datasetId = IDUtils.toLong(entry.getKey());
			Long busmodelid = modelCacheHelper.getBusModelByDataSet(datasetId);
			Map<String, Long> dimensionViews = modelCacheHelper.getViewsByBusModel(busmodelid);
			Set<String> dimensionNums = modelCacheHelper.getDimensionList(datasetId)
					.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			List<PermDimGroup> dimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
			boolean hasDimGroups = dimGroups != null && !dimGroups.isEmpty();
			// With permission dimension groups, each map is checked as one member combination and
			// the first failing map throws at once. Without them, members are checked dimension by
			// dimension.
			if(hasDimGroups) {
				DimMemberPermChecker dimMemberPermChecker = permType == DimMembPermType.WRITE
						? DimMembPermHelper.getWritePermChecker(modelId, datasetId)
						: DimMembPermHelper.getReadPermChecker(modelId, datasetId);
				for(Map<String, String> value : values) {
					Map<String, MemberItem> memberGroup = new HashMap<>(16);
					List<String> memberMsg = new LinkedList<>();
					value.forEach((k,v) -> {
						if(dimensionNums.contains(k)) {
							Member member = modelCacheHelper.getMember(k, dimensionViews.get(k), v);
							// Members not found in the cache are left out of both the checked
							// group and the message.
							if(member != null) {
								memberGroup.put(k, new MemberItem(true, member.getId(), member.getNumber()));
								memberMsg.add(member.getName());
							}
						}
					});
					if(!dimMemberPermChecker.check(memberGroup)) {
						throw new KDBizException(ResManager.loadResFormat("当前用户没有维度组合%1的成员%2权限。", "OffsetEntryService_2", "epm-eb-formplugin", memberMsg, permType.getName()));
					}
				}
			} else {
				Map<String, Set<String>> dimMembers = new HashMap<>(16);
				for(Map<String, String> value : values) {
					value.forEach((k,v) -> {
						if(dimensionNums.contains(k)) { // 只检查模型关联的维度
							Set<String> memNumbers = dimMembers.computeIfAbsent(k, f -> new HashSet<>(16));
							memNumbers.add(v);
						}
					});
				}
				for(Map.Entry<String,Set<String>> entry1 : dimMembers.entrySet()) {
					String dimNumber = entry1.getKey();
					Long viewId = dimensionViews.get(dimNumber);
					Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, busmodelid, viewId, permType, true);
					// A null permission set lets the dimension pass; otherwise every member used
					// in that dimension must be in the set.
					if(permMembNumbers != null && !permMembNumbers.containsAll(entry1.getValue())) {
						noPermDims.add(dimNumber);
					}
				}
			}
		}
		if(!noPermDims.isEmpty()) {
			throw new KDBizException(ResManager.loadResFormat("当前用户没有%1维度的成员%2权限。", "OffsetEntryService_1", "epm-eb-formplugin", noPermDims, permType.getName()));
		}
	}
}
