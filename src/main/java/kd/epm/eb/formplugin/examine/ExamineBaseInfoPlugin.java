/*
 * Edits the base info of an examine item that the parent view passes in serialized form as the
 * "examineBaseInfo" custom parameter. On create, the form is filled from that object; on OK, the
 * object is rebuilt from the model and returned serialized to the parent. The model and business
 * model ids come from the same parameter and are cached in the page cache. Template lookups are
 * filtered by model and, for budget templates, by templates of the business model's datasets.
 * Changing the main dimension outside add-new mode asks for confirmation, and the page cache plus
 * the notChange flag are used to roll it back. The color picker, failover fields and the "btnok"
 * custom event return a Base64 map of tolerance settings instead.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

import org.apache.commons.lang.StringUtils;

public class ExamineBaseInfoPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, Serializable {

    /**
     * Set by confirmCallBack just before it writes the cached main dimension back, so that the
     * propertyChanged raised by that write is consumed once without asking again; it resets itself
     * when consumed.
     */
    private boolean notChange = false;

    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * 注册事件
     * 1. 按钮点击事件
     * 2. F7查询事件
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //按钮添加点击事件
        this.addClickListeners("btnok", "btncancel");
        //F7事件：模板
        BasedataEdit edit = (BasedataEdit) this.getControl("ebtemplates");
        // Both template fields send their lookup through beforeF7Select, which tells them apart by
        // property name.
        edit.addBeforeF7SelectListener(this);
        BasedataEdit applyEdit = (BasedataEdit) this.getControl("applytemplates");
        applyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Done before the blank check so the number stays read-only even when no base info was
        // passed in.
        this.getView().setEnable(false, "number");
        //传入的考核基础信息
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        // Without the parameter the form stays empty and the main dimension combo is never filled
        // with items.
        if (StringUtils.isBlank(examineBaseInfoString)) {
            return;
        }
        // The combo must get its items before showExamineBaseInfo writes the stored main
        // dimension. initDimList is given a null id, so it first preselects Account or the first
        // item, and the stored value then overwrites that if the info carries one.
        this.getView().setEnable(false, "number");
        //反序列化
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        //制作主维度下拉
        this.initDimList(null, examineBaseInfo);
        //渲染
        showExamineBaseInfo(examineBaseInfo);
        //浏览状态下，所有字段都不可编辑
        Boolean isViewStatus = (Boolean) this.getView().getFormShowParameter().getCustomParam("isViewStatus");
        // A missing flag is treated as edit mode; only an explicit true locks the whole content
        // panel.
        if (isViewStatus != null && isViewStatus) {
            this.getView().setEnable(false, "contentpanel");
        }
        //设置是否申报模板
        Boolean isApplyTemp = (Boolean) this.getModel().getValue("templatetype");
        // Only one of the two template fields is shown at a time, matching initExamineBaseInfo,
        // which reads only the list that fits the template type.
        if (isApplyTemp) {
            this.getView().setVisible(false, "ebtemplates");
            this.getView().setVisible(true, "applytemplates");
        } else {
            this.getView().setVisible(true, "ebtemplates");
            this.getView().setVisible(false, "applytemplates");
        }
    }

    /**
     * 展示考核基础信息
     *
     * @param examineBaseInfo 考核基础信息
     */
    private void showExamineBaseInfo(ExamineBaseInfo examineBaseInfo) {
        //编码
        if (examineBaseInfo.getNumber() != null) {
            this.getModel().setValue("number", examineBaseInfo.getNumber());
        }
        //名称
        if (examineBaseInfo.getName() != null) {
            this.getModel().setValue("name", examineBaseInfo.getName());
        }
        //考核公式校验
        if (examineBaseInfo.getCheckInfluence() != null) {
            this.getModel().setValue("checkinfluence", examineBaseInfo.getCheckInfluence());
        }

        // The value is also kept in the page cache as the last confirmed main dimension;
        // confirmCallBack restores it when the user answers No.
        if (examineBaseInfo.getMainDimension() != null) {
            this.getModel().setValue("maindimension", examineBaseInfo.getMainDimension());
            this.getPageCache().put("maindimension", examineBaseInfo.getMainDimension());
        }
        //预算模板
        if (examineBaseInfo.getEbtemplates() != null && !"true".equals(examineBaseInfo.getTemplateType())) {
            this.getModel().setValue("ebtemplates", examineBaseInfo.getEbtemplates());
        }
        //申报模板
        if (examineBaseInfo.getApplyTemplates() != null && "true".equals(examineBaseInfo.getTemplateType())) {
            this.getModel().setValue("applytemplates", examineBaseInfo.getApplyTemplates());
        }
        //说明
        if (examineBaseInfo.getExplain() != null) {
            this.getModel().setValue("explain", examineBaseInfo.getExplain());
        }
        //状态
        if (examineBaseInfo.getStatus() != null) {
            this.getModel().setValue("status", examineBaseInfo.getStatus());
        }
        //是否选择申报模板
        if (examineBaseInfo.getTemplateType() != null) {
            this.getModel().setValue("templatetype", examineBaseInfo.getTemplateType());
        }

    }


    /**
     * F7初始化搜索过滤
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        //列表过滤条件
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        //主模型
        Long modelId = getModelId();
        // Every template lookup is limited to the current model, whichever field opened it.
        qs.add(new QFilter("model", "=", modelId));

        switch (f7Key) {
            case "ebtemplates":
                // The budget template list also gets the model id as a parameter and an extra id
                // filter; apply templates keep only the model filter.
                event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
                //给模板加过滤(业务模型-数据集关联关系控制)
                addTemplateFilter(qs);
                break;
            case "applytemplates":
            default:
                break;
        }
    }

    /**
     * Lazily caches the model id under "KEY_MODEL_ID". The first call deserializes the custom
     * parameter, so that parameter must be present. Later calls parse the cached text, for example
     * "123" gives 123L.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        String modelIdString = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            modelId = examineBaseInfo.getModelId();
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            return modelId;
        }
        return Long.parseLong(modelIdString);
    }


    /**
     * Same caching pattern as getModelId, under the "businessmodel" page cache key, for the
     * business model id.
     */
    private Long getBizModelId() {
        String bizModel = getPageCache().get("businessmodel");
        if (StringUtils.isEmpty(bizModel)) {
            String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            Long bizModelId = examineBaseInfo.getBizModelId();
            getPageCache().put("businessmodel", String.valueOf(bizModelId));
            return bizModelId;
        }
        return Long.parseLong(bizModel);
    }

    /**
     * F7添加模板过滤
     *
     * @param qs 搜索参数集合
     */
    private void addTemplateFilter(List<QFilter> qs) {
        //查询业务模型下数据集关联的模板id
        StringBuilder tempSql = new StringBuilder();
        Long bizModelId = getBizModelId();
        // Collects the ids of templates whose dataset belongs to the business model. The left join
        // also yields rows for datasets that have no template.
        tempSql.append("select t2.fid ").append("from t_eb_dataset t1 ").append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ").append("where t1.fbizmodelid=").append(bizModelId);
        Set<Long> ids = new HashSet<>(16);
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        // The lookup then shows only templates found by the query above, on top of the model
        // filter.
        qs.add(new QFilter("id", "in", ids));
    }

    /**
     * 制作维度下拉（ComboEditor）
     */
    private void initDimList(Long maindimensionidLong, ExamineBaseInfo examineBaseInfo) {
        // Dimensions come from the model cache for the model id, restricted to the business model
        // carried by the info.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineBaseInfo.getModelId());
        List<ComboItem> comboItemList = new ArrayList<>(16);
        //获取业务模型下的维度列表
        Long bizModelId = examineBaseInfo.getBizModelId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            // Budget period, currency and internal company are never offered as the main
            // dimension.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            // The item value joins id and number, for example id 100 with number "Entity" gives
            // "100-Entity". This string is what gets stored as the main dimension.
            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
            if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                maindimensionComboItem = comboItem;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                accountComboItem = comboItem;
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("maindimension");
        comboEdit.setComboItems(comboItemList);
        // Preselection order: the item matching the given id, then Account, then the first item.
        // Nothing is set when no dimension is left after filtering.
        if (maindimensionComboItem != null) {
            this.getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else if (accountComboItem != null) {
            this.getModel().setValue("maindimension", accountComboItem.getValue());
        } else if (comboItemList.size() > 0) {
            this.getModel().setValue("maindimension", comboItemList.get(0).getValue());
        }
    }


    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                // The info is rebuilt from the current model values. Validation checks the name,
                // then the main dimension, then the template list for the chosen type, and stops
                // at the first failure.
                ExamineBaseInfo examineBaseInfo = this.initExamineBaseInfo();

                if (StringUtils.isBlank(examineBaseInfo.getName())) {
                    this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。"
                            , "ExamineBaseInfoPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                //主维度必填
                if (StringUtils.isBlank(examineBaseInfo.getMainDimension())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。"
                            , "FixTemplatePreview_0", "epm-eb-formplugin"));
                    return;
                }
                //是否套用申报模板
                Boolean isApplyTemp = (Boolean) this.getModel().getValue("templatetype");
                //绑定预算模板 未绑定直接保存提示
                if (isApplyTemp) {
                    // Only the list matching the template type is checked; the hidden list may be
                    // empty.
                    if (examineBaseInfo.getApplyTemplates() == null || examineBaseInfo.getApplyTemplates().isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择绑定申报模板。"
                                , "ExamineBaseInfoPlugin_2", "epm-eb-formplugin"));
                        return;
                    }
                } else {
                    if (examineBaseInfo.getEbtemplates() == null || examineBaseInfo.getEbtemplates().isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择绑定预算模板。"
                                , "ExamineBaseInfoPlugin_1", "epm-eb-formplugin"));
                        return;
                    }
                }
                // The parent receives the byte-serialized object, the same format it passed in,
                // and the form then closes.
                this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(examineBaseInfo));
                this.getView().close();
                break;

            default:
                break;
        }
    }

    /**
     * 获取考核公式和考核基础信息
     */
    private ExamineBaseInfo initExamineBaseInfo() {
        //获取考核公式和考核基础信息
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        if (StringUtils.isBlank(examineBaseInfoString)) {
            // An empty object has a null name, so click stops at the name check.
            return new ExamineBaseInfo();
        }
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        // 补充参数
        Long modelId = examineBaseInfo.getModelId();
        // Each model read below calls toString, so number, name, main dimension, check influence,
        // template type, status and explain must all hold values when OK is pressed.
        examineBaseInfo.setModelId(modelId);
        // 补充参数 业务模型id
        Long bizModelId = examineBaseInfo.getBizModelId();
        examineBaseInfo.setBizModelId(bizModelId);
        // 编码
        examineBaseInfo.setNumber(this.getModel().getValue("number").toString());
        // 名称
        String name = this.getModel().getValue("name").toString();
        examineBaseInfo.setName(name);
        // 主维度
        String mainDimension = this.getModel().getValue("maindimension").toString();
        examineBaseInfo.setMainDimension(mainDimension);
        // 考核公式校验
        examineBaseInfo.setCheckInfluence(this.getModel().getValue("checkinfluence").toString());
        //是否套用申报模板
        examineBaseInfo.setTemplateType(this.getModel().getValue("templatetype").toString());
        // Only the visible template list is copied in; the other list keeps whatever the
        // deserialized object already carried.
        if ("true".equals(examineBaseInfo.getTemplateType())) {
            MulBasedataDynamicObjectCollection applyTemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("applytemplates");
            examineBaseInfo.setApplyTemplates(applyTemplates);
        } else {
            MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
            examineBaseInfo.setEbtemplates(ebtemplates);
        }
        // 状态
        examineBaseInfo.setStatus(this.getModel().getValue("status").toString());
        // 说明
        examineBaseInfo.setExplain(this.getModel().getValue("explain").toString());
        return examineBaseInfo;
    }

    /**
     * 调用自定义控件
     */
    public void invokeCustom(String color, Boolean isViewStatus) {
        //容差颜色
        String htmlString = LambdaUtils.get(() -> {
            // Elements are listed parent first, and the child points to its parent, which lets
            // ElementUtils nest the picker inside the div.
            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                // The picker is bound to prefabricatedValueString of the model pojo, which is
                // where saveModelPojo later reads the chosen color.
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);
                //设置style
                StylePojo stylePojo = new StylePojo();
                // In view mode the picker is dimmed and stops receiving pointer events, so the
                // color can be seen but not changed.
                if (isViewStatus) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);

                //设置依赖关系
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            return ElementUtils.getString(elementPojoList, false);
        });

        //颜色
        CommonComponentModelPojo colorCommonComponentModelPojo = new CommonComponentModelPojo();
        colorCommonComponentModelPojo.setInsideHtmlString(htmlString);
        colorCommonComponentModelPojo.setPrefabricatedValueString(color);//给予颜色
        StylePojo colorRootStylePojo = new StylePojo();
        colorCommonComponentModelPojo.setRootStylePojo(colorRootStylePojo);
        // Sends the HTML and the starting color to the custom control and names "saveModelPojo" as
        // the event the control sends back.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap_color"), "updateModelPojo", JsonUtils.getWithoutNullJsonString(colorCommonComponentModelPojo), "saveModelPojo");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        // Only the first entry of the change set is used as the new value.
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (propKey) {
            /*
             * 处理异常处理逻辑的容差值类型
             */
            case "failoverway":
                // The old tolerance is cleared before the range changes, so a value valid for one
                // way is not carried into the other's range.
                this.getModel().setValue("failoverval", null);
                this.updateFailoverVal(newVal);
                break;
            case "maindimension":
                // A new record has no saved formula yet, so the dimension can change without a
                // prompt.
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    return;
                }
                if (notChange) {
                    notChange = false;
                    return;
                }
                // The answer is handled in confirmCallBack under the callback id "changeDimenson".
                this.getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式及维度范围，是否继续？", "EbExamineEditPlugin_32", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeDimenson", this));
                break;
            case "templatetype":
                // 申报模板
                Boolean isApplyTemp = (Boolean) this.getModel().getValue("templatetype");
                if (isApplyTemp) {
                    this.getView().setVisible(false, "ebtemplates");
                    this.getView().setVisible(true, "applytemplates");
                } else {
                    this.getView().setVisible(true, "ebtemplates");
                    this.getView().setVisible(false, "applytemplates");
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        switch (actionName) {
            // Sent by the color picker control; the chosen color is stored in remarkcolor.
            case "saveModelPojo":
                String eventArgsString = e.getEventArgs();
                JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
                //颜色
                CommonComponentModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("commonComponentModelPojo"), CommonComponentModelPojo.class);
                this.getModel().setValue("remarkcolor", modelPojo.getPrefabricatedValueString());
                break;
            // A custom event, separate from the btnok button handled in click. It stores the
            // color, then returns failoverval, failoverway and remarkcolor as a Base64-serialized
            // map and closes the form.
            case "btnok":
                String eventArgsString01 = e.getEventArgs();
                JsonNode jsonNode01 = JsonUtils.readTree(eventArgsString01);
                //颜色
                CommonComponentModelPojo modelPojo01 = JsonUtils.readValue(jsonNode01.get("commonComponentModelPojo"), CommonComponentModelPojo.class);
                this.getModel().setValue("remarkcolor", modelPojo01.getPrefabricatedValueString());
                //容差类型
                Map<String, Object> backData = new HashMap<>(16);
                BigDecimal failoverval = (BigDecimal) this.getModel().getValue("failoverval");
                String failoverway = (String) this.getModel().getValue("failoverway");
                String remarkcolor = (String) this.getModel().getValue("remarkcolor");

                backData.put("failoverval", failoverval);
                backData.put("failoverway", failoverway);
                backData.put("remarkcolor", remarkcolor);
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调
     *
     * @param evt closed event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "changeDimenson":
                int value = evt.getResult().getValue();
                // On No, the cached main dimension is written back. notChange is set only when the
                // value actually differs, so the flag is armed only when a changing write follows.
                // The page cache must already hold a main dimension here.
                if (value == MessageBoxResult.No.getValue()) {
                    String cacheMaindimension = getPageCache().get("maindimension");
                    String maindimension = (String) getModel().getValue("maindimension");
                    if (!cacheMaindimension.equals(maindimension)) {
                        notChange = true;
                        getModel().setValue("maindimension", cacheMaindimension);
                    }
                    return;
                } else {
                    // On Yes, the new dimension becomes the confirmed value that a later No will
                    // restore.
                    String maindimension = (String) getModel().getValue("maindimension");
                    this.getPageCache().put("maindimension", maindimension);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 更新异常处理方式时，动态的改变容差值的输入范围
     * A: 固定值
     * 其他: 百分比
     *
     * @param newVal
     */
    private void updateFailoverVal(Object newVal) {
        // A fresh field definition is built and pushed to the client, replacing the control
        // metadata of failoverval at runtime.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("容差值",
                "EbExamineEditPlugin_0", "epm-eb-formplugin")));
        DecimalField field = new DecimalField();
        field.setKey("failoverval");
        fieldAp.setField(field);

        field.setMustInput(true);
        field.setScale(10);
        field.setZeroShow(true);
        /*
         * 固定值
         */
        if ("A".equals(newVal)) {
            // "A" allows 0 to 9999999. Any other way, including null, falls to the else branch and
            // allows 0 to 1, a fraction where 0.05 means 5%.
            field.setDataScope("[0,9999999]");
        }
        /*
         * 百分比
         */
        else {
            field.setDataScope("[0,1]");
        }

        // Scale 10, required input and zero display apply to both ranges.
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }
}
