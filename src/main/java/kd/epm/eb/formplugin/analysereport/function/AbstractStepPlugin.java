package kd.epm.eb.formplugin.analysereport.function;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AbstractStepPlugin {

    public AbstractStepPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String[] strings) {
    }

    public void addItemClickListeners(String[] strings) {
    }

    public Object addF7SelectListener(ShowLayoutStepPlugin showLayoutStepPlugin, String key) {
        return null;
    }

    public void addMemberF7AfterSelListener() {
    }

    public void click(EventObject evt) {
    }

    public void openVarValSelForm(ShowLayoutStepPlugin showLayoutStepPlugin) {
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    public void switchDimNewF7(BeforeF7SelectEvent beforeF7SelectEvent, Long bizModelId, Object object, boolean flag, Consumer consumer) {
    }

    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void addDimGroupFilter(List filters, boolean flag) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void lock4View() {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public Function getFunctionObj() {
        return null;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return null;
    }

    public Object getValue(String key, Object string) {
        return null;
    }

    public boolean isEmpty(Object viewId) {
        return false;
    }

    public Object getStepDataFromCache() {
        return null;
    }

    public <T> T getControl(String string) {
        return null;
    }

    public Map getPageCache() {
        return null;
    }

    public void loadStepData() {
    }

    public boolean notEmpty(Object showField) {
        return false;
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    protected String getStepKey() {
        return null;
    }

    public FunctionStepData selectStepData() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public Object getOrCacheObjWithDef(Map dimViewIdMap, Object object, String string, boolean flag, Class classValue, boolean flag2) {
        return null;
    }

    public void dealMemberF7CloseCallback(AfterF7SelectEvent afterF7SelectEvent) {
    }

    public void initialize() {
    }

    public void addClickListeners(String string) {
    }

    public void addItemClickListeners(String string) {
    }

    protected Set<String> getRefFunctionDimNums() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public void loadConditionData(Object filterCondition) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public JudgeCondition selectCondition() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public void addLeftValQFilters(List<QFilter> qFilters) {
    }

    public void addRightValQFilters(List<QFilter> qFilters) {
    }

    public void addDimGroupFilter(List qFilters, int value) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
