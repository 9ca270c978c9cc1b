package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
		IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {

	private boolean notChange = false;

	/**
	 * Rebuilds the page cache from the stored range, formula and formula-extension strings; the
	 * range part runs only when rangediminfo is not blank, but the formula is always parsed.
	 */
	private void initDBStrToInfoModel() {
		IDataModel dataModel = (IDataModel) getModel();
		//加载范围定义信息
		String dimRangeStr = (String) dataModel.getValue("rangediminfo");
		//加载公式信息
		String formulaStr = (String) dataModel.getValue("formula");
		//加载公式扩展信息
		String formulaextend = (String) dataModel.getValue("formulaextend");

		// 1.创建 ”适用范围“对应的外层DynamicInfoCollection，用于控制适用范围的数据源绑定。
		if (!StringUtils.isBlank(dimRangeStr)) {
			DynamicInfoCollection dimInfo = new DynamicInfoCollection(
					ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin", new Object[0]),
					new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});

			// 2.创建 ”适用范围“对应的内层DynamicInfoCollection，用于控制维度和成员的数据源绑定
			// 3.先将dimRangeStr串行化为Map结构，便于以下代码待用。
			Map<String, List<MemberCondition>> dimMembNumMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.parseObject(dimRangeStr,
					new TypeReference<Map<String, List<MemberCondition>>>() {
					}, new Feature[0]);
			DynamicInfoCollection dimMembInfos = null;
			int count = 0;
			List<MemberCondition> membList = null;
			for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
				String dimNum = entry.getKey();
				membList = entry.getValue();

				dimMembInfos = new DynamicInfoCollection(
						ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin",
								new Object[0]),
						new String[]{"id", "number", "name", "pid", "scope"});
				// showKey is numbered in map iteration order, giving the dimensions keys dimtext0,
				// dimtext1 and so on.
				String showKey = "dimtext" + count++;
				// 3.1 DimMembInfoList中按照维度成员的number信息填充维度成员的name和id信息。
				for (MemberCondition memb : membList) {
					dimMembInfos.addInfo(new Object[]{memb.getId(), memb.getNumber(), memb.getName(), "",
							memb.getRange()});
				}
				// 3.2 填充dimInfoList中的元信息。
				dimInfo.addInfo(new Object[]{null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos});

			}
			// 4.将 ”适用范围“对应的Map数据源存入pageCache中。
			// （1）查询所有适用范围维度的维度成员信息，和保存的number是匹配的。
			Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(
					dimMembNumMap, getModelId());
			DynamicInfoCollection membFullInfo = null;
			DynamicInfoCollection membersInfo = null;
			DynamicInfoCollection.InfoObject fullMemb = null;
			// （2）遍历所有infoObject，成员如果有values，则遍历其中所有的成员，按照维度和成员的number的匹配，设置name和id值
			for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
				String dimNum = (String) dim.getValueByPropName("number");
				membFullInfo = dimMembFullInfo.get(dimNum);
				membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
				for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
					String membNum = (String) memb.getValueByPropName("number");
					// Period variables are not ordinary dimension members, so their name and id
					// come from eb_periodvariable, looked up by model and number, instead of from
					// the queried member info.
					if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
								"id,name", new QFilter("model", "=", getModelId()).and("number", "=",
										membNum).toArray());
						memb.setValueByPropName("name", dynamicObject.getString("name"));
						memb.setValueByPropName("id", dynamicObject.getString("id"));
					} else {
						// Expects every saved member number to still exist in the queried members;
						// a deleted member would leave fullMemb null here.
						fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
						memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
						memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
					}
				}
			}
			updateDimRangeCache(dimInfo);
		}

		//5.将公式信息存入pageCache中。
		newChangeFormulaStr2Map(formulaStr, formulaextend);
	}


	private void newChangeFormulaStr2Map(String formulaStr, String formulaextend) {
		try {
			//1.抽取公式串中所有的维度成员公式。
			List<String> membInfoStrList = new ArrayList<>(10);
			formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
			//2.遍历membInfoStrList，串行化为ExamineFormulaInfo信息加入examineFormulaInfos中。
			List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<>(10);
			Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(
					examineFormulaInfos, membInfoStrList, null, null);
			//加载模板名称信息。
			Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());

			List<ExamineFormulaExtend> examineFormulaExtends = null;
			if (StringUtils.isNotEmpty(formulaextend)) {
				examineFormulaExtends = JsonUtils.readValue(formulaextend,
						new com.fasterxml.jackson.core.type.TypeReference<List<ExamineFormulaExtend>>() {
						});
			}

			//3.查询全量维度成员信息。
			Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums,
					getModelId());
			//4.填充范围定义信息。
			char[] newChars = formulaStr.toCharArray();
			int count = 0;
			String showKey = null;
			ExamineFormulaInfo formMember = null;
			Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<>();
			StringBuilder showVal = new StringBuilder(),
					mainDimInfo = new StringBuilder();
			DynamicInfoCollection.InfoObject dimMembInfo = null;
			StringBuilder sb = new StringBuilder();
			Boolean isParam = true;
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			for (int i = 0; i < formulaStr.length(); i++) {
				// Each '#' marks the start of one embedded member formula; the n-th '#' maps to
				// examineFormulaInfos[n] and, when present, examineFormulaExtends[n], so both
				// lists must be in the same order as the markers in formulaStr.
				if (newChars[i] == '#') {
					//一个成员分隔符.
					isParam = false;
					formMember = examineFormulaInfos.get(count);
					// The key mixes the current millisecond time with the marker index, so keys
					// stay distinct within one parse and are not reused across repeated parses of
					// the same formula.
					showKey = "formult" + System.currentTimeMillis() + count;
					if (examineFormulaExtends != null) {
						ExamineFormulaExtend examineFormulaExtend = examineFormulaExtends.get(count);
						formMember.setFormulaShowName(examineFormulaExtend.getFormulaShowName());
						formMember.setSelectDim(examineFormulaExtend.getSelectDim());
						if (StringUtils.isNotEmpty(examineFormulaExtend.getLinkTemplateId())) {
							formMember.setTemplateId(Long.parseLong(examineFormulaExtend.getLinkTemplateId()));
						}
					}
					count++;
					memberMap.put(showKey, formMember);
					//====设置模板名称。
					if (formMember.getTemplateId() != null) {
						String templateName = templateInfoMap.get(formMember.getTemplateId());
						formMember.setTemplateName(templateName);
						showVal.append(templateName).append('|');
					}
					//====设置显示名称信息。
					String[] split = null;
					if (StringUtils.isNotEmpty(formMember.getSelectDim())) {
						split = formMember.getSelectDim().split("\\|");
					}
					boolean hasSelect = false;
					for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection().getValues()) {
						String dimN = (String) memb.getValueByPropName("dimNum");
						//Dataset维度不显示
						if ("dataset".equalsIgnoreCase(dimN)) {
							continue;
						}
						String membN = (String) memb.getValueByPropName("number");
						// Assumes every non-dataset dimension in the formula is present in
						// dimMembFullInfo; only a missing member is reported and skipped, a
						// missing dimension is not.
						dimMembInfo = dimMembFullInfo.get(dimN).getInfoByOneProp("number", membN);
						if (dimMembInfo == null) {//成员不存在时提示并跳过，避免抛异常
							getView().showErrorNotification(
									ResManager.loadResFormat("%1维度%2编码的成员不存在。",
											"EbExamineEditPlugin_74", "epm-eb-formplugin",
											new Object[]{dimN, membN}));
							continue;
						}
						String name = (String) dimMembInfo.getValueByPropName("name");
						String id = (String) dimMembInfo.getValueByPropName("id");
						memb.setValueByPropName("name", name);
						memb.setValueByPropName("id", id);
						if (dimN.equals(getMainDimensionNumber())) {
							Dimension dimension = getIModelCacheHelper().getDimension(dimN);
							mainDimInfo.append(dimension.getName());
							mainDimInfo.append('|');
							mainDimInfo.append(name);
							mainDimInfo.append('|');
						}
						// 显示所选维度的名称
						if (split != null && split.length > 0) {
							for (String dim : split) {
								if (dim.equals(dimN)) {
									Dimension dimension = modelCacheHelper.getDimension(dimN);
									showVal.append(dimension.getName());
									showVal.append('|');
									showVal.append(name);
									showVal.append('|');
									hasSelect = true;
								}
							}
						}
					}
					// When no dimension listed in selectDim matched, the main-dimension text is
					// used as the label; if a template name was already appended, the
					// main-dimension text follows it.
					if (StringUtils.isEmpty(showVal.toString()) || !hasSelect) {
						showVal.append(mainDimInfo);
					}
					if (!StringUtils.isEmpty(showVal.toString())) {
						// Emits one {"key","label"} token for the front-end control; the substring
						// drops the trailing '|' separator, so "Entity|East|" becomes
						// "Entity|East".
						sb.append("{\"").append(showKey).append("\",\"").append(showVal.substring(0,
								showVal.length() - 1)).append("\"}");
						showVal.setLength(0);
						mainDimInfo.setLength(0);
						// Skips the four characters after '#' that belong to the marker, then the
						// 'K' branch turns plain-text copying back on. This skip happens only when
						// a display value was built; with an empty showVal the marker characters
						// are dropped until the next 'K' is met.
						i += 4;
					}
				} else if (!isParam && newChars[i] == 'K') {
					isParam = true;
				} else if (isParam) {
					sb.append(newChars[i]);
				}
			}
			//账户id处理
			if (dimMembFullInfo.get("Account") != null) {
				// Loads each referenced Account member's dataset once, then binds the matching
				// account id and dataset id onto every formula whose Account member equals it.
				QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
				DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id", qf.toArray());
				for (ExamineFormulaInfo val : memberMap.values()) {
					for (DynamicObject account : accounts) {
						long accountId = account.getLong("id");
						Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
						// A formula without an Account member compares as 0, which matches no
						// queried account id.
						Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(String.valueOf(valOfOnePropByAnotherProp));
						if (accountId == currAccountId) {
							val.getDynamicInfoCollection().setAccountId(accountId);
							val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
							break;
						}
					}
				}
			}
			updataFormulaInfoCache(memberMap);
			CustomControl control = (CustomControl) this.getControl("examineformultext");
			final JSONObject data = new JSONObject();
			data.put("operate", "rebuildText");
			data.put("data", sb.toString());
			if (isViewStatus()) {
				data.put("isView", "true");
			}
			// Sends the rebuilt text, with every member marker replaced by its display token, to
			// the custom formula editor; isView makes the editor read-only.
			control.setData(data);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(
					ResManager.loadKDString("钩稽关系解析出错", "EbExamineEditPlugin_73", "epm-eb-formplugin",
							new Object[0]));
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		try {
			super.customEvent(e);
			String actionName = e.getEventName();
			switch (actionName) {
				case "clickExamineRangePojo":
					// 维度
					JsonNode jsonNode = JsonUtils.readTree(e.getEventArgs());
					ExamineRangePojo examineRangePojo = JsonUtils.readValue(
							StrUtils.getBase64unEncodeString(
									jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()),
							ExamineRangePojo.class);
					showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0L, examineRangePojo);
					break;
				case "clickExamineGroup":
					// 组
					JsonNode examineGroupJson = JsonUtils.readTree(e.getEventArgs());
					ExamineGroup examineGroup = JsonUtils.readValue(
							StrUtils.getBase64unEncodeString(
									examineGroupJson.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()),
							ExamineGroup.class);
					showExamineGroupEditF7(examineGroup);
					break;
				case "f(x)":
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;

				case "isTemplate":   //应用模板
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;
				case "isDim"://切换到维度关系
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;
				case "membEdit":
					// Marks that the following model change comes from opening a member for
					// editing, not from a user edit.
					notChange = true;
					Boolean isApply = (Boolean) getModel().getValue("templatetype");
					if (isApply) {
						showExamineFormulaSetting(OperationStatus.EDIT, e);
					} else {
						JSONObject param = JSONObject.parseObject(e.getEventArgs());
						String currentMemberKey = param.getString("currentKey");
						getPageCache().put("currentmemberkey", currentMemberKey);
						showFormulaDimByCurrMemKey(currentMemberKey);
						// Opening a member only fills the display fields, so the form must not
						// count as modified.
						getModel().setDataChanged(false);
					}
					break;
				case "getNewText":
					String newFormulaStr = String.valueOf(e.getEventArgs());
					// Line breaks, invisible control characters and spaces are removed so the
					// parser sees only formula tokens.
					newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
					dealNewTextCommand(newFormulaStr);
					break;
				case "refreshCache":
					String formulaStr = String.valueOf(e.getEventArgs());
					formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
					updateFormulaCacheFromHtml(formulaStr);
					break;
				case "delMember": {
					JsonNode jsonNode1 = JsonUtils.readTree(e.getEventArgs());
					String dimNumber = jsonNode1.get("dimNumber").textValue();
					String memberId = jsonNode1.get("memberId").textValue();
					String json = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
					List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
					for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
						if (examineRangePojo1.getNumberString().equals(dimNumber)) {
							List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
							// Removes only the member with that id from the named dimension's
							// range; other dimensions are left unchanged.
							examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
							examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
						}
					}
					invokeCustom(examineModelPojo, getView());
					// Records that the range changed, because rebuilding the pojo in the cache
					// does not mark the model dirty.
					getPageCache().put("datachange", "true");
					break;
				}
				case "delExamineGroup": {
					JsonNode ExamineGroupJsonNode1 = JsonUtils.readTree(e.getEventArgs());
					String id = ExamineGroupJsonNode1.get("id").textValue();
					String delExamineGroupjson = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(delExamineGroupjson, ExamineModelPojo.class);
					// Collected into a Set, so the original group order is not kept.
					Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
					delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
					invokeCustom(delExamineGroupModelPojo, getView());
					getPageCache().put("datachange", "true");
					break;
				}

				case "addDimension":
					// 选择维度
					showDimmensionF7();
					break;
				case "delDimension": {
					// 删除维度
					JsonNode jsonNode2 = JsonUtils.readTree(e.getEventArgs());
					String dimNumber = jsonNode2.get("dimNumber").textValue();
					String json = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
					List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
					examineDimensionExamineRangePojoList = examineDimensionExamineRangePojoList.stream().filter(x -> !x.getNumberString().equals(dimNumber)).collect(Collectors.toList());
					examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
					invokeCustom(examineModelPojo, getView());
					getPageCache().put("datachange", "true");
					break;
				}
				case "addExamineGroup":
					showExamineGroupListF7();
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
							"EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[]{RequestContext.get().getTraceId()}));
		}

	}

	private void showFormulaDimByCurrMemKey(String currentMemberKey) {
		this.getView().setVisible(true, "formulatemplate", "formulashowname");

		ExamineFormulaInfo examineFormulaInfo = getFormulaInfo().get(currentMemberKey);
		if (examineFormulaInfo != null) {
			showFormulaDim(examineFormulaInfo);
			handleShowNameAndSelectDim(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
		}
		if (isViewStatus()) {
			getView().setEnable(false, "flexpanelap13");
		}
		Tab tab = (Tab) this.getView().getControl("tabap21");
		String tab2ActivityKey = (String) getPageCache().get("tab2_activity_key");
		if ("formlascope".equals(tab2ActivityKey)) {
			tab.selectTab("formlascope1");
		}
		// Always activates the formula scope tab; if the previous active tab was the outer
		// formlascope, the inner tab is also selected first.
		tab.activeTab("formlascope1");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		final String f7Key = event.getProperty().getName();
		ListShowParameter showP = ((ListShowParameter) event.getFormShowParameter());
		List<QFilter> qs = showP.getListFilterParameter().getQFilters();
		Long modelId = getModelId();
		// Every F7 list opened from this form is restricted to the current model.
		qs.add(new QFilter("model", "=", modelId));
		switch (f7Key) {
			case "formulatemplate":
				event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
				addTemplateFilter(qs);
				break;
		}
	}

	/**
	 * Limits the template F7 to templates of datasets under the current business model that are
	 * not read-only.
	 */
	private void addTemplateFilter(List<QFilter> qs) {
		// 查询业务模型下所有数据集的模板。
		StringBuilder tempSql = (new StringBuilder()).append("select t2.fid ").append("from t_eb_dataset t1 ").append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ").append("where t1.fbizmodelid=").append(this.getBizModelId());
		Set<Long> ids = new HashSet(16);
		// The query runs on the epm route; a dataset without templates yields a null fid through
		// the left join.
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), (Object[]) null);
		Throwable primaryError = null;

		try {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong("fid"));
			}
		} catch (Throwable queryError) {
			primaryError = queryError;
			throw queryError;
		} finally {
			if (ds != null) {
				// If reading failed, an error while closing is attached as suppressed so that the
				// original failure is the one thrown.
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}

		}

		// With an empty id set the "in" filter matches nothing, so no templates are offered.
		qs.add((new QFilter("id", "in", ids)).and("isreadonly", "!=", "1"));
	}
}
