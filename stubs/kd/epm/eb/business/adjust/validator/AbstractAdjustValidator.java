// Stand-in, not the real class: only what this project calls, with plain defaults; getEntityKeys and getPeriodGroupKeys
// give an adjustment row's dimension keys and per-period fields; getFormType the page's form type (2 for an adjust-post bill's
// entity, else 1); getInstance a validator of the page's bill: billHeadOver (model, data type, periods and, for a bgm_ bill, its
// business model set), checkMustInput (each row's dimensions and, for an adjust-post bill, its group number), checkDimPerm
// (the rows' members of the model's permission-controlled dimensions, by the permission checker); the module's other
// adjustment rules are not stood in.
package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractAdjustValidator {

    /** The dimension keys of an adjustment row (its fields are "adj" + key): the system ones, then customdim1..50. */
    public static List<String> getEntityKeys(boolean isEb) {
        List<String> keys = new java.util.ArrayList<>(isEb ? List.of("Entity", "Account") : List.of("Entity", "Account", "Metric"));
        for (int i = 1; i <= 50; i++) {
            keys.add("customdim" + i);
        }
        return keys;
    }

    /** The fields of an adjustment row kept per period (as the bill page sets them when a copy is made). */
    public static String[] getPeriodGroupKeys(boolean isEb) {
        return new String[] {isEb ? "period" : "budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
    }

    private final IAdjustValidatorSource source;

    public AbstractAdjustValidator() {
        this(null);
    }

    private AbstractAdjustValidator(IAdjustValidatorSource source) {
        this.source = source;
    }

    public static String getFormType(Object baseEbAdjustBillEditPlugin) {
        // an adjust-post bill (bgm_adjpstbill, eb_adjpstbill) is of form type 2, an adjust bill of 1
        return String.valueOf(((IAdjustValidatorSource) baseEbAdjustBillEditPlugin).getView().getEntityId()).endsWith("adjpstbill") ? "2" : "1";
    }

    /** The rows (numbered from 1) whose members of the model's permission-controlled dimensions the user may not write. */
    public List<String> checkDimPerm() {
        List<String> errors = new java.util.ArrayList<>();
        DynamicObject bill = source.getModel().getDataEntity();
        Long modelId = bill.getDynamicObject("model") == null ? 0L : bill.getDynamicObject("model").getLong("id");
        List<Object> dims = new java.util.ArrayList<>();
        kd.epm.eb.common.permission.DimMembPermUtil.getPermControlDim(modelId).forEach(d -> dims.add(d.getNumber()));
        kd.epm.eb.common.permission.membPerm.DimMemberPermChecker checker = kd.epm.eb.common.cache.DimMembPermHelper.getPermChecker(modelId,
                bill.getDynamicObject("bizmodel") == null ? null : bill.getDynamicObject("bizmodel").getLong("id"), dims, kd.epm.eb.common.utils.UserUtils.getUserId(), null);
        int rowNum = 1;
        for (DynamicObject row : source.getModel().getEntryEntity("entryentity")) {
            Map<String, Object> members = new java.util.LinkedHashMap<>();
            for (String key : getEntityKeys(false)) {
                if (row.get("adj" + key) instanceof DynamicObject && ((DynamicObject) row.get("adj" + key)).getDynamicObject("dimension") != null) {
                    members.put(((DynamicObject) row.get("adj" + key)).getDynamicObject("dimension").getString("number"), row.get("adj" + key));
                }
            }
            if (!checker.check(members)) {
                errors.add(kd.bos.dataentity.resource.ResManager.loadResFormat("第%1行没有维度成员的写权限。", "AbstractAdjustValidator_1", "epm-eb-business", rowNum));
            }
            rowNum++;
        }
        return errors;
    }

    public static AbstractAdjustValidator getInstance(Object baseEbAdjustBillEditPlugin, String operation) {
        return new AbstractAdjustValidator((IAdjustValidatorSource) baseEbAdjustBillEditPlugin);
    }

    public void checkOrgPerm(String entityNumber, String bizAppId) {
    }

    public String beforeCheck() {
        return null;
    }

    /** The rows (numbered from 1) missing a dimension member (a user-defined one only where the model has it) or, in an adjust-post bill, the group number; null when none. */
    public List<String> checkMustInput() {
        DynamicObject bill = source.getModel().getDataEntity();
        Long modelId = bill.getDynamicObject("model") == null ? 0L : bill.getDynamicObject("model").getLong("id");
        int customDims = kd.epm.eb.business.adjust.AdjustHelper.getCustomDimsByBizModel(modelId, null).size();
        boolean adjpst = "2".equals(getFormType(source));
        List<String> errors = new java.util.ArrayList<>();
        int rowNum = 1;
        for (DynamicObject row : source.getModel().getEntryEntity("entryentity")) {
            List<String> missing = new java.util.ArrayList<>();
            for (String key : getEntityKeys(false)) {
                boolean used = !key.startsWith("customdim") || Integer.parseInt(key.substring(9)) <= customDims;
                if (used && row.get("adj" + key) == null) {
                    missing.add(key);
                }
            }
            if (adjpst && (row.get("adjgroupnum") == null || row.getString("adjgroupnum").isEmpty())) {
                missing.add("groupnum");
            }
            if (!missing.isEmpty()) {
                errors.add(kd.bos.dataentity.resource.ResManager.loadResFormat("第%1行未填写：%2。", "AbstractAdjustValidator_2", "epm-eb-business", rowNum, String.join(",", missing)));
            }
            rowNum++;
        }
        return errors.isEmpty() ? null : errors;
    }

    public String checkAdjustReason() {
        return null;
    }

    public boolean billHeadOver() {
        DynamicObject bill = source.getModel().getDataEntity();
        Object periods = bill.get("budgetperiods") != null && !((java.util.Collection<?>) bill.get("budgetperiods")).isEmpty() ? bill.get("budgetperiods") : bill.get("multperiod");
        boolean bizModelOver = !String.valueOf(source.getView().getEntityId()).startsWith("bgm_") || bill.get("bizmodel") != null;
        return bill.get("model") != null && bill.get("datatype") != null && periods instanceof java.util.Collection
                && !((java.util.Collection<?>) periods).isEmpty() && bizModelOver;
    }

    public static AbstractAdjustValidator getInstance(AdjustBillOpValidator adjustBillOpValidator, String operation) {
        return new AbstractAdjustValidator();
    }

    public Map<String, String> validateList(boolean isEb, DynamicObject[] bills) {
        return null;
    }
}
