/*
 * Dialog in which the user picks one component, from those returned by
 * AnalysisCanvasPluginHelper.filterSameDimSelector for the given canvas, model, dataset and
 * dimension number. afterCreateNewData fills the "assembly" combo from those components, shows the
 * passed name read-only and preselects the passed "relateId". OK requires a choice and returns a
 * map with "event" set to "ok" and the chosen "id"; cancel returns "event" set to "cancel"; both
 * then close the view.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;

public class AnalysisCanvasDropdownConfigPlugin extends AbstractBasePlugin implements ClickListener {

    /**
     * Key of the combo field that holds the chosen component id.
     */
    private static final String ASSEMBLY = "assembly";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        initOption(params);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok","btn_cancel");
    }

    private void initOption(Map<String, Object> params) {
        // String.valueOf turns a missing parameter into the text "null", and that text is passed
        // on to the helper unchanged.
        String modelId = String.valueOf(params.get("model"));
        String dataset = String.valueOf(params.get("dataset"));
        String canvasId = String.valueOf(params.get("canvasId"));
        String dimNumber = String.valueOf(params.get("dimNumber"));
        String name = String.valueOf(params.get("name"));
        this.getModel().setValue("name", name);
        // The name is shown for context only and cannot be edited here.
        this.getView().setEnable(false, new String[]{"name"});
        // 收集组件
        List<CustomItem> items = AnalysisCanvasPluginHelper.filterSameDimSelector(canvasId, modelId, dataset, dimNumber);
        ComboEdit comboEdit = (ComboEdit) this.getControl(ASSEMBLY);
        List<ComboItem> data = new ArrayList<>();
        items.forEach(Item -> {
            // Each component becomes one option, with its name as caption and its id as value.
            data.add(new ComboItem(new LocaleString(Item.getName()), Item.getId()));
        });
        comboEdit.setComboItems(data);
        // Preselects the component given as "relateId" in the show parameters.
        this.getModel().setValue(ASSEMBLY,params.get("relateId"));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 确认
            case "btn_ok":{
                this.returnData();
                break;
            }
            // 取消
            case "btn_cancel":{
                // Cancel still returns a map, so the parent can tell a cancel from an OK by the
                // "event" entry.
                Map<String, Object> returnMap = new HashMap<>();
                returnMap.put("event", "cancel");
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 返回组件id
     */
    private void returnData() {
        // The null check keeps String.valueOf from producing the text "null", which would pass the
        // empty check below.
        String id = this.getModel().getValue(ASSEMBLY) == null ? null : String.valueOf(this.getModel().getValue(ASSEMBLY));
        if (StringUtils.isEmpty(id)) {
            // Throwing stops before any data is returned, so the dialog stays open until a
            // component is chosen.
            throw new KDBizException(ResManager.loadKDString("请选择下拉菜单。", "AnalysisCanvasDropdownConfigPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("event", "ok");
        returnMap.put("id", id);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
