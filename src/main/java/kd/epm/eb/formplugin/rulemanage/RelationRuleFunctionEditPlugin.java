/*
 * Edits a function that is nested as a parameter of a parent rule function, building on
 * RuleFunctionEditPlugin. It reads the parent context from custom form parameters: parent function
 * name, item key, dimension, attribute and selected dimensions. With these it narrows the function
 * type to one choice and filters the function list. It also pins the dimension and attribute
 * combos to the parent's values and locks them. initFunctionList fills the function grid, selects
 * the previously edited function or the first row, and triggers doAfterFunctionSelectChange. That
 * method sets the parent dimension and refreshes the property lists for attribute and period
 * functions.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin;

/**
 * 函数配置关联--函数 编辑
 */
public class RelationRuleFunctionEditPlugin extends RuleFunctionEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // updateFunTypeList offers exactly one function type, so the field is locked.
        this.getView().setEnable(false, "functiontype");
    }

    @Override
    protected void updateFunTypeList() {
        ComboEdit functionTypeCombo = this.getControl("functiontype");
        List<ComboItem> comboItems = new ArrayList<>(16);
        // 父函数为Member时函数类型为字符串，否则为关系函数
        String parentFunName = (String) this.getCustomFormParam("parentFunName");
        // The type is Relation unless the parent is Member, in which case it is String; only that
        // single choice is placed in the combo.
        RuleFunctionTypeEnum ruleFunctionTypeEnum = RuleFunctionTypeEnum.Relation;
        if (RuleFunctionEnum.Member.getName().equals(parentFunName)) {
            ruleFunctionTypeEnum = RuleFunctionTypeEnum.String;
        }
        comboItems.add(new ComboItem(new LocaleString(ruleFunctionTypeEnum.getName()), ruleFunctionTypeEnum.getKey()));
        functionTypeCombo.setComboItems(comboItems);
        this.getModel().setValue("functiontype", ruleFunctionTypeEnum.getKey());
        // The chosen type is also written back as the "functionType" show parameter, so anything
        // that later reads that parameter sees the same type.
        this.getView().getFormShowParameter().setCustomParam("functionType", ruleFunctionTypeEnum.getKey());
    }

    @Override
    protected void initFunctionList() {
        try {

            String parentFunName = (String) this.getCustomFormParam("parentFunName");
            String parentFunItemKey = (String) this.getCustomFormParam("parentFunItemKey");

            List<RuleFunctionEnum> functionEnumList;
            // Entering from a relation-function parameter (key matched ignoring case) lists every
            // Relation-type function except GetAttribute; any other entry lists the functions
            // allowed under the parent name.
            if (FunctionItemEnum.RELATIONFUN.getKey().equalsIgnoreCase(parentFunItemKey)) {
                functionEnumList = RuleFunctionEnum.getFunctionsByType(RuleFunctionTypeEnum.Relation);
                //从关系函数参数进来排除该函数
                functionEnumList.removeIf(enumItem -> enumItem.getName().equals(RuleFunctionEnum.GetAttribute.getName()));
            } else {
                functionEnumList = RuleFunctionEnum.getFunctionsByParentFunName(parentFunName);
            }

            IDataModel dataModel = this.getModel();
            // Existing rows are cleared so that rebuilding the list never adds duplicates.
            dataModel.deleteEntryData("entryentity");

            IRuleFunction ruleFunction = null;
            // When functionInfo is present, an existing function is being edited; it arrives as a
            // Base64-serialized IRuleFunction.
            String functionInfo = (String) this.getView().getFormShowParameter().getCustomParam("functionInfo");
            if (StringUtils.isNotEmpty(functionInfo)) {
                ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(functionInfo);
            }

            if (functionEnumList != null && functionEnumList.size() > 0) {
                // All rows are created in one batch, and names are then written by index.
                dataModel.batchCreateNewEntryRow("entryentity", functionEnumList.size());

                int rowIndex = 0;
                int selectRowIndex = 0;//默认选中第一行
                for (RuleFunctionEnum functionEnum : functionEnumList) {
                    // The row whose name matches the edited function is selected, and the last
                    // match wins. For example, with list [A, B, C] and edited function B, row 1 is
                    // selected; with no match the selection stays at row 0.
                    if (ruleFunction != null && functionEnum.getName().equals(ruleFunction.getFunctionName())) {
                        selectRowIndex = rowIndex;
                    }
                    dataModel.setValue("functionname", functionEnum.getName(), rowIndex++);
                }

                EntryGrid entryGrid = this.getControl("entryentity");
                //默认选中第一个
                entryGrid.selectRows(selectRowIndex);
                String funName;
                // A new function takes the first list entry. An edited one keeps its own name,
                // which is passed on even when that name is not in the list.
                if (null == ruleFunction) {
                    funName = functionEnumList.get(0).getName();
                    this.doAfterFunctionSelectChange(funName);
                } else {
                    this.doAfterFunctionSelectChange(ruleFunction.getFunctionName());
                }
                this.getOrSetSelectFunctionRowAfterInit(selectRowIndex);
            }

            // The search text and search row index are reset each time, even when the list is
            // empty.
            this.getOrCacheSearchStr("");
            this.getOrSetSearchRowIndex(-2);

            // In edit mode the parameter fields are filled from the existing function, and the
            // type field is disabled again after initPage.
            if (ruleFunction != null) {
                this.getFunctionEditPlugin().initPage(ruleFunction);
                this.getView().setEnable(false, "functiontype");
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationRuleFunctionEditPlugin#initFunctionList", e);
        }
    }

    @Override
    protected void doAfterFunctionSelectChange(String functionName) {
        try {
            super.doAfterFunctionSelectChange(functionName);
            // 赋值维度父函数维度
            String parentFunDim = (String) this.getCustomFormParam("parentFunDim");
            this.getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), parentFunDim);
            // Attribute, GetAttribute and IsAttribute load properties of the parent dimension,
            // while YearValue loads the properties of the specified period.
            if (RuleFunctionEnum.Attribute.getName().equals(functionName) || RuleFunctionEnum.GetAttribute.getName().equals(functionName)
                    || RuleFunctionEnum.IsAttribute.getName().equals(functionName)) {
                this.getFunctionEditPlugin().updatePropList(parentFunDim);
            } else if (RuleFunctionEnum.YearValue.getName().equals(functionName)) {
                this.getFunctionEditPlugin().updateSpecifiedPeriodPropList();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationRuleFunctionEditPlugin#doAfterFunctionSelectChange", e);
        }

    }

    @Override
    protected void initDimensionList2(String functionName) {
        try {
            // Routes the base hook to this class's initDimensionList. That method calls
            // super.initDimensionList2 for GetNumber and GetName, which reaches the base version,
            // so there is no recursion.
            this.initDimensionList(functionName);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationRuleFunctionEditPlugin#initDimensionList2", e);
        }
    }

    /**
     * 初始化维度联动
     */
    @Override
    protected void initDimensionList(String functionName) {
        try {

            // 关系函数父函数配置:赋值为当前关联属性的维度
            String parentFunDim = (String) this.getCustomFormParam("parentFunDim");
            String parentFunName = (String) this.getCustomFormParam("parentFunName");
            String parentFunItemKey = (String) this.getCustomFormParam("parentFunItemKey");
            ComboEdit dimList = this.getControl(FunctionItemEnum.DIMENSIONLIST.getKey());

            // 缓存
            IModelCacheHelper modelCache = this.getIModelCacheHelper();

            // 维度下拉框
            List<ComboItem> itemList = new ArrayList<>(8);
            // With a parent dimension, the combo holds only that dimension, is set to it and is
            // locked.
            if (StringUtils.isNotEmpty(parentFunDim)) {
                Dimension dimension = modelCache.getDimension(parentFunDim);
                itemList.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
                dimList.setComboItems(itemList);
                this.getModel().setValue(FunctionItemEnum.DIMENSIONLIST.getKey(), dimension.getNumber());
                this.getView().setEnable(false, FunctionItemEnum.DIMENSIONLIST.getKey());
                // GetNumber and GetName unlock the combo and let the base logic rebuild the
                // dimension choices.
                if (RuleFunctionEnum.GetNumber.getName().equals(functionName)
                        || RuleFunctionEnum.GetName.getName().equals(functionName)) {
                    this.getView().setEnable(true, FunctionItemEnum.DIMENSIONLIST.getKey());
                    super.initDimensionList2(functionName);
                }
            } else if (FunctionItemEnum.RELATIONFUN.getKey().equalsIgnoreCase(parentFunItemKey)
                    && RuleFunctionEnum.YearValue.getName().equalsIgnoreCase(parentFunName)) {
                // 特定期间 特殊处理
                String parentAccSelDims = (String) this.getCustomFormParam("parentAccSelDims"); // 已选维度
                List<String> parentAccSelDimList = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(parentAccSelDims)) {
                    // parentAccSelDims is a JSON array of dimension numbers; when it is absent, no
                    // dimension is excluded on that ground.
                    parentAccSelDimList = (List<String>) SerializationUtils.fromJsonString(parentAccSelDims, List.class);
                }
                List<Dimension> dims = modelCache.getDimensionList(this.getDatasetId());
                // An empty dimension list leaves the combo untouched, as does any case matched by
                // neither branch.
                if (!dims.isEmpty()) {
                    for (Dimension dim : dims) {
                        String dimNumber = dim.getNumber();
                        // Example: dataset dimensions Account, Entity and BudgetPeriod with
                        // selected [Account] leave only Entity. The selected-list check is
                        // case-sensitive, but the BudgetPeriod check ignores case.
                        if (!parentAccSelDimList.contains(dimNumber)
                                && !SysDimensionEnum.BudgetPeriod.getNumber().equalsIgnoreCase(dimNumber)) {
                            itemList.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
                        }
                    }
                    dimList.setComboItems(itemList);
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationRuleFunctionEditPlugin#initDimensionList", e);
        }
    }

    /**
     * 初始化属性
     */
    @Override
    protected void initAttribute() {
        try {

            // 关系函数父函数配置:赋值为当前关联属性
            String parentFunAttribute = (String) this.getCustomFormParam("parentFunAttribute");
            // Without a parent attribute the method returns at once; it never calls the base
            // initAttribute.
            if (StringUtils.isEmpty(parentFunAttribute)) {
                return;
            }
            ComboEdit attributeList = this.getControl(FunctionItemEnum.ATTRIBUTE.getKey());
            List<ComboItem> itemList = new ArrayList<>(16);

            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", this.getModelId());
            qb.add("number", "=", parentFunAttribute);
            // The attribute is looked up by model and number in eb_customproperty; if no row is
            // found, the combo is left as it was.
            DynamicObject attribute = QueryServiceHelper.queryOne("eb_customproperty", "number,name",
                    qb.toArrays());
            if (attribute != null) {
                itemList.add(new ComboItem(new LocaleString(attribute.getString("name")), attribute.getString("number")));
                attributeList.setComboItems(itemList);
                this.getModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), attribute.getString("number"));
                // The combo then holds only the parent's attribute, selected and locked.
                this.getView().setEnable(false, FunctionItemEnum.ATTRIBUTE.getKey());
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationRuleFunctionEditPlugin#initAttribute", e);
        }
    }
}
