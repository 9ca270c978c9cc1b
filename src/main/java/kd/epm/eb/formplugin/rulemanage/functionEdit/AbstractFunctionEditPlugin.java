/*
 * Backs a rule-function editing form: it loads a saved function's parameter map into the form,
 * reacts to field changes, and on save rebuilds the function and returns it to the calling view.
 * Reaching the view, model and page cache all goes through the attached RuleFunctionEditPlugin, so
 * setFormPlugin and setFunctionName must run before initPage, propertyChange or save. initPage
 * walks the function's items, writing a display name into the data model and the raw stored value
 * into the page cache for F7TEXT items. dealPageData reads those raw cache values back rather than
 * the displayed names, and doSave wraps the result in a new function object that it serializes as
 * Base64 and sends to the parent view.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractFunctionEditPlugin {

    /**
     * Used only to log a date parse failure in initPage before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(AbstractFunctionEditPlugin.class);

    /**
     * Source of the view, data model, page cache, dataset id and function key; every accessor
     * below dereferences it, so it must be set first.
     */
    private RuleFunctionEditPlugin formPlugin;
    /**
     * Must equal the name of a RuleFunctionEnum constant, because initPage and dealPageData pass
     * it to RuleFunctionEnum.valueOf to find the items to handle.
     */
    private String functionName;
    /**
     * Data model field that holds the function's display text; doSave copies it into the saved
     * function as its show string.
     */
    protected static final String functionResultKey = "functionresult";

    /**
     * Runs the change handler and then refreshes the function text, so the text is rebuilt even
     * when dealPropertyChange handled nothing; any exception goes to
     * CommonServiceHelper.dealException, tagged with this method's name.
     */
    public void propertyChange(PropertyChangedArgs e){
        try{
            dealPropertyChange(e);
            updateFunctionShow();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(getFormView(), "AbstractFunctionEditPlugin#propertyChange", ex);
        }
    }

    /**
     * Returns true when the change was handled here, so an override can handle only the properties
     * this method left alone.
     */
    public boolean dealPropertyChange(PropertyChangedArgs e){
        String propName = e.getProperty().getName();
        //增加税率显示控制
        if(propName.equals(FunctionItemEnum.TAXRATECHECK.getKey())){
            // Reads the first entry of the change set as a boolean, so the tax-rate checkbox must
            // always carry a non-null value.
            boolean checked = (boolean)e.getChangeSet()[0].getNewValue();
            if(checked){
                getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
            }else {
                getFormView().setVisible(false, FunctionItemEnum.TAXRATE.getKey());
                // Resets the rate to 0 on uncheck so a hidden rate is not saved; initPage relies
                // on this by turning the checkbox on only for a non-zero rate, keeping "unchecked"
                // and "rate 0" in step.
                getDataModel().setValue(FunctionItemEnum.TAXRATE.getKey(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the form from ruleFunction.getAllValues(), going through the function's items in the
     * order getItemByFunction returns them. Several branches break out of the loop, so once a
     * period, member function or date is loaded, no later item gets a value. Any failure,
     * including an unknown functionName, is handed to dealException and the page is left partly
     * filled.
     */
    public void initPage(IRuleFunction ruleFunction){
        try {
            List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
            IDataModel dataModel = getDataModel();
            Map<String, Object> allVals = ruleFunction.getAllValues();
            // 子节点是否是函数
            Boolean childIsFun = allVals.containsKey("childIsFun");
            if(childIsFun){
                getPageCache().put("childIsFun","true");
            }
            // 按属性查子节点的属性值是否是函数
            Boolean childIsFunByAttributeVal = allVals.containsKey("childIsFunByAttributeVal");
            if(childIsFunByAttributeVal){
                getPageCache().put("childIsFunByAttributeVal","true");
            }
            Boolean hasViewId = allVals.containsKey("allvals_view_id");
            // Stays 0 when no view id was saved, and is passed on as the view when DIMEMBER
            // numbers are resolved.
            Long viewId = 0L;
            if(hasViewId) {
                String viewIdStr = (String)allVals.get("allvals_view_id");
                getPageCache().put("allvals_view_id", viewIdStr);
                viewId = IDUtils.toLong(viewIdStr);
            }
            Boolean hasViewNumber = allVals.containsKey("allvals_view_number");
            if(hasViewNumber){
                String viewNumber = (String)allVals.get("allvals_view_number");
                getPageCache().put("allvals_view_number", viewNumber);
            }

            String functionName = getFunctionName();
            IModelCacheHelper modelCache = getModelCache();
            for(FunctionItemEnum item : items){
                Object val = allVals.get(item.getKey());
                // 只读属性
                if(!item.isCanInput()){
                    if(item.getItemType() == FunctionItemTypeEnum.ENTITY){
                        // Rows are stored as a JSON list of field-to-value maps, the form that
                        // dealPageData writes.
                        List<Map<String, String>> allRowVals = SerializationUtils.fromJsonString((String)val, List.class);
                        if(allRowVals.size() > 1){
                            // Only size-1 rows are added, so the entry must already hold row 0;
                            // with three saved rows, two are added and the values go to rows 0, 1
                            // and 2.
                            dataModel.batchCreateNewEntryRow(item.getKey(), allRowVals.size() - 1);
                        }
                        int rowIndex = 0;
                        for (Map<String, String> rowVal : allRowVals) {
                            for(Map.Entry<String, String> value : rowVal.entrySet()){
                                dataModel.setValue(value.getKey(), value.getValue(), rowIndex);
                            }
                            rowIndex ++;
                        }
                    }
                }else {
                    long modelId = this.getModelId();
                    if(item.getItemType() == FunctionItemTypeEnum.F7TEXT){
                        if(item == FunctionItemEnum.DIMEMBERRANGE) {
                            // 子节点是否是表达式
                            if(childIsFun){
                                // With childIsFun set, the value is a JSON rule function; its show
                                // string is displayed and the JSON is kept in the cache for
                                // dealPageData.
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String)val);
                                continue;
                            }
                            LambdaUtils.run(()->{
                                // Otherwise the value is a Base64-serialized list of member
                                // conditions; an empty list leaves both the field and its cache
                                // entry unset.
                                List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64((String)val);
                                if(CollectionUtils.isEmpty(memberConditionList)){
                                    return;
                                }
                                String functionShowString = RuleFunctionUtils.getFunctionShowString(memberConditionList);
                                dataModel.setValue(item.getKey(), functionShowString);
                                getPageCache().put(item.getKey(), (String)val);
                            });
                        }else if(item == FunctionItemEnum.RETURNPERIOD
                                ||item == FunctionItemEnum.ACCOUNT
                                ||item == FunctionItemEnum.DIMGROUP){
                            if(val != null){
                                // The value is a JSON FormulaMemberPojo holding the referenced
                                // dimension members.
                                FormulaMemberPojo formulaMemberInfo = SerializationUtils.fromJsonString((String)val, FormulaMemberPojo.class);
                                boolean isMemberFun = RuleFunctionEnum.Member.getName().equals(functionName);
                                if (isMemberFun) {
                                    // For the Member function, this selects the dimension-group
                                    // choice and enables only its control, disabling the
                                    // string-function and fixed-string ones.
                                    dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_DIMGROUP.getKey());
                                    formPlugin.getView().setEnable(true, MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey());
                                    formPlugin.getView().setEnable(false,
                                            MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey(),
                                            MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                }
                                // Functions other than YearValue and Member show only the Account
                                // member's name; those two join every referenced member name with
                                // "|", so two members named Q1 and Q2 show as "Q1|Q2".
                                if( !RuleFunctionEnum.YearValue.getName().equals(functionName) && !isMemberFun ) {

                                    String accountMembName = formulaMemberInfo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber()).getName();
                                    dataModel.setValue(item.getKey(), accountMembName);
                                } else {
                                    List<DimMemberPojo> refDimMembers = formulaMemberInfo.getRefDimMembers();
                                    if ( CollectionUtils.isNotEmpty(refDimMembers)) {
                                        List<String> memberNames = refDimMembers.stream().map(DimMemberPojo::getName).collect(Collectors.toList());
                                        dataModel.setValue( item.getKey(), StringUtils.join(memberNames, "|"));
                                    }
                                }
                                getPageCache().put(item.getKey(), (String)val);
                            }
                        }else if(item == FunctionItemEnum.DIMEMBER){
                            // 子节点是否是表达式
                            if(childIsFun){
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String)val);
                                continue;
                            }
                            String dimMembNum = (String)val;
                            // An empty member number leaves the field blank and writes no cache
                            // entry.
                            if(StringUtils.isEmpty(dimMembNum)){
                                continue;
                            }
                            // Members are looked up in the dimension named by the DIMENSIONLIST
                            // value, in the saved view, or in view 0 when no view was saved.
                            String dimNum = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            // Each number in a comma list is resolved separately and numbers not
                            // found are dropped, so "A,B,C" with B missing shows the names of A
                            // and C only; the raw list is still cached unchanged.
                            if(dimMembNum.contains(",")){
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    Member member = modelCache.getMember(dimNum, viewId, memberNum);
                                    if(member!=null){
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(),
                                        org.apache.commons.lang3.StringUtils.join(names,","));

                            } else {
                                Member member = modelCache.getMember(dimNum,viewId,dimMembNum);
                                if(member!=null){
                                    dataModel.setValue(FunctionItemEnum.DIMEMBER.getKey(),member.getName());
                                }
                            }

                            getPageCache().put(item.getKey(), (String)val);
                        }else if(item == FunctionItemEnum.PERIOD){
                            if(val == null){
                                continue;
                            }
                            String dimMembNum = (String)val;
                            if(dimMembNum.contains(",")){
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    // The comma-list case looks up budget-period members with a
                                    // null view.
                                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null,memberNum);
                                    if(member!=null){
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(item.getKey(), org.apache.commons.lang3.StringUtils.join(names,","));
                            } else if (TemplateVarCommonUtil.checkIsVar(dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber())) {
                                DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable",
                                                                                     "id,name",
                                                                                     new QFilter("model","=", modelId)
                                                                                     .and("number","=", dimMembNum)
                                                                                     .toArray());
                                dataModel.setValue(item.getKey(),variable.get("name"));
                            } else {
                                // A single plain period number is turned into its name by querying
                                // the budget-period member table by number, dimension number and
                                // model.
                                String dimMembName = (String)CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber())
                                        , "name", "number,dimension.number,model", new Object[]{dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId});
                                dataModel.setValue(item.getKey(), dimMembName);
                            }

                            getPageCache().put(item.getKey(), (String)val);
                            // 期间加载后不再处理后续项
                            break;
                        }else if(item == FunctionItemEnum.ATTRIBUTEVAL){
                            //子节点是否是函数
                            if(childIsFunByAttributeVal){
                                // Uses its own flag, so an attribute value can be a nested
                                // function while the other items are not.
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String)val);
                                continue;
                            }
                            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                            String dimNum = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            String propNum = (String)allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
                            // The saved value is looked up under the dimension and attribute
                            // chosen in the same map; a value that is no longer found leaves the
                            // field and cache empty.
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, propNum, (String)val);
                            if(propertyValue != null){
                                dataModel.setValue(item.getKey(), propertyValue.getName());
                                getPageCache().put(item.getKey(), (String)val);
                            }
                        }else if(item == FunctionItemEnum.RELATIONFUN){
                            //子节点是否是函数
                            if(childIsFun){
                                RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                                dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                getPageCache().put(item.getKey(), (String)val);
                            }
                        }else if(item == FunctionItemEnum.STRINGFUN){
                            if(val != null){
                                // A saved string function selects the string-function choice and
                                // enables only its control; its text is shown only when it is a
                                // nested function.
                                dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_STRINGFUN.getKey());
                                formPlugin.getView().setEnable(true,MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey());
                                formPlugin.getView().setEnable(false,MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey(),MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                //子节点是否是函数
                                if(childIsFun){
                                    RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                                    dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                                    getPageCache().put(item.getKey(), (String)val);
                                }
                            }
                        }
                    }else {
                        if(item == FunctionItemEnum.ATTRIBUTE){
                            // The attribute list is rebuilt for the saved dimension before the
                            // value is set, so the saved attribute number is among the combo
                            // items.
                            updatePropList((String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
                            dataModel.setValue(item.getKey(), val);
                        }else if(item == FunctionItemEnum.MEMBERFUN){
                            if(val == null){
                                continue;
                            }
                            // A member function, budget period and date are alternatives under
                            // "singleselect"; whichever is loaded turns on its own control,
                            // disables the other two, and ends the loop.
                            dataModel.setValue("singleselect", DateFunctionParamEnum.CurrMember.getKey());
                            formPlugin.getView().setEnable(true,DateFunctionParamEnum.CurrMember.getMemberKey());
                            formPlugin.getView().setEnable(false,DateFunctionParamEnum.Date.getMemberKey(),DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            RuleFunction childRuleFun = RuleFunctionFactory.fromJsonString((String)val);
                            dataModel.setValue(item.getKey(), childRuleFun.getFunctionShowStr());
                            getPageCache().put(item.getKey(), (String)val);
                            // 成员函数加载后不再处理后续项
                            break;
                        }else if(item == FunctionItemEnum.PERIOD){
                            if(val == null){
                                continue;
                            }
                            dataModel.setValue("singleselect", DateFunctionParamEnum.BudgetPeriod.getKey());
                            formPlugin.getView().setEnable(true,DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            formPlugin.getView().setEnable(false,DateFunctionParamEnum.CurrMember.getMemberKey(),DateFunctionParamEnum.Date.getMemberKey());
                            String dimMembNum = (String)val;
                            if(dimMembNum.contains(",")){
                                LinkedList<String> names = Lists.newLinkedList();
                                for (String memberNum : dimMembNum.split(",")) {
                                    // Unlike the F7TEXT period branch, member lookups here pass
                                    // view 0, and no period-variable check is made.
                                    Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L,memberNum);
                                    if(member!=null){
                                        names.add(member.getName());
                                    }
                                }
                                dataModel.setValue(item.getKey(), org.apache.commons.lang3.StringUtils.join(names,","));
                            } else {
                                String dimMembName = (String)CommonServiceHelper.getValueFromDB(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber())
                                        , "name", "number,dimension.number,model", new Object[]{dimMembNum, SysDimensionEnum.BudgetPeriod.getNumber(), modelId});
                                dataModel.setValue(item.getKey(), dimMembName);
                            }

                            getPageCache().put(item.getKey(), (String)val);
                            // 期间加载后不再处理后续项
                            break;
                        }else if(item == FunctionItemEnum.DATETIME){
                            if(val == null){
                                continue;
                            }
                            dataModel.setValue("singleselect", DateFunctionParamEnum.Date.getKey());
                            formPlugin.getView().setEnable(true,DateFunctionParamEnum.Date.getMemberKey());
                            formPlugin.getView().setEnable(false,DateFunctionParamEnum.CurrMember.getMemberKey(),DateFunctionParamEnum.BudgetPeriod.getMemberKey());
                            try {
                                // Saved dates must use the yyyy/MM/dd pattern; a parse failure is
                                // logged and rethrown as KDBizException, which the outer catch
                                // passes to dealException.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                Date date = dateFormat.parse(val.toString());
                                dataModel.setValue(item.getKey(), date);
                            } catch (ParseException e) {
                                log.info("date format error!", e);
                                throw new KDBizException("date format error!");
                            }
                            // 日期加载后不再处理后续项
                            break;
                        }else if(item == FunctionItemEnum.SPECIFIEDPERIOD){
                            // Fills the combo from PeriodEnum first so the saved key can be
                            // selected.
                            updateSpecifiedPeriodPropList();
                            dataModel.setValue(item.getKey(), val);
                        }else if(item == FunctionItemEnum.FIXSTRING){
                            if(val != null){
                                dataModel.setValue("singleselectmemfun", MemberFunctionParamEnum.BTN_FIXSTRING.getKey());
                                formPlugin.getView().setEnable(true,MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey());
                                formPlugin.getView().setEnable(false,MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey(),MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey());
                                dataModel.setValue(item.getKey(),val);
                            }
                        }else {
                            // Any other input item is written as is; for TAXRATE the value is cast
                            // to BigDecimal, and a non-zero rate ticks the checkbox and shows the
                            // rate field.
                            dataModel.setValue(item.getKey(), val);
                            if(item == FunctionItemEnum.TAXRATE&&((BigDecimal)val).compareTo(BigDecimal.ZERO)!=0){
                                dataModel.setValue(FunctionItemEnum.TAXRATECHECK.getKey(),Boolean.TRUE);
                                getFormView().setVisible(true, FunctionItemEnum.TAXRATE.getKey());
                            }

                        }

                    }
                }
            }
            //更新函数的说明
            updateFunctionShow();
        }catch (Exception ex) {
            CommonServiceHelper.dealException(getFormView(), "AbstractFunctionEditPlugin#initPage", ex);
        }
    }

    /**
     * Collects the values to save, keyed by item key, for the same items initPage loads. Plain
     * typed items are read from the model only when the user can enter them, F7 items give the
     * selected record's number, and entity grids become a JSON list of row maps. F7TEXT items give
     * the raw string cached by initPage or by the item's editor, not the name shown on screen.
     * Item types with no case here are left out of the map.
     */
    public Map<String, Object> dealPageData(){
        Map<String,Object> allVal = new HashMap<>(16);
        List<FunctionItemEnum> items = FunctionItemEnum.getItemByFunction(RuleFunctionEnum.valueOf(functionName));
        for(FunctionItemEnum itemEnum : items){
            switch (itemEnum.getItemType()){
                case TEXT:
                case NUMBER:
                case DECIMAL:
                case LIST:
                    if(itemEnum.isCanInput()){
                        allVal.put(itemEnum.getKey(), getValFromDataModel(itemEnum.getKey(),null));
                    }
                    break;
                case F7:
                    allVal.put(itemEnum.getKey(), getValFromDataModel(itemEnum.getKey(),"number"));
                    break;
                case ENTITY:
                    DynamicObjectCollection rows = getDataModel().getEntryEntity(itemEnum.getKey());
                    List<Map<String,String>> rowVals = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        Map<String,String> vals = new HashMap<>(16);
                        // Only the return cycle and return scale columns are kept for each row,
                        // and initPage writes the same keys back as field names.
                        vals.put(FunctionItemEnum.RETURNCYCLE.getKey(), row.getString(FunctionItemEnum.RETURNCYCLE.getKey()));
                        vals.put(FunctionItemEnum.RETURNSCALE.getKey(), row.getString(FunctionItemEnum.RETURNSCALE.getKey()));
                        rowVals.add(vals);
                    }
                    allVal.put(itemEnum.getKey(), SerializationUtils.toJsonString(rowVals));
                    break;
                case F7TEXT:
                    allVal.put(itemEnum.getKey(), getPageCache().get(itemEnum.getKey()));
                    break;
            }
        }
        return allVal;
    }

    /**
     * Returns true here, so save always continues to doSave unless this is overridden.
     */
    boolean dealCheckData(){
        return true;
    }

    /**
     * Does nothing here; propertyChange and initPage call it after their updates so an override
     * can rebuild the function text.
     */
    public void updateFunctionShow(){
    }

    /**
     * 更新分组属性的下拉列表，将当前维度下的所有属性都设置到属性下拉框中
     **/
    public void updatePropList(String newDimNum){
        // Replaces the attribute combo's items with the custom properties of the given dimension
        // in this model, ordered by dseq and shown by name with the number as the value; a
        // dimension with no properties leaves the combo empty.
        ComboEdit propList = (ComboEdit) getFormView().getControl(FunctionItemEnum.ATTRIBUTE.getKey());
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getModelId());
        qb.add("dimension.number", "=", newDimNum);
        List<ComboItem> itemList = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_customproperty", "number,name", qb.toArrays(), "dseq");
        for(Row prop : dataSet){
            itemList.add(new ComboItem(new LocaleString(prop.getString("name")),prop.getString("number")));
        }
        propList.setComboItems(itemList);
    }

    /**
     * 更新 指定期间下拉框的数据
     **/
    public void updateSpecifiedPeriodPropList(){
        // Adds one item per PeriodEnum constant in declaration order, shown by the constant's name
        // with its key as the value.
        ComboEdit propList = (ComboEdit) getFormView().getControl(FunctionItemEnum.SPECIFIEDPERIOD.getKey());
        List<ComboItem> itemList = new ArrayList<>(16);
        for (PeriodEnum prop : PeriodEnum.values()) {
            itemList.add(new ComboItem(new LocaleString(prop.getName()),prop.getKey()));
        }
        propList.setComboItems(itemList);
    }

    public void save(){
        // The check runs first, so an override that returns false stops anything from being
        // returned and leaves the view open.
        if(dealCheckData()){
            doSave();
        }
    }

    /**
     * Builds the saved function and passes it to the parent view as a Base64 string, then closes
     * the form. On any exception the error goes to dealException before close is reached, so the
     * editor stays open.
     */
    public void doSave(){
        try {
            Map<String, Object> allVals = dealPageData();
            // dealPageData here never returns null; the check only matters for an override that
            // does.
            if(allVals != null){
                //子节点是否是函数
                String childIsFun = getPageCache().get("childIsFun");
                if(StringUtils.isNotEmpty(childIsFun)){
                    allVals.put("childIsFun",childIsFun);
                }
                //按属性查子节点的属性值是否是函数
                String childIsFunByAttributeVal = getPageCache().get("childIsFunByAttributeVal");
                if(StringUtils.isNotEmpty(childIsFunByAttributeVal)){
                    allVals.put("childIsFunByAttributeVal",childIsFunByAttributeVal);
                }

                String viewIdStr = getPageCache().get("allvals_view_id");
                if(StringUtils.isNotEmpty(viewIdStr)){
                    allVals.put("allvals_view_id",viewIdStr);
                }
                String viewNumber = getPageCache().get("allvals_view_number");
                if(StringUtils.isNotEmpty(viewNumber)){
                    allVals.put("allvals_view_number",viewNumber);
                }
                // 没有函数的key时生成新的key
                String functionKey = getFormPlugin().getFunctionKey();
                if(functionKey == null){
                    // A function opened without a key gets a new one of the form F`name`id, for
                    // example F`YearValue`1001 for a generated id of 1001.
                    functionKey = "F`" + getFunctionName() + "`" + DB.genGlobalLongId();
                }
                IRuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionKey,null,getFunctionName());
                // The collected values are added on top of whatever the factory puts in the new
                // function's map.
                ruleFunction.getAllValues().putAll(allVals);
                ruleFunction.setFunctionShowStr((String) getValFromDataModel(functionResultKey,null));
                getFormView().returnDataToParent(SerializationUtils.serializeToBase64(ruleFunction));
                getFormView().close();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(getFormView(), "AbstractFunctionEditPlugin#doSave", e);
        }
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * With no property name, returns the field's raw value; otherwise treats the value as a
     * selected record and returns that property, or null when nothing is selected. The cast to T
     * is unchecked, so a wrong type fails only where the caller assigns the result.
     */
    public <T> T getValFromDataModel(String key,String propName){
        IDataModel dataModel = getDataModel();
        Object val = null;
        if(propName == null){
            val = dataModel.getValue(key);
        }else {
            DynamicObject f7Val = (DynamicObject)dataModel.getValue(key);
            if(f7Val != null){
                val = f7Val.get(propName);
            }
        }
        return (T)val;
    }

    public RuleFunctionEditPlugin getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(RuleFunctionEditPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    /**
     * The cache is keyed by the model id from the form's show parameters.
     */
    public IModelCacheHelper getModelCache(){
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public long getModelId(){
        // The MODELID custom parameter must be present and hold a Long, because it is cast and
        // unboxed to a primitive long.
        return (long)getFormView().getFormShowParameter().getCustomParam("MODELID");
    }

    public IFormView getFormView(){
        return formPlugin.getView();
    }

    public IDataModel getDataModel(){
        return formPlugin.getView().getModel();
    }

    List<Dimension> getDimensinoListCache() {
        // Returns an empty list instead of calling the cache when there is no model cache or the
        // form plugin reports dataset id 0.
        long datasetId = formPlugin.getDatasetId();
        IModelCacheHelper modelCache = getModelCache();
        if (modelCache != null && !ObjUtils.nullOrZero(datasetId) ) {
            return modelCache.getDimensionList(datasetId);
        }else {
            return new ArrayList<>(16);
        }
    }

    public IPageCache getPageCache(){
        // This is the form plugin's own page cache, so keys written here, such as allvals_view_id,
        // are shared with it for the life of the page.
        return formPlugin.getPageCache();
    }
}
