/*
 * Backs the edit form for a report section, which has a page-dimension entry ("memberentry") and
 * an order entry ("orderentry") for entity, version, data type and budget period. For a new
 * record, the header ids are filled from form parameters and both entries are built, the page rows
 * coming from the template page dimensions passed as a Base64 form parameter. After binding, the
 * form checks that the referenced template or templates still exist, then sets each row's member
 * cell enabled state from its type. Confirm validates the inputs, compares the members that both
 * entries set for the same dimension, and saves. It saves either the current record or, in batch
 * mode (the "BatSetting" form parameter), every listed section with the form's order rows copied
 * in, together with member quote records in one transaction. It then notifies the change, logs it
 * and closes the form.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.SectionEventType;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.AnalyseRptMemberEntrySupport;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 报表切片编辑页面
 */
public class RptSectionPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, AnalyseRptMemberEntrySupport {
    //页面维度信息Entry
    private static final String pageDimEntryKey = "memberentry";
    //当前切片定义中模板下达信息Entry
    private static final String orderDimEntryKey = "orderentry";
    /**
     * Lazily filled cache of the deserialized "pageViewInfo" form parameter; getPageViewFilter
     * fills it on first use and returns the same list afterwards, so the F7 filter and
     * buildDimEntry see the same entries.
     */
    private List<IPageDimensionEntry> pageDimensionEntries;
    /**
     * Cached "BatSetting" form parameter; isBatSetting reads it only while this is null, and any
     * non-empty value means batch mode.
     */
    private String batSettingMark;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Member columns of both entries get custom F7 handling: "member" belongs to the
        // page-dimension entry and "member1" to the order entry, matching the suffix-1 field names
        // the order entry uses elsewhere, such as "memberclasstype1".
        addF7SelectListener(this, new String[]{"member", "member1"});
        addAfterF7SelectListener(this, new String[]{"member", "member1"});
        // Toolbar clicks reach itemClick, where only the "confirm" item is acted on.
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only for a new record; loaded records keep their stored header and entry rows.
        setBaseInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change of the set is used, so its row index decides which row is updated.
        ChangeData changeData = e.getChangeSet()[0];
        if ("dimmembertype1".equals(propName) || "dimmembertype".equals(propName)) {
            // isOrderEntryKey picks the entry from the field name, so the same handlers serve both
            // entries.
            dealDimTypeChange(isOrderEntryKey(propName), (String) changeData.getNewValue(), changeData.getRowIndex());
        } else if ("member1".equals(propName) || "member".equals(propName)) {
            dealMemberChange(isOrderEntryKey(propName), changeData.getNewValue(), changeData.getRowIndex());
        }
    }

    //删除成员时，同时清空对应的视图
    private void dealMemberChange(boolean isOrderEntry, Object newVal, int rowIndex) {
        // A non-empty new member leaves the view as it is; only clearing the member clears the
        // row's view, since the view belongs to the chosen member.
        if (isEmpty(newVal)) {
            getModel().setValue(getDimViewKey(isOrderEntry), null, rowIndex);
        }
    }

    private void dealDimTypeChange(boolean isOrderEntry, String newVal, int rowIndex) {
        // The dimension number is needed because budget period rows follow different rules when
        // their type changes.
        String dimNum = (String) getEntryValue(getDimKey(isOrderEntry), "number", rowIndex);
        dealDimTypeChange(isOrderEntry, false, newVal, dimNum, rowIndex);
    }

    /**
     * Enable rule: a row of parameter type keeps its member cell editable only when its dimension
     * is the budget period, and every other type is editable. Example: switching a Version row to
     * parameter disables and clears its member cell, while switching a BudgetPeriod row to
     * parameter keeps the cell editable, clears it and sets the member class type to the Parameter
     * metadata. Switching the period row back restores the period member tree model. With isInit
     * true only the enable state is applied.
     */
    private void dealDimTypeChange(boolean isOrderEntry, boolean isInit, String newVal, String dimNumber, int rowIndex) {
        boolean isParam = isParamRow(newVal);
        String memberKey = getDimMemberKey(isOrderEntry);
        boolean isPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber);
        if (isParam) {
            //期间类型可以设置为参数
            if (isPeriod) {
                getView().setEnable(true, rowIndex, memberKey);
            } else {
                getView().setEnable(false, rowIndex, memberKey);
            }
        } else {
            getView().setEnable(true, rowIndex, memberKey);
        }
        // The initial status refresh from afterBindData must keep the stored members, so nothing
        // is reset then.
        if (isInit) {
            return;
        }
        //重置成员值,以及期间类型
        getModel().setValue(memberKey, null, rowIndex);
        // Only period rows change their member class type, toggling between the parameter metadata
        // and the period member tree model so that it matches the new row type.
        if (isPeriod) {
            String dimMemberType = isParam ? VariableTypeEnum.Parameter.getMetadata() : SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
            getModel().setValue(getMemberTypeKey(isOrderEntry), dimMemberType, rowIndex);
        }
    }

    //判断当前行是否是参数类型
    private boolean isParamRow(int rowIndex, boolean isOrderEntry) {
        return isParamRow((String) getEntryValue(getEntryKey(isOrderEntry), getDimTypeKey(isOrderEntry), rowIndex));
    }

    //判断当前行是否是参数类型
    private boolean isParamRow(String paramVal) {
        // Compares with the PARAM index of DimMemberTypeEnum; a null type gives false.
        return DimMemberTypeEnum.PARAM.getIndex().equals(paramVal);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs for loaded records, while setBaseInfo runs only for new ones, so the header ids of
        // a loaded record stay as saved.
        getView().setEnable(false, "number", pageDimEntryKey);
    }

    //创建切片默认信息
    private void setBaseInfo() {
        // Each id prefers the form parameter and falls back to the model's current value, as in
        // getTempId, getModelId and getBizModelId.
        getModel().setValue("template", getTempId());
        getModel().setValue("model", getModelId());
        getModel().setValue("bizmodel", getBizModelId());
        getModel().setValue("range", "ALL");//默认为整份
        // Both builders create all rows with batchCreateNewEntryRow first and then write values by
        // row index.
        buildDimEntry();
        buildOrderEntry();
    }

    private void buildOrderEntry() {
        IDataModel dataModel = getModel();
        // The order of the returned list sets the row order, and its size sets the row count of
        // the order entry.
        List<Dimension> dimensionList = getIModelCacheHelper().getDimensionList(new String[]{
                SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.BudgetPeriod.getNumber()
        });
        dataModel.batchCreateNewEntryRow(orderDimEntryKey, dimensionList.size());
        String memberKey = getDimMemberKey(true);
        String dimKey = getDimKey(true);
        for (int index = 0; index < dimensionList.size(); index++) {
            Dimension dimension = dimensionList.get(index);
            dataModel.setValue(dimKey, dimension.getId(), index);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                // The budget period row starts with the parameter member class, and every other
                // row takes its dimension's member model.
                dataModel.setValue("memberclasstype1", VariableTypeEnum.Parameter.getMetadata(), index);
            } else {
                dataModel.setValue("memberclasstype1", dimension.getMemberModel(), index);
            }
            // Every order row starts with its member cell disabled; updateEntryItemStatus can
            // enable it later from the row type.
            getView().setEnable(false, index, memberKey);
        }
    }

    //构建报表切片关联模板的维度信息
    private void buildDimEntry() {
        // The list is empty when the caller passed no "pageViewInfo", and the page-dimension entry
        // then gets no rows.
        List<IPageDimensionEntry> pageDimInfo = getPageViewFilter();
        if (pageDimInfo.isEmpty()) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.batchCreateNewEntryRow(pageDimEntryKey, pageDimInfo.size());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        int rowIndex = 0;
        for (IPageDimensionEntry dimensionEntry : pageDimInfo) {
            // The serialized entries carry dimension numbers, so the id stored in the row is
            // resolved through the model cache.
            dataModel.setValue("dimension", modelCacheHelper.getDimension(dimensionEntry.getDimension().getNumber()).getId(), rowIndex);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
                dataModel.setValue("memberclasstype", VariableTypeEnum.Parameter.getMetadata(), rowIndex);
            } else {
                // Non-period rows take the system member tree model looked up by dimension number.
                dataModel.setValue("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dimensionEntry.getDimension().getNumber()), rowIndex);
            }
            rowIndex++;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only member columns get extra filtering; other F7 fields open unchanged.
        if (!isMemberCol(key)) {
            return;
        }
        boolean isOrderEntry = isOrderEntryKey(key);
        // openF7 hands this callback the filter list and the F7's dimension number, and the
        // filters added here restrict the picker.
        openF7(evt, this, (qFilters, dimNumber) -> {
            //下达信息列不需要过滤
            if (isOrderEntry) {
                // Order-entry rows may pick any member of their dimension.
                return;
            }
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            List<IPageDimensionEntry> pageViewFilter = getPageViewFilter();
            // The page-dimension rows were built from this same list, so the lookup matches the
            // template dimension behind the row being edited.
            IPageDimensionEntry dimensionEntry = pageViewFilter.stream().filter(dim -> dim.getDimension().getNumber().equals(dimNumber)).findFirst().get();
            Set<String> idFilters = new HashSet<>(16);
            Long bizModelId = getBizModelId();
            // Members are expanded within the view that the business model uses for this
            // dimension.
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
            List<IDimensionMember> entryMembers = dimensionEntry.getMembers();
            // When the template sets no members for this dimension, no filter is added and every
            // member is offered.
            if (entryMembers.size() > 0) {
                for (IDimensionMember member : entryMembers) {
                    // A template variable is allowed by its own number rather than expanded into
                    // members.
                    if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                        idFilters.add(member.getNumber());
                        continue;
                    }
                    // Each configured member is expanded by its scope into concrete members, and
                    // all their numbers are allowed; a null result adds nothing.
                    List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getScope());
                    if (members != null) {
                        members.forEach(m -> idFilters.add(m.getNumber()));
                    }
                }
                // Limits the picker to the collected numbers, variables included.
                qFilters.add(new QFilter("number", "in", idFilters));
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The template check comes first: on failure the error is shown, the panel and confirm
        // button are disabled, and the row statuses are not refreshed.
        String errorMes = checkTemplate();
        if (notEmpty(errorMes)) {
            getView().showTipNotification(errorMes);
            getView().setEnable(false, "flexpanelap4", "confirm");
            return;
        }
        // Both entries are refreshed with isInit true, so stored members keep their values and
        // only the enabled state is set.
        updateEntryItemStatus(false);
        updateEntryItemStatus(true);
    }

    //检查模板是否存在
    private String checkTemplate() {
        String errorMes = null;
        // In batch mode the form's own template field is not used; every listed section is
        // queried, and those whose template number is empty are reported by name.
        if (isBatSetting()) {
            List<Long> batSettingIds = getBatSettingIds();
            DynamicObjectCollection settingObj = QueryServiceHelper.query(VariableTypeEnum.RptSection.getMetadata(),
                    "name,template.number as tempNum",
                    new QFilter("id", "in", batSettingIds).toArray());
            List<String> errorNames = new ArrayList<>(16);
            for (DynamicObject obj : settingObj) {
                // A deleted template leaves the joined template number empty, which marks that
                // section as broken.
                if (isEmpty(obj.getString("tempNum"))) {
                    errorNames.add(obj.getString("name"));
                }
            }
            if (errorNames.size() > 0) {
                // All broken section names are placed in one message.
                errorMes = ResManager.loadResFormat("切片%1关联的模板已不存在，请先删除这些切片。", "RptSectionPlugin_1", "epm-eb-formplugin", errorNames);
            }
        } else {
            String tempNumber = (String) getValue("template", "number");
            if (isEmpty(tempNumber)) {
                errorMes = ResManager.loadKDString("模板已不存在，请删除此报表切片。", "RptSectionPlugin_2", "epm-eb-formplugin");
            }
        }
        return errorMes;
    }

    private void updateEntryItemStatus(boolean isOrderEntry) {
        String entryKey = getEntryKey(isOrderEntry);
        DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
        String dimTypeKey = getDimTypeKey(isOrderEntry);
        // The ".number" suffix reads the number of the referenced dimension object from the stored
        // row.
        String dimKey = getDimKey(isOrderEntry) + ".number";
        for (int index = 0; index < entryRows.size(); index++) {
            DynamicObject row = entryRows.get(index);
            String dimType = row.getString(dimTypeKey);
            String dimNumber = row.getString(dimKey);
            dealDimTypeChange(isOrderEntry, true, dimType, dimNumber, index);
        }
    }

    @Override
    public Long getModelId() {
        // The form parameter takes precedence; the model field is the fallback, for example when
        // the caller passed no id.
        Long modelId = (Long) getCustomFormParam("modelId");
        if (modelId == null) {
            modelId = (Long) getValue("model", "id");
        }
        return modelId;
    }

    @Override
    public Long getBizModelId() {
        Long bizModelId = (Long) getCustomFormParam("bizModelId");
        if (bizModelId == null) {
            bizModelId = (Long) getValue("bizmodel", "id");
        }
        return bizModelId;
    }

    private Long getTempId() {
        Long templateId = (Long) getCustomFormParam("templateId");
        if (templateId == null) {
            templateId = (Long) getValue("template", "id");
        }
        return templateId;
    }

    //页面过滤条件
    private List<IPageDimensionEntry> getPageViewFilter() {
        // Deserialized from Base64 only once and then reused from the field.
        if (pageDimensionEntries == null) {
            String paramStr = (String) getCustomFormParam("pageViewInfo");
            if (notEmpty(paramStr)) {
                pageDimensionEntries = (List<IPageDimensionEntry>) SerializationUtils.deSerializeFromBase64(paramStr);
            } else {
                pageDimensionEntries = new ArrayList<>(16);
            }
        }
        return pageDimensionEntries;
    }

    // 获取页面维度与默认视图关系
    private Map<String, Long> getPageViewDimMap() {
        // Unlike getPageViewFilter this is not cached, so every call, including each
        // getDefaultViewId, deserializes the parameter again.
        String paramStr = (String) getCustomFormParam("dimViewMap");
        Map<String, Long> result;
        if (notEmpty(paramStr)) {
            result = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(paramStr);
        } else {
            result = new HashMap<>(16);
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Because && stops early, saveData runs only when checkB4Save reports no errors.
        if ("confirm".equals(itemKey) && checkB4Save()) {
            saveData();
        }
    }

    private boolean checkB4Save() {
        List<String> errorList = new ArrayList<>(16);
        // The header checks (number rule, uniqueness and name) and the page-entry checks apply
        // only to a single section; batch mode checks only the order entry, whose values are the
        // ones copied in selObj2Save.
        if (!isBatSetting()) {
            String number = (String) getValue("number", null);
            String numberError = NumberCheckUtils.checkNumberRule(number);
            if (notEmpty(numberError)) {
                errorList.add(numberError);
            } else {//判断编码是否重复
                // Uniqueness is checked within the same model and business model.
                QFBuilder qb = new QFBuilder("model", "=", getModelId());
                qb.add("bizmodel", "=", getBizModelId());
                qb.and("number", "=", number);
                Long id = getModel().getDataEntity().getLong("id");
                // When editing, the record itself is excluded, so saving with its current number
                // raises no clash; a new record has no id yet.
                if (notEmpty(id)) {
                    qb.add("id", "!=", id);
                }
                if (QueryServiceHelper.exists(VariableTypeEnum.RptSection.getMetadata(), qb.toArray())) {
                    errorList.add(ResManager.loadKDString("编码已存在，请重新输入。", "RptSectionPlugin_3", "epm-eb-formplugin"));
                }
            }

            String nameError = isEmpty(getValue("name", "string")) ? ResManager.loadKDString("名称不能为空。", "RptSectionPlugin_4", "epm-eb-formplugin") : null;
            if (notEmpty(nameError)) {
                errorList.add(nameError);
            }
            checkEntry(false, errorList);
        }
        checkEntry(true, errorList);
        if (errorList.size() > 0) {
            String title = ResManager.loadKDString("保存失败", "RptSectionPlugin_5", "epm-eb-formplugin");
            // A single error is shown as a tip prefixed by the title, and several errors open an
            // error list form.
            if (errorList.size() == 1) {
                getView().showTipNotification(title + "，" + errorList.get(0));
            } else {
                CommonServiceHelper.showErrorInfoForm(getView(), errorList, title);
            }
        }
        return errorList.isEmpty();
    }

    //检查entry的输入是否为空
    private void checkEntry(boolean isOrderEntry, List<String> errorList) {
        DynamicObjectCollection entryRows = getModel().getEntryEntity(getEntryKey(isOrderEntry));
        String dimTypeKey = getDimTypeKey(isOrderEntry);
        String memberKey = getDimMemberKey(isOrderEntry);
        String entryText = isOrderEntry
                ? ResManager.loadKDString("模板下达信息", "RptSectionPlugin_6", "epm-eb-formplugin")
                : ResManager.loadKDString("维度取值", "RptSectionPlugin_7", "epm-eb-formplugin");
        for (int index = 0; index < entryRows.size(); index++) {
            DynamicObject row = entryRows.get(index);
            String dimType = row.getString(dimTypeKey);
            // Only rows of type MEMBER need a member; the message counts rows from 1, so index 0
            // is reported as row 1.
            if (DimMemberTypeEnum.MEMBER.getIndex().equals(dimType) && isEmpty(row.get(memberKey))) {
                errorList.add(ResManager.loadResFormat("%1第%2行成员不能为空。", "RptSectionPlugin_8", "epm-eb-formplugin", entryText, index + 1));
            }
        }
    }

    //保存切片的定义
    private void saveData() {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        List<DynamicObject> sectionObjs = new ArrayList<>();
        // The page cache keeps isNew across the confirm round trip. The first call gives a new
        // record its id and stores the flag, and the second call from confirmCallBack finds the id
        // already set, so selObj2Save returns false there.
        boolean isNew = selObj2Save(sectionObjs, quotes) || "true".equals(getPageCache().get("RptSectionIsNew"));
        // The list is empty when the NotCheckMemberSame page cache flag suppresses the check.
        List<String> errorList = checkSameDimMember(sectionObjs);
        if (errorList.size() > 0) {
            // Sets the flag so that a confirmed retry of saveData skips this check;
            // confirmCallBack removes the flag again whichever button is pressed.
            markNotCheckMemberSame(false);
            getPageCache().put("RptSectionIsNew", String.valueOf(isNew));
            String errorStr = ResManager.loadResFormat("%1，生成报告时将无法生成报表切片，是否继续操作？", "RptSectionPlugin_9", "epm-eb-formplugin", String.join("，", errorList));
            getView().showConfirm(errorStr, MessageBoxOptions.YesNo, new ConfirmCallBackListener("CheckMemberSame", this));
            return;
        }
        if (sectionObjs.size() > 0) {
            // Sections and member quotes are saved in one transaction; any error marks a rollback,
            // is logged and is rethrown as a business exception with the original message.
            try (TXHandle tx = TX.required("saveRptSection")) {
                try {
                    SaveServiceHelper.save(sectionObjs.toArray(new DynamicObject[1]));
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
                    getView().updateView();
                    getModel().setDataChanged(false);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("saveRptSection: " + "\n" + ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
            Set<String> rptNumbers = new HashSet<>(sectionObjs.size());
            List<Long> rptSectionIds = new ArrayList<>(sectionObjs.size());
            sectionObjs.forEach(obj -> {
                rptNumbers.add(obj.getString("number"));
                rptSectionIds.add(obj.getLong("id"));
            });
            //通知Bcm切片变更
            SectionEventType eventType = isNew ? SectionEventType.ADD : SectionEventType.MODIFY;
            // Removed so that a later save on this form does not inherit the flag.
            getPageCache().remove("RptSectionIsNew");
            DispatchServiceHelper.invokeBizService("epm", "eb", "RptSectionService", "notify4Change2Bcm", new Object[]{getModelId(),
                    getBizModelId(), rptSectionIds, eventType});
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "AnalyseReportUtil_20", "epm-eb-business");
            addObjOpLog(ResManager.loadKDString("保存", "AnalyseReportUtil_20", "epm-eb-business"),
                    opNameBridge, rptNumbers);
        }
        // Also reached when nothing was saved, such as an empty batch list, so the parent is
        // notified and the form still closes.
        IFormView parentView = getView().getParentView();
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "RptSectionPlugin_10", "epm-eb-formplugin"));
        getView().sendFormAction(parentView);
        getView().close();
    }

    //检查两个entry中的相同维度是否有相同的取值
    private List<String> checkSameDimMember(List<DynamicObject> objs) {
        List<String> errorList = new ArrayList<>(16);
        if (isNotCheckMemberSame()) {
            return errorList;
        }
        String dimTypeKey = getDimTypeKey(false);
        String dimTypeKey1 = getDimTypeKey(true);
        String dimKey = getDimKey(false) + ".number";
        String dimNameKey = getDimKey(false) + ".name";
        String dimKey1 = getDimKey(true) + ".number";
        String memberKey = getDimMemberKey(false) + ".number";
        String memberKey1 = getDimMemberKey(true) + ".number";
        String viewKey1 = getDimViewKey(true) + ".number";
        String viewKey = getDimViewKey(false) + ".number";
        boolean isBat = isBatSetting();
        for (DynamicObject obj : objs) {
            DynamicObjectCollection orderEntry = obj.getDynamicObjectCollection(orderDimEntryKey);
            DynamicObjectCollection pageMemberEntry = obj.getDynamicObjectCollection(pageDimEntryKey);
            Map<String, String> orderMemberMap = new HashMap<>();
            List<String> errorDim = new ArrayList<>(16);
            for (DynamicObject row : orderEntry) {
                if (DimMemberTypeEnum.MEMBER.getIndex().equals(row.getString(dimTypeKey1))) {
                    String memberNum = row.getString(memberKey1);
                    String dimNum = row.getString(dimKey1);
                    //如果是变量，则不校验
                    if (TemplateVarCommonUtil.checkIsVar(memberNum, dimNum)) {
                        continue;
                    }
                    String viewNum = row.getString(viewKey1);
                    orderMemberMap.put(dimNum, memberNum + "," + viewNum);
                }
            }
            for (DynamicObject row : pageMemberEntry) {
                if (DimMemberTypeEnum.MEMBER.getIndex().equals(row.getString(dimTypeKey))) {
                    String memberNum = row.getString(memberKey);
                    String dimNum = row.getString(dimKey);
                    String dimName = row.getString(dimNameKey);
                    //如果是变量，则不校验
                    if (TemplateVarCommonUtil.checkIsVar(memberNum, dimNum)) {
                        continue;
                    }
                    String viewNum = row.getString(viewKey);
                    String orderMemberStr = orderMemberMap.get(dimNum);
                    // orderMemberStr is null for dimensions that have no MEMBER row in the order
                    // entry, so only dimensions set in both entries can conflict.
                    if (orderMemberStr != null && !orderMemberStr.equals(memberNum + "," + viewNum)) {
                        errorDim.add(ResManager.loadResFormat("%1维度", "RptSectionPlugin_11", "epm-eb-formplugin", dimName));
                    }
                }
            }
            if (errorDim.size() > 0) {
                // In batch mode the section name is put in front, so the message names the section
                // that conflicts.
                String preText = isBat ? ResManager.loadResFormat("切片%1", "RptSectionPlugin_13", "epm-eb-formplugin", obj.getString("name")) : "";
                String errorStr = ResManager.loadResFormat("%1在维度取值与关联模板下达信息中配置的成员不一致", "RptSectionPlugin_12", "epm-eb-formplugin", preText + String.join(",", errorDim));
                errorList.add(errorStr);
            }
        }
        return errorList;
    }

    private boolean isNotCheckMemberSame() {
        // Any non-empty value of the flag turns the member comparison off.
        return notEmpty(getPageCache().get("NotCheckMemberSame"));
    }

    private void markNotCheckMemberSame(boolean isRemove) {
        if (isRemove) {
            getPageCache().remove("NotCheckMemberSame");
        } else {
            getPageCache().put("NotCheckMemberSame", "true");
        }
    }

    private boolean selObj2Save(List<DynamicObject> sectionObjs, List<MemberQuoteDao> quotes) {
        boolean isNew = false;
        if (!isBatSetting()) {
            DynamicObject object = this.getModel().getDataEntity(true);
            long id = object.getLong("id");
            // A new record gets a generated global id before saving, so the quotes and the change
            // notice can refer to it.
            if (isEmpty(id)) {
                id = GlobalIdUtil.genGlobalLongId();
                object.set("id", id);
                isNew = true;
            }
            // Collects this section's member quote records into quotes, which are saved with the
            // sections.
            AnalyseReportUtil.getInstance().selRptSectionRefDimInfo(object, quotes);
            sectionObjs.add(object);
        } else {//用下达参数代替现有的参数
            DynamicObjectCollection orderEntry = getModel().getEntryEntity(orderDimEntryKey);
            String dimKey = getDimKey(true) + ".id";
            // Keyed by dimension id; Collectors.toMap throws IllegalStateException on a duplicate
            // key, so each dimension may appear in at most one order row.
            Map<Long, DynamicObject> dimRowMap = orderEntry.stream()
                    .collect(Collectors.toMap(row -> row.getLong(dimKey), row -> row));
            List<Long> batSettingIds = getBatSettingIds();
            DynamicObject[] objects = BusinessDataServiceHelper.load(batSettingIds.toArray(), EntityMetadataCache.getDataEntityType(VariableTypeEnum.RptSection.getMetadata()));
            // Every property of the order row type is copied except id and seq, so each stored row
            // keeps its own identity and position.
            List<String> propNames = orderEntry.getDynamicObjectType().getProperties().stream()
                    .map(IMetadata::getName)
                    .filter(pName -> !"id".equals(pName) && !"seq".equals(pName))
                    .collect(Collectors.toList());
            for (DynamicObject object : objects) {
                DynamicObjectCollection _orderEntry = object.getDynamicObjectCollection(orderDimEntryKey);
                for (DynamicObject row : _orderEntry) {
                    Long dimId = row.getLong(dimKey);
                    DynamicObject rowObj = dimRowMap.get(dimId);
                    // Stored rows whose dimension has no row in the form's order entry keep their
                    // own values.
                    if (rowObj != null) {
                        for (String pName : propNames) {
                            row.set(pName, rowObj.get(pName));
                        }
                    }
                }
                AnalyseReportUtil.getInstance().selRptSectionRefDimInfo(object, quotes);
                sectionObjs.add(object);
            }
        }
        return isNew;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("CheckMemberSame".equals(callBackId)) {
            // Yes runs saveData again with the check suppressed, and No drops the save; the flag
            // is removed after both.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                saveData();
            }
            markNotCheckMemberSame(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Writes member picker results back into the grid through the shared entry support.
        handleMemberFillBack(closedCallBackEvent);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        boolean isOrderEntry = isOrderEntryKey(controlKey);
        String dimKey = getDimKey(isOrderEntry);
        // Reads the dimension number of the current row in whichever entry the control belongs to.
        return (String) getValue(dimKey, "number");
    }

    @Override
    public boolean isMemberCol(String f7Key) {
        return "member".equals(f7Key) || "member1".equals(f7Key);
    }

    //判断是否是批量设置
    private boolean isBatSetting() {
        if (batSettingMark == null) {
            batSettingMark = (String) getCustomFormParam("BatSetting");
        }
        return notEmpty(batSettingMark);
    }

    //批量设置的切片id列表
    private List<Long> getBatSettingIds() {
        String paramStr = (String) getCustomFormParam("BatSettingIds");
        List<Long> result;
        if (isEmpty(paramStr)) {
            result = new ArrayList<>(16);
        } else {
            // Parsed as a raw List from JSON, so the element type is whatever the parser produces.
            result = SerializationUtils.fromJsonString(paramStr, List.class);
        }
        return result;
    }

    @Override
    public Long getDefaultViewId(String dimNumber) {
        Map<String, Long> pageViewDimMap = getPageViewDimMap();
        // Returns null when the dimension has no entry in the "dimViewMap" parameter.
        return pageViewDimMap.get(dimNumber);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        dealAfterF7Select(afterF7SelectEvent);
    }
}
