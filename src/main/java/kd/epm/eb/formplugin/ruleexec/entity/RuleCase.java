/*
 * Models a business rule execution case and builds one from a stored DynamicObject. The static
 * factory `of` copies the header fields, then turns each entry of the "selectruleentity"
 * collection into a RuleRow. It looks up each referenced rule in the local rule cache for the
 * case's business model, and falls back to a database query only while the case's update status is
 * NONE. Each row also gets its member range, parsed from the entry's JSON.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * @className: RuleCase
 * @description: 业务规则执行案例
 **/
public class RuleCase implements Serializable{
	private static final long serialVersionUID = -7158281633536715516L;
	/**
	 * 规则案例实体的主键id
	 */
	private Long id;

	/**
	 * 模型id
	 */
	private Long modelId;

	/**
	 * 业务模型id
	 */
	private Long bizModelId;

	/**
	 * 数据集id
	 */
	private Long dataSetId;

	/**
	 * 案例编码
	 */
	private String caseNumber;

	/**
	 * 案例名称
	 */
	private String caseName;

	/**
	 * 更新状态
	 */
	private CaseUpdateStatusEnum status;

	/**
	 * 表格中的行数据
	 */
	private List<RuleRow> rowList;

	/**
	 * 禁用提示：true，可禁用 false，不可禁用
	 */
	private Boolean allowDisable;

	/**
	 * 类别 规则案例类型
	 * RuleExecCaseTypeEnum
	 */
	private String type;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public String getCaseName() {
		return caseName;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public CaseUpdateStatusEnum getStatus() {
		return status;
	}

	public void setStatus(CaseUpdateStatusEnum status) {
		this.status = status;
	}

	public List<RuleRow> getRowList() {
		return rowList;
	}

	public void setRowList(List<RuleRow> rowList) {
		this.rowList = rowList;
	}

	public Boolean getAllowDisable() {
		return allowDisable;
	}

	public void setAllowDisable(Boolean allowDisable) {
		this.allowDisable = allowDisable;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The record must contain the "selectruleentity" collection, because isEmpty is called on it
	 * directly. Rows keep the order of the entries, and an entry whose rule cannot be resolved
	 * produces no row.
	 */
	public static RuleCase of(DynamicObject doj) {

		RuleCase ruleCase = new RuleCase();
		ruleCase.setId(doj.getLong("id"));
		ruleCase.setModelId(doj.getLong("model.id"));
		ruleCase.setBizModelId(doj.getLong("bizmodel.id"));
		ruleCase.setDataSetId(doj.getLong("dataset.id"));
		ruleCase.setCaseNumber(doj.getString("number"));
		ruleCase.setCaseName(doj.getString("name"));
		ruleCase.setStatus(CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")));
		ruleCase.setAllowDisable(doj.getBoolean("allowdisable"));
		ruleCase.setType(doj.getString("type"));

		//初始化表格行数据
		LinkedList<RuleRow> rowList = new LinkedList<>();
		DynamicObjectCollection dojColl = doj.getDynamicObjectCollection("selectruleentity");
		if (!dojColl.isEmpty()) {

			// The cache is read once per case, and only when there is at least one entry, keyed by
			// the business model id.
			RuleCacheContext ruleCacheContext = RuleCacheService.getInstance()
					.listRuleFromLocalCache(ruleCase.getBizModelId());
			List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
			// Collectors.toMap throws IllegalStateException on a repeated key, so this step relies
			// on the cached rules having distinct ids.
			Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));

			for (DynamicObject childDoj : dojColl) {
				long ruleId = childDoj.getLong("rulename.id");
				RuleDto ruleDto = ruleDtoMap.get(ruleId);

				//缓存中没有且案例未更新时，从数据库查询该规则
				if (ruleDto == null && CaseUpdateStatusEnum.NONE == ruleCase.getStatus()) {
					// The query asks for a single rule id, and only the first result is used.
					List<RuleDto> list = RuleService.getInstance().listRule(ruleCase.getBizModelId(), null, Collections.singletonList(ruleId));
					if (list.size() > 0) {
						ruleDto = list.get(0);
					}
				}

				// Unresolved rules are skipped. For example, three entries with one unknown rule
				// yield two rows.
				if (ruleDto == null) {
					continue;
				}

				RuleRow row = new RuleRow(ruleDto);
				Map<String, List<MemberCondition>> memberListMap = new HashMap<>();
				String rangeJson = childDoj.getString("rangejson");
				// An entry with empty range JSON keeps an empty HashMap, so the row still receives
				// a map keyed by string.
				if (StringUtils.isNotEmpty(rangeJson)) {
					memberListMap = JsonUtils.readValue(rangeJson, new TypeReference<Map<String, List<MemberCondition>>>(){});
				}
				row.setExecRange(memberListMap);
				rowList.add(row);
			}
		}
		ruleCase.setRowList(rowList);
		return ruleCase;
	}
}
