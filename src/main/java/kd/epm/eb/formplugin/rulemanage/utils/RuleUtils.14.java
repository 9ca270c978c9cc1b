package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds the "eb_bizrulesetacc" rows that record which members each editable rule formula touches.
 */
public class RuleUtils {

    /**
     * Returns a new list that is empty when the model has no rule rows; read-only rows and rows
     * without formulas add nothing.
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                if ("member".equals(formulaPojo.getTypeString())) {
                    // Only formula items of type "member" produce a row; other item types are
                    // skipped without a row.
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    // The row is added before its fields are set, so every member item yields
                    // exactly one row in formula order.
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                    // Each row gets a fresh global id, so calling this twice for the same rule
                    // gives rows with different ids.
                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));
                    bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());
                    bizruleformulaaccDynamicObject.set("periodshift", formulaPojo.getPeriodShift());

                    // The first formula item is marked '1'; later items '0' if they need a dependency, else '2'
                    if (i == 0) {
                        // Index 0 is the first item of the formula, whether or not it is a member
                        // item, so a formula that starts with a non-member item has no row marked
                        // '1'.
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                        bizruleformulaaccDynamicObject.set("isleft", '0');
                    } else {
                        bizruleformulaaccDynamicObject.set("isleft", '2');
                    }

                    // The result of this call is not kept; only the cache helper is used
                    // afterwards.
                    modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                    // The returned list is extended below with the non-main members, so it must
                    // accept additions.
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {

                        Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                        // The main member is looked up by the row's dimension number, the item's
                        // view and the item's number.
                        Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewId, formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(modelCacheHelper, Lists.newArrayList(member).toArray(new Member[0]));
                    });

                    // 非主行成员
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            if (!formulaMembPojo.isVariable()) {

                                // A non-variable member is looked up in its own dimension, which
                                // can differ from the row's dimension.
                                Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member, modelCacheHelper));
                            } else {
                                // 属于非业务成员，不需要获取成员
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                // A variable carries the id, number and name taken from the
                                // formula item, since there is no cached member to read them from.
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());

                                formulaMemberDtoList.add(formulaMemberDto);
                            }
                        }
                    }

                    // The main member comes first in the JSON, followed by the non-main members in
                    // formula order.
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
                }
            }
        }
        return formulaMemberDynamicObjectList;
    }

}
