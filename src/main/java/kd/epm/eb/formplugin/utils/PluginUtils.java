/*
 * Helpers for form plugins: reading custom show parameters, filtering F7 base-data pickers by
 * model, attaching F7 listeners and reading check box values. Each method returns early, or
 * returns null or false, when its view, event, model, plugin or key argument is null.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class PluginUtils {


    /**
     * The cast is unchecked, so a value of the wrong type fails with ClassCastException where the
     * caller uses it as T.
     */
    public static <T> T getCustomParams(IFormView formView, String paramKey) {
        if (formView == null || StringUtils.isEmpty(paramKey)) {
            return null;
        }
        return (T) formView.getFormShowParameter().getCustomParam(paramKey);
    }

    public static void setModelFilter(BeforeF7SelectEvent e, IFormView view) {
        setModelFilter(e, null, view,false);
    }

    /**
     * Adds the model filter that ModelUtil builds for onlyManager, plus any extra filters, to the
     * control's existing filters. It then installs them as the list filter of the picker about to
     * open, with the approved and used flags turned off.
     */
    private static void setModelFilter(BeforeF7SelectEvent e, List<QFilter> filters, IFormView view,boolean onlyManager) {
        if (e == null || view == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filterList = ((BasedataEdit) e.getSource()).getQFilters();
        // A control without filters starts from an empty list.
        if (filterList == null) {
            filterList = new ArrayList<>(16);
        }
        filterList.addAll(ModelUtil.getModelFilter(view,onlyManager));
        // 处理额外filter
        if (filters != null) {
            filterList.addAll(filters);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(filterList, null));
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
        NewF7Utils.dealSelectRows(showParameter, e);
    }

    /**
     * Works like setModelFilter, but takes extra filters and sets onlyManager to true.
     */
    public static void setModelByManager(BeforeF7SelectEvent e, List<QFilter> filters, IFormView view) {
        setModelFilter(e, filters, view,true);
    }

    /**
     * 注册事件监听
     *
     * @param f7Keys                   事件范围
     * @param registerBeforeF7         是否注册BeforeF7事件
     * @param registerAfterF7          是否注册AfterF7事件
     * @param formPlugin               事件接受插件
     */
    public static void registerF7Listener(String[] f7Keys, boolean registerBeforeF7,
        boolean registerAfterF7,
        AbstractFormPlugin formPlugin) {

        if (f7Keys == null || formPlugin == null) {
            return;
        }
        for (String key : f7Keys) {
            // Each key must name a BasedataEdit control, or the cast throws. Keys with no control
            // are skipped.
            BasedataEdit basedataEdit_eb = (BasedataEdit) formPlugin.getView().getControl(key);
            if (basedataEdit_eb != null) {
                // A listener is added only when its flag is set and the plugin implements the
                // matching interface.
                if (registerBeforeF7 && (formPlugin instanceof BeforeF7SelectListener)) {
                    basedataEdit_eb.addBeforeF7SelectListener((BeforeF7SelectListener) formPlugin);
                }
                if (registerAfterF7 && (formPlugin instanceof AfterF7SelectListener)) {
                    basedataEdit_eb.addAfterF7SelectListener((AfterF7SelectListener) formPlugin);
                }
            }
        }

    }

    public static boolean getCheckBoxValue(IDataModel dataModel,String controlKey){
        if (dataModel == null || controlKey == null) {
            return false;
        }
        // Any non-Boolean value, null included, reads as false.
        Object includeChildren = dataModel.getValue(controlKey);
        if(includeChildren instanceof Boolean){
            return (boolean) includeChildren;
        }
        return false;
    }

}
