/*
 * Backs the edit form for a dimension-combination record, used for new, edit and copy. Its type
 * field chooses between a numeric setup (account, metric and one entry row per dataset dimension)
 * and a formula built in a front-end custom control. Opening reads pkId or copyId from the page
 * cache or show parameters and loads the record into the model. For an existing record it checks
 * whether other records reference it and, if so, stores an isQuote flag that locks type, formula
 * and member-type edits for the session. The formula control is driven only through
 * invokeFrontMethod, and its answers return asynchronously as custom events, so formula checks and
 * formula saves finish in customEvent. A counter field lets code change model values without its
 * own propertyChanged handler reacting, and a flat tree of other numeric combinations, cached as
 * JSON, supplies formula operands and supports search with previous and next navigation.
 */
package kd.epm.eb.formplugin.analysereport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.ApplicableObjectEnum;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FormulaFrontMethodEnum;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.InvokeParam;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 新建或编辑指标属性实体
 */
public class DimensionCombinationEditNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener,
        SaveCheck, SearchEnterListener, AnalyseRptMemberEntrySupport {

    /**
     * Key of the type field; its value is compared with DimGroupTypeEnum indexes to choose between
     * the numeric panel and the formula panel.
     */
    private static final String DIM_GROUP_TYPE = "dimgrouptype";

    private static final String FLEX_PANEL_NUMBER = "flexpanel_number";

    private static final String FLEX_PANEL_FORMULA = "flexpanel_formula";

    private static final String MODEL = "model";

    private static final String PK_ID = "pkId";

    private static final String SUIT_OBJECT = "suitobject";

    /**
     * Entry fields skipped when rows are copied from a stored record into the form model or
     * collected into maps, so the form keeps its own row ids and sequence numbers.
     */
    private static final List<String> ignoreKeys = Arrays.asList("id", "seq");

    /**
     * Control keys of the operator buttons; each is registered for clicks and resolved in click
     * through LogicOperationEnum before the main switch runs.
     */
    private static final List<String> logicOperate = Arrays.asList("plus", "subtract", "multiple", "divide", "leftparentheses", "rightparentheses");

    /**
     * Only one function button is wired; its key is resolved through FunOperationEnum in
     * addFunNode.
     */
    private static final List<String> funOperate = Collections.singletonList("abs");

    private static final Log log = LogFactory.getLog(DimensionCombinationEditNewPlugin.class);

    /**
     * 是否需要监听模型属性修改事件
     */
    private int needPropertyChange = 0;

    /**
     * Wires every control this form reacts to: the dialog buttons, the operator and function
     * buttons, the operand tree, F7 pickers for account, metric and entry member, the after-pick
     * hook for member, and the tree search box.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "btn_delete", "btn_clear", "before", "next");
        // 添加逻辑运算符按钮事件监听
        addClickListeners(logicOperate.toArray(new String[0]));
        // 添加函数按钮事件监听
        addClickListeners(funOperate.toArray(new String[0]));
        addTreeNodeClickListener(this, "treeviewap");
        addF7SelectListener(this, "account", "metric", "member");
        addAfterF7SelectListener(this, "member");
        Search search = this.getControl("search");
        search.addEnterListener(this);
    }

    /**
     * initData runs first because it may bind a stored type value, which setShowDimGroupType then
     * reads to pick the visible panel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
        // 根据指标类型设置面板显示
        setShowDimGroupType();
    }

    /**
     * Chooses among three cases: new (pkId and copyId both 0), edit (pkId set) and copy (only
     * copyId set). Edit wins when both are present. A copy loads the source record with isCopy
     * true but passes pkId 0 to initControlStatus, so a copy is never checked for references. The
     * operand tree is rebuilt in every case.
     */
    private void initData() {
        // 新建指标属性初始化
        Long dimCombineId = this.getPkId();
        long copyId = this.getCopyId();
        // 新建情况；都为空；
        if (dimCombineId == 0 && copyId == 0) {
            getView().setVisible(false, "unit");
            // 如果有参数业务模型，设置值
            Long bizModel = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
            if (bizModel != null) {
                this.getModel().setValue("bizmodel", bizModel);
            }
            // 如果有参数模型，设置值
            Long model = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            this.getModel().setValue("model", model);
        }
        // 编辑情况；取其中一个值即可
        else {
            boolean isCopy = false;
            // Example: pkId 0 and copyId 42 load record 42 as a copy; pkId 42 loads it for editing
            // whatever copyId holds.
            Long loadDataId = dimCombineId;
            if (dimCombineId == 0) {
                loadDataId = copyId;
                isCopy = true;
            }
            // 构建数据
            bindData(loadDataId, isCopy);
            // 初始化控件权限
            initControlStatus(dimCombineId);
        }
        // 初始化树
        initNumberColTree();
    }

    /**
     * For an existing record, asks QuoteCheck whether anything references this id as a DIMGROUP
     * member. A hit disables the formula panel and the type field and leaves the isQuote marker in
     * the page cache, which tree building, F7 filtering, member-type checks and save validation
     * all read later. Per-row locks are applied only when the record is of numeric type.
     */
    private void initControlStatus(Long dimCombineId) {
        boolean isQuote = false;
        if (dimCombineId != 0) {
            QuoteCheck quoteCheck = QuoteCheck.get();
            QuoteCheckResult checkResult = quoteCheck.checkQuoteResult(new CheckQuote(getModelId(), 0L, Sets.newHashSet(dimCombineId),
                    MemberTypeEnum.DIMGROUP));
            if (checkResult.isHasQuote()) {
                // True = 是； False = 否
                isQuote = true;
                // 设置公式不可用
                this.getView().setEnable(Boolean.FALSE, FLEX_PANEL_FORMULA, DIM_GROUP_TYPE);
                // Only the presence of this key matters; isQuote ignores the stored text.
                getPageCache().put("isQuote", "true");
                this.getView().showTipNotification(ResManager.loadResFormat("%1不允许修改成员类型及公式。",
                        "DimensionCombinationEditNewPlugin_10", "epm-eb-formplugin", checkResult.getMsg()));
            }
        }
        // 设置数值类型相关控件的不可用
        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        DimGroupTypeEnum dimGroupTypeEnum = DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType);
        if (DimGroupTypeEnum.NUMBER == dimGroupTypeEnum) {
            setEntityStatus(isQuote);
        }
    }

    /**
     * Re-applies per-row enable states after binding, following the same rules the live-edit
     * handlers use: MEMBER rows keep the member field editable, FUNCTION rows lock it, and other
     * rows allow it only for the budget period dimension. Change type and audit trail rows, and
     * every row of a referenced record, cannot change member type. The loop index doubles as the
     * grid row index.
     */
    private void setEntityStatus(boolean isQuote) {
        DynamicObjectCollection memberEntity = this.getModel().getEntryEntity("memberentry");
        for (int i = 0; i < memberEntity.size(); i++) {
            DynamicObject memberEntry = memberEntity.get(i);
            // 成员类型
            String dimMemberTypeStr = memberEntry.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberTypeStr);
            // 维度
            DynamicObject dimension = memberEntry.getDynamicObject("dimension");
            String dimNumber = dimension.getString("number");
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimNumber);
            /* 成员 - 维度成员 */
            if (DimMemberTypeEnum.MEMBER == dimMemberType) {
                this.getView().setEnable(Boolean.TRUE, i, "member");
                // 如果是变化类型、审计追踪, 成员类型不可修改
                if (SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension) {
                    this.getView().setEnable(Boolean.FALSE, i, "dimmembertype");
                }
            }
            /* 成员 - 功能函数 */
            else if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
                this.getView().setEnable(Boolean.FALSE, i, "member");
            }
            /* 成员 - 参数 */
            else {
                this.getView().setEnable(Boolean.valueOf(SysDimensionEnum.BudgetPeriod == sysDimension), i, "member");
            }
            // ture 是被引用；false 没有被引用
            if (isQuote) {
                this.getView().setEnable(Boolean.FALSE, i, "dimmembertype");
            }
        }
    }

    /**
     * Copies a stored record into the form model property by property. Entry rows are recreated
     * one at a time, copying only fields the form's entry type also defines and skipping id and
     * seq. The multilanguagetext property is never copied; fields the form's main type defines go
     * through dealBaseData, and the rest go to bindSpecialData, which only acts on digit and
     * formula.
     */
    private void bindData(Long dimCombineId, boolean isCopy) {
        DynamicObject dimCombination = BusinessDataServiceHelper.loadSingle(dimCombineId, getEntityId());
        // 获取实体源数据类型
        DataEntityPropertyCollection properties = dimCombination.getDynamicObjectType().getProperties();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();

        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // 单据体
            if ("memberentry".equals(name)) {
                DynamicObjectCollection memberEntity = dimCombination.getDynamicObjectCollection(name);
                DataEntityPropertyCollection memberProperties = memberEntity.getDynamicObjectType().getProperties();
                EntryProp entryProp = (EntryProp) dataEntityType.getProperty(name);
                DynamicObjectType dynamicCollectionItemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
                for (DynamicObject memberEntry : memberEntity) {
                    // createNewEntryRow returns the new row index, which every setValue for this
                    // row must target.
                    int newEntryRow = this.getModel().createNewEntryRow(name);
                    for (IDataEntityProperty memberProperty : memberProperties) {
                        String memberPropertyName = memberProperty.getName();
                        // 过滤系统生成的键值
                        if (ignoreKeys.contains(memberPropertyName)) {
                            continue;
                        }
                        // Stored fields the form entry type lacks are skipped, since setValue
                        // needs a matching form field.
                        DynamicProperty dynamicProperty = dynamicCollectionItemPropertyType.getProperty(memberPropertyName);
                        if (dynamicProperty != null) {
                            this.getModel().setValue(memberPropertyName, memberEntry.get(memberPropertyName), newEntryRow);
                        }
                    }
                }
            }
            // 非本地化键值对
            else if (!"multilanguagetext".equals(name)) {
                DynamicProperty dynamicProperty = dataEntityType.getProperty(name);
                // 模型中存在的直接赋值
                if (dynamicProperty != null) {
                    // 特殊处理的基本数据
                    dealBaseData(dimCombination, name, isCopy);
                }
                // 特殊处理的非基本数据
                else {
                    bindSpecialData(dimCombination, name);
                }
            }
        }
    }

    /**
     * Description is passed as a locale string; in copy mode name and number get a suffix so the
     * copy does not repeat the source's code and name; every other field is set as stored.
     */
    private void dealBaseData(DynamicObject dimCombination, String propertyName, boolean isCopy) {
        Object propertyValue;
        switch (propertyName) {
            case "description": {
                ILocaleString localeString = dimCombination.getLocaleString(propertyName);
                propertyValue = localeString;
                break;
            }
            case "name":
                if (isCopy) {
                    // Every language's text in the loaded locale string is rewritten in place,
                    // each with the same suffix.
                    ILocaleString nameLocalString = dimCombination.getLocaleString(propertyName);
                    // 获得key值
                    Set<String> langSet = nameLocalString.keySet();
                    for (String lang : langSet) {
                        String item = (String) nameLocalString.getItem(lang);
                        nameLocalString.setItem(lang, getAfterCopyStr(dimCombination, item));
                    }
                    propertyValue = nameLocalString;
                } else {
                    propertyValue = dimCombination.getLocaleString(propertyName);
                }
                break;

            case "number":
                if (isCopy) {
                    String number = dimCombination.getString(propertyName);
                    // 设置后续copy名称
                    propertyValue = getAfterCopyStr(dimCombination, number);
                } else {
                    propertyValue = dimCombination.get(propertyName);
                }
                break;
            default:
                propertyValue = dimCombination.get(propertyName);
                break;
        }
        this.getModel().setValue(propertyName, propertyValue);
    }

    /**
     * The suffix comes from ExecuteAnalyseUtil.getCopyIndex, based on the source number and scoped
     * to the source's model and business model; it is derived from the number even when baseStr is
     * a name. The result is cut to 50 characters: a 48-character base plus a 4-character suffix
     * keeps only the first two suffix characters.
     */
    private String getAfterCopyStr(DynamicObject dimCombination, String baseStr) {
        String number = dimCombination.getString("number");
        QFilter qFilter = new QFilter("bizmodel", "=", dimCombination.getLong("bizmodel.id"));
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, getEntityId(), dimCombination.getLong("model.id"), qFilter);
        String copy = baseStr + indexStr;
        if (copy.length() > 50) {
            copy = copy.substring(0, 50);
        }
        return copy;
    }

    /**
     * Handles stored fields with no same-named form field. The single stored digit value goes to
     * digit_rate when the stored data format is RATE and to digit_number otherwise; a stored
     * formula is rebuilt in the front-end control.
     */
    private void bindSpecialData(DynamicObject dimCombination, String propertyName) {
        switch (propertyName) {
            case "digit":
                String dataFormat = dimCombination.getString("dataformat");
                String digit_key = "digit_number";
                if (DataFormatTypeEnum.RATE.getIndex().equals(dataFormat)) {
                    digit_key = "digit_rate";
                }
                this.getModel().setValue(digit_key, dimCombination.get(propertyName));
                break;
            case "formula":
                // 解析公式数据
                initFormula(dimCombination.getString(propertyName));
                break;
            default:
                break;
        }
    }

    /**
     * An empty parse result sends nothing. Otherwise the nodes go to the control with
     * setFormulaStatus as callback, so the control is made read-only afterwards when the record is
     * referenced.
     */
    private void initFormula(String formulaString) {
        // 解析公式字符串
        List<Map<String, String>> formulaNodeList = parseToFrontNodes(formulaString);
        if (formulaNodeList.size() != 0) {
            invokeFrontMethod(FormulaFrontMethodEnum.INITFORMULA, formulaNodeList, "setFormulaStatus");
        }
    }

    private List<Map<String, String>> parseToFrontNodes(String formulaString) {
        return AnalyseReportUtil.getInstance().parseToFrontNodes(formulaString);
    }

    /**
     * Shows the panel for the type currently held in the model.
     */
    private void setShowDimGroupType() {
        String value = (String) this.getValue(DIM_GROUP_TYPE, null);
        setShowDimGroupType(value);
    }

    /**
     * Used after the user confirms a type switch: reads the current type and hands it to the
     * flipping branch.
     */
    private void setContraryShowDimGroupType() {
        String value = (String) this.getValue(DIM_GROUP_TYPE, null);
        setShowDimGroupType(value, true);
    }

    private void setShowDimGroupType(String dimGroupType) {
        setShowDimGroupType(dimGroupType, false);
    }

    /**
     * Without isContrary only visibility changes. With it, the type value is flipped under
     * suppressed listening, then the data of the type being left is cleared. Example: the model
     * holds NUMBER, so isNumberCol starts true and becomes false, FORMULA is written,
     * clearPanelData(true) empties account, metric, unit and entries, and the formula panel is
     * shown. From FORMULA the same steps write NUMBER and clear the formula nodes.
     */
    private void setShowDimGroupType(String dimGroupType, Boolean isContrary) {
        boolean isNumberCol = DimGroupTypeEnum.NUMBER.getIndex().equals(dimGroupType);
        // 是否需要取反
        if (isContrary) {
            isNumberCol = !isNumberCol;
            setNeedPropertyChange(false);
            this.getModel().setValue(DIM_GROUP_TYPE, isNumberCol ? DimGroupTypeEnum.NUMBER.getIndex() : DimGroupTypeEnum.FORMULA.getIndex());
            // Listening is restored before clearing, so the clearing writes below are handled like
            // user edits.
            setNeedPropertyChange(true);
            clearPanelData(!isNumberCol);
        }
        setPanelVisible(isNumberCol);
    }

    /**
     * The flag means clear the numeric panel; false clears the formula nodes held by the front-end
     * control.
     */
    private void clearPanelData(boolean isNumberCol) {
        if (isNumberCol) clearNumberPanelData();
        else clearFormulaPanelData();
    }

    /**
     * Reached from a type switch with listening active, so clearing account is handled by
     * dealAccountChange as a move to dataset 0 and clearing metric hides the unit field through
     * setUnitVisible.
     */
    private void clearNumberPanelData() {
        this.getModel().setValue("account", null);
        this.getModel().setValue("metric", null);
        this.getModel().deleteEntryData("memberentry");
        this.getModel().setValue("unit", null);
    }

    private void clearFormulaPanelData() {
        invokeFrontMethod(FormulaFrontMethodEnum.DELETEALLNODES, null, null);
    }

    /**
     * Exactly one of the two panels is visible; the applicable-object field belongs only to
     * numeric combinations and unit_formula only to formulas. On the numeric side, unit visibility
     * is recomputed from the current metric.
     */
    private void setPanelVisible(boolean isNumberCol) {
        // 设置面板可见
        String visiblePanel = isNumberCol ? FLEX_PANEL_NUMBER : FLEX_PANEL_FORMULA;
        // 设置面板不可见
        String unVisiblePanel = isNumberCol ? FLEX_PANEL_FORMULA : FLEX_PANEL_NUMBER;
        this.getView().setVisible(false, unVisiblePanel);
        this.getView().setVisible(true, visiblePanel);
        this.getView().setVisible(isNumberCol, SUIT_OBJECT);
        this.getView().setVisible(!isNumberCol, "unit_formula");
        // 设置单位
        if (isNumberCol) {
            setUnitVisible(this.getValue("metric", null));
        }
    }

    /**
     * Skipped entirely while the suppression counter is non-zero, which is how the programmatic
     * writes in this class avoid re-entering this handler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 判断是否需要监听事件
        if (!needPropertyChange())
            return;
        String name = e.getProperty().getName();
        // Only the first change record is read; each branch below treats the event as one field
        // change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case DIM_GROUP_TYPE:
                // The decision depends on the type being left, not on the new one.
                boolean isNumberCol = DimGroupTypeEnum.NUMBER.getIndex().equals(oldValue.toString());
                if (isNumberCol) {
                   // Leaving a numeric setup that holds data: the old type is put back silently
                   // and the switch waits for the user's answer, handled in confirmCallBack under
                   // changeDimGroupType.
                   if (isNumberColExistData()) {
                       setNeedPropertyChange(false);
                       this.getModel().setValue(DIM_GROUP_TYPE, oldValue);
                       setNeedPropertyChange(true);
                       this.getView().showConfirm(ResManager.loadKDString("切换指标类型将会清空当前类型的数据，是否确定？",
                                       "DimensionCombinationEditNewPlugin_0", "epm-eb-formplugin"),
                               MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeDimGroupType", this));
                   }
                   // 无数据，直接变更
                   else {
                       // Nothing would be lost, so the new type takes effect at once.
                       setShowDimGroupType(newValue.toString());
                       // 聚焦公式面板
                       focusFormulaPanel();
                   }
                } else {
                    // Leaving the formula type: the old value is restored because the formula
                    // lives in the front-end control and cannot be inspected here;
                    // existFormulaCheck decides once the control answers.
                    setNeedPropertyChange(false);
                    this.getModel().setValue(DIM_GROUP_TYPE, oldValue);
                    setNeedPropertyChange(true);
                    isExistFormula();
                }
                break;
            case "metric":
                setUnitVisible(newValue);
                break;
            case "account":
                dealAccountChange(oldValue, newValue);
                break;
            case "dimmembertype":
                dealMemberTypeChange(e.getChangeSet()[0]);
                break;
            case "member":
                // Clearing a member also clears its dimension view.
                if (newValue == null) {
                    this.getModel().setValue("dimview", null);
                }
                break;
            // A null or Self applicable object is always accepted. Any other value is rejected
            // while an entry row has a FUNCTION member type, and the previous value is written
            // back; dealMemberTypeChange and checkEntity enforce the same rule from the member
            // side.
            case SUIT_OBJECT: {
                if (newValue == null)
                    return;
                ApplicableObjectEnum suitObject = ApplicableObjectEnum.getEnumByIndex(newValue.toString());
                if (ApplicableObjectEnum.Self == suitObject)
                    return;
                // 如果适用对象不为自身，则不可以使用function类型成员。
                if (existFunDim()) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在成员类型为函数的维度，适用对象只能使用“自身”。",
                            "DimensionCombinationEditNewPlugin_7", "epm-eb-formplugin"));
                    // 还原之前的现场
                    this.getModel().setValue(name, e.getChangeSet()[0].getOldValue());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 维度中是否存在函数成员
     *
     * @return true 存在 false 不存在
     */
    private boolean existFunDim() {
        // Returns at the first FUNCTION row; an empty entry yields false.
        DynamicObjectCollection memberEntity = this.getModel().getEntryEntity("memberentry");
        for (DynamicObject memberEntry : memberEntity) {
            String dimMemberTypeIndex = memberEntry.getString("dimmembertype");
            DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberTypeIndex);
            if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any one of account, metric or a single entry row counts as data worth confirming before a
     * type switch.
     */
    private boolean isNumberColExistData() {
        Object accountValue = this.getModel().getValue("account");
        Object metricValue = this.getModel().getValue("metric");
        DynamicObjectCollection memberEntry = this.getModel().getEntryEntity("memberentry");
        return accountValue != null || metricValue != null || memberEntry.size() != 0;
    }

    /**
     * 判断公式是否已存在
     */
    private void isExistFormula() {
        // Asynchronous: the control answers with the custom event existFormulaCheck, carrying the
        // formula as its event argument.
        invokeFrontMethod(FormulaFrontMethodEnum.GETFORMULA, null, "existFormulaCheck");
    }

    /**
     * 初始化指标树
     */
    private void initNumberColTree() {
        // Builds the operand tree shown next to the formula editor. When there are no other
        // numeric combinations nothing is added or cached, so search and previous or next do
        // nothing.
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();// 全删除树节点
        DynamicObjectCollection combinations = getNumberCombinations();
        if (combinations.size() != 0) {
            TreeNode root = getWholeTree(combinations);
            treeView.addNode(root);
            treeView.expand(root.getId());
            // This cached JSON is what search and move read back; the tree control itself is never
            // asked for its nodes.
            putCache("wholeTree", root);
        }
    }

    /**
     * Builds a two-level tree: a root with id 0 and one child per combination, labelled number
     * then name. When the record is referenced every child is disabled, so nothing can be added to
     * the locked formula.
     */
    private TreeNode getWholeTree(DynamicObjectCollection combinations) {
        boolean onlyView = isQuote();
        // 1.定义根节点
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText("root");
        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);
        combinations.forEach(e -> {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(e.getString("id"));
            treeNode.setParentid("0");
            treeNode.setText(e.getString("number") + " " + e.getString("name"));
            treeNode.setDisabled(onlyView);
            children.add(treeNode);
        });
        return root;
    }

    /**
     * Candidate operands are numeric combinations of the same model and business model, most
     * recently modified first. When editing, the record itself is excluded so a formula cannot
     * list itself; a copy has pkId 0 and therefore still lists its source.
     */
    private DynamicObjectCollection getNumberCombinations() {
        QFilter qFilter = new QFilter(DIM_GROUP_TYPE, "=", DimGroupTypeEnum.NUMBER.getIndex());
        // 模型
        qFilter.and("model", "=", getModelId());
        // 业务模型
        qFilter.and("bizModel", "=", getBizModelId());
        // 编辑则排除本身
        Long dimCombineId = this.getPkId();
        if (dimCombineId != 0) {
            qFilter.and("id", "!=", dimCombineId);
        }
        // Further narrowed by the metric-type filter that AnalyseReportUtil supplies.
        qFilter.and(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
        return QueryServiceHelper.query(getEntityId(), "id, name, number", new QFilter[]{qFilter}, "modifydate desc");
    }

    /**
     * Only a loaded metric object updates metricdatatype; a null metric hides the unit field but
     * leaves the last data type in place. The unit field is shown only when the metric data type
     * is currency.
     */
    private void setUnitVisible(Object newValue) {
        boolean isCurrency = false;
        if (newValue instanceof DynamicObject) {
            DynamicObject metric = (DynamicObject) newValue;
            String datatype = metric.getString("datatype");
            if (isCurrencyMetric(datatype)) {
                isCurrency = true;
            }
            this.getModel().setValue("metricdatatype", datatype);
        }
        getView().setVisible(isCurrency, "unit");
    }

    /**
     * Entry rows follow the account's dataset. Same dataset: nothing changes. From no dataset:
     * rows are built fresh. To no dataset: rows are deleted. Between datasets: rows are rebuilt
     * for the new dataset, and dimensions present in both keep their previous settings. Example:
     * moving from a dataset with dimensions D1 and D2 to one with D1 and D3 keeps the D1 row's
     * member type and member, adds a default D3 row and drops D2.
     */
    private void dealAccountChange(Object oldValue, Object newValue) {
        long oldDatasetId = getDatasetIdByAccount(oldValue);
        long newDatasetId = getDatasetIdByAccount(newValue);
        // 没变时不处理
        if (oldDatasetId == newDatasetId)
            return;
        // 原值为空时，重新初始化维度数据
        if (oldDatasetId == 0) {
            this.getModel().deleteEntryData("memberentry");
            // 初始化维度数据
            initMemberEntity(newDatasetId);
        }
        // 新值为空时，清空维度数据
        else if (newDatasetId == 0) {
            this.getModel().deleteEntryData("memberentry");
        }
        // 变化时，处理非共用维度信息
        else {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // 数据集和非共用维度信息
            Map<String, Map<String, Object>> memberEntryInfo = getAllMemberInfos();
            // 先全删后加
            this.getModel().deleteEntryData("memberentry");
            List<Dimension> dimensionList_new = modelCacheHelper.getDimensionList(newDatasetId);
            // Listening stays off for the whole rebuild so the member type, member and view writes
            // do not run the per-field handlers on a half-built grid.
            setNeedPropertyChange(false);
            for (Dimension dimension : dimensionList_new) {
                String number = dimension.getNumber();
                // 共用维度不做处理
                SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);
                // Account and metric are picked in their own header fields and never get entry
                // rows.
                if (SysDimensionEnum.Account != sysDimension && SysDimensionEnum.Metric != sysDimension) {
                    int newEntryRow = this.getModel().createNewEntryRow("memberentry");
                    // 判断新的维度在旧维度中是否有信息
                    Map<String, Object> savedInfos = memberEntryInfo.get(number);
                    Map<String, Object> detailInfos = (savedInfos == null) ? buildNewInfoByDimension(dimension) : savedInfos;
                    // 赋值
                    detailInfos.forEach((key, value) -> {
                        // Loaded reference values are written back by their id.
                        if (value instanceof DynamicObject) {
                            this.getModel().setValue(key, ((DynamicObject) value).getLong("id"), newEntryRow);
                        } else {
                            this.getModel().setValue(key, value, newEntryRow);
                            // 如果维度成员为function，成员设为不可编辑
                            if ("dimmembertype".equals(key) &&
                                    (DimMemberTypeEnum.FUNCTION.getIndex().equals(value.toString()) || (DimMemberTypeEnum.PARAM.getIndex().equals(value.toString()) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number)))) {
                                // Same rule as setEntityStatus: FUNCTION rows, and parameter rows
                                // outside the budget period dimension, get a locked member field.
                                this.getView().setEnable(Boolean.FALSE, newEntryRow, "member");
                            }
                        }
                    });
                    // 变化类型、审计追踪或被引用时，成员类型不可修改
                    if (SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension || isQuote()) {
                        this.getView().setEnable(Boolean.FALSE, newEntryRow, "dimmembertype");
                    }
                }
            }
            setNeedPropertyChange(true);
        }
        this.getModel().updateCache();
    }

    /**
     * Default row for a dimension with no earlier settings: plain MEMBER type, the member tree
     * model for that dimension number, and member and view set to 0. The linked map keeps this
     * order when the values are replayed, so the dimension is assigned first.
     */
    private Map<String, Object> buildNewInfoByDimension(Dimension dimension) {
        Map<String, Object> detailInfos = new LinkedHashMap<>(5);
        detailInfos.put("dimension", dimension.getId());
        detailInfos.put("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex());
        detailInfos.put("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
        detailInfos.put("member", 0L);
        detailInfos.put("dimview", 0L);
        return detailInfos;
    }

    /**
     * Captures each row as an ordered field map keyed by dimension number; if two rows share a
     * dimension number, the later row wins. memberclasstype is inserted just before member so that
     * replaying the map sets the member tree model before the member; a later put of
     * memberclasstype keeps that position and only replaces the value.
     */
    private Map<String, Map<String, Object>> getAllMemberInfos() {
        Map<String, Map<String, Object>> memberInfos = new HashMap<>(16);
        DynamicObjectCollection memberEntry = this.getModel().getEntryEntity("memberentry");
        DataEntityPropertyCollection properties = memberEntry.getDynamicObjectType().getProperties();
        // 按维度编码收集分录信息
        for (DynamicObject entry : memberEntry) {
            String dimKey = entry.getString("dimension.number");
            Map<String, Object> detailInfos = new LinkedHashMap<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (ignoreKeys.contains(name)) {
                    continue;
                }
                if ("member".equals(name)) {
                    detailInfos.put("memberclasstype", entry.getString("memberclasstype"));
                }
                detailInfos.put(name, entry.get(property));
            }
            memberInfos.put(dimKey, detailInfos);
        }
        return memberInfos;
    }

    /**
     * Anything other than a loaded account, including null, maps to dataset 0, which
     * dealAccountChange treats as no dataset.
     */
    private long getDatasetIdByAccount(Object accountValue) {
        long datasetId = 0;
        if (accountValue instanceof DynamicObject) {
            DynamicObject account = (DynamicObject) accountValue;
            datasetId = account.getLong("dataset.id");
        }
        return datasetId;
    }

    /**
     * Reacts to a member-type change on the focused row. A referenced record rejects any change
     * into or out of FUNCTION, and a non-Self applicable object rejects FUNCTION; both restore the
     * previous type silently. MEMBER enables the member field and sets its tree model, with the
     * user-defined tree for non-system dimensions; FUNCTION locks it; other types enable it only
     * for the budget period. Member and view are then cleared so nothing picked under the old type
     * is kept.
     */
    private void dealMemberTypeChange(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // 被指标引用后，不允许修改为函数类型成员
        if (!checkMemberTypeChange(oldValue, newValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("该指标已经被引用，无法修改函数成员类型。",
                    "DimensionCombinationEditNewPlugin_11", "epm-eb-formplugin"));
            // 还原之前的现场
            setNeedPropertyChange(false);
            this.getModel().setValue("dimmembertype", oldValue);
            setNeedPropertyChange(true);
            return;
        }
        DimMemberTypeEnum dimMemberType = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(newValue.toString());
        EntryGrid memberEntry = this.getControl("memberentry");
        // The grid's focus row stands for the changed row; rows are addressed by that index for
        // the rest of the method.
        int focusRow = memberEntry.getEntryState().getFocusRow();
        Object dimensionObj = this.getModel().getValue("dimension", focusRow);
        String dimNumber = ((DynamicObject) dimensionObj).getString("number");
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        if (DimMemberTypeEnum.MEMBER == dimMemberType) {
            this.getView().setEnable(Boolean.TRUE, focusRow, "member");
            // 同步模型
            String memberModel = "epm_userdefinedmembertree";
            if (dimensionEnum != null) {
                memberModel = dimensionEnum.getMemberTreemodel();
            }
            this.getModel().setValue("memberclasstype", memberModel, focusRow);
        }
        /* 成员 - 功能函数 */
        else if (DimMemberTypeEnum.FUNCTION == dimMemberType) {
            // 适用对象为非“自身”时，不可使用函数
            if (isNotSelf()) {
                this.getView().showTipNotification(ResManager.loadKDString("适用对象非“自身”时，不允许使用函数类型成员。",
                        "DimensionCombinationEditNewPlugin_6", "epm-eb-formplugin"));
                // 还原之前的现场
                setNeedPropertyChange(false);
                this.getModel().setValue("dimmembertype", oldValue);
                setNeedPropertyChange(true);
                return;
            }
            this.getView().setEnable(Boolean.FALSE, focusRow, "member");
        } else {
            if (SysDimensionEnum.BudgetPeriod == dimensionEnum) {
                this.getView().setEnable(Boolean.TRUE, focusRow, "member");
                this.getModel().setValue("memberclasstype", "eb_dimensionparameter");
            } else {
                this.getView().setEnable(Boolean.FALSE, focusRow, "member");
            }
        }
        this.getModel().setValue("dimview", null);
        this.getModel().setValue("member", null);
    }

    /**
     * Unreferenced records accept any change. For referenced ones the type may move between
     * non-function values but not to or from FUNCTION. Example: PARAM to MEMBER passes; MEMBER to
     * FUNCTION fails.
     */
    private boolean checkMemberTypeChange(Object oldValue, Object newValue) {
        if (!isQuote())
            return true;
        // 原值和新值有一个为函数类型，则不允许操作。（可以为空）
        return !(DimMemberTypeEnum.FUNCTION.getIndex().equals(oldValue)
                || DimMemberTypeEnum.FUNCTION.getIndex().equals(newValue));
    }

    // 适用对象是否不为自身
    private boolean isNotSelf() {
        // An empty applicable object counts as Self, so it never blocks function members.
        Object suitObjectIndex = this.getValue(SUIT_OBJECT, null);
        if (suitObjectIndex == null)
            return false;
        ApplicableObjectEnum suitObject = ApplicableObjectEnum.getEnumByIndex(suitObjectIndex.toString());
        return ApplicableObjectEnum.Self != suitObject;
    }

    /**
     * 按数据集初始化维度成员分录
     */
    private void initMemberEntity(long datasetId) {
        // Used when an account is first chosen: one MEMBER row per dataset dimension other than
        // account and metric, each with its dimension's member tree model. Change type and audit
        // trail rows, and all rows of a referenced record, get a locked member type.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(number);
            // 账户和度量维度不在分录中
            if (SysDimensionEnum.Account != sysDimension && SysDimensionEnum.Metric != sysDimension) {
                int newEntryRow = this.getModel().createNewEntryRow("memberentry");
                this.getModel().setValue("dimension", dimension.getId(), newEntryRow);
                this.getModel().setValue("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex(), newEntryRow);
                // 变化类型、审计追踪或被引用时，成员类型不可修改
                if (SysDimensionEnum.ChangeType == sysDimension || SysDimensionEnum.AuditTrail == sysDimension || isQuote()) {
                    this.getView().setEnable(Boolean.FALSE, newEntryRow, "dimmembertype");
                }
                this.getModel().setValue("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(number), newEntryRow);
            }
        }
    }

    /**
     * The picker flow itself comes from openF7; this plugin adds only one filter. For a referenced
     * record the metric picker lists only metrics with the same data type as metricdatatype, so a
     * referenced combination cannot move to a metric of another data type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        openF7(evt, this, (qFilters, dimNumber) -> {
            // 如果是被引用，度量则需要和度量的类型一致（不可以混用度量成员）。
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber) && isQuote()) {
                qFilters.add(new QFilter("datatype", "=", this.getValue("metricdatatype", null)));
            }
        });
    }

    /**
     * 获取当前维度编码
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a picker key to the dimension it browses: fixed system numbers for account and
        // metric, and for member the dimension of the entry row that has grid focus. Other keys
        // yield null.
        String dimNumber = null;
        switch (controlKey) {
            case "account":
                dimNumber = SysDimensionEnum.Account.getNumber();
                break;
            case "metric":
                dimNumber = SysDimensionEnum.Metric.getNumber();
                break;
            case "member":
                EntryGrid memberEntry = this.getControl("memberentry");
                int focusRow = memberEntry.getEntryState().getFocusRow();
                Object dimensionObj = this.getModel().getValue("dimension", focusRow);
                dimNumber = ((DynamicObject) dimensionObj).getString("number");
                break;
            default:
                break;
        }
        return dimNumber;
    }

    /**
     * Operator and function buttons are consumed before the switch, so their keys never reach it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (addLogicNode(key) || addFunNode(key))
            return;
        switch (key) {
            // 确认
            case "btn_ok":
                // For the formula type saveDimensionCombination only asks the control for the
                // formula and returns false, so the dialog stays open here and saveFormula closes
                // it after the answer arrives.
                if (checkBeforeSave() && saveDimensionCombination()) {
                    this.getView().returnDataToParent("successful");
                    this.getView().close();
                }
                break;
            case "btn_delete":
                // Both deletions act on nodes held by the front-end control; the model is not
                // touched.
                invokeFrontMethod(FormulaFrontMethodEnum.DELETENODE, null, null);
                break;
            case "btn_clear":
                invokeFrontMethod(FormulaFrontMethodEnum.DELETEALLNODES, null, null);
                break;
            case "before":
                // before and next step through the hits cached by search.
                move(false);
                break;
            case "next":
                move(true);
                break;
            default:
                break;
        }
    }

    /**
     * Operator nodes carry id 0 and their expression text as name; combination operands added by
     * treeNodeClick carry their record id instead.
     */
    private boolean addLogicNode(String controlKey) {
        LogicOperationEnum logicOperation = LogicOperationEnum.getLogicEnum(controlKey);
        if (logicOperation != null) {
            Map<String, String> logicNode = new HashMap<>(16);
            logicNode.put("id", "0");
            logicNode.put("name", logicOperation.getExpress());
            invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, logicNode, null);
            return true;
        }
        return false;
    }

    /**
     * Function nodes carry the function's index as id and its expression as name, and use their
     * own front-end method.
     */
    private boolean addFunNode(String controlKey) {
        FunOperationEnum function = FunOperationEnum.getFunctionEnumByKey(controlKey);
        if (function != null) {
            Map<String, String> logicNode = new HashMap<>(16);
            logicNode.put("id", function.getIndex());
            logicNode.put("name", function.getExpress());
            invokeFrontMethod(FormulaFrontMethodEnum.ADDFUNNODE, logicNode, null);
            return true;
        }
        return false;
    }

    /**
     * Any non-empty message from saveValidate blocks the save and is shown inside the generic
     * save-failed text.
     */
    private boolean checkBeforeSave() {
        String checkMessage = saveValidate();
        if (StringUtils.isNotEmpty(checkMessage)) {
            this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1",
                    "DimensionCombinationEditNewPlugin_4", "epm-eb-formplugin", checkMessage));
            return false;
        }
        return true;
    }

    /**
     * 按校验类型执行校验
     */
    public String validate(String checkType) {
        // 是否被引用
        if ("quoteCheck".equals(checkType)) {
            return checkQuote();
        }
        // 成员类型和数据是否合法
        else if ("entityCheck".equals(checkType)) {
            return checkEntity();
        }
        // Any other check type returns null, which counts as passed.
        return null;
    }

    /**
     * 查是否被引用
     */
    private String checkQuote() {
        // Applies only to existing records that QuoteCheck reports as referenced. The stored
        // record is reloaded and compared with the form: first the type, then for numeric types
        // the metric data type, falling back to the account's data type when empty on either side,
        // and finally the member type of each stored dimension. Example: a stored MEMBER row
        // against a current PARAM row for the same dimension blocks the save.
        Long pkId = this.getPkId();
        // 不是编辑不处理
        if (pkId == null || pkId == 0) return null;
        QuoteCheckResult checkResult = QuoteCheck.get().checkQuoteResult(
                new CheckQuote(getModelId(), 0L, Sets.newHashSet(pkId), MemberTypeEnum.DIMGROUP));
        // 查看是否有被引用；没有不处理
        if (!checkResult.isHasQuote())
            return null;
        // 被引用后对数据与原来的不同做了修改，则不允许保存
        DynamicObject combination = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
        // 指标类型
        String dimGroupType = combination.getString(DIM_GROUP_TYPE);
        String curDimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        if (!dimGroupType.equals(curDimGroupType)) {
            return ResManager.loadResFormat("%1不允许修改指标类型。",
                    "DimensionCombinationEditNewPlugin_16", "epm-eb-formplugin", checkResult.getMsg());
        }
        // 公式类型直接返回不处理
        if (DimGroupTypeEnum.FORMULA.getIndex().equals(curDimGroupType)) {
            // Formula combinations are compared by type only.
            return null;
        }
        // 度量类型
        String metricType = combination.getString("metricdatatype");
        if (StringUtils.isEmpty(metricType)) {
            metricType = combination.getDynamicObject("account").getString("dataType");
        }
        String curMetricType = (String) this.getValue("metricdatatype", null);
        if (StringUtils.isEmpty(curMetricType)) {
            curMetricType = (String) this.getValue("account", "dataType");
        }
        if (!metricType.equals(curMetricType)) {
            return ResManager.loadResFormat("%1不允许修改度量类型。",
                    "DimensionCombinationEditNewPlugin_17", "epm-eb-formplugin", checkResult.getMsg());
        }
        // 成员类型
        DynamicObjectCollection memberEntity = combination.getDynamicObjectCollection("memberentry");
        DynamicObjectCollection curMemberEntity = this.getModel().getEntryEntity("memberentry");
        // 各维度的成员类型
        Map<String, DimMemberTypeEnum> memberTypeMap = collectMemberTypes(memberEntity);
        Map<String, DimMemberTypeEnum> curMemberTypeMap = collectMemberTypes(curMemberEntity);
        // 逐一校验
        for (Map.Entry<String, DimMemberTypeEnum> memberType : memberTypeMap.entrySet()) {
            String dimKey = memberType.getKey();
            DimMemberTypeEnum memberTypeValue = memberType.getValue();
            DimMemberTypeEnum typeEnum = curMemberTypeMap.get(dimKey);
            // A dimension absent from the form, or with an unchanged type, passes; the first
            // difference ends the loop with an error.
            if (typeEnum == null || memberTypeValue == typeEnum) continue;
            return ResManager.loadResFormat("%1不允许修改成员类型。",
                    "DimensionCombinationEditNewPlugin_18", "epm-eb-formplugin", checkResult.getMsg());
        }
        return null;
    }

    /**
     * Maps dimension number to member type; a null collection yields an empty map and duplicate
     * dimension numbers keep the last row.
     */
    private Map<String, DimMemberTypeEnum> collectMemberTypes(DynamicObjectCollection memberEntity) {
        Map<String, DimMemberTypeEnum> memberTypes = new HashMap<>(16);
        if (memberEntity == null) {
            return memberTypes;
        }
        for (DynamicObject dynamicObject : memberEntity) {
            String dimKey = dynamicObject.getString("dimension.number");
            String dimMemberType = dynamicObject.getString("dimmembertype");
            memberTypes.put(dimKey, DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberType));
        }
        return memberTypes;
    }

    /**
     * 成员类型和数据值是否合法
     */
    private String checkEntity() {
        // Numeric combinations only. Every MEMBER row needs a member, and all empty ones are
        // reported together by dimension name. Function and parameter dimensions are collected
        // into RefDimColInfo; for a referenced record their derived strings must equal the stored
        // refparamdimnums and reffunctiondimnums. When the applicable object is not Self, function
        // rows and metric data types outside AnalyseReportUtil.dataTypes are refused.
        String curDimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        // 公式类型直接返回不处理
        if (DimGroupTypeEnum.FORMULA.getIndex().equals(curDimGroupType)) {
            return null;
        }
        // 是否包含函数类型成员
        boolean isContainFunMember = false;
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("memberentry");
        List<String> emptyMemberDim = new ArrayList<>(16);
        for (DynamicObject entry : entity) {
            String dimMemberType = entry.getString("dimmembertype");
            String dimNum = entry.getString("dimension.number");
            DimMemberTypeEnum type = DimMemberTypeEnum.getDimMemberTypeEnumByIndex(dimMemberType);
            if (DimMemberTypeEnum.MEMBER == type) {
                Object member = entry.get("member");
                if (member == null) {
                    emptyMemberDim.add(entry.getString("dimension.name"));
                }
            } else if (DimMemberTypeEnum.FUNCTION == type) {
                refDimColInfo.getRefFunctionDims().add(dimNum);
                isContainFunMember = true;
            } else if (DimMemberTypeEnum.PARAM == type) {
                refDimColInfo.getRefParamDims().add(dimNum);
            }
        }
        // 空，则提示
        if (emptyMemberDim.size() != 0) {
            // Checked before the reference comparison, so empty members are reported first.
            return ResManager.loadResFormat("维度设置中维度 %1 的成员为空。",
                    "DimensionCombinationEditNewPlugin_3", "epm-eb-formplugin",
                    emptyMemberDim.stream().collect(Collectors.joining("“，”", "“", "”"))
            );
        }
        // 被引用时，维度参数和函数类型不允许修改
        Long pkId = this.getPkId();
        if (isQuote() && pkId != 0) {
            RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, getModelId(), getBizModelId());
            DynamicObject combination = QueryServiceHelper.queryOne(getEntityId(), "refparamdimnums,reffunctiondimnums", new QFilter[]{new QFilter("id", "=", pkId)});
            String paramValue = combination.getString("refparamdimnums");
            String funValue = combination.getString("reffunctiondimnums");
            if (!paramValue.equals(refDimStrInfo.getRefParamDims()) || !funValue.equals(refDimStrInfo.getRefFunctionDims())) {
                return ResManager.loadKDString("该指标已被引用，不允许修改维度参数或函数类型。", "DimensionCombinationEditNewPlugin_14", "epm-eb-formplugin");
            }
        }
        // Evaluated once and shared by both applicable-object checks below.
        final boolean notSelf = isNotSelf();
        if (isContainFunMember && notSelf) {
            return ResManager.loadKDString("适用对象非“自身”时，不允许使用函数类型成员。", "DimensionCombinationEditNewPlugin_9", "epm-eb-formplugin");
        }
        // 非数值类型是否使用
        String dataType = (String) this.getValue("metricdatatype", null);
        if (!AnalyseReportUtil.dataTypes.contains(dataType) && notSelf) {
            return ResManager.loadKDString("适用对象非“自身”时，不允许使用非数值度量成员。", "DimensionCombinationEditNewPlugin_15", "epm-eb-formplugin");
        }
        return null;
    }

    /**
     * Limits record queries to the current business model.
     */
    public QFilter getExtraFilter() {
        return new QFilter("bizmodel", "=", getBizModelId());
    }

    public String getEntityId() {
        return VariableTypeEnum.Combination.getMetadata();
    }

    /**
     * This form's two checks run after the base checks, in this order; validate dispatches each
     * name.
     */
    @Override
    public List<String> getAllCheckTypes() {
        List<String> baseCheckTypes = getBaseCheckTypes();
        // 添加被引用的校验
        baseCheckTypes.add("quoteCheck");
        // 添加类型校验
        baseCheckTypes.add("entityCheck");
        return baseCheckTypes;
    }

    /**
     * 是否被引用
     * @return true 被引用； false 没有被引用（可随意修改）
     */
    private boolean isQuote() {
        // True only after initControlStatus found references for an existing record; new records
        // and copies never set the flag.
        return getPageCache().get("isQuote") != null;
    }

    /**
     * 保存指标属性数据
     */
    private boolean saveDimensionCombination() {
        // 成员类型选择为公式类型，则进行公式解析
        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        // Numeric save path, reached after checkBeforeSave passed. It builds the record from form
        // values, records quote entries for account, metric and entry members, clears the formula
        // fields and derives the parameter and function dimension strings. If the record is
        // referenced and was renamed, every combination that references it has its formula rebuilt
        // with the new name. All writes share one transaction.
        DimGroupTypeEnum dimGroupTypeEnum = DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType);
        // Formula saving completes asynchronously in saveFormula; false keeps the caller from
        // closing the dialog now.
        if (DimGroupTypeEnum.FORMULA == dimGroupTypeEnum) {
            invokeFrontMethod(FormulaFrontMethodEnum.GETFORMULA, null, "saveFormula");
            return false;
        }
        // Filled by getBaseInfoDynamicObject only when a referenced record's name changed; an
        // empty builder means no dependent formula needs rewriting.
        StringBuilder name_new = new StringBuilder();
        // 基础数据框
        DynamicObject dimensionCombination = getBaseInfoDynamicObject(name_new);
        long modelId = dimensionCombination.getLong("model");
        long combineId = dimensionCombination.getLong("id");
        /*操作引用关系表集合*/
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        dimensionCombination.set(SUIT_OBJECT, this.getValue(SUIT_OBJECT, null));
        // 账户
        DynamicObject account = (DynamicObject) this.getValue("account", null);
        // Account and metric each become a quote entry against this combination's id, scoped to
        // the account's dataset.
        dimensionCombination.set("account", account.getLong("id"));
        long datasetId = account.getLong("dataset.id");
        dimensionCombination.set("dataset", datasetId);
        // 账户需要保存到引用表
        quotes.add(new MemberQuoteDao(modelId, datasetId, account.getLong("dimension.id"),
                account.getLong("id"), MemberQuoteResourceEnum.DimGroup, combineId));
        // 度量
        DynamicObject metric = (DynamicObject) this.getValue("metric", null);
        dimensionCombination.set("metric", metric.getLong("id"));
        // 度量成员也需要保存到引用表
        quotes.add(new MemberQuoteDao(modelId, datasetId, metric.getLong("dimension.id"),
                metric.getLong("id"), MemberQuoteResourceEnum.DimGroup, combineId));
        String dataType = metric.getString("datatype");
        dimensionCombination.set("metricdatatype", dataType);
        // 货币类型度量需要保存单位
        if (isCurrencyMetric(dataType)) {
            // A unit is written only for currency metrics; for other data types the unit field is
            // left as the record already holds it.
            dimensionCombination.set("unit", this.getValue("unit", null));
        }
        // 处理单据体信息
        DynamicObjectCollection memberEntity = dimensionCombination.getDynamicObjectCollection("memberentry");
        // Stored rows are cleared and replaced by the form rows, copying each field the stored
        // entry type defines.
        memberEntity.clear();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("memberentry");
        for (DynamicObject entry : entity) {
            DynamicObject memberEntry = memberEntity.addNew();
            DataEntityPropertyCollection properties = memberEntry.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                memberEntry.set(name, entry.get(name));
            }
        }
        // 保存数据与引用关系
        AnalyseReportUtil.getInstance().selMemberEntryQ(modelId, true, memberEntity,
                MemberQuoteResourceEnum.DimGroup, quotes, refDimColInfo, datasetId, combineId);
        // 默认不参与计算（按非公式类型保存）
        dimensionCombination.set("unit_formula", "0");
        // 公式与公式名称
        dimensionCombination.set("formula", "");
        // A numeric combination keeps no formula: both formula texts are stored empty, alongside
        // unit_formula set to 0.
        dimensionCombination.set("formula_show", "");
        // 获取依赖维度和函数的code数据
        RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, getModelId(), getBizModelId());
        dimensionCombination.set("refparamdimnums", refDimStrInfo.getRefParamDims());
        dimensionCombination.set("reffunctiondimnums", refDimStrInfo.getRefFunctionDims());
        // 需要额外保存的数据集合
        DynamicObject[] dimGroups = null;
        // 被引用且名称修改时，同步更新引用该指标的公式
        if (name_new.length() != 0) {
            // Loads every combination that references this one so its formula can carry the new
            // name.
            Long dimCombineId = this.getPkId();
            Set<Long> dimGroupIds = (Set<Long>) DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                    new Object[]{modelId, 0L, Collections.singleton(dimCombineId), MemberQuoteResourceEnum.DimGroup.getType()});
            String pkId = dimCombineId.toString();
            // 加载引用该指标的指标数据
            dimGroups = BusinessDataServiceHelper.load(dimGroupIds.toArray(), EntityMetadataCache.getDataEntityType(getEntityId()));
            for (DynamicObject dimGroup : dimGroups) {
                String formulaString = dimGroup.getString("formula");
                // 解析转义成前台公式
                List<Map<String, String>> formulaNodeList = parseToFrontNodes(formulaString);
                // 重新保存名称到公式中
                StringBuilder formulaToShow = new StringBuilder();
                // The pair of this record's id and new name is handed to parseToFormulaString,
                // which yields both the stored formula and its display text.
                formulaString = parseToFormulaString(formulaNodeList, formulaToShow, new Pair<>(pkId, name_new.toString()));
                dimGroup.set("formula_show", formulaToShow.toString());
                dimGroup.set("formula", formulaString);
            }
        }
        // With no quote entries at all, a placeholder with zero dataset, dimension and member
        // still ties a quote record to this combination id.
        if (quotes.size() == 0) {
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, 0L, MemberQuoteResourceEnum.DimGroup, combineId));
        }
        // The combination, any rewritten dependents and the quote save share one transaction; an
        // exception marks it for rollback, is logged and is rethrown as KDBizException with the
        // same message, so the dialog does not close.
        try (TXHandle tx = TX.required("saveNumber")) {
            // 指标属性数据信息保存
            try {
                SaveServiceHelper.save(new DynamicObject[]{dimensionCombination});
                // 额外保存的指标数据保存
                if (dimGroups != null) {
                    SaveServiceHelper.save(dimGroups);
                }
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
            } catch (Exception ex) {
                tx.markRollback();
                log.error("DimensionCombinationEditNewPlugin_saveNumberFailed: \n" + ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return true;
    }

    /**
     * New records get a fresh global id plus creator and creation time; edits reload the stored
     * record so fields not set here keep their stored values. Both get modifier, modification time
     * and the header fields from the form.
     */
    private DynamicObject getBaseInfoDynamicObject(StringBuilder name_new) {
        Long dimCombineId = this.getPkId();
        String metadataModel = getEntityId();
        Long userId = getUserId();
        Date now = TimeServiceHelper.now();
        ILocaleString name = (ILocaleString) this.getValue("name", null);
        DynamicObject dimensionCombination;
        if (dimCombineId == 0) {
            dimensionCombination = BusinessDataServiceHelper.newDynamicObject(metadataModel);
            dimensionCombination.set("id", DB.genGlobalLongId());
            // 创建人和创建时间
            dimensionCombination.set("creater", userId);
            dimensionCombination.set("createdate", now);
        }
        // 编辑时加载原数据，被引用且名称修改时记录新名称
        else {
            dimensionCombination = BusinessDataServiceHelper.loadSingle(dimCombineId, metadataModel);
            // The current-language form name is compared with the stored name; only a referenced
            // record records a rename.
            if (isQuote() && !name.getLocaleValue().equals(dimensionCombination.getString("name"))) {
                name_new.append(name);
            }
        }
        // 修改人和修改时间
        dimensionCombination.set("modifier", userId);
        dimensionCombination.set("modifydate", now);
        // 基础数据
        dimensionCombination.set("number", this.getValue("number", null));
        dimensionCombination.set("name", name);
        dimensionCombination.set("description", this.getValue("description", null));
        dimensionCombination.set("model", this.getValue("model", "id"));
        dimensionCombination.set("bizmodel", this.getValue("bizmodel", "id"));
        String dataFormat = (String) this.getValue("dataformat", null);
        dimensionCombination.set("dataformat", dataFormat);
        // 根据格式取值
        int digit;
        // The NUMBER format reads its own digit key; any other format reads the RATE key.
        if (DataFormatTypeEnum.NUMBER.getIndex().equals(dataFormat)) {
            digit = (int) this.getValue(DataFormatTypeEnum.NUMBER.getReferDigitKey(), null);
        } else {
            digit = (int) this.getValue(DataFormatTypeEnum.RATE.getReferDigitKey(), null);
        }
        dimensionCombination.set("digit", digit);
        String dimGroupType = (String) this.getValue(DIM_GROUP_TYPE, null);
        dimensionCombination.set(DIM_GROUP_TYPE, dimGroupType);
        return dimensionCombination;
    }

    private boolean isCurrencyMetric(String dataType) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType);
    }

    /**
     * Adds the clicked combination to the formula as an operand node carrying its record id and
     * name; if no record has that id, nothing is sent.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // 获取数据
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(nodeId));
        DynamicObject combine = QueryServiceHelper.queryOne(getEntityId(), "id, name", new QFilter[]{qFilter});
        if (combine != null) {
            // 封装数据
            Map<String, String> formulaNode = new HashMap<>(16);
            formulaNode.put("id", combine.getString("id"));
            formulaNode.put("name", combine.getString("name"));
            invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, formulaNode, null);
        }
    }

    /**
     * 获取模型
     */
    @Override
    public Long getModelId() {
        return (Long) this.getValue(MODEL, "id");
    }

    /**
     * 获取业务模型
     */
    @Override
    public Long getBizModelId() {
        return (Long) this.getValue("bizmodel", "id");
    }

    /**
     * 获取当前编辑数据的主键
     */
    public Long getPkId() {
        return getPageCachedId(PK_ID);
    }

    private Long getCopyId() {
        return getPageCachedId("copyId");
    }

    /**
     * The page cache wins; on first use the show parameter value is copied into the cache, so
     * later calls read the same id from there.
     */
    private Long getPageCachedId(String cacheKey) {
        // 优先从页面缓存中取
        String cacheInfo = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheInfo)) {
            Object cacheInfoObj = this.getView().getFormShowParameter().getCustomParam(cacheKey);
            if (cacheInfoObj != null) {
                cacheInfo = cacheInfoObj.toString();
                getPageCache().put(cacheKey, cacheInfo);
            }
        }
        return ConvertUtils.toLong(cacheInfo);
    }

    /**
     * 调用前台方法
     */
    private void invokeFrontMethod(FormulaFrontMethodEnum formulaFrontMethod, Object dataObj, String callbackEndMethod) {
        // Each call is one command to the formula control: a fresh uuid string, the front-end
        // method name, and optional data and callback name. The callback names passed in this
        // class (setFormulaStatus, existFormulaCheck, saveFormula) are event names that
        // customEvent dispatches.
        InvokeParam invokeParam = new InvokeParam();
        invokeParam.setUuidString(StrUtils.getUuidIdWithDataString());
        invokeParam.setFrontMethod(formulaFrontMethod.getMethodName());
        if (dataObj != null) {
            invokeParam.setDataObject(dataObj);
        }
        if (StringUtils.isNotEmpty(callbackEndMethod)) {
            invokeParam.setCallbackEndMethod(callbackEndMethod);
        }
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        customControl.setData(invokeParam);
    }

    /**
     * A nesting counter rather than a flag: false decrements, true increments, and handlers run
     * only at zero. Example: two nested suppressions take it from 0 to -2, and both restores are
     * needed before events are handled again, so every false must be paired with a true.
     */
    private void setNeedPropertyChange(boolean isNeed) {
        if (isNeed) {
            needPropertyChange++;
        } else {
            needPropertyChange--;
        }
    }

    private Boolean needPropertyChange() {
        return needPropertyChange == 0;
    }

    /**
     * Cancel leaves the restored old type and its data untouched. OK on changeDimGroupType flips
     * the type and clears the data of the type left behind.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 点了取消，按钮不处理
        if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }
        // 切换指标类型
        if ("changeDimGroupType".equals(messageBoxClosedEvent.getCallBackId())) {
            // 切换指标类型并清空原类型数据
            setContraryShowDimGroupType();
            // 聚焦公式面板
            focusFormulaPanel();
        }
    }

    /**
     * Entry point for answers from the formula control; the event name is the callback name given
     * to invokeFrontMethod, and the arguments carry its data, such as the formula node array.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        switch (eventName) {
            // 是否存在公式
            case "existFormulaCheck":
                existFormulaCheck(eventArgs);
                break;
            // 解析保存公式
            case "saveFormula":
                saveFormula(eventArgs);
                break;
            // 重新构建公式数据
            case "rebuildFormula":
                rebuildFormulaInfo();
                break;
            case "setFormulaStatus":
                setFormulaStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Answer to INITFORMULA: a referenced record's formula becomes read-only in the control.
     */
    private void setFormulaStatus() {
        if (isQuote()) {
            invokeFrontMethod(FormulaFrontMethodEnum.SETUNABLEEDIT, null, null);
        }
    }

    /**
     * Re-reads the stored formula of the current record and sends its nodes to the control one
     * ADDNODE call at a time.
     */
    private void rebuildFormulaInfo() {
        Long dimCombineId = this.getPkId();
        DynamicObject query = QueryServiceHelper.queryOne(getEntityId(), "formula", new QFilter[]{new QFilter("id", "=", dimCombineId)});
        List<Map<String, String>> formulaNodeList = parseToFrontNodes(query.getString("formula"));
        for (Map<String, String> formulaNodeData : formulaNodeList) {
           invokeFrontMethod(FormulaFrontMethodEnum.ADDNODE, formulaNodeData, null);
        }
    }

    /**
     * Answer to the GETFORMULA request made on OK. The node array is converted to maps, turned
     * into the stored formula string plus display text, and validated; only a passing formula is
     * saved, after which the dialog returns successful and closes. Empty arguments mean the editor
     * holds no formula, and the save is refused.
     */
    private void saveFormula(String eventArgs) {
        if (StringUtils.isNotEmpty(eventArgs)) {
            // 解析为Json数组对象
            JSONArray jsonArray = JSONArray.parseArray(eventArgs);
            // 转为List<Map>
            List<Map<String, String>> formulaNodes = convertToList(jsonArray);
            // 解析转义成后台公式 & 重新保存名称到公式中
            StringBuilder formulaToShow = new StringBuilder();
            String formulaString = parseToFormulaString(formulaNodes, formulaToShow, null);
            // 检查公式
            FormulaCheckResult checkResult  = checkFormulaNodes(formulaString);
            if (!checkResult.getSuccess()) {
                this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1", "DimensionCombinationEditNewPlugin_4", "epm-eb-formplugin", checkResult.getErrMessage()));
                return;
            }
            saveFormulaToDataBase(checkResult.getRelateDimGroups(), formulaString, formulaToShow);
            // 保存成功
            this.getView().returnDataToParent("successful");
            this.getView().close();
        }
        else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，公式不允许为空。", "DimensionCombinationEditNewPlugin_5", "epm-eb-formplugin"));
        }
    }

    /**
     * Saves a formula combination. Numeric fields are reset: no account, dataset, metric, unit or
     * entry rows, applicable object "1" and currency as metric data type. Parameter and function
     * dimensions are gathered from the combinations the formula references, and one DIMGROUP quote
     * per referenced combination is saved in the same transaction, or a single placeholder when
     * there are none.
     */
    private void saveFormulaToDataBase(List<Long> relateDimGroups, String formulaString, StringBuilder formulaToShow) {
        // 基础数据框
        DynamicObject dimensionCombination = getBaseInfoDynamicObject(new StringBuilder());
        dimensionCombination.set("formula", formulaString);
        dimensionCombination.set("formula_show", formulaToShow.toString());
        dimensionCombination.set(SUIT_OBJECT, "1");
        dimensionCombination.set("account", 0L);
        dimensionCombination.set("dataset", 0L);
        dimensionCombination.set("metric", 0L);
        dimensionCombination.set("unit", "0");
        dimensionCombination.set("metricdatatype", MetricDataTypeEnum.CURRENCY.getIndex());
        dimensionCombination.set("unit_formula", this.getValue("unit_formula", null));
        // 处理单据体信息
        DynamicObjectCollection memberEntity = dimensionCombination.getDynamicObjectCollection("memberentry");
        memberEntity.clear();
        dimensionCombination.set("memberentry", memberEntity);
        // 获取依赖维度和函数的code数据
        RefDimColInfo refDimColInfo = getRefDimColInfos(relateDimGroups);
        RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, getModelId(), getBizModelId());
        dimensionCombination.set("refparamdimnums", refDimStrInfo.getRefParamDims());
        dimensionCombination.set("reffunctiondimnums", refDimStrInfo.getRefFunctionDims());
        // 保存指标引用数据
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        long modelId = dimensionCombination.getLong("model");
        long combineId = dimensionCombination.getLong("id");
        relateDimGroups.forEach(e -> quotes.add(new MemberQuoteDao(modelId, 0L,
                0L, e, MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.DimGroup, combineId)));
        if (quotes.size() == 0) {
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, 0L, MemberQuoteResourceEnum.DimGroup, combineId));
        }
        try (TXHandle tx = TX.required("saveFormula")) {
            // 指标属性数据信息保存
            try {
                SaveServiceHelper.save(new DynamicObject[]{dimensionCombination});
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
            } catch (Exception ex) {
                tx.markRollback();
                log.error("DimensionCombinationEditNewPlugin_saveFormulaFailed: \n" + ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Loads the referenced combinations' entry rows through the cache and collects every FUNCTION
     * and PARAM dimension number; rows of other types are ignored.
     */
    private RefDimColInfo getRefDimColInfos(List<Long> relateDimGroups) {
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        QFilter qFilter = new QFilter("id", "in", relateDimGroups);
        // 从缓存获取
        Map<Object, DynamicObject> combinations = BusinessDataServiceHelper.loadFromCache(getEntityId(),
                "memberentry.dimmembertype, memberentry.dimension", new QFilter[]{qFilter});
        for (DynamicObject combination : combinations.values()) {
            DynamicObjectCollection memberEntry = combination.getDynamicObjectCollection("memberentry");
            // 循环处理
            for (DynamicObject memberRow : memberEntry) {
                String dimMemberType = memberRow.getString("dimmembertype");
                String dimNum = memberRow.getString("dimension.number");
                // 成员 - 功能函数
                if (DimMemberTypeEnum.FUNCTION.getIndex().equals(dimMemberType)) {
                    refDimColInfo.getRefFunctionDims().add(dimNum);
                }
                // 成员 - 参数
                else if (DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)) {
                    refDimColInfo.getRefParamDims().add(dimNum);
                }
            }
        }
        return refDimColInfo;
    }

    /**
     * Validation failures thrown as KDBizException become a failed result carrying the message;
     * any other exception is rethrown as KDBizException.
     */
    private FormulaCheckResult checkFormulaNodes(String formulaString) {
        FormulaCheckResult checkResult = new FormulaCheckResult();
        try {
            checkResult = AnalyseReportUtil.getInstance().parseToFormulaNode(formulaString, getModelId(), getBizModelId(), true);
        } catch (Exception ex) {
            if (ex instanceof KDBizException) {
                checkResult.setSuccess(false);
                checkResult.setErrMessage(ex.getMessage());
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        return checkResult;
    }

    private String parseToFormulaString(List<Map<String, String>> formulaNodes, StringBuilder formulaToShow, Pair<String, String> baseInfo) {
        return AnalyseReportUtil.getInstance().parseToFormulaString(formulaNodes, formulaToShow, baseInfo);
    }

    /**
     * Null elements are dropped; each remaining element is re-serialized and read back as a
     * HashMap node.
     */
    private List<Map<String, String>> convertToList(JSONArray jsonArray) {
        // 转为List<Map>
        List<Map<String, String>> formulaNodes = new ArrayList<>(16);
        if (jsonArray.size() == 0) {
            return formulaNodes;
        }
        for (Object json : jsonArray) {
            if (json != null) {
                formulaNodes.add(SerializationUtils.fromJsonString(json.toString(), HashMap.class));
            }
        }
        return formulaNodes;
    }

    /**
     * Non-empty arguments mean the control holds a formula, so switching to numeric needs
     * confirmation. Empty arguments switch straight to NUMBER with listening suppressed and show
     * the numeric panel.
     */
    private void existFormulaCheck(String eventArgs) {
        if (StringUtils.isNotEmpty(eventArgs)) {
            this.getView().showConfirm(ResManager.loadKDString("切换指标类型将会清空当前类型的数据，是否确定？",
                            "DimensionCombinationEditNewPlugin_0", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeDimGroupType", this));
        } else {
            setNeedPropertyChange(false);
            this.getModel().setValue(DIM_GROUP_TYPE, DimGroupTypeEnum.NUMBER.getIndex());
            setNeedPropertyChange(true);
            setShowDimGroupType(DimGroupTypeEnum.NUMBER.getIndex());
        }
    }

    /**
     * Member picker results are filled back by handleMemberFillBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        handleMemberFillBack(evt);
    }

    private void focusFormulaPanel() {
        invokeFrontMethod(FormulaFrontMethodEnum.FOCUSFORMULA, null, null);
    }

    /**
     * Searches the cached operand tree by text, drops the root from the hits, focuses the first
     * hit and caches all hits for before and next. A search with no hits removes the cached list
     * so before and next do nothing; empty text or an uncached tree leaves everything as it was.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text))
            return;
        // 缓存中取树
        TreeNode root = getRootNode();
        if (root == null)
            return;
        // 获取名字包含text的所有子节点
        List<TreeNode> matchedNodes = new ArrayList<>(16);
        root.getTreeNodeListByText(matchedNodes, text, 5);
        // 移除根节点
        TreeNode toRemoveNode = null;
        for (TreeNode matchedNode : matchedNodes) {
            // The root is labelled root and can match the search text, so it is removed by its id.
            if ("0".equals(matchedNode.getId())) {
                toRemoveNode = matchedNode;
                break;
            }
        }
        if (toRemoveNode != null) {
            matchedNodes.remove(toRemoveNode);
        }
        // 定位到第一个匹配节点
        if (matchedNodes.size() != 0) {
            TreeView treeView = this.getControl("treeviewap");
            treeView.focusNode(matchedNodes.get(0));
            putCache("matchedNodes", matchedNodes);
        } else {
            getPageCache().remove("matchedNodes");
        }
    }

    /**
     * Rebuilt from the JSON cached by initNumberColTree on every call; null when no tree was
     * cached.
     */
    private TreeNode getRootNode() {
        String wholeTree = getPageCache().get("wholeTree");
        if (StringUtils.isEmpty(wholeTree))
            return null;
        // 获取整棵树
        return SerializationUtils.fromJsonString(wholeTree, TreeNode.class);
    }

    /**
     * @param isNext true 是下一个 ； false 是上一个
     */
    private void move(boolean isNext) {
        // Moves focus through the cached hits relative to the focused node. A focused hit steps
        // one place, with tips at either end. A focused non-hit uses its position among the root's
        // children: next picks the first hit after it, previous the last hit before it. Example:
        // hits at child positions 3, 7 and 9 with focus on position 5: next sets pos 0,
        // incremented to 1, focusing position 7; previous sets pos 1, decremented to 0, focusing
        // position 3.
        String matchedNodesJson = getPageCache().get("matchedNodes");
        if (StringUtils.isEmpty(matchedNodesJson)) return;
        List<TreeNode> matchedNodes = ObjectSerialUtil.parseObject(matchedNodesJson,
                new TypeReference<List<TreeNode>>() {
                });
        // 没有找到相关树节点
        if (matchedNodes.size() == 0)
            return;
        // 缓存中取树
        TreeNode root = getRootNode();
        if (root == null)
            return;
        TreeView treeView = this.getControl("treeviewap");
        // 焦点树id
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId);
        if (treeNode == null) {
            return;
        }
        // 焦点节点在匹配节点中的位置
        int index = getIndexFromNodeArray(matchedNodes, treeNode);
        // For a non-hit, pos is set one place short of the chosen hit so the shared increment or
        // decrement below lands on it; -999 means no hit lies in the requested direction.
        int pos;
        // 说明焦点定位时，选择到了关联树节点(暂时认为是父节点）
        if (index == -1) {
            // 取出父节点下的子节点
            List<TreeNode> children = root.getChildren();
            // 获取当前节点的位置
            int curPos = getIndexFromNodeArray(children, treeNode);
            // 记录移动索引位置
            pos = -999;
            // 获取要移动的索引
            if (isNext) {
                for (int i = 0; i < matchedNodes.size(); i++) {
                    TreeNode matchedNode = matchedNodes.get(i);
                    int matchIndex = getIndexFromNodeArray(children, matchedNode);
                    if (matchIndex > curPos) {
                        pos = i - 1;
                        break;
                    }
                }
            } else {
                for (int i = matchedNodes.size() - 1; i >= 0; i--) {
                    TreeNode matchedNode = matchedNodes.get(i);
                    int matchIndex = getIndexFromNodeArray(children, matchedNode);
                    if (matchIndex < curPos) {
                        pos = i + 1;
                        break;
                    }
                }
            }
        } else {
            pos = index;
        }
        // 找到了节点，定位关联节点
        if (pos != -999) {
            // 是首个数据且是上一个，则提示
            if (pos == 0 && !isNext) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。",
                        "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin"));
                return;
            }
            // 最后一个数据且是下一个，则提示
            else if (isNext && pos == matchedNodes.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。",
                        "RuleControlAccountsInfoPlugin_3", "epm-eb-formplugin"));
                return;
            }
            // 定位
            if (isNext) {
                // pos is within bounds here because the end cases returned above.
                pos++;
            } else {
                pos--;
            }
            TreeNode matchedNode = matchedNodes.get(pos);
            treeView.focusNode(matchedNode);
        }
        // 没有找到节点，定位在匹配数据的第一个节点
        else {
            // 定位
            TreeNode matchedNode = matchedNodes.get(0);
            // With no hit in the requested direction, focus falls back to the first hit; moving
            // next past the last hit lands there without a tip.
            treeView.focusNode(matchedNode);
            if (!isNext) {
                this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。",
                        "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Compares nodes by id only; returns -1 for a null or empty list or when nothing matches.
     */
    private int getIndexFromNodeArray(List<TreeNode> nodes, TreeNode curNode) {
        if (nodes == null || nodes.size() == 0) return -1;
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode node = nodes.get(i);
            if (node.getId().equals(curNode.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Delegates to dealAfterF7Select.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        dealAfterF7Select(afterF7SelectEvent);
    }
}
