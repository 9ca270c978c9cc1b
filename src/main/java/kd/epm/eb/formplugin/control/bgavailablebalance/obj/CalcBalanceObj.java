/*
 * Turns one raw map of budget-control data into a ready model for an available-balance panel. The
 * model holds the account and custom-dimension display text, column titles, the current period,
 * the periods to show, and amounts for budget, occupation, execution, budget occupation and actual
 * changes. The constructor does all of the work in one pass. It reads the model type, then splits
 * prefixed amount entries either into flat per-period maps or, when group ("ext") amounts exist,
 * into nested maps keyed by dimension combination and then period. Finally it derives the period
 * list from the control type. Helpers parse "!"-separated dimension keys and period strings, whose
 * format depends on whether the model type is EB.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

public class CalcBalanceObj {
    private static final Log log = LogFactory.getLog(CalcBalanceObj.class);

    /**
     * Raw input. The constructor and getAmount read everything from it, and nested values are cast
     * unchecked to Map, Long, BigDecimal or String, so a wrong type fails with ClassCastException.
     */
    private Map<String, Object> calObj = new HashMap<>();
    /**
     * Member cache for the model whose id is in calObj; userDefinedDim resolves member names
     * through it.
     */
    private IModelCacheHelper modelCacheHelper;
    /**模型类型 */
    private String modelType;

    private List<String> title;
    private String account;
    private String userDefinedDimStr;
    /**
     * Periods to display, in the order the constructor adds them for the control type; stays empty
     * when controlType matches none of the handled settings.
     */
    private List<String> period = new ArrayList<>();
    private BigDecimal coefficient;

    private String controlType;
    /**
     * EB models store "yearNumber_periodNumber"; other models store the BudgetPeriod number
     * directly. periodMember builds keys in the same shape so the two can be compared.
     */
    private String currPeriod;
    /**
     * Keyed by period member. These flat maps are filled only when the input carries no extBg or
     * extAc amounts; otherwise they stay empty.
     */
    private Map<String, BigDecimal> budgetMap = new HashMap<>(16);
    private Map<String, BigDecimal> occupationMap = new HashMap<>(16);
    private Map<String, BigDecimal> executeMap = new HashMap<>(16);

    private Map<String, BigDecimal> budgetOccupation = new HashMap<>(16);
    private Map<String, BigDecimal> actualChanges = new HashMap<>(16);

    /**
     * Keyed by the dimension combination from getPDCKey, then by period member; LinkedHashMap
     * keeps the order in which keys first appeared in the input.
     */
    private Map<String, Map<String, BigDecimal>> extBgMap = new LinkedHashMap<>(16);
    private Map<String, Map<String, BigDecimal>> extOccupationMap = new LinkedHashMap<>(16);
    private Map<String, Map<String, BigDecimal>> extExecuteMap = new LinkedHashMap<>(16);

    private Map<String, Map<String, BigDecimal>> extBudgetOccupation = new LinkedHashMap<>(16);
    private Map<String, Map<String, BigDecimal>> extActualChanges = new LinkedHashMap<>(16);


    /**
     * Lazy cache for getAllPeriod; once filled it is not rebuilt, so later edits to the amount
     * maps through their getters are not reflected.
     */
    private Set<String> olapPeriods = new HashSet<>();
    /**
     * Sorted ascending as strings by the constructor when calObj supplies them.
     */
    private List<String> hasActualPeriods = new ArrayList<>();

    public Map<String, Object> getCalObj() {
        return calObj;
    }

    public List<String> getTitle() {
        return title;
    }

    public String getAccount() {
        return account;
    }

    public String getUserDefinedDimStr() {
        return userDefinedDimStr;
    }

    public List<String> getPeriod() {
        return period;
    }

    /**
     * Falls back to 1.0 only when the field is unset; the constructor otherwise stores the setting
     * rounded to two decimals.
     */
    public BigDecimal getCoefficient() {
        if (null==coefficient) {
            return new BigDecimal("1.0");
        }
        return coefficient;
    }

    public String getControlType() {
        return controlType;
    }

    public String getCurrPeriod() {
        return currPeriod;
    }

    public Map<String, BigDecimal> getBudgetMap() {
        return budgetMap;
    }

    public Map<String, BigDecimal> getOccupationMap() {
        return occupationMap;
    }

    public Map<String, BigDecimal> getExecuteMap() {
        return executeMap;
    }

    public Map<String, Map<String, BigDecimal>> getExtBgMap() {
        return extBgMap;
    }

    public Map<String, Map<String, BigDecimal>> getExtOccupationMap() {
        return extOccupationMap;
    }

    public Map<String, Map<String, BigDecimal>> getExtExecuteMap() {
        return extExecuteMap;
    }

    public Map<String, Map<String, BigDecimal>> getExtBudgetOccupation() {
        return extBudgetOccupation;
    }

    public Map<String, Map<String, BigDecimal>> getExtActualChanges() {
        return extActualChanges;
    }

    public Map<String, BigDecimal> getBudgetOccupation() {
        return budgetOccupation;
    }
    public List<String> getHasActualPeriods() {
        return hasActualPeriods;
    }

    public Map<String, BigDecimal> getActualChanges() {
        return actualChanges;
    }
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }
    public String getModelType() {
        return modelType;
    }

    /**
     * Unchecked cast: returns null for a missing key and throws ClassCastException if the value is
     * not a Map.
     */
    public final Map<String, Object> getMap(String key) {
        return (Map<String, Object>) calObj.get(key);
    }

    /**
     * Call order matters: modelType must be set before periodMember and getPeriodListByCurPeriod
     * run, and the amount maps must be filled before getAllPeriod is first called, because its
     * result is cached.
     */
    public CalcBalanceObj(Map<String, Object> calObj) {
        this.calObj = calObj;
        Map<String, Object> accountMap = getMap("Account");

        // bgnumber is required (toString on null throws), while a missing bgname becomes an empty
        // name before the bracketed number.
        this.account = showAccount(accountMap.get("bgname") != null ? accountMap.get("bgname").toString() : "", accountMap.get("bgnumber").toString());

        Map<String, Object> model = getMap("model");
        Long modelId = (Long) model.get("id");
        //获取缓存维度和成员
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        //当前期间
        DynamicObject model_new = ModelUtils.getModel(modelId);
        String reporttype = model_new.getString("reporttype");
        this.modelType = reporttype;
        // Chooses the period source by report type: EB joins Year and Period numbers with "_",
        // other types use the BudgetPeriod number as is.
        if (ApplicationTypeEnum.EB.getIndex().equals(reporttype)){
            Map<String, Object> yearMap = (HashMap<String, Object>) calObj.get("Year");
            Map<String, Object> periodMap = (HashMap<String, Object>) calObj.get("Period");
            currPeriod = yearMap.get("number") + "_" + periodMap.get("number");
        }else{
            Map<String, Object> budgetPeriodMap = (HashMap<String, Object>) calObj.get("BudgetPeriod");
            currPeriod = (String)budgetPeriodMap.get("number");
        }
        if (calObj.containsKey("hasActualPeriods")) {
            // The value must be a HashSet; it is copied into a sorted list so the order is fixed.
            hasActualPeriods = ((HashSet<String>) calObj.get("hasActualPeriods")).stream().sorted().collect(Collectors.toList());
        }

        Map<String, Object> setting = getMap("setting");

        // Rounds half up to two places, e.g. 0.855 becomes 0.86; a missing coefficient throws
        // NullPointerException here.
        this.coefficient =  ((BigDecimal) setting.get("coefficient")).setScale(2, BigDecimal.ROUND_HALF_UP);

        this.controlType = (String) setting.get("controltype");

        Map<String, BigDecimal> extBgMap = getAmount("extBg");
        Map<String, BigDecimal> extAcMap = getAmount("extAc");

        // Flat maps and group maps are exclusive: any extBg or extAc amount leaves budget,
        // occupation, execute, budgetOccupation and actualChanges empty.
        if (extBgMap.isEmpty() && extAcMap.isEmpty()) {
            this.budgetMap = getAmount("budget");
            this.occupationMap = getAmount("occupation");
            this.executeMap = getAmount("execute");
            Boolean openReduceBill = ControlParamsSettingUtil.isOpenReduceBill(modelId);
            // Budget occupation is read only when the model's reduce-bill parameter is on;
            // otherwise the map stays empty and that column is not added to the title.
            this.budgetOccupation = openReduceBill ? getAmount("budgetOccupation") : new HashMap<>(16);
            this.actualChanges = getAmount("actualChanges");
        }
        log.info("extBgMap:" + JSONUtils.toString(extBgMap));
        // Each group budget entry is filed under its stripped dimension key and its period.
        // Entries whose AuditTrail member is BudgetOccupation go to extBudgetOccupation and the
        // rest to extBgMap. A later entry with the same key and period overwrites the earlier one.
        for (Map.Entry<String, BigDecimal> extBg : extBgMap.entrySet()) {
            String key = extBg.getKey();
            String pdcKey = getPDCKey(key);
            String periodMember = periodMember(key);
            String auditTrailNumber = getMemberByDimNumber(key, "AuditTrail");
            if ("BudgetOccupation".equals(auditTrailNumber)) {
                Map<String, BigDecimal> map = this.extBudgetOccupation.getOrDefault(pdcKey, new LinkedHashMap<>());
                map.put(periodMember, extBg.getValue());
                this.extBudgetOccupation.put(pdcKey, map);
            } else {
                Map<String, BigDecimal> map = this.extBgMap.getOrDefault(pdcKey, new LinkedHashMap<>());
                map.put(periodMember, extBg.getValue());
                this.extBgMap.put(pdcKey, map);
            }
        }
        log.info("extAcMap:" + JSONUtils.toString(extAcMap));
        // Group actual entries are sorted by their ChangeType member.
        for (Map.Entry<String, BigDecimal> extAc : extAcMap.entrySet()) {
            String key = extAc.getKey();
            getMemberByDimNumber(key, "Account");
            String periodMember = periodMember(key);
            String changeTypeNumber = getMemberByDimNumber(key, "ChangeType");
            String pdcKey = getPDCKey(key);
            // Only Occupation, Execute and ActualChanges are kept; an entry with any other or no
            // ChangeType member is dropped silently.
            if ("Occupation".equals(changeTypeNumber)) {
                Map<String, BigDecimal> map = this.extOccupationMap.getOrDefault(pdcKey, new LinkedHashMap<>());
                map.put(periodMember, extAc.getValue());
                this.extOccupationMap.put(pdcKey, map);
            } else if ("Execute".equals(changeTypeNumber)) {
                Map<String, BigDecimal> map = this.extExecuteMap.getOrDefault(pdcKey, new LinkedHashMap<>());
                map.put(periodMember, extAc.getValue());
                this.extExecuteMap.put(pdcKey, map);
            } else if ("ActualChanges".equals(changeTypeNumber)) {
                Map<String, BigDecimal> map = this.extActualChanges.getOrDefault(pdcKey, new LinkedHashMap<>());
                map.put(periodMember, extAc.getValue());
                this.extActualChanges.put(pdcKey, map);
            }
        }
        log.info("extBudget:" + JSONUtils.toString(this.extBgMap));
        log.info("extoccu:" + JSONUtils.toString(this.extOccupationMap));
        log.info("extExe:" + JSONUtils.toString(this.extExecuteMap));
        log.info("extActualChanges:" + JSONUtils.toString(this.extActualChanges));
        log.info("extBudgetOccupation:" + JSONUtils.toString(this.extBudgetOccupation));

        // Seven base columns; the budget-occupation and actual-changes columns are appended only
        // when one of their flat or group maps holds data.
        title = Lists.newArrayList(PanelUtils.getTitleAccount(), PanelUtils.getTitleUserdef(), PanelUtils.getTitlePeriod(),
                PanelUtils.getTitleBudget(), PanelUtils.getTitleCoef(),
                PanelUtils.getTitleOcc(), PanelUtils.getTitleExe());
        if (!budgetOccupation.isEmpty() || !extBudgetOccupation.isEmpty()) {
            title.add(PanelUtils.getTitleBo());
        }
        if (!actualChanges.isEmpty() || !extActualChanges.isEmpty()) {
            title.add(PanelUtils.getTitleAc());
        }
        //生成周期
        if (BgControlSettingTypeEnum.MONTH.getNumber().equals(controlType)) {
            //month 当期
            period.add(currPeriod);
        } else if (BgControlSettingTypeEnum.QUARTER.getNumber().equals(controlType)) {
            //quarter 当季
            period.addAll(getPeriodListByCurPeriod(currPeriod, "quarter"));
        } else if (BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(controlType)) {
            //halfyear 当半年
            period.addAll(getPeriodListByCurPeriod(currPeriod, "halfyear"));
        } else if (BgControlSettingTypeEnum.YEAR.getNumber().equals(controlType)) {
            //year 当年
            period.addAll(this.getAllPeriod().stream().sorted().collect(Collectors.toList()));
        } else if (BgControlSettingTypeEnum.isMonthAddUp(controlType)) {
            //monthAddUp  月累计已使用
            Set<String> dataPeriod = new HashSet<>(getAllPeriod());
            // Month cumulative: every period that holds data plus the current one, deduplicated
            // and sorted as strings.
            dataPeriod.add(currPeriod);
            List<String> periodList = dataPeriod.stream().sorted().collect(Collectors.toList());
            period.addAll(periodList);
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(controlType)) {
            //quarterAddUp 季累计已使用
            List<String> months = getPeriodListByCurPeriod(currPeriod, "quarter");
            // Quarter cumulative. maxMonth is the last month of the current quarter, and every
            // data period is merged with the current quarter's months. Example: current FY2024.M05
            // gives M04 to M06. Data in FY2024.M01 then adds M01 to M03. Data in FY2024.M08 is
            // included only if hasActual finds it, and then adds M07 to M09.
            String maxMonth = months.get(2);
            Set<String> allPeriod = new HashSet<>(getAllPeriod());
            allPeriod.addAll(months);
            List<String> periodList = allPeriod.stream().sorted().collect(Collectors.toList());
            //当季之后的期间仅在存在实际数时纳入，按整季补齐
            for (String p : periodList) {
                // Periods that BgPeriodHelper ranks after the current quarter are skipped unless
                // they hold actual data.
                if (BgPeriodHelper.compareTo(p, maxMonth) > 0 && !this.hasActual(p)) {
                    continue;
                }
                // Because the list is sorted, the first month found in a quarter adds the whole
                // quarter, so its other months are already present and are not added twice.
                if (!period.contains(p)) {
                    period.addAll(getPeriodListByCurPeriod(p, "quarter"));
                }
            }
        }
        log.info("periodList:" + StringUtils.join(period, ","));
        // A missing definedDimMem becomes an empty string; a non-String value would throw
        // ClassCastException.
        userDefinedDimStr = calObj.get("definedDimMem") != null ? (String) calObj.get("definedDimMem") : "";
    }

    /**
     * Collects calObj entries whose key starts with "dataType : " and strips that prefix. For
     * example "budget : P1" → 100 gives P1 → 100. Null and zero amounts are left out, so a period
     * present in the result always holds a non-zero amount.
     */
    private final Map<String, BigDecimal> getAmount(String dataType) {
        String prex = dataType + " : ";
        Map<String, BigDecimal> retMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : calObj.entrySet()) {
            String key = entry.getKey();
            BigDecimal bigDecimal;
            // The trailing " : " in the prefix keeps "budget" from matching "budgetOccupation : "
            // keys.
            if (key.startsWith(prex) && entry.getValue() != null && BigDecimal.ZERO.compareTo(bigDecimal = (BigDecimal) entry.getValue()) != 0) {
                retMap.put(key.replace(prex, ""), bigDecimal);
            }
        }
        return retMap;
    }

    /**
     * True if any listed period holds actual data; false for an empty list.
     */
    public final Boolean hasActual(List<String> periods) {
        return periods.stream().anyMatch(p -> hasActual(p));
    }

    /**
     * A period counts as having actual data when it has occupation, execution, budget occupation
     * or actual changes, or when its budget is negative. A positive budget alone does not count.
     * The group maps are searched only if none of the flat checks succeed.
     */
    public final Boolean hasActual(String period) {
        if (!occupationMap.containsKey(period) && !executeMap.containsKey(period) && !budgetOccupation.containsKey(period) &&
                !actualChanges.containsKey(period)
                && (!budgetMap.containsKey(period) || BigDecimal.ZERO.compareTo(budgetMap.get(period)) <= 0)) {
            // In the group budget map only a negative amount counts, matching the flat budget
            // rule.
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extBgMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    if (period.equals(subEntry.getKey()) && BigDecimal.ZERO.compareTo(subEntry.getValue()) > 0) {
                        return true;
                    }
                }
            }
            // In the other group maps any stored amount counts, since getAmount already removed
            // zeros.
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extOccupationMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    if (period.equals(subEntry.getKey())) {
                        return true;
                    }
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extExecuteMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    if (period.equals(subEntry.getKey())) {
                        return true;
                    }
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extBudgetOccupation.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    if (period.equals(subEntry.getKey())) {
                        return true;
                    }
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extActualChanges.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    if (period.equals(subEntry.getKey())) {
                        return true;
                    }
                }
            }
            // No map holds this period with a qualifying amount.
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when the input carried group amounts, which is also the case where the flat maps were
     * left empty.
     */
    public final Boolean hasGrpData() {
        return !extBgMap.isEmpty()
                || !extOccupationMap.isEmpty()
                || !extExecuteMap.isEmpty()
                || !extBudgetOccupation.isEmpty()
                || !extActualChanges.isEmpty();
    }


    /**
     * Builds the union of period keys from the flat maps and every inner map of the group maps. It
     * is built only while the cache is empty, so with no data at all it is rebuilt on each call
     * and stays empty. The returned set is the cache itself, which is why the constructor copies
     * it before adding periods.
     */
    public final Set<String> getAllPeriod() {
        if (olapPeriods.isEmpty()) {
            olapPeriods.addAll(budgetMap.keySet());
            olapPeriods.addAll(new HashSet<>(occupationMap.keySet()));
            olapPeriods.addAll(new HashSet<>(executeMap.keySet()));
            olapPeriods.addAll(new HashSet<>(budgetOccupation.keySet()));
            olapPeriods.addAll(new HashSet<>(actualChanges.keySet()));

            for (Map.Entry<String, Map<String, BigDecimal>> entry : extBgMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    olapPeriods.add(subEntry.getKey());
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extOccupationMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    olapPeriods.add(subEntry.getKey());
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extExecuteMap.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    olapPeriods.add(subEntry.getKey());
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extBudgetOccupation.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    olapPeriods.add(subEntry.getKey());
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> entry : extActualChanges.entrySet()) {
                for (Map.Entry<String, BigDecimal> subEntry : entry.getValue().entrySet()) {
                    olapPeriods.add(subEntry.getKey());
                }
            }
        }
        return olapPeriods;
    }

    /**
     * 抓取用户自定义维度成员
     *
     * @param pcdKey 维度成员组合键
     * @return 维度名_成员名，以 ! 分隔
     */
    public String userDefinedDim(String pcdKey) {
        // Keeps only the model's dimensions that BgDimensionServiceHelper reports as user-defined,
        // in the cache's list order.
        List<Dimension> dimNumbers = new ArrayList<>();
        //筛选自定义维度
        List<Dimension> dimensions = modelCacheHelper.getDimensionList();
        for (Dimension dimension : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                dimNumbers.add(dimension);
            }
        }
        StringBuilder userdefs = new StringBuilder();
        for (Dimension dim : dimNumbers) {
            // Dimensions absent from the key are skipped rather than shown as empty.
            String memberByDimNumber = getMemberByDimNumber(pcdKey, dim.getNumber());
            if (null == memberByDimNumber) {
                continue;
            }
            // Looks the member up with a null view first and falls back to any view; a member
            // found in neither is skipped.
            Member member = modelCacheHelper.getMember(dim.getNumber(), null, memberByDimNumber);
            if (null == member) {
                member = modelCacheHelper.getMemberByAnyView(dim.getNumber(), memberByDimNumber);
            }
            if (null == member) {
                continue;
            }
            String name = member.getName();
            userdefs.append(dim.getName());
            userdefs.append("_");
            userdefs.append(name);
            userdefs.append("!");
        }
        // Drops the trailing "!", e.g. "Dept_Sales!Project_P1!" becomes "Dept_Sales!Project_P1";
        // with no matches the result is "".
        if (userdefs.length() > 0) {
            userdefs.setLength(userdefs.length() - 1);
        }
        return userdefs.toString();
    }

    /**
     * 账户展示文本信息
     */
    public final String showAccount(String accountName, String accountNumber) {
        // Appends the account number, formatted by PanelUtils, after the name.
        return accountName + PanelUtils.getTxtBracket(accountNumber);
    }

    /**
     * Builds a localized "year and quarter" label; it does so only for quarter-cumulative control
     * and returns "" for every other control type.
     */
    public String getPeriodName(String period) {
        if (BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(controlType)) {
            if (ApplicationTypeEnum.EB.getIndex().equals(modelType)){
                String[] split;
                split = period.split("_");
                // EB periods are split on "_": the first part, minus "FY", is the year and the
                // third part, minus "M", is the month. A period with fewer than three parts
                // throws.
                int month = Integer.parseInt(split[2].replace("M", ""));
                // Month to quarter by rounding up, e.g. M05 → ceil(5/3) = 2 and M12 → 4.
                int quarter = (int) Math.ceil(month / 3D);
                return ResManager.loadResFormat("%1年第%2季度", "CalcBalanceObj_1", "epm-eb-formplugin", split[0].replace("FY", ""), quarter);
            }else{
                // Other models use "year.month", e.g. FY2024.M08 gives year 2024 and quarter 3.
                String[] split = period.split("\\.");
                String year = split[0].replace("FY", "");
                int month = Integer.parseInt(split[1].replace("M", ""));
                int quarter = (int) Math.ceil(month / 3D);
                return ResManager.loadResFormat("%1年第%2季度", "CalcBalanceObj_1", "epm-eb-formplugin", year, quarter);
            }

        }
        return "";
    }

    /**
     * @param key 维度成员组合键
     * @return 去除期间、审计线索、变动类型、数据类型、版本、往来组织等维度后的组合键
     */

    public final String getPDCKey(String key) {
        // Removes the period, audit trail, change type, data type, version, year and internal
        // company segments. Example: "Account_A1!Entity_E1!BudgetPeriod_X!AuditTrail_Y" becomes
        // "Account_A1!Entity_E1". Amounts that differ only in those dimensions therefore share one
        // key.
        String[] dims = key.split("!");
        StringBuilder sb = new StringBuilder();

        for (String str : dims) {
            // Prefixes include the underscore, so only segments of exactly these dimensions are
            // removed.
            if (str.startsWith("BudgetPeriod_") || str.startsWith("AuditTrail_") ||
                    str.startsWith("ChangeType_") || str.startsWith("DataType_") ||
                    str.startsWith("Version_") || str.startsWith("Year_") ||
                    str.startsWith("Period_") || str.startsWith("InternalCompany_")) {
                continue;
            }
            sb.append(str);
            sb.append("!");
        }
        // Removes the trailing "!"; a key made only of removed segments yields "".
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Gives the period part of a key in the same shape as currPeriod, so its result can be
     * compared with the period list.
     */
    public final String periodMember(String key) {
        String[] datakey = key.split("!");
        if (ApplicationTypeEnum.EB.getIndex().equals(modelType)){
            // EB keys must carry both a Year and a Period segment; otherwise get() throws
            // NoSuchElementException. "BudgetPeriod_" segments do not start with "Period", so they
            // are never picked here.
            String year = Arrays.stream(datakey).filter(k -> k.startsWith("Year")).findAny().get();
            String yearMember = year.replaceFirst("Year_", "");
            String period = Arrays.stream(datakey).filter(k -> k.startsWith("Period")).findAny().get();
            String periodMember = period.replaceFirst("Period_", "");
            return yearMember+"_"+periodMember;
        }else{
            // Non-EB keys must carry a BudgetPeriod segment or get() throws.
            String budgetPeriod = Arrays.stream(datakey).filter(k -> k.startsWith("BudgetPeriod")).findAny().get();
            return budgetPeriod.replaceFirst("BudgetPeriod_", "");
        }

    }

    /**
     * @param key       维度成员组合键
     * @param dimNumber 动态维度
     * @return null 该模型下不存在该维度 Account_Travel_fee！Class_Office_chairC!BudgetPeriod_M07
     */
    public final String getMemberByDimNumber(String key, String dimNumber) {
        String[] datakey = key.split("!");
        // Returns null when no segment starts with the dimension number; callers such as
        // userDefinedDim rely on this to skip the dimension.
        if (Arrays.stream(datakey).noneMatch(k -> k.startsWith(dimNumber))) {
            return null;
        }
        // Matches on a bare prefix, without the underscore, and removes the first "dimNumber_"
        // occurrence to leave the member number, e.g. "ChangeType_Execute" gives "Execute".
        String accountKey = Arrays.stream(datakey).filter(k -> k.startsWith(dimNumber)).findAny().get();
        String repKey = dimNumber + "_";
        return accountKey.replaceFirst(repKey, "");
    }

    /**
     * @param periodType 周期类型 quarter halfyear year
     * @return 当前期间所在季度/半年/年的期间集合
     */
    public final List<String> getPeriodListByCurPeriod(String preiod, String periodType) {
        String prefix = "";
        String monthStr = "";
        String monthFlag = ".M";
        List<String> periodList = new ArrayList<>();

        // EB periods keep the first two "_" parts as prefix and use "_M" before the month; other
        // models keep the part before "." and use ".M".
        if (ApplicationTypeEnum.EB.getIndex().equals(modelType)) {
            String[] split = preiod.split("_");
            prefix = split[0] + "_" + split[1];
            monthStr = split[2];
            monthFlag = "_M";
        } else {
            String[] split = preiod.split("\\.");
            prefix = split[0];
            monthStr = split[1];
            monthFlag = ".M";
        }


        // The month part must be "M" followed by digits, or parseInt throws NumberFormatException.
        int month = Integer.parseInt(monthStr.replace("M", ""));
        if ("quarter".equals(periodType)) {
            // Example: for M08 the quarter is 3, so the months are 7, 8 and 9, giving prefix.M07,
            // prefix.M08 and prefix.M09 in non-EB form.
            int quarter = (int) Math.ceil(month / 3D);
            for (int i = 1; i <= 3; i++) {
                // Months up to 9 get a leading zero, so quarter 4 yields M10 to M12 while quarter
                // 1 yields M01 to M03.
                String m = prefix + monthFlag + (((quarter - 1) * 3 + i <= 9) ? ("0" + ((quarter - 1) * 3 + i)) : (quarter - 1) * 3 + i);
                periodList.add(m);
            }
        } else if ("halfyear".equals(periodType)) {
            // Half-year by rounding up month/6: M05 gives the first half (M01 to M06) and M07
            // gives the second (M07 to M12).
            int halfYear = (int) Math.ceil(month / 6D);
            for (int i = 1; i <= 6; i++) {
                String m = prefix + monthFlag + (((halfYear - 1) * 6 + i <= 9) ? ("0" + ((halfYear - 1) * 6 + i)) : (halfYear - 1) * 6 + i);
                periodList.add(m);
            }
        } else if ("year".equals(periodType)) {
            // Year lists all twelve months regardless of the input month; any other periodType
            // returns an empty list.
            for (int i = 1; i <= 12; i++) {
                String m = prefix + monthFlag + ((i <= 9) ? ("0" + i) : (i));
                periodList.add(m);
            }
        }
        return periodList;
    }

}
