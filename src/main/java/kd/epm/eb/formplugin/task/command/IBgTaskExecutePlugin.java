/*
 * Declares what a task-execution form plugin exposes to command objects: its view, model id,
 * refresh and tree actions, report plugin access, filters and remark dialogs. Commands call these
 * members instead of the concrete plugin. The only logic here shows or hides a set of controls
 * depending on whether the current model reports isModelByBGMD.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public interface IBgTaskExecutePlugin extends IFormPlugin {
    IFormView getView();
    void clickRefresh();
    Long getModelId();
    void workFlowStatusChanged();
    void fireCurrTreeNodeClick();
    QFilter setEntityFilter();
    AbstractReportPlugin getReportProcessPlugin();
    void initReportPlugin(String curReportProcessId);
    void filterCurrentUser(QFBuilder qfb);
    void switchShowLeftPanel(boolean isCollapse);
    default void sendMsg(CommandParam com){};
    void examineRemark(String opNumber);
    void showInContainerDesigner(ShowType showType, List<Long> perspectiveIds);
    void versionConstrastRemark(Object currReportProcessId);

    /**
     * Returns null by default, so the default hideNoBgmdItem does nothing until an implementor
     * returns its control keys.
     */
    default Set<String> getOnlyBgmd(){return null;}

    default void hideNoBgmdItem(){
        hideNoBgmdItem(getView(),getModelId(),getOnlyBgmd());
    }

    /**
     * Does nothing for a null view or a null or empty key set. If the model id fails
     * IDUtils.isNotNull, isBgmd stays false and the controls are hidden. Otherwise the model cache
     * flag decides, so the same keys are shown for a BGMD model and hidden for any other.
     */
    static void hideNoBgmdItem(IFormView view, Long modelId, Set<String> items){
        if (items == null || items.isEmpty() || view == null){
            return;
        }
        boolean isBgmd = false;
        if (IDUtils.isNotNull(modelId)){
            isBgmd = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByBGMD();
        }
        if (!isBgmd){
            view.setVisible(false,items.toArray(new String[0]));
        }else{
            view.setVisible(true,items.toArray(new String[0]));
        }
    }
}
