/*
 * Shows a fixed report template spread in preview mode inside an RPA template page and exchanges
 * commands with sibling pages through SubPage's sendMsg. On the first refresh it asks another page
 * for the data instead of loading it itself, and the spread is rebuilt from a serialized form
 * passed as a custom show parameter. Each cell click turns the selection into lists of row and
 * column indexes, stores them in the page cache, then asks one page to clear styles and another to
 * highlight the same cells.
 */
package kd.epm.eb.formplugin.rpa.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

public class FixTemplatePlugin  extends FixReportProcess implements SubPage {

    /**
     * Key of the custom show parameter that holds the serialized spread read in invokeSpreadJson.
     */
    private static final String SPREADSEIAL = "spreadserial";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The preview flag must be set before the parent's creation logic runs so that logic
        // applies preview mode.
        super.setIsPreview(true);
        super.afterCreateNewData(e);
    }

    protected void invokeWorkOperations() {

    }

    @Override
    protected void firstRefreshData() {
        // 请求后端数据
        CommandParam comParent = new CommandParam("eb_rpa_template_eb", "eb_rpa_cellmapping", "ebSpreadLoadData");
        // Sends an ebSpreadLoadData command addressed with the eb_rpa_template_eb and
        // eb_rpa_cellmapping keys.
        sendMsg(this.getView(), comParent);
    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {

    }

    @Override
    public void spreadF7Click(int row, int col) {

    }

    protected void rebuildPageView() {

    }

    @Override
    protected void invokeSpreadJson() {
        String spreadserial = (String)this.getView().getFormShowParameter().getCustomParam(SPREADSEIAL);
        // The spread is rebuilt from the serialized string before the toolbar is closed and Sheet1
        // is locked, so those steps act on the rebuilt sheets.
        getspreadContainer().rebuildSpread(spreadserial);
        getspreadContainer().closeToolbar();;
        invokeDeleteRowCol(true);
        // 保护Sheet1页签
        getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
    }


    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        List<Integer> selRows = new ArrayList<>(16);
        List<Integer> selCols = new ArrayList<>(16);
        // Both bounds are inclusive, so a selection from row 2 to row 4 gives selRows [2, 3, 4],
        // and a single cell gives one-element lists.
        for (int i = selector.getStartRow(); i <= selector.getEndRow(); i++) {
            selRows.add(i);
        }
        for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
            selCols.add(i);
        }
        setEbCacheData(selRows, selCols);
        CommandParam comParent = new CommandParam("eb_rpa_template_eb", "eb_rpa_cellmapping", "clearStyle");
        sendMsg(this.getView(), comParent);
        // The index lists travel as command arguments so the receiving page can highlight exactly
        // the clicked range.
        CommandParam com = new CommandParam("eb_rpa_template_eb", "eb_rpa_template_jq", "lightCell", new Object[] {selRows, selCols});
        sendMsg(this.getView(), com);
    }

    @Override
    public String getSpreadKey() {
        return "ebreport";
    }

    private void setEbCacheData(List<Integer> selRows, List<Integer> selCols) {
        // 首次点击只做标记，不缓存选区
        String first = this.getPageCache().get("eb_report_cell_data_1");
        // The first click only stores an empty marker and returns; every later click overwrites
        // eb_report_cell_data with JSON such as {"selRows":[2,3],"selCols":[1]}.
        if (first == null) {
            this.getPageCache().put("eb_report_cell_data_1", "");
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("selRows", selRows);
        dataMap.put("selCols", selCols);
        this.getPageCache().put("eb_report_cell_data", JSONObject.toJSONString(dataMap));
    }

    @Override
    public void sendMsg(IFormView currView, CommandParam cmd) {
        SubPage.super.sendMsg(currView, cmd);
    }
}
