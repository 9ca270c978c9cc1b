/*
 * Converts the id values on an imported data-model line into ids for the target system.
 * updated2TargetValue sends each line down one of three paths: the special-field handler, the
 * foreign-key columns of secondary tables, or a lookup in the field-type map that names the table
 * whose mapping applies. getTargetValue checks for rubbish data, then the number map, then the
 * primary-key map, and only then creates a new id; along the way, checkIsAlreadySaveData can mark
 * the line skipped and record an error. The maps in DataModelGlobalParam are shared across calls,
 * and a static ThreadLocal caches the target model helper for each thread.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;

/**
 * @description: 根据提供的数据，返回转换后的值
 */
public class DataModelImportGetNewValue {

	/**
	 * Holder idiom: the JVM creates the instance when InnerClass is first loaded, which happens on
	 * the first getInstance call, so creation is lazy and class initialisation makes it
	 * thread-safe.
	 */
	private static class InnerClass {
		private static DataModelImportGetNewValue instance = new DataModelImportGetNewValue();
	}

	public static DataModelImportGetNewValue getInstance() {
		return InnerClass.instance;
	}

	/**
	 * The private constructor leaves getInstance as the only way to obtain the object.
	 */
	private DataModelImportGetNewValue() {
	}

	/**
	 * Filled lazily in checkIsAlreadySaveData and never removed in this class, so a helper set on
	 * a thread stays for later calls on that thread, and those calls skip the toModelID lookup.
	 */
	public static ThreadLocal<IModelCacheHelper> modelCacheHelperThreadLocal = new ThreadLocal<>();

	/**
	 * 返回需要新值
	 * 1、特殊字段，如果获取到新值直接返回，
	 * 2、如果是辅表，直接处理，并返回
	 * 3、否则按字段对应的表获取新值
	 * 
	 * @param languageChildTableMap
	 * @param globlaParams
	 * @param innerParam
	 * @return
	 */
	public Object updated2TargetValue(Map<String, String> languageChildTableMap,
			DataModelGlobalParam globlaParams,
			DataModelInnerParam innerParam) {

		// 1、判断是否是特殊字段
		if (DMSpecialFeildImport.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams)) {
			// When the special-field handler reports true, the line's current value is returned as
			// it stands after that handler ran.
			return innerParam.getCurrentLine().getValue();
		}

		// 2、判断当前是否在处理辅表
		if (!innerParam.getCurrentLine().getMainTableName()
				.equalsIgnoreCase(innerParam.getCurrentLine().getTableName())) {

			// Only fid-type and fbasedataid columns are rewritten there; for any other
			// secondary-table column this returns false and the generic type-map lookup below
			// handles it.
			if (updateSecondTableValue(languageChildTableMap,
					globlaParams, innerParam)) {
				// 只有处理了，才会为true，否则是继续执行的
				return innerParam.getCurrentLine().getValue();
			}
		}

		// 判断表名是否在字段类型映射中
		if (!innerParam.getCurrentLine().getFieldAndTypeMap()
				.containsKey(innerParam.getCurrentLine().getTableName())) {
			// A table with no entry in the field-type map is passed through untranslated.
			return innerParam.getCurrentLine().getValue();
		}

		// 判断字段名称
		if (!innerParam.getCurrentLine().getFieldAndTypeMap()
				.get(innerParam.getCurrentLine().getTableName()).containsKey(innerParam.getCurrentLine().getFieldName())) {
			// A field missing from its table's type map is likewise returned unchanged.
			return innerParam.getCurrentLine().getValue();
		}

		// The map is keyed by table and then field; the looked-up type is the name of the table
		// whose id mapping translates this value.
		String fieldTableName = innerParam.getCurrentLine().getFieldAndTypeMap()
				.get(innerParam.getCurrentLine().getTableName()).
				get(innerParam.getCurrentLine().getFieldName());

		// Looked-up column type is treated as the table whose mapping translates this value. A
		// null value becomes an empty string, as on the secondary-table path.
		return getTargetValue(innerParam.getCurrentLine().getValue() == null ? ""
				: innerParam.getCurrentLine().getValue().toString(),
				fieldTableName, globlaParams, innerParam);
	}

	/**
	 * @description 更新辅表中的数据
	 * 处理辅表的fid字段和fbasedataid字段
	 */
	private boolean updateSecondTableValue(Map<String, String> languageChildTableMap,
			DataModelGlobalParam globlaParams,
			DataModelInnerParam innerParam) {

		// The default key-column name comes from the enum, and languageChildTableMap, keyed by
		// main table name, overrides it when it has an entry.
		String FID = DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
		String childFid = languageChildTableMap.get(innerParam.getCurrentLine().getMainTableName());

		if (childFid != null) {
			FID = childFid;
		}

		// A null value becomes an empty string before translation.
		String value = innerParam.getCurrentLine().getValue() == null ? ""
				: innerParam.getCurrentLine().getValue().toString();
		// 处理fId字段
		if (FID.equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			// 按主表获取新的值
			innerParam.getCurrentLine().setValue(getTargetValue(value,
					innerParam.getCurrentLine().getMainTableName(),
					globlaParams, innerParam));
			// true tells the caller the value has already been replaced.
			return true;
		}
		else if ("fbasedataid".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			// 处理_V表中存在的基础资料 维度的关系表
			if ("t_eb_dimensionrelation_v".equals(innerParam.getCurrentLine().getTableName())) {
				// In the dimension-relation view table, fbasedataid refers to rows of
				// t_eb_dimensionview.
				innerParam.getCurrentLine().setValue(getTargetValue(value, "t_eb_dimensionview",
						globlaParams, innerParam));
			} else {
				// Otherwise the referenced base-data table comes from the main table's type map,
				// keyed by the upper-cased secondary table name; a missing key gives a null table
				// name, which getTableName leaves as null.
				String baseDataTable =
						innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine()
										.getMainTableName())
								.get(innerParam.getCurrentLine().getTableName().toUpperCase());
				innerParam.getCurrentLine().setValue(getTargetValue(value, baseDataTable,
						globlaParams, innerParam));
			}
			// Reached for both fbasedataid branches; any other field returns false below.
			return true;
		}
		return false;
	}

	/**
	 * @description: 获取新的PKID
	 * @title: update2NewPKID
	 * @param: [globlaParams, innerParam]
	 * @return: java.lang.Long
	 */
	public Long update2NewPKID(DataModelGlobalParam globlaParams,
			DataModelInnerParam innerParam) {
		// 辅表直接获取主键id
		if (!innerParam.getCurrentLine().getMainTableName()
				.equalsIgnoreCase(innerParam.getCurrentLine().getTableName())) {
			// Secondary-table rows take their primary key from the special-field handler instead
			// of from the id maps.
			return DMSpecialFeildImport.getInstance().getPkID(innerParam);
		}

		// On a main-table row the value is the old primary key and must be non-null, since
		// toString is called on it.
		return getNewPKID(innerParam.getCurrentLine().getValue().toString(),
				innerParam.getCurrentLine().getTableName(), globlaParams, innerParam);
	}

	/**
	 * @description: 从缓存中获取新的主键id
	 * @title: getNewPKID
	 * @param: [value, tableName, globlaParams, innerParam]
	 * @return: java.lang.Long
	 */
	private Long getNewPKID(String value, String tableName,
			DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {

		// 处理表名称
		tableName = getTableName(tableName);

		// The string id is converted once and reused for both the cache lookup and the threshold
		// test.
		Long valueToid = IDUtils.toLong(value);
		// 从缓存中获取
		Map<Long, Long> entryMap = globlaParams.getNeedUpdatePKIDMap().get(tableName);

		// The map is keyed by lower-cased table name and then by old id, giving the new id.
		if (entryMap != null) {
			Long id = entryMap.get(valueToid);

			if (id != null) {
				return id;
			}
		}

		// Only ids greater than 1 get a freshly generated id; for example "1" gives 1L, compareTo
		// returns 0, and 1 is returned unchanged, as are 0 and negatives.
		if (valueToid.compareTo(1L) > 0) {
			// 缓存中没有，生成新的id
			return DMSpecialFeildImport.getInstance().getNewID(innerParam, value, tableName,
					globlaParams);
		}

		return valueToid;
	}

	/**
	 * @description 处理表名称
	 */
	private String getTableName(String tableName) {
		// Lower-casing makes keys match the map entries whatever case the caller used; null passes
		// through.
		return tableName == null ? tableName : tableName.toLowerCase();
	}

	/**
	 * @description 从缓存中获取新的的id
	 * 判断数据垃圾数据中的对应关系
	 */
	public Long getTargetValue(String value, String tableName,
			DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		// 处理表名称
		tableName = getTableName(tableName);

		// 看看是不是垃圾数据
		if (DataModelImportUtil.isRubishData(tableName, IDUtils.toLong(value), globlaParams)) {
			// 将垃圾数据记录下来
			return DMDataCheckFile.getInstance().logValiadData(IDUtils.toLong(value), tableName,
					innerParam.getCurrentLine().getTableName(), innerParam.getCurrentLine()
							.getFieldName(),
					innerParam, globlaParams, false);
		}

		// 从缓存中获取
		Map<Long, Long> entryMap = globlaParams.getNeedUpdateNumberMap().get(tableName);

		// 校验该维度成员是否已经被数据引用，被引用的话，跳过当前行
		checkIsAlreadySaveData(IDUtils.toLong(value), tableName, globlaParams, innerParam);

		// The used-member check above runs even when a mapping exists, so a line can be marked
		// skipped and still receive its mapped id here.
		if (entryMap != null) {
			Long mappedId = entryMap.get(IDUtils.toLong(value));
			if (mappedId != null) {
				return mappedId;
			}
		}

		// With no number mapping, this falls back to the primary-key map and then to new-id
		// generation.
		return getNewPKID(value, tableName, globlaParams, innerParam);
	}

	private void
			checkIsAlreadySaveData(Long value, String tableName, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
		// Without a table name there is nothing to look up in the used-member map.
		if (StringUtils.isEmpty(tableName)) {
			return;
		}

		// 判断导入类型
		if (!"3".equals(innerParam.getImportParam().getImportType())) {

			// 从 globlaParams 获取值
			ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> areadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();

			// No used-member data has been collected, so no member can conflict.
			if (areadyUsed == null || areadyUsed.size() == 0) {
				return;
			}

			// An id of 0 is treated as no reference and never checked.
			if (value == null || "0".equals(value.toString())) {
				return;
			}

			Set<Long> areadyUsedSet = areadyUsed.get(tableName);

			// Only members recorded as already used for this table raise a conflict.
			if (areadyUsedSet == null || !areadyUsedSet.contains(value)) {
				return;
			}

			// 获取目标体系的模型缓存
			IModelCacheHelper modelCacheHelper = modelCacheHelperThreadLocal.get();
			Long modelId = innerParam.getImportParam().getToModelID();
			// The first conflict on a thread loads the target model cache and stores it for reuse.
			if (modelCacheHelper == null) {
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				modelCacheHelperThreadLocal.set(modelCacheHelper);
			}

			// 找到对应的维度
			String dimen = SysDimensionEnum.getEnumByMemberTreeTable(tableName) == null ?
					tableName : SysDimensionEnum.getEnumByMemberTreeTable(tableName);

			// 判断是否是自定义的维度
			if (tableName.equalsIgnoreCase("t_eb_structofdefined")) {
				// For custom-dimension members the stored string has the form member!dimensionId;
				// the part after "!" is the dimension id, which the t_eb_dimension map then turns
				// into the dimension number.
				dimen = globlaParams.getJsonDimNumberMap().get(tableName).get(value).split("!")[1];

				dimen = globlaParams.getNumberJsonMap().get("t_eb_dimension")
						.get(IDUtils.toLong(dimen));
			}

			// For other tables the whole stored string is the member number.
			String memberStr = globlaParams.getJsonDimNumberMap().get(tableName).get(value);
			// 自定义维度成员编码取“!”前的部分
			if (tableName.equalsIgnoreCase("t_eb_structofdefined")) {
				memberStr = globlaParams.getJsonDimNumberMap().get(tableName).get(value)
						.split("!")[0];
			}

			Dimension dimension = modelCacheHelper.getDimension(dimen);

			// Whether the member is found in the target dimension decides which message wording is
			// used.
			Member member = dimension.getMember(null, memberStr);
			String tipMsg;
			if (member != null) {
				tipMsg =
						ResManager.loadResFormat(
								"JSON文件中的维度“%1”非明细成员“%2”在目标体系中为明细成员，并且已保存数据。",
								"DataModelImportGetNewValue_0",
								"epm-eb-formplugin",
								dimen,
								member.getNumber());

			} else {
				tipMsg = ResManager.loadResFormat(
						"JSON文件中的维度“%1”成员“%2”或其上级维度成员在目标体系中为明细成员，并且已保存数据。",
						"DataModelImportGetNewValue_1",
						"epm-eb-formplugin",
						dimen,
						memberStr);
			}

			// 如果存在主表number，需要将此信息提示给用户
			if (!DataModelConfig.membertable.contains(innerParam.getCurrentLine().getMainTableName())) {
				// When the main table is not a member table, the message is rebuilt with the
				// main-table number prefixed, replacing either earlier wording.
				String mainTipMsg = DMDataCheckFile.getInstance().getMainTableNumber(innerParam, globlaParams);

				tipMsg = String.format(ResManager.loadKDString("%1$s的维度“%2$s”成员“%3$s”或其上级维度成员在目标体系中为明细成员并且已经保存了数据。",
						"DataModelImportGetNewValue_3",
						"epm-eb-formplugin"),
						mainTipMsg,
						dimen,
						memberStr
				);
			}

			// 加入到错误结果中
			if (innerParam.getResult().getTipInfosMust().add(tipMsg)) {

				// add returns false for a message already recorded, so each distinct message is
				// filed only once, grouped by main table and then member number.
				Map<String, Map<String, List<Object>>> tipInfoMap =
						innerParam.getResult().getTipInfoMap();
				Map<String, List<Object>> stringListMap =
						tipInfoMap.computeIfAbsent(
								innerParam.getCurrentLine().getMainTableName(), t -> new LinkedHashMap<>(16));

				String memberNumber = null;
				if (member != null) {
					memberNumber = member.getNumber();
				} else {
					memberNumber = memberStr;
				}
				// The group key is the target member's number when it was found, otherwise the
				// number taken from the JSON file.
				List<Object> objects = stringListMap.computeIfAbsent(memberNumber, t -> new ArrayList<>(16));

				objects.add(tipMsg);

			}

			// 跳过当前行
			innerParam.getCurrentLine().setSkip(true);

			// 设置错误记录
			innerParam.getResult().setHasErrorData(true);

		}
	}
}
