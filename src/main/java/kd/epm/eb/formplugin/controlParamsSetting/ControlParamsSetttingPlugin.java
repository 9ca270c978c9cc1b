/*
 * Drives a page where the user picks a model and, for some models, a business model, then views
 * and saves the reduce-occupation-budget switches stored for that pair. The last selection is
 * restored on open and remembered again whenever either picker changes. Every selection change,
 * refresh or save ends in loadAllCards, which reads the one reduce_occupation_budget row for the
 * pair into the two checkboxes and the modifier and time labels. Saving updates that row, or
 * creates it if absent. Both ids are read fresh from the form each time, with 0 meaning nothing
 * chosen.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 中央管控参数设置
 */
public class ControlParamsSetttingPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    /**
     * Key of the model picker, and also the column name used when filtering
     * reduce_occupation_budget rows.
     */
    private static final String MODEL = "model";
    private static final String BUSSINESS_MODEL = "bussiness_model"; // 业务模型

    /**
     * 减少占用预算参数卡片相关
     */
    private static final String SAVE_BTN = "save_btn";
    private static final String REFRESH_BTN = "refresh_btn";
    private static final String TOOL_BAR = "toolbarap";
    private static final String ADJUST_CHECKBOX = "adjust_checkbox"; // 申请调整时保留占用预算复选框
    private static final String REDISTRIBUTE_CHECKBOX = "redistribute_checkbox"; // 重新分配时释放占用预算复选框
    /**
     * Label controls whose text is set directly through the control in loadReduceOccupationBudget
     * rather than through the data model.
     */
    private static final String ADJUST_MODIFIER = "adjust_modifier";
    private static final String ADJUST_MODIFYTIME = "adjust_modifytime";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
        // Each picker control is null-checked before its listener is added, and both pickers route
        // their lookups to beforeF7Select.
        BasedataEdit dataEdit = this.getControl(MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        dataEdit = this.getControl(BUSSINESS_MODEL);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<String> appTypes = new ArrayList<>();
        // Only the remembered selection for the EB application type is restored.
        appTypes.add(ApplicationTypeEnum.EB.getIndex());
        DynamicObject userSelect = UserSelectServiceHelperNew.getUserSelect(this.getView(), appTypes);
        if (userSelect != null) {
            // Restores the model and business model last chosen by this user, each set by its id
            // string.
            this.getModel().setValue(MODEL, userSelect.getString("model"));
            this.getModel().setValue(BUSSINESS_MODEL, userSelect.getString("bizmodel"));
            setBizModelVisible(userSelect.getLong("model"));
            loadAllCards();
            // This runs after setBizModelVisible, so the business-model field ends up hidden on
            // first load whatever the model's report type is.
            this.getView().setVisible(false, BUSSINESS_MODEL);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ControlVersionListPlugin_12", "epm-eb-formplugin"));
        }
    }

    private void setBizModelVisible(long modelId) {
        // An id of 0 means no model is chosen, so the tip is shown and the field's visibility is
        // left as it was.
        if (modelId == 0l) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin"));
            return;
        }
        // The field is shown only when the cached model's report type equals the BGMD index; any
        // other report type hides it.
        this.getView().setVisible(ApplicationTypeEnum.BGMD.getIndex().equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType()), BUSSINESS_MODEL);
    }

    private void loadReduceOccupationBudget(long modelId, long bussinessModelId) {
        // Matches the single row for this model and business model; with no business model chosen
        // the id is 0, so it finds a row saved with business model 0.
        QFilter qfs = new QFilter(MODEL, "=", modelId);
        qfs.and(new QFilter("bussinessmodel", "=", bussinessModelId));
        String selectFields = "id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("reduce_occupation_budget", selectFields, qfs.toArray());
        if (obj != null) {
            Label modifier = getControl(ADJUST_MODIFIER);
            if (modifier != null) {
                modifier.setText(obj.getString("modifier.name"));
            }
            Label modifyTime = getControl(ADJUST_MODIFYTIME);
            if (modifyTime != null) {
                Date date = obj.getDate("modifytime");
                // A null modify time leaves whatever text the label already had.
                if (date != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    modifyTime.setText(sdf.format(date));
                }
            }
            // Setting these fields fires propertyChanged, which ignores them because it reacts
            // only to the two picker fields.
            this.getModel().setValue(ADJUST_CHECKBOX, obj.getBoolean("reduce_adjust"));
            this.getModel().setValue(REDISTRIBUTE_CHECKBOX, obj.getBoolean("reduce_redistribute"));
        } else {
            // With no stored row, both labels are blanked and both switches are shown off, so a
            // previous pair's values never linger.
            Label modifier = getControl(ADJUST_MODIFIER);
            if (modifier != null) {
                modifier.setText("");
            }
            Label modifyTime = getControl(ADJUST_MODIFYTIME);
            if (modifyTime != null) {
                modifyTime.setText("");
            }
            this.getModel().setValue(ADJUST_CHECKBOX, false);
            this.getModel().setValue(REDISTRIBUTE_CHECKBOX, false);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
                List<QFilter> filters = new ArrayList<>();
                // The model picker lists only EB-type models; this filter is handed to
                // PluginUtils.setModelByManager together with the view.
                filters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.EB.getIndex()));
                PluginUtils.setModelByManager(e, filters, this.getView());
                break;
            case BUSSINESS_MODEL:
                setBusModelQFilters(e);
                break;
        }
    }

    /**
     * With no model chosen the business-model lookup is cancelled. Otherwise every existing list
     * filter is removed and replaced by one that keeps only business models of the chosen model.
     */
    private void setBusModelQFilters(BeforeF7SelectEvent e) {
        long modelId = getModelId();
        if (modelId == 0l) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin"));
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
        qFilterList.clear();
        qFilterList.add(new QFilter("model", "=", modelId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case SAVE_BTN:
                // Reloading after the save makes the modifier and time labels show the values just
                // written.
                saveAllCards();
                loadAllCards();
                break;
            case REFRESH_BTN:
                loadAllCards();
                break;
        }

    }

    /**
     * Saves for whatever pair the form currently holds; the reduce-occupation-budget card is the
     * only one handled.
     */
    private void saveAllCards() {
        long modelId = getModelId();
        long bussinessModelId = getBussinessModelId();
        saveReduceOccupationBudget(modelId, bussinessModelId);
    }

    // 保存减少占用预算数据
    private void saveReduceOccupationBudget(long modelId, long bussinessModelId) {
        QFilter qfs = new QFilter(MODEL, "=", modelId);
        qfs.and(new QFilter("bussinessmodel", "=", bussinessModelId));
        String selectFields = "id,model,bussinessmodel,modifier,modifytime,reduce_adjust,reduce_redistribute";
        DynamicObject toSaveObj = BusinessDataServiceHelper.loadSingle("reduce_occupation_budget", selectFields, qfs.toArray());
        // Update-or-insert: an existing row for the pair is overwritten; otherwise a new row is
        // created and its two key fields are set once.
        if (toSaveObj == null) {
            toSaveObj = BusinessDataServiceHelper.newDynamicObject("reduce_occupation_budget");
            toSaveObj.set("model", modelId);
            toSaveObj.set("bussinessmodel", bussinessModelId);
        }
        // Modifier and time are stamped on every save, even when neither switch changed.
        toSaveObj.set("modifier", UserUtils.getUserId());
        toSaveObj.set("modifytime", TimeServiceHelper.now());
        toSaveObj.set("reduce_adjust", (Boolean) this.getModel().getValue(ADJUST_CHECKBOX));
        toSaveObj.set("reduce_redistribute", (Boolean) this.getModel().getValue(REDISTRIBUTE_CHECKBOX));
        Object[] saveCounts = SaveServiceHelper.save(new DynamicObject[]{toSaveObj});
        // The success tip appears only when the save returns at least one result.
        if (saveCounts.length > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralControlAddVersion2_2", "epm-eb-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the two pickers trigger work here; checkbox edits are written only by the save
        // button.
        switch (e.getProperty().getName()) {
            case MODEL:
                propChangeModel();
                break;
            case BUSSINESS_MODEL:
                propChangeBizModel();
                break;
        }
    }

    private void propChangeBizModel() {
        long modelId = getModelId();
        // Without a model, the business-model choice is neither remembered nor loaded.
        if (modelId == 0l) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin"));
            return;
        }
        // Remembers the business model under this model, form and application before reloading.
        UserSelectServiceHelperNew.saveUserSelectBizModel(modelId, getBussinessModelId(), this.getView().getEntityId(), ModelUtil.queryApp(this.getView()).getIndex());
        loadAllCards();
    }


    private void propChangeModel() {
        // Remembers the new model, then recomputes business-model visibility and reloads using the
        // business model the form still holds.
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), getModelId());
        setBizModelVisible(getModelId());
        loadAllCards();
    }

    private void loadAllCards() {
        long modelId = getModelId();
        long bussinessModelId = getBussinessModelId();
        loadReduceOccupationBudget(modelId, bussinessModelId);
    }

    @Override
    public Long getModelId() {
        // Returns 0 when the picker is empty, which the callers treat as no model chosen.
        Long modelId = 0l;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    private Long getBussinessModelId() {
        // Returns 0 when empty, the same value that rows without a business model are saved and
        // looked up under.
        Long id = 0l;
        DynamicObject bussinessModel = (DynamicObject) this.getModel().getValue(BUSSINESS_MODEL);
        if (bussinessModel != null) {
            id = bussinessModel.getLong("id");
        }
        return id;
    }
}
