/*
 * Shows a budget control warning report as a table on a mobile form. When new data is created, the
 * form fills the unit combo box, reads the unit and precision of the report whose ids come in the
 * "warningid" parameter, and stores the warning rows both in a field and, base64-serialized, in
 * the page cache. A data handler registered in initialize formats those rows into table cells,
 * using the selected unit and the cached precision. Every property change refreshes the view, so
 * picking another unit redraws the table.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.warning.ControlWarningHelper;

public class MobControlWarningReportPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener, IBeforeCreateMobTableColumnsListener {

    /**
     * Shared with the inner handler, which logs the full row list each time it builds table rows.
     */
    private static final Log log = LogFactory.getLog(MobControlWarningReportPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        MobTable mobTable = (MobTable) this.getControl("mobtableap");
        if (mobTable != null) {
            mobTable.addMobTablePackageDataHandlerListener(event -> {
                // getWarnDatas runs when the event fires, not when the listener is added, so it
                // sees rows stored by afterCreateNewData; if the field is null it restores them
                // from the page cache.
                event.setMobTablePackageDataHandler(new MobTableDataHandler(this.getWarnDatas()));
            });
        }
        // Needed so propertyChanged runs, above all when comboxunit changes.
        this.getModel().addDataModelChangeListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items must exist before the saved unit is assigned further down; otherwise
        // that value has no matching item.
        this.intUnitCombox();
        DynamicObject warn = this.getWarningReport();
        if(warn == null){
            return;
        }
        //根据预警报告明细单位
        int unitindex = Convert.toInt(warn.get("unit"), 0);
        DataUnitEnum unit = DataUnitEnum.getEnumByIndex(unitindex);
        if(unit == null){
            unit = DataUnitEnum.YUAN;
        }
        this.getView().getModel().setValue("comboxunit", unit.getNumber());

        //精度
        this.getPageCache().put("precision", String.valueOf(warn.getInt("precision")));
        //初始化数据
        this.setWarnDatas(ControlWarningHelper.queryWarnDatas(this.getWarningId(),false, true));
    }

    private DynamicObject getWarningReport(){
        // Several ids may be passed, but queryOne returns a single report row, so that row's unit
        // and precision apply to the whole table.
        QFilter filter = new QFilter("id", "in", this.getWarningId());
        DynamicObject warn = QueryServiceHelper.queryOne("bgc_warningreport", "createdate,model,unit,precision",filter.toArray());
        return warn;
    }

    /**
     * 初始化单位下拉框
     */
    private void intUnitCombox(){
        ComboEdit cbxunit = (ComboEdit) this.getControl("comboxunit");
        List<ComboItem> comboItems = new ArrayList<>(16);
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.TENTHOUSAND.getName()), DataUnitEnum.TENTHOUSAND.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()));
        cbxunit.setComboItems(comboItems);
        // YUAN is only the default; afterCreateNewData overwrites it when a report row is found.
        this.getView().getModel().setValue("comboxunit", DataUnitEnum.YUAN.getNumber());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Redraws after any field change, so the handler reads the new comboxunit value and
        // rescales amounts.
        this.getView().updateView();
    }

    protected Set<Long> getWarningId() {
        Set<Long> ids = Sets.newHashSet();
        // Ids arrive comma separated, so "12,34" gives {12, 34}; the set drops duplicates, and a
        // missing or empty parameter gives an empty set.
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("warningid");
        if (StringUtils.isNotEmpty(idStr)) {
            String[] idArray = idStr.split( ",");
            for (String id : idArray) {
                ids.add(IDUtils.toLong(id));
            }
        }
        return ids;
    }

    /**
     * Holds the rows for this plugin instance; the page cache entry "warnDatas" is what lets a
     * later request restore them.
     */
    private List<Map<String, Object>> warnDatas = null;

    private List<Map<String, Object>> getWarnDatas() {
        if (warnDatas == null) {
            String warnDatasStr = this.getPageCache().get("warnDatas");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(warnDatasStr)) {
                // Stays null when nothing is cached, and the handler then returns no rows.
                warnDatas = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(warnDatasStr);
            }
        }
        return warnDatas;
    }

    private void setWarnDatas(List<Map<String, Object>> datas) {
        this.warnDatas = datas;
        // Passing null stores null, so the cache entry no longer restores old rows.
        this.getPageCache().put("warnDatas", datas==null?null:SerializationUtils.serializeToBase64(datas));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {

    }

    /**
     * Non-static, so it can read the plugin's model (selected unit) and page cache (precision)
     * while it builds rows.
     */
    private class MobTableDataHandler extends MobTablePackageDataHandler {

        private List<Map<String, Object>> warnDatas;

        public MobTableDataHandler(List<Map<String, Object>> warnDatas) {
            this.warnDatas = warnDatas;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            mobTableHandleResult.setMobTableRowDataList(createMobTableRowDatas(args.getMobTableColumns(), this.warnDatas));
            return mobTableHandleResult;
        }

        public List<MobTableRowData> createMobTableRowDatas(List<MobTableColumn> mobTableColumns, List<Map<String, Object>> warnDatas) {
            // Nothing to build without both rows and columns; this returns before the unit or
            // precision is read.
            if (warnDatas == null || warnDatas.isEmpty()
                    || mobTableColumns == null || mobTableColumns.isEmpty()) {
                return Lists.newArrayList();
            }
            log.info("budget-control-warning-log : createMobTableRowDatas = " + JSONUtils.toString(warnDatas));
            String unitString = String.valueOf(MobControlWarningReportPlugin.this.getModel()
                    .getValue("comboxunit"));
            DataUnitEnum unit = DataUnitEnum.YUAN;
            // Matches the combo value against each unit number; if nothing matches, YUAN stays.
            for(DataUnitEnum du : DataUnitEnum.values()){
                if(du.getNumber().equals(unitString)){
                    unit = du;
                }
            }
            // Each flagged amount is divided by this value.
            BigDecimal unitValue = new BigDecimal(unit.getValue());

            List<MobTableRowData> rowDatas = Lists.newArrayListWithCapacity(warnDatas.size());
            MobTableRowData row = null;
            int rowIndex = 0;
            //精度
            int precision = 2;
            String pstr = MobControlWarningReportPlugin.this.getPageCache().get("precision");
            if(StringUtils.isNotEmpty(pstr)){
                precision = Integer.parseInt(pstr);
            }
            Format format = BgControlUtils.setDecimalFormatPrecision(BgControlUtils.getDecimalFormatByInternetSet(), precision);
            // The % in the pattern multiplies by 100, so a rate of 0.1234 shows as 12.34% at
            // precision 2.
            Format formatRate = BgControlUtils.setDecimalFormatPrecision(new DecimalFormat("#,##0.00%"), precision);
            for (Map<String, Object> warnData : warnDatas) {
                // Each data map gives one row built from the column template, with indexes 0, 1, 2
                // in list order.
                row = MobTableRowBuilder.buildTemplateRowData(rowIndex, mobTableColumns);
                rowDatas.add(row);
                for (MobTableColumn col : mobTableColumns) {
                    // A null or absent value leaves the template cell as built.
                    if (warnData.get(col.getFieldKey())!=null) {
                        if(warnData.get(col.getFieldKey()) instanceof  BigDecimal){
                            BigDecimal value = (BigDecimal) warnData.get(col.getFieldKey());
                            // Rate columns match case-insensitively and are never divided by the
                            // unit, because a percentage does not change with the currency unit.
                            if(CalculatorTypeEnum.RATE.getNumber().equalsIgnoreCase(col.getFieldKey())
                                    || CalculatorTypeEnum.RATE_OLD.getNumber().equalsIgnoreCase(col.getFieldKey())){
                                row.setValue(col.getFieldKey(), formatRate.format(value));
                            }else{
                                // Only rows flagged need_unit are scaled; other amounts are
                                // formatted as stored.
                                if(Boolean.TRUE.equals(warnData.get("need_unit"))) {
                                    // The quotient keeps its full digits, so 1234.56 in thousands
                                    // gives 1.23456 before the display format applies the report
                                    // precision.
                                    value = value.divide(unitValue, MathContext.DECIMAL128);
                                }
                                row.setValue(col.getFieldKey(), format.format(value));
                            }
                        }else {
                            // Values that are not BigDecimal, such as text, go into the cell
                            // unformatted.
                            row.setValue(col.getFieldKey(), warnData.get(col.getFieldKey()));
                        }
                    }
                }
                rowIndex++;
            }
            // Rows come back in the same order as warnDatas.
            return rowDatas;
        }

    }

}
