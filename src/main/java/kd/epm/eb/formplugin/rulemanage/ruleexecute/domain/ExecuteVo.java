/*
 * Carries one rule through execution: its id, its RuleDto, its filter conditions, per-dimension
 * member counts and per-dimension member condition lists. The conditions are loaded lazily from
 * the cached eb_bizruleset record. The dataset id is taken from the DTO, or worked out once from
 * an account member and written back to the DTO. calcDesCartes multiplies the per-dimension counts
 * into the total number of combinations. Equality and hash code depend only on the RuleDto id, so
 * two instances for the same rule count as one in a set.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * ruleDto must be set before an instance is compared or put in a hash-based collection, because
 * equals and hashCode read its id.
 */
public class ExecuteVo implements Serializable {
    private Long ruleId;
    private RuleDto ruleDto;
    private List<FormulaCondition> conditionList;

    /**
     * 「侧套行」笛卡尔集简略 map
     * key:维度，Integer: 该维度笛卡尔集数量
     */
    private Map<String,Integer> descarteMap = Maps.newHashMap();

    // 「方案」顺序
    private Long seqLong;
    private int rowIndex;

    /**
     * Starts as an empty mutable map, but the setter can replace it with any map, including null.
     */
    private Map<String, List<MemberCondition>> memberListMap = new HashMap<>();

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return this.ruleId;
    }

    /**
     * 「侧套行」笛卡尔集简略 map
     * key:维度，Integer: 该维度笛卡尔集数量
     * @param descarteMap
     */
    public void setDescarteMap(Map<String,Integer> descarteMap) {
        // Passing null here makes calcDesCartes return 0 instead of a product.
        this.descarteMap = descarteMap;
    }


    /**
     * 「侧套行」笛卡尔集简略 map
     * key:维度，Integer: 该维度笛卡尔集数量
     */
    public Map<String,Integer> getDescarteMap() {
        return this.descarteMap;
    }

    public List<FormulaCondition> getConditionList() {
        if (this.conditionList == null){
            // The record is looked up by ruleId through the cache; of the fields it loads, only
            // usescope is read here.
            DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(this.ruleId, "eb_bizruleset", "datasetid,number,usescope,account,metric");
            if (doj != null){
                String usescope = doj.getString("usescope");
                conditionList = RuleManageJsonUtil.getConditions2(usescope);
            }
            if (conditionList == null){
                // An empty list is stored when the record is missing or has no conditions, so
                // later calls return it without loading again.
                conditionList = Collections.emptyList();
            }
        }
        return this.conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return this.ruleDto;
    }

    /**
     * Returns 0 when there is no DTO; otherwise it returns the DTO's dataset id, deriving it on
     * the first call if needed.
     */
    public Long ruleDataSetId(){
        RuleDto ruleDto = this.getRuleDto();
        if (ruleDto == null){
            return 0L;
        }
        Long dataSetId = ruleDto.getDataSetId();
        if (dataSetId == null){
            Long modelId = ruleDto.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> accountNumbers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // Only one account number from the rule's left members is used, and which one depends
            // on the set's iteration order.
            String tryOneAccountNumber = accountNumbers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, tryOneAccountNumber);
            // The derived id is stored back on the DTO, so the member lookup runs at most once for
            // each DTO.
            ruleDto.setDataSetId(accountMember.getDatasetId());
        }
        return ruleDto.getDataSetId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }
        ExecuteVo vo = (ExecuteVo) o;
        // Only the rule ids are compared; ruleId, conditions, counts and sequence play no part in
        // equality.
        return new EqualsBuilder()
                .append(vo.getRuleDto().getId(), ruleDto.getId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash uses the same single id as equals, so equal instances always get equal hash
        // codes.
        return new HashCodeBuilder(17, 37)
                .append(ruleDto.getId())
                .toHashCode();
    }

    public BigInteger calcDesCartes(){
        // With a null map the result stays 0; with an empty map it is 1; with {Entity: 3, Account:
        // 4} it is 3 × 4 = 12. BigInteger keeps large products from overflowing.
        BigInteger descartes = new BigInteger("0");
        if (descarteMap != null){
            descartes = new BigInteger("1");
            for (Map.Entry<String,Integer> entry : descarteMap.entrySet()){
                Integer value = entry.getValue();
                descartes = descartes.multiply(new BigInteger(value.toString()));
            }
        }
        return descartes;
    }

    public Long getSeqLong() {
        return seqLong;
    }

    public void setSeqLong(Long seqLong) {
        this.seqLong = seqLong;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setMemberListMap(Map<String, List<MemberCondition>> memberListMap) {
        this.memberListMap = memberListMap;
    }

    public Map<String, List<MemberCondition>> getMemberListMap() {
        return memberListMap;
    }
}
