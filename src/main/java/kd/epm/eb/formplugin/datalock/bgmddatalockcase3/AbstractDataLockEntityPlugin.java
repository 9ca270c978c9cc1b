package kd.epm.eb.formplugin.datalock.bgmddatalockcase3;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockRowNode;

public class AbstractDataLockEntityPlugin {

    public AbstractDataLockEntityPlugin() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public IFormView getView() {
        return null;
    }

    public Object getPageCache() {
        return null;
    }

    public void afterBindData(EventObject e) {
    }

    public void addClickListeners(String string) {
    }

    public void registerListener(EventObject e) {
    }

    public TreeEntryGrid getControl(String string) {
        return null;
    }

    public void click(EventObject evt) {
    }

    public boolean sameParamBetweenPageAndDb(DynamicObject dataLockCaseDynamicObject) {
        return false;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public boolean sameParamBetweenPageAndContext(DataLockEntityContext dataLockEntityContext) {
        return false;
    }

    public void saveDataLockCaseDetail(DataLockEntityContext dataLockEntityContext) {
    }

    public void initEntity(Object dataLockCaseIdLong) {
    }

    public boolean couldExitWithoutConfirmBoolean(DataLockEntityContext dataLockEntityContext) {
        return false;
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public IDataModel getModel() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Object getBizModelId() {
        return null;
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public Object getRootDataLockRowNode() {
        return null;
    }

    public void cacheRootDataLockRowNode() {
    }

    public void updateEntityStatus(DataLockEntityContext dataLockEntityContext, boolean flag) {
    }

    public DataLockRowNode getChildNodeByRowIndex(int rowIndexInt, Object rootDataLockRowNode) {
        return null;
    }
}
