package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * List plugin for the rule batch page. It reacts to child forms closing, and each child form's
 * result is routed by its action id.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

	private static final Log log = LogFactory.getLog(RuleBatchPlugin.class);

	/**
	 * Dispatches on the action id. A null action id makes the switch throw NullPointerException.
	 * That exception, like any other Exception from a branch, is passed to
	 * CommonServiceHelper.dealException instead of propagating.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		try {

			// The base class handles the event first, then this plugin's own dispatch runs.
			super.closedCallBack(closedCallBackEvent);

			String actionIdString = closedCallBackEvent.getActionId();
			switch (actionIdString) {
				case "selectMember" : {
					this.selectMember(closedCallBackEvent);
					break;
				}
				case "rangeDimForRuleRow" : {
					LambdaUtils.run(() -> {

						// A null or empty selection leaves the page unchanged.
						ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
						if (listSelectedRowCollection == null) {
							return;
						}
						if (listSelectedRowCollection.isEmpty()) {
							return;
						}
						RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
						ruleBatchRangeJsAction.rangeDimForRuleRow(listSelectedRowCollection);
					});
					break;
				}
				// The whole event is passed on, not only its return data.
				case "backRangeDimMember" : {
					RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
					ruleBatchRangeJsAction.backRangeDimMember(closedCallBackEvent);
					break;
				}
				case "functionNew" : {
					this.dealFunctionNewBack(closedCallBackEvent);
					break;
				}
				case "functionEdit" : {
					this.dealFunctionEditBack(closedCallBackEvent);
					break;
				}
				case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						LambdaUtils.run(() -> {

							String paramString = returnDataToParentPojo.getParamString();
							if (StringUtils.isBlank(paramString)) {
								return;
							}
							RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
							RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
							ExecuteRuleCasePojo executeRuleCasePojo = null;
							List<RuleReleaseChangePojo> ruleReleaseChangePojoList = null;
							// The two release types carry different payloads. "btn_release"
							// carries the change list directly, while "btn_release_and_execute"
							// carries an execute case that wraps it. Any other type leaves the
							// list null and returns.
							if ("btn_release".equals(returnDataToParentPojo.getTypeString())) {
								ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
								});
							} else if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
								executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
								ruleReleaseChangePojoList = executeRuleCasePojo.getRuleReleaseChangePojoList();
							}
							if (ruleReleaseChangePojoList == null || CollectionUtils.isEmpty(ruleReleaseChangePojoList) || ruleBatchPageContextPojo == null) {
								return;
							}
							List<Long> releaseRuleIdLongList = ruleBatchPageContextPojo.getReleaseRuleIdLongList();
							if (releaseRuleIdLongList == null) {
								return;
							}
							// Keeps only ids that were both requested for release in the page
							// context and reported back by the release form. For example,
							// requested [1, 2, 3] and reported [2, 4] give [2]. Duplicates
							// reported back are kept.
							List<Long> releasedRuleIdLongList = ruleReleaseChangePojoList.stream()
								.filter(item -> item != null && item.getInputRuleIdLong() != null && releaseRuleIdLongList.contains(item.getInputRuleIdLong()))
								.map(item -> item.getInputRuleIdLong())
								.collect(Collectors.toList());
							if (CollectionUtils.isEmpty(releasedRuleIdLongList)) {
								return;
							}
							// Replaces the plan's release list with the confirmed ids only. The
							// list is non-empty here, so the check further down always disables
							// the common scope.
							ruleBatchPlanPojo.setReleaseRuleIdLongList(releasedRuleIdLongList);
							LambdaUtils.run(() -> {

								List<RuleBatchPlanRowPojo> needReleaseRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
									.stream()
									.filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
									.collect(Collectors.toList());
								RuleBatchUtils.updateRuleBatchRelation(ruleBatchPlanPojo.getIdLong(), needReleaseRuleBatchPlanRowPojoList);
							});
							// Same filter as the relation update above. Only the confirmed rows
							// are marked enabled.
							List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
								.filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
								.collect(Collectors.toList());
							for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
								ruleBatchPlanRowPojo.setEnableBoolean(true);
							}
							CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
							// Once rules are released, the scope fields and the rebuild buttons
							// are locked.
							this.getView().setEnable(false, new String[] {"belongdimension", "leftdataset", "executerange", "maindimview"});
							this.getView().setEnable(false, new String[] {"build_table", "re_edit_rule_template"});
							this.clearDimmembentity();
							CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
							commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
							// The template is pushed to the rule control only when its common
							// scope was not already disabled.
							if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDisableCommonScopeBoolean())) {
								ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
								ModelPojo modelPojo = new ModelPojo();
								modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
								BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(), this.getPageCache());
								modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
								RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
							}
							RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
							// The table is updated before this view closes. Release-and-execute
							// then hands the parsed case to the execute form.
							if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
								ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
								this.getView().close();
							}
						});
					});
					break;
				}
				// Handled the same way as "rangeDimForRuleRow".
				case "add_individual_dimension" : {
					LambdaUtils.run(() -> {

						ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
						if (listSelectedRowCollection == null) {
							return;
						}
						if (listSelectedRowCollection.isEmpty()) {
							return;
						}
						RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
						ruleBatchRangeJsAction.rangeDimForRuleRow(listSelectedRowCollection);
					});
					break;
				}
				case "edit_rule_batch_cell" : {
					LambdaUtils.run(() -> {

						RuleBatchCellPojo ruleBatchCellPojo = CacheUtils.get(this.getPageCache(), RuleBatchCellPojo.class);
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
						// Any cell edit clears the row selection.
						ruleBatchPlanPojo.setSelectAllBoolean(false);
						ruleBatchPlanPojo.setSelectRowIdStringList(null);
						// The edited row is looked up by the row id stored with the cell.
						RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
						MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
						LambdaUtils.run(() -> {

							if (StringUtils.equalsAny(ruleBatchCellPojo.getTypeString()
								, "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note")) {
								String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
								if (StringUtils.isBlank(jsonString)) {
									return;
								}
								ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
								if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
									return;
								}
								DynamicEditPojo dynamicEditPojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), DynamicEditPojo.class);
								// Which field is written follows the edit pojo's own param, not
								// the cell type. A status cell changes nothing here.
								if ("rule_batch_rule_info_name".equals(dynamicEditPojo.getParamString())) {
									ruleBatchPlanRowPojo.setNameString(dynamicEditPojo.getMessageString());
									return;
								}
								if ("rule_batch_rule_info_note".equals(dynamicEditPojo.getParamString())) {
									ruleBatchPlanRowPojo.setNoteString(dynamicEditPojo.getMessageString());
								}
								return;
							}
							if ("rule_batch_rule_left_scope".equals(ruleBatchCellPojo.getTypeString())) {
								if (closedCallBackEvent.getReturnData() == null) {
									return;
								}
								// A missing left formula or scope list is created and attached to
								// the row before use.
								RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
								if (leftRuleBatchPlanFormulaPojo == null) {
									leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
									ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
								}
								List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
								if (ruleBatchPlanScopePojoList == null) {
									ruleBatchPlanScopePojoList = new ArrayList<>(16);
									leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								}
								String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
								// The stream yields a new list, so the setter below is what stores
								// it. Any earlier scope for this dimension is replaced, and the
								// new one moves to the end. For example, scopes [Account, Entity]
								// become [Account, new Entity] after an Entity edit.
								ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
									.filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString()))
									.collect(Collectors.toList());
								RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
								ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
								ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
								ruleBatchPlanScopePojo.setMemberPojoList(RuleBatchUtils.getMemberPojoList(
									closedCallBackEvent.getReturnData()
									, ruleBatchCellPojo.getDimensionNumberString()
									, modelCacheHelper
									, memberPropCache
									, ruleBatchPlanPojo.getBusinessModelIdLong()));
								leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								return;
							}
							if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
								ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
								if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
									return;
								}
								// Only the first selected member is used for a right-side scope.
								ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
								List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
								if (rightRuleBatchPlanFormulaPojoList == null) {
									rightRuleBatchPlanFormulaPojoList = new ArrayList<>(16);
									ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
								}
								// Formulas are matched by uuid. A row without this formula gets a
								// new entry that shares the head row's FormulaPojo.
								RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
								if (ruleBatchPlanFormulaPojo == null) {
									ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
									RuleBatchPlanFormulaPojo headRuleBatchPlanFormulaPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo().getRightRuleBatchPlanFormulaPojoList(), item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
									ruleBatchPlanFormulaPojo.setFormulaPojo(headRuleBatchPlanFormulaPojo.getFormulaPojo());
									rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
								}
								// A missing scope list is created and attached to the formula
								// before use.
								List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
								if (ruleBatchPlanScopePojoList == null) {
									ruleBatchPlanScopePojoList = new ArrayList<>(16);
									ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								}
								String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
								// As on the left side, this yields a new list that replaces the
								// same dimension's scope. It is stored by the setter at the end of
								// this branch.
								ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
									.filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString()))
									.collect(Collectors.toList());
								RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
								ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
								ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
								MemberPojo memberPojo = new MemberPojo();
								memberPojo.setMemberIdLong(ObjUtils.getLong(listSelectedRow.getPrimaryKeyValue()));
								memberPojo.setMemberNameString(listSelectedRow.getName());
								memberPojo.setMemberNumberString(listSelectedRow.getNumber());
								Map<String, Object> dataMap = listSelectedRow.getDataMap();
								// The view id is read from the row's data map as a Long. When the
								// dimension has no such view, only the view id is set on the
								// member.
								Long viewId = (Long)dataMap.get("viewid");
								Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
								View view = dimension.getView(viewId);
								if (view != null) {
									memberPojo.setViewNumberString(view.getNumber());
									memberPojo.setViewNameString(view.getName());
								}
								memberPojo.setViewIdString(IDUtils.toString(viewId));
								// member numbers starting with "@" are variables
								memberPojo.setVariableBoolean(StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@"));
								ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
								ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
							}
						});
						// Runs for every cell type, because the returns above leave only the inner
						// lambda. The cleared selection is therefore stored and the table
						// re-rendered even when no cell value changed.
						CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
						CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
						commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
						RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
					});
					break;
				}
				case "btn_rule_batch_import" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						switch (returnDataToParentPojo.getTypeString()) {
							case "btnok" : {
								LambdaUtils.run(() -> {

									try {

										RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
										String paramString = returnDataToParentPojo.getParamString();
										ImportPojo importPojo = JsonUtils.readValue(paramString, ImportPojo.class);
										Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair = RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(this.getView(), importPojo, ruleBatchPlanPojo);
										// A false flag from the import check ends the import
										// without touching the plan or the page.
										if (!Boolean.TRUE.equals(needCreateNewRuleBatchPlanRowPojoListPair.getLeft())) {
											return;
										}
										List<RuleBatchPlanRowPojo> importPojoRuleBatchPlanRowPojoList = needCreateNewRuleBatchPlanRowPojoListPair.getRight();
										if (CollectionUtils.isNotEmpty(importPojoRuleBatchPlanRowPojoList)) {
											if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() == null) {
												ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(new ArrayList<>(importPojoRuleBatchPlanRowPojoList.size()));
											}
											// One auto-increment number is generated per imported
											// row and assigned by position. For example, 3 rows
											// take entries 0, 1 and 2 of the list.
											List<String> autoIncrementRuleNumberStringList = RuleUtils.getAutoIncrementRuleNumberStringList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), importPojoRuleBatchPlanRowPojoList.size());
											LambdaUtils.forEach(importPojoRuleBatchPlanRowPojoList, (indexInteger, item) -> {
												item.setNumberString(autoIncrementRuleNumberStringList.get(indexInteger));
											});
											ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(importPojoRuleBatchPlanRowPojoList);
										}
										// Checked after the rows are appended but before the cache
										// put. When the check throws, the cached plan stays as it
										// was.
										RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
										ruleBatchPlanPojo.setSelectAllBoolean(false);
										CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
										CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
										commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
										this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "RuleBatchPlugin_39", "epm-eb-formplugin", new Object[0]));
										RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
									} catch (KDBizException kdBizException) {
										throw kdBizException;
									} catch (Throwable throwable) {
										log.error("导入文件有误", throwable);
										this.getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看错误日志。", "ImportPlugin_4", "epm-eb-formplugin", new Object[0]));
									}
								});
								break;
							}
							case "download_template" : {
								LambdaUtils.run(() -> {

									RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
									XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, false));
									// The file name carries the current date string.
									WriteExcelUtil.downFile(this.getView(), xssfWorkbook, ResManager.loadResFormat("批量规则模板_%1.xlsx", "RuleBatchPlugin_12", "epm-eb-formplugin", new Object[] {StrUtils.getDataString()}));
								});
								break;
							}
							default : {
								break;
							}
						}
					});
					break;
				}
				case "re_edit_rule_template" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						switch (returnDataToParentPojo.getTypeString()) {
							case "btnok" : {
								LambdaUtils.run(() -> {

									RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
									// The batch's rule relations are deleted in a transaction
									// before the template is reopened for editing.
									DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
									// The template model is read back from the page cache under
									// "customEventArgs". Its first rule row is made editable
									// again.
									ModelPojo modelPojo = JsonUtils.readValue((String) this.getPageCache().get("customEventArgs"), ModelPojo.class);
									RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
									ruleManageRowPojo.setReadOnlyBoolean(false);
									RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
									CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
									// The batch table is replaced by an empty div.
									commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
									// Resets the plan to its pre-build state: not created, with no
									// template, no rows and no selection.
									ruleBatchPlanPojo.setCreatedBoolean(false);
									ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
									ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
									ruleBatchPlanPojo.setSelectRowIdStringList(null);
									CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
									this.clearDimmembentity();
									RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
								});
								break;
							}
							default : {
								break;
							}
						}
					});
					break;
				}
				case "build_table_confirm" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						// Only a confirmed dialog builds the table.
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString()) || !"btnok".equals(returnDataToParentPojo.getTypeString())) {
							return;
						}
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
						// The table is built from the template stored on the cached plan.
						this.buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
					});
					break;
				}
				default : {
					break;
				}
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#closedCallBack", ex);
		}
	}

}
