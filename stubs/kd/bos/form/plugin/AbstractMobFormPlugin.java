// Stand-in, not the real class: only what this project calls, with plain defaults; a form plug-in (view, model, page cache from the host base).
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class AbstractMobFormPlugin extends AbstractFormPlugin {

    public AbstractMobFormPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return null;
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Registers nothing in this stub, unlike the platform's plug-in base, which adds this plug-in
     * as the click listener of each named control.
     */
    public void addClickListeners(String... strings) {
    }
}
