/*
 * Builds a read-only page that explains how an available budget balance was computed. When new
 * data is created, the caller's serialized balance parameters become a CalcBalanceObj, and every
 * drawing method reads from it. buildPanel then fills two form containers from nested flex panels.
 * The first is a grid of per-period budget, coefficient, occupation, execution and change amounts,
 * with a totals row for each account or grouped member. The second is a text area giving the
 * balance and one calculation formula per relevant period. Amounts go through getAmountStr for
 * two-decimal display, and period labels go through getPeriodName, which caches model period names
 * on first use.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.CalcBalanceObj;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.PanelUtils;

/**
 * Per-form-instance state lives in calcBalanceObj, set once in initCalcBalanceObj, and in
 * periodMapping, filled lazily by getPeriodName; both are populated during afterCreateNewData.
 */
public class BalanceCalDetailPlugin extends AbstractBasePlugIn {

    /**
     * Border style shared by the header, every grid cell and the formula panel, so all ruling
     * lines match.
     */
    private static final String BORDER = "1px solid #B0C4D6";
    /**
     * Height in pixels of one grid row. Because it is a double, HEIGH + "px" renders as "30.0px",
     * and multiples give block heights such as "90.0px" for three rows.
     */
    private static final double HEIGH = 30d;
    /**
     * Alignment value passed to the header and data-row flex containers.
     */
    private static final String ALIGN = "center";
    /**
     * SPACE and STAR build the " * coefficient" part of the formula text in drawCalDetail.
     */
    private static final String SPACE = " ";
    private static final String STAR = "*";
    /**缓存期间核算名称*/
    private Map<String,String> periodMapping = new HashMap<>(64);

    private static final Log log = LogFactory.getLog(BalanceCalDetailPlugin.class);

    /**
     * Grouped two-decimal pattern used for amounts whose magnitude is at least one. The pattern
     * has no mandatory integer digit, so getAmountStr handles values between -1 and 1 separately.
     * The instance is static and DecimalFormat is not thread-safe, so every use in getAmountStr
     * locks on it.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###,###.00");

    /**
     * Deserialized balance data. It is null until initCalcBalanceObj runs, and every draw method
     * reads it.
     */
    private CalcBalanceObj calcBalanceObj;

    /**
     * The two setup steps must run in this order: the balance object has to exist before
     * buildPanel, because each draw call reads from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCalcBalanceObj();
        buildPanel();
    }


    private void initCalcBalanceObj() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The caller passes the balance data as a Base64 string under the custom parameter
        // "budgetBalance"; the cast expects it to deserialize to a string-keyed map.
        Map<String,Object> balanceParams = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) formShowParameter.getCustomParam("budgetBalance"));
        this.calcBalanceObj = new CalcBalanceObj(balanceParams);

    }

    private void buildPanel() {
        // Items are added in display order: the hint box, the column header, then the data grid.
        // The key "gridflex" names the form container whose metadata updateControlMetadata
        // replaces.
        FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("gridflex", "column", "default", "stretch")
                .addItems(drawContent())
                .addItems(drawTitle())
                .addItems(drawGrid())
                .setName(PanelUtils.getCaptionCalData())
                .get();
        this.getView().updateControlMetadata(gridflex.getKey(), gridflex.createControl());
        // The caption shows the overall figure stored under "balance" in getCalObj; a null value
        // displays as 0.00. drawCalcDetail, by contrast, recomputes each formula line from the
        // period maps.
        FlexPanelAp disciptionflex = FlexPanelBuilder.buildMainAp("disciptionflex", "column", "default", "stretch")
                .addItems(drawCaption(ResManager.loadResFormat("可用预算余额：%1。", "PanelUtils_26", "epm-eb-formplugin", getAmountStr((BigDecimal) calcBalanceObj.getCalObj().get("balance")))))
                .addItems(drawCalcDetail())
                .setName(PanelUtils.getCaptionCalProcess())
                .get();
        this.getView().updateControlMetadata(disciptionflex.getKey(), disciptionflex.createControl());
    }

    /**
     * 绘制标题
     * */
    private FlexPanelAp drawCaption(String text) {
        // A fixed full-width strip, 40px high, with a border and 10px side padding, holding a
        // single 16px black label.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "40px")
                .addBorder(BORDER)
                .addPadding("", "10px", "", "10px")
                .get();
        LabelAp labelAp = buildLabelAp("label", text, "16", "#000000");
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * 绘制表头
     * */
    private FlexPanelAp drawTitle() {
        // title.get(0) goes into a left cell 15% wide; the remaining titles share 90% of the
        // 83%-wide right part, so the title list must have at least one entry.
        List<String> title = calcBalanceObj.getTitle();
        FlexPanelAp leftFlex = FlexPanelBuilder.build()
                .addCell(title.get(0), "15%", HEIGH + "px")
                .get();
        FlexPanelBuilder rightFlexBuilder = FlexPanelBuilder.build(ALIGN, false, "83%", HEIGH + "px")
                .setOverflow("hide");
        // Members of the user-defined dimension string are separated by "!". Each member widens
        // the second column by one unit: "A!B!C" counts 3, while an empty string or one without
        // "!" counts 1.
        int countUserDefineds = StringUtils.isNotEmpty(calcBalanceObj.getUserDefinedDimStr())
                && calcBalanceObj.getUserDefinedDimStr().contains("!") ? calcBalanceObj
                .getUserDefinedDimStr().split("!").length : 1;
        // The user-defined column takes countUserDefineds units and each of the other
        // title.size()-2 right-hand columns takes one. Example: 8 titles and a count of 2 give
        // devide 8 and width ceil(90/8)=12, so the user-defined column is 24% and the six others
        // are 12% each (96% in all, because ceil rounds up).
        int devide = title.size() - 2 + countUserDefineds;
        double allWidth = 90d;
        double width = Math.ceil(allWidth / devide);
        // Index 0 is already drawn in leftFlex, so the loop skips it, and index 1 is the
        // user-defined column. getGridPanel repeats the same width arithmetic with each block's
        // own user-defined string.
        for (int i = 0; i < title.size(); i++) {
            if (i == 0) {
                continue;
            }
            if (i == 1) {
                rightFlexBuilder.addItems(FlexPanelBuilder.build()
                        .addCell(title.get(i), (width * countUserDefineds) + "%", HEIGH + "px")
                        .get());
            } else {
                rightFlexBuilder.addItems(FlexPanelBuilder.build()
                        .addCell(title.get(i), width + "%", HEIGH + "px")
                        .get());
            }
        }
        // Header row: the left title cell plus the right columns, on a grey background with the
        // shared border.
        FlexPanelAp headAp = FlexPanelBuilder.build(ALIGN, false, "", "100%")
                .addBorder(BORDER)
                .setBackColor("#F2F2F2")
                .addItems(leftFlex)
                .addItems(rightFlexBuilder.get())
                .get();
        return headAp;
    }

    private void drawAccountgrid(FlexPanelBuilder builder) {
        // getGridPanel draws rows and the totals line for the selected account from the main,
        // ungrouped maps, and returns the periods it actually showed.
        List<String> periods = getGridPanel(builder, calcBalanceObj.getAccount(),
                calcBalanceObj.getUserDefinedDimStr(),
                calcBalanceObj.getPeriod(),
                calcBalanceObj.getBudgetMap(),
                calcBalanceObj.getOccupationMap(),
                calcBalanceObj.getExecuteMap(),
                calcBalanceObj.getBudgetOccupation(),
                calcBalanceObj.getActualChanges());
        //没数据

        if (periods.size() == 0) {
            // With no period rows only the totals row is drawn, so the scroll container shrinks to
            // one row's height.
            builder.setHeight( HEIGH + "px");
        }
    }

    /**
     * 绘制表格区域
     * */
    private FlexPanelAp drawGrid() {
        // 表格信息区域，根据列表显示决定多少行
        String height = HEIGH * (calcBalanceObj.getPeriod().size() + 1) + "px";
        //月度累计、季度累计、年、业务数据有（非账号）
        if (BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())
                || calcBalanceObj.hasGrpData()) {
            // Cumulative month and quarter modes, the year mode and grouped data can produce many
            // rows, so a fixed 250px scrolling box replaces the per-period height. Otherwise the
            // height is one row per period plus the totals row; for example, three periods give
            // "120.0px".
            height = "250px";
        }

        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, null, height)
                .setOverflow("auto");

        // Grouped data produces one block per group member; otherwise a single block is drawn for
        // the selected account.
        if(calcBalanceObj.hasGrpData()){
            drawGroupGrid(builder);
        }else {
            drawAccountgrid(builder);
        }
        return builder.get();
    }


    private void drawGroupGrid(FlexPanelBuilder builder) {
        // Each ext map is keyed first by a group member key and then by period number.
        Map<String, Map<String, BigDecimal>> extBgMap = calcBalanceObj.getExtBgMap();
        Map<String, Map<String, BigDecimal>> extOccupationMap = calcBalanceObj.getExtOccupationMap();
        Map<String, Map<String, BigDecimal>> extExecuteMap = calcBalanceObj.getExtExecuteMap();
        Map<String, Map<String, BigDecimal>> extBudgetOccupationMap = calcBalanceObj.getExtBudgetOccupation();
        Map<String, Map<String, BigDecimal>> extActualChangesMap = calcBalanceObj.getExtActualChanges();

        // drawGrid only calls this method when grouped data exists; the check returns early
        // otherwise.
        if (!calcBalanceObj.hasGrpData()) {
            return;
        }

        // Taking the union of keys from all five maps means a member with, for example, only
        // execution data still gets a block. HashSet iteration means block order is not fixed.
        Set<String> groupAcounts = new HashSet<>(extBgMap.keySet());
        groupAcounts.addAll(extOccupationMap.keySet());
        groupAcounts.addAll(extExecuteMap.keySet());
        groupAcounts.addAll(extBudgetOccupationMap.keySet());
        groupAcounts.addAll(extActualChangesMap.keySet());

        for (String pcdKey : groupAcounts) {
            List<String> periodList = new ArrayList<>(16);
            // Keeps getPeriod order and takes a period once if any of the five maps has a value
            // for this member in it; each continue stops the same period being added twice.
            for (String p : calcBalanceObj.getPeriod()) {
                if (extBgMap.containsKey(pcdKey) && extBgMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }

                if (extOccupationMap.containsKey(pcdKey) && extOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }

                if (extExecuteMap.containsKey(pcdKey) && extExecuteMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }

                if (extBudgetOccupationMap.containsKey(pcdKey) && extBudgetOccupationMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                    continue;
                }

                if (extActualChangesMap.containsKey(pcdKey) && extActualChangesMap.get(pcdKey).containsKey(p)) {
                    periodList.add(p);
                }
            }

            // A map with no entry for this member is replaced by an empty map, so getGridPanel can
            // look up and sum without null checks; missing amounts then display as 0.00.
            Map<String, BigDecimal> bMap = extBgMap.containsKey(pcdKey) ? extBgMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> oMap = extOccupationMap.containsKey(pcdKey) ? extOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> eMap = extExecuteMap.containsKey(pcdKey) ? extExecuteMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> boMap = extBudgetOccupationMap.containsKey(pcdKey) ? extBudgetOccupationMap.get(pcdKey) : new HashMap<>(16);
            Map<String, BigDecimal> acMap = extActualChangesMap.containsKey(pcdKey) ? extActualChangesMap.get(pcdKey) : new HashMap<>(16);
            //取父科目
            String accountNumber = calcBalanceObj.getMemberByDimNumber(pcdKey, "Account");
            // The row label comes from the Account member's name in the model cache, looked up by
            // the account number extracted from the member key.
            String acountName = calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName();

            log.info("account:" + acountName);
            log.info("grpPeriodList:" + JSONUtils.toString(periodList));
            log.info("bMap" + JSONUtils.toString(bMap));
            log.info("oMap" + JSONUtils.toString(oMap));
            log.info("eMap" + JSONUtils.toString(eMap));
            log.info("boMap" + JSONUtils.toString(boMap));
            log.info("acMap" + JSONUtils.toString(acMap));

            // Each member gets its own user-defined label, its own rows and its own totals row,
            // all appended to the same builder.
            String userdefs = calcBalanceObj.userDefinedDim(pcdKey);
            getGridPanel(builder, calcBalanceObj.showAccount(acountName, accountNumber), userdefs, periodList, bMap, oMap, eMap, boMap, acMap);
        }
    }

    /**
     * 绘制表格提示语区域
     * */
    private FlexPanelAp drawContent() {
        // Light-blue, 60px-high hint box with rounded corners and a 10px bottom margin.
        FlexPanelAp content = FlexPanelBuilder.build("flex-start", false, "100%", "60px")
                .setBackColor("#F2F9FF")
                .setRadius("4px")
                .addBorder("1px solid #E0EFFF")
                .addMargin(null, null, "10px", null)
                .addPadding(null, "15px", "", "15px")
                .get();
        //根据控制方式及是否存在当期之后有实际数的期间，选择提示语
        String remark = "";
        // Periods that already hold actual amounts; null is treated as none.
        List<String> hasActualPeriods = calcBalanceObj.getHasActualPeriods();
        // For month-cumulative and half-year-cumulative control, the "More" text is chosen when
        // some period after the current one already has actuals, because drawCalcDetail also
        // writes formula lines for such periods; otherwise the "Less" text is used.
        if(BgControlSettingTypeEnum.MONTH_ADDUP.getNumber().equals(calcBalanceObj.getControlType())
                || BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            if(hasActualPeriods != null && hasActualPeriods.stream().anyMatch( k-> BgPeriodHelper.compareTo(k,calcBalanceObj.getCurrPeriod())>0)){
                remark = PanelUtils.getRemarkAddmonthMore();
            }else{
                remark = PanelUtils.getRemarkAddmonthLess();
            }
        }else if(BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            if(hasActualPeriods != null && hasActualPeriods.stream().anyMatch( k-> BgPeriodHelper.compareTo(k,calcBalanceObj.getCurrPeriod())>0)){
                remark = PanelUtils.getRemarkAddMonthByHalfYearMore();
            }else{
                remark = PanelUtils.getRemarkAddMonthByHalfYearLess();
            }
        }else if (BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            if(hasActualPeriods != null && hasActualPeriods.stream().anyMatch( k-> BgPeriodHelper.compareTo(k,calcBalanceObj.getCurrPeriod())>0)){
                remark = PanelUtils.getRemarkAddMonthByQuarterMore();
            }else{
                remark = PanelUtils.getRemarkAddMonthByQuarterLess();
            }
        }else if(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            // Quarter cumulation compares quarter-end months (index 2 of each quarter's month
            // list). Actuals in a later month of the current quarter therefore do not count; only
            // actuals in a later quarter select the "More" text.
            if(hasActualPeriods != null && hasActualPeriods.stream().anyMatch( k-> BgPeriodHelper.compareTo(calcBalanceObj.getPeriodListByCurPeriod(k,"quarter").get(2),calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(),"quarter").get(2))>0)){
                remark = PanelUtils.getRemarkAddQuarterMore();
            }else{
                remark = PanelUtils.getRemarkAddQuarterLess();
            }
        }else if(BgControlSettingTypeEnum.MONTH.getNumber().equals(calcBalanceObj.getControlType())){
            // Non-cumulative modes use one fixed text each; a control type matching no branch
            // leaves the remark empty.
            remark = PanelUtils.getRemarkMonth();
        } else if(BgControlSettingTypeEnum.YEAR.getNumber().equals(calcBalanceObj.getControlType())){
            remark = PanelUtils.getRemarkYear();
        }else if(BgControlSettingTypeEnum.QUARTER.getNumber().equals(calcBalanceObj.getControlType())){
            remark = PanelUtils.getRemarkQuarter();
        }else if(BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(calcBalanceObj.getControlType())){
            remark = PanelUtils.getRemarkHalfyear();
        }
        // Warning icon shown before the text, with a 5px gap on its right.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vectorAp");
        vectorAp.setfontClass("kdfont kdfont-jingshi2");
        vectorAp.setForeColor("#1E90FF");
        Margin mg = new Margin();
        mg.setRight("5px");
        Style st = new Style();
        st.setMargin(mg);
        vectorAp.setStyle(st);
        LabelAp labelAp = buildLabelAp("label", remark, "14", "#696969");
        content.getItems().add(vectorAp);
        content.getItems().add(labelAp);
        return content;
    }

    /**
     * 绘制预算可用余额计算过程
     * */
    private FlexPanelAp drawCalcDetail() {
        // Start and end times are logged to measure how long the formula lines take to build.
        Long startTime = System.currentTimeMillis();
        log.info("start"+startTime);
        FlexPanelBuilder panelAp = FlexPanelBuilder.buildMainAp("mainDetail", "column", "default", "stretch")
                .addBorder(null, BORDER, BORDER, BORDER)
                .addPadding(null, null, null, "10px");
        // Non-cumulative modes produce exactly one line, for the current period, summing every
        // period in getPeriod.
        String controlType = calcBalanceObj.getControlType();
        //非累计计算固定计算一行
        if(BgControlSettingTypeEnum.MONTH.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.QUARTER.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.HALFYEAR.getNumber().equals(controlType)
                || BgControlSettingTypeEnum.YEAR.getNumber().equals(controlType)) {
            drawCalDetail(panelAp, calcBalanceObj.getPeriod(), calcBalanceObj.getCurrPeriod());
        }else if(BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())){
            // Month-cumulative modes draw a line for the current period and for each later period
            // that has actuals. Earlier periods never get their own line, but they enter each
            // line's sum, because drawCalDetail adds every period up to the line's period.
            for(String period : calcBalanceObj.getPeriod()){
                if(period.equals(calcBalanceObj.getCurrPeriod()) || (BgPeriodHelper.compareTo(period,calcBalanceObj.getCurrPeriod())>0 && calcBalanceObj.hasActual(period))){
                    drawCalDetail(panelAp, calcBalanceObj.getPeriod(), period);
                }
            }
        }else if(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            // pl grows with each visited period, so at a quarter-end month it holds every period
            // up to and including that quarter; drawCalDetail reads it at once, before the next
            // period is added.
            List<String> pl = new ArrayList<>(3);
            String maxMonth = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter").get(2);
            for(String period : calcBalanceObj.getPeriod()){
                pl.add(period);
                String q = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter").get(2);
                // Only the third month of a quarter triggers a line; the other months just
                // accumulate in pl.
                if(!period.equals(q)){
                    continue;
                }
                List<String> months = calcBalanceObj.getPeriodListByCurPeriod(period, "quarter");
                // A line is drawn for the current quarter and for any later quarter whose months
                // have actuals. Example: with the current period in the second quarter, the first
                // quarter's end is skipped, the second quarter's end is drawn, and the third
                // quarter's end is drawn only if its months have actuals.
                if(maxMonth.equals(q) || (BgPeriodHelper.compareTo(maxMonth,q)<0 && calcBalanceObj.hasActual(months))){
                    drawCalDetail(panelAp, pl, q);
                }
            }
        }
        log.info("end"+System.currentTimeMillis() +"cost:"+(System.currentTimeMillis()-startTime) + "ms");
        // Returns null when no line was drawn, for example when the control type matches none of
        // the branches.
        return panelAp.get().getItems().isEmpty() ? null : panelAp.get();
    }


    private void drawCalDetail(FlexPanelBuilder builder, List<String> periodList, String period) {
        // hisBudgets and hisActuals collect display strings for the two sides of the formula,
        // while balance accumulates the numeric result shown after "=".
        List<String> hisBudgets = new ArrayList<>();
        List<String> hisActuals = new ArrayList<>();
        BigDecimal balance = BigDecimal.ZERO;

        // The list starts with the selected account. Each group account that contributes any
        // amount is appended once, in first-seen order, so the text names every account behind the
        // sum.
        List<String> accountNames = Lists.newArrayList(calcBalanceObj.getAccount());
        for(String hisperiod : periodList){
            //月度累计、季度累计只计算截至当期的数据
            if((!BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType()) && !BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())) || BgPeriodHelper.compareTo(hisperiod, period)<=0) {
                if (calcBalanceObj.getBudgetMap().containsKey(hisperiod)) {
                    BigDecimal budget = calcBalanceObj.getBudgetMap().get(hisperiod);
                    // Negative budgets are wrapped by getTxtBracket. The actual-side amounts below
                    // test the formatted string for a leading minus sign instead, with the same
                    // effect.
                    if (budget.compareTo(BigDecimal.ZERO) < 0) {
                        hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                    } else {
                        hisBudgets.add(getAmountStr(budget));
                    }
                    // Only budgets are scaled by the coefficient; occupation, execution and
                    // changes are subtracted unscaled. Example: budget 1000, coefficient 0.9,
                    // occupation 200 and execution 100 give 900-200-100 = 600.
                    balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));
                }
                // Group budgets join the same sum and display list, and the group account's name
                // joins accountNames.
                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBgMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal budget = mapEntry.getValue().get(hisperiod);
                        if (budget.compareTo(BigDecimal.ZERO) < 0) {
                            hisBudgets.add(PanelUtils.getTxtBracket(getAmountStr(budget)));
                        } else {
                            hisBudgets.add(getAmountStr(budget));
                        }
                        balance = balance.add(budget.multiply(calcBalanceObj.getCoefficient()));

                        // The key is reduced to its Account member, then shown through
                        // showAccount, so two keys sharing an account add one name only.
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                // Occupation of the selected account is subtracted, and shown bracketed when
                // negative.
                if (calcBalanceObj.getOccupationMap().containsKey(hisperiod)) {
                    BigDecimal occupation = calcBalanceObj.getOccupationMap().get(hisperiod);
                    String amt = getAmountStr(occupation);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    // Each actual-side amount lowers the balance by its signed value, so a
                    // negative occupation raises it.
                    balance = balance.subtract(occupation);
                }

                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtOccupationMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);
                        //取父科目
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                if (calcBalanceObj.getExecuteMap().containsKey(hisperiod)) {
                    BigDecimal execute = calcBalanceObj.getExecuteMap().get(hisperiod);
                    String amt = getAmountStr(execute);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);

                    balance = balance.subtract(execute);
                }

                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtExecuteMap().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);

                        //取父科目
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                // Budget execution occupation is shown and applied negated: subtracting the
                // negation adds the stored value. For example, a stored -50 appears as 50.00 and
                // lowers the balance by 50.
                if (calcBalanceObj.getBudgetOccupation().containsKey(hisperiod)) {
                    BigDecimal budgetOccupation = calcBalanceObj.getBudgetOccupation().get(hisperiod);
                    String amt = getAmountStr(budgetOccupation.negate());
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);

                    balance = balance.subtract(budgetOccupation.negate());
                }

                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtBudgetOccupation().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation.negate());
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);

                        balance = balance.subtract(occupation.negate());

                        //取父科目
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }

                // Actual changes are subtracted as stored, like occupation and execution.
                if (calcBalanceObj.getActualChanges().containsKey(hisperiod)) {
                    BigDecimal actualChanges = calcBalanceObj.getActualChanges().get(hisperiod);
                    String amt = getAmountStr(actualChanges);
                    if (amt.startsWith("-")) {
                        amt = PanelUtils.getTxtBracket(amt);
                    }
                    hisActuals.add(amt);
                    balance = balance.subtract(actualChanges);
                }

                for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : calcBalanceObj.getExtActualChanges().entrySet()) {
                    if (mapEntry.getValue().containsKey(hisperiod)) {
                        BigDecimal occupation = mapEntry.getValue().get(hisperiod);
                        String amt = getAmountStr(occupation);
                        if (amt.startsWith("-")) {
                            amt = PanelUtils.getTxtBracket(amt);
                        }
                        hisActuals.add(amt);
                        balance = balance.subtract(occupation);

                        //取父科目
                        String accountNumber = calcBalanceObj.getMemberByDimNumber(mapEntry.getKey(), "Account");
                        String grpAccountName = calcBalanceObj.showAccount(calcBalanceObj.getModelCacheHelper().getMember("Account", null, accountNumber).getName(), accountNumber);
                        if (!accountNames.contains(grpAccountName)) {
                            accountNames.add(grpAccountName);
                        }
                    }
                }
            }

        }

        //"选中预算科目当期（2022M12）预算-当期预算占用-当期执行数-当期预算执行占用-当期实际变化 +后续月份（2023M01）预算-后续月份预算占用-后续月份执行数-后续月份预算执行占用-后续月份实际变化
        StringBuilder contentPrefix = new StringBuilder();
        StringBuilder contentSuffix = new StringBuilder();
        // accountNames always holds at least the selected account, so index 0 exists; several
        // names are joined with " + ".
        if(accountNames.size()<=1) {
            contentPrefix.append(accountNames.get(0));
        }else{
            contentPrefix.append(StringUtils.join(accountNames, " + "));
        }
        // Cumulative lines name their period, using getPeriodName for month modes and
        // calcBalanceObj.getPeriodName for quarters. Non-cumulative lines use the generic
        // current-budget text after a space.
        if(BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())) {
            contentPrefix.append(getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        }else if(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            contentPrefix.append(calcBalanceObj.getPeriodName(period));
            contentPrefix.append(PanelUtils.getTxtBudget());
        }else{
            contentPrefix.append(SPACE);
            contentPrefix.append(PanelUtils.getTxtCurrentBudget());
        }
        // A localized full-width colon ends the description line.
        contentPrefix.append(ResManager.loadKDString("：", "PanelUtils_25", "epm-eb-formplugin"));

        // Several budgets are bracketed as one group before " * coefficient". For example, budgets
        // 1,000.00 and 500.00 with coefficient 1 give the bracketed "1,000.00 + 500.00" followed
        // by " * 1".
        if(hisBudgets.size()>0){
            contentSuffix.append(SPACE);
            if(hisBudgets.size() > 1) {
                contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisBudgets, " + ")));
            }else{
                contentSuffix.append(StringUtils.join(hisBudgets, " + "));
            }
            contentSuffix.append(SPACE);
            contentSuffix.append(STAR);
            contentSuffix.append(SPACE);
            // The coefficient is printed with BigDecimal.toString, so it keeps its own scale
            // rather than the two-decimal amount format.
            contentSuffix.append(calcBalanceObj.getCoefficient());
        }else{
            // With no budgets the suffix starts with 0.00 and no coefficient is shown.
            contentSuffix.append("0.00");
        }


        // Actual-side amounts are joined with " + " inside one bracket and subtracted as a group;
        // each carries its own sign through its own bracket.
        if(hisActuals.size()>0){
            contentSuffix.append(" - ");
            contentSuffix.append(PanelUtils.getTxtBracket(StringUtils.join(hisActuals," + ")));
        }
        // The result appears only when something was summed; with no amounts at all the line reads
        // just "0.00".
        if(hisBudgets.size()>0 || hisActuals.size()>0) {
            contentSuffix.append(" = ");
            contentSuffix.append(getAmountStr(balance));

        }
        //计算公式的说明与明细分两行显示
        FlexPanelAp contentPanel1 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentPrefix.toString(), "14", "#000000", null, "true"))
                .get();
        // The description and the numbers go into two separate auto-wrapping labels on separate
        // rows, the first black and the second grey.
        FlexPanelAp contentPanel2 = FlexPanelBuilder.build("flex-start", false, "100%", "")
                .addMargin("5px", null, "5px", null)
                .addItems(buildLabelAp("calcDetail", contentSuffix.toString(), "14", "#696969", null, "true"))
                .get();
        builder.addItems(contentPanel1).addItems(contentPanel2);

    }

    /**
     * 绘制表格内容
     * */
    private List<String> getGridPanel(FlexPanelBuilder builder,String account, String userDef,List<String> periods,
                              Map<String ,BigDecimal> budgetMap,
                              Map<String ,BigDecimal> occupationMap,
                              Map<String ,BigDecimal> executeMap,
                              Map<String ,BigDecimal> budgetOccupationMap,
                              Map<String ,BigDecimal> actualChangesMap) {
        // allPeriod limits which of the given periods may appear in the grid.
        Set<String> allPeriod = calcBalanceObj.getAllPeriod();
        List<String> showPeriod;
        // Month-cumulative modes show periods with actuals, plus any period up to the current one
        // that is in allPeriod.
        if(BgControlSettingTypeEnum.isMonthAddUp(calcBalanceObj.getControlType())){
            showPeriod = periods.stream().filter(k -> calcBalanceObj.hasActual(k)
                    || (BgPeriodHelper.compareTo(k,calcBalanceObj.getCurrPeriod()) <= 0 && allPeriod.contains(k))).collect(Collectors.toList());
        }else if(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber().equals(calcBalanceObj.getControlType())){
            // Quarter cumulation moves the cut-off to the last month of the current quarter. For
            // example, with the current period in a quarter's first month, the second and third
            // months still show.
            List<String> months = calcBalanceObj.getPeriodListByCurPeriod(calcBalanceObj.getCurrPeriod(), "quarter");
            String maxMonth = months.get(2);
            showPeriod = periods.stream().filter( k -> calcBalanceObj.hasActual(k)
                    || (BgPeriodHelper.compareTo(k,maxMonth) <= 0 && allPeriod.contains(k))).collect(Collectors.toList());
        }else{
            // Other modes show every given period that is in allPeriod.
            showPeriod = periods.stream().filter(k -> allPeriod.contains(k)).collect(Collectors.toList());
        }
        int size = showPeriod.size();

        // Same width arithmetic as drawTitle, but using this block's userDef, so the widths follow
        // this block's own user-defined member count.
        int countUserDefineds = StringUtils.isNotEmpty(userDef) && userDef.contains("!") ? userDef.split("!").length : 1;
        int devide = calcBalanceObj.getTitle().size() - 2 + countUserDefineds;
        double allWidth = 90d;
        double width = Math.ceil(allWidth / devide);
        // With no shown periods only the totals row below is drawn.
        if (size > 0) {

            // The account cell spans all rows: its height is HEIGH times the row count, so four
            // rows give "120.0px".
            FlexPanelBuilder accountFlex = FlexPanelBuilder.build()
                    .addCell(account, "15%", HEIGH * size + "px", null, BORDER, BORDER, BORDER);
            FlexPanelBuilder rightPanelBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", HEIGH * size + "px")
                    .setOverflow("hide");

            for (int i = 0 ;i < showPeriod.size(); i++) {
                // Periods missing from a map display as 0.00 through getAmountStr.
                String budget = getAmountStr(budgetMap.get(showPeriod.get(i)));
                String bottomBorder = BORDER;
                String occupation = getAmountStr(occupationMap.get(showPeriod.get(i)));
                String execute = getAmountStr(executeMap.get(showPeriod.get(i)));
                // Cells follow the header order: user-defined, period name, budget, coefficient,
                // occupation and execution, followed by budget execution occupation (shown
                // negated) and actual changes. Those last two come with a predicate testing
                // whether getTitle contains their header, which keeps them in step with drawTitle.
                // Amount cells are right-aligned with 3px padding.
                rightPanelBuilder
                        .addItems(FlexPanelBuilder.build()
                                .addCell(userDef, (width * countUserDefineds) + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(getPeriodName(showPeriod.get(i)), width + "%", HEIGH + "px", null,
                                        BORDER, bottomBorder, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(budget, width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(calcBalanceObj.getCoefficient().toString(), width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(occupation , width + "%", HEIGH + "px", null, BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())

                        .addItems(FlexPanelBuilder.build()
                                .addCell(execute, width + "%", HEIGH + "px", null,
                                        BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get())
                        .addItems(FlexPanelBuilder.build()
                                .addCell(budgetOccupationMap.containsKey(showPeriod.get(i)) ? getAmountStr(budgetOccupationMap.get(showPeriod.get(i)).negate()) : "0.00", width + "%", HEIGH + "px", null,
                                        BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))
                        .addItems(FlexPanelBuilder.build()
                                .addCell(getAmountStr(actualChangesMap.get(showPeriod.get(i))), width + "%", HEIGH + "px", null,
                                        BORDER, bottomBorder, null)
                                .setJustifyContent("flex-end")
                                .addPadding(null, "3px", null, null)
                                .get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc()));
            }
            // The account column goes first, then the block of period rows to its right.
            builder.addItems(accountFlex.get()).addItems(rightPanelBuilder.get());

        }

        //底部的总计
        BigDecimal sumBudget = BigDecimal.ZERO;
        // Totals cover only the shown periods, so periods filtered out above do not enter them.
        BigDecimal sumOccupation = BigDecimal.ZERO;
        BigDecimal sumexecute = BigDecimal.ZERO;
        BigDecimal sumBudgetOccupation = BigDecimal.ZERO;
        BigDecimal sumActualChanges = BigDecimal.ZERO;
        for(String p : showPeriod){
            if(budgetMap.containsKey(p)){
                sumBudget = sumBudget.add(budgetMap.get(p));
            }
            if(occupationMap.containsKey(p)){
                sumOccupation = sumOccupation.add(occupationMap.get(p));
            }
            if(executeMap.containsKey(p)){
                sumexecute = sumexecute.add(executeMap.get(p));
            }

            if(budgetOccupationMap.containsKey(p)){
                sumBudgetOccupation = sumBudgetOccupation.add(budgetOccupationMap.get(p));
            }
            if(actualChangesMap.containsKey(p)){
                sumActualChanges = sumActualChanges.add(actualChangesMap.get(p));
            }
        }
        // The totals row is labelled with the statistics text on a light-orange background.
        FlexPanelBuilder accountSumFlexPanel = FlexPanelBuilder.build()
                .addCell(PanelUtils.getTxtStatistics(), "15%", HEIGH + "px", null, BORDER, BORDER, BORDER)
                .setBackColor("#FFF1D4");

        // The totals row leaves the user-defined, period and coefficient cells blank and prints
        // its sums in orange. The budget execution occupation total is negated, matching the rows
        // above it.
        FlexPanelBuilder sumrightFlexBuilder = FlexPanelBuilder.build(ALIGN, true, "83%", HEIGH + "px")
                .setOverflow("hide")
                .addItems(FlexPanelBuilder.build()
                        .addCell("", (width * countUserDefineds) + "%", HEIGH + "px", null, BORDER, BORDER, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell("", width + "%", HEIGH + "px", null, BORDER, BORDER, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumBudget), width + "%", HEIGH + "px", null,
                                BORDER, BORDER, null,"#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell("", width + "%", HEIGH + "px", "", BORDER, BORDER, "")
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumOccupation), width + "%", HEIGH + "px", null, BORDER, BORDER, null,"#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumexecute), width + "%", HEIGH + "px", null, BORDER, BORDER, null,"#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get())
                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumBudgetOccupation.negate()), width + "%", HEIGH + "px", null, BORDER, BORDER, null,"#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleBo()))

                .addItems(FlexPanelBuilder.build()
                        .addCell(getAmountStr(sumActualChanges), width + "%", HEIGH + "px", null, BORDER, BORDER, null,"#FF5F1F")
                        .setJustifyContent("flex-end")
                        .addPadding(null, "3px", null, null)
                        .get(), x -> calcBalanceObj.getTitle().contains(PanelUtils.getTitleAc())).setBackColor("#FFF1D4");
        // The totals row is appended even when no period rows exist.
        builder.addItems(accountSumFlexPanel.get()).addItems(sumrightFlexBuilder.get());
        // Returns the shown periods; drawAccountgrid uses an empty result to shrink the grid
        // height.
        return showPeriod;
    }

    /**
     * builds label
     *
     * @param pro pro[0] key pro[1] text pro[2] fontSize pro[3] foreground color pro[4] background
     *            color pro[5] auto text wrap
     * @return label control
     */
    private LabelAp buildLabelAp(String... pro) {
        // The arguments are positional: key, text, font size, foreground, then optional background
        // and wrap flag. At least four must be given, and the third must parse as an integer.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(pro[0]);
        labelAp.setName(new LocaleString(pro[1]));
        labelAp.setFontSize(Integer.parseInt(pro[2]));
        labelAp.setForeColor(pro[3]);
        // Background is set whenever a fifth value is passed, even null, as drawCalDetail passes.
        if (pro.length > 4) {
            labelAp.setBackColor(pro[4]);
        }
        // Only "true", in any letter case, turns wrapping on; any other value or a missing sixth
        // value turns it off.
        if (pro.length > 5) {
            labelAp.setAutoTextWrap(Boolean.parseBoolean(pro[5]));
        } else {
            labelAp.setAutoTextWrap(false);
        }
        return labelAp;
    }

    private String getPeriodName(String periodNumber){
        // The mapping is filled once per plugin instance, on first call. If the queries return
        // nothing it stays empty and is queried again on the next call.
        if(periodMapping.isEmpty()){
            Long modelId = calcBalanceObj.getModelCacheHelper().getModelobj().getId();
            // EB models pair each leaf Year member with every Period member. Keys are
            // "yearNumber_periodNumber" and values are the year name followed by the period name;
            // for example, year number FY with period number M1 gives key "FY_M1".
            if (ApplicationTypeEnum.EB.getIndex().equals(calcBalanceObj.getModelType())){
                //year:2022 - period:m1,m2,m3...
                DynamicObjectCollection year = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{
                        new QFilter("model", "=", modelId)});
                DynamicObjectCollection period = QueryServiceHelper.query(SysDimensionEnum.Period.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{
                        new QFilter("model", "=", modelId)});
                for(DynamicObject dy1 : year){
                    // Non-leaf years are skipped, so only leaf years form keys.
                    if(!dy1.getBoolean("isleaf")){
                        continue;
                    }
                    for(DynamicObject dy2 : period){
                        periodMapping.put(dy1.getString("number") +"_" + dy2.getString("number"), dy1.getString("name") + dy2.getString("name"));
                    }
                }
            }else{
                // Other models use BudgetPeriod members keyed by their own number, and a null name
                // falls back to the number. Collectors.toMap throws IllegalStateException if two
                // members share a number.
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "name,number,isleaf", new QFilter[]{
                        new QFilter("model", "=", modelId)});
                Map<String,String>  periodmap = query.stream().collect(Collectors.toMap(
                        k -> k.getString("number"),v -> (v.get("name") != null ? v.getString("name") : v.getString("number"))));
                periodMapping.putAll(periodmap);
            }
        }
        // Returns null for a period number not found in the mapping.
        return periodMapping.get(periodNumber);
    }

    private String getAmountStr(BigDecimal amount){
        // Null and any zero value, whatever its scale, display as "0.00".
        if(amount == null || amount.equals(BigDecimal.ZERO) || BigDecimal.ZERO.compareTo(amount) == 0){
            return "0.00";
        }else{
            // Rounds half-up to two places, so 2.345 becomes 2.35.
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            // Values strictly between -1 and 1 after rounding use toPlainString, because the
            // pattern would print ".46" for 0.46; -0.5 gives "-0.50". A value such as 0.996 rounds
            // to 1.00 and goes to the formatter.
            if((amount.compareTo(BigDecimal.ONE) < 0 && amount.compareTo(BigDecimal.ZERO) > 0) ||
                    (amount.compareTo(new BigDecimal("-1")) > 0 && amount.compareTo(BigDecimal.ZERO) < 0)){
                return amount.toPlainString();
            }else{
                // Larger magnitudes are grouped, so 1234567.891 gives "1,234,567.89".
                synchronized (decimalFormat) {
                    return decimalFormat.format(amount);
                }
            }
        }
    }
}
