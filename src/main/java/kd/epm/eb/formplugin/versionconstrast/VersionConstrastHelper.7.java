package kd.epm.eb.formplugin.versionconstrast;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.ICalcRuleInvoke;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;

public class VersionConstrastHelper implements VersionConstrastConstants {

    private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);

    /**
     * 按成员信息逐组在版本维度上执行计算规则
     */
    static class CalcRuleInvoke implements ICalcRuleInvoke {
        Model model = null;
        String cubeNumber = null;
        List<Map<String, Set<String>>> memberInfo = null;
        List<List<Pair<String, String>>> rules = null;

        public void invoke(OlapConnection conn) {
            if (memberInfo != null && !memberInfo.isEmpty()) {
                for (int i = 0; i < memberInfo.size(); i++) {
                    BgmdShrekDao.getInstance()
                            .calcRule(conn, model, cubeNumber, SysDimensionEnum.Version.getNumber(), memberInfo.get(i),
                                    rules.get(i), false);
                }
            }
        }
    }

    private int WIDTH_TOTAL = 680;
    private int WIDTH_MEMBER = 235;
    private int WIDTH_VALUE = 115;
    private int WIDTH_DIFF = 65;
    private int WIDTH_SET = 24;

    /*
    数据，格式化相关，行方法
     */
    public void fillValue(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel,
                          IModelCacheHelper cacheHelper,
                          VersionConstrastPojo versionconstrastobj,
                          VersionConstrastCheckDto dto,
                          VersionConstrastParam param) {
        // Returns silently without touching the view when a required input is null. dataModel is
        // not checked here.
        if (versionConstrastPlugin == null || cacheHelper == null || versionconstrastobj == null || dto == null) {
            return;
        }

        try {
            // Puts a mark in the page cache for the whole fill. isFillValue reads this mark,
            // including while the list values below are set.
            this.setFillValue(versionConstrastPlugin, true);

            List<String> showColumns = getShowColumns(versionConstrastPlugin);

            Map<String, Integer> colWidths = calcWidths(showColumns);

            FlexPanelAp head = FlexPanelBuilder.buildMainAp("head", "column", "flex-start", "stretch")
                    .setGrow(1).setShrink(1)
                    .addItems(drawTitle(versionConstrastPlugin, showColumns, colWidths, cacheHelper, versionconstrastobj))
                    .setName("mainHead").get();

            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "head");
            mapHead.put("items", head.createControl().get("items"));
            // Only the children of the built panel are sent. They replace the items of the
            // existing "head" control, and the panel itself is discarded.
            versionConstrastPlugin.getView().updateControlMetadata("head", mapHead);

            FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("billlist", "column", "flex-start", "stretch")
                    .setGrow(1).setShrink(1)
                    .addItems(drawGrid(versionConstrastPlugin, dataModel, versionconstrastobj, dto, showColumns, colWidths, cacheHelper, param)).setName("mainList").get();
            mapHead = new HashMap<>();
            mapHead.put("id", "billlist");
            mapHead.put("items", gridflex.createControl().get("items"));
            versionConstrastPlugin.getView().updateControlMetadata("billlist", mapHead);

            // The target selectors are reset from the object after redraw so they match what the
            // grid shows.
            dataModel.setValue("targetversionlist", versionconstrastobj.getTargetVersion().getNumber());
            dataModel.setValue("targetdatatypelist", versionconstrastobj.getTargetDataType().getNumber());
            versionConstrastPlugin.getView().updateView("targetversionlist");
            versionConstrastPlugin.getView().updateView("targetdatatypelist");

        } catch (Throwable ex) {
            log.error(ex);
            // The error is logged and handled without opening a new form.
            CommonServiceHelper.dealExceptionNoShowForm(versionConstrastPlugin.getView(), "fillValue", ex);
        } finally {
            // The flag is cleared in finally so a failed render cannot leave isFillValue reporting
            // true for the rest of the page's life.
            this.setFillValue(versionConstrastPlugin, false);
        }
    }

    public void setFillValue(VersionConstrastPlugin versionConstrastPlugin, boolean isFillValue) {
        if (isFillValue) {
            versionConstrastPlugin.getView().getPageCache().put("isFillValue", "1");
        } else {
            versionConstrastPlugin.getView().getPageCache().remove("isFillValue");
        }
    }

    public boolean isFillValue(VersionConstrastPlugin versionConstrastPlugin) {
        return StringUtils.isNotEmpty(versionConstrastPlugin.getView().getPageCache().get("isFillValue"));
    }


    /**
     * 渲染数据
     *
     * @param versionConstrastPlugin
     * @param dataModel
     * @param versionconstrastobj
     */
    protected ControlAp<?> drawGrid(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel,
                                    VersionConstrastPojo versionconstrastobj,
                                    VersionConstrastCheckDto dto,
                                    List<String> showColumns,
                                    Map<String, Integer> colWidths,
                                    IModelCacheHelper cacheHelper,
                                    VersionConstrastParam param) {
        List<VersionConstrastData> datas = queryCurrPageDatas(versionConstrastPlugin, dataModel, versionconstrastobj, dto, cacheHelper, param);

        int size = datas.size();
        if (size == 0) {
            size = 10;
        }

        // The arithmetic runs before the concatenation: 3 rows give 36.0*3+8.0 = "116.0px". An
        // empty page reserves room for 10 rows, which is 368.0px.
        String height = 36.0 * size + 8.0 + "px";

        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", true, "100%", height)
                .addBorder(null, null, null, null)
                .setOverflow("hidden")
                .setDirection("column")
                .setKey("mainlist")
                .setAlignItems("stretch")
                .addPadding("0px", "0px", "0px", "0px")
                .setGrow(1).setShrink(1);

        if (datas == null || datas.isEmpty()) {
            builder.setDirection("column");
            builder.setJustifyContent("center");
            builder.setAlignItems("center");
            // An empty list gets a bottom border in place of the per-row borders.
            builder.addBorder(null, null, null, "1px solid #D9D9D9");

            FlexPanelBuilder icon = FlexPanelBuilder.build("flex-end", true, "81px", "50%")
                    .setDirection("column")
                    .setAlignItems("center")
                    .setOverflow("hidden");
            // Shown when the page has no rows: an empty-page icon above a message that the two
            // versions match.
            icon.addItems(FlexPanelBuilder.build().setFontSize(81)
                    .addVector("epmtydatas", "kdfont kdfont-kongbaiyemian", "81px", "81px", "#D6DCE7", null, "81px", "81px", false).setGrow(0).setShrink(0).setOverflow("hidden").get());
            builder.addItems(icon.get());

            FlexPanelBuilder text = FlexPanelBuilder.build("flex-start", true, "100%", "50%")
                    .setDirection("column")
                    .setAlignItems("center")
                    .setOverflow("hidden");
            String value = ResManager.loadKDString("两个版本数据完全一致，无差异。", "VersionConstrastHelper_2", "epm-eb-formplugin");
            text.addItems(getBuilder().addCell(value, "100%", "20px", "#212121").setGrow(0).setShrink(0).get());
            builder.addItems(text.get());
        } else {
            for (VersionConstrastData data : datas) {
                builder.addItems(drawRow(versionConstrastPlugin, versionconstrastobj, data, showColumns, colWidths));
            }
        }

        return builder.get();
    }

    /**
     * 渲染行
     */
    private ControlAp<?> drawRow(VersionConstrastPlugin versionConstrastPlugin,
                                 VersionConstrastPojo versionconstrastobj,
                                 VersionConstrastData data,
                                 List<String> showColumns,
                                 Map<String, Integer> colWidths) {

        FlexPanelBuilder builder = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
                .setDirection("row").setOverflow("hidden")
                .addBorder(null, null, "1px solid #D9D9D9", "1px solid #D9D9D9")
                .setGrow(0).setShrink(0);
        // Dynamic rows get no key and cannot be clicked, so getRowId is never asked to parse them.
        if (!data.isDynamicrow()) {
            builder.setKey(this.getRowKey(data.getId()));
            builder.setClickable(true);
        }

        List<String> curValues = getValueColKeys(showColumns, "curvalue");
        List<String> targetValues = getValueColKeys(showColumns, "targetvalue");
        String tips = null;
        // Only real rows show the full member path as the tooltip; on dynamic rows it stays null
        // here.
        if (!data.isDynamicrow()) {
            tips = data.getFullMember();
        }

        builder.addItems(
                getBuilder().addCell(data.getMember(), tips, null, this.getWidth(colWidths, "member") + "px", "36.0px", false, null).setJustifyContent("flex-start").setAlignItems("center")
                        .addPadding(null, null, null, "12px").setOverflow("hidden")
                        .addBorder(null, "1px solid #D9D9D9", null, null)
                        .setClickable(false)
                        .get());

        FlexPanelBuilder allValuePanel = this.drawAllValuePanel(showColumns, colWidths, 1);
        allValuePanel.addBorder(null, "1px solid #D9D9D9", null, null);
        if (data.isDynamicrow()) {
            // The tooltip uses the same resource key with the real count. This keeps it worded the
            // same as the visible sentence that carries the link.
            tips = ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin",
                    versionconstrastobj.getTargetVersion().getName(), versionconstrastobj.getTargetDataType().getName(), versionconstrastobj.getCurVersion().getName()
                    , versionconstrastobj.getCurDataType().getName(), data.getDiffValue());
            FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, "100%", "36.0px")
                    .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                    .addPadding(null, null, null, "12px").setAlignItems("stretch");
            // The count is replaced by this marker so the sentence can be split around it. The
            // translated text decides where the count falls, and the count is then drawn as an
            // orange hyperlink in that spot.
            String floatRowKey = "%%FLOATROW%%";
            String msg = ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin",
                    versionconstrastobj.getTargetVersion().getName(), versionconstrastobj.getTargetDataType().getName(), versionconstrastobj.getCurVersion().getName(),
                    versionconstrastobj.getCurDataType().getName(), floatRowKey);
            // String.split reads its argument as a regular expression, but the marker has no
            // special characters, so it matches literally. Trailing empty parts are dropped, so a
            // sentence that ends with the marker yields one piece.
            String[] msgs = msg.split(floatRowKey);
            FlexPanelAp href_float = this.getBuilder().addHyperLink(data.getDiffValue(), tips, "href_float", null, null, "#FB5F1F")
                    .addPadding(null, "1px", null, "1px").setShrink(0).setGrow(0)
                    .get();
            if (msg.startsWith(floatRowKey)) {
                valuePanel.addItems(href_float);
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
            } else if (msg.endsWith(floatRowKey)) {
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
                valuePanel.addItems(href_float);
            } else {
                valuePanel.addItems(this.getBuilder().addCell(msgs[0], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
                valuePanel.addItems(href_float);
                valuePanel.addItems(this.getBuilder().addCell(msgs[1], tips, null, null, null, false, null).setGrow(0).setShrink(0).setCtlTips(tips).get());
            }
            allValuePanel.addItems(valuePanel.get());
        } else {
            if (!curValues.isEmpty()) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "curvalue") + "px", "36.0px")
                        .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");

                if (curValues.contains("curvalue")) {
                    FlexPanelBuilder cell = null;
                    // Detail rows and export get plain text. Other rows get a clickable cell whose
                    // key comes from getDataKey and is later read back by getDataId.
                    if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                        // Integer division splits the block evenly. With value and note both
                        // shown, each gets 50%; with only the value, 100%.
                        cell = getBuilder().addCell(this.formatValue(data, data.getCurValue(), false), 100 / curValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    } else {
                        cell = getBuilder().addCell(this.formatValue(data, data.getCurValue(), false), null, this.getDataKey("curvalue", data.getId()), 100 / curValues.size() + "%", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    }
                    // The divider is drawn only when a note cell follows the value in the same
                    // block.
                    if (curValues.size() > 1) {
                        cell.addBorder(null, "1px solid #D9D9D9", null, null);
                    }
                    valuePanel.addItems(cell.get());
                }
                if (curValues.contains("curnote")) {
                    valuePanel.addItems(getBuilder().addCell(data.getCurNote(), 100 / curValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            if (!targetValues.isEmpty()) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "targetvalue") + "px", "36.0px").setJustifyContent("flex-start")
                        .setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");
                // The left divider is needed only when the current-version block sits to the left.
                if (!curValues.isEmpty()) {
                    valuePanel.addBorder(null, null, null, "1px solid #D9D9D9");
                }
                if (targetValues.contains("targetvalue")) {
                    FlexPanelBuilder cell = null;
                    if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                        cell = getBuilder().addCell(this.formatValue(data, data.getTargetValue(), false), 100 / targetValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    } else {
                        cell = getBuilder().addCell(this.formatValue(data, data.getTargetValue(), false), null, this.getDataKey("targetvalue", data.getId()), 100 / targetValues.size() + "%", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                                .addPadding(null, null, null, "12px");
                    }
                    if (targetValues.size() > 1) {
                        cell.addBorder(null, "1px solid #D9D9D9", null, null);
                    }
                    valuePanel.addItems(cell.get());
                }
                if (targetValues.contains("targetnote")) {
                    valuePanel.addItems(getBuilder().addCell(data.getTargetNote(), 100 / targetValues.size() + "%", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            if (showColumns.contains("diffvalue")) {

                // Difference panels may grow and shrink, so they take up whatever width the fixed
                // blocks leave.
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "diffvalue") + "px", "36.0px")
                        .setDirection("row").setAlignItems("stretch").setGrow(1).setShrink(1)
                        .setJustifyContent("flex-start").setOverflow("hidden");
                if (data.isDetail() || VersionConstrastExportHelper.isExport(versionConstrastPlugin.getView())) {
                    valuePanel.addItems(getBuilder().addCell(this.formatValue(data, data.getDiffValue(), false), this.getWidth(colWidths, "diffvalue") + "px", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                } else {
                    valuePanel.addItems(getBuilder().addCell(this.formatValue(data, data.getDiffValue(), false), null, this.getDataKey("diffvalue", data.getId()), this.getWidth(colWidths, "diffvalue") + "px", "36.0px", true, "#FB5F1F").setJustifyContent("flex-start").setAlignItems("center")
                            .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                }
                allValuePanel.addItems(valuePanel.get());
            }
            if (showColumns.contains("diffrate")) {
                FlexPanelBuilder valuePanel = FlexPanelBuilder.build("flex-start", false, this.getWidth(colWidths, "diffrate") + "px", "36.0px").setGrow(1).setShrink(1)
                        .setJustifyContent("flex-start").setOverflow("hidden").setDirection("row")
                        .setAlignItems("stretch");
                // The rate is formatted with the flag set to true, and a null rate is first turned
                // into a non-empty string.
                valuePanel.addItems(getBuilder().addCell(this.formatValue(data, StringUtils.toNoEmptyString(data.getDifRate()), true), this.getWidth(colWidths, "diffrate") + "px", "36.0px").setJustifyContent("flex-start").setAlignItems("center")
                        .addPadding(null, null, null, "12px").addBorder(null, null, null, "1px solid #D9D9D9").setOverflow("hidden").get());
                allValuePanel.addItems(valuePanel.get());
            }
        }
        builder.addItems(allValuePanel.get());

        return builder.get();
    }

    /**
     * getRowId relies on this prefix; changing it means changing both.
     */
    public String getRowKey(Long id) {
        return "vcrow" + id;
    }

    /**
     * Reverses getRowKey. A null key, another prefix or a non-numeric tail gives 0; "vcrow" + null
     * builds "vcrownull", which also ends up as 0.
     */
    public Long getRowId(String key) {
        if (key != null && key.startsWith("vcrow")) {
            try {
                return Long.parseLong(key.substring("vcrow".length()));
            } catch (Throwable t) {

            }
        }
        return 0L;
    }

    /**
     * Every non-digit is stripped, so "viewdetailcurvalue123" gives 123. The column keys used with
     * getDataKey contain no digits, so only the id is left. A negative id loses its sign. A
     * missing or over-long number fails to parse and gives 0.
     */
    public Long getDataId(String key) {
        if (StringUtils.isNotEmpty(key) && key.startsWith("viewdetail")) {
            try {
                return Long.parseLong(key.replaceAll("[^0-9]", ""));
            } catch (Throwable t) {

            }
        }
        return 0L;
    }

    /**
     * The column key sits between the prefix and the id, and getDataId depends on that key having
     * no digits.
     */
    public String getDataKey(String colkey, Long dataId) {
        return "viewdetail" + colkey + dataId;
    }

    /**
     * 右侧所有值的容器
     *
     * @param showColumns 显示的列
     * @param colWidths   宽度元数据
     * @param heighsize   所有值面板的行高倍数
     */
    private FlexPanelBuilder drawAllValuePanel(List<String> showColumns, Map<String, Integer> colWidths, int heighsize) {
        // The value area's width is the sum of every column width except the member column, which
        // sits to its left.
        int totalWidth = 0;
        //减去前面的left的宽度
        for (Map.Entry<String, Integer> entry : colWidths.entrySet()) {
            if (!"member".equals(entry.getKey())) {
                totalWidth += entry.getValue();
            }
        }

        // The height is a multiple of the 36px row height. drawRow passes 1, for a single row.
        FlexPanelBuilder allValuePanel = FlexPanelBuilder.build("flex-start", false, totalWidth + "px", 36.0 * heighsize + "px")
                .setJustifyContent("flex-start").setOverflow("hidden")
                .setDirection("row").setAlignItems("stretch")
                .setGrow(1);
        return allValuePanel;
    }

    /**
     * "#.#" keeps at most one decimal and drops a zero fraction: 12.34 becomes "12.3" and 5.0
     * becomes "5". The instance is created once and reused. DecimalFormat is not thread-safe, so
     * one helper should not format on several threads at once.
     */
    private DecimalFormat format = null;

    public DecimalFormat getFormat() {
        if (this.format == null) {
            this.format = new DecimalFormat("#.#");
        }
        return this.format;
    }

    private Format dateFormat = null;
    public static final String dateFormatString = "yyyy-MM-dd";

    /**
     * Built lazily and cached like the number format. SimpleDateFormat is also not thread-safe.
     */
    public Format getDateFormat() {
        if (this.dateFormat == null) {
            this.dateFormat = new SimpleDateFormat(dateFormatString);
        }
        return this.dateFormat;
    }

}
