package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleSaveUtils;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts edited rule rows into "eb_bizruleset" data objects for saving. Read-only rows are
 * skipped and not returned. Enabled rows also register their usage scope in the audit pojo's
 * condition map. Function items from every processed row are collected into the audit pojo's
 * function list.
 */
public class RuleUtils {

	public static List<DynamicObject> getRuleDynamicObjectList(RuleAuditPojo ruleAuditPojo){
		List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
		List<Long> ruleIdLongList = ruleManageRowPojoList.stream().map(e -> ObjUtils.getLong(e.getIdString())).collect(Collectors.toList());
		//加载已存在的规则
		Map<Long, DynamicObject> ruleDynamicObjectMap = LambdaUtils.get(() -> {
			DynamicObject[] ruleDynamicObjectArray = BusinessDataServiceHelper.load(ruleIdLongList.toArray(),EntityMetadataCache.getDataEntityType("eb_bizruleset"));
			if (ArrayUtils.isEmpty(ruleDynamicObjectArray)) {
				// The empty map makes every row fall through to building a new object below.
				return Collections.emptyMap();
			}
			// toMap throws if two loaded objects share an id.
			return Arrays.stream(ruleDynamicObjectArray).collect(Collectors.toMap(ruleDynamicObject -> ruleDynamicObject.getLong("id"),ruleDynamicObject -> ruleDynamicObject));
		});

		List<DynamicObject> ruleDynamicObjectList= new ArrayList<>(16);
		ruleAuditPojo.setFunctionList(new ArrayList<>(16));
		// Model and business model are taken from the first row and applied to every row. An empty
		// row list fails here with an index exception.
		RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
		Long modelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getModelIdLongString());
		Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
				.field(new String[]{"fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype"})
				.whereEqual("fmodelid", modelIdLong).toRowList();

		int sizeInt = ruleManageRowPojoList.size();
		for (int i=0; i < sizeInt; i++){
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			//只读规则不重新设置
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// Order numbers are 1-based positions in the full list, so skipped read-only rows
			// still use up a number. For example, if row 0 is read-only, the next row gets order
			// 2. Error messages below quote this number.
			ruleManageRowPojo.setOrderNumberInteger(i + 1);
			Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
			Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

			//取已存在的规则对象，不存在则新建
			DynamicObject ruleDynamicObject = ruleDynamicObjectMap.get(ruleIdLong);
			if (ruleDynamicObject == null) {
				ruleDynamicObject = getRuleDynamicObj(ruleDynamicObject, ruleIdLong, modelIdLong);
			}
			ruleDynamicObjectList.add(ruleDynamicObject);
			String numberString = ruleManageRowPojo.getNumberString();
			ruleDynamicObject.set("number", numberString); //规则唯一编码
			ruleDynamicObject.set("bizctrlrange", businessModelIdLong); //设置业务模型id
			// The name is checked after number and business model are already set, so a failure
			// leaves this object partly updated.
			if (StringUtils.isBlank(ruleManageRowPojo.getNameString()) || ruleManageRowPojo.getNameString().length() > 50){
				throw new KDBizException(ResManager.loadResFormat("第%1规则的名称不允许为空，且不允许超过50个字符。",
						"RuleErrorInfo_62", "epm-eb-formplugin",new Object[]{ruleManageRowPojo.getOrderNumberInteger()}));
			}
			ruleDynamicObject.set("name", ruleManageRowPojo.getNameString()); //设置名称
			ruleDynamicObject.set("description", ruleManageRowPojo.getNoteString()); //设置描述
			ruleDynamicObject.set("status", ruleManageRowPojo.getEnableBoolean()); //设置生效
			ruleDynamicObject.set("executerange", ruleManageRowPojo.getExecuterangeString()); //设置执行范围
			ruleDynamicObject.set("maindimension", mainDimension.getId()); //设置主维度
			ruleDynamicObject.set("bizmodels", ObjUtils.getString(getDatesetIdLong(modelIdLong, ruleManageRowPojo))); // 获取规则所属业务数据集
			ruleDynamicObject.set("rulebatch", ObjUtils.getLong(ruleManageRowPojo.getRuleBatchIdString()));
			// 使用范围

			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
			List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
			for ( RuleRangePojo ruleRangePojo: ruleRangePojoList){
				Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
				FormulaCondition formulaCondition = new FormulaCondition();
				formulaCondition.setDimension(dimension.getId());
				String dimensionNumber = dimension.getNumber();
				formulaCondition.setDimensionNumber(dimensionNumber);
				formulaCondition.setDimShortNumber(dimension.getShortNumber());
				formulaCondition.setMemberList(new ArrayList<>(16));
				List<MemberCondition> memberConditionList = getMemberConditionList(ruleRangePojo,ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, viewMap);
				if (CollectionUtils.isNotEmpty(memberConditionList)) {
					formulaCondition.getMemberList().addAll(memberConditionList);
				}
				// Excluded members go into the same member list as included ones and are told
				// apart only by the remove flag.
				List<MemberCondition> removeMemberConditionList = getMemberConditionList(ruleRangePojo,ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, viewMap);
				if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
					removeMemberConditionList.forEach(item ->{
						if (item != null) {
							item.setRemoveBoolean(true);
						}
					});
					formulaCondition.getMemberList().addAll(removeMemberConditionList);
				}
				formulaConditionList.add(formulaCondition);
			}
			ruleDynamicObject.set("usescope", JsonUtils.getJsonString( formulaConditionList));
			// 报表视图范围
			Map<String, String> ruleView = ruleManageRowPojo.getRuleView();
			// An empty or null view map leaves any ruleview stored earlier on an existing object
			// unchanged.
			if (ruleView != null && !ruleView.isEmpty()){
				ruleDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			StringBuilder formulaStringBuilder = new StringBuilder();
			StringBuilder formulaStringBuilderForParse = new StringBuilder();
			Map<String, Long> periodOffset = new HashMap<>(16);
			Map<String, FormulaMemberPojo> formulaMemberPojos = new LinkedHashMap<>(16);
			// 公式中涉及的函数
			Map<String, IRuleFunction> functionMap = new HashMap<>(16);
			for( FormulaPojo formulaPojo :  ruleManageRowPojo.getFormulaPojoList()){
				String typeString = formulaPojo.getTypeString();

				if ("member".equals(typeString)) {
					// Each save gives member items a fresh global id, so their "formult`<id>" keys
					// differ on every save. Formula strings, periodOffset and the dependency keys
					// all use these new keys.
					formulaPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
					formulaPojo.setKeyString(StrUtils.format("formult`{}", formulaPojo.getIdString()));
					FormulaMemberPojo memberPojo = new FormulaMemberPojo();
					memberPojo.setMemberKey(formulaPojo.getKeyString());
					memberPojo.setMainDimMemberId(Convert.toLong(formulaPojo.getMainMemberIdString()));
					List<DimMemberPojo> dimMemberPojoList = new ArrayList<>(16);
					memberPojo.setRefDimMembers(dimMemberPojoList);
					//主维度
					LambdaUtils.run(()->{
						Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
						Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),IDUtils.toLong(formulaPojo.getViewIdString()), formulaPojo.getNumberString());
						if(member == null){
							throw new KDBizException(ResManager.loadResFormat("规则“%1”中ID为“%2”的维度成员不存在。", "RuleBatchModifyPlugin_4",
									"epm-eb-formplugin", new Object[] { numberString ,memberPojo.getMainDimMemberId()}));
						}

						String dataModelNumber = null;
						// A dataset number is stored only for Account members; for other
						// dimensions it stays null.
						if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
							DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
							dataModelNumber = dynamicObject.getString("number");
						}
						dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
								ruleManageRowPojo.getDimensionNumberString(), dimension.getShortNumber(), dataModelNumber));
					});

					formulaMemberPojos.put(formulaPojo.getKeyString(), memberPojo);
					List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						for ( FormulaMembPojo formulaMembPojo: notMainMemberList) {

							//期间维度的动态参数：按编码找到期间变量，把其ID存至memberIdString属性
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
									&& formulaMembPojo.isVariable()) {
								LambdaUtils.run(() -> {
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									if (dimension == null) {
										return;
									}

									EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item ->
											dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
									if (ebPeriodvariable == null) {
										return;
									}

									formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
									// Year-group variables keep their resolved id but get no
									// periodOffset entry. Only other variables map this item's key
									// to the variable id. A later variable in the same item
									// overwrites an earlier one.
									if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
										return;
									}
									periodOffset.put(formulaPojo.getKeyString(),ebPeriodvariable.getIdLong());
								});
							} else {
								LambdaUtils.run(()->{
									Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
									// A blank number is rejected before lookup, so the message can
									// name the dimension even though no member exists.
									if(StringUtils.isBlank(formulaMembPojo.getNumberString())) {
										throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员不存在，请重新选择。", "RuleBatchModifyPlugin_5",
												"epm-eb-formplugin", new Object[] { numberString ,formulaPojo.getValueString(), dimension.getName()}));
									}
									Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), IDUtils.toLong(formulaMembPojo.getViewIdString()), formulaMembPojo.getNumberString());
									if(member == null){
										throw new KDBizException(ResManager.loadResFormat("规则“%1”的公式项：成员范围“%2”的维度“%3”中维度成员“%4”不存在，请重新选择。", "RuleBatchModifyPlugin_3",
												"epm-eb-formplugin", new Object[] { numberString ,formulaPojo.getValueString(), dimension.getName(),formulaMembPojo.getNumberString()}));
									}
									String dataModelNumber = null;
									if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
										DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(member.getDatasetId());
										dataModelNumber = dynamicObject.getString("number");
									}
									dimMemberPojoList.add(new DimMemberPojo(member.getId(), member.getNumber(), member.getLongNumber(), member.getName(),
											formulaMembPojo.getDimNumber(), dimension.getShortNumber(), dataModelNumber));
								});
							}
						}
					}
					formulaStringBuilder.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
					formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
				} else if ("text".equals(typeString)) {
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				} else if ("logic".equals(typeString)) {
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				} else if("function".equals(typeString)) {
					IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
					ruleFunction.setBizRuleId(ruleIdLong);
					functionMap.put(ruleFunction.getFunctionKey(), ruleFunction);
					// 如果是新函数 解析时不存key 而是存函数本身
					if (formulaPojo.isNewFun()){
						formulaStringBuilderForParse.append(ruleFunction.genNewFunParseStr());
					} else {
						formulaStringBuilderForParse.append(StrUtils.format("MBR:[{}]",formulaPojo.getKeyString()));
					}

					formulaStringBuilder.append(StrUtils.format("MBR:[{}]", formulaPojo.getKeyString()));
				}else if("other".equals(typeString)){
					formulaStringBuilder.append(formulaPojo.getValueString());
					formulaStringBuilderForParse.append(formulaPojo.getValueString());
				}
			}

			String canParseFormula = formulaStringBuilderForParse.toString();
			// Only items that have a key are indexed; text, logic and other items usually have
			// none. Duplicate keys make toMap throw.
			Map<String, FormulaPojo> formulaPojoMap = formulaPojoList.stream().filter(filter -> StringUtils.isNotBlank(filter.getKeyString())).collect(Collectors.toMap(FormulaPojo::getKeyString, v -> v));

			// A formula made only of empty text yields a blank parse string and is rejected.
			if(StringUtils.isBlank(canParseFormula)){
				throw new KDBizException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
			}
			Long datasetIdLong = getLeftDataSetIdLong(ruleManageRowPojo);
			// The row index i is passed as-is, which is 0-based, unlike the order number.
			CheckEnvironment checkEnvironment = RuleSaveUtils.checkFormulaFormat(i, ruleManageRowPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), datasetIdLong, canParseFormula, formulaPojoMap, functionMap);
			//标记公式右边依赖的公式项
			Set<String> dependFormulaPojoKeyStringSet = checkEnvironment.getRightMemberKeys();
			// Items whose keys appear on the formula's right side are marked as dependencies. The
			// flag is only ever set here, never cleared.
			for (FormulaPojo formulaPojo : formulaPojoList) {
				if (dependFormulaPojoKeyStringSet.contains(formulaPojo.getKeyString())) {
					formulaPojo.setNeedDependBoolean(true);
				}
			}
			ruleDynamicObject.set("ifhasnotparam", checkEnvironment.isIfHasNotParam());
			ruleDynamicObject.set("formulastring", formulaStringBuilder.toString()); // 公式
			ruleDynamicObject.set("formulastringforparse", canParseFormula); // 解析用公式
			ruleDynamicObject.set("formulashow", getFormulaShowString(formulaPojoList)); // 前台显示公式
			ruleDynamicObject.set("periodoffset", JsonUtils.getJsonString(periodOffset)); // 期间偏移

			// 仅对生效的规则进行会计科目范围校验
			if (Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					// formulaMemberPojos keeps insertion order, so members are checked in the
					// order they appear in the formula.
					checkLeftRightAccountDimRange(new ArrayList<>(formulaMemberPojos.values()), formulaConditionList, modelCacheHelper, ruleManageRowPojo);
				}
				ruleAuditPojo.getAllFormulaConditionMap().put(ruleIdLong, formulaConditionList);
			}
			ruleAuditPojo.getFunctionList().addAll(functionMap.values());
		}
		return ruleDynamicObjectList;
	}

}
