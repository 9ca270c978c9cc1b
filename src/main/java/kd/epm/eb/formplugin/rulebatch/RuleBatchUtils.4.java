package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

	/*
	 * Builds the left-scope cells of a rule row: for each dimension the member list, the remove markers
	 * and, for rows that are not enabled, the delete and edit icons.
	 */
	public static void setLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, String commonComponentIdString
			, Map<String, RangeEnum> rangeEnumMap
			, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, ElementPojo trElementPojo
			, Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap){

		// With no left formula the map is empty. Every dimension then renders an empty member div,
		// and for rows that are not enabled it still gets the search (edit) icon, so the user can
		// fill it in.
		Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = LambdaUtils.get(() -> {

			RuleBatchPlanFormulaPojo rowLeftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();

			if (rowLeftRuleBatchPlanFormulaPojo == null) {
				return Collections.emptyMap();
			}

			// Collectors.toMap throws IllegalStateException if two scopes share a dimension
			// number, so each dimension may appear at most once in the left formula. A null scope
			// list would fail here with a NullPointerException.
			return rowLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().stream().collect(Collectors.toMap(RuleBatchPlanScopePojo::getDimensionNumberString, item -> item));
		});

		// Columns follow the order of the template's individual range list, not the order of the
		// scopes. A scope whose dimension is not in this list is never rendered.
		for (RuleRangePojo individualRuleRangePojo : ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList()) {

			// May be null when the row has no scope for this dimension. The cell is still created
			// so the columns stay aligned with the header.
			RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(individualRuleRangePojo.getNumberString());

			ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));

			// The td is attached before it is filled. Everything added later through tdElementPojo
			// lands in the row in the order below.
			trElementPojo.getElementPojoList().add(tdElementPojo);

			LambdaUtils.run(() -> {
				ElementPojo memberElementPojo = ElementUtils.createDivElementPojo().setElementPojoList(new ArrayList<>(16));
				tdElementPojo.getElementPojoList().add(memberElementPojo);

				// Without a scope or members, the cell holds only the empty member div, with no
				// braces or delete icons.
				if (ruleBatchPlanScopePojo == null) {
					return;
				}

				List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();

				if (CollectionUtils.isEmpty(memberPojoList)) {
					return;
				}

				// The left list holds members whose remove flag is TRUE. The right list holds all
				// others, including those whose flag is null.
				Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

				List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
				List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();

				memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"))
						.setValueString("{"));

				LambdaUtils.run(() -> {
					String viewNameString = LambdaUtils.get(() -> {
						// The view name comes from the first member only. memberPojoList is
						// non-empty here because of the check above, so get(0) is in range.
						String _viewNameString = memberPojoList.get(0).getViewNameString();

						if (StringUtils.isNotBlank(_viewNameString)) {
							// A full-width colon follows a non-blank view name. For example, a
							// view named V shows as "V：" before the members.
							return _viewNameString + "：";
						}

						return _viewNameString;
					});

					if (StringUtils.isBlank(viewNameString)) {
						return;
					}

					ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

					divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("#989898")).setValueString(viewNameString);

					memberElementPojo.getElementPojoList().add(divElementPojo);
				});

				LambdaUtils.run(() -> {
					if (CollectionUtils.isEmpty(normalMemberPojoList)) {
						return;
					}

					int normalMemberPojoListSizeInt = normalMemberPojoList.size();

					for (int i = 0; i < normalMemberPojoListSizeInt; i++) {
						MemberPojo normalMemberPojo = normalMemberPojoList.get(i);

						int finalI = i;
						LambdaUtils.run(() -> {
							ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

							memberElementPojo.getElementPojoList().add(divElementPojo);

							String showValueString = getShowValueString(modelCacheHelper, rangeEnumMap, individualRuleRangePojo, normalMemberPojo);

							// Every member after the first gets a leading comma. For example,
							// members A, B, C give "A", ",B", ",C", which read as A,B,C.
							if (finalI != 0) {
								showValueString = "," + showValueString;
							}

							divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(showValueString);

							// Only members whose prop flag is TRUE become links with a click
							// handler. Others stay as plain text.
							if (!Boolean.TRUE.equals(normalMemberPojo.getPropBoolean())) {
								return;
							}

							divElementPojo.setClassStringList(Lists.newArrayList("link-color","link-color-hover","link-color-active","cursor_pointer"));

							LambdaUtils.run(() -> {

								EventPojo eventPojo = new EventPojo();

								eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
								eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
								eventPojo.setPreventDefaultBoolean(true);
								eventPojo.setMethodNameString("windowFrontMethodProxyV2");

								RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

								ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
								ruleBatchCellPojo.setMemberPojo(normalMemberPojo);
								// Each clickable piece gets a new global id as its key in
								// ruleBatchCellPojoMap. The onclick payload carries only this id,
								// so the handler must resolve the cell from the map. The map
								// therefore has to outlive this call.
								ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
								// Taken from the scope here but from the range below. Both are
								// equal, because the scope was looked up by the range's number.
								ruleBatchCellPojo.setDimensionNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());

								ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

								EventExtraPojo eventExtraPojo = new EventExtraPojo();

								eventExtraPojo.setMethodNameString("rule_batch_rule_click_prop");
								eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

								eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

								divElementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
							});

						});

						// This icon is added after the member's text div, so each member is
						// followed by its own delete icon, before the next comma.
						LambdaUtils.run(() -> {
							// Enabled rows are read-only, so no delete icons are added to them.
							if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
								return;
							}

							ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

							elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

							memberElementPojo.getElementPojoList().add(elementPojo);

							EventPojo eventPojo = new EventPojo();

							eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
							eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
							eventPojo.setPreventDefaultBoolean(true);
							eventPojo.setMethodNameString("windowFrontMethodProxyV2");

							RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

							ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
							// The type tells the delete handler that this member came from the
							// normal list rather than the remove group.
							ruleBatchCellPojo.setTypeString("rule_batch_rule_normal_member");
							ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
							ruleBatchCellPojo.setMemberPojo(normalMemberPojo);
							ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

							ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

							EventExtraPojo eventExtraPojo = new EventExtraPojo();

							eventExtraPojo.setMethodNameString("delete_rule_batch_cell_item_content");
							eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

							eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

							elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
						});
					}

				});

				LambdaUtils.run(() -> {
					if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
						return;
					}

					// A comma separates the normal members from the Remove( group only when both
					// are present. For example, A and removed B show as {A,Remove(B)}.
					if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
						ElementPojo divElementPojo_D2 = ElementUtils.createDivElementPojo();

						divElementPojo_D2.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(",");

						memberElementPojo.getElementPojoList().add(divElementPojo_D2);
					}

					ElementPojo divElementPojo = ElementUtils.createDivElementPojo();

					divElementPojo.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("red")).setValueString("Remove(");

					memberElementPojo.getElementPojoList().add(divElementPojo);

					int normalMemberPojoListSizeInt = needRemoveMemberPojoList.size();

					for (int i = 0; i < normalMemberPojoListSizeInt; i++) {
						MemberPojo needRemoveMemberPojo = needRemoveMemberPojoList.get(i);

						int finalI = i;
						LambdaUtils.run(() -> {

							ElementPojo divElementPojo_D3 = ElementUtils.createDivElementPojo();

							memberElementPojo.getElementPojoList().add(divElementPojo_D3);

							String showValueString = getShowValueString(modelCacheHelper, rangeEnumMap, individualRuleRangePojo, needRemoveMemberPojo);

							// Numbering restarts at zero for the remove group, so its first member
							// has no leading comma after "Remove(".
							if (finalI != 0) {
								showValueString = "," + showValueString;
							}

							divElementPojo_D3.setStylePojo(new StylePojo().setDisplayString("inline-block")).setValueString(showValueString);

							if (!Boolean.TRUE.equals(needRemoveMemberPojo.getPropBoolean())) {
								return;
							}

							divElementPojo_D3.setClassStringList(Lists.newArrayList("link-color","link-color-hover","link-color-active","cursor_pointer"));

							LambdaUtils.run(() -> {

								EventPojo eventPojo = new EventPojo();

								eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
								eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
								eventPojo.setPreventDefaultBoolean(true);
								eventPojo.setMethodNameString("windowFrontMethodProxyV2");

								RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

								ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
								ruleBatchCellPojo.setMemberPojo(needRemoveMemberPojo);
								ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
								ruleBatchCellPojo.setDimensionNumberString(ruleBatchPlanScopePojo.getDimensionNumberString());

								ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

								EventExtraPojo eventExtraPojo = new EventExtraPojo();

								eventExtraPojo.setMethodNameString("rule_batch_rule_click_prop");
								eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

								eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

								divElementPojo_D3.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
							});

						});

						LambdaUtils.run(() -> {
							if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
								return;
							}

							ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

							elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

							memberElementPojo.getElementPojoList().add(elementPojo);

							EventPojo eventPojo = new EventPojo();

							eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
							eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
							eventPojo.setPreventDefaultBoolean(true);
							eventPojo.setMethodNameString("windowFrontMethodProxyV2");

							RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

							ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
							// This type marks the member as part of the remove group, so the same
							// delete action can tell the two lists apart.
							ruleBatchCellPojo.setTypeString("rule_batch_rule_need_remove_member");
							ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
							ruleBatchCellPojo.setMemberPojo(needRemoveMemberPojo);
							ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

							ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

							EventExtraPojo eventExtraPojo = new EventExtraPojo();

							eventExtraPojo.setMethodNameString("delete_rule_batch_cell_item_content");
							eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

							eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

							elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
						});
					}

					// The closing parenthesis is added after all removed members and their icons.
					ElementPojo divElementPojo_D3 = ElementUtils.createDivElementPojo();

					divElementPojo_D3.setStylePojo(new StylePojo().setDisplayString("inline-block").setColorString("red")).setValueString(")");

					memberElementPojo.getElementPojoList().add(divElementPojo_D3);
					
					// This icon after ")" clears the whole remove group. It uses a callback keyed
					// by rule_batch_rule_clear_remove instead of a per-member delete, so its cell
					// has no member and no type.
					LambdaUtils.run(() -> {
						if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
							return;
						}

						ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

						elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

						memberElementPojo.getElementPojoList().add(elementPojo);

						EventPojo eventPojo = new EventPojo();

						eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
						eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
						eventPojo.setPreventDefaultBoolean(true);
						eventPojo.setMethodNameString("windowFrontMethodProxyV2");

						RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

						ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
						ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
						ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

						ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

						EventExtraPojo eventExtraPojo = new EventExtraPojo();

						eventExtraPojo.setMethodNameString("call_back");
						eventExtraPojo.setCallBackKeyNameString("rule_batch_rule_clear_remove");
						eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

						eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

						elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
					});
				});

				// The closing brace is always added once the opening brace was written, whether or
				// not any member was shown.
				memberElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo()
						.setStylePojo(new StylePojo().setDisplayString("inline-block"))
						.setValueString("}"));

				// This delete icon clears the whole dimension cell. It goes in its own div in the
				// td, outside the member div, so it follows the braces instead of sitting inside
				// them.
				LambdaUtils.run(() -> {
					if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
						return;
					}

					ElementPojo elementPojo = ElementUtils.create("i").setStylePojo(new StylePojo().setColorString ("red"));

					elementPojo.setClassStringList(Lists.newArrayList("el-icon-circle-close", "cursor_pointer"));

					tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

					EventPojo eventPojo = new EventPojo();

					eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
					eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
					eventPojo.setPreventDefaultBoolean(true);
					eventPojo.setMethodNameString("windowFrontMethodProxyV2");

					RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

					ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
					// The same type as the edit icon below. The handler tells delete from edit by
					// the method name in the event, not by this type.
					ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
					ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
					ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

					ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

					EventExtraPojo eventExtraPojo = new EventExtraPojo();

					eventExtraPojo.setMethodNameString("delete_rule_batch_cell_content");
					eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

					eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

					elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
				});

			});

			// Checked again outside the lambda, because the return statements inside only leave
			// the lambdas; continue skips the edit icon for enabled rows.
			if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())){
				continue;
			}

			// This search icon opens the cell editor. It is added for every dimension of a row
			// that is not enabled, even when the dimension has no scope.
			ElementPojo elementPojo = ElementUtils.create("i");

			elementPojo.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));

			tdElementPojo.getElementPojoList().add(ElementUtils.createDivElementPojo().setElementPojoList(Lists.newArrayList(elementPojo)));

			EventPojo eventPojo = new EventPojo();

			eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
			eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
			eventPojo.setPreventDefaultBoolean(true);
			eventPojo.setMethodNameString("windowFrontMethodProxyV2");

			RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();

			ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
			ruleBatchCellPojo.setTypeString("rule_batch_rule_left_scope");
			ruleBatchCellPojo.setDimensionNumberString(individualRuleRangePojo.getNumberString());
			ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());

			ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

			EventExtraPojo eventExtraPojo = new EventExtraPojo();

			eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
			eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());

			eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

			elementPojo.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
		}
	}

}
