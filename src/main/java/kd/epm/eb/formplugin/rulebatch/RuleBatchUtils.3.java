package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

	/**
	 * Renders one table cell per independent dimension of each head-side right formula into
	 * trElementPojo, and registers every clickable icon in ruleBatchCellPojoMap under a fresh
	 * unique key so a later click event can be resolved back to its row, formula and dimension.
	 */
	public static void setRightScope(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, String commonComponentIdString, List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, ElementPojo trElementPojo, Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap) {
		final Map<String, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoMap = LambdaUtils.get(() -> {
			List<RuleBatchPlanFormulaPojo> rowRightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
			if (CollectionUtils.isEmpty(rowRightRuleBatchPlanFormulaPojoList)) {
				return Collections.emptyMap();
			}

			// Collectors.toMap throws IllegalStateException when two right formulas on the row
			// share a uuid, and fails on a null value, so row formula uuids must be unique.
			return rowRightRuleBatchPlanFormulaPojoList.stream().collect(Collectors.toMap(item -> item.getFormulaPojo().getUuidString(), item -> item));
		});

		for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
			final Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {
				// Head formulas with no matching row formula get an empty scope map, so their
				// cells still render but show no members.
				RuleBatchPlanFormulaPojo rowRuleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoMap.get(ruleBatchPlanFormulaPojo.getFormulaPojo().getUuidString());
				if (rowRuleBatchPlanFormulaPojo == null) {
					return Collections.emptyMap();
				}

				// Keyed by dimension number; a repeated dimension in one formula's scope list
				// makes toMap throw.
				return rowRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(item -> item.getDimensionNumberString(), item -> item));
			});

			FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();
			// A formula without independent dimensions adds no cells, so the number of td elements
			// per row depends on each formula's dimension list.
			if (CollectionUtils.isEmpty(formulaPojo.getIndividualDimensionNumberStringList())) {
				continue;
			}

			// 遍历独立的维度
			for (String individualDimensionNumberString : formulaPojo.getIndividualDimensionNumberStringList()) {
				RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualDimensionNumberString);

				ElementPojo tdElementPojo = ElementUtils.create("td");
				// The cell is appended before its content is filled, so an empty td still keeps
				// column alignment when the scope is missing or has no members.
				trElementPojo.getElementPojoList().add(tdElementPojo);

				tdElementPojo.setElementPojoList(new ArrayList<>(2));
				ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setElementPojoList(new ArrayList<>(16));
				tdElementPojo.getElementPojoList().add(memberElementPojo);

				LambdaUtils.run(() -> {
					if (ruleBatchPlanScopePojo == null) {
						return;
					}

					List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
					if (CollectionUtils.isEmpty(memberPojoList)) {
						return;
					}

					// 视图名称前缀
					String viewName = StringUtils.EMPTY;
					// Only the first member's view name is used as the prefix; members from other
					// views in the same scope are not labelled separately.
					String viewNameStr = memberPojoList.get(0).getViewNameString();
					if (StringUtils.isNotBlank(viewNameStr)) {
						viewName = viewNameStr + "：";
					}
					if (StringUtils.isNotBlank(viewName)) {
						ElementPojo divElementPojo1 = ElementUtils.createDivElementPojo();
						divElementPojo1.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("#989898")).setValueString(viewName);
						memberElementPojo.getElementPojoList().add(divElementPojo1);
					}

					String valueString = memberPojoList.stream().map(item -> {
						// Variable and property entries keep their stored name because they are
						// not looked up as members of the dimension.
						if (Boolean.TRUE.equals(item.getVariableBoolean())) {
							return item.getMemberNameString();
						}

						if (Boolean.TRUE.equals(item.getPropBoolean())) {
							return item.getMemberNameString();
						}

						// Any other entry is resolved through the model cache by dimension, view
						// id and member number; member.getName() is called without a null check,
						// so a member absent from the cache throws here.
						Member member = modelCacheHelper.getMember(individualDimensionNumberString, IDUtils.toLong(item.getViewIdString()), item.getMemberNumberString());
						return member.getName();
					}).collect(Collectors.joining(","));
					ElementPojo divElementPojo2 = ElementUtils.createDivElementPojo();
					divElementPojo2.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(valueString);
					memberElementPojo.getElementPojoList().add(divElementPojo2);

					LambdaUtils.run(() -> {
						// Rows that are enabled are shown read-only: the delete icon is only added
						// to disabled rows.
						if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
							return;
						}

						ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString("red"));
						elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));
						tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

						EventPojo eventPojo = new EventPojo();
						eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
						eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
						eventPojo.setPreventDefaultBoolean(true);
						eventPojo.setMethodNameString("windowFrontMethodProxyV2");

						RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
						ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
						ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
						ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
						ruleBatchCellPojo.setFormulaPojoUuidString(formulaPojo.getUuidString());
						ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
						// Each icon gets its own cell entry; a click carries only the unique key,
						// so removing this put would leave the event unresolvable.
						ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

						EventExtraPojo eventExtraPojo = new EventExtraPojo();
						eventExtraPojo.setMethodNameString("delete_rule_batch_cell_content");
						eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
						eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

						elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
					});
				});

				// Same read-only rule for the edit icon; it is skipped even when the scope is
				// empty, so disabled rows can always open the editor for a dimension.
				if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
					continue;
				}

				LambdaUtils.run(() -> {
					// 查询小图标
					ElementPojo elementPojo = ElementUtils.create("i");
					elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active", "cursor_pointer"));
					tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

					EventPojo eventPojo = new EventPojo();
					eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
					eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxyV2");

					RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
					ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
					ruleBatchCellPojo.setTypeString("rule_batch_rule_right_scope");
					// A separate key from the delete icon's, so edit and delete on the same cell
					// map to distinct entries with the same row, formula and dimension.
					ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
					ruleBatchCellPojo.setFormulaPojoUuidString(formulaPojo.getUuidString());
					ruleBatchCellPojo.setDimensionNumberString(individualDimensionNumberString);
					ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

					EventExtraPojo eventExtraPojo = new EventExtraPojo();
					eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
					eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
					eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

					elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
				});
			}
		}
	}

}
