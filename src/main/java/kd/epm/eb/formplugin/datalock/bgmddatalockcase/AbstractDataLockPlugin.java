package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;

public class AbstractDataLockPlugin {

    public Object reset;

    public AbstractDataLockPlugin() {
    }

    public IFormView getView() {
        return null;
    }

    public Long getSpecialUserSelectModelId(String formId) {
        return null;
    }

    public Long getSpecialUserSelectModelId() {
        return null;
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public Map getPageCache() {
        return null;
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String[] strings) {
    }

    public void addItemClickListeners(String[] strings) {
    }

    public void addF7SelectListener(DataLockCasePlugin dataLockCasePlugin, String[] strings) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public IDataModel getModel() {
        return null;
    }

    public void onGetControl(OnGetControlArgs source) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void writeLog(Object object, String string, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String[] strings) {
    }

    public Object getControl(String name) {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    public void switchLeftTreeF7(BeforeF7SelectEvent beforeF7SelectEvent, long value, LeftTreeF7Parameter leftTreeF7Parameter) {
    }

    public Long getBizModelId() {
        return null;
    }

    public Long getIdByDoj(String string) {
        return null;
    }

    public List<Long> getIdListByDoj(String string) {
        return null;
    }
}
