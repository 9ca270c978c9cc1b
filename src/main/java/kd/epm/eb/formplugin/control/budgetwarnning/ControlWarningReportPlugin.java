/*
 * Shows one or more budget warning reports, named by the comma-separated "warningid" form
 * parameter, as a grid with one row per warning record. On creation it loads the report header and
 * the warning rows, stores the rows in the page cache and calls fillWarnDatas to build columns and
 * rows. Later toolbar clicks read the cached rows back instead of querying again. Member display
 * mode, empty-row visibility and data unit are also kept in the page cache and combined on each
 * redraw. Member-mode and unit changes rewrite the existing rows through updateRow, while
 * empty-row toggles and refresh rebuild the whole grid.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgPeriodUserDefinedUtils;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;
import kd.epm.eb.control.warning.ControlWarningHelper;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 预警报表视图
 */
public class ControlWarningReportPlugin extends AbstractFormPlugin {

    /**
     * Shared singleton that supplies the button captions for the member display mode and the
     * empty-row mode.
     */
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private static final Log log = LogFactory.getLog(ControlWarningReportPlugin.class);

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes clicks on the "toolbarap" toolbar items to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The report header supplies createdate, model, unit and precision; without it nothing is
        // loaded.
        DynamicObject warn = getWarningReport();
        if (warn == null) {
            log.info("fillWarnDatas-empty-warn");
            return;

        }
        String unit = warn.getString("unit");
        if (StringUtils.isEmpty(unit)) {
            // A missing unit is stored as index "0", the same value getUnit falls back to.
            unit = "0";
        }
        // The unit must be in the page cache before fillWarnDatas runs, because fillWarnDatas
        // reads the divisor back through getUnitValue.
        setUnit(unit);
        ReportHelper.refreshBtnUnitStyle(getUnit(), this.getView(), "btn_unit");

        List<Map<String, Object>> warnDatas = ControlWarningHelper.queryWarnDatas(this.getWarningId(), true, false);
        // The rows are cached before drawing so later clicks in another request can deserialize
        // them from the page cache.
        setWarnDatas(warnDatas);
        this.fillWarnDatas(warnDatas, warn);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Rebuilds the grid: sets the period column headers, assigns a grid column to each extra
     * dimension, flags rows with no values, and writes members and formatted values into fresh
     * entry rows; when warn is null the header is queried again.
     */
    private void fillWarnDatas(List<Map<String, Object>> warnDatas, DynamicObject warn) {
        if (warnDatas == null || warnDatas.isEmpty()) {
            return;
        }
        if (warn == null) {
            warn = this.getWarningReport();
        }
        if (warn == null) {
            log.info("fillWarnDatas-empty-warn");
            return;
        }
        CalendarHelper helper = new CalendarHelper();
        helper.setTime(warn.getDate("createdate"));
        long modelId = warn.getLong("model");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        BgPeriodUserDefinedUtils utils = new BgPeriodUserDefinedUtils(modelId);

        // These default headers are built from the creation year and month; for models that are
        // not EB they are replaced by budget period member names when such members are found.
        String periodName = ResManager.loadResFormat("%1年%2月", "ControlWarningReportPlugin_0", "epm-eb-formplugin", helper.getCurrentlyYear(), helper.getCurrentlyMonth());
        String yearName = ResManager.loadResFormat("%1年", "ControlWarningReportPlugin_1", "epm-eb-formplugin", helper.getCurrentlyYear());
        Member member = null;
        if (!cache.getModelobj().isModelByEB()) {
            String pnumber = null, yearnumber = null;
            if (utils.isPeriodUserDefine()) {
                // User-defined periods are looked up by the creation date; otherwise month and
                // year numbers are built from the calendar year and month.
                pnumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.MONTH.getIndex(), warn.getDate("createdate"));
                yearnumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.YEAR.getIndex(), warn.getDate("createdate"));
            } else {
                pnumber = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
                yearnumber = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            }
            if (pnumber != null) {
                member = cache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, pnumber);
                if (member != null) {
                    periodName = member.getName();
                }
            }
            if (yearnumber != null) {
                member = cache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, yearnumber);
                if (member != null) {
                    yearName = member.getName();
                }
            }
        }
        // Maps each extra dimension name to its grid column number, 1-based, in order of first
        // appearance, so the key order matches the "userdefinedsN" columns.
        Map<String, Integer> userdefineds = new LinkedHashMap<>(7);
        List<String> dimnames = null;
        String[] itemNumbers = null;
        String[] itemNames = null;
        String ISHIDEN = "isHiden";
        int hideRow = 0;
        boolean isnullrow = true;
        boolean isShowEmpty = this.isShowEmpty(); // 是否显示全部行
        // First pass: collects the names of dimensions beyond the first two that have a member
        // number in at least one row, so a dimension empty in every row gets no column.
        Set<String> hasNames = new HashSet<>(10);
        for (Map<String, Object> rowData : warnDatas) { // 遍历成员
            dimnames = (List<String>) rowData.get("dimname");
            itemNumbers = (String[]) rowData.get("itemnumber");
            for (int i = 2; i < dimnames.size(); i++) {
                if (StringUtils.isNotEmpty(itemNumbers[i])) {
                    hasNames.add(dimnames.get(i));
                }
            }
        }
        // Second pass: numbers the collected dimensions and marks rows where none of the four
        // value types has a plain or total value; hideRow counts only the rows that will really be
        // left out.
        for (Map<String, Object> rowData : warnDatas) { // 遍历成员
            dimnames = (List<String>) rowData.get("dimname");
            itemNumbers = (String[]) rowData.get("itemnumber");
            for (int i = 2; i < dimnames.size(); i++) {
                if (hasNames.contains(dimnames.get(i))) {
                    if (!userdefineds.containsKey(dimnames.get(i))) {
                        userdefineds.put(dimnames.get(i), userdefineds.size() + 1);
                    }
                }
            }
            isnullrow = true;
            for (String valuetype : valueTypes) {
                if (rowData.get(valuetype) != null || rowData.get(valuetype + "total") != null) {// 只要有一个指标的值不为空就算非空行
                    isnullrow = false;
                    break;
                }
            }
            if (isnullrow) { // 空行标记
                rowData.put(ISHIDEN, Boolean.TRUE);
            }
            if (!isShowEmpty && isnullrow) { // 不显示空行
                hideRow++;
            }
        }
        this.setUserDefineds(userdefineds);
        // Divisor for the selected data unit, read from the page cache.
        BigDecimal unitValue = getUnitValue(); // getUnitValue中把数据单位转换成BigDecimal的整型,
        int precision = warn.getInt("precision");
        // A negative precision from the report falls back to two decimal places.
        if (precision < 0) {
            precision = 2;
        }
        Format format = BgControlUtils.setDecimalFormatPrecision(BgControlUtils.getDecimalFormatByInternetSet(), precision);
        // Rates are shown as percentages with the same precision as the amounts.
        Format formatRate = BgControlUtils.setDecimalFormatPrecision(new DecimalFormat("#,##0.00%"), precision);
        MemberShowType showtype = this.getShowType();
        this.getModel().beginInit();
        EntryGrid grid = this.getControl("entryentity");
        List<String> userDefinedList = new ArrayList<>(userdefineds.keySet());
        List<Control> fields = grid.getControls();
        grid.setColumnProperty("currentperiod", "header", periodName);
        grid.setColumnProperty("year", "header", yearName);
        for (Control field : fields) {
            if (StringUtils.isEmpty(field.getKey()) || !field.getKey().startsWith("userdefineds")) {
                continue;
            }
            // The column number is the suffix after "userdefineds"; for example with two extra
            // dimensions "userdefineds2" gets the second name as header and "userdefineds3" is
            // made invisible.
            int userindex = Integer.parseInt(field.getKey().substring("userdefineds".length()));
            if (userDefinedList.size() < userindex) {
                grid.setColumnProperty(field.getKey(), "vi", Boolean.FALSE);
                continue;
            }
            grid.setColumnProperty(field.getKey(), "header", userDefinedList.get(userindex - 1));
        }
        // Old rows are dropped and paging reset, so a rebuild after toggling empty rows starts
        // from the first page.
        this.getModel().deleteEntryData("entryentity");
        grid.setPageIndex(0);
        // When every row is hidden no entry rows are created.
        if (warnDatas.size() != hideRow) {
            // Exactly warnDatas.size() - hideRow rows are created, which equals the number of rows
            // the loop below fills.
            this.getModel().batchCreateNewEntryRow("entryentity", warnDatas.size() - hideRow);// 为了提高插入效率，一次性构造足够多的空行数据
            DynamicObject entry = null;
            int rowindex = 0;
            for (int i = 0; i < warnDatas.size(); i++) {
                Map<String, Object> rowData = warnDatas.get(i);
                if (!isShowEmpty && Boolean.TRUE.equals(rowData.get(ISHIDEN))) {
                    continue;
                }
                entry = this.getModel().getEntryRowEntity("entryentity", rowindex++);
                // Stores the row's position in warnDatas so updateRow can find its source data
                // later, even when hidden rows are skipped.
                entry.set("rowindex", i);
                this.fillMember(entry, rowData, userdefineds, showtype);
                this.fillValue(entry, rowData, unitValue, format, formatRate);
            }
        }
        this.getModel().endInit();
    }

    /**
     * Reads the header fields used here from bgc_warningreport for the requested ids; queryOne
     * gives a single record.
     */
    private DynamicObject getWarningReport() {
        QFilter filter = new QFilter("id", "in", this.getWarningId());
        DynamicObject warn = QueryServiceHelper.queryOne("bgc_warningreport", "createdate,model,unit,precision", filter.toArray());
        return warn;
    }

    private BigDecimal getUnitValue() {
        int unitvalue = this.getUnit();
        return getUnitValue(unitvalue);
    }

    /**
     * Finds the DataUnitEnum whose index equals the given value, defaulting to YUAN when none
     * matches, and returns its value as the divisor.
     */
    private BigDecimal getUnitValue(int unitvalue) {
        DataUnitEnum unit = DataUnitEnum.YUAN;
        for (DataUnitEnum du : DataUnitEnum.values()) {
            if (du.getIndex() == unitvalue) {
                unit = du;
            }
        }
        BigDecimal unitValue = new BigDecimal(unit.getValue());
        return unitValue;
    }

    /**
     * Kept as JSON in the page cache because updateRow runs in a later request and must map
     * dimension names to the same columns.
     */
    private void setUserDefineds(Map<String, Integer> userdefineds) {
        getPageCache().put("userdefineds", JSONUtils.toString(userdefineds));
    }

    private Map<String, Integer> getUserDefineds() {
        String jsonStr = this.getPageCache().get("userdefineds");
        if (StringUtils.isEmpty(jsonStr)) {
            return new HashMap<>(1);
        }
        // Parsing into a LinkedHashMap keeps the column order; with nothing cached an empty map is
        // returned.
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Integer.class);
        return (Map<String, Integer>) JSONUtils.parse(jsonStr, javaType);
    }

    /**
     * Lower-case keys of the four value types; each also has a "<key>total" entry in a row map and
     * a same-named grid field.
     */
    private static final String[] valueTypes = new String[]{CalculatorTypeEnum.RATE.getNumber().toLowerCase(), CalculatorTypeEnum.BALANCE.getNumber().toLowerCase(), CalculatorTypeEnum.ACTUAL.getNumber().toLowerCase(),
            CalculatorTypeEnum.BUDGET.getNumber().toLowerCase()};

    /**
     * Writes the plain and total value for each value type into the entry as formatted text.
     */
    private void fillValue(DynamicObject entry, Map<String, Object> warnData, BigDecimal unitValue, Format format, Format formatRate) {
        String valuetypetotal;
        BigDecimal value, valuetotal;
        for (String valuetype : valueTypes) {
            valuetypetotal = valuetype + "total";
            value = (BigDecimal) warnData.get(valuetype);
            valuetotal = (BigDecimal) warnData.get(valuetypetotal);
            // Rates are formatted as percentages and never divided by the unit.
            if (CalculatorTypeEnum.RATE.getNumber().equalsIgnoreCase(valuetype) || CalculatorTypeEnum.RATE_OLD.getNumber().equalsIgnoreCase(valuetype)) {
                entry.set(valuetype, getFormatValue(formatRate, value));
                entry.set(valuetypetotal, getFormatValue(formatRate, valuetotal));
            } else {
                // Amounts are scaled only for rows flagged need_unit, to four decimals with
                // HALF_UP rounding; for example 1234567 with a divisor of 10000 becomes 123.4567
                // before formatting to the report precision.
                if (Boolean.TRUE.equals(warnData.get("need_unit"))) {
                    if (value != null) {
                        value = value.divide(unitValue, 4, RoundingMode.HALF_UP);
                    }
                    if (valuetotal != null) {
                        valuetotal = valuetotal.divide(unitValue, 4, RoundingMode.HALF_UP);
                    }
                }
                entry.set(valuetype, getFormatValue(format, value));
                entry.set(valuetypetotal, getFormatValue(format, valuetotal));
            }
        }
    }

    /**
     * Null values become empty text so missing figures show as blank cells.
     */
    private String getFormatValue(Format format, BigDecimal value) {
        if (value == null) {
            return "";
        }
        return format.format(value);
    }

    /**
     * Member positions map to fields by index: 0 to entity, 1 to account, and later positions to
     * the "userdefineds" column assigned to that dimension name; empty names leave the field
     * untouched.
     */
    private void fillMember(DynamicObject entry, Map<String, Object> rowData, Map<String, Integer> userdefineds, MemberShowType showtype) {
        List<String> dimnames = (List<String>) rowData.get("dimname");
        String[] itemNumbers = (String[]) rowData.get("itemnumber");
        String[] itemNames = (String[]) rowData.get("itemname");
        for (int c = 0; c < itemNames.length; c++) {
            String field = null;
            if (!StringUtils.isEmpty(itemNames[c])) {
                if (c == 0) {
                    field = "entity";
                } else if (c == 1) {
                    field = "account";
                } else {
                    field = "userdefineds" + userdefineds.get(dimnames.get(c));
                }
                entry.set(field, this.getMemberShowValue(itemNumbers[c], itemNames[c], showtype));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Splits the "warningid" parameter on commas into ids; a missing or empty parameter gives an
     * empty set.
     */
    protected Set<Long> getWarningId() { //预警报表可能来自多个
        Set<Long> ids = Sets.newHashSet();
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("warningid");
        if (StringUtils.isNotEmpty(idStr)) {
            String[] idArray = idStr.split(",");
            for (String id : idArray) {
                ids.add(IDUtils.toLong(id));
            }
        }
        return ids;
    }

    /**
     * Per-instance copy of the rows; the page cache holds the durable copy between requests.
     */
    private List<Map<String, Object>> warnDatas = null;

    /**
     * Deserializes the Base64 rows from the page cache on first use in this instance; stays null
     * if nothing was cached.
     */
    private List<Map<String, Object>> getWarnDatas() {
        if (this.warnDatas == null) {
            String warnDatasStr = this.getPageCache().get("warnDatas");
            if (StringUtils.isNotEmpty(warnDatasStr)) {
                this.warnDatas = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(warnDatasStr);
            }
        }
        return warnDatas;
    }

    private void setWarnDatas(List<Map<String, Object>> datas) {
        this.warnDatas = datas;
        this.getPageCache().put("warnDatas", datas == null ? null : SerializationUtils.serializeToBase64(datas));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2":// 成员显示方式
                // The suffix 0, 1 or 2 is the MemberShowType value; the mode and button caption
                // change only if the grid was rewritten, that is, the mode is valid and differs
                // from the current one.
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                Boolean success = this.updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                if (success) {
                    this.setShowType(showTypeNumber);
                    String show = executeAnalyseUtil.getMemberShowTypeShow(showTypeNumber);
                    if (show != null) {
                        this.updateBtnShow("btn_shownumber", show);
                    }
                    this.updateGridColumns();
                }
                break;
            case "btn_showemptyrow":
                // Each empty-row button acts only when it changes the state, then rebuilds the
                // grid, since the row count depends on it.
                if (!isShowEmpty()) {
                    this.setShowEmpty(true);
                    this.showEmptyRowStatusChange();
                    this.updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(true));
                }
                break;
            case "btn_notshowemptyrow":
                if (isShowEmpty()) {
                    this.setShowEmpty(false);
                    this.showEmptyRowStatusChange();
                    this.updateBtnShow("btn_changeshowepmty", executeAnalyseUtil.getEmptyTypeShow(false));
                }
                break;
            case "btn_unit0": // 数据单位
            case "btn_unit2":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                // The suffix digit is the DataUnitEnum index. The grid is updated before setUnit
                // because updateCurEntryEntityData compares against the unit still in the cache.
                String unit = itemKey.replace("btn_unit", "");
                this.updateCurEntryEntityData(unit);
                this.setUnit(unit);
                break;
            case "refresh":
                // Redraws from the cached rows; the header is queried again because null is
                // passed.
                this.fillWarnDatas(this.getWarnDatas(), null);
                this.getView().updateView("entryentity");
                break;
        }
    }

    /**
     * Returns false, leaving the grid unchanged, when the type is unknown or already current;
     * otherwise rewrites only the member cells.
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
        if (showType == null) {
            return false;
        }
        MemberShowType curShowType = this.getShowType();
        if (showType == curShowType) {
            return false;
        }
        this.updateRow(true, false, showType, this.getUnitValue());
        return true;
    }

    /**
     * Rewrites members and/or values of the existing grid rows in place, using each row's stored
     * rowindex to find its data; the row set and hidden rows stay as they are.
     */
    private void updateRow(boolean isUpdateMember, boolean isUpdateValue, MemberShowType showtype, BigDecimal unitValue) {
        List<Map<String, Object>> warnDatas = this.getWarnDatas();
        if (warnDatas == null || warnDatas.isEmpty()) {
            return;
        }
        this.getModel().beginInit();
        int rowcount = this.getModel().getEntryRowCount("entryentity");
        DynamicObject entry = null;
        Map<String, Integer> userdefineds = this.getUserDefineds();
        // Defaults when nothing is given: names for members and a divisor of one.
        if (showtype == null) {
            showtype = MemberShowType.NAME;
        }
        if (unitValue == null) {
            unitValue = BigDecimal.ONE;
        }
        DynamicObject warn = this.getWarningReport();
        // Uses two decimals when the report header cannot be read.
        int precision = 2;
        if (warn != null) {
            precision = warn.getInt("precision");
        }
        Format format = BgControlUtils.setDecimalFormatPrecision(BgControlUtils.getDecimalFormatByInternetSet(), precision);
        Format formatRate = BgControlUtils.setDecimalFormatPrecision(new DecimalFormat("#,##0.00%"), precision);
        Map<String, Object> rowData = null;
        for (int r = 0; r < rowcount; r++) {
            entry = this.getModel().getEntryRowEntity("entryentity", r);
            int rowindex = entry.getInt("rowindex");
            // A stored index beyond the cached data ends the loop.
            if (rowindex >= warnDatas.size()) { //大于等于数据大小，后续为空行
                break;
            }
            rowData = warnDatas.get(rowindex);
            if (isUpdateMember) {
                this.fillMember(entry, rowData, userdefineds, showtype);
            }
            if (isUpdateValue) {
                this.fillValue(entry, rowData, unitValue, format, formatRate);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Stores the MemberShowType value (a "btn_shownumber" suffix) as text in the page cache.
     */
    private void setShowType(String type) {
        getPageCache().put("showType", type);
    }

    /**
     * With nothing stored, members are shown by name.
     */
    private MemberShowType getShowType() {
        String showtype = this.getPageCache().get("showType");
        if (StringUtils.isNotEmpty(showtype)) {
            return MemberShowType.getEnumByValue(showtype);
        }
        return MemberShowType.NAME;
    }

    /**
     * NAME_NUMBER joins number and name with "#", so number "1001" and name "Cash" give
     * "1001#Cash"; any other mode yields null.
     */
    public String getMemberShowValue(String number, String name, MemberShowType showType) {
        String value = null;
        switch (showType) {
            case NAME:
                value = name;
                break;
            case NUMBER:
                value = number;
                break;
            case NAME_NUMBER:
                value = number + "#" + name;
                break;
        }
        return value;
    }

    private void setShowEmpty(boolean showEmpty) {
        getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    /**
     * Empty rows are hidden until a button stores "true".
     */
    private boolean isShowEmpty() {
        String showEmptyJson = getPageCache().get("showEmpty");
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    private void setUnit(String unit) {
        getPageCache().put("unit", unit);
    }

    /**
     * Returns the unit index stored as text, or 0 when none has been set.
     */
    private int getUnit() {
        String unit = getPageCache().get("unit");
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    /**
     * Replaces the control's caption through a metadata update, keyed by the zh_CN language code
     * only.
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    private void updateGridColumns() {

    }

    /**
     * Full rebuild is used instead of updateRow because showing or hiding empty rows changes which
     * entry rows exist.
     */
    private void showEmptyRowStatusChange(){ // 空行显示配置状态改变
        this.fillWarnDatas(this.getWarnDatas(), null);
        this.getView().updateView("entryentity");
    }

    /**
     * Rescales the amount cells with the divisor of the new unit index and restyles the unit
     * buttons; a null or unchanged unit does nothing.
     */
    private void updateCurEntryEntityData(String unit) {
        if (unit == null) {
            return;
        }
        int toUnit = Integer.parseInt(unit);
        int curUnit = getUnit();
        if (toUnit == curUnit) {
            return;
        }
        this.updateRow(false, true, this.getShowType(), getUnitValue(toUnit));
        ReportHelper.refreshBtnUnitStyle(toUnit, this.getView(), "btn_unit");
    }

}
