/*
 * Turns requests from the Excel client into spread actions for the report plugins. selectedSpread
 * stores the start cell in the page cache as a one-cell SpreadSelector. cellValueUpdate copies the
 * posted list of value maps under a "values" key of a SpreadPostDataInfo and wraps that in a
 * SpreadEvent. It then passes the event to the inherited fixed-report handler or to a new
 * SpreadJsAction, depending on the report type.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public class ExcelSpreadJsAction extends FixSpreadJsAction {

    /**
     * Page-cache key for the byte-serialized SpreadSelector written by selectedSpread.
     */
    public static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";

    public ExcelSpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
        super(plugin, spreadkey);
    }

    /**
     * The selector's start and end are both the start row and column, so it always covers exactly
     * one cell. Any earlier entry under the key is replaced.
     */
    public void selectedSpread(IPageCache pageCache, ExcelOpenReportParams openReportParams) {
        // 存储当前选的单元格
        SpreadSelector spreadSelector = new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(),
                openReportParams.getStartrow(), openReportParams.getStartcol());
        pageCache.put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadSelector));
    }
    /**
     * Returns null when the value list is null or empty. Otherwise it returns a one-key map whose
     * "values" list holds an order-keeping LinkedHashMap copy of each non-empty entry map. For
     * example, [{a:1}, {}, null] yields values=[{a:1}]. Each entry must be a Map, or the cast
     * throws.
     */
    public LinkedHashMap<String, Object> convertJsonMap2LinkedHashMap(ExcelOpenReportParams openReportParams) {
        List<Object> values = (List<Object>) openReportParams.getValue();
        if (values == null || values.size() == 0) {
            return null;
        }

        LinkedHashMap<String, Object> returns = new LinkedHashMap<>(5);
        List<Object> singleValues = new ArrayList<>(values.size());
        for(Object value : values) {
            Map<String, Object> jsonMap = (Map<String, Object>)value;
            if (jsonMap == null || jsonMap.size() == 0) {
                continue;
            }
            LinkedHashMap<String, Object> singleValue = new LinkedHashMap<>(5);
            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                singleValue.put(entry.getKey(), entry.getValue());
            }
            singleValues.add(singleValue);
        }
        returns.put("values", singleValues);
        return returns;
    }

    public void cellValueUpdate(ExcelOpenReportParams openReportParams) {
        List<Object> values = (List<Object>) openReportParams.getValue();
        // With nothing posted, no event is built or dispatched.
        if (values == null || values.size() == 0) {
            return;
        }

        // The result is not null here, because the same empty check already passed above.
        LinkedHashMap<String, Object> valueTmp = convertJsonMap2LinkedHashMap(openReportParams);
        SpreadPostDataInfo postData = new SpreadPostDataInfo();
        postData.setValues(valueTmp);
        // The event carries a freshly created Spread rather than one bound to a form control. Only
        // the post data carries the values.
        SpreadEvent spreadEvent = new SpreadEvent(new Spread(), postData);

        // Any report type other than the EBFIX number, including null, takes the SpreadJsAction
        // path.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());

        // The cast runs before the branch, so even fixed reports require the plugin to be an
        // AbstractReportPlugin.
        AbstractReportPlugin plugIn = (AbstractReportPlugin) plugin;
        plugin.getPageCache().put("isValueUpdate", "0");
        if (isFixReport) {
            super.cellValueUpdate(spreadEvent);
        } else {
            // Non-fixed reports are handled by a separate SpreadJsAction built on the same plugin
            // and its spread key.
            new SpreadJsAction(plugIn, plugIn.getSpreadKey()).cellValueUpdate(spreadEvent);
        }
    }
}
