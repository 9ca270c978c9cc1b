// Stand-in, not the real class: only what this project calls, with plain defaults; decimal formats with a precision;
// getMemberString: the balance's member of each user-defined dimension given, as dimension_member, joined by "!";
// getAddNewPermissionIncludeUserSelectModelId: the user's model where the user may add (manages it or holds the add item), else 0;
// hasBgControlRecord: a control record (eb_bgcontrolrecord) on a balance of the model (and business model, where given);
// subCellString: the text cut to the length.
package kd.epm.eb.control.utils;

import java.text.Format;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

public class BgControlUtils {

    public static String getMemberString(IBudgetBalance balance, boolean isBudget, Collection userDefineDims) {
        java.util.StringJoiner members = new java.util.StringJoiner("!");
        for (Object dim : userDefineDims == null ? java.util.List.of() : userDefineDims) {
            Member member = balance.getMember(isBudget, ((kd.epm.eb.common.model.Dimension) dim).getNumber());
            if (member != null && member.getName() != null) {
                members.add(((kd.epm.eb.common.model.Dimension) dim).getName() + "_" + member.getName());
            }
        }
        return members.toString();
    }

    public static void queryControlDimension(BizModel model) {
    }

    public static boolean hasBgControlRecord(Long modelId, Long bussModelId) {
        return kd.bos.runner.Store.find("eb_bgcontrolrecord", null, null, 0).stream()
                .map(record -> kd.bos.runner.Store.byId("eb_bgbalance", record.get("balance")))
                .anyMatch(balance -> balance != null && balance.getLong("model").equals(modelId)
                        && (bussModelId == null || balance.getLong("bizmodel").equals(bussModelId)));
    }

    public static Object getDecimalFormatByInternetSet() {
        return new java.text.DecimalFormat("#,##0.00"); // grouped thousands, a decimal point
    }

    public static Format setDecimalFormatPrecision(Object decimalFormat, int precision) {
        java.text.DecimalFormat format = (java.text.DecimalFormat) ((java.text.DecimalFormat) decimalFormat).clone();
        format.setMinimumFractionDigits(precision);
        format.setMaximumFractionDigits(precision);
        return format;
    }

    public static String subCellString(String personNamesStr, int maxTextLength) {
        return personNamesStr == null || personNamesStr.length() <= maxTextLength ? personNamesStr : personNamesStr.substring(0, maxTextLength);
    }

    /** The user's model of the page's app (UserSelectUtil) where the user may add records of the entity: a manager of the model,
     *  or one holding the entity's add item; 0 where there is none. */
    public static Long getAddNewPermissionIncludeUserSelectModelId(String entityId, Object view) {
        Long modelId = kd.epm.eb.model.utils.UserSelectUtil.getModelIdAfterCreateNewData(view, "model", false);
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        return modelId != null && (kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)
                || new kd.epm.eb.common.permission.EBPermission() { }.checkItemPermission(userId, modelId, null, entityId, "47156aff000000ac") == 1) ? modelId : 0L;
    }

    public static boolean hasBgControlRecord(long modelId, long bussModelId) {
        return hasBgControlRecord(Long.valueOf(modelId), Long.valueOf(bussModelId));
    }

    public static ILocaleString getDefaultMessageTitle() {
        return null;
    }

    public static Map<String, Member> getMemberMap(IBudgetBalance bgBalance, boolean isBudget, Collection userDefineDims) {
        return null;
    }

    public static Long getControlDimensionBusModelId(DynamicObject ctrlDim) {
        return null;
    }

    public static String getUserDefinedIdField(Object dimension) {
        return null;
    }

    public static String getEBUserDefined(Dimension dimension) {
        return null;
    }

    public static boolean hasEbBgControlRecord(Long modelId) {
        return hasBgControlRecord(modelId, null);
    }

    public static Set<Long> getControlDimension(Object bizModelId) {
        return null;
    }

    public static DynamicObject queryControlDimension(Object modelId, Object busModelId) {
        return null;
    }

    public static void checkBgControlRecord(Long modelId, Long bussModelId, DynamicObject ctrlDims, List userDefinedDimensions) {
    }

    public static void checkBgControlRecordIndex(Long modelId, Long bussModelId, DynamicObject ctrlDims) {
    }

    public static String handleMessageList(String separator, List returnData) {
        return null;
    }

    public static boolean hasEbBgControlRecord(long modelId) {
        return hasBgControlRecord(Long.valueOf(modelId), null);
    }

    public static String getBgControlRecordTable(Object modelId, Long busModelId) {
        return null;
    }

    public static String getBgControlRecordIndexNew(Long bussnessModleId) {
        return null;
    }

    public static String getBgControlRecordEntityIndexNew(Long bussnessModleId) {
        return null;
    }

    public static String getBgControlRecordOrgAccIndexNew(Long bussnessModleId) {
        return null;
    }
}
