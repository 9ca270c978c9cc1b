/*
 * Backs the edit form of an RPA scheme record. On bind it fills the process and robot combo lists
 * from RpaService, loads the file and sheet naming rules into the page cache and their labels, and
 * disables the edit panel when the user has neither model permission nor ownership of the record.
 * Field changes cascade: a new process resets the robot, a new business model clears its dependent
 * fields and both grids, and a new integration toggles the naming controls. beforeF7Select narrows
 * each lookup, either with a query filter or by opening a dimension member picker. Naming rules
 * are edited in a modal rule form whose close callback returns a Base64 map, which is checked,
 * shown, and stored under the same key in both the model field and the page cache.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaService;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * RPA方案编辑插件
 */
public class RpaSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(RpaSchemeEditPlugin.class);
    /** 流程 */
    private static final String RPA_PROCESS = "rpaprocess";
    /** 机器人 */
    private static final String RPA_ROBOT = "rparobot";
    /** 文件名称规则 */
    private static final String FILE_NAME = "filename";
    /** sheet页命名规则 */
    private static final String SHEET_NAME = "sheetname";
    /** 文件名称规则样式 */
    private static final String FILE_NAME_CLICK = "filenameclick";
    /** sheet页命名规则样式 */
    private static final String SHEET_NAME_CLICK = "sheetnameclick";
    /** 模板 */
    private static final String ENTRY_TEMPLATE = "entrytemplate";
    /** 组织 */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        getView().getPageCache().put("hasRight", "true");
        // The process and robot fields are hidden, and their lists never loaded, when the parent
        // list shows the "eb_rpa_scheme_inh" bill form. The parent view's show parameter must be a
        // ListShowParameter, or the cast throws ClassCastException.
        boolean fromSchemeInh = "eb_rpa_scheme_inh".equals(((ListShowParameter) this.getView().getParentView().getFormShowParameter()).getBillFormId());
        if(fromSchemeInh){
            getView().setVisible(Boolean.FALSE, RPA_PROCESS, RPA_ROBOT);
        }else{
            // RPA流程
            initRpaProcess();
            // RPA机器人（流程）
            Object rpaProcess = getModel().getValue(RPA_PROCESS);
            // The robot list depends on the stored process value, so it is loaded only when a
            // process is already set, as when a saved scheme is opened.
            if (rpaProcess != null) {
                initRpaRobot(rpaProcess.toString());
            }
        }
        // 文件命名规则、sheet页命名规则
        initFileRuleData();
        // Must follow initFileRuleData, which puts both rules into the page cache under FILE_NAME
        // and SHEET_NAME; this call reads them back by those keys to set the label text.
        setFileNameClickLabel(FILE_NAME, SHEET_NAME);

        //当前用户无模型权限且非数据所有者时，禁用编辑面板
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        Object id = this.getModel().getValue("id");
        // perm is true only when the user's model id set is non-empty and contains this record's
        // model; this needs the "model" value to be set, which afterCreateNewData does for new
        // records.
        Set<Long> permIds = ModelUtil.getModelIds(this.getView(), true);
        boolean perm = CollectionUtils.isNotEmpty(permIds) && permIds.contains(model.getLong("id"));
        boolean own = RpaSchemeDao.getInstance().checkDataBelongToCurrentUser(Collections.singletonList(IDUtils.toLong(id)), getUserId());
        // The panel is disabled only when both checks fail, so ownership alone still allows
        // editing.
        if (!perm && !own) {
            this.getView().setEnable(false, "flexpanelap3");
        }
        //集成类型为zip不展示文件和sheet页命名规则界面
        showByIntegrationType((DynamicObject) this.getModel().getValue("rpaintegration"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the model id as the "model" custom parameter; caching it as a string
        // lets getModelId return it without reading the model field.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // RPA流程改变时，初始化机器人（流程）选项
        if (RPA_PROCESS.equals(key)) {
            // Only the first change row is read, since the process is a single header field.
            final String newVal = (String) e.getChangeSet()[0].getNewValue();
            // The robot is cleared before the new list is loaded, so a robot from the previous
            // process never stays selected.
            getModel().setValue(RPA_ROBOT, null);
            if (StringUtils.isNotEmpty(newVal)) {
                initRpaRobot(newVal);
            }
        }
        // 业务模型改变,清空集成情况、维度、模板、组织
        if ("bizmodel".equals(key)) {
            // Integration, data type, version, period, templates and organizations are all looked
            // up by business model in beforeF7Select, so values picked under the old model are
            // discarded.
            getModel().setValue("rpaintegration", null);
            getModel().setValue("datatype", null);
            getModel().setValue("version", null);
            getModel().setValue("period", null);
            getModel().deleteEntryData(ENTRY_TEMPLATE);
            getModel().deleteEntryData(ENTRY_ENTITY);
        }
        //集成类型为zip不展示文件和sheet页命名规则界面
        if ("rpaintegration".equals(key)) {
            final DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            final DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            showByIntegrationType(newVal);
            // 更换RPA集成，清空table
            if (newVal != null && oldVal != null && !Objects.equals(newVal.getLong("id"), oldVal.getLong("id"))) {
                // Reached only when both the old and the new integration are set and their ids
                // differ; choosing an integration for the first time, or clearing it, keeps the
                // grid rows.
                getModel().deleteEntryData(ENTRY_TEMPLATE);
                getModel().deleteEntryData(ENTRY_ENTITY);
            }
        }
    }

    private void showByIntegrationType(DynamicObject newVal) {
        // A null integration counts as non-zip, so the naming-rule controls stay visible until a
        // zip-type integration is chosen.
        boolean isZip = newVal != null && RpaConstants.ExportType.ZIP.getValue().equals(newVal.getString("type"));
        this.getView().setVisible(!isZip, "labelapfilename", "filenameclick", "labelapsheet",
                "sheetnameclick", "createini","filetype");
    }

    /**
     * 初始化RPA流程组合下拉框
     */
    private void initRpaProcess() {
        // Each item shows procName and carries a combined value built from id and procCode;
        // initRpaRobot splits that value back with getProcessIdAndCode.
        ComboEdit comboEdit = (ComboEdit) getControl(RPA_PROCESS);
        List<ComboItem> data = new ArrayList<>();

        try {
            // 获取RPA流程列表
            List<Map<String, Object>> processList = RpaService.getInstance().getProcessList();
            // If the service throws partway through, data keeps only the items added before the
            // failure.
            processList.forEach(map -> data.add(new ComboItem(
                    new LocaleString(map.get("procName").toString()),
                            RpaService.getInstance().getProcessComboId(map.get("id").toString(), map.get("procCode").toString())
            ))
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showTipNotification(ResManager.loadResFormat("获取RPA流程异常：%1。",
                    "RpaSchemeEditPlugin_5", "epm-eb-formplugin", e.getMessage()));
        }

        // Runs after a failure too, so the combo shows an empty or partial list instead of items
        // from an earlier load.
        comboEdit.setComboItems(data);
    }

    /**
     * 更改RPA流程组合下拉框时，RPA机器人（流程）下拉框选项将进行调整
     *
     * @param procValue 组合下拉框选项值
     */
    private void initRpaRobot(String procValue) {
        // A blank value means no process is selected, and the robot combo is left untouched.
        if (StringUtils.isBlank(procValue)) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit) getControl(RPA_ROBOT);
        List<ComboItem> data = new ArrayList<>();

        try {
            // 用流程组合下拉框返回的值获取该流程的相对ID，才可以用获取机器人列表的接口获取机器人列表
            Pair<String, String> pair = RpaService.getInstance().getProcessIdAndCode(procValue);
            // Only the process id half of the pair is needed to fetch robots; the code half is
            // ignored.
            String procId = pair.getLeft();
            List<Map<String, Object>> robotList = RpaService.getInstance().getRobotList(procId);
            // Each robot shows its agentAlias and stores its id as the combo value.
            robotList.forEach(map -> data.add(new ComboItem(
                    new LocaleString(map.get("agentAlias").toString()),
                    map.get("id").toString()))
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showErrorNotification(ResManager.loadResFormat("获取RPA机器人列表异常。",
                    "RpaSchemeEditPlugin_7", "epm-eb-formplugin", ""));
        }

        comboEdit.setComboItems(data);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged, so closing the form is not treated as leaving unsaved edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All seven lookup fields share this class's beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit bizModel = (BasedataEdit) this.getView().getControl("bizmodel");
        bizModel.addBeforeF7SelectListener(this);
        BasedataEdit dataType = (BasedataEdit) this.getView().getControl("datatype");
        dataType.addBeforeF7SelectListener(this);
        BasedataEdit version = (BasedataEdit) this.getView().getControl("version");
        version.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getView().getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit rpaIntegration = (BasedataEdit) this.getView().getControl("rpaintegration");
        rpaIntegration.addBeforeF7SelectListener(this);
        BasedataEdit template = (BasedataEdit) this.getView().getControl("template");
        template.addBeforeF7SelectListener(this);
        BasedataEdit entity = (BasedataEdit) this.getView().getControl("entity");
        entity.addBeforeF7SelectListener(this);
        // Only the file-name label gets a click listener, so click and closedCallBack handle only
        // FILE_NAME_CLICK.
        this.addClickListeners(FILE_NAME_CLICK);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //F7弹框过滤成员
        long modelId = getModelId();
        // This model filter is applied only to lookups that do not open a member picker:
        // integration, template and the business model itself.
        QFilter qFilter = new QFilter("model", "=", modelId);
        String dimNumber = null;
        // Filled only for the organization lookup; it stays empty for data type, version and
        // period, so those pickers get no extra range.
        Map<Long, Integer> dimMemRangeMap = new HashMap<>(16);
        String key = evt.getProperty().getName();
        // 集成情况
        if ("rpaintegration".equals(key)) {
            // 业务模型是否选择
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
            if(null == bizModel){
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "RpaSchemeEditPlugin_3", "epm-eb-formplugin"));
            }
            // Integrations are limited to enabled ones under the chosen business model.
            qFilter.and("status", "=", RpaConstants.Status.ENABLE.getValue());
            qFilter.and("bizmodel", "=", bizModel.getLong("id"));
        }
        // 模板
        else if ("template".equals(key)) {
            // 集成情况是否选中
            Long integrationId = checkSelectIntegration();
            // 取集成下的模板
            List<Long> templateIds = RpaIntegrationSheetDao.getInstance().getTemplateIds(integrationId);
            if (CollectionUtils.isEmpty(templateIds)) {
                throw new KDBizException(ResManager.loadKDString("可选模板为空，请先进行表格映射。",
                        "RpaSchemeEditPlugin_1", "epm-eb-formplugin"));
            }
            evt.getFormShowParameter().setCustomParam("analysis.modelId", modelId);
            // Templates already used on other grid rows are removed from the choices, while the
            // current row keeps its own template.
            DynamicObjectCollection entryTemplate = this.getModel().getEntryEntity(ENTRY_TEMPLATE);
            List<Long> filter = entryTemplate.stream().map(p ->
                    p.getLong("template.id")).collect(Collectors.toList());
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_TEMPLATE, this.getModel().getEntryCurrentRowIndex(ENTRY_TEMPLATE));
            // The long is boxed, so remove(Object) drops the first matching id rather than
            // treating it as an index. Example: integration templates [1,2,3] with rows holding 1
            // and 2, current row 2: filter [1,2] becomes [1], leaving choices [2,3].
            filter.remove(entryRowEntity.getLong("template.id"));
            templateIds.removeAll(filter);
            qFilter.and("id", "in", templateIds);
        }
        // 组织，多选
        else if("entity".equals(key)){
            // 集成情况是否选中
            Long integrationId = checkSelectIntegration();
            // 取集成下组织信息
            List<Long> entityIds = RpaEntityRefDao.getInstance().getEntityIds(integrationId);
            if (CollectionUtils.isEmpty(entityIds)) {
                throw new KDBizException(ResManager.loadKDString("可选组织为空，请先进行组织成员映射。",
                        "RpaSchemeEditPlugin_2", "epm-eb-formplugin"));
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<Long> filter = entryEntity.stream().map(p ->
                    p.getLong("entity.id")).collect(Collectors.toList());
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
            filter.remove(entryRowEntity.getLong("entity.id"));
            // After organizations on other rows are excluded, an empty set throws the same error
            // as having no mapping at all.
            entityIds.removeAll(filter);
            if (CollectionUtils.isEmpty(entityIds)) {
                throw new KDBizException(ResManager.loadKDString("可选组织为空，请先进行组织成员映射。",
                        "RpaSchemeEditPlugin_2", "epm-eb-formplugin"));
            }
            // Each remaining organization is given RangeEnum.ONLY, and setting dimNumber sends
            // this lookup to the member picker instead of the query filter.
            entityIds.forEach(entityId->dimMemRangeMap.put(entityId, RangeEnum.ONLY.getIndex()));
            dimNumber = SysDimensionEnum.Entity.getNumber();
        }
        // 数据类型
        else if ("datatype".equals(key)) {
            dimNumber = SysDimensionEnum.DataType.getNumber();
        }
        // 版本
        else if ("version".equals(key)) {
            dimNumber = SysDimensionEnum.Version.getNumber();
        }
        // 期间
        else if ("period".equals(key)) {
            dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        }

        // Dimension lookups open a member picker through NewF7Utils: a multiple-select picker for
        // organizations and a single-select one for the rest, each passing the business model id
        // and the range map.
        if(dimNumber != null){
            Object bizModelObj = this.getModel().getValue("bizmodel");
            if(bizModelObj == null){
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "RpaSchemeEditPlugin_3", "epm-eb-formplugin"));
            }
            long bizModelId = ((DynamicObject) bizModelObj).getLong("id");
            MemberF7Parameter f7Param;
            // 组织
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                f7Param = NewF7Utils.multipleF7(modelId,
                        NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            } else {
                f7Param = NewF7Utils.singleF7(modelId,
                        NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            }
            f7Param.setBusModelId(bizModelId);
            f7Param.setEnableView(true);
            f7Param.addSelectRange(dimMemRangeMap);
            NewF7Utils.openF7(evt, f7Param);
        }else{
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(FILE_NAME_CLICK.equals(key)){
            openFileNameRulePage(key);
        }
    }

    /**
     * 打开规则页面
     */
    private void openFileNameRulePage(String key){
        // The key picks which rule is edited: the file-name label maps to FILE_NAME and any other
        // key to SHEET_NAME; the chosen name is also sent to the rule form as "source".
        String nameSource = FILE_NAME_CLICK.equals(key) ? FILE_NAME : SHEET_NAME;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if(SHEET_NAME.equals(key)){
            formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则",
                    "BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin(BgmReportExportFileRulePlugin.class.getName());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The key becomes the callback action id, which closedCallBack compares to route the
        // result.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("source", nameSource);

        // 回显先前的组合
        Map<String , Object> fileNameFormat = getFileNameFormat(nameSource);
        // Any earlier rule is sent back to the form: selectedFiled is Base64-serialized as
        // "selectedFiledStr", while joiner and fixvalue are passed as stored; with no rule, the
        // joiner defaults to CENTER_LINE.
        if(MapUtils.isNotEmpty(fileNameFormat)){
            formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
            formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
            formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));
        }else{
            // 默认-
            formShowParameter.setCustomParam("joiner", JoinerTypeEnum.CENTER_LINE.getIndex());
        }

        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 取消操作之类的返回值可能为null
        if(returnData == null){
            return;
        }
        //文件命名规则
        if (FILE_NAME_CLICK.equals(actionId)) {
            dealNameClosedCallBack(returnData);
        }
    }

    /**
     * 弹框回调处理命名规则信息
     */
    private void dealNameClosedCallBack(Object returnData){
        // The form returns a Base64 string of a map holding selectedFiled, joiner, fixvalue and
        // namesource. checkSelectEntity throws before anything is shown or stored, so a rejected
        // rule changes nothing.
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        // 校验是否选择了组织编码或组织名称
        checkSelectEntity(nameFormatInfo);
        //set前端显示
        setName(nameFormatInfo);
        // namesource in the returned map, not the action id, decides which field and cache key
        // receive the rule. setName has already rewritten the field numbers, so the stored rule
        // carries them in their rewritten form.
        String nameSource = (String)nameFormatInfo.get("namesource");
        cacheFileNameFormat(nameSource, nameFormatInfo);
    }

    /**
     * 校验是否选择了组织编码或组织名称
     */
    private void checkSelectEntity(Map<String, Object> nameFormatInfo) {
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>)nameFormatInfo.get("selectedFiled");
        // The rule must contain an entity.number or entity.name field; for example, a rule made
        // only of the report name is rejected.
        boolean b = selectedFiled.stream().anyMatch(field ->
                "entity.number".equals(field.getFiledNumber())
                        || "entity.name".equals(field.getFiledNumber()));
        if (!b) {
            throw new KDBizException(ResManager.loadKDString("请选择组织编码或组织名称。",
                    "RpaSchemeEditPlugin_6", "epm-eb-formplugin"));
        }
    }

    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo){
        // The same string goes to the model field, which is saved with the record, and to the page
        // cache, which getFileNameFormat reads, so both stay in step.
        String s = SerializationUtils.serializeToBase64(nameFormatInfo);
        this.getModel().setValue(nameSource, s);
        this.getView().getPageCache().put(nameSource, s);
    }

    private Map<String, Object> getFileNameFormat(String nameSource){
        String nameFormatInfo = this.getView().getPageCache().get(nameSource);
        // Returns an empty map when nothing is cached, which openFileNameRulePage treats as "no
        // earlier rule".
        if(nameFormatInfo == null){
            return Collections.emptyMap();
        }
        return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opType = operate.getType();
        //新增保存时校验编码是否重复
        if ("save".equals(opType)) {
            Object id = this.getModel().getValue("id");
            // The duplicate check covers only new records, where id is null or IDUtils.isNull; the
            // number is read with toString, so it must be filled in before saving.
            if((id == null || IDUtils.isNull((Long) id))
                    &&  RpaSchemeDao.getInstance().existsNumber(getModelId(),
                    this.getModel().getValue("number").toString())){

                this.getView().showErrorNotification(ResManager.loadKDString("已存在相同编码方案。",
                        "RpaSchemeEditPlugin_4", "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        //保存后,设置编码不可修改
        if (args.getOperationResult() != null) {
            // The number is locked only after a successful Save; a failed validation leaves it
            // editable.
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (args.getSource() instanceof Save && isSuccess) {
                this.getView().setEnable(false, "number");

            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the cached id first; otherwise it takes it from the model field and caches it,
        // returning 0 when the field is empty too.
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("model");
            if (value == null) return 0L;
            modelId = value.getString("id");
            getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * set文件命名规则展示
     */
    private void setFileNameClickLabel(String...types) {
        // Each type is used as a page-cache key, and setName picks the label from the namesource
        // stored inside the rule.
        for (String type : types) {
            Map<String, Object> nameFormatInfo = getFileNameFormat(type);
            // 显示名称
            setName(nameFormatInfo);
        }
    }

    /**
     * 设置名称
     */
    private void setName(Map<String, Object> nameFormatInfo) {
        // Fixed-value entries show the fixvalue text. For other fields, "org" in the field number
        // becomes "entity", changing the FiledMember objects in place (for example "org.name"
        // becomes "entity.name"); the display name shown is unchanged.
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>)nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixvalue = (String) nameFormatInfo.get("fixvalue");
        String namesource = (String) nameFormatInfo.get("namesource");

        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if("fixvalue".equals(filedMember.getFiledNumber())){
                selectedFiledNames.add(fixvalue);
                continue;
            }

            if(filedMember.getFiledNumber() != null){
                String replace = filedMember.getFiledNumber().replace("org", "entity");
                filedMember.setFiledNumber(replace);
            }

            selectedFiledNames.add(filedMember.getFiledName());
        }
        // The "filename" source maps to the file-name label, and any other source to the
        // sheet-name label.
        Label nameLabel = (Label) this.getView().getControl(namesource.equals(FILE_NAME) ? FILE_NAME_CLICK : SHEET_NAME_CLICK);
        if(selectedFiledNames.size() > 0){
            // Names are joined with the sign for the joiner index; for example, names A and B with
            // "-" give "A-B". With no names, the label text stays as it was.
            nameLabel.setText(StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }
    }

    /**
     * 初始化文件命名规则
     */
    private void initFileRuleData(){
        IDataModel model = this.getModel();
        // Rules are parsed from the stored fields only for a saved record whose file and sheet
        // fields are both non-blank; a new record gets both defaults.
        Long pkId = IDUtils.toLong(model.getDataEntity().getPkValue());
        // 修改状态且字段不为空才可能设置命名规则
        if(IDUtils.isNotEmptyLong(pkId) && StringUtils.isNotBlank(String.valueOf(this.getModel().getValue(FILE_NAME)))
                && StringUtils.isNotBlank(String.valueOf(this.getModel().getValue(SHEET_NAME)))){
            Map<String, Object> rpaFile;
            Map<String, Object> rpaSheet;
            // Any failure to parse replaces both rules with defaults, even if only one of them was
            // unreadable.
            try{
                rpaFile = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(String.valueOf(this.getModel().getValue(FILE_NAME)));
                rpaSheet = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(String.valueOf(this.getModel().getValue(SHEET_NAME)));
                // 字段内容无法解析时，设置默认值
            }catch (Exception e){
                log.error(e.getMessage(), e);
                rpaFile = getDefaultRpaFile();
                rpaSheet = getDefaultRpaSheet();
            }
            // Both branches cache both rules, which also writes them into the model fields, so a
            // new record saves with the default rules.
            cacheFileNameFormat(FILE_NAME, rpaFile);
            cacheFileNameFormat(SHEET_NAME, rpaSheet);
        }else{
            // 默认组织名称规则
            Map<String, Object> rpaFile = getDefaultRpaFile();
            // 默认报表名称
            Map<String, Object> rpaSheet = getDefaultRpaSheet();

            cacheFileNameFormat(FILE_NAME, rpaFile);
            cacheFileNameFormat(SHEET_NAME, rpaSheet);
        }
    }

    /**
     * 默认文件名称
     */
    private Map<String, Object> getDefaultRpaFile(){
        // The default file rule is the organization name alone, joiner "2" and an empty fixed
        // value, so it meets checkSelectEntity's need for an organization field.
        Map<String, Object> rpaFile = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name",
                ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04", "epm-eb-formplugin"), true));
        rpaFile.put("selectedFiled", fileFiled);
        rpaFile.put("joiner", "2");
        rpaFile.put("fixvalue", "");
        rpaFile.put("namesource", FILE_NAME);
        return rpaFile;
    }

    /**
     * 默认sheet名称
     * @return sheet命名规则
     */
    private Map<String, Object> getDefaultRpaSheet(){
        Map<String, Object> rpaSheet = new HashMap<>(4);
        // The default sheet rule is the report name alone, with the same joiner and an empty fixed
        // value.
        List<BgmReportExportFileRulePlugin.FiledMember> sheetField = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("report.name",
                ResManager.loadKDString("报表名称", "BgmReportExportFileRulePlugin_02", "epm-eb-formplugin"), true));
        rpaSheet.put("selectedFiled", sheetField);
        rpaSheet.put("joiner", "2");
        rpaSheet.put("fixvalue", "");
        rpaSheet.put("namesource", SHEET_NAME);
        return rpaSheet;
    }

    /**
     * 检查集成是否已经选择
     */
    private Long checkSelectIntegration(){
        // Template and organization lookups call this first and throw when no integration is
        // chosen; otherwise it returns the integration id used to fetch their choices.
        Object rpaIntegration = this.getModel().getValue("rpaintegration");
        if(rpaIntegration == null){
            throw new KDBizException(ResManager.loadKDString("请选择集成方案。",
                    "RpaSchemeEditPlugin_0", "epm-eb-formplugin"));
        }
        return ((DynamicObject) rpaIntegration).getLong("id");
    }
}
