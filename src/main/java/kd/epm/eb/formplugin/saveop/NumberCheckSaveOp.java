/*
 * Checks the "number" field of every entity saved in a batch against NumberCheckUtils.checkNumber
 * and explains failures with four error messages. Like the name check, validate puts the current
 * entity in a shared field before calling codingRuleCheck, which reads it. Entities of type
 * epm_perm_role get the messages in reverse order; all other entities get them in normal order.
 */
package kd.epm.eb.formplugin.saveop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * 编码校验，只能是特定的字符
 */
public class NumberCheckSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Registers the validator with the save operation so every entity in the batch goes through
     * the number check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new NumberCheckValidator());
    }

    /**
     * This checks every data entity in the batch against
     * NumberCheckUtils.checkNumber.
     */
    private static class NumberCheckValidator extends AbstractValidator {

        /**
         * Holds the entity being checked; codingRuleCheck relies on validate having set it first.
         */
        ExtendedDataEntity extendedDataEntity;

        @Override
        public void validate() {
            for (ExtendedDataEntity entity : getDataEntities()) {
                // Set before any other step, since codingRuleCheck takes the primary key and index
                // of the failed entity from this field.
                extendedDataEntity = entity;
                final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                final String number = dataEntity.getString("number");
                // The label is set for every entity, before the check, so error entries added
                // afterwards belong to an entity already carrying "编码 <number>".
                extendedDataEntity.setBillNo(ResManager.loadResFormat("编码 %s", "DimensionMemberSaveValidator_0", "epm-eb-cube", number));
                // The entity type name decides the message order below.
                final String dataEntityName = dataEntity.getDataEntityType().getName();

                //角色编码的规则提示按倒序添加
                if ("epm_perm_role".equals(dataEntityName)){
                    // false makes getQueueIndex reverse the slots, so step 0 carries the last rule
                    // and step 3 carries the heading.
                    codingRuleCheck(number, false);
                }
                else{
                    codingRuleCheck(number, true);
                }
            }
        }

        /**
         * Returns true and records four errors plus a failed-entity entry when the number fails
         * checkNumber; returns false with no side effects when it passes.
         */
        private boolean codingRuleCheck(String number, boolean inQueue){
            if (!NumberCheckUtils.checkNumber(number)) {
                Object pkId;
                int dataIndex;
                String title;
                String content = null;
                pkId = extendedDataEntity.getBillPkId();
                dataIndex = extendedDataEntity.getDataEntityIndex();
                title = getOperationName();
                for (int i = 0; i < 4; i++) {
                    // Example for a role: i = 1 gives index 2, so the second entry added holds
                    // rule 2's text.
                    final int index = getQueueIndex(i, inQueue);
                    if (index == 0) {
                        content = ResManager.loadKDString("“编码”应遵守以下规则：","DimensionMemberSaveValidator_1", "epm-eb-cube");
                    } else if (index == 1) {
                        content = ResManager.loadKDString("1、只能使用半角字符；", "DimensionMemberSaveValidator_2", "epm-eb-cube");
                    } else if (index == 2) {
                        content = ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线和减号组成，并且只能由数字、字母开头；", "DimensionMemberSaveValidator_3", "epm-eb-cube");
                    } else {
                        content = ResManager.loadKDString("3、两个小数点之间必须由其它字符隔开。", "DimensionMemberSaveValidator_18", "epm-eb-cube");
                    }
                    // The entry's position is i, not index, so entry positions stay 0 to 3 while
                    // only the texts swap in reversed mode.
                    ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex,
                            i, "errorcode_001", title, content, ErrorLevel.Error);
                    validateResult.addErrorInfo(info);
                }
                // Adds the entity to the failed list once per failing number, after all four
                // messages.
                getFalseDataEntities().add(extendedDataEntity);
                return true;
            }
            return false;
        }

        /**
         * Returns index unchanged when inQueue is true and 3 - index otherwise; only inputs from 0
         * to 3 stay within the four message slots.
         */
        private int getQueueIndex(int index, boolean inQueue) {
            int retIndex = index;
            if(!inQueue) {
                retIndex = 3 - retIndex;
            }
            return retIndex;
        }
    }

}
