/*
 * Edits approval adjustment parameters, including an adjustment colour held in a client-side
 * custom control. When new data is created, the adjustnotleaf combo is filled with the model's
 * dimensions and the base class runs. A colour picker is then pushed to the "adjustcolor_show"
 * control, seeded with adjustcolor or red. OK and Cancel clicks only ask the client to run
 * saveModelPojo. The client answers with a custom event named after the button and carrying the
 * picked colour. customEvent stores that colour in adjustcolor, then saves on OK or closes on
 * Cancel. Switching "adjust" off resets the fields that depend on it.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;

public class BgmApproveParamBg010 extends EbParamPlugin {

    protected static final String MODEL = "model";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case "adjust":
                IDataModel dataModel = this.getModel();
                ChangeData changeData = e.getChangeSet()[0];
                Boolean adjust = (Boolean) changeData.getNewValue();
                // Turning adjust off clears adjustnotleaf, unchecks approveeditnoleafcell and
                // adjustleaf, and sets approveedit to "0". Turning it on only checks adjustleaf.
                if(!adjust){
                    dataModel.setValue("adjustnotleaf", null);
                    dataModel.setValue("approveeditnoleafcell", false);
                    dataModel.setValue("approveedit", "0");
                    this.getModel().setValue("adjustleaf", false);
                }else{
                    this.getModel().setValue("adjustleaf", true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // invokeCustom runs last, after the base class, and reads adjustcolor from the model at
        // that point.
        initItemList();
        super.afterCreateNewData(e);
        invokeCustom();
    }

    /**
     * 初始化项目列表
     */
    protected void initItemList() {
        try {
            Long modelId = getModelId();
            if (IDUtils.isNull(modelId)) {
                // 没有体系则不处理
                return;
            }

            // 维度缓存
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // The combo's items are replaced as a whole by the list built below.
            ComboEdit comboEdit = (ComboEdit) this.getControl("adjustnotleaf");

            List<ComboItem> itemList = new ArrayList<>(10);
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();

                // 除单位、科目、期间、审计线索外的预置维度不包含
                if (    !SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                        && !SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)
                        && !SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)
                        && dimension.isPreset()) {
                    // A dimension is skipped only when it is preset and not one of the four named
                    // ones; every non-preset dimension is listed.
                    continue;
                }

                // The label is the dimension name and the stored value is its number.
                ComboItem item = new ComboItem(new LocaleString(dimension.getName()), dimensionNumber);
                itemList.add(item);
            }

            comboEdit.setComboItems(itemList);
        } catch (Exception e) {
            // Any failure while building the list is rethrown as KDBizException with the original
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // OK and Cancel bypass the base click handler. The custom control is asked to run
        // saveModelPojo with the button key, and the result returns through customEvent.
        if ("btnok".equals(key) || "btncancel".equals(key)) {
            RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("adjustcolor_show"), "saveModelPojo", null, key);
        } else {
            super.click(evt);
        }
    }

    public void invokeCustom(){
        // The stored colour string seeds the picker.
        String color = (String) this.getModel().getValue("adjustcolor");
        if(StringUtils.isEmpty(color)){
            // An empty colour defaults to red.
            color="#FF0000";
        }

        // Builds the control's inner HTML from a flat list of element descriptions whose parent
        // links define the nesting.
        String htmlString = LambdaUtils.get(() -> {
            // 容器
            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            // 0 外层
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            // 1 选择器
            ElementPojo colorPickerPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                // The picker is bound to the prefabricated value of the component model, which
                // carries the colour both ways.
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);

                StylePojo stylePojo = new StylePojo();
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("40px");
                elementPojo.setStylePojo(stylePojo);

                // The parent link nests the picker inside the outer "block" div in the generated
                // HTML.
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            // elementPojoList 转换为 html 文本
            return ElementUtils.getString(elementPojoList, false);
        });

        // 系统组件模型
        CommonComponentModelPojo colorCommonComponentModelPojo = new CommonComponentModelPojo();
        colorCommonComponentModelPojo.setInsideHtmlString(htmlString);
        // The same colour set here is what the picker shows first.
        colorCommonComponentModelPojo.setPrefabricatedValueString(color);
        StylePojo colorRootStylePojo = new StylePojo();
        colorCommonComponentModelPojo.setRootStylePojo(colorRootStylePojo);

        // The model is sent as JSON without null fields through updateModelPojo.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("adjustcolor_show"), "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(colorCommonComponentModelPojo), "saveModelPojo");
    }

    @Override
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        String actionName = e.getEventName();
        switch (actionName){
            case "btnok":
            case "btncancel":
                // 取值
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"), CommonComponentModelPojo.class);
                this.getModel().setValue("adjustcolor", modelPojo.getPrefabricatedValueString());

                if("btnok".equals(actionName)){
                    ParamSettingModel paramSettingModel = this.getParamSettingModel();
                    // Without a parameter type, nothing is saved.
                    if (paramSettingModel.getType() == null)
                        return;
                    // Outside new-entry mode, validateBeforeSave must pass before saving; a new
                    // entry saves without that check.
                    if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
                        if (this.validateBeforeSave()) {
                            actionSaveParam(this.getCustomParams());
                        }
                    }else{
                        actionSaveParam(this.getCustomParams());
                    }
                }
                if("btncancel".equals(actionName)){
                    // Cancel closes the form through the close operation after the colour has been
                    // written to the model.
                    this.getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }
}
