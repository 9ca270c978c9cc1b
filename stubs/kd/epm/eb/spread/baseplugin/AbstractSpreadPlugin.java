// Stand-in, not the real class: a spread plug-in is a form plug-in (the host's form plug-in base does the form work); the spread container is made on first use;
// the browser's answer to getSpreadJson(<method>) (a custom event named so, its args the sheet JSON) calls that
// method of the plug-in with {data=<sheet JSON>}; its event select (the user's selection in the sheet, a range: A2, A1:C3) is kept
// in the page cache: getSpreadSelector gives it; the spread manager set is kept, and cacheSpreadManager keeps it (its book) in the
// page cache for the page's later requests (getSpreadManager); the rest keeps plain defaults.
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

public class AbstractSpreadPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    protected ISpreadContainer spreadContainer;

    public AbstractSpreadPlugin() {
    }


    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new kd.epm.eb.spread.control.SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
        super.customEvent(e);
        if ("select".equals(e.getEventName())) {
            getPageCache().put("spread-selection", String.valueOf(e.getEventArgs()));
            return;
        }
        try {
            java.lang.reflect.Method callBack = getClass().getMethod(e.getEventName(), Object.class);
            Map<String, Object> answer = new java.util.HashMap<>();
            answer.put("data", e.getEventArgs());
            callBack.invoke(this, answer);
        } catch (NoSuchMethodException notCallBack) {
            // not an answer of the spread control
        } catch (ReflectiveOperationException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex);
        }
    }

    public void cellClick(SpreadSelector selector) {
    }

    public void dealMsg(CommandParam command) {
    }



    private IEbSpreadManager ebSpreadManager;

    public void setEbSpreadManager(IEbSpreadManager spreadManager) {
        this.ebSpreadManager = spreadManager;
    }

    public void cacheSpreadManager() {
        getPageCache().put("spread-manager", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(ebSpreadManager));
    }

    public String getSpreadKey() {
        return null;
    }

    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager == null && getPageCache().get("spread-manager") != null) {
            ebSpreadManager = (IEbSpreadManager) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(getPageCache().get("spread-manager"));
        }
        return ebSpreadManager;
    }




    public boolean isNewEbForm() {
        return false;
    }


    public SpreadSelector getSpreadSelector() {
        String range = getPageCache().get("spread-selection");
        if (range == null) {
            return null;
        }
        kd.epm.eb.common.utils.Point start = kd.epm.eb.common.utils.ExcelUtils.pos2Point(range.split(":")[0]);
        kd.epm.eb.common.utils.Point end = kd.epm.eb.common.utils.ExcelUtils.pos2Point(range.substring(range.lastIndexOf(':') + 1));
        return new SpreadSelector(start.y, start.x, end.y, end.x);
    }

    public void writeLog(Object number, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescArgs) {
    }


    public void setCellValueByDisplayType(int spreadShowType, ECell copyCell, Object memName, List longDisplayDimNums) {
        copyCell.setValue(memName); // the member's name (other display types are not played)
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    protected void rebuildSpreadView() {
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }



    public void cellValueUpdate(CellValueEvent cellValueEvent) {
    }


    public void setSpreadShowType(Object dimMemDefaultDisplayType) {
    }
}
