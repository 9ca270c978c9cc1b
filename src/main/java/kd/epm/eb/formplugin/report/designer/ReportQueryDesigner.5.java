package kd.epm.eb.formplugin.report.designer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage,
		IReportQueryDesigner , BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {

	private IModelCacheHelper modelCacheHelper;


	/**
	 * Gives the fixed default member number for the listed system dimensions, and null for any
	 * other dimension.
	 */
	private String getDefaultDimMember(String dimNumber) {
		String defaltDimMember = null;
		if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
			defaltDimMember = "NoScenario";
		} else if (dimNumber.equals(SysDimensionEnum.Process.getNumber())) {
			defaltDimMember = "IRpt";
		} else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
			defaltDimMember = "EntityInput";
		} else if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
			defaltDimMember = "Budget";
		} else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
			defaltDimMember = "CNone";
		} else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {
			defaltDimMember = "ICNone";
		} else if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
			defaltDimMember = "CurrentPeriod";
		}
		return defaltDimMember;
	}

	/**
	 * Returns true when a permission error was shown and the caller should stop. Returns false
	 * when all partitions were filled.
	 */
	private boolean fillDimInfo(IPartitionSetting partitionSetting, String panel, List<Map<String, String>> dimtypeMap,
								Map<String, String> metricDim, Map<Long, List<PropertyObj>> dimPropertys,
								Long modelId, Long bizModelId, boolean isCheck) {

		List<RowColPartition> rowColPartition = new ArrayList<>(10);

		// Only "rowdimpanel1" fills row partitions. Any other panel name fills column partitions.
		if (panel.equals("rowdimpanel1")) {
			partitionSetting.setRowPartition(rowColPartition);
		} else {
			partitionSetting.setColPartition(rowColPartition);
		}
		List<String> tabKeys = getRowColPartTabKeys(panel.equals("rowdimpanel1"));
		// One partition is built per tab, and each partition repeats every non-metric dimension.
		for (String tabKey : tabKeys) {
			RowColPartition p = new RowColPartition();
			rowColPartition.add(p);
			List<IRowColDimensionEntry> pe = new ArrayList<>(16);
			p.setRowColDimensionEntries(pe);
			for (Map<String, String> dimtype : dimtypeMap) {
				String key = dimtype.get("sign");
				// Metric rows and columns are built from the metric cache further below, not as a
				// dimension entry.
				if (key.equals("ebf7_metric_row") || key.equals("ebf7_metric_col")) {// 指标特殊处理
					continue;
				}
				IRowColDimensionEntry rcde = new DefaultRowColDimensionEntry();
				pe.add(rcde);
				String number = dimtype.get("number");
				DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(dimtype.get("id") + ""),
						dimtype.get("name"), number, Integer.valueOf(dimtype.get("seq")));
				rcde.setDimension(dimEntity);
				List<IDimensionMember> members = new ArrayList<>(16);
				rcde.setMembers(members);
				String curPartF7Key = getCurPartF7Key(key, tabKey);
				long dimViewId = getDimViewId(curPartF7Key, number, getDataSetId());
				// A dimension with no cached selection for this tab keeps an empty member list.
				if (getCache(curPartF7Key) != null && StringUtils.isNotEmpty(getCache(curPartF7Key))) {// 有已选成员时才填充维度成员
					List<Map<String, Object>> dimMaps = (List<Map<String, Object>>) SerializationUtils
							.fromJsonString(getCache(curPartF7Key), List.class);
					List<Long> memIds = new ArrayList<>(10);
					String memModel = dimtype.get("entity") + "";
					boolean isMemberProp = SysDimensionEnum.Entity.getNumber().equals(number)
							|| !SysDimensionEnum.include(number, false);
					Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(number, modelId, bizModelId, dimViewId, DimMembPermType.READ, true);
					Map<Long, List<PropertyObj>> memEntitys =
							DimensionPropertyServiceHelper.getInstance().queryMembersCustomProperties(memIds, memModel);
					// Entity and custom dimensions may hold property entries as well as members,
					// so each entry is checked on its own. System dimensions other than Entity
					// hold members only.
					if (isMemberProp) {// 实体维度和自定义维度：区分成员与属性，并按权限校验
						StringBuilder errorMsg = new StringBuilder();
						MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
						for (Map<String, Object> map : dimMaps) {
							String type = map.get("type") + "";
							long id = IDUtils.toLong(map.get("id"));
							String name = map.get("name") + "";
							String dimNumber = map.get("number") + "";
							boolean valid = true;
							// A missing type is treated as a plain member.
							if (StringUtils.isEmpty(type)) {
								type = RangeF7PropertyCataEnum.Member.getIndex();
							}
							DefaultDimMember dimMember ;
							if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
								// A member the user cannot read is skipped and its name is
								// collected for the message. This happens only when checking is on
								// and a permission set exists.
								if (isCheck && permMemIds != null && !permMemIds.contains(id)) {
									errorMsg.append(name).append("、");
									continue;
								}
								memIds.add(id);
								dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							} else {
								Long propId = IDUtils.toLong(map.get("id"));
								// Property entries expand to the members that carry that property
								// value in the current dimension view. Any other non-member type
								// is kept as it stands, without expansion or permission check.
								if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
									List<Member> propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propId);
									if (CollectionUtils.isEmpty(propertyMemberSort)) {
										// 按ID查不到成员时，按属性编码和属性值编码再查一次
										CustomProperty property = memberPropCache.getProperty(propId);
										// The fallback lookup runs only when the property itself
										// is still known by id.
										if (property != null) {
											CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(number, property.getNumber(), dimNumber);
											propertyMemberSort = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), dimViewId, propertyValue.getId());
										}
									}
									if (CollectionUtils.isNotEmpty(propertyMemberSort)){
										if (permMemIds != null){
											// Members outside the read permission are dropped from
											// the expanded list. If none remain, the property is
											// reported and is not counted as a valid selection.
											propertyMemberSort.removeIf(member -> !permMemIds.contains(member.getId()));
											if (CollectionUtils.isEmpty(propertyMemberSort)){
												errorMsg.append(name).append("、");
												valid = false;
											}
										}
									} else {
										errorMsg.append(name).append("、");
										valid = false;
									}
								}
								dimMember = new DefaultDimMember(propId, map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							}
							dimMember.setType(type);
							TemplateModelHelper.setMemProperty(dimMember, memEntitys , rcde.getDimension().getPropertyEntries());
							members.add(dimMember);
							// An invalid property entry is still added to the members, but its id
							// is not counted. This lets the empty check below see when nothing
							// readable was selected.
							if (valid){
								memIds.add(id);
							}

						}
						// When nothing readable is left for this dimension, the error is shown and
						// the fill stops, even if isCheck is false.
						if (memIds.isEmpty()) {
							getView().showErrorNotification(ResManager.loadResFormat("当前用户没有（%1）维度的成员读取权限。", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get("name")));
							return true;
						}
					} else {
						memIds = dimMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
						// On system dimensions one unreadable member rejects the whole selection,
						// instead of being filtered out.
						if (permMemIds != null && !permMemIds.containsAll(memIds) && isCheck) {
							getView().showErrorNotification(ResManager.loadResFormat("当前用户没有（%1）维度的成员读取权限。", "ReportQueryDesigner_10", "epm-eb-formplugin", dimtype.get("name")));
							return true;
						}
						for (Map<String, Object> map : dimMaps) {
							DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id") + ""), map.get("name") + "", map.get("number") + "", Integer.parseInt(map.get("scope") + ""));
							TemplateModelHelper.setMemProperty(dimMember, memEntitys , rcde.getDimension().getPropertyEntries());
							members.add(dimMember);
						}
					}
				}

				// 处理指标
				Boolean isMetricInRow = getMetricPosition();
				// Metric members go only into the panel that holds the metric F7: the row panel
				// when it is in the row, the column panel otherwise. Nothing is added when no
				// metric position is known.
				if (isMetricInRow == null
						|| (isMetricInRow && !panel.equalsIgnoreCase("rowdimpanel1"))
						|| (!isMetricInRow && !panel.equalsIgnoreCase("coldimpanel1"))) {
					continue;
				}

				List<IMetricDimMmeber> metricmembers = new ArrayList<>(16);
				p.setMetricDimMmebers(metricmembers);
				// The metric cache key is the metric sign joined to the tab key with "_", so each
				// partition tab keeps its own metric selection.
				String cacheValue = getCache(metricDim.get("sign") + "_" + tabKey);
				if (cacheValue == null){
					continue;
				}
				List<Map<String, Object>> metricMaps = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(cacheValue, List.class);
				List<Long> memIds = metricMaps.stream().map(mem -> IDUtils.toLong(mem.get("id"))).collect(Collectors.toList());
				// A null permission set means no member-level restriction applies, so every
				// selected metric passes.
				Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds("Metric", modelId, bizModelId, null, true);
				// Returning true stops the whole fill on the first metric without read permission,
				// and only when isCheck is set.
				if (permMemIds != null && !permMemIds.containsAll(memIds)  && isCheck) {
					getView().showTipNotification(ResManager.loadResFormat("当前用户没有%1维度的成员读取权限。", "ReportQueryDesigner_11", "epm-eb-formplugin", SysDimensionEnum.Metric.getChineseName()));
					return true;
				}
				for (Map<String, Object> map : metricMaps) {
					IMetricDimMmeber metricmem = new DefaultMetricDimMmeber();
					metricmem.setId(Long.valueOf(map.get("id") + ""));
					metricmem.setNumber(map.get("number") + "");
					metricmem.setName(map.get("name") + "");
					// A metric with no stored decimal count gets two decimal places.
					String decimalnum = map.get("decimalnum") == null ? "2" : (map.get("decimalnum") + "");
					metricmem.setDecimalnum(decimalnum);
					metricmem.setShowNumber(map.get("showNumber") + "");
					metricmembers.add(metricmem);
				}
			}
		}
		return false;
	}

	private Boolean getMetricPosition() {
		Map<String, Map<String, String>> pointEntry = getPointEntry();
		// Gives null when no point entry exists or neither metric F7 is in it, true for the row F7
		// and false for the column F7. The row F7 wins if both are present.
		if (pointEntry.isEmpty()) {
			return null;
		}
		Set<String> f7Keys = pointEntry.keySet();
		if (f7Keys.contains("ebf7_metric_row")) {
			return true;
		} else if (f7Keys.contains("ebf7_metric_col")) {
			return false;
		} else {
			return null;
		}
	}

 	/**
	 * 设置维度视图id
	 */
	private void setDimensionViews(ITemplateModel templateModel, String memberTree, String sign, Long viewId) {
		if (templateModel == null || sign == null) {
			return;
		}
		// View ids are kept only for entity, custom, change-type and internal-company member
		// trees. Other dimensions never get a view entry.
		if (("epm_entitymembertree".equals(memberTree) //公司
				|| "epm_userdefinedmembertree".equals(memberTree) //自定义维度
				|| "epm_changetypemembertree".equals(memberTree) //变动类型
				|| "epm_icmembertree".equals(memberTree) // 内部公司
		)) {
			// An empty view id removes the earlier mapping, so a cleared view does not linger in
			// the template.
			if (IDUtils.isNotEmptyLong(viewId)) {
				templateModel.getDimemsionViews().put(sign, viewId);
			} else {
				templateModel.getDimemsionViews().remove(sign);
			}
		}
	}

	/**
	 * 视图提示消息
	 */
	private void showViewMsg(String msg, Boolean isShow) {
		// A null isShow throws when it is unboxed.
		if (isShow) {
			getView().showTipNotification(msg);
		}
	}

	/**
	 * With a report record the template takes its stored identity and model. Without one it gets a
	 * timestamp identity under the current model. Both cases are dynamic templates bound to the
	 * dataset's business model.
	 */
	private ITemplateModel newTemplateModel(Long dataSetId, DynamicObject rptDy) {

		ITemplateModel model = new DefaultTemplateModel();
		BgTemplate templateBaseInfo = new BgTemplate();
		long modelId ;
		if (rptDy != null) {
			templateBaseInfo.setId(rptDy.getLong("id"));
			templateBaseInfo.setName(rptDy.getString("name"));
			templateBaseInfo.setNumber(rptDy.getString("number"));
			templateBaseInfo.setDataunit(rptDy.getString("dataunit"));

			modelId = rptDy.getLong("model_id");
			templateBaseInfo.setModelID(modelId);
			templateBaseInfo.setCatalog(rptDy.getLong("reportCatalog_id"));
			templateBaseInfo.setVarBase((String)rptDy.get("varbaseforeb"));
			templateBaseInfo.setDatasetID(dataSetId);
			templateBaseInfo.setBizModel(getModelCacheHelper().getBusModelByDataSet(dataSetId));
			templateBaseInfo.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
		} else {
			// The 17-digit millisecond timestamp string serves as id, name and number of the
			// unsaved template, and always fits in a long, whose maximum has 19 digits.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date nowDate = TimeServiceHelper.getCurrentSystemTime();
			String tempId = format.format(nowDate);
			templateBaseInfo.setId(Long.parseLong(tempId));
			templateBaseInfo.setName(tempId);
			templateBaseInfo.setNumber(tempId);
			templateBaseInfo.setDataunit("0");

			modelId = getModelId();
			templateBaseInfo.setModelID(modelId);
			templateBaseInfo.setCatalog(0L);
			templateBaseInfo.setVarBase("");
			templateBaseInfo.setDatasetID(dataSetId);
			templateBaseInfo.setBizModel(getModelCacheHelper().getBusModelByDataSet(dataSetId));
			templateBaseInfo.setTemplatetype(Integer.parseInt(BgTemplateTypeEnum.DYNAMIC.getNumber()));
		}

		model.setTemplateBaseInfo(templateBaseInfo);
		model.setModelId(modelId);

		return model;
	}

	protected boolean isWebScheme(DynamicObject querySchemeDy) {
		return true;
	}
}
