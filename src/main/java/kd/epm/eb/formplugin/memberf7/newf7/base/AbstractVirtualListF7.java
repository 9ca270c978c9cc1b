package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class AbstractVirtualListF7 {

    public AbstractVirtualListF7() {
    }

    protected MemberF7Parameter getF7Parameter() {
        return null;
    }

    public String getF7ParamVersion(Object pageCache) {
        return null;
    }

    public Map getPageCache() {
        return null;
    }

    public MemberF7Parameter getF7FromCache(Object pageCache) {
        return null;
    }

    public void initialize() {
    }

    public MemberF7Parameter loadF7Parameter(Object view, Object pageCache) {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    protected ListDataProvider getVirtualDataProvider(IFormView formView, IDataModel dataModel, IPageCache pageCache, MemberF7Parameter f7Param) {
        return null;
    }

    protected List<Map<String, Object>> getVirtualData() {
        return null;
    }

    protected boolean isCacheVirtualData() {
        return false;
    }

    public void afterBindData(EventObject e) {
    }

    public <T> T getControl(String string) {
        return null;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void treeNodeClick(TreeNodeEvent evt) {
    }

    public void search(SearchEnterEvent evt) {
    }

    protected void click_submit(EventObject evt) {
    }

    public Map<String, Map<String, String>> getSelectedIdsFromCache(Object pageCache) {
        return null;
    }

    protected void click_cancel(EventObject evt) {
    }
}
