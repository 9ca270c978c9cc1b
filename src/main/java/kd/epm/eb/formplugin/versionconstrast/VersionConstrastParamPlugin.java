/*
 * Adds a colour setting to the version comparison parameter form by rendering an el-color-picker
 * inside the versioncontrastcolor_show custom control, and keeps the picked colour in the
 * versioncontrastcolor field. After new data is created, invokeCustom pushes the picker markup and
 * the current colour to the control. Clicking OK or Cancel first asks the control for its model,
 * and the reply reaches customEvent under the button key. There the colour is written back to the
 * field before the form saves or closes.
 */
package kd.epm.eb.formplugin.versionconstrast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

/**
 *<h3>描述：</h3><p>版本对比参数设置</p><br/>
 */
public class VersionConstrastParamPlugin extends ParamSetEditOperation {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        invokeCustom(false);
    }

    /**
     * OK and Cancel are not handled here directly. The control is called with saveModelPojo and
     * the button key, so the returned value reaches customEvent tagged with that key, and the save
     * or close runs only once the colour is known.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key) || "btncancel".equals(key)) {
            //先让颜色组件回传取值，再在customEvent中处理按钮
            RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("versioncontrastcolor_show"), "saveModelPojo"
                    , null, key);

        } else {
            // 调用父类默认的点击事件处理
            super.click(evt);
        }
    }


    /**
     * When isViewStatus is true, the picker renders at 0.6 opacity with pointer events off, so it
     * shows but cannot be changed; this class only calls it with false.
     */
    public void invokeCustom(Boolean isViewStatus) {
        //版本对比颜色配置
        String color = (String) this.getModel().getValue("versioncontrastcolor");
        // An empty field falls back to #FF0000, so the picker always opens with a value.
        if (StringUtils.isEmpty(color)) {
            color = "#FF0000";
        }
        String htmlString = LambdaUtils.get(() -> {
            //html
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            ElementPojo divElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            ElementPojo colorPickerPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                // Binds the picker to prefabricatedValueString of the model pojo sent below, which
                // is why the colour is placed on the root pojo.
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);

                StylePojo stylePojo = new StylePojo();
                if (isViewStatus) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("40px");
                elementPojo.setStylePojo(stylePojo);

                // The parent link nests the picker inside the block div when the list is turned
                // into HTML.
                elementPojo.setParentElementPojo(divElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            return ElementUtils.getString(elementPojoList, false);
        });

        //根组件
        CommonComponentModelPojo colorCommonComponentModelPojo = new CommonComponentModelPojo();
        colorCommonComponentModelPojo.setInsideHtmlString(htmlString);
        colorCommonComponentModelPojo.setPrefabricatedValueString(color);
        StylePojo colorRootStylePojo = new StylePojo();
        colorCommonComponentModelPojo.setRootStylePojo(colorRootStylePojo);

        // Sends the model as JSON with null properties left out, replacing the control's content
        // and colour.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("versioncontrastcolor_show"), "updateModelPojo"
                , JsonUtils.getWithoutNullJsonString(colorCommonComponentModelPojo), "saveModelPojo");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        switch (actionName) {
            // saveModelPojo has no break, so it also reads the reply and sets the field. It then
            // matches neither button branch and stops at the break.
            case "saveModelPojo":
                e.getEventArgs();
            case  "btnok" :
            case "btncancel" : {
                //读取颜色组件回传的值
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);

                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"), CommonComponentModelPojo.class);
                this.getModel().setValue("versioncontrastcolor",modelPojo.getPrefabricatedValueString());


                if ("btnok".equals(actionName)){
                    // 判断参数设置类型，没有选择类型后点击确定按钮，此时不保存。
                    if (getParamSettingModel().getType() == null) {
                        return;
                    }
                    // In ADDNEW status the short-circuit skips validateBeforeSave; in any other
                    // status, saving needs it to return true.
                    if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                            || this.validateBeforeSave()) {
                        // 调用父类默认的保存事件处理,进行保存
                        actionSaveParam(getCustomParams());
                    }
                } else if ("btncancel".equals(actionName)){
                    // 关闭页面
                    this.getView().invokeOperation("close");
                }
                break;
            }
        }
    }
}
