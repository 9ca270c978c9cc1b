// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class AbstractSpreadPlugin {

    public Object spreadContainer;

    public AbstractSpreadPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public ISpreadContainer getspreadContainer() {
        return null;
    }

    public void cellClick(SpreadSelector selector) {
    }

    public void dealMsg(CommandParam command) {
    }

    public Map getPageCache() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public void setEbSpreadManager(IEbSpreadManager spreadManager) {
    }

    public void cacheSpreadManager() {
    }

    public String getSpreadKey() {
        return null;
    }

    public IEbSpreadManager getSpreadManager() {
        return null;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void addItemClickListeners(String string) {
    }

    public boolean isNewEbForm() {
        return false;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public SpreadSelector getSpreadSelector() {
        return null;
    }

    public void writeLog(Object number, String string, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] strings) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void setCellValueByDisplayType(int spreadShowType, ECell copyCell, Object object, List longDisplayDimNums) {
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    protected void rebuildSpreadView() {
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent m) {
    }

    public void cellValueUpdate(CellValueEvent cellValueEvent) {
    }

    public Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, ArrayList arrayList) {
        return null;
    }

    public void setSpreadShowType(Object dimMemDefaultDisplayType) {
    }
}
