package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Plugin for the batch rule page. Tool clicks and field changes are forwarded to the custom
 * front-end control through saveModelPojo with a callback name. Page context and plan state are
 * kept in the page cache.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
		BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

	/**
	 * 添加到编辑区域
	 */
	public void dealToolClick(String nodeKeyString) {
		ToolEnum toolEnum = ToolEnum.getToolEnumByKey(nodeKeyString);

		if (toolEnum == null) {
			return;
		}

		// Tools with a show string are inserted into the formula. Tools without one open the
		// function page only when the tool is ALL or sits one or two levels below it; any other
		// tool does nothing.
		if(StringUtils.isNotEmpty(toolEnum.getShowStr())){
		List<FormulaPojo> formulaPojoList = new ArrayList<>(16);
		// Under COMPUTE the whole show string is one text token, with no splitting.
		if (toolEnum.getParent() == ToolEnum.COMPUTE) {
			FormulaPojo formulaPojo = new FormulaPojo();
			formulaPojo.setValueString(toolEnum.getShowStr());
			formulaPojo.setTypeString("text");
			formulaPojoList.add(formulaPojo);
		} else if (toolEnum.isShowInPage()) {
			String showStrString = toolEnum.getShowStr();
			// Show strings under three characters become one text token per character, so ">="
			// yields the two tokens ">" and "=".
			if (showStrString.length() < 3) { // 比如：+
				for (String itemString : showStrString.split("")) {
					FormulaPojo formulaPojo = new FormulaPojo();
					formulaPojo.setValueString(itemString);
					formulaPojo.setTypeString("text");
					formulaPojoList.add(formulaPojo);
				}
			} else {
				// Longer show strings are treated as a function call: spaces are dropped and the
				// text is split at the first "(" only. For "IF (a, b)" the head "IF" becomes one
				// token, then "(", "a", ",", "b", ")" follow as single-character text tokens.
				String newShowStrString = showStrString.replaceAll(" ", "");
				String[] newShowStrItemStringArray = newShowStrString.split("\\(", 2);

				FormulaPojo formulaPojo = new FormulaPojo();
				formulaPojo.setValueString(newShowStrItemStringArray[0]);
				// The head token is typed "logic" for LOGIC and "other" for MATH, FINANCE and
				// DateFun parents; no other parent sets a type here.
				if (toolEnum.getParent() == ToolEnum.LOGIC) {
					formulaPojo.setTypeString("logic");
				} else if (toolEnum.getParent() == ToolEnum.MATH || toolEnum.getParent() == ToolEnum.FINANCE
						|| toolEnum.getParent() == ToolEnum.DateFun) {
					formulaPojo.setTypeString("other");
				}
				RuleUtils.setTipString(toolEnum, formulaPojo);
				formulaPojoList.add(formulaPojo);

				for (String itemString : newShowStrString.substring(newShowStrItemStringArray[0].length())
						.split("")) {
					FormulaPojo itemFormulaPojo = new FormulaPojo();
					itemFormulaPojo.setValueString(itemString);
					itemFormulaPojo.setTypeString("text");
					formulaPojoList.add(itemFormulaPojo);
				}
			}
		}
		// The list stays empty when the tool is neither under COMPUTE nor shown in page, and then
		// the front end is not called. The tokens must be in the page cache before the callback is
		// invoked.
		if (CollectionUtils.isNotEmpty(formulaPojoList)) {
			// 当前插入的公式
			getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));

			RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
					"frontCallEndUpdateFormulaOrFunction");
		}
		} else if(toolEnum == ToolEnum.ALL
				|| toolEnum.getParent() == ToolEnum.ALL
				|| (toolEnum.getParent() != null && toolEnum.getParent().getParent() == ToolEnum.ALL)){
			String functionKey = toolEnum.getCode();
			// The function group reaches the function page through the page cache, so it is stored
			// before the front end is called.
			getPageCache().put("functiontype", functionKey);

			RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
					"showFunctionNewPage");
		}
	}

	@Override
	public void click(EventObject evt) {
		try {
			Control control = (Control) evt.getSource();
			String keyString = control.getKey();

			switch (keyString) {

			case "dimmember": {
				LambdaUtils.run(() -> {
					String dimensionNumberString = getEntryEntityCurrentDimensionNumber();

					// A row without a dimension number has nothing to pick members for.
					if (StringUtils.isBlank(dimensionNumberString)) {
						return;
					}

					int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
					DynamicObject dynamicObject = this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
					// Within a row, the dimension member and the individual dimension are
					// exclusive, so a checked row blocks member selection.
					boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
					// 维度成员和个性维度仅允许二选一。
					if (Boolean.TRUE.equals(individualDimensionBoolean)) {
						this.getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅允许二选一。",
								"RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
						return;
					}

					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dimmember");
				});
				break;
			}

			// 维度树下一条
			case "searchnext": {
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						"accounttree", "accounttree_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			}
			// 维度树上一条
			case "searchbefore": {
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						"accounttree", "accounttree_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			}
			default: {
				break;
			}
			}

		} catch (Exception ex) {
			// Any failure in the handler goes to dealException with this tag instead of
			// propagating to the form.
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#click", ex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			String nameString = e.getProperty().getName();
			switch (nameString) {
			case "maindimview": {
				ChangeData changeData = e.getChangeSet()[0];
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
				// Only the first change in the set is used. A change from or to an empty view is
				// ignored.
				if (newValue == null || oldValue == null) {
					break;
				}
				// The flag is read and removed in one step, so one non-blank flag skips exactly
				// one change. It is consumed only after the null check passes.
				String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
				// 本操作不触发事件，反复横跳
				if (StringUtils.isNotBlank(customParams)) {
					break;
				}
				{
					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
					ruleBatchPageContextPojo.setMainViewId(newValue.getLong("id"));
					ruleBatchPageContextPojo.setOldMainViewId(oldValue.getLong("id"));
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
				}
				RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "changeMainDimensionView");
				break;
			}
			case "leftdataset": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];
					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					// Blank or unchanged values return before the flag is read, so such a change
					// does not consume it.
					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					// Both the new and the old value are recorded in the page context before the
					// published check. The rollback below receives that context.
					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					ruleBatchPageContextPojo.setLeftdatasetNumberString(newValueString);
					ruleBatchPageContextPojo.setOldLeftdatasetNumberString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						// Any enabled rule set for this plan blocks the switch. The field is
						// rolled back, an error is shown, and the front end is not notified.
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "leftdataset");
				});

				break;
			}
			case "belongdimension": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];
					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					ruleBatchPageContextPojo.setDimensionNumberString(newValueString);
					ruleBatchPageContextPojo.setOldDimensionNumberString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "belongdimension");
				});
				break;
			}
			case "executerange": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];

					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					ruleBatchPageContextPojo.setExecuterangeString(newValueString);
					ruleBatchPageContextPojo.setOldExecuterangeString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						// This is the same published check, but the execution range is restored
						// with rollbackExecuterange.
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "executerange");
				});

				break;
			}
			case "dimmember": {
				// Only clearing is acted on here; other member changes need no handling.
				dealRangeDimMembClean(e);
				break;
			}
			case "checkboxfield": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];

					// The dimension number is read from the row that changed, not from the current
					// row.
					String dimensionNumberString = (String) getModel().getValue("dimensionnum",
							changeData.getRowIndex());
					if (StringUtils.isBlank(dimensionNumberString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "checkboxfield");
				});
				break;
			}
			default: {
				break;
			}
			}

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#propertyChanged", ex);
		}
	}

	/**
	 * 范围维度成员被清空时，通知前端处理。
	 */
	public void dealRangeDimMembClean(PropertyChangedArgs e) {
		Object newVal = e.getChangeSet()[0].getNewValue();
		// Null and an empty string both count as cleared. Rows without a dimension number are not
		// reported.
		if (newVal == null || "".equals(newVal)) { // 范围维度成员已经被清空了
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String dimNum = (String) this.getModel().getValue("dimensionnum", rowIndex);
			if (dimNum != null) {
				RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
			}
		}
	}

}
