/*
 * Runs the form where a rule function is picked and its arguments are filled in, then handed to a
 * per-function delegate that saves it. Custom parameters on the form (model id, dataset, business
 * model, main dimension and, when editing, the serialized existing function) seed the page. The
 * function chosen in the grid decides which item panels are shown, which dimensions are listed and
 * which delegate (an AbstractFunctionEditPlugin loaded by reflection) gets property changes and
 * the save. Pop-up selectors report back through closedCallBack: display text goes into the model
 * field and the machine-readable payload goes into the page cache under the same item key. Flags
 * such as childIsFun record whether that slot holds a nested function. Search text and the search
 * cursor also live in the page cache, so next and previous continue from the last match.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements the row-click, before-F7 and search-enter listener interfaces. initialize attaches it
 * to the function grid, and registerListener attaches it to the search box; state between requests
 * is kept in the page cache rather than in fields, apart from the lazily built delegate.
 */
public class RuleFunctionEditPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
        SearchEnterListener{
    /**
     * Grid of selectable functions; each row carries only the function name in the functionname
     * field, and the selected row decides getCurrentFunctionName.
     */
    protected final static String functionEntityKey = "entryentity"; //函数实体
    private static final String returnentityKey = "returnentity"; //当函数 返回为维度成员时，指定返回结果维度的 实体

    private static final String itemexplain = "itemexplain"; //成员选择控件说明
    private static final String functionexplain = "functionexplain"; //函数说明

    private static final String BTNOK = "btnok"; //函数确定按钮

    private static final String search_pre = "searchbefore"; //查找按钮
    private static final String search_next = "searchnext"; //查找按钮
    /**
     * Sentinel arguments for getOrSetSearchRowIndex: -1 reads the cached cursor and -2 deletes it,
     * while any value of 0 or more is stored as the new cursor. -1 is also the read argument for
     * getOrSetSelectFunctionRowAfterInit.
     */
    private static final int search_rowIndex_forGet = -1;
    protected static final int search_rowIndex_forRemove = -2;
    /**
     * Page-cache key holding the row index of the last search match as a decimal string.
     */
    private static final String search_rowIndex_key = "function_search_rowIndex";
    /**
     * Page-cache key holding the lowercased search text, so that searchNext and searchPre can
     * reuse it.
     */
    private static final String function_search_str = "function_search_str";
    protected final static String functionType_key = "functiontype";


    private static final String SINGLESELECT = "singleselect";
    //多选控件选择函数或者成员
    private static final String MulMembChoose = "eb_rulechoce"; //多选控件 选择函数或者成员 标识
    /**
     * MulMembChoose is the form id of the chooser that asks whether to pick members or build a
     * nested function, and it is also its callback id for the multi-select path. SingleMembChoose
     * is used only as the callback id and backKey of the single-select path, which opens the same
     * chooser form.
     */
    private static final String SingleMembChoose = "eb_rulechoce2"; //单选控件 选择函数或者成员 标识

    /**
     * Callback ids of the attribute-value flow: the FUN id comes back from the member-or-function
     * chooser, and the MEM id comes back from the attribute-value list F7.
     */
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_FUN = "close_callback_attributeval_fun";
    private static final String CLOSE_CALLBACK_ATTRIBUTEVAL_MEM = "close_callback_attributeval_mem";

    /**
     * Built by getFunctionEditPlugin the first time a function is selected, then reused for the
     * life of this plugin instance, keeping the function name it was given at creation.
     */
    private AbstractFunctionEditPlugin functionEditPlugin = null;

    @Override
    public void initialize() {
        try{
            super.initialize();
            // Row clicks on the function grid reach entryRowClick, which switches the active
            // function.
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.addRowClickListener(this);
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#initialize",e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Click handling for the item buttons, the OK button, the two search arrows and the
            // controls keyed "member" and "period"; click dispatches on these keys.
            this.addClickListeners(new String[]{FunctionItemEnum.RETURNPERIOD.getKey(), FunctionItemEnum.DIMEMBERRANGE.getKey(),
                    FunctionItemEnum.ACCOUNT.getKey(), FunctionItemEnum.DIMEMBER.getKey(), BTNOK, search_pre, search_next,
                    "member", "period",
                    FunctionItemEnum.ATTRIBUTEVAL.getKey(),FunctionItemEnum.RELATIONFUN.getKey(), FunctionItemEnum.DIMGROUP.getKey(), FunctionItemEnum.STRINGFUN.getKey()});
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#registerListener",ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Order matters: the type combo is filtered first, then initFunctionList fills the
            // grid, selects a function and writes the resolved type into functiontype, which is
            // read next.
            updateFunTypeList();
            initFunctionList();

            String functiontype = (String) this.getModel().getValue(functionType_key);
            String functionName = getCurrentFunctionName();
            // For the "all", "relation" and string types the dimension combo leaves out the main
            // and Metric dimensions and the attribute hook runs; every other type lists all
            // dimensions of the dataset.
            if ("all".equals(functiontype)
                    || "relation".equals(functiontype)
                    || RuleFunctionTypeEnum.String.getKey().equals(functiontype)) {
                initDimensionList2(functionName);
                initAttribute();
            } else {
                initDimensionList(functionName);
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#afterCreateNewData",ex);
        }
    }

    /**
     * 更新函数类型列表
     */
    protected void updateFunTypeList() {
        // The Finance type is offered only when the main dimension is Account (isShowFiFunction).
        // Otherwise the combo is rebuilt from every other RuleFunctionTypeEnum value, using the
        // name as caption and the key as value.
        if (!isShowFiFunction()) {
            ComboEdit itemc = this.getControl(functionType_key);
            List<ComboItem> com = new ArrayList<>(16);
            for (RuleFunctionTypeEnum functionTypeEnum : RuleFunctionTypeEnum.values()) {
                if (functionTypeEnum != RuleFunctionTypeEnum.Finance) {
                    com.add(new ComboItem(new LocaleString(functionTypeEnum.getName()), functionTypeEnum.getKey()));
                }
            }
            itemc.setComboItems(com);
        }
    }


    /**
     * Returns the functionKey custom param, or null when the form was opened to create a new
     * function.
     */
    public String getFunctionKey(){
        return (String) this.getView().getFormShowParameter().getCustomParam("functionKey");
    }


    /**
     * 初始化函数列表
     */
    protected void initFunctionList() {
        // The functionType param is optional; when absent and no function is being edited, the
        // type falls back to All further down.
        String functionType = (String) this.getView().getFormShowParameter().getCustomParam("functionType");

        String functionName = null;
        // A functionKey param marks edit mode. functionInfo then carries the Base64-serialized
        // IRuleFunction, whose name replaces the requested type. RuleFunctionEnum.valueOf throws
        // if that name is not an enum constant.
        boolean hasFunction = this.getView().getFormShowParameter().getCustomParams().containsKey("functionKey");
        if (hasFunction) {
            IRuleFunction ruleFunction = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
            functionName = ruleFunction.getFunctionName();
            functionType = RuleFunctionEnum.valueOf(functionName).getFunctionType().getKey();
        }

        if (functionType == null) {
            functionType = RuleFunctionTypeEnum.All.getKey();
        }

        // In edit mode functionName narrows the grid to that single function; otherwise every
        // function of the type is listed.
        updateFunctionList(functionType, functionName);

        if (hasFunction) {
            // Deserialized a second time to hand the delegate its own instance.
            // getFunctionEditPlugin needs the grid row selected by updateFunctionList just above,
            // or it returns the existing (possibly null) delegate.
            IRuleFunction ruleFunction = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("functionInfo"));
            getFunctionEditPlugin().initPage(ruleFunction);
            // The type combo is locked while editing, so the user cannot switch to another
            // function family.
            this.getView().setEnable(false, functionType_key);
        } else {
            if (RuleFunctionEnum.YearValue.getName().equals(functionType)) {
                getFunctionEditPlugin().updateSpecifiedPeriodPropList();
            }
        }
    }

    /**
     * 指定函数维度列表
     *
     * @param functionName
     */
    protected void initDimensionList(String functionName) {
        // Lists every dimension of the form's dataset, with the name as caption and the number as
        // value. An empty dataset returns early and leaves the combo's previous items in place.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(getDatasetId());
        if (dims.isEmpty()) {
            return;
        }
        ComboEdit dimList = this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<ComboItem> itemList = new ArrayList<>(dims.size());
        for (Dimension dim : dims) {
            itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }
        dimList.setComboItems(itemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            EntryGrid entryGrid = this.getControl(functionEntityKey);
            // Re-selects the row recorded during init. The value is -1 when nothing was cached.
            entryGrid.selectRows(getOrSetSelectFunctionRowAfterInit(search_rowIndex_forGet));
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#afterBindData",ex);
        }
    }

    /**
     * 记录选择的函数行
     *
     * @return 返回选择的函数行 如果是init 初始状态  返回 -1 或 大于等于0的值
     */
    protected int getOrSetSelectFunctionRowAfterInit(int rowIndex) {
        // A negative argument reads the cached row (the result is -1 if none was stored); a
        // non-negative argument stores it. The store path returns -1 because index is not updated.
        // Example: calling with 3 caches "3" and returns -1, and a later call with -1 returns 3.
        int index = -1;
        if (rowIndex < 0) {
            String cacheIndex = getPageCache().get("selectedFunctionRow");
            if (cacheIndex != null) {
                index = Integer.parseInt(cacheIndex);
            }
        } else {
            getPageCache().put("selectedFunctionRow", String.valueOf(rowIndex));
        }
        return index;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        try {
            // Skipped while updateFieldShow is resetting item values, so those programmatic
            // setValue calls do not reach the delegate.
            if (!checkNeedDealPropertyChange()) {
                return;
            }
            // Only the first change-set entry is read, so one change is handled per event.
            Object newVal = e.getChangeSet()[0].getNewValue();
            Object oldVal = e.getChangeSet()[0].getOldValue();

            String propName = e.getProperty().getName();

            switch (propName) {
                case functionType_key:
                    // Clearing the type is refused: a null value, or an empty value replacing an
                    // existing one, is written back to the old value without firing events, and
                    // the field is refreshed.
                    if (newVal == null || (StringUtils.isEmpty(newVal.toString()) && oldVal != null)) {
                        EntityUtils.setDataWithOutPropertychanged(getModel(), propName, oldVal);
                        this.getView().updateView(propName);
                        break;
                    }
                    // A null function name lists every function of the new type and activates the
                    // first one.
                    this.updateFunctionList((String) newVal, null);
                    break;

                case SINGLESELECT:
                    // Radio for the Date function: enables only the parameter field matching the
                    // chosen option, then lets the delegate react.
                    initDateFunPan();
                    this.getFunctionEditPlugin().propertyChange(e);
                    break;
                case "singleselectmemfun":
                    initMemberFunPan();
                    this.getFunctionEditPlugin().propertyChange(e);
                    break;

                default:
                    // Any other property is forwarded to the delegate only when its key belongs to
                    // a FunctionItemEnum item.
                    FunctionItemEnum itemEnum = FunctionItemEnum.getItemByKey(propName);
                    if (itemEnum != null) {
                        getFunctionEditPlugin().propertyChange(e);
                    }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#propertyChanged",ex);
        }
    }



    public long getDatasetId() {
        // Requires the dataset custom param to be present as a Long; the unboxing cast fails when
        // it is absent.
        return (Long) this.getView().getFormShowParameter().getCustomParam("dataset");
    }

    public long getRangeDatasetId() {
        // Returns 0 when rangedataset is missing or is not a Long, which callers test with
        // IDUtils.isNotEmptyLong.
        long rangeDatasetId = 0;
        Object customParam = this.getView().getFormShowParameter().getCustomParam("rangedataset");
        if (customParam instanceof Long) {
            rangeDatasetId = IDUtils.toLong(customParam);
        }
        return rangeDatasetId;
    }

    private long getBizCtrlRangeId() {
        // Requires bizModelId as a Long, for the same unboxing reason as getDatasetId.
        return (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
    }

    /**
     * 更新 函数列表
     *
     * @param funKey       可能是 RuleFunctionTypeEnum 类型的key 也有可能是  RuleFunctionEnum 类型的name
     * @param functionName
     */
    private void updateFunctionList(String funKey, String functionName) {
        // Rebuilds the grid from scratch. funKey is tried first as a function name, then as a type
        // key, with All as the fallback. Example: funKey "Member" resolves to that function's
        // type; every function of the type is listed, the Member row is selected and activated. A
        // type key such as "all" selects row 0 and activates the first function.
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData(functionEntityKey);
        List<RuleFunctionEnum> functionEnumList = null;
        RuleFunctionEnum ruleFun = RuleFunctionEnum.getFunctionEnumByNameNoError(funKey);
        RuleFunctionTypeEnum functionTypeEnum;
        if (ruleFun == null) {
            functionTypeEnum = RuleFunctionTypeEnum.getEnumByKey(funKey);
        } else {
            functionTypeEnum = ruleFun.getFunctionType();
        }
        if (functionTypeEnum == null) {
            functionTypeEnum = RuleFunctionTypeEnum.All;
        }
        // Writes the resolved type key back, so the combo shows the family even when a function
        // name was passed.
        getModel().setValue(functionType_key, functionTypeEnum.getKey());

        functionEnumList = RuleFunctionEnum.getFunctionsByType(functionTypeEnum);
        if (!isShowFiFunction()) {
            // Finance functions are also removed from mixed lists such as All when the main
            // dimension is not Account.
            functionEnumList.removeIf(function -> function.getFunctionType() == RuleFunctionTypeEnum.Finance);//移除财务函数
        }

        if (StringUtils.isNotEmpty(functionName)) {
            // A function name narrows the list case-insensitively. If nothing matches, the list is
            // empty and no row is created or selected.
            functionEnumList.removeIf(function -> !function.getName().equalsIgnoreCase(functionName));
        }

        if (functionEnumList.size() > 0) {
            dataModel.batchCreateNewEntryRow(functionEntityKey, functionEnumList.size());
            int rowIndex = 0;
            int selectRowIndex = 0;
            for (RuleFunctionEnum functionEnum : functionEnumList) {
                // selectRowIndex stays 0 when funKey was a type key or the named function is not
                // in the list.
                if (functionEnum == ruleFun) {
                    selectRowIndex = rowIndex;
                }
                if (functionEnum != null) {
                    dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
                }
            }

            EntryGrid entryGrid = this.getControl(functionEntityKey);
            entryGrid.selectRows(selectRowIndex);

            // A type key activates the first listed function; a function name activates that
            // function, which also loads its panels and dimension list.
            if (ruleFun == null) {
                String funName2 = functionEnumList.get(0).getName();
                doAfterFunctionSelectChange(funName2);
            } else {
                doAfterFunctionSelectChange(ruleFun.getName());
            }
            // Recorded so that afterBindData can re-select the same row.
            getOrSetSelectFunctionRowAfterInit(selectRowIndex);
        }

        // Rows have changed, so the cached search text and cursor are dropped; next and previous
        // then ask for a new search.
        getOrCacheSearchStr("");
        getOrSetSearchRowIndex(search_rowIndex_forRemove);
    }


    /**
     * Finance functions are offered only for rules whose main dimension is Account.
     */
    private boolean isShowFiFunction() {
        String mainDimNum = getMainDimNumber();
        return SysDimensionEnum.Account.getNumber().equals(mainDimNum);
    }

    /**
     * 主维度
     *
     * @return
     */
    private String getMainDimNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mainDimNumber");
    }

    /**
     * Shows one of three item panels: flexpanelap91 for Date, flexpanelap911 for Member, and
     * flexpanelap9 for everything else. In the Member branch flexpanelap9 keeps its current
     * visibility.
     */
    protected void updateFieldShow(String functionName) {
        boolean isMemberFun = RuleFunctionEnum.Member.getName().equals(functionName);
        if ("Date".equals(functionName)) {
            this.getView().setVisible(true, "flexpanelap91");
            this.getView().setVisible(false, "flexpanelap9");
            this.getView().setVisible(false, "flexpanelap911");
        } else if (isMemberFun) {
            this.getView().setVisible(true, "flexpanelap911");
            this.getView().setVisible(false, "flexpanelap91");
        } else {
            this.getView().setVisible(true, "flexpanelap9");
            this.getView().setVisible(false, "flexpanelap91");
            this.getView().setVisible(false, "flexpanelap911");
        }
        // Every item is hidden first; the loop below shows only those listed for the chosen
        // function.
        this.getView().setVisible(false, FunctionItemEnum.getAllItemKey());
        // Events are suppressed for the whole reset. Input items get defaults, the explain and
        // result fields are refreshed, and memberfun is set to CurrMBR on the budget period name,
        // before events are turned back on.
        this.setNeedDealPropertyChange(false);
        if (functionName == null || functionName.equals("")) {
            this.getModel().setValue(functionexplain, null);
            this.getModel().setValue("functionresult", null);
        } else {
            // valueOf throws for a name outside RuleFunctionEnum; the caller's catch block then
            // handles it.
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            List<FunctionItemEnum> itemEnums = FunctionItemEnum.getItemByFunction(functionEnum);

            for (FunctionItemEnum itemEnum : itemEnums) {
                // The dimension panel is shrunk to 35px with hidden overflow for Member, and is
                // 360px with scrolling for other functions.
                if (itemEnum == FunctionItemEnum.DIMENSIONLIST) {
                    String flexPanel1 = "flexpanelap9";
                    Map<String, Object> ctl = new HashMap<>();
                    ctl.put("id", flexPanel1);
                    ctl.put("type", "flexpanel");
                    if (isMemberFun) {
                        ctl.put("h", new LocaleString("35px"));
                        ctl.put("of", new LocaleString("hidden"));
                    } else {
                        ctl.put("h", new LocaleString("360px"));
                        ctl.put("of", new LocaleString("auto"));
                    }
                    this.getView().updateControlMetadata(flexPanel1, ctl);
                }
                // TAXRATE is skipped, so it stays hidden and keeps its value.
                if (itemEnum == FunctionItemEnum.TAXRATE) {
                    continue;
                }

                //初始化当前函数元素
                this.getView().setVisible(true, itemEnum.getKey());

                // Only input items are reset: TAXRATECHECK to false, LEVEL to 1, and all others to
                // null.
                if (itemEnum.isCanInput()) {
                    if (itemEnum == FunctionItemEnum.TAXRATECHECK) {
                        this.getModel().setValue(itemEnum.getKey(), false);
                    } else {
                        if (itemEnum == FunctionItemEnum.LEVEL) {
                            this.getModel().setValue(itemEnum.getKey(), 1);
                        } else {
                            this.getModel().setValue(itemEnum.getKey(), null);
                        }
                    }
                }
            }
            this.getModel().setValue(functionexplain, functionEnum.getExplain());

            this.getModel().setValue("functionresult", null);
        }

        //默认初始化
        this.getModel().setValue("memberfun", "CurrMBR(" + SysDimensionEnum.BudgetPeriod.getChineseName() + ")");

        this.setNeedDealPropertyChange(true);

    }


    /**
     * Runs whenever the active function changes. It resets the panels, loads the dimension combo
     * that suits the function, clears stale attribute choices, lets the delegate refresh its
     * display, and finally drops cached selections of the previous function.
     */
    protected void doAfterFunctionSelectChange(String functionName) {
        this.updateFieldShow(functionName);

        // These functions use the reduced dimension list (no main and no Metric dimension);
        // GetAttribute also loads attributes through the initAttribute hook.
        if (RuleFunctionEnum.Attribute.getName().equals(functionName) ||
                RuleFunctionEnum.GetAttribute.getName().equals(functionName) || RuleFunctionEnum.List.getName().equals(functionName)
                || RuleFunctionEnum.Ancestor.getName().equals(functionName)
                || RuleFunctionEnum.Children.getName().equals(functionName)
                || RuleFunctionEnum.Relative.getName().equals(functionName)
                || RuleFunctionEnum.Sibling.getName().equals(functionName)
                || RuleFunctionEnum.Parent.getName().equals(functionName)
                || RuleFunctionEnum.CurrMBR.getName().equals(functionName)
                || RuleFunctionEnum.GetNumber.getName().equals(functionName)
                || RuleFunctionEnum.GetName.getName().equals(functionName)) {
            initDimensionList2(functionName);

            if (RuleFunctionEnum.GetAttribute.getName().equals(functionName)) {
                initAttribute();
            }
        } else if (RuleFunctionEnum.Date.getName().equals(functionName)) {
            // Date has no dimension combo; only the enabled state of its parameter fields is set.
            initDateFunPan();
        } else if (RuleFunctionEnum.YearValue.getName().equals(functionName)) {
            // YearValue also needs the delegate to fill its period property list.
            initDimensionList2(functionName);
            getFunctionEditPlugin().updateSpecifiedPeriodPropList();
        } else if (RuleFunctionEnum.Member.getName().equals(functionName)) {
            initDimensionList2(functionName);
            initMemberFunPan();
        } else {
            initDimensionList(functionName);
        }

        // With no dimension chosen, the attribute combo of attribute-based functions is emptied so
        // that attributes of a previous dimension are not offered.
        String dimensionList = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isEmpty(dimensionList) && (
                RuleFunctionEnum.Attribute.getName().equals(functionName) ||
                        RuleFunctionEnum.GetAttribute.getName().equals(functionName) ||
                        RuleFunctionEnum.IsAttribute.getName().equals(functionName)
        )) {
            ComboEdit propList = (ComboEdit) this.getView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
            List<ComboItem> itemList = new ArrayList<>(16);
            propList.setComboItems(itemList);
        }
        // The delegate is created here on first use, since a row is selected by now.
        this.getFunctionEditPlugin().updateFunctionShow();
        // Runs last so that selections cached for the previous function are dropped.
        clearCacheInfo();
    }


    /**
     * Hook with no behaviour here, called for relation, string and GetAttribute setups; subclasses
     * may fill the attribute combo.
     */
    protected void initAttribute() {

    }

    /**
     * 初始化 Date函数界面
     */
    private void initDateFunPan() {
        // Enables the field of the option whose key equals the radio value and disables the
        // others. A null radio value disables every Date parameter field.
        String singleSelect = (String) this.getModel().getValue(SINGLESELECT);
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            if (!dateFunctionParamEnum.getKey().equals(singleSelect)) {
                this.getView().setEnable(false, dateFunctionParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(true, dateFunctionParamEnum.getMemberKey());
            }
        }
    }

    /**
     * 初始化 member 函数界面
     */
    private void initMemberFunPan() {
        // Same enabling rule as initDateFunPan, applied to the Member function's parameter fields
        // and its own radio.
        String singleSelectMemFun = (String) this.getModel().getValue("singleselectmemfun");
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            if (!memberFunctionParamEnum.getKey().equals(singleSelectMemFun)) {
                this.getView().setEnable(false, memberFunctionParamEnum.getMemberKey());
            } else {
                this.getView().setEnable(true, memberFunctionParamEnum.getMemberKey());
            }
        }
    }

    /**
     * 辅助函数 维度列表 不包括 当前主维度 和 度量维度
     */
    protected void initDimensionList2(String functionName) {
        // Leaves out the rule's main dimension and the Metric dimension. Example: dataset
        // dimensions Account, Entity and Metric with main dimension Account give only Entity. An
        // empty dataset returns early and keeps the old items.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<Dimension> dims = modelCacheHelper.getDimensionList(getDatasetId());
        String mainDimNumber = getMainDimNumber();
        if (dims.isEmpty()) {
            return;
        }
        ComboEdit dimList = this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());
        List<ComboItem> itemList = new ArrayList<>(dims.size());
        for (Dimension dim : dims) {
            String dimNumber = dim.getNumber();
            if (!dimNumber.equals(mainDimNumber) && !dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                itemList.add(new ComboItem(new LocaleString(dim.getName()), dimNumber));
            }
        }
        dimList.setComboItems(itemList);
    }

    @Override
    public void click(EventObject evt) {
        try{
            super.click(evt);
            // Dispatch by control key. Item buttons open selectors whose callback id is the same
            // key, which closedCallBack uses to route the result.
            String key = ((Control) evt.getSource()).getKey();
            if (key.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {//返回 期间
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.DIMEMBER.getKey())) {
                this.showChooseFormForSingleSel();
            } else if (key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                this.showChooseFormForMulSel();
            } else if (key.equals(BTNOK)) {
                // For YearValue the dataset check runs first. A KDBizException it throws jumps to
                // the catch block, so save is not reached.
                checkYearValueDataset();
                getFunctionEditPlugin().save();
            } else if (key.equals(search_pre)) {//搜索上一条
                this.searchPre();
            } else if (key.equals(search_next)) {//搜索下一条
                this.searchNext();
            } else if (key.equals(FunctionItemEnum.ACCOUNT.getKey())) {
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.PERIOD.getKey())) {//返回期间成员
                this.showSinglePeriodF7();
            } else if (key.equals(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                this.showChooseFormForSingleSelByAttitudeVal();
            } else if (key.equals(FunctionItemEnum.RELATIONFUN.getKey())) {
                showAntherRuleFunForm(key);
            } else if (key.equals(FunctionItemEnum.DIMGROUP.getKey())) {
                this.showRangeMemberForm(key);
            } else if (key.equals(FunctionItemEnum.STRINGFUN.getKey())) {
                showAntherRuleFunForm(key);
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#click",e);
        }

    }

    /**
     * Validates a YearValue whose nested relation function names a dimension. The dimension must
     * exist both in the dataset of the chosen dimension group and in the left side's dataset. For
     * Account, every member the relation function refers to must also belong to that group
     * dataset.
     */
    private void checkYearValueDataset() {
        if (!RuleFunctionEnum.YearValue.getName().equals(getCurrentFunctionName())) {
            return;
        }
        // With no nested relation function stored, there is nothing to check.
        String relationStr = getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
        if (StringUtils.isEmpty(relationStr)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllValues();
        // Dimension number taken from the nested function's stored values under the DIMENSIONLIST
        // key.
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());


        long accountDatasetId = getDatasetId();
        String cacheStr = getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());//选择的维度成员
        // The ACCOUNT cache stays empty until a dimension group is picked; the form's dataset is used then.
        DimMemberPojo accountDimMem = null;
        // The group payload is JSON of a FormulaMemberPojo; its Account member, if present,
        // decides which dataset the group belongs to.
        if (cacheStr != null) {
            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
            accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
        }
        if (accountDimMem != null) {
            // The member is looked up by id without a view, and its dataset replaces the form's
            // dataset for the checks below.
            Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
            accountDatasetId = account.getDatasetId();
        }

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountDatasetId);
        Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        if (!dimNumberSet.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("维度组合所在数据集不存在关系函数指定的维度，请重新选择", "RuleFunctionEditPlugin_14", "epm-eb-formplugin", new Object[0]));
        }

        List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(getDatasetId());
        Set<String> leftDimNumberSet = leftDimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        // The left side is the form's own dataset; the message names the missing dimension by its
        // display name.
        if (!leftDimNumberSet.contains(dimNumber)) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("YearValue函数嵌套的关系函数中，“%1”维在左等式不存在，请重新选择", "RuleFunctionEditPlugin_15", "epm-eb-formplugin", new Object[]{dimension.getName()}));
        }


        // Only an Account relation dimension gets the per-member dataset check.
        if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return;
        }

        FunctionRefMember functionRefMember = childFun.genRefMemberFirst(new HashMap<>(16), modelCacheHelper, new HashMap<>(16));

        // A relation function covering all members is not checked member by member.
        if (functionRefMember.isAllMember()) {
            return;
        }

        Set<String> memberSet = functionRefMember.getMembers();

        List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Account.getNumber(), null, memberSet);
        // Each Account member referenced by the relation function must belong to the group's
        // dataset; the first mismatch aborts the save.
        for (Member member : members) {
            if (!member.getDatasetId().equals(accountDatasetId)) {
                throw new KDBizException(ResManager.loadKDString("维度组合和关系函数指定成员所在的数据集不一致，请检查", "RuleFunctionEditPlugin_13", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            String callBackKey = e.getCallBackId();
            MessageBoxResult result = e.getResult();

            // Only the RETURNENTITY prompt is handled here; answering No goes straight to the
            // delegate's doSave, and other answers do nothing.
            if (callBackKey.equals(FunctionItemEnum.RETURNENTITY.getKey())) {
                if (result == MessageBoxResult.No) {
                    getFunctionEditPlugin().doSave();
                }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#confirmCallBack",ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            // Routes each pop-up result by the action id given when it was opened; each branch
            // returns so that only one handler runs.
            String backKey = closedCallBackEvent.getActionId();

            if (backKey.equals(FunctionItemEnum.RETURNPERIOD.getKey())) {
                dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
                return;
            }

            if (backKey.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                dealCloseCallBackOfDimmembRange(closedCallBackEvent);
                return;
            }

            if (backKey.equals(FunctionItemEnum.DIMEMBER.getKey())) {
                dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
                return;
            }
            // ACCOUNT, DIMGROUP and RETURNPERIOD all come from the function-member editor and
            // share one JSON handler.
            if (backKey.equals(FunctionItemEnum.ACCOUNT.getKey()) || backKey.equals(FunctionItemEnum.DIMGROUP.getKey())) {
                dealCloseCallBackOfRangeDimMember(closedCallBackEvent);
                return;
            }
            if (backKey.equals(MulMembChoose)) {
                // The chooser returns "1" for picking members directly; any other non-null value
                // opens the nested function editor for the same slot. Closing the chooser without
                // a choice returns null and nothing happens.
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                String chose = String.valueOf(returnData);
                if ("1".equals(chose)) {
                    showMulMembForm();
                } else {
                    showAntherRuleFunForm(backKey);
                }
                return;
            }
            if (backKey.equals(SingleMembChoose)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                String chose = String.valueOf(returnData);
                if ("1".equals(chose)) {
                    showSingleMembForm();
                } else {
                    showAntherRuleFunForm(backKey);
                }
                return;
            }
            // The nested function editor's result is stored in the page cache. An oversized value
            // raises the redisCacheOverMaxSize code, which is turned into a message asking for
            // fewer members; other KDException codes get no further handling in this block.
            if (backKey.equals("AntherRuleFun")) {
                try {
                    dealCloseCallBackOfAntherRuleFun(closedCallBackEvent);
                }catch (KDException e){
                    if(e.getErrorCode()!=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                        throw new KDBizException(ResManager.loadKDString("当前所选函数成员大小超出限制，请减少函数成员或联系运维人员增加系统缓存最大值限制。","RuleFunctionEditPlugin_12","epm-eb-formplugin",new Object[0]));
                    }
                }
                return;
            }

            if (backKey.equals(FunctionItemEnum.PERIOD.getKey())) {
                dealCloseCallBackOfDimMember(closedCallBackEvent, backKey);
                return;
            }

            if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_FUN)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                String chose = String.valueOf(returnData);
                if ("1".equals(chose)) {
                    showSingleAttributeValForm();
                } else {
                    showAntherRuleFunForm(backKey);
                }
                return;
            }

            if (backKey.equals(CLOSE_CALLBACK_ATTRIBUTEVAL_MEM)) {
                dealCloseCallBackOfAttributeVal(closedCallBackEvent);
            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#closedCallBack",e);
        }

    }

    /**
     * Accepts only a list-row selection. With more than one row nothing is stored. The display
     * field gets the value's name while the cache keeps its number, and the function flag is
     * cleared because the slot now holds a plain value.
     */
    private void dealCloseCallBackOfAttributeVal(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> ids = new ArrayList<>(returnData.size());
            for (ListSelectedRow returnDatum : returnData) {
                ids.add(IDUtils.toLong(returnDatum.getPrimaryKeyValue()));
            }

            if (ids.size() > 1) {
                return;
            }

            QFilter qFilter = new QFilter("id", "=", ids.get(0));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,name,number", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return;
            }

            this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("name"));
            this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), dynamicObject.getString("number"));
            this.getPageCache().remove("childIsFunByAttributeVal");
        }
    }

    /**
     * Opens a single-select list of custom property values limited to one property. The property
     * id is looked up by model, chosen dimension number and chosen attribute number.
     */
    private void showSingleAttributeValForm() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_custompropertyvalue");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_MEM));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        String propNum = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
        Long propId = (Long) CommonServiceHelper.getValueFromDB("eb_customproperty", "id",
                "model,dimension.number,number", new Object[]{this.getModelId(), dimNum, propNum});
        List<QFilter> qFilterList = new ArrayList<>(16);

        qFilterList.add(new QFilter("property", "=", propId));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "number"));

        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }

    /**
     * A null result (closed without confirming) leaves everything unchanged; an empty selection
     * clears the field and cache. Otherwise each row becomes a MemberCondition with its scope,
     * view and exclude flag. The list is cached Base64-serialized, and the first condition's view
     * id and view number are cached for the next selector.
     */
    private void dealCloseCallBackOfDimmembRange(ClosedCallBackEvent closedCallBackEvent) {
        DynamicObjectCollection selectedMemb = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        if (selectedMemb != null) {
            if (selectedMemb.isEmpty()) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
                this.getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
            } else {
                List<MemberCondition> memberConditionList = selectedMemb.stream().map(item -> {
                    MemberCondition memberCondition = new MemberCondition(item.getString("number"), item.getString("name"), "", item.getString("scope"));
                    memberCondition.setViewId(item.getString("viewid"));
                    memberCondition.setId(item.getString("id"));
                    memberCondition.setRemoveBoolean(KdUtils.getBoolean(item.getString("exclude")));
                    return memberCondition;
                }).collect(Collectors.toList());
                String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), functionShowString);
                this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
                String viewId = memberConditionList.get(0).getViewId();
                //缓存 选择的结果是哪个方案的
                getPageCache().put("allvals_view_id", viewId);

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                String dimNumber = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
                String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber,IDUtils.toLong(viewId));

                getPageCache().put("allvals_view_number", viewNumber);
            }
            // Any confirmed result marks the slot as holding members rather than a nested
            // function.
            getPageCache().remove("childIsFun");
        }

    }

    /**
     * Joins names and numbers with commas and trims the trailing comma. Example: members A and B
     * give the display "A,B" and the cached numbers "a1,b1". The view of the first row is cached
     * for reuse by the next F7. A null or empty result leaves everything unchanged.
     */
    private void dealCloseCallBackOfDimMember(ClosedCallBackEvent closedCallBackEvent, String key) {
        List<kd.epm.eb.common.model.Member> rows = (ArrayList) closedCallBackEvent.getReturnData();
        String viewIdStr = null;
        if (rows != null && rows.size() > 0) {
            StringBuilder sbName = new StringBuilder();
            StringBuilder sbNumber = new StringBuilder();

            for (kd.epm.eb.common.model.Member row : rows) {
                sbName.append(row.getName()).append(",");
                sbNumber.append(row.getNumber()).append(",");
            }
            viewIdStr = IDUtils.toString(rows.get(0).getViewId());
            sbName.setLength(sbName.length() - 1);
            sbNumber.setLength(sbNumber.length() - 1);

            this.getModel().setValue(key, sbName.toString());
            this.getPageCache().put(key, sbNumber.toString());
            //缓存 选择的结果是哪个方案的
            getPageCache().put("allvals_view_id", viewIdStr);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            String dimNumber = (String) this.getModel().getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
            getPageCache().put("allvals_view_number", RuleUtils.getViewNumber(modelCacheHelper, dimNumber,IDUtils.toLong(viewIdStr)));

            getPageCache().remove("childIsFun");
        }
    }

    /**
     * Base64 RuleFunction from the nested editor. The backKey cached by showAntherRuleFunForm
     * picks the slot; its display text is the function's show string and the cache holds its JSON
     * plus a flag saying the slot is a function.
     */
    private void dealCloseCallBackOfAntherRuleFun(ClosedCallBackEvent closedCallBackEvent) {
        String val = (String) closedCallBackEvent.getReturnData();

        if (StringUtils.isNotEmpty(val)) {
            RuleFunction ruleFun = (RuleFunction) SerializationUtils.deSerializeFromBase64(val);
            String backKey = this.getPageCache().get("backKey");
            if (MulMembChoose.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBERRANGE.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            } else if (SingleMembChoose.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.DIMEMBER.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            } else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFunByAttributeVal", "true");
            } else if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.RELATIONFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            } else if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey)) {
                this.getModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), ruleFun.getFunctionShowStr());
                this.getPageCache().put(FunctionItemEnum.STRINGFUN.getKey(), JsonUtils.getJsonString(ruleFun));
                this.getPageCache().put("childIsFun", "true");
            }
        }
        // backKey is removed even when the editor returned nothing, so a stale key cannot route a
        // later result.
        this.getPageCache().remove("backKey");
    }

    /**
     * Handles the JSON FormulaMemberPojo from the function-member editor. A payload without a
     * member key gets one of the form "formult`" plus a global id. Its main member is the first
     * referenced dimension's member, with that member's view and view number, and the bizRuleId
     * from the cache is attached when present.
     */
    private void dealCloseCallBackOfRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        String val = (String) closedCallBackEvent.getReturnData();

        if (val != null && !val.equals("")) {//判断是否选择了成员
            String backKey = closedCallBackEvent.getActionId();


            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(val, FormulaMemberPojo.class);
            String currentFunctionName = getCurrentFunctionName();
            Long modelId = getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<String> dimNumberList = formulaMemberPojo.getRefDimMembers().stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
            if (StringUtils.isEmpty(formulaMemberPojo.getMemberKey())) {
                formulaMemberPojo.setMemberKey("formult`" + DBServiceHelper.genGlobalLongId());
                DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
                formulaMemberPojo.setMainDimMemberId(mainMemb.getId());
                Long viewId = mainMemb.getViewId();
                formulaMemberPojo.setMainViewId(viewId);
                formulaMemberPojo.setMainViewNumber(RuleUtils.getViewNumber(modelCacheHelper, mainMemb.getDimNumber(), viewId));

                String bizRuleId = getPageCache().get("bizRuleId");
                if (StringUtils.isNotEmpty(bizRuleId)) {
                    formulaMemberPojo.setRuleId(Convert.toLong(bizRuleId));
                }
            }

            String accountStr;
            // YearValue and Member show every referenced member name joined by "|", e.g.
            // "Cash|East" for Account and Entity. If the group now covers the dimension of the
            // nested relation function, that relation function is cleared.
            if (RuleFunctionEnum.YearValue.getName().equals(currentFunctionName) || RuleFunctionEnum.Member.getName().equals(currentFunctionName)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String dimNumber : dimNumberList) {
                    DimMemberPojo memberPojo = formulaMemberPojo.getRefDimMemberByDimNum(dimNumber);
                    stringBuilder.append(memberPojo.getName()).append("|");
                }
                stringBuilder.setLength(stringBuilder.length() - 1);
                accountStr = stringBuilder.toString();

                String relationDimNumber = RuleFunctionUtils.getRelationDimNumber(this.getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey()));
                if (dimNumberList.contains(relationDimNumber)) {
                    this.getModel().setValue(FunctionItemEnum.RELATIONFUN.getKey(), null);
                    this.getPageCache().remove(FunctionItemEnum.RELATIONFUN.getKey());
                    this.getPageCache().remove("childIsFun");
                }
            } else {
                // Other functions show only the name of the first referenced dimension's member.
                DimMemberPojo mainMemb = formulaMemberPojo.getRefDimMemberByDimNum(dimNumberList.get(0));
                accountStr = mainMemb.getName();
            }
            // The callback id doubles as model field key and cache key, so ACCOUNT, DIMGROUP and
            // RETURNPERIOD each keep their own payload.
            this.getModel().setValue(backKey, accountStr);
            this.getPageCache().put(backKey, JsonUtils.getJsonString(formulaMemberPojo));

        }
    }

    /**
     * Removes the cached payloads of RETURNPERIOD, DIMEMBERRANGE and ACCOUNT plus both
     * nested-function flags. Other cached slots, such as DIMEMBER and RELATIONFUN, are left in
     * place.
     */
    protected void clearCacheInfo() {
        IPageCache pageCache = getPageCache();
        pageCache.remove(FunctionItemEnum.RETURNPERIOD.getKey());
        pageCache.remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
        pageCache.remove(FunctionItemEnum.ACCOUNT.getKey());
        pageCache.remove("childIsFun");
        pageCache.remove("childIsFunByAttributeVal");
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        try {
            String entryName = e.getEntryProp().getName();

            // The return entity must keep at least one row, so deleting the last one is cancelled
            // with a tip.
            if (entryName.equals("returnentity")) {
                int rowCount = this.getModel().getEntryRowCount("returnentity");
                if (rowCount == 1) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请至少维护一行记录。", "RuleFunctionEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#beforeDeleteRow",ex);
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        try {
            String entryName = e.getEntryProp().getName();
            // After a return-entity row is removed, the delegate rebuilds the function display
            // text.
            if (entryName.equals(FunctionItemEnum.RETURNENTITY.getKey())) {
                this.getFunctionEditPlugin().updateFunctionShow();
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#afterDeleteRow",ex);
        }
    }

    /**
     * 选择函数 的事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        try {
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            int[] selectRows = entryGrid.getSelectRows();
            String functionName = null;
            // The name is read from the clicked row, but only when the grid reports a selection.
            if (selectRows.length != 0) {
                functionName = (String) this.getModel().getEntryRowEntity(functionEntityKey, evt.getRow()).getString("functionname");
            }
            int entryRowCount = this.getModel().getEntryRowCount(functionEntityKey);
            // With a single row the clicked function is already active, so nothing is reloaded.
            if (1 == entryRowCount) {
                return;
            }
            doAfterFunctionSelectChange(functionName);
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#entryRowClick",e);
        }
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // Returns 0 when reading MODELID fails, after dealException has handled the error.
        Long modelId = 0L;
        try {
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#getModelId",e);
        }
        return modelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        try {
            String f7Key = beforeF7SelectEvent.getProperty().getName();
            FunctionItemEnum f7Item = FunctionItemEnum.getItemByKey(f7Key);
            // Both F7s are limited to the current model; the member F7 is also limited to the
            // dimension chosen in the DIMENSIONLIST combo.
            QFBuilder qb = new QFBuilder("model", "=", getModelId());
            switch (f7Item) {
                case DIMEMBER://成员选择器
                    qb.add("dimension.number", "=", getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null));
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;
                case PERIOD://期间维
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(qb.toList());
                    break;

            }
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#beforeF7Select",e);
        }

    }

    /**
     * 显示 多选成员选择框
     */
    private void showChooseFormForMulSel() {
        // A dimension is required first. For Attribute the user first chooses between members and
        // a nested function; other functions open the range selector directly.
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        if (dimNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String currentFunctionName = getCurrentFunctionName();
        if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId(MulMembChoose);
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, MulMembChoose));
            this.getView().showForm(showP);
            return;
        }
        showMulMembForm();
    }

    private void showChooseFormForSingleSel() {
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        if (dimNum == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String currentFunctionName = getCurrentFunctionName();
        // These functions may take a nested function as their member argument, so the chooser
        // opens first, with the SingleMembChoose callback.
        if (RuleFunctionEnum.Sibling.getName().equals(currentFunctionName) || RuleFunctionEnum.Children.getName().equals(currentFunctionName) ||
                RuleFunctionEnum.Relative.getName().equals(currentFunctionName) || RuleFunctionEnum.Parent.getName().equals(currentFunctionName)
                || RuleFunctionEnum.GetAttribute.getName().equals(currentFunctionName) || RuleFunctionEnum.Ancestor.getName().equals(currentFunctionName)
                || RuleFunctionEnum.GetNumber.getName().equals(currentFunctionName) || RuleFunctionEnum.GetName.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId(MulMembChoose);
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, SingleMembChoose));
            this.getView().showForm(showP);
            return;
        }
        showSingleMembForm();
    }


    /**
     * Opens the member F7 for the chosen dimension. The view comes from the cache left by the
     * previous selection, or else from the business model's default view for that dimension.
     * Previously chosen numbers are turned back into ids so they appear preselected.
     */
    private void showSingleMembForm() {
        String dimNumber = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        String memNumbers = (String) this.getValue(FunctionItemEnum.DIMEMBER.getKey(), null);
        CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.DIMEMBER.getKey());

        String viewIdStr = this.getPageCache().get("allvals_view_id");
        Long viewId = IDUtils.toLong(viewIdStr);
        if (IDUtils.isEmptyLong(viewId)) {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizCtrlRangeId(), dimNumber, getModelId());
        }
        String currentFunctionName = getCurrentFunctionName();

        MemberF7Parameter f7Param;
        // Relative and Children allow several members and are always scoped to the form's dataset;
        // other functions are single-select, and only Account is scoped to the dataset.
        if (RuleFunctionEnum.Relative.getName().equals(currentFunctionName) || RuleFunctionEnum.Children.getName().equals(currentFunctionName)) {
            f7Param = NewF7Utils.multipleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber));
            f7Param.setBusModelId(getBizCtrlRangeId());
            f7Param.setDatasetId(getDatasetId());
            String selectNums = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
            // Preselection needs both the cached numbers and a displayed value; numbers that no
            // longer resolve in the view are skipped.
            if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
                Set<Long> seletedIds = Sets.newLinkedHashSet();
                IModelCacheHelper modelCache = getIModelCacheHelper();
                String[] split = selectNums.split(",");
                for (String memNumber : split) {
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if (member != null) {
                        seletedIds.add(member.getId());
                    }
                }
                if (seletedIds.size() > 0) {
                    f7Param.setSelectIds(seletedIds);
                }
            }
        } else {
            f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber));
            f7Param.setBusModelId(getBizCtrlRangeId());
            if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                f7Param.setDatasetId(getDatasetId());
            }
            String selectNums = this.getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
            if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {

                Set<Long> seletedIds = Sets.newLinkedHashSet();
                IModelCacheHelper modelCache = getIModelCacheHelper();
                String[] split = selectNums.split(",");
                for (String memNumber : split) {
                    Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                    if (member != null) {
                        seletedIds.add(member.getId());
                    }
                }
                if (seletedIds.size() > 0) {
                    f7Param.setSelectIds(seletedIds);
                }
            }
        }
        //设置选择拦获数据的方案
        f7Param.setViewId(viewId);

        // The F7 may switch views, which is why the chosen view id is read back from the result
        // rows.
        f7Param.setEnableView(true);

        // The cached view is used once, so the next opening falls back to the business model's
        // view unless a new selection is made.
        this.getPageCache().remove("allvals_view_id");
        this.getPageCache().remove("allvals_view_number");

        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    /**
     * 通过属性值 选择新增成员函数和属性成员函数
     */
    private void showChooseFormForSingleSelByAttitudeVal() {

        // An attribute must be chosen first. For Attribute the user chooses between a value and a
        // nested function; other functions go straight to the value list.
        String attitude = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
        if (attitude == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择属性", "RuleFunctionEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String currentFunctionName = getCurrentFunctionName();
        if (RuleFunctionEnum.Attribute.getName().equals(currentFunctionName)) {
            FormShowParameter showP = new FormShowParameter();
            showP.setFormId(MulMembChoose);
            showP.getOpenStyle().setShowType(ShowType.Modal);
            showP.setCustomParam("isFun", "true");
            showP.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ATTRIBUTEVAL_FUN));
            this.getView().showForm(showP);
            return;
        }

        showSingleAttributeValForm();
    }

    /**
     * 期间维 单选 F7 框弹出
     */
    private void showSinglePeriodF7() {
        // Single-select F7 on the budget period dimension. Cached numbers are preselected,
        // variables are offered, and the root of the period tree cannot be picked.
        String memNumbers = (String) this.getValue(FunctionItemEnum.PERIOD.getKey(), null);
        CloseCallBack closeCallBack = new CloseCallBack(this, FunctionItemEnum.PERIOD.getKey());

        Long viewId = BusinessModelServiceHelper.getInstance().getViewId(getModelId(), SysDimensionEnum.BudgetPeriod.getNumber(), getModelId());
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), SysDimensionEnum.BudgetPeriod.getNumber()));
        f7Param.setBusModelId(getBizCtrlRangeId());
        String selectNums = this.getPageCache().get(FunctionItemEnum.PERIOD.getKey());
        if (StringUtils.isNotEmpty(selectNums) && StringUtils.isNotEmpty(memNumbers)) {
            Set<Long> seletedIds = Sets.newLinkedHashSet();
            IModelCacheHelper modelCache = getIModelCacheHelper();
            String[] split = selectNums.split(",");
            for (String memNumber : split) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), viewId, memNumber);
                if (member != null) {
                    seletedIds.add(member.getId());
                }
            }
            if (seletedIds.size() > 0) {
                f7Param.setSelectIds(seletedIds);
            }
        }
        f7Param.setShowVariable(true);
        f7Param.setVariableType(1);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }


    /**
     * 弹出 多选成员框
     */
    private void showMulMembForm() {
        // Opens the range selector for the chosen dimension. Previous conditions are passed back
        // only when the slot holds members, not a nested function; their first view id is then
        // reused.
        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);

        String selectedInfo = getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());//选择的维度成员
        List<MemberCondition> memberConditionList = null;
        Long viewId = 0L;

        String childFun = getPageCache().get("childIsFun");
        if (StringUtils.isEmpty(childFun)) {
            if (selectedInfo != null) {
                memberConditionList = SerializationUtils.deSerializeFromBase64(selectedInfo);
                viewId = IDUtils.toLong(memberConditionList.get(0).getViewId());
            }
        }


        RangeF7Param f7Param = new RangeF7Param();
        f7Param.setCon_list(memberConditionList);
        f7Param.setSingleSelect(false);
        f7Param.setCloseCallBack(new CloseCallBack(this, FunctionItemEnum.DIMEMBERRANGE.getKey()));

        long bizCtrlRangeId = getBizCtrlRangeId();
        f7Param.setBizModelId(bizCtrlRangeId);

        //将移除成员设置到F7控件中
        LambdaUtils.run(() -> {
            // Only Attribute and List support excluded members. Excluded conditions are resolved
            // to member ids in their own view; unresolved or zero ids are dropped, and the exclude
            // list is set only when something remains.
            if (!Arrays.asList(RuleFunctionEnum.Attribute.getName(), RuleFunctionEnum.List.getName()).contains(getCurrentFunctionName())) {
                return;
            }

            //f7 框启用 移除 行项功能
            f7Param.setShowExclude(true);

            if (CollectionUtils.isEmpty(f7Param.getCon_list())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Set<Long> removeMemberIdLongSet = f7Param.getCon_list().stream()
                    .filter(item -> Boolean.TRUE.equals(item.getRemoveBoolean()))
                    .map(item -> {
                        Member member = modelCacheHelper.getMember(dimNum, IDUtils.toLong(item.getViewId()), item.getNumber());
                        if(member==null){
                            return null;
                        }
                        return member.getId();
                    })
                    .filter(item -> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(removeMemberIdLongSet)) {
                return;
            }

            f7Param.setExcludeMemberIds(removeMemberIdLongSet);
        });


        //维度为科目时  设置方案为未拦截数据的方案  切换数据集的时候也需要打开全部的科目树
        if (dimNum.equals(SysDimensionEnum.Account.getNumber())) {
            // For Account the selector gets view 0 and a filter on every dataset of the business
            // model, so the full account tree is reachable after switching datasets.
            QFBuilder qb = new QFBuilder();
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
            qb.add("dataset", "in", dataSetIds);
            f7Param.setqFilters(qb.getFilters());

            CustomF7utils.openCustomF7Range(getModelId(), dimNum, 0L, getView(), f7Param);
        } else {
            if (IDUtils.isEmptyLong(viewId)) {
                viewId = BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNum, getModelId());
            }
            //设置选择拦获数据的方案
            f7Param.setEnableView(true);
            // Other dimensions use the view of the previous conditions, or the business model's
            // default view, with view switching enabled.
            CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, getView(), f7Param);
        }
    }


    /**
     * 显示函数成员选择框（如果 filedKey =DIMGROUP 则表示显示维度组合界面；filedKey 解析为当前类 FunctionItemEnum）
     */
    private void showRangeMemberForm(String fieldKey) {
        // Only the dimension-group (DIMGROUP) path needs a dimension chosen first.
        if (FunctionItemEnum.DIMGROUP.getKey().equals(fieldKey)) {
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (dimNum == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter showP = new FormShowParameter();
        showP.setFormId("eb_rulemanagememberedit");
        showP.getOpenStyle().setShowType(ShowType.Modal);
        // The payload cached under the same key is passed back so the editor opens with the
        // earlier selection.
        String cacheStr = getPageCache().get(fieldKey);
        if (cacheStr != null) {
            showP.setCustomParam("dimMembInfo", cacheStr);
        }
        showP.setCaption(ResManager.loadKDString("函数成员选择", "RuleFunctionEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        showP.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showP.setCustomParam("model", getModelId());
        showP.setCustomParam("NoNeedPeriod", "true");

        showP.setCustomParam("parentFunction", getCurrentFunctionName());

        // YearValue and Member open in dimension-group mode. The left dataset is the form's
        // dataset, or the range dataset for Member when that is set. The dimension of the nested
        // relation function is passed too.
        if (RuleFunctionEnum.YearValue.getName().equals(getCurrentFunctionName()) ||
                RuleFunctionEnum.Member.getName().equals(getCurrentFunctionName())) {
            showP.setCustomParam("isDimGroup", true);//标识 是维度组合界面
            showP.setCustomParam("mainDim", getMainDimNumber());
            showP.setCustomParam("leftDataSet", getDatasetId());
            if (RuleFunctionEnum.Member.getName().equals(getCurrentFunctionName())) {
                if (IDUtils.isNotEmptyLong(getRangeDatasetId())) {
                    showP.setCustomParam("leftDataSet", getRangeDatasetId());
                }
            }

            showP.setCustomParam("relationDim", RuleFunctionUtils.getRelationDimNumber(getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey())));
        }
        showP.setCustomParam("isEmpFormulaStr", false);
        showP.setCustomParam("bizModelId", getBizCtrlRangeId());

        getView().showForm(showP);
    }


    /**
     * Opens the rule-function form again as a nested editor. Its configured plugins are replaced
     * by RelationRuleFunctionEditPlugin, and it is told the parent function, the dimension and the
     * slot it fills.
     */
    private void showAntherRuleFunForm(String backKey) {
        if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey)) {
            String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
            if (dimNum == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "RuleFunctionEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }


        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", getModelId());
        showParameter.setCustomParam("bizModelId", getBizCtrlRangeId());

        showParameter.setCustomParam("dataset", getDatasetId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "AntherRuleFun"));

        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulefunction");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);

        showParameter.addCustPlugin("kd.epm.eb.formplugin.rulemanage.RelationRuleFunctionEditPlugin");

        String funName = getCurrentFunctionName();
        // For attribute values the parent is reported as AttributeValFun and carries the chosen
        // attribute.
        if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
            funName = "AttributeValFun";
            String attribute = (String) this.getValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
            showParameter.setCustomParam("parentFunAttribute", attribute);
        }
        showParameter.setCustomParam("parentFunName", funName);

        // When the slot already holds a nested function, its functionKey and Base64 functionInfo
        // are passed, the same parameters initFunctionList reads to enter edit mode.
        String childFun = getPageCache().get("childIsFun");//返回函数 还是成员
        if (MulMembChoose.equals(backKey)) {
            String val = getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (SingleMembChoose.equals(backKey)) {
            String val = getPageCache().get(FunctionItemEnum.DIMEMBER.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (CLOSE_CALLBACK_ATTRIBUTEVAL_FUN.equals(backKey)) {
            String childIsFunByAttributeVal = getPageCache().get("childIsFunByAttributeVal");//返回函数 还是成员
            String val = getPageCache().get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            if (StringUtils.isNotEmpty(childIsFunByAttributeVal) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey)) {
            String val = getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        } else if (FunctionItemEnum.STRINGFUN.getKey().equals(backKey)) {
            String val = getPageCache().get(FunctionItemEnum.STRINGFUN.getKey());
            if (StringUtils.isNotEmpty(childFun) && StringUtils.isNotEmpty(val)) {
                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(val);
                showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
                showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
            }
        }


        showParameter.setCustomParam("mainDimNumber", getMainDimNumber());
        // Remembers which slot is being filled; dealCloseCallBackOfAntherRuleFun reads and then
        // removes it.
        this.getPageCache().put("backKey", backKey);

        String dimNum = (String) this.getValue(FunctionItemEnum.DIMENSIONLIST.getKey(), null);
        showParameter.setCustomParam("parentFunDim", dimNum);
        showParameter.setCustomParam("parentFunItemKey", backKey);

        String cacheStr = getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());//选择的维度成员
        // A relation function nested under a chosen dimension group receives the group's dimension
        // numbers. If the group has an Account member, the dataset is overridden with that
        // member's dataset.
        if (FunctionItemEnum.RELATIONFUN.getKey().equals(backKey) && cacheStr != null) {
            FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(cacheStr, FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
            List<String> selDims = refDimMembers.stream().map(DimMemberPojo::getDimNumber).collect(Collectors.toList());
            showParameter.setCustomParam("parentAccSelDims",
                    SerializationUtils.toJsonString(selDims));

            DimMemberPojo accountDimMem = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if (accountDimMem != null) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMem.getId());
                showParameter.setCustomParam("dataset", account.getDatasetId());
            }

        }

        this.getView().showForm(showParameter);
    }


    /**
     * Meaning is inverted in storage: disabling handling stores "true", and enabling stores null.
     * checkNeedDealPropertyChange treats null as "handle events" and any stored value as
     * "suppress".
     */
    private void setNeedDealPropertyChange(boolean needDeal) {
        if (needDeal) {
            getPageCache().put("NeedDealPropertyChange", null);
        } else {
            getPageCache().put("NeedDealPropertyChange", "true");
        }
    }

    private boolean checkNeedDealPropertyChange() {
        String result = getPageCache().get("NeedDealPropertyChange");
        if (result == null) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Empty overrides: the entity type and control lookup keep the base behaviour.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    /**
     * 获取当前选择的 函数名称
     *
     * @return
     */
    private String getCurrentFunctionName() {
        // Uses the first selected grid row; returns null when no row is selected or the row entity
        // is missing.
        EntryGrid entryGrid = this.getControl(functionEntityKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            DynamicObject row = this.getModel().getEntryRowEntity(functionEntityKey, selectRows[0]);
            if (row != null) {
                return row.getString("functionname");
            }
        }
        return null;
    }

    /**
     * Loads the delegate class named after the function's short name: for short name X it is
     * kd.epm.eb.formplugin.rulemanage.functionEdit.XFunctionEdit. A ClassNotFoundException falls
     * back to AbstractFunctionEditPlugin itself, and any failure in that fallback becomes a
     * KDBizException. The instance is then wired to this form and the function name.
     */
    protected AbstractFunctionEditPlugin getFunctionEditPlugin() {
        String functionName = getCurrentFunctionName();
        if (functionEditPlugin == null && StringUtils.isNotEmpty(functionName)) {
            RuleFunctionEnum functionEnum = RuleFunctionEnum.valueOf(functionName);
            String functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit." + functionEnum.getShortName() + "FunctionEdit";
            try {
                functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
            } catch (Exception e) {
                if (e instanceof ClassNotFoundException) {
                    try {
                        functionEditClassName = "kd.epm.eb.formplugin.rulemanage.functionEdit.AbstractFunctionEditPlugin";
                        functionEditPlugin = (AbstractFunctionEditPlugin) Class.forName(functionEditClassName).newInstance();
                    } catch (Exception ex) {
                        throw new KDBizException(ex.toString());
                    }
                }
            }
            if (functionEditPlugin != null) {
                functionEditPlugin.setFormPlugin(this);
                functionEditPlugin.setFunctionName(functionName);
            }
        }
        return functionEditPlugin;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        try {
            QFBuilder qb = new QFBuilder("id", "=", 887661850899042363L);
            Collection<DynamicObject> catalog = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Entity.getMemberTreemodel(), "id,model.id,model.number,parent.id as pId", qb.toArrays()).values();
            for (DynamicObject doj : catalog) {
                doj.get("parent.id");
            }

            // Blank text only shows a tip. Otherwise the text is lowercased and the first row
            // whose name contains it is selected and clicked, so the function becomes active. The
            // text and row are cached for next and previous; with no match both are cleared.
            String searchText = searchEnterEvent.getText();
            if (searchText == null || searchText.trim().equals("")) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称。", "RuleFunctionEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            searchText = searchText.toLowerCase(Locale.getDefault());
            IDataModel dataModel = getModel();
            int matchIndex = -1;
            int rowCount = dataModel.getEntryRowCount(functionEntityKey);
            for (int index = 0; index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }
            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrCacheSearchStr(searchText);
                getOrSetSearchRowIndex(matchIndex);
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("无相关数据", "RuleFunctionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            getOrCacheSearchStr("");
            getOrSetSearchRowIndex(search_rowIndex_forRemove);
        }catch (Exception e){
            CommonServiceHelper.dealException(this,"RuleFunctionEditPlugin#search",e);
        }
    }

    /**
     * Continues after the cached cursor. With no cursor the read gives -1, so the scan starts at
     * row 0. The cached text is already lowercased, and a match becomes the new cursor.
     */
    private void searchNext() {
        String searchText = getOrCacheSearchStr(null);
        if (searchText != null) {
            int matchIndex = -1;
            IDataModel dataModel = this.getModel();
            int currentIndex = getOrSetSearchRowIndex(search_rowIndex_forGet);
            int rowCount = dataModel.getEntryRowCount(functionEntityKey);
            for (int index = currentIndex + 1; index < rowCount; index++) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }

            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrCacheSearchStr(searchText);
                getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的最后一行数据。", "RuleFunctionEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Scans backwards from just before the cursor. With no cursor the read gives -1, so the loop
     * does not run and the "first matching row" tip appears.
     */
    private void searchPre() {

        String searchText = getOrCacheSearchStr(null);
        if (searchText != null) {
            IDataModel dataModel = this.getModel();
            int currentIndex = getOrSetSearchRowIndex(search_rowIndex_forGet);
            int matchIndex = -1;
            for (int index = currentIndex - 1; index >= 0; index--) {
                String functionName = (String) dataModel.getValue("functionname", index);
                if (functionName.toLowerCase(Locale.getDefault()).contains(searchText)) {
                    matchIndex = index;
                    break;
                }
            }

            if (matchIndex != -1) {
                EntryGrid entryGrid = this.getControl(functionEntityKey);
                entryGrid.selectRows(matchIndex);
                entryGrid.entryRowClick(matchIndex);
                getOrSetSearchRowIndex(matchIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已是匹配的第一行数据。", "RuleFunctionEditPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入函数名称后按回车键", "RuleFunctionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 搜索查找相关操作 （获取或记录游标）
     *
     * @return 返回游标值 若为get模式 是点击上一条或下一条的游标，若为init 初始状态  返回 -1 或 大于等于0的值
     */
    protected int getOrSetSearchRowIndex(int rowIndex) {
        // Example: -1 with "4" cached returns 4, and -1 with nothing cached returns -1; -2 removes
        // the entry and returns -2; 7 stores "7" and returns 7.
        if (rowIndex == search_rowIndex_forGet) {
            String cache = getPageCache().get(search_rowIndex_key);
            if (cache != null) {
                rowIndex = Integer.parseInt(cache);
            }
        } else if (rowIndex == search_rowIndex_forRemove) {
            getPageCache().remove(search_rowIndex_key);
        } else {
            getPageCache().put(search_rowIndex_key, String.valueOf(rowIndex));
        }
        return rowIndex;
    }

    /**
     * 搜索查找相关操作 （获取或缓存关键字）
     *
     * @param text 点击查找之后 记录 搜索的文字 然后点击上一条或下一条 获取搜索的文字继续搜索
     * @return
     */
    protected String getOrCacheSearchStr(String text) {
        // Null reads the cached text. Any other value is written, with "" stored as null, and the
        // method then returns null.
        if (text == null) {
            return getPageCache().get(function_search_str);
        } else {
            if (text.equals(""))
                text = null;
            getPageCache().put(function_search_str, text);
        }
        return null;
    }
}
