/*
 * Handles the form for editing data-lock cases: it registers click, toolbar and F7 listeners,
 * fills the form from a default case or a preselected model, and reacts when the model or business
 * model changes. Case buttons are built and switched through one lazily created CaseButtonControl.
 * The key of the case on screen is kept in the page cache under "currCaseKey", which reset, delete
 * and DataLockCaseSaveOp all read. Changing a model that is already set asks for confirmation; the
 * old model is parked in the page cache so the callback can put it back. F7 pickers are narrowed
 * by model, business model and dimension rules before they open.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

public class DataLockCasePlugin extends AbstractDataLockPlugin implements BeforeF7SelectListener, EbMembPerm {

    /**
     * Only read through getButtonControl, which creates it on first use.
     */
    private CaseButtonControl caseButtonControl;

    /**
     * Lazy creation gives every handler, including loadCustomControlMetas, which can run before
     * binding, the same instance for the life of this plugin.
     */
    public CaseButtonControl getButtonControl() {
        if (caseButtonControl == null) {
            caseButtonControl = new CaseButtonControl(this, this.getView());
        }
        return caseButtonControl;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnreset", "btnnewcase", "btnsavecase"});
        this.addItemClickListeners(new String[]{"toolbarap1"});
        // Only these fields reach beforeF7Select and so setFilter; a field left off this list
        // opens its picker with no filter from this class.
        this.addF7SelectListener(this, new String[]{"model", "bizmodel", "entityview", "period", "version", "datatype", "audittrail"});
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The button control supplies the metadata for the generated case buttons, whose keys
        // start with "autobutton_".
        getButtonControl().loadCustomControlMetas(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // initButton returns the default case or null. If there is one, its data is loaded and its
        // button key becomes the current case; otherwise only the model and business model are
        // prefilled.
        CasePageCache defaultCase = getButtonControl().initButton();
        if (defaultCase != null) {
            getButtonControl().setCaseByCaseId(defaultCase.getId());
            getPageCache().put("currCaseKey", defaultCase.getBtnKey());
        } else {
            Long modelId = this.getSpecialUserSelectModelId();
            // Both null and 0 mean no preselected model, so the form is left empty.
            if (modelId != null && modelId != 0) {
                this.getModel().setValue("model", modelId);
                // For a BG model the business model gets its default value; for any other model it
                // is cleared.
                if (ModelUtil.isBGModel(modelId)) {
                    DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                    this.getModel().setValue("bizmodel", val);
                } else {
                    this.getModel().setValue("bizmodel", null);
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs source) {
        // Only the generated case buttons are handed to the button control; every other control
        // key is ignored here.
        if (source.getKey().startsWith("autobutton_")) {
            getButtonControl().onGetControl(source);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While reset is set, the handler skips all work, so writing the old model back does not
        // open the confirm dialog again.
        if (reset) {
            return;
        }
        String key = e.getProperty().getName();

        if ("model".equals(key)) {
            // Only the first change row is read, since these header fields carry a single value.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldmodel = (DynamicObject) changeData.getOldValue();
            DynamicObject newmodel = (DynamicObject) changeData.getNewValue();

            // The model cannot be cleared: the old value is written back under the reset flag.
            if (newmodel == null) {
                reset = true;
                this.getModel().setValue("model", oldmodel);
                return;
            }

            if (oldmodel != null) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeModel");
                // The answer arrives in a later callback, and the page cache holds strings, so the
                // old model is stored Base64-serialized for confirmCallBack to restore.
                getPageCache().put("oldmodel", SerializationUtils.serializeToBase64(oldmodel));
                this.getView().showConfirm(ResManager.loadKDString("发现体系变化，是否重构方案列并且显示默认方案。", "DataLockService_7", "epm-eb-common"),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
            } else {
                // When no model was set before, the choice is applied at once with no prompt: the
                // selection is saved and the case buttons are rebuilt.
                long modelId = newmodel.getLong("id");
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                getButtonControl().modelUpdate(modelId);
            }

        } else if ("bizmodel".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject oldDynamicObject = (DynamicObject) changeData.getOldValue();
            DynamicObject newDynamicObject = (DynamicObject) changeData.getNewValue();

            // Setting or clearing the business model leaves entityview alone; only a switch
            // between two different business models clears it.
            if (oldDynamicObject == null || newDynamicObject == null) {
                return;
            }

            if (oldDynamicObject.getPkValue().equals(newDynamicObject.getPkValue())) {
                return;
            }
            IDataModel model = this.getView().getModel();
            // Organization views are filtered by business model in setFilter, so a view picked
            // under the old business model is dropped.
            model.setValue("entityview", null);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callback = event.getCallBackId();
        if ("changeModel".equals(callback)) {
            // On Yes the new model is already in the field, so it is only persisted and used to
            // rebuild the buttons. On No the serialized old model is read back and set under
            // reset.
            if (MessageBoxResult.Yes == event.getResult()) {
                DynamicObject newmodel = (DynamicObject) this.getModel().getValue("model");
                long modelId = newmodel.getLong("id");
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);

                getButtonControl().modelUpdate(modelId);

            } else {
                reset = true;
                DynamicObject oldmodel = (DynamicObject) SerializationUtils.deSerializeFromBase64(getPageCache().get("oldmodel"));
                this.getModel().setValue("model", oldmodel);
            }
        } else if ("bardelete".equals(callback)) {
            if (MessageBoxResult.Yes == event.getResult()) {
                // Deletion runs only after the user confirms the prompt raised by the "bardelete"
                // toolbar item.
                new DataLockCaseSaveOp(this, this.getView(), getModel(), "bardelete").delete();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnreset":
                // Reset reloads the case behind the current button key, which discards unsaved
                // edits on the form.
                String caseKey = getPageCache().get("currCaseKey");
                getButtonControl().setCaseByBtnKey(caseKey);
                break;
            case "btnnewcase":
            case "btnsavecase":
                // The key passed in tells save to insert ("btnnewcase") or update ("btnsavecase");
                // the log entry is written only when save returns true.
                boolean save = new DataLockCaseSaveOp(this, this.getView(), getModel(), key).save();
                if (save) {
                    String caseName = (String) this.getModel().getValue("casename");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BizRuleGroupListPlugin2_28", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存数据锁定方案(%1$s)成功", "DataLockService_32", "epm-eb-common");
                    this.writeLog(caseName, "save", opName, opDesc, new String[]{caseName});
                }
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "barsetdefault":
                new DataLockCaseSaveOp(this, this.getView(), getModel(), key).setDefault();
                MultiLangEnumBridge opName = new MultiLangEnumBridge("设置默认方案", "BizRuleGroupListPlugin2_56", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("设置数据锁定方案(%1$s)为默认方案成功", "BizRuleGroupListPlugin2_57", "epm-eb-formplugin");
                this.writeLog(null, "default", opName, opDesc, new String[]{(String) this.getModel().getValue("casename")});
                break;
            case "bardelete":
                String caseKey = getPageCache().get("currCaseKey");
                // A current case key is required before the confirm prompt; a missing or empty key
                // stops with a tip.
                if (caseKey == null || caseKey.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择方案再点击删除。", "DataLockService_21", "epm-eb-common"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("删除方案会导致该方案锁定的组织和期间解锁，是否确定删除？", "DataLockService_8", "epm-eb-common"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bardelete", this));
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        this.setFilter(beforeF7SelectEvent, name);

    }

    /**
     * Starts from the control's own QFilters, or a new list if there are none, adds field-specific
     * conditions, and installs the combined list as the picker's filter.
     */
    private void setFilter(BeforeF7SelectEvent beforeF7SelectEvent, String name) {
        String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        BasedataEdit control = (BasedataEdit) this.getControl(name);
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = control.getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(10);
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        switch (name) {
            case "model":
                List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
                qFilterList.addAll(modelFilter);
                formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                break;
            case "bizmodel":
                if (model == null) {
                    // When the value comes from setItemByNumber, i.e. typed in rather than picked,
                    // the selection is cancelled without a tip.
                    if (!StringUtils.equals("setItemByNumber", sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系，再选择业务模型。",
                                "UserPermQueryFormPlugin_1", "epm-eb-formplugin"));
                    }
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
                    qFilterList.add(qFilter);
                    formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
                break;
            case "entityview":
                DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
                if (model == null || bizModel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系和业务模型再选择组织视图。",
                            "DataLockService_9", "epm-eb-common"));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // The cache maps dimension numbers to view ids under the business model; only the
                // Entity dimension's views are offered.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
                Map<String, List<Long>> viewMap = modelCache.getViewGroupViewsByBusModel(bizModel.getLong("id"));
                List<Long> viewIds = viewMap.get(SysDimensionEnum.Entity.getNumber());
                qFilterList.add(new QFilter("model", "=", this.getModelId()));
                qFilterList.add(new QFilter("id", "in", viewIds));
                formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                break;
            case "period":
            case "version":
            case "datatype":
            case "audittrail":
                // Without a model the picker is cancelled; the model filter and dimension settings
                // are still applied afterwards.
                if (model == null) {
                    if (!StringUtils.equals("setItemByNumber", sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系，再选择维度。",
                                "UserPermQueryFormPlugin_2", "epm-eb-formplugin"));
                    }
                    beforeF7SelectEvent.setCancel(true);
                }
                qFilterList.add(new QFilter("model", "=", this.getModelId()));
                setDimFilter(beforeF7SelectEvent, qFilterList, name);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the four dimension field keys to their system dimension numbers; any other key gets an
     * empty string.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        switch (controlKey) {
            case "period":
                return SysDimensionEnum.BudgetPeriod.getNumber();
            case "version":
                return SysDimensionEnum.Version.getNumber();
            case "datatype":
                return SysDimensionEnum.DataType.getNumber();
            case "audittrail":
                return SysDimensionEnum.AuditTrail.getNumber();
            default:
                return "";
        }
    }

    /**
     * Sets the member tree to single select. Version, data type and audit trail allow only leaf
     * members, and audit trail also hides "BudgetOccupation". Period instead hides its roots and
     * any level-1 member, so the top of the period tree can never be chosen.
     */
    private void setDimFilter(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> qFilterList, String name) {
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setMultiple(false);
        if (!"period".equals(name)) {
            leftTreeF7Parameter.setOnlyLeaf(true);
            qFilterList.add(new QFilter("isleaf", "=", true));
            if ("audittrail".equals(name)) {
                qFilterList.add(new QFilter("number", "!=", "BudgetOccupation"));
            }
        } else {
            leftTreeF7Parameter.setCanSelectRoot(false);
            leftTreeF7Parameter.setCanSelectBudgetPeriodRoot(false);
            qFilterList.add(new QFilter("level", "!=", 1));
        }
        // Permission checking in the tree is turned off, and the tree is opened with view id 0.
        leftTreeF7Parameter.setCheckPerm(false);
        this.switchLeftTreeF7(beforeF7SelectEvent, 0L, leftTreeF7Parameter);
    }
}
