package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 执行情况分析报表
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    /**
     * 维度与控件标识的映射
     */
    private DynamicKeyMapping dynamicKeyMapping = null;
    /**
     * 预算过程预处理列 方案配置
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);
    /**
     * 执行情况分析util
     */
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * 初始化单据体 列
     *
     * @param e OnGetControlArgs
     */
    private void initEntityItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        EntryGrid grid = (EntryGrid) this.getControl("entryentity1");
        // Keys ending in "_text" are auxiliary text columns with no dimension mapping, so they are
        // built before the mapping lookup.
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        String dimNumber = colKeys.get(controlKey);
        //维度编码为空
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败。", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(null);
        //维度为行维度
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            //预算执行率设置为文本字段,方便设置颜色
            if (AnalysePreColType.BUD_ACT_RATE == preColType || (preColType == null && executeAnalyseUtil.isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * 初始化查询面板容器
     *
     * @param e OnGetControlArgs
     */
    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            //初始化映射
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // Items are added only to an empty container, so repeated control lookups do not
            // duplicate fields.
            if (entryGrid.getItems().isEmpty()) {
                FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());
                List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToContainer(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    /**
     * 初始化查询面板内部控件
     *
     * @param e OnGetControlArgs
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = (Container) this.getControl("querypanel");
        IFormView view = (IFormView) e.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String dimNumber = queryParam.get(controlKey);
        //维度编码为空
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败。", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimensionFromParam(formShowParameter);
        //维度既非行维度也非列维度
        if (!containDimension(schemeDimension.getRowDimensions(), dimNumber) && !containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
                // 参数设置非行列成员
                initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);
            } else {
                throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            initContainerPanel(e, controlKey, container, FieldTypeEnum.TextField);
        }
    }


    /**
     * 校验维度是否在方案内维度中
     *
     * @param dimensions 方案内定义维度
     * @param dimNumber  校验维度编码
     * @return 检验结果
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        String number;
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        if (FieldTypeEnum.TextField == fieldType) {
            TextEdit bsEdit = new TextEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else if (FieldTypeEnum.BaseDataField == fieldType) {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * 初始化单据体容器
     *
     * @param e 获取单据体返回参数里边是获取实体标识
     */
    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            //初始化映射
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 每页行数设置为10000
            entryGrid.setPageRow(10000);
            // The grid is rebuilt only when it has no items yet, which avoids duplicate columns on
            // repeated lookups.
            if (entryGrid.getItems().isEmpty()) {
                //动态构建单据体动态添加
                EntryAp entryAp = getEntryAp(getModelId(), dynamicKeyMapping, getSchemeDimension(), getSchemeColSettings(null));
                List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                executeAnalyseUtil.addThisViewToEntryGrid(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The original entity type is cloned before adding dynamic fields, so the shared
            // metadata stays unchanged for other forms.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }
        //动态注册单据体字段
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * 注册 查询面板（容器）字段，注册单据体字段
     *
     * @param newMainType 容器
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Panel fields are registered before entry fields; both are added to the same cloned type.
        this.registerContainerDynamicProps(newMainType);
        this.registerEntryDynamicProps(newMainType);
    }

    /**
     * 查询面板注册动态字段
     *
     * @param newMainType 实体类型
     */
    private void registerContainerDynamicProps(MainEntityType newMainType) {
        SchemeDimension schemeDimension = getSchemeDimension();
        // key映射
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // 查询面板动态构建
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(dynamicKeyMapping, getSchemeDimension());

        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        this.registerDimDynamicProps(schemeDimension.getColDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        this.registerDimDynamicProps(schemeDimension.getRowDimensions(), newMainType, queryParam, FieldTypeEnum.TextField);
        this.registerDimDynamicProps(schemeDimension.getPageDimensions(), newMainType, queryParam, FieldTypeEnum.BaseDataField);

        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册容器维度动态字段
     *
     * @param dimensions 需注册维度
     * @param newMainType 实体类型
     * @param queryParam key映射
     * @param type 字段类型
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType newMainType, Map<String, String> queryParam, FieldTypeEnum type) {
        for (Dimension dimension : dimensions) {
            String controlKey = executeAnalyseUtil.getControlKey(dimension.getNumber(), queryParam);
            // A dimension with no panel key has no control and gets no field.
            if (controlKey == null) {
                continue;
            }
            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                newMainType.addProperty(baseDataProp);
                // The reference id property is added next to the base-data property so the
                // selected member id can be stored.
                newMainType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else if (FieldTypeEnum.TextField == type) {
                TextProp textProp = ApplyTemplateUtils.createTextProp(controlKey, dimension.getName());
                newMainType.addProperty(textProp);
            }
        }
    }

    /**
     * 注册动态字段 ，单据体
     *
     * @param newMainType 实体类型
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        // Property indexes are rebuilt before new fields are added, so properties registered into
        // the entry resolve by key afterwards.
        entryType.createPropIndexs();

        SchemeDimension schemeDimension = getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();

        Map<String, String> colKeys = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);

        // 创建行维度列
        List<BaseColumn> dimCols = executeAnalyseUtil.createRowDimRelCols(getModelId(), colKeys, colKeyList, schemeDimension);
        //增加辅助列spec_level_count，放置层级
        dimCols.add(executeAnalyseUtil.createTextColumn("spec_level_count", "spec_level_count", "", isShowLevel()));
        // 注册行维度字段到单据体
        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        // 获取列维度
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // 无列维度，直接返回
        if (colDimensions.size() == 0) {
            return;
        }
        Boolean showTotal = true;
        String totalShowName = ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin", new Object[0]);
        // 获取预处理设置
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
            }
        }
        // Only the first column dimension drives the generated columns; any further column
        // dimensions are ignored here.
        Dimension dimension = colDimensions.get(0);
        // 生成列
        List<BaseColumn> settingCols = executeAnalyseUtil.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, this.getView());

        //列维度为期间维度，且首次注册或需要累计数时，添加累计数列
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("isFirst") == null || getView().getPageCache().get("needTotal") != null)
                && showTotal) {
            executeAnalyseUtil.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null, totalShowName);
            getView().getPageCache().put("isFirst", "false");
        }

        // 更新KEY MAPPING 到entity中
        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        dynamicKeyMapping.setColKeyList(colKeyList);

        //生成所有列
        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        EntryAp entryAp = getEntryAp(dimCols, settingCols, colKeys);
        // The mapping is cached only after both entry keys and column key order are set. Controls
        // created later look their dimension up from this cache.
        cacheDimKeyToMap(dynamicKeyMapping);
        // 单据体控件
        executeAnalyseUtil.updateGridColumns(entryAp, getView(), "entryentity1");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Panel member pickers open with their field key as the action id, prefixed "panel_", so
        // the prefix routes them to the range handler.
        if (actionId.startsWith("panel_")) {
            memberRangeF7SelectCallBack(actionId, returnData);
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else if ("closeTip".equals(actionId)) {
            this.getView().close();
        } else if ("analyseExportData".equals(actionId)) {
            // A closed export dialog without data means nothing was exported, so there is nothing
            // to report.
            if (returnData == null) {
                return;
            }
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if (returnMap.size() > 0) {
                // The "taskinfo" entry is required once the map is non-empty; its absence causes a
                // null pointer error here.
                Map<String, Object> taskInfo = SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(),
                        HashMap.class);
                if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                    Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.get("data").toString(),
                            HashMap.class);
                    String tipMessageJson = (String) dataMap.get("tipMessage");
                    List<String> tipMessages = StringUtils.isNotEmpty(tipMessageJson) ?
                            SerializationUtils.fromJsonString(tipMessageJson, ArrayList.class) : new ArrayList<>(16);
                    // Tip messages are shown after a successful export, or joined into the failure
                    // notice when the export failed.
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if (success) {
                        String url = dataMap.get("fileUrl").toString();
                        if (StringUtils.isNotEmpty(url)) {
                            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                            clientViewProxy.addAction("download", url);
                        }
                        if (tipMessages.size() != 0) {
                            this.getView().showTipNotification(String.join(";", tipMessages));
                        }
                    } else {
                        this.getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1", "", "", String.join(";", tipMessages)));
                    }
                }
                log.info("ExecuteAnalyseReportPlugin_export: " + taskInfo);
            }
        }
    }

    /**
     * 成员范围选择回调事件
     *
     * @param actionId   actionId
     * @param returnData returnData
     */
    private void memberRangeF7SelectCallBack(String actionId, Object returnData) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        String dimNumber = panelKeyMapping.get(actionId);
        // A callback whose key is not a mapped panel field is ignored.
        if (dimNumber == null) {
            return;
        }
        if (returnData instanceof DynamicObjectCollection) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

            DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
            List<MemberCondition> memberConditions = new ArrayList<>(10);
            for (DynamicObject returnDatum : collection) {
                Long mid = returnDatum.getLong("mid");
                String scope = returnDatum.getString("scope");
                String type = returnDatum.getString("type");
                // Each selected row keeps its scope and whether it is a property selection, so the
                // range can be rebuilt later.
                boolean isProp = RangeF7PropertyCataEnum.Property.getIndex().equals(type);
                memberConditions.add(new MemberCondition(mid, scope, isProp));
            }
            // 值设置
            this.getModel().setValue(actionId, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            // 更新方案缓存
            updateSchemeFilterJson(actionId, memberConditions, true);
            // 期间维度处理
            colDimOtherDeal(actionId, getBizModelId(), dimNumber, modelCacheHelper, memberPropCache, memberConditions);
        }
    }

    /**
     * 期间维度处理
     *
     * @param actionId          回调标识
     * @param bizModelId        业务模型id
     * @param dimNumber         维度编码
     * @param modelCacheHelper  模型缓存助手
     * @param memberPropCache   成员属性缓存
     * @param memberConditions  用户查询成员
     */
    private void colDimOtherDeal(String actionId, Long bizModelId, String dimNumber, IModelCacheHelper modelCacheHelper,
                                 MemberPropCache memberPropCache, List<MemberCondition> memberConditions) {
        // Changing the members of the first column dimension refreshes the cached column members.
        // It also drops the saved column order, which would otherwise point at columns that no
        // longer exist.
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);
        // 列成员维度处理
        if (colDimension.getNumber().equals(dimNumber)) {
            // 更新列成员缓存
            putBase64Cache("colMembers_change", getColMembers(memberConditions, modelCacheHelper, memberPropCache, dimNumber, bizModelId));
            // 删除列排序
            getPageCache().remove("curColKeyMap");
        }

        // Period handling only runs when the callback came from the period panel field itself (key
        // "panel_budgetperiod") and the column dimension is the period. Callbacks from other panel
        // fields leave the cumulative controls untouched.
        if ("BudgetPeriod".equals(dimNumber) && ("panel_" + dimNumber.toLowerCase()).equals(actionId) && isPeriodCol()) {
            // 获取单选成员
            String singleYearMaxMember = getSingleYearMaxMember(memberConditions);

            // 累计数
            Boolean showTotal = true;
            String totalShowName = null;
            List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
            // 获取预处理设置
            for (SchemeColSetting schemeColSetting : schemeColSettings) {
                if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                    showTotal = schemeColSetting.getShow();
                    totalShowName = schemeColSetting.getShowName();
                    if (StringUtils.isNotEmpty(totalShowName)) {
                        // A configured caption is passed through resource loading, so a known
                        // caption can appear in the user's language.
                        totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
            // The cumulative range is filled only when a single-year member can be resolved and
            // the scheme does not hide the cumulative column. Otherwise the flag and both range
            // ends are cleared and the panel is hidden, so no stale range remains from an earlier
            // choice.
            if (singleYearMaxMember != null && showTotal) {
                this.getModel().setValue("amountrange", true);

                List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, singleYearMaxMember,
                        RangeEnum.ALL_DETAIL.getIndex());
                // 获取最上层成员
                kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                // Without a top member there is no way to derive the range ends, so the selection
                // is rejected instead of leaving a half-filled range.
                if (maxMember == null) {
                    throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
                // 获取最下层成员
                String maxMemberNumber = maxMember.getNumber();
                // Builds the first-period number by replacing the last two characters of the top
                // member's number with "01", for example a top member numbered "FY2024.M12" gives
                // "FY2024.M01". This assumes period numbers end in a two-character sequence; a
                // number shorter than two characters makes substring throw.
                String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, minMemberNumber);
                // The derived first-period number may not exist in the model; failing here names
                // the number that was tried.
                if (minMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
                }
                this.getModel().setValue("range_pre", minMember.getId());
                this.getModel().setValue("range_after", maxMember.getId());
                this.getView().setVisible(true, new String[]{"totalpanel"});
                //累计数标签标题设置
                if (StringUtils.isNotEmpty(totalShowName)) {
                    Label comboItem = (Label) this.getControl("amountlabel");
                    comboItem.setText(totalShowName);
                }

            } else {
                this.getModel().setValue("amountrange", false);
                this.getModel().setValue("range_pre", null);
                this.getModel().setValue("range_after", null);
                this.getView().setVisible(false, new String[]{"totalpanel"});
            }
        }
    }
}
