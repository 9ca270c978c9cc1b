package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Pair;

public class SearchRepDataPlugin {

    public SearchRepDataPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String string, String string2, String string3) {
    }

    public void click(EventObject evt) {
    }

    public IFormView getView() {
        return null;
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public EntryGrid getControl(String string) {
        return null;
    }

    public EntryTemplateConfig getOrCacheTempConfig(Object object) {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public void afterBindData(EventObject e) {
    }

    protected void addCustomCol(List<BaseColumn> main_collect, List<Pair<String, String>> colConfig) {
    }

    public List<Pair<String, String>> getOrCacheColConfig(Object object) {
        return null;
    }

    public Map<String, Integer> createColIndex(List colConfig) {
        return null;
    }

    public Map<String, Map<Long, String>> selectDimMembNames(Map rowDimMembIds) {
        return null;
    }

    protected String getSql(String table, List<Pair<String, String>> colConfig) {
        return null;
    }
}
