package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleBatchUtils {

	public static void updateMemberScope(IModelCacheHelper modelCacheHelper, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo) {
		List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
		if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
			return;
		}
		// Right-side formulas are keyed by formula UUID so that each formula of the managed row
		// can find its batch-plan counterpart. Formulas with no counterpart are left untouched.
		LinkedHashMap<String/*公式ID*/, RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoLinkedHashMap = rightRuleBatchPlanFormulaPojoList.stream()
				.collect(LambdaUtils.toLinkedHashMap(item -> item.getFormulaPojo().getUuidString(),
						item -> item));

		for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
			RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanFormulaPojoLinkedHashMap.get(formulaPojo.getUuidString());
			if (ruleBatchPlanFormulaPojo == null) {
				continue;
			}
			List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
			if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
				continue;
			}
			List<FormulaMembPojo> formulaMembPojoList = ruleBatchPlanScopePojoList.stream()
					.map(item -> {
						List<MemberPojo> memberPojoList = item.getMemberPojoList();
						if (CollectionUtils.isEmpty(memberPojoList)) {
							return null;
						}
						// Only the first member of each scope entry is used. Entries without
						// members yield null and are filtered out below.
						MemberPojo memberPojo = memberPojoList.get(0);
						// Variable members are not looked up in the cache. The member number
						// doubles as the show number, and no member id or view is set.
						if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
							FormulaMembPojo newFormulaMembPojo = new FormulaMembPojo();
							newFormulaMembPojo.setDimNumber(item.getDimensionNumberString());
							newFormulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
							newFormulaMembPojo.setShowNumberString(memberPojo.getMemberNumberString());
							newFormulaMembPojo.setNameString(memberPojo.getMemberNameString());
							newFormulaMembPojo.setVariable(true);
							return newFormulaMembPojo;
						}
						FormulaMembPojo newFormulaMembPojo = new FormulaMembPojo();
						newFormulaMembPojo.setDimNumber(item.getDimensionNumberString());
						newFormulaMembPojo.setNumberString(memberPojo.getMemberNumberString());
						// Only non-variable members are resolved through the model cache by
						// dimension, view id and number. The show number, name and id then come
						// from the cached member and not from the scope entry.
						Member member = modelCacheHelper.getMember(item.getDimensionNumberString(), IDUtils.toLong(memberPojo.getViewIdString()), newFormulaMembPojo.getNumberString());
						newFormulaMembPojo.setShowNumberString(member.getShowNumber());
						newFormulaMembPojo.setNameString(member.getName());
						newFormulaMembPojo.setMemberIdString(ObjUtils.getString(member.getId()));
						newFormulaMembPojo.setViewIdString(memberPojo.getViewIdString());
						newFormulaMembPojo.setViewNumberString(memberPojo.getViewNumberString());
						newFormulaMembPojo.setViewNameString(memberPojo.getViewNameString());
						return newFormulaMembPojo;
					})
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			// With no existing non-main members, the built list replaces the old one outright,
			// even if it is empty.
			if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
				formulaPojo.setNotMainMemberList(formulaMembPojoList);
				continue;
			}
			LinkedHashMap<String, FormulaMembPojo> formulaMembPojoLinkedHashMap = formulaPojo.getNotMainMemberList().stream()
					.collect(LambdaUtils.toLinkedHashMap(item -> item.getNumberString(),
							item -> item));
			for (FormulaMembPojo formulaMembPojo : formulaMembPojoList) {
				// Existing members keep their place and value when they share a member number. New
				// scope members are added only when their number is not present yet, and they go
				// after the existing ones in scope order.
				formulaMembPojoLinkedHashMap.putIfAbsent(formulaMembPojo.getNumberString(), formulaMembPojo);
			}
			formulaPojo.setNotMainMemberList(new ArrayList<>(formulaMembPojoLinkedHashMap.values()));
		}
	}

	public static List<String> getSelectRowIdStringList(CustomEventArgs customEventArgs) {
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		JsonNode selectRowArrayJsonNode = jsonNode.get("select_row_array");
		// Returns null, not an empty list, when the key is missing, is not an array or is an empty
		// array. Callers must check for null.
		if (selectRowArrayJsonNode instanceof ArrayNode && selectRowArrayJsonNode.size() != 0) {
			ArrayNode arrayNode = (ArrayNode) selectRowArrayJsonNode;
			List<String> idStringList = new ArrayList<>(16);
			for (JsonNode itemJsonNode : arrayNode) {
				idStringList.add(itemJsonNode.asText());
			}
			// Drops the "select_all" marker so that only row ids are returned. List.remove(Object)
			// removes only the first occurrence.
			idStringList.remove("select_all");
			return idStringList;
		}
		return null;
	}

	public static void setWidthAndHeight(RuleBatchPlanPojo ruleBatchPlanPojo, CustomEventArgs customEventArgs) {
		if (ruleBatchPlanPojo == null) {
			return;
		}
		JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
		// A StylePojo is created even when neither dimension ends up being set.
		if (ruleBatchPlanPojo.getStylePojo() == null) {
			ruleBatchPlanPojo.setStylePojo(new StylePojo());
		}
		// Width and height are parsed independently. A bad or missing value for one still lets the
		// other be applied.
		LambdaUtils.run(() -> {
			JsonNode itemJsonNode = jsonNode.get("width");
			if (itemJsonNode == null) {
				return;
			}
			String valueString = itemJsonNode.asText();
			if (StringUtils.isBlank(valueString)) {
				return;
			}
			if (!NumberUtils.isCreatable(valueString)) {
				return;
			}
			BigDecimal bigDecimal = new BigDecimal(valueString);
			// Values below 1 are ignored, so the existing style value is kept. For example, "0.5"
			// is skipped and "120.7" becomes "120px" because intValue truncates.
			if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
				return;
			}
			ruleBatchPlanPojo.getStylePojo().setWidthString(bigDecimal.intValue() + "px");
		});
		LambdaUtils.run(() -> {
			JsonNode itemJsonNode = jsonNode.get("height");
			if (itemJsonNode == null) {
				return;
			}
			String valueString = itemJsonNode.asText();
			if (StringUtils.isBlank(valueString)) {
				return;
			}
			if (!NumberUtils.isCreatable(valueString)) {
				return;
			}
			BigDecimal bigDecimal = new BigDecimal(valueString);
			if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
				return;
			}
			ruleBatchPlanPojo.getStylePojo().setHeightString(bigDecimal.intValue() + "px");
		});
	}

	public static Integer getMaxColumnInteger(RuleBatchPlanPojo ruleBatchPlanPojo) {
		RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
		RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
		// The total is four fixed columns, plus one per left-side scope dimension, plus the
		// right-side columns. For example, 2 left scopes and right columns of 3 give 4 + 2 + 3 =
		// 9.
		return 4 + headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size() + getRightColumnInteger(headRuleBatchPlanRowPojo);
	}

	public static Integer getRightColumnInteger(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo) {
		int columnCount = 0;
		for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
			List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
			// A formula without individual dimensions still takes one column. Otherwise it takes
			// one column per individual dimension, so formulas with [] and [a, b] give 1 + 2 = 3.
			if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
				columnCount++;
				continue;
			}
			columnCount += individualDimensionNumberStringList.size();
		}
		return columnCount;
	}
}
