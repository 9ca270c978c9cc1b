/*
 * Supplies the rows and columns of a report that lists the dimension-member permissions of
 * selected users or user groups in a model. getColumns trims the report's columns by comparing
 * each caption with the localized strings held in the fields. query reads the custom parameters
 * and the filter, then builds dimension groups, member filters and a map of users to their related
 * groups. It passes each user to PermQueryReportUtil.getPermRecord to collect rows as maps,
 * reorders dimension-group rows, and turns the maps into Object arrays for an Algo DataSet.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserPermQueryPojo;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.utils.PermQueryReportUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户权限列表数据源.
 * kd.epm.eb.formplugin.perm.UserPermListDataPlugin
 *
 */

public class UserPermListDataPlugin extends AbstractReportListDataPlugin {

	/**
	 * Algo 数据集 key
	 */
	private final String algoKey = this.getClass().getName();

	/**
	 * Columns are matched by comparing each column caption's locale value with these strings, so a
	 * caption must match its resource text exactly or the column is never filtered out.
	 */
	private final String BIZ_MODEL = ResManager.loadKDString("业务模型", "UserPermListDataPlugin_1", "epm-eb-formplugin",new Object[0]);
	private final String DIM_GROUP = ResManager.loadKDString("维度组合", "UserPermListDataPlugin_2", "epm-eb-formplugin", new Object[0]);
	private final String GROUP_MEMBER_NUMBER = ResManager.loadKDString("维度组合成员编码", "UserPermListDataPlugin_3", "epm-eb-formplugin", new Object[0]);
	private final String GROUP_MEMBER_NAME = ResManager.loadKDString("维度组合成员名称", "UserPermListDataPlugin_4", "epm-eb-formplugin", new Object[0]);
	private final String DIMENSION = ResManager.loadKDString("维度", "UserPermListDataPlugin_5", "epm-eb-formplugin", new Object[0]);
	private final String DIM_MEMBER_NUMBER = ResManager.loadKDString("维度成员编码", "UserPermListDataPlugin_6", "epm-eb-formplugin", new Object[0]);
	private final String DIM_MEMBER_NAME = ResManager.loadKDString("维度成员名称", "UserPermListDataPlugin_7", "epm-eb-formplugin", new Object[0]);
	private final String DIM_VIEW_NUMBER = ResManager.loadKDString("维度视图编码", "UserPermListDataPlugin_8", "epm-eb-formplugin", new Object[0]);
	private final String DIM_VIEW_NAME = ResManager.loadKDString("维度视图名称", "UserPermListDataPlugin_9", "epm-eb-formplugin", new Object[0]);
	private final String GROUP_VIEW_NUMBER = ResManager.loadKDString("维度组合视图编码", "UserPermListDataPlugin_10", "epm-eb-formplugin", new Object[0]);
	private final String GROUP_VIEW_NAME = ResManager.loadKDString("维度组合视图名称", "UserPermListDataPlugin_11", "epm-eb-formplugin", new Object[0]);


	/**
	 * Runs two passes. The first keeps columns by form type and selection: "manage" drops the
	 * business-model and every dimension-group column; no dimension group drops the group columns;
	 * a group with no dimension drops the single-dimension columns; otherwise all columns stay.
	 * The second pass then removes columns by model kind.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		ReportQueryParam queryParam = this.getQueryParam();
		Map<String, Object> param = queryParam.getCustomParam();
		// Defaults stand when the custom parameters are null; StringUtils.equals below also
		// accepts a null formType.
		String formType = "";
		String dimGroup = "";
		String dimension = "";
		Long modelId = 0L;
		if (param != null) {
			formType = (String) param.get("formType");
			// A null parameter becomes "", so the isEmpty checks below read it as "nothing
			// selected".
			dimGroup = String.valueOf(param.get("selectdimgroup") == null ? "" : String.valueOf(param.get("selectdimgroup")));
			dimension = String.valueOf(param.get("selectdimension") == null ? "" : String.valueOf(param.get("selectdimension")));
			modelId = IDUtils.toLong(param.get("modelId"));
		}
		boolean ebOrBgModel = ModelUtil.isEbOrBgModel(modelId);
		//编报模型：去除业务模型
		boolean isEbModel = AdjustUtil.isEBModel(modelId);
		List<AbstractReportColumn> columnList = new ArrayList<>(10);
		if (StringUtils.equals("manage",formType)) {
			//管理（限制成员除外）
			for (AbstractReportColumn abstractReportColumn : columns) {
				LocaleString caption = abstractReportColumn.getCaption();
				String localeValue = caption.getLocaleValue();
				if(!BIZ_MODEL.equals(localeValue)
						&& !DIM_GROUP.equals(localeValue)
						&& !GROUP_MEMBER_NUMBER.equals(localeValue)
						&& !GROUP_MEMBER_NAME.equals(localeValue)
						&& !GROUP_VIEW_NUMBER.equals(localeValue)
						&& !GROUP_VIEW_NAME.equals(localeValue)) {
					columnList.add(abstractReportColumn);
				}
			}
		} else if (StringUtils.isEmpty(dimGroup)) {
			//限制成员-维度
			for (AbstractReportColumn abstractReportColumn : columns) {
				LocaleString caption = abstractReportColumn.getCaption();
				String localeValue = caption.getLocaleValue();
				if(!DIM_GROUP.equals(localeValue)
						&& !GROUP_MEMBER_NUMBER.equals(localeValue)
						&& !GROUP_MEMBER_NAME.equals(localeValue)
						&& !GROUP_VIEW_NUMBER.equals(localeValue)
						&& !GROUP_VIEW_NAME.equals(localeValue)) {
					columnList.add(abstractReportColumn);
				}
			}
		} else if (StringUtils.isEmpty(dimension)) {
			//限制成员-维度组合
			for (AbstractReportColumn abstractReportColumn : columns) {
				LocaleString caption = abstractReportColumn.getCaption();
				String localeValue = caption.getLocaleValue();
				if (!DIMENSION.equals(localeValue)
						&& !DIM_MEMBER_NUMBER.equals(localeValue)
						&& !DIM_MEMBER_NAME.equals(localeValue)
						&& !DIM_VIEW_NUMBER.equals(localeValue)
						&& !DIM_VIEW_NAME.equals(localeValue)) {
					columnList.add(abstractReportColumn);
				}
			}
		} else {
			columnList.addAll(columns) ;
		}

		// Second pass over the already reduced list, removing through the iterator so the list can
		// be changed while looping.
		Iterator<AbstractReportColumn> iterator = columnList.iterator();
		while (iterator.hasNext()) {
			AbstractReportColumn next = iterator.next();
			LocaleString caption = next.getCaption();
			String localeValue = caption.getLocaleValue();
			if (isEbModel) {
				if (BIZ_MODEL.equals(localeValue)
						|| DIM_VIEW_NUMBER.equals(localeValue)
						|| DIM_VIEW_NAME.equals(localeValue)
						|| GROUP_VIEW_NUMBER.equals(localeValue)
						|| GROUP_VIEW_NAME.equals(localeValue)) {
					iterator.remove();
					// The continue stops a second iterator.remove() on the same element, which
					// would throw IllegalStateException when a column is both an EB-model and an
					// EB-or-BG-model match.
					continue;
				}
			}
			if (ebOrBgModel) {
				if (BIZ_MODEL.equals(localeValue)) {
					iterator.remove();
				}
			}
		}
		return columnList;
	}

	/**
	 * Collects permission rows for every selected user or group and returns them as a DataSet
	 * whose layout is built by PermQueryReportUtil.getRowMeta.
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		Map<String, Object> param = queryParam.getCustomParam();
		String formType = "";
		String userType = ""; //1 人员，2 用户组
		String selectmember = ""; //选择维度成员
		String selectgroupmemb = ""; //选择维度组合成员
		Long viewId = 0L;
		Map<String, Set<Long>> selectGroupMemberIdMap = null;
		Map<String, Set<Long>> selectMemberIdMap = null;
		if (param != null) {
			// String.valueOf turns a missing entry into the text "null", so a missing formType or
			// userType matches none of the cases below.
			formType = String.valueOf(param.get("formType"));
			userType = String.valueOf(param.get("userType")); //1 人员，2 用户组
			selectmember = String.valueOf(param.get("selectMember") == null ? "" : String.valueOf(param.get("selectMember"))); //选择维度成员
			selectgroupmemb = String.valueOf(param.get("selectGroupMemb") == null ? "" : String.valueOf(param.get("selectGroupMemb"))); //选择维度组合成员
			// Both ID maps arrive Base64-serialized and are deserialized here with an unchecked
			// cast to a map of keys to member ID sets.
			selectGroupMemberIdMap = param.get("selectGroupMemberIdMap") == null ? null
					: (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(String.valueOf(param.get("selectGroupMemberIdMap")));
			selectMemberIdMap = param.get("selectMemberIdMap") == null ? null
					: (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(String.valueOf(param.get("selectMemberIdMap")));
			// viewId stays null when absent; it is boxed, so the null is passed through to the
			// query pojo.
			viewId = param.get("viewId") == null ? null : IDUtils.toLong(param.get("viewId"));
		}

		FilterInfo filterInfo = queryParam.getFilter();

		DynamicObjectCollection selectuser = filterInfo.getDynamicObjectCollection("selectuser");
		DynamicObjectCollection selectusergroup = filterInfo.getDynamicObjectCollection("selectusergroup");
		DynamicObject selectmodel = filterInfo.getDynamicObject("selectmodel");
		DynamicObject selectbizModel = filterInfo.getDynamicObject("selectbizctrlmodel");
		// The model filter is read without a null check, so the query expects a model to be
		// selected.
		long modelId = selectmodel.getLong("id");
		String modelName = selectmodel.getString("name");
		// The business model is optional; without it the ID is 0 and the name is empty.
		long bizModelId = selectbizModel == null ? 0L : selectbizModel.getLong("id");
		String bizModelName = selectbizModel == null ? "" : selectbizModel.getString("name");

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		String selectPermItem = filterInfo.getString("selectpermitem");
		String selectdimension = filterInfo.getString("selectdimension");
		String selectdimgroup = filterInfo.getString("selectdimgroup");
		boolean needBuildDimGroup = false;
		boolean needBuildDimension = false;

		List<List<String>> dimGroups = new ArrayList<>(10);
		// In manage mode the permission item and group member selection are cleared.
		// needBuildDimGroup can still become true below if a dimension group is selected.
		if (StringUtils.equals("manage",formType)) {
			//管理的时候,没有权限项，成员权限等
			selectPermItem = "";
			selectgroupmemb = "";
			needBuildDimGroup = false;
		}
		// Each comma-separated dimension becomes a one-element group, e.g. "A,B" gives [[A],[B]].
		if (StringUtils.isNotEmpty(selectdimension)) {
			needBuildDimension = true;
			String[] singleDim = selectdimension.split(",");
			for (String dim : singleDim) {
				if (StringUtils.isNotEmpty(dim)) {
					dimGroups.add(Collections.singletonList(dim));
				}
			}
		}
		// Groups are separated by commas and their dimensions by '#', e.g. "A#B,C#D" gives
		// [[A,B],[C,D]].
		if (StringUtils.isNotEmpty(selectdimgroup)) {
			needBuildDimGroup = true;
			String[] split = selectdimgroup.split(",");
			for (String s : split) {
				if (StringUtils.isNotEmpty(s)) {
					dimGroups.add(Arrays.asList(s.split("#")));
				}
			}
		}
		//维度成员限制数据 [key:维度短编码串, value:成员ID]
		Map<String, Map<String, Set<Long>>> memberFilters = null;

		Map<String, Set<String>> singleMemberMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(selectmember)) {
			// Commas are stripped to get one dimension number, e.g. "Entity," becomes "Entity";
			// two selected dimensions would be joined into one string.
			String number = selectdimension.replace(",", "");
			Set<String> memberQuery = PermQueryReportUtil.getMemberQuery(selectmember);
			singleMemberMap.put(number, memberQuery);
			String dimShortNumsStr = DimMembPermUtil
					.getDimShortNumsStr(modelCache, Collections.singletonList(number), false);

			if (selectMemberIdMap != null) {
				// memberFilters is keyed by the dimension short-number string from
				// DimMembPermUtil, and each value is the deserialized member ID map.
				memberFilters = Maps.newHashMapWithExpectedSize(1024);
				memberFilters.put(dimShortNumsStr, selectMemberIdMap);
			}
		}
		//维度组合成员限制数据
		Map<String, Set<String>> groupMemberMap = new HashMap<>(16);
		if (StringUtils.isNotEmpty(selectgroupmemb)) {
			// Commas are stripped, then the text is split on '#', e.g. "A#B," gives ["A","B"],
			// which then yields the group's short-number key.
			String replace = selectdimgroup.replace(",", "");
			String[] split = replace.split("#");
			String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCache, Arrays.asList(split), false);
			if (selectGroupMemberIdMap != null) {
				if (memberFilters == null) {
					memberFilters = Maps.newHashMapWithExpectedSize(1024);
				}
				memberFilters.put(dimShortNumsStr, selectGroupMemberIdMap);
			}

			Set<String> memberQuery = PermQueryReportUtil.getMemberQuery(selectgroupmemb);
			// Group member queries are keyed by the short-number string, whereas singleMemberMap
			// above is keyed by the plain dimension number.
			groupMemberMap.put(dimShortNumsStr, memberQuery);
		}
		// An empty permission item, as in manage mode, is passed to the util as is.
		List<DimMembPermType> permTypes = PermQueryReportUtil.getDimMembPermTypeList(selectPermItem);

		Algo algo = Algo.create(algoKey);
		// Each row array is built from its map's iteration order, so the maps filled by
		// getPermRecord must list values in the same order as the fields of this row meta.
		RowMeta rowMeta = PermQueryReportUtil.getRowMeta(modelId, formType, needBuildDimension, needBuildDimGroup);

		// Maps each selected user or group to the related user groups returned by UserUtils, so
		// permissions granted through a group can be included.
		Map<UserInfo, List<UserInfo>> userMap = new HashMap<>(16);

		// userType "1" reads the user filter and "2" the user-group filter; any other value leaves
		// userMap empty and the DataSet has no rows.
		if (StringUtils.equals("1",userType)) {
			//人员
			for (DynamicObject selectUser : selectuser) {
				long id = selectUser.getLong("id");
				String number = selectUser.getString("number");
				String name = selectUser.getString("name");
				UserInfo userInfo = new UserInfo(id, number, name, false);
				List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
				userMap.put(userInfo, allRefUserGroupInfo);
			}
		} else if (StringUtils.equals("2",userType)) {
			//用户组
			for (DynamicObject selectUser : selectusergroup) {
				long id = selectUser.getLong("id");
				String number = selectUser.getString("number");
				String name = selectUser.getString("name");
				UserInfo userInfo = new UserInfo(id, number, name, true);
				List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
				userMap.put(userInfo, allRefUserGroupInfo);
			}
		}

		// getPermRecord can sort rows into these "single" and "group" buckets; both start empty so
		// get() below never returns null.
		Map<String, List<Map<String, String>>> permMap = new HashMap<>(16);
		permMap.put("single", Lists.newArrayList());
		permMap.put("group", Lists.newArrayList());

		List<Map<String, String>> list = new ArrayList<>(10);
		// Keys join member numbers with '#', the same format as each selectdimgroup entry, so a
		// group's name can be found from its number string.
		List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
		Map<String, String> dimGroupNameMap = new HashMap<>(permControlDimGroup.size());
		permControlDimGroup.forEach(permDimGroup -> {
			String numStr = permDimGroup.getDimGroup()
					.stream()
					.map(BasedataPojo::getNumber)
					.collect(Collectors.joining("#"));
			dimGroupNameMap.put(numStr,permDimGroup.getName());
		});
		// The same filters and flags go into every user's pojo; only the user and its related
		// groups change. Rows are appended to the shared list and permMap.
		for (Map.Entry<UserInfo, List<UserInfo>> userInfoListEntry : userMap.entrySet()) {
			UserPermQueryPojo userPermQueryPojo = new UserPermQueryPojo(modelId, bizModelId, userInfoListEntry
					.getKey(), dimGroups, userInfoListEntry.getValue(), permTypes);
			userPermQueryPojo.setMemberNumberMap(singleMemberMap);
			userPermQueryPojo.setGroupMemberNumberMap(groupMemberMap);
			userPermQueryPojo.setFormType(formType);
			userPermQueryPojo.setNeedBuildGroupColumn(needBuildDimGroup);
			userPermQueryPojo.setNeedBuildDimension(needBuildDimension);
			userPermQueryPojo.setModelName(modelName);
			userPermQueryPojo.setBizModelName(bizModelName);
			userPermQueryPojo.setViewId(viewId);
			PermQueryReportUtil.getPermRecord(userPermQueryPojo, list, dimGroupNameMap, permMap, memberFilters);
		}
		List<Map<String, String>> group = permMap.get("group");
		// With no group rows the list built by getPermRecord is returned unchanged.
		if (CollectionUtils.isEmpty(group)) {
			Iterator<Object[]> iterator = transMapToArray(list).iterator();
			return algo.createDataSet(iterator, rowMeta);
		}
		List<Map<String, String>> single = permMap.get("single");
		// Otherwise the output is rebuilt: all single-dimension rows first, then the group rows.
		list.clear();
		list.addAll(single);
		// The outer HashMap keeps no order of groupdim values, while each inner TreeMap sorts rows
		// by groupnumber within a group dimension.
		Map<String, Map<String, List<Map<String, String>>>> dimensionPermMap = new HashMap<>(16);
		for (Map<String, String> map : group) {
			String groupNumber = map.get("groupnumber");
			String groupDim = map.get("groupdim");
			// Group rows missing groupnumber or groupdim are left out of the rebuilt list.
			if (StringUtils.isNotEmpty(groupNumber) && StringUtils.isNotEmpty(groupDim)) {
				Map<String, List<Map<String, String>>> stringListMap = dimensionPermMap
						.computeIfAbsent(groupDim, v -> new TreeMap());
				List<Map<String, String>> maps = stringListMap.computeIfAbsent(groupNumber, v -> new ArrayList(10));
				maps.add(map);
			}
		}
		for (Map<String, List<Map<String, String>>> value : dimensionPermMap.values()) {
			for (List<Map<String, String>> objects : value.values()) {
				list.addAll(objects);
			}
		}
		Iterator<Object[]> iterator = transMapToArray(list).iterator();
		return algo.createDataSet(iterator, rowMeta);
	}

	/**
	 * Keeps only the values of each map in its iteration order and drops the keys; the array
	 * length equals the map size, so maps with fewer entries give shorter rows.
	 */
	private List<Object[]> transMapToArray(List<Map<String, String>> list) {
		List<Object[]> dataList = new ArrayList<>(list.size());
		for (Map<String, String> map : list) {
			Object[] objects = new Object[map.size()];
			int index = 0;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				objects[index] = entry.getValue();
				index++;
			}
			dataList.add(objects);
		}
		return dataList;
	}
}
