/*
 * Drives a step-by-step wizard form for editing an analysis report function. A guide panel lists
 * the steps of the selected function type, and each step opens as a child form inside a container.
 * The whole function's step data is kept as a serialized string in the "allstepdata_tag" field.
 * The step being edited (step enum, child page id, view-only flag) is kept Base64-serialized in
 * the page cache. Next, back and guide clicks first pull the current child page's data into the
 * function, write it back to the field, and then open the target step; saving re-checks every
 * stored step.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.guide.GuideData;
import kd.epm.eb.common.guide.GuideItem;
import kd.epm.eb.common.guide.GuideItemClickEvent;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.guides.GuidesItemPluginHandler;

public class AnalyseReportFunctionPlugin extends AbstractBasePlugin implements GuidesItemPluginHandler {

    private static final String wizardapKey = "wizardap";
    /**
     * Field key that holds the function type's full name; changing it resets the guide to the
     * type's first step through propertyChanged.
     */
    private static final String functionTypeKey = "type";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route their clicks to itemClick, which handles the "close", "nextstep" and
        // "prestep" keys.
        this.addItemClickListeners("toolbarap", "toolbarap1");
        // Registers this plugin as the guide item click handler so that onGuideItemClick receives
        // step clicks.
        this.addGItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFunctionInfo();
    }

    /**
     * When the form is opened with a "copyId" parameter, this fills the new record from the source
     * function, including its serialized step data. It runs first in initFunctionInfo, so
     * allstepdata_tag is already filled; that sends the copy down the restore branch rather than
     * the blank first-step branch.
     */
    private void init4Copy() {
        Long copyId = (Long) getCustomFormParam("copyId");
        if (isEmpty(copyId)) {
            return;
        }
        DynamicObject sourceObj = QueryServiceHelper.queryOne(VariableTypeEnum.Function.getMetadata(),
                "number,name,type,model,bizmodel,allstepdata_tag", new QFilter[]{new QFilter("id", "=", copyId)});
        // A missing source record leaves the form as a plain new record.
        if (sourceObj == null) {
            return;
        }
        getModel().setValue("model", sourceObj.get("model"));
        getModel().setValue("bizmodel", sourceObj.get("bizmodel"));
        getModel().setValue("type", sourceObj.get("type"));
        getModel().setValue("allstepdata_tag", sourceObj.get("allstepdata_tag"));

        // The copy suffix is computed among functions of the same model and business model as the
        // source.
        QFilter qBizModel = new QFilter("bizmodel", "=", sourceObj.getLong("bizmodel"));
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(sourceObj.getString("number"), VariableTypeEnum.Function.getMetadata(),
                sourceObj.getLong("model"), qBizModel);
        String newNumber = sourceObj.getString("number") + indexStr;
        // The number is capped at 40 characters: a 38-character number plus a 3-character suffix
        // gives 41 and keeps only the first 40, so the end of the suffix is dropped. The name is
        // capped the same way at 80.
        if (newNumber.length() > 40) {
            newNumber = newNumber.substring(0, 40);
        }
        String newName = sourceObj.getString("name") + indexStr;
        if (newName.length() > 80) {
            newName = newName.substring(0, 80);
        }
        getModel().setValue("number", newNumber);
        getModel().setValue("name", newName);

        getModel().updateCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (functionTypeKey.equals(name)) {
            dealFunctionTypeChange();
        }
    }

    /**
     * A type that resolves to no enum leaves the specification and the guide unchanged.
     */
    private void dealFunctionTypeChange() {
        String functionType = (String) getModel().getValue(functionTypeKey);
        FunctionEnum functionEnum = FunctionEnum.getFunctionEnumByFullName(functionType);
        if (functionEnum != null) {
            getModel().setValue("specification", functionEnum.getSpecification());
            updateStepGuides(functionEnum, functionEnum.getSteps()[0]);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initFunctionInfo();
    }

    /**
     * Shared by new and loaded records. A new record with no stored step data starts at the first
     * step and takes model and business model from the form parameters. Anything else, including a
     * copy, opens at the last step with the stored data parsed into the function. The data is then
     * written back, the guide is built, reference dimensions are checked, and the dirty flag is
     * cleared.
     */
    private void initFunctionInfo() {
        init4Copy();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FunctionEnum functionType = getCurrentFunctionType();
        Function function = Function.getInstance(functionType);
        String stepDataStr = (String) getValue("allstepdata_tag", null);

        FunctionStepEnum stepEnum;
        if (status == OperationStatus.ADDNEW && isEmpty(stepDataStr)) {
            stepEnum = functionType.getSteps()[0];
            Long modelId = (Long) getCustomFormParam("model");
            Long busModelId = (Long) getCustomFormParam("bizmodel");
            getModel().setValue("bizmodel", busModelId);
            getModel().setValue("model", modelId);
            function.setModelId(modelId);
            function.setBusModelId(busModelId);
        } else {
            // Example: a type with three steps reopens at steps[2]; the guide's edit index then
            // equals the item count, so checkBeforeSave lets the record be saved without walking
            // the steps again.
            stepEnum = functionType.getSteps()[functionType.getSteps().length - 1];
            function.setStepData(stepDataStr);
        }
        getModel().setValue("specification", functionType.getSpecification());
        // Passing a non-null function writes its step data string back into the field.
        getOrCacheFunctionData(function);
        updateStepGuides(functionType, stepEnum);
        checkRefDimComb(function);
        // Clears the dirty flag so that the values set during initialization are not treated as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Only order functions with member ranges are checked. Each range whose dimension number is
     * not among the dimensions of the business model's function dimension group is collected. The
     * dimension's name is used if the model cache knows the dimension; otherwise the raw number is
     * used. All collected entries are reported in a single warning.
     */
    private void checkRefDimComb(Function function) {
        if (function instanceof OrderFunction) {
            OrderFunction orderFunction = (OrderFunction) function;
            MemberFilter memberFilter = orderFunction.getMemberFilter();
            if (memberFilter != null) {
                List<MemberRange> memberRanges = memberFilter.getMemberRanges();
                if (notEmpty(memberRanges)) {
                    IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
                    Set<String> refDimNums = AnalyseRptFuncUtil.getDimNumsOnFuncDimGroup(getBusModelId());
                    Set<String> notExistDim = new HashSet<>(16);
                    for (MemberRange memberRange : memberRanges) {
                        // Dimensions present in the function dimension group are valid, so they
                        // are skipped.
                        if (refDimNums.contains(memberRange.getDimNum())) {
                            continue;
                        }
                        Dimension dimension = iModelCacheHelper.getDimension(memberRange.getDimNum());
                        if (dimension == null) {
                            notExistDim.add(memberRange.getDimNum());
                            continue;
                        }
                        notExistDim.add(dimension.getName());
                    }
                    if (notEmpty(notExistDim)) {
                        getView().showTipNotification(ResManager.loadResFormat("业务模型下不存在%1维度类型为函数的指标导致当前函数失效，请配置指标或删除此函数。", "AnalyseReportFunctionPlugin_7",
                                "epm-eb-formplugin", notExistDim));
                    }
                }
            }
        }
    }

    /**
     * Opens the step's form in the "stepcontainer" container under the page id already chosen in
     * selectStep. getStepPagePlugin later finds that child view by the same id. The "isView"
     * parameter is passed, as the string "true", only for read-only steps.
     */
    private void openStepForm(StepPageInfo stepPageInfo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(stepPageInfo.stepEnum.getFormKey());
        formShowParameter.setCaption(stepPageInfo.stepEnum.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("stepcontainer");
        formShowParameter.setPageId(stepPageInfo.pageId);
        if (stepPageInfo.isView) {
            formShowParameter.setCustomParam("isView", "true");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Does one of two jobs depending on the argument. With null, it builds a fresh Function for
     * the current type from the field's step data string plus the form's model, business model and
     * number. With a function, it writes that function's step data string straight into the data
     * entity rather than through setValue, and returns the argument unchanged.
     */
    public Function getOrCacheFunctionData(Function functionData) {
        if (functionData == null) {
            FunctionEnum currentFunctionType = getCurrentFunctionType();
            functionData = Function.getInstance(currentFunctionType);
            String functionDataStr = (String) getValue("allstepdata_tag", null);
            if (notEmpty(functionDataStr)) {
                functionData.setStepData(functionDataStr);
            }
            functionData.setModelId(getModelId());
            functionData.setBusModelId(getBusModelId());
            functionData.setNumber((String) getValue("number", null));
        } else {
            getModel().getDataEntity(false).set("allstepdata_tag", functionData.getStepDataStr());
        }
        return functionData;
    }

    /**
     * Works the same way as getOrCacheFunctionData: null reads the cached step from the page cache
     * key "SettingStepInfo", and a non-null value stores it there. This is why StepPageInfo must
     * be Serializable.
     */
    private StepPageInfo getOrCacheSettingStep(StepPageInfo stepPageInfo) {
        if (stepPageInfo == null) {
            String key = "SettingStepInfo";
            String cacheStr = getPageCache().get(key);
            stepPageInfo = (StepPageInfo) SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
            String key = "SettingStepInfo";
            getPageCache().put(key, SerializationUtils.serializeToBase64(stepPageInfo));
        }
        return stepPageInfo;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("close".equals(itemKey)) {
            this.getView().close();
        } else if ("nextstep".equals(itemKey)) {
            dealNextStep();
        } else if ("prestep".equals(itemKey)) {
            // Going back discards the current step's settings, so it first asks for confirmation;
            // the actual work runs in confirmCallBack under the id "preStep".
            this.getView().showConfirm(ResManager.loadKDString("返回上一步会删除当前步骤的设置，是否继续？",
                    "AnalyseReportFunctionPlugin_1", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("preStep", this));
        }
    }

    /**
     * 确认框回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the "preStep" confirmation answered with Yes goes back a step; any other result
        // leaves the wizard where it is.
        if ("preStep".equals(callBackId) && result == MessageBoxResult.Yes) {
            dealPreStep();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        dealGuideItemClick(evt);
    }


    /**
     * A guide item after the edit step is ignored, so the guide cannot jump forward. Clicking the
     * step already shown does nothing. Any other item at or before the edit step opens read-only,
     * except the edit step itself, which reopens editable. For example, while viewing an earlier
     * step, clicking the edit step's item returns to editing it.
     */
    @Override
    public void onGuideItemClick(GuideItemClickEvent clickEvent) {
        int itemIndex = clickEvent.getItemIndex();
        int editIndex = clickEvent.getEditIndex();
        String itemKey = clickEvent.getItemKey();
        if (itemIndex > editIndex) {
            return;
        } else {
            StepPageInfo settingStep = getOrCacheSettingStep(null);
            if (settingStep.stepEnum.name().equals(itemKey)) {
                return;
            }
            dealViewStep(settingStep, itemKey, itemIndex != editIndex);
        }
    }

    /**
     * Saves the shown page's data into the function without validating it before switching, so
     * input in the edited step survives browsing earlier steps.
     */
    private void dealViewStep(StepPageInfo settingStep, String targetStep, boolean isView) {
        Function functionData = getOrCacheFunctionData(null);
        FunctionStepData functionStepData = selectCurrentStepData(settingStep);
        functionData.setStepData(functionStepData);
        getOrCacheFunctionData(functionData);
        FunctionStepEnum stepEnum = FunctionStepEnum.valueOf(targetStep);
        selectStep(stepEnum, isView);
    }

    /**
     * Deletes the stored data of the current step, then opens the previous step editable. At index
     * 0 nothing opens, but selectStep already disables "prestep" on the first step.
     */
    private void dealPreStep() {
        Function functionData = getOrCacheFunctionData(null);
        StepPageInfo settingStep = getOrCacheSettingStep(null);
        functionData.removeStepData(settingStep.stepEnum.name());
        getOrCacheFunctionData(functionData);
        int preStepIndex = settingStep.stepEnum.getStepIndex() - 1;
        FunctionEnum currentFunctionType = functionData.getFunctionType();
        if (preStepIndex >= 0) {
            FunctionStepEnum targetStep = currentFunctionType.getSteps()[preStepIndex];
            selectStep(targetStep, false);
        }
    }

    /**
     * Validates only the current step. On an error it shows the message and stays on the page.
     * Otherwise it stores the data and opens the next step.
     */
    private void dealNextStep() {
        StepPageInfo settingStep = getOrCacheSettingStep(null);
        Function functionData = getOrCacheFunctionData(null);
        FunctionStepData functionStepData = selectCurrentStepData(settingStep);
        CheckResult checkResult = new CheckResult();
        functionStepData.check(checkResult);
        if (checkResult.hasError()) {
            this.getView().showTipNotification(checkResult.getErrorInfo());
            return;
        }
        functionData.setStepData(functionStepData);
        getOrCacheFunctionData(functionData);
        int stepIndex = settingStep.stepEnum.getStepIndex();
        FunctionEnum currentFunctionType = getCurrentFunctionType();
        // Example: with three steps, index 1 opens steps[2]; at index 2 the test 3 > 3 fails, so
        // nothing opens.
        if (currentFunctionType.getSteps().length > stepIndex + 1) {
            FunctionStepEnum targetStep = currentFunctionType.getSteps()[stepIndex + 1];
            selectStep(targetStep, false);
        }
    }

    /**
     * Throws when the child page is gone, has no step plugin, or returns no data; this aborts the
     * next, view or save action that called it.
     */
    private FunctionStepData selectCurrentStepData(StepPageInfo stepPageInfo) {
        AbstractStepPlugin stepPagePlugin = getStepPagePlugin(stepPageInfo);
        FunctionStepData stepData = null;
        if (stepPagePlugin != null) {
            stepData = stepPagePlugin.selectStepData();
        }
        if (stepData == null) {
            throw new KDBizException("step page error");
        }
        return stepData;
    }

    /**
     * Finds the child view by its page id and takes the first plugin that is an
     * AbstractStepPlugin; it returns null if the child view is gone or has no such plugin.
     */
    private AbstractStepPlugin getStepPagePlugin(StepPageInfo settingStep) {
        String stepPageId = settingStep.pageId;
        IFormView stepView = this.getView().getView(stepPageId);
        AbstractStepPlugin stepPlugin = null;
        if (stepView != null) {
            FormViewPluginProxy curproxy = (FormViewPluginProxy) stepView.getService(FormViewPluginProxy.class);
            for (Object plugin : curproxy.getPlugIns()) {
                if (plugin instanceof AbstractStepPlugin) {
                    stepPlugin = (AbstractStepPlugin) plugin;
                    break;
                }
            }
        }
        return stepPlugin;
    }

    /**
     * Creates one guide item per step, keyed by the enum name. The edit index is the 1-based
     * position of nowStep: for the second of three steps it is 2. The guide is cached, and nowStep
     * is then opened editable.
     */
    private void updateStepGuides(FunctionEnum functionEnum, FunctionStepEnum nowStep) {
        GuideData guideData = new GuideData();
        List<GuideItem> stepsOptions = new ArrayList<>(16);
        if (functionEnum != null) {
            FunctionStepEnum[] functionSteps = functionEnum.getSteps();
            int seq = 1;
            for (FunctionStepEnum stepEnum : functionSteps) {
                GuideItem guideItem = new GuideItem();
                guideItem.setKey(stepEnum.name());
                guideItem.setTitle(stepEnum.getName());
                stepsOptions.add(guideItem);
                if (stepEnum == nowStep) {
                    guideData.setEditIndex(seq);
                }
                seq++;
            }
            guideData.setItemList(stepsOptions);
        }
        getOrCacheGuideData(guideData);
        selectStep(nowStep, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the Save operation is checked; a non-empty message cancels it and is shown to the
        // user.
        if (source instanceof Save) {
            String result = checkBeforeSave();
            if (notEmpty(result)) {
                args.setCancel(true);
                this.getView().showTipNotification(result);
            }
        }
    }

    /**
     * Saving requires the edit step to be the last one; the 1-based edit index must equal the item
     * count. It then checks the number rule, the number's uniqueness within the same model and
     * business model, and a non-empty localized name. Finally it pulls the current page's data and
     * validates every stored step. An empty result means the save may go ahead.
     */
    private String checkBeforeSave() {
        GuideData guideData = getOrCacheGuideData(null);
        String errorInfo;
        if (guideData.getEditIndex() == guideData.getItemList().size()) {
            String number = (String) getValue("number", null);
            errorInfo = NumberCheckUtils.checkNumberRule(number);
            if (notEmpty(errorInfo)) {
                return errorInfo;
            }
            Long id = (Long) getValue("id", null);
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", getModelId());
            qb.add("bizmodel", "=", getBusModelId());
            qb.add("number", "=", number);
            // Passing the record's own id keeps a re-saved record from clashing with its own
            // number.
            if (NumberCheckUtils.checkNumberExist(VariableTypeEnum.Function.getMetadata(), qb.toArray(), id)) {
                return ResManager.loadKDString("当前体系和业务模型存在相同的编码。", "AnalyseReportFunctionPlugin_5",
                        "epm-eb-formplugin", new Object[]{});
            }

            OrmLocaleValue name = (OrmLocaleValue) getValue("name", null);
            if (isEmpty(name) || isEmpty(name.getLocaleValue())) {
                return ResManager.loadKDString("名称不能为空", "AnalyseReportFunctionPlugin_4",
                        "epm-eb-formplugin", new Object[]{});
            }
            Function functionData = getOrCacheFunctionData(null);
            StepPageInfo settingStep = getOrCacheSettingStep(null);
            FunctionStepData functionStepData = selectCurrentStepData(settingStep);
            functionData.setStepData(functionStepData);
            CheckResult checkResult = new CheckResult();
            // All steps share one CheckResult, and the loop stops at the first failing step, so
            // only that step's messages are shown.
            for (Map.Entry<String, FunctionStepData> entry : functionData.getStepDataContainer().getStepData().entrySet()) {
                entry.getValue().check(checkResult);
                if (checkResult.hasError()) {
                    if (!settingStep.stepEnum.name().equals(entry.getKey())) {
                        // The step number is 1-based for the user: a failure in the step with
                        // index 0 is reported as step 1. The current step's errors are shown
                        // without this prefix.
                        errorInfo = ResManager.loadResFormat("步骤%1中：\n%2", "AnalyseReportFunctionPlugin_6",
                                "epm-eb-formplugin", new Object[]{
                                        entry.getValue().getStepType().getStepIndex() + 1, checkResult.getErrorInfo()});
                    } else {
                        errorInfo = checkResult.getErrorInfo();
                    }
                    break;
                }
            }
            // The record's fields are updated only when every step passed, so a cancelled save
            // leaves "showfields" untouched.
            if (isEmpty(errorInfo)) {
                upVal2Obj4Save(functionData);
            }
            return errorInfo;
        } else {
            errorInfo = ResManager.loadKDString("最后一步未设置，不可保存", "AnalyseReportFunctionPlugin_2",
                    "epm-eb-formplugin", new Object[]{});
        }
        return errorInfo;
    }

    /**
     * Builds "showfields" from the SHOWSETTING step when that step has at least one field layout;
     * otherwise it sets null. It also stores the final step data string through setValue.
     */
    private void upVal2Obj4Save(Function functionData) {
        ShowLayout showLayout = (ShowLayout) functionData.getStepData(FunctionStepEnum.SHOWSETTING);
        String showfields = null;
        if (showLayout != null && showLayout.getFieldLayoutList().size() > 0) {
            showfields = AnalyseRptFuncUtil.buildShowField(showLayout, getIModelCacheHelper());
        }
        getModel().setValue("showfields", showfields);
        this.getModel().setValue("allstepdata_tag", functionData.getStepDataStr());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    public void clientCallBack(ClientCallBackEvent e) {
    }

    /**
     * Each call opens a new child page whose id is the parent page id plus System.nanoTime. The
     * step is cached as the current step before the form opens. "nextstep" is disabled on the last
     * step, "prestep" on the first, and both in view mode. For example, index 0 of three steps
     * enables only "nextstep".
     */
    public void selectStep(FunctionStepEnum stepEnum, boolean isView) {

        StepPageInfo stepPageInfo = new StepPageInfo();
        stepPageInfo.stepEnum = stepEnum;
        stepPageInfo.pageId = this.getView().getPageId() + System.nanoTime();
        stepPageInfo.isView = isView;

        int stepIndex = stepEnum.getStepIndex();
        FunctionEnum currentFunctionType = getCurrentFunctionType();
        boolean hidePreStep = stepIndex == 0;
        boolean hideNextStep = stepIndex == currentFunctionType.getSteps().length - 1;
        getOrCacheSettingStep(stepPageInfo);
        this.getView().setEnable(!hideNextStep && !stepPageInfo.isView, "nextstep");
        this.getView().setEnable(!hidePreStep && !stepPageInfo.isView, "prestep");

        if (isView) {
            setViewItem(stepEnum.name());
        } else {
            setEditItem(stepEnum.name());
        }
        openStepForm(stepPageInfo);
    }

    /**
     * Returns null when the type field is empty or its value matches no function type.
     */
    private FunctionEnum getCurrentFunctionType() {
        String type = (String) getValue(functionTypeKey, null);
        return FunctionEnum.getFunctionEnumByFullName(type);
    }

    @Override
    public Long getModelId() {
        return (Long) getValue("model", "id");
    }

    public Long getBusModelId() {
        return (Long) getValue("bizmodel", "id");
    }

    @Override
    public String getGuidePanelKey() {
        // Container key where the guide steps are rendered.
        return "guildcontainer";
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // When the key matches a guide item control, that control is returned for the key;
        // otherwise the platform's own lookup result is kept.
        Control itemControl = getItemControl(e.getKey());
        if (itemControl != null) {
            e.setControl(itemControl);
        }
    }

    /**
     * Describes the step currently open in the container. The outer class reads its fields
     * directly, and it is stored Base64-serialized in the page cache between requests.
     */
    public static class StepPageInfo implements Serializable {
        private FunctionStepEnum stepEnum;
        private String pageId;
        private boolean isView;

        public FunctionStepEnum getStepEnum() {
            return stepEnum;
        }

        public void setStepEnum(FunctionStepEnum stepEnum) {
            this.stepEnum = stepEnum;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public boolean isView() {
            return isView;
        }

        public void setView(boolean view) {
            isView = view;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends "true" to the parent form on every close, whether or not the record was saved.
        this.getView().returnDataToParent("true");
    }
}
