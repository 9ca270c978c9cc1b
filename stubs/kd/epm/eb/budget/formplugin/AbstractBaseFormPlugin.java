// Stand-in, not the real class: only what this project calls, with plain defaults; a form plug-in (view, model, page cache from the host base); getFormCustomParam gives the show parameter's custom param.
package kd.epm.eb.budget.formplugin;

import java.util.EventObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class AbstractBaseFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements kd.bos.form.field.events.BeforeF7SelectListener {

    protected kd.bos.logging.Log log;

    public AbstractBaseFormPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void registerListener(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public Object getBizEntityNumber() {
        return null;
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public void returnDataToParent(Object shareSettingDto) {
    }

    public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
    }

    /**
     * writeLog does nothing in this stub, so no operation log entry is written.
     */
    public void writeLog(Object number, Object opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, Object object3) {
    }

    public void addItemClickListeners(String key) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void addClickListeners(String... keys) {
    }
}
