// Stand-in, not the real class: only what this project calls, with plain defaults; getCustomDimsByBizModel gives the model's user-defined dimensions,
// getCustomDimsByDataset all of the given ones, getDatasetId the account member's data set, buildCustomDimInfo the
// user-defined dimensions with the adjustment row's field of each, getRowCustomDimInfo those of a row's data set (all of them),
// getInstance the adjustment service (each row's budget from the cube stand-in's cells; the expense bill's keys start with the period); getAllIbCollection / queryBalance
// (getBgmAllIbCollection / queryBgmBalance also of the business model) the balances of the budget-control stand-in that the
// rows' members meet, isDimMemberSame whether a balance's members are a row's (each dimension the balance gives; an eb bill's year and period too).
package kd.epm.eb.business.adjust;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.control.face.IBudgetBalance;

public class AdjustHelper {

    public static <T> T getDimDefaultViewId(Long modelId, Long bizModelId, Object number) {
        return null;
    }

    public static Object getDefaultOrgViewId(Long modelId, Long bizModelId) {
        return null;
    }

    public static IAdjustBillService getInstance(Object adjustBillType) {
        if (kd.epm.eb.common.adjust.AdjustBillEnum.EXPENSE.equals(adjustBillType)) {
            return new IAdjustBillService() {
                @Override
                public String rowKey(Map<String, String> members, String period, Object datasetId) {
                    return period + "!!" + members + "!!" + datasetId; // the expense bill reads the period before the first "!!"
                }
            };
        }
        return new IAdjustBillService() {
        }; // reads each row's budget from the cube stand-in's cells
    }

    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareDataPojo, DynamicInfoCollection customDims) {
        Map<Object, Object> rowMembers = new java.util.HashMap<>(compareDataPojo.getCustomdimMemberMap() == null ? Map.of() : compareDataPojo.getCustomdimMemberMap());
        rowMembers.put("Entity", compareDataPojo.getOrgnumber());
        rowMembers.put("Account", compareDataPojo.getAccountNumber());
        rowMembers.put("Metric", compareDataPojo.getMetricNumber());
        rowMembers.put("BudgetPeriod", compareDataPojo.getPreiod());
        if (compareDataPojo.getYearNumber() != null) { // an eb bill's row: its year and period
            rowMembers.put("Year", compareDataPojo.getYearNumber());
            rowMembers.put("Period", compareDataPojo.getPreiod());
        }
        for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
            rowMembers.putIfAbsent(customDim.getValueByPropName("number"), null);
        }
        return rowMembers.entrySet().stream().allMatch(e -> {
            String number = budgetBalance.getMember(true, e.getKey()).getNumber();
            return number == null || number.equals(e.getValue());
        });
    }

    public static boolean isExitMixturePeriod(List dimList, Collection types) {
        return false;
    }

    public static Collection<IBudgetBalance> getBgmAllIbCollection(Long modelId, Long bizModelId, List dimList, Collection types, List compareDataPojoList, String formType) {
        return new kd.epm.eb.control.BgControlCallerImpl().queryBalance(modelId, dimList, new java.util.ArrayList<>(types), true, true, bizModelId);
    }

    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List dimList, Collection types, List compareDataPojoList, String formType) {
        return getBgmAllIbCollection(modelId, bizModelId, dimList, types, compareDataPojoList, formType);
    }

    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        // the model's user-defined dimensions, by the detail field that holds each (customdim1, customdim2, ...)
        Map<String, Dimension> dims = new java.util.LinkedHashMap<>();
        kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimensionList().stream().filter(d -> !d.isPreset())
                .forEach(d -> dims.put("customdim" + (dims.size() + 1), d));
        return dims;
    }

    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map customDimMap) {
        return new java.util.LinkedHashMap<String, Dimension>(customDimMap); // data sets keep no dimensions of their own here: all of them
    }

    public static boolean isAllowSameDim(Long modelId, String formType) {
        return false;
    }

    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Object datasetId) {
        return customDims; // data sets keep no dimensions of their own here: the account's data set uses all of them
    }

    public static Collection<IBudgetBalance> getAllIbCollection(Long modelId, List dimList, Collection types, List compareDataPojoList, String formType) {
        return new kd.epm.eb.control.BgControlCallerImpl().queryBalance((Object) modelId, dimList, types, true);
    }

    public static Collection<IBudgetBalance> queryBalance(Long modelId, List dimList, Collection types, List compareDataPojoList, String formType) {
        return getAllIbCollection(modelId, dimList, types, compareDataPojoList, formType);
    }

    public static Long getDatasetId(Long accountId) {
        // the data set of the account member (its dataset field in the store)
        kd.bos.dataentity.entity.DynamicObject account = kd.bos.runner.Store.byId("epm_accountmembertree", accountId);
        return account == null || account.getDynamicObject("dataset") == null ? null : account.getDynamicObject("dataset").getLong("id");
    }

    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List entryEntityKeys) {
        return null;
    }

    public static DynamicInfoCollection buildCustomDimInfo(Long... modelIds) {
        // the model's user-defined dimensions as the adjustment row holds them: adjcustomdim1, adjcustomdim2, ...
        DynamicInfoCollection info = new DynamicInfoCollection("customdims", new String[] {"id", "number", "name", "controlkey", "defMemberId"});
        getCustomDimsByBizModel(modelIds[0], modelIds.length > 1 ? modelIds[1] : null).forEach((key, d) ->
                info.addInfo(new Object[] {String.valueOf(d.getId()), d.getNumber(), d.getName(), "adj" + key, null}));
        return info;
    }
}
