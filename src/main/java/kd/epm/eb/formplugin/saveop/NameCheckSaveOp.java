/*
 * Checks the "name" field of every entity saved in a batch and reports a four-message rule
 * explanation for each entity whose name fails NumberCheckUtils.checkName. onAddValidators
 * attaches one validator. Its validate loop stores the current entity in a field, labels it with
 * the name, and then calls codingRuleCheck. codingRuleCheck reads that field to build error
 * entries and mark the entity as failed.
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
 * 名称校验，只能是特定的字符
 */
public class NameCheckSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Runs when the save operation collects validators, so the name check takes part in that
     * operation's validation pass.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new NameCheckValidator());
    }

    /**
     * Every data entity of the batch is checked by this validator.
     */
    private static class NameCheckValidator extends AbstractValidator {

        /**
         * Current entity, shared between validate and codingRuleCheck; it is only meaningful while
         * validate's loop is running.
         */
        ExtendedDataEntity extendedDataEntity;

        @Override
        public void validate() {
            for (ExtendedDataEntity entity : getDataEntities()) {
                // Must be assigned before codingRuleCheck runs, because that method takes the
                // primary key, index and failed-entity entry from this field rather than from a
                // parameter.
                extendedDataEntity = entity;
                final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                final String number = dataEntity.getString("name");
                // The name is formatted into the bill number before the check, so the entity
                // carries this label whether or not errors are added for it.
                extendedDataEntity.setBillNo(ResManager.loadResFormat("名称 %s", "DimensionMemberSaveValidator_11", "epm-eb-cube", number));
                codingRuleCheck(number, true);
            }
        }

        /**
         * Returns true when the name fails the check, after adding four error entries and adding
         * the entity to the failed list; otherwise it returns false and adds nothing.
         */
        private boolean codingRuleCheck(String name, boolean inQueue){
            if (!NumberCheckUtils.checkName(name)) {
                Object pkId;
                int dataIndex;
                String title;
                String content = null;
                pkId = extendedDataEntity.getBillPkId();
                dataIndex = extendedDataEntity.getDataEntityIndex();
                title = getOperationName();
                // Emits the heading plus three rule lines; with inQueue true, as every call here
                // passes, loop step i shows message i in order.
                for (int i = 0; i < 4; i++) {
                    final int index = getQueueIndex(i, inQueue);
                    if (index == 0) {
                        content = ResManager.loadKDString("“名称”应遵守以下规则：","DimensionMemberSaveValidator_19", "epm-eb-cube");
                    } else if (index == 1) {
                        content = ResManager.loadKDString("1、只能使用半角字符；", "DimensionMemberSaveValidator_2", "epm-eb-cube");
                    } else if (index == 2) {
                        content = ResManager.loadKDString("2、只能使用数字、字母、小数点、下划线、汉字、减号、小括号等组成，并且只能由数字、字母、汉字开头；", "DimensionMemberSaveValidator_20", "epm-eb-cube");
                    } else {
                        content = ResManager.loadKDString("3、两个小数点之间必须由其它字符隔开。", "DimensionMemberSaveValidator_18", "epm-eb-cube");
                    }
                    // The raw loop counter i, not the mapped index, goes into the error info, so
                    // the four entries keep positions 0 to 3 whatever order their texts take.
                    ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex,
                            i, "errorcode_001", title, content, ErrorLevel.Error);
                    validateResult.addErrorInfo(info);
                }
                getFalseDataEntities().add(extendedDataEntity);
                return true;
            }
            return false;
        }

        /**
         * Maps a loop step to a message slot: identity when inQueue is true, otherwise reversed,
         * e.g. step 0 gives 3 and step 3 gives 0.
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
