/*
 * Handles the JavaScript events of the batch rule plan editor. Most public methods read a
 * ModelPojo from the event arguments, change the focused rule row's formula list, and send the
 * whole model back to the custom control with updateModelPojo. Values pass between calls through
 * the page cache: the focused formula item's uuid under currentFormulaPojo, and one-shot payloads
 * (memberIdLongString, formulaPojoListJsonString, formulaMembPojoJsonString,
 * formulaPojoJsonString) that are removed once read. showMembRange and rebuildEntryEntity fill the
 * dimmembentity grid with one row per dimension of a member item, and entryEntityRowChangeUpdate
 * writes grid edits back to that item before sortFormulaPojo orders its non-main members. The two
 * show...Page methods open the eb_rulefunction modal, and functionChangeUpdate later swaps the
 * edited function into place by the cached uuid.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则批量方案用于JS文本参数交互的js方法
 */
public class RuleBatchTextJsAction extends RuleBatchJsAction {
    /**
     * Hands the owning plugin and the event arguments to the base action; every method below reads
     * its payload through args.
     */
    public RuleBatchTextJsAction(RuleBatchPlugin plt, CustomEventArgs args) {
        super(plt,args);
    }


    /**
     * （javascript）显示当前公式成员的范围
     */
    public void showMembRange() {
        // The payload here is one JSON object with modelPojo, ruleManageRowPojo and formulaPojo
        // properties, and each is bound from its own node.
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        FormulaPojo currentFormulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"),FormulaPojo.class);

        //获取焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(),modelPojo);
        // The focus row is found by the incoming row's id inside the model, so an id that is no
        // longer in the model ends the call without any change.
        if(ruleManageRowPojo==null){
            return;
        }
        // Only member-typed formula items have a dimension range, so clicks on operators or
        // functions leave the grid as it is.
        if (!"member".equals(currentFormulaPojo.getTypeString())) {
            return;
        }

        // The row's first item goes to rebuildEntryEntity, which does nothing unless both it and
        // the clicked item are members. get(0) needs the row's formula list to be non-empty.
        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
        // After the rebuild, the clicked item's uuid is cached under currentFormulaPojo.
        // entryEntityRowChangeUpdate uses it to find which item the grid edits belong to.
        rebuildEntryEntity(currentFormulaPojo, firstFormulaPojo, ruleManageRowPojo);
        // 缓存当前公式id
        this.getPageCache().put("currentFormulaPojo", currentFormulaPojo.getUuidString());
        // 激活到范围tab页
        Tab tab = this.getPlugin().getControl("tabap");
        // Switches to the range tab. The whole grid is then enabled or disabled from the row's
        // read-only flag, where a null flag counts as editable.
        tab.activeTab("rangetab");

        // 设置是否只读
        this.getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "dimmembentity");

    }

    /**
     * 重构实体
     * @param currentFormulaPojo
     * @param firstFormulaPojo
     * @param ruleManageRowPojo
     */
    public void rebuildEntryEntity(FormulaPojo currentFormulaPojo, FormulaPojo firstFormulaPojo, RuleManageRowPojo ruleManageRowPojo) {
        // Returns quietly on null items or when either item is not a member. The grid is left
        // untouched because the delete below runs only after these checks.
        if (currentFormulaPojo == null || firstFormulaPojo == null) {
            return;
        }
        if (!"member".equals(currentFormulaPojo.getTypeString())
                || !"member".equals(firstFormulaPojo.getTypeString())) {
            return;
        }
        // 删除全部实体
        IDataModel dataModel = this.getModel();
        // Every existing row is removed first so the grid is rebuilt from nothing. The row indexes
        // used below then start at 0 and follow the order of currentDimensionList.
        dataModel.deleteEntryData("dimmembentity");
        // 创建左范围维度实体,
        Set<String> leftDimensionNumberStringSet = new HashSet<>(16);
        // 右范围维度实体
        List<Dimension> currentDimensionList = new ArrayList<>(16);
        // 获取批量方案对象
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        // 获取批量方案左范围维度实体
        getDimensionForFormulaMember(leftDimensionNumberStringSet, currentDimensionList, currentFormulaPojo, ruleManageRowPojo, ruleBatchPlanPojo);

        // 获取当前批量公式行公式成员的非主维度成员匹配
        List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();
        // 非主维度转map
        Map<String, FormulaMembPojo> notMainMemberMap = new HashMap<>(16);
        // Keys the non-main members by dimension number for the per-row lookup. Their dimension
        // numbers must be unique, because toMap throws on a duplicate key. A null or empty list
        // leaves the map empty, so no non-main row gets a member.
        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
            notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, pojo -> pojo));
        }

        // 批量创建实体
        this.getModel().batchCreateNewEntryRow("dimmembentity", currentDimensionList.size());

        // rowIndex follows the position in currentDimensionList and is advanced at the end of each
        // pass. Every setValue and setEnable call therefore hits the row created for that
        // dimension.
        int rowIndex = 0;
        // 获取模型id
        Long modelIdLong = ruleBatchPlanPojo.getModelIdLong();
        // The plan read from the page cache must already be stored there. Its model id selects the
        // cache used to resolve members, views and period variables.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (Dimension dimension : currentDimensionList) {
            // 维度编码
            String dimNum = dimension.getNumber();
            kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCacheHelper.getDimension(dimNum);
            dataModel.setValue("dimensionnum", dimNum, rowIndex);
            // 不在左范围数据集中的维度名称前加*标记
            String dimName;
            // Dimensions outside the plan dataset (the left range) get a leading asterisk. For
            // example, a Product dimension found only in the account's dataset shows as *Product,
            // while Entity, present in both, shows plain. Account is always added to the left set,
            // so it never gets the mark.
            if (!leftDimensionNumberStringSet.contains(dimension.getNumber())) {
                dimName = "*" + dimension.getName();
            } else {
                dimName = dimension.getName();
            }
            dataModel.setValue("dimension", dimName, rowIndex);
            // 当前维度是公式维度
            if (dimNum.equals(ruleManageRowPojo.getDimensionNumberString())) {
                // For the row's main dimension, the item's own member is shown. Its view id comes
                // from the formula item, falling back to the row's main-dimension view when the
                // item has none.
                Long mainViewId = IDUtils.toLong(currentFormulaPojo.getViewIdString());
                // 公式没有视图时使用当前行主维度的视图id
                if (IDUtils.isEmptyLong(mainViewId)) {
                    mainViewId = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
                }
                // 主维度的成员不可勾选
                Member member = modelCacheHelper.getMember(dimNum, mainViewId, currentFormulaPojo.getNumberString());
                dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                // The main-dimension member defines the item, so in this branch its checkbox is
                // disabled. Once the plan is marked created, its member cell is locked as well.
                this.getView().setEnable(false, rowIndex, "checkboxfield");

                if (Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                    this.getView().setEnable(false, rowIndex, "dimmember");
                }

                //根据视图id设置视图
                if (IDUtils.isNotEmptyLong(mainViewId)) {
                    // View columns are filled only when a non-empty view id resolves to a view of
                    // this dimension. dimviewid takes the item's own view id string, not the
                    // fallback id.
                    View view = cacheDimension.getView(mainViewId);
                    if (view != null) {
                        dataModel.setValue("dimview", RuleUtils.formatNameAndNum(view.getName(), view.getNumber()), rowIndex);
                        dataModel.setValue("dimviewnum", view.getNumber(), rowIndex);
                        dataModel.setValue("dimviewid", currentFormulaPojo.getViewIdString(), rowIndex);
                    }
                }
            } else {
                // 当前维度不是公式维度
                FormulaMembPojo formulaMembPojo = notMainMemberMap.get(dimNum);
                // A dimension with no matching non-main entry keeps empty member and view cells.
                if (formulaMembPojo != null) {
                    // A variable entry is shown by the name and number of the period variable
                    // record found by model, dimension and the variable's number, instead of by a
                    // model member.
                    if (formulaMembPojo.isVariable()) {// 设置变量
                        // 获取期间变量所对应的DynamicObject
                        DynamicObject periodvariableDynamicObject = ReportVarUtil.getPeriodvariableDynamicObject(modelIdLong, dimNum, formulaMembPojo.getNumberString());
                        String name = periodvariableDynamicObject.getString("name");
                        String number = periodvariableDynamicObject.getString("number");
                        dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(name, number), rowIndex);
                        dataModel.setValue("dimmembernum", number, rowIndex);

                    } else {
                        // 查询出非主维度的成员
                        Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        // A regular entry is resolved in the view stored on that entry. Its view
                        // columns are set only when that view id is non-empty and exists in the
                        // dimension.
                        Member member = modelCacheHelper.getMember(dimNum, notMainViewId, formulaMembPojo.getNumberString());
                        dataModel.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(), member.getNumber()), rowIndex);
                        dataModel.setValue("dimmembernum", member.getNumber(), rowIndex);
                        // 设置非主维度的视图
                        if (IDUtils.isNotEmptyLong(notMainViewId)) {
                            View view = cacheDimension.getView(notMainViewId);
                            if (view != null) {
                                dataModel.setValue("dimview", RuleUtils.formatNameAndNum(view.getName(), view.getNumber()), rowIndex);
                                dataModel.setValue("dimviewnum", view.getNumber(), rowIndex);
                                dataModel.setValue("dimviewid", formulaMembPojo.getViewIdString(), rowIndex);
                            }
                        }
                    }
                }
                // 勾选非主维度的维度
                if (CollectionUtils.isNotEmpty(currentFormulaPojo.getIndividualDimensionNumberStringList())
                        && currentFormulaPojo.getIndividualDimensionNumberStringList().contains(dimNum)) {
                    // Dimensions listed in the item's individual dimension list start out checked.
                    // The no_operation_property_changed marker is put in the page cache just
                    // before the checkbox value is set.
                    CacheUtils.put(this.getPageCache(), "no_operation_property_changed", "no_operation_property_changed");
                    dataModel.setValue("checkboxfield", true, rowIndex);

                    if (Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                        this.getView().setEnable(false, rowIndex, "dimmember");
                    }

                }
            }
            // 生成规则引用的，不允许修改
            if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())) {
                // These locks run last for every row. If the plan has released rule ids, both the
                // member and checkbox cells are disabled; otherwise a created plan only disables
                // the checkbox.
                this.getView().setEnable(false, rowIndex, "dimmember");
                this.getView().setEnable(false, rowIndex, "checkboxfield");
            }else if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())){
                this.getView().setEnable(false, rowIndex, "checkboxfield");
            }
            rowIndex++;

        }
    }

    /**
     * 获取公式成员的维度
     * @param leftDimensionNumberStringSet
     * @param currentDimensionList
     * @param currentFormulaPojo
     * @param ruleManageRowPojo
     * @param ruleBatchPlanPojo
     */
    public static void getDimensionForFormulaMember(Set<String> leftDimensionNumberStringSet, List<Dimension> currentDimensionList,
            FormulaPojo currentFormulaPojo,
            RuleManageRowPojo ruleManageRowPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 获取当前批量公式行的科目编号
        String currentFormulaPojoAccountMemberNumberString = LambdaUtils.get(() -> {
            // The account number comes from the item itself when the row's main dimension is
            // Account, otherwise from the Account entry among its non-main members. It is null
            // when neither exists.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return currentFormulaPojo.getNumberString();
            }
            FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(currentFormulaPojo.getNotMainMemberList(),
                    item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
            return LambdaUtils.ifPresent(accountFormulaMembPojo, item -> item.getNumberString());
        });
        // 获取维度
        List<Dimension> leftDimensionList = DatasetServiceHelper.getInstance()
                .listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());

        // The left set holds the plan dataset's dimension numbers plus Account. It is written into
        // the caller's set so rebuildEntryEntity can mark dimensions outside it.
        leftDimensionList.forEach(dimension -> leftDimensionNumberStringSet.add(dimension.getNumber()));
        leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
            // With no account number, the right side reuses the plan dataset's dimensions.
            // Otherwise it uses the dataset of the account member, looked up with a null view in
            // the row's model.
            if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                return leftDimensionList;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext
                    .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                    currentFormulaPojoAccountMemberNumberString);
            return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());

        });
        // A made-up Account dimension with id 0 is put at the head. The list is then sorted by
        // getSeq, so Account's final place follows its seq like any other entry.
        Dimension accountDim = new Dimension(0l, SysDimensionEnum.Account.getChineseName(),
                SysDimensionEnum.Account.getNumber());

        rightDimensionList.add(0, accountDim);
        List<Dimension> dimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(Dimension::getSeq))
                .collect(Collectors.toList());

        // Results are appended to the caller's list; rebuildEntryEntity passes a fresh empty one,
        // so each dimension appears once per rebuild.
        currentDimensionList.addAll(dimensionList);

    }

    /**
     * js 方法
     * 在左树点击成员后调用，将成员添加到焦点行的公式中
     */
    public void frontCallEndDealDimMemberClick() {
        // 获取批量方案对象
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        // The clicked member id is taken from the page cache and removed at once, so each tree
        // click is used by one call only. Without a cached id nothing happens.
        Long memberIdLong = ObjUtils.getLong(this.getPageCache().get("memberIdLongString"));
        this.getPageCache().remove("memberIdLongString");
        if (memberIdLong == null) {
            return;
        }
        String eventArgsString = args.getEventArgs();
        // Here the whole event payload is the model itself, unlike showMembRange, where the model
        // is one property of a wrapper object.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // 获取左范围主树标记行
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // 不进行处理
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        // The focused row is taken from the model's own focus state, and a read-only row ignores
        // the click.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // 获取值为空，不进行处理
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }
        // 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext
                .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

        // 查询出对应的维度
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper
                .getDimension(ruleManageRowPojo.getDimensionNumberString());
        // 获取视图id字符串
        String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
        // The member is resolved by id in the row's main-dimension view. An unknown id raises a
        // business exception with a localized message instead of returning.
        Long mainViewId = IDUtils.toLong(mainDimViewIdStr);
        // 查询成员
        Member currentMember = dimension.getMember(mainViewId, memberIdLong);
        if (currentMember == null) {
            // 当前成员不存在
            throw new KDBizException(
                    ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin", new Object[0]));
        }
        // A new member item is built with a fresh uuid and showMembRange as its callback. It
        // carries the clicked member's id, name, number, show number and view in the row's main
        // dimension.
        FormulaPojo formulaPojo = new FormulaPojo();
        // 获取普通uuid
        formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        formulaPojo.setCallbackMethodNameString("showMembRange");
        formulaPojo.setMainMemberIdString(ObjUtils.getString(currentMember.getId()));
        formulaPojo.setValueString(currentMember.getName());
        formulaPojo.setViewIdString(mainDimViewIdStr);
        formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimension.getNumber(), mainViewId));
        formulaPojo.setNumberString(currentMember.getNumber());
        formulaPojo.setShowNumberString(currentMember.getShowNumber());
        formulaPojo.setTypeString("member");

        // 主维度是度量维度时，校验成员的数据类型
        if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // For a Metric main dimension, only members whose datatype property is the currency,
            // non-monetary or rate index are accepted. A member with no properties or another type
            // gets a tip, and the formula is left unchanged.
            List<String> metricDataTypeEnumIndexStringList = Stream
                    .of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                    .map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());

            Map<String, String> propertieMap = currentMember.getProperties();
            if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。",
                        "RuleErrorInfo_17", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // A null list is replaced by a new one that is set back on the row, so the additions below
        // reach the model sent to the front end.
        if (formulaPojoList == null) {
            formulaPojoList = new ArrayList<>(16);
            // 重新回写formulaPojoList
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }
        // On an empty formula the member becomes the left side followed by an equals item, giving
        // [member, =], and the insertion point is cleared. For an Account main dimension the right
        // range tree is then set up, which needs RuleBatchPageContextPojo in the page cache.
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            formulaPojoList.add(formulaPojo);
            // 添加等于号
            formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
            // 修改后置到 null
            modelPojo.setNextNodeUuidString(null);
            // 如果是科目成员初始化右树范围维度
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                // 获取批量方案右范围维度是否来自新建页面
                RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                        RuleBatchPageContextPojo.class);
                RuleBatchPlugin.initDimMemberTree(ruleBatchPlanPojo, ruleManageRowPojo, this.getView(),
                        ruleBatchPageContextPojo.getFromNewEbFormBoolean());
            }
        } else {
            // Otherwise the member goes before the item whose uuid equals the next-node uuid. For
            // example, with [A, =, B] and next node B at index 2, the list becomes [A, =, X, B]
            // and the next node stays B, so another click lands between X and B. A blank or
            // unknown uuid appends to the end and clears the next node.
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if (!StringUtils.isBlank(nextNodeUuidString)) {
                Integer targetFormulaPojoIndexInteger = null;
                int formulaPojoListSizeInt = formulaPojoList.size();
                for (int i = 0; i < formulaPojoListSizeInt; i++) {
                    if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                        targetFormulaPojoIndexInteger = i;
                        break;
                    }
                }
                if (targetFormulaPojoIndexInteger != null && formulaPojoList.get(targetFormulaPojoIndexInteger) != null) {
                    formulaPojoList.add(targetFormulaPojoIndexInteger, formulaPojo);
                    modelPojo.setNextNodeUuidString(nextNodeUuidString);
                } else {
                    formulaPojoList.add(formulaPojo);
                    modelPojo.setNextNodeUuidString(null);
                }
            } else {
                formulaPojoList.add(formulaPojo);
                modelPojo.setNextNodeUuidString(null);
            }
        }
        // 检测是否存在叶子数据集
        RuleBatchUtils.checkLeafDataset(ruleBatchPlanPojo, ruleManageRowPojo,  modelCacheHelper);

        // 设置公式成员范围
        RuleUtils.setExecuterangePojoList(modelPojo);
        // The leaf dataset check and the range recompute both run on the updated row and model
        // before the whole model is pushed back through updateModelPojo.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);

    }
    /**
     * js 方法，将缓存中的公式添加到焦点行的公式中
     */
    public void frontCallEndUpdateFormulaOrFunction() {
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The items to add come from the page cache as a JSON list and are removed right away. A
        // missing, blank or empty list ends the call before the model is touched.
        String formulaPojoListJsonString = this.getPageCache().get("formulaPojoListJsonString");
        this.getPageCache().remove("formulaPojoListJsonString");
        if (StringUtils.isBlank(formulaPojoListJsonString)) {
            return;
        }
        List<FormulaPojo> addFormulaPojoList = JsonUtils.readValue(formulaPojoListJsonString, new TypeReference<List<FormulaPojo>>() {
        });
        if (CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }
        // A model with no rows gets the same tip as having no first member.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        // 不进行处理
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            // 请选择第一个公式成员
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            // 获取值为空，不进行处理
            return;
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // 为空创建新建公式实体
        if (formulaPojoList == null) {
            formulaPojoList = new ArrayList<>();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // Items go at the end when the formula is empty or there is no next node, and the next
        // node is cleared.
        if (CollectionUtils.isEmpty(formulaPojoList) || StringUtils.isBlank(nextNodeUuidString)) {
            // 当前没有公式或者后置节点为空
            formulaPojoList.addAll(addFormulaPojoList);
            modelPojo.setNextNodeUuidString(null);
        } else {
            // Otherwise the whole batch goes before the next-node item, and that node is kept. For
            // example, adding [f, +] to [A, =, B] before B gives [A, =, f, +, B]. A uuid not found
            // in the list appends and clears it.
            Integer targetFormulaPojoIndexInteger = null;
            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                if (nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())) {
                    targetFormulaPojoIndexInteger = i;
                    break;
                }
            }
            if (targetFormulaPojoIndexInteger != null && formulaPojoList.get(targetFormulaPojoIndexInteger) != null) {
                formulaPojoList.addAll(targetFormulaPojoIndexInteger, addFormulaPojoList);
                modelPojo.setNextNodeUuidString(nextNodeUuidString);
            } else {
                formulaPojoList.addAll(addFormulaPojoList);
                modelPojo.setNextNodeUuidString(null);
            }
        }
        // 当前是否存在直接指定维度成员函数的情况
        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, this.getPageCache());
        // After the insert, the row's rule ranges are updated by
        // handleRuleFunctionChangeAddRuleRange against the page cache, and then the model is sent
        // back.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);

    }
    /**
     * 公式面板的实体（公式成员维度值）行变化后
     */
    public void entryEntityRowChangeUpdate() {
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The edited grid row arrives as a FormulaMembPojo in the page cache, and nothing happens
        // without it. It is removed only after the plan is read, once it is known to be present.
        String formulaMembPojoJsonString = this.getPageCache().get("formulaMembPojoJsonString");
        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        // 获取批量方案对象
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        this.getPageCache().remove("formulaMembPojoJsonString");

        FormulaMembPojo formulaMembPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
        // The uuid cached by showMembRange picks which formula item of the focused row is edited.
        // If no item has that uuid, the call ends.
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");
        // 获取焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().stream()
                .filter(rowPojo -> currentFormulaPojo.equals(rowPojo.getUuidString())).findFirst().orElse(null);
        if (formulaPojo == null) {
            return;
        }
        String dimNumber = formulaMembPojo.getDimNumber();

        // An edit on the row's main dimension replaces the item's own member. Id, name, number,
        // show number and view all come from the member found by id in the edited view.
        if (dimNumber.equals(ruleManageRowPojo.getDimensionNumberString())) {
            String viewIdString = formulaMembPojo.getViewIdString();
            Long viewId = IDUtils.toLong(viewIdString);
            Member member = modelCacheHelper.getMember(dimNumber, viewId,
                    ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
            formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
            formulaPojo.setValueString(member.getName());
            formulaPojo.setNumberString(member.getNumber());

            formulaPojo.setShowNumberString(member.getShowNumber());

            formulaPojo.setViewIdString(viewIdString);
            formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
        } else {
            // 设置当前公式行的公式成员的非主维度
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            // For other dimensions, the existing entry for that dimension is dropped, and the
            // edited one is appended only when it has a member id, so clearing a cell removes the
            // dimension. For example, entries Entity, Period with Period edited give Entity, new
            // Period, and sortFormulaPojo later restores dimension order.
            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                notMainMemberList = notMainMemberList.stream()
                        .filter(item -> !item.getDimNumber().equals(dimNumber)).collect(Collectors.toList());
            } else {
                notMainMemberList = new ArrayList<>(16);
            }
            // 将修改的添加进去
            if (StringUtils.isNotBlank(formulaMembPojo.getMemberIdString())) {
                notMainMemberList.add(formulaMembPojo);
            }
            formulaPojo.setNotMainMemberList(notMainMemberList);

        }
        // 获取主贴的范围是否已经设置了
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> item.getNumberString().equals(dimNumber));

        // The plan dataset's dimensions and any row range already set for this dimension are read
        // before the lambda, which may then add a range.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong());

        // A range is added only for a non-blank, non-variable member of a non-main dimension in
        // the plan dataset. That dimension must also have no rule range and no individual rule
        // range on the row, and must be in the usable set from getCanUsedDimensionNumberStringSet.
        // The new range copies the dimension's id, number and name.
        LambdaUtils.run(() -> {
            // 成员编码为空，不处理
            if (StringUtils.isBlank(formulaMembPojo.getNumberString())) {
                return;
            }
            // 变量成员不处理
            if (BooleanUtils.isTrue(formulaMembPojo.isVariable())) {
                return;
            }
            // 当前维度是否为主维度
            String dimensionNumberString = dimNumber;

            if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            kd.epm.eb.common.cache.impl.Dimension dimension = LambdaUtils.getTarget(dimensionList,
                    item -> item.getNumber().equals(dimensionNumberString));
            if (dimension == null) {
                return;
            }
            // 当前维度已经在主贴的范围里面设置了，则不自动处理
            if (ruleRangePojo != null) {
                return;
            }
            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getIndividualRuleRangePojoList(),
                    item -> dimensionNumberString.equals(item.getNumberString()));
            if (individualRuleRangePojo != null) {
                // 如果当前维度已经设置了维度范围
                return;
            }
            // 获取可以使用的维度
            Set<String> canUsedDimensionNumberStringSet = RuleBatchUtils.getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
            if (CollectionUtils.isNotEmpty(canUsedDimensionNumberStringSet)
                    && canUsedDimensionNumberStringSet.contains(dimensionNumberString)) {
                RuleRangePojo newRuleRangePojo = new RuleRangePojo();
                newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                newRuleRangePojo.setNumberString(dimension.getNumber());
                newRuleRangePojo.setNameString(dimension.getName());
                // 将新公式维度范围添加到tree范围里面
                ruleManageRowPojo.getRuleRangePojoList().add(newRuleRangePojo);

            }
        });
        // 如果当前修改的维度是科目维度，则重构实体，并只保留科目对应数据集中的非主维度成员
        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            // When Account changes, the grid is rebuilt for the item. Its non-main entries are
            // then kept only for dimensions of the new account's dataset plus Account itself. For
            // example, switching to an account whose dataset has Entity and Period drops a Product
            // entry.
            rebuildEntryEntity(formulaPojo, ruleManageRowPojo.getFormulaPojoList().get(0), ruleManageRowPojo);
            if (CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())) {
                List<Dimension> dims = DatasetServiceHelper.getInstance()
                        .listDimensionByAccountId(Convert.toLong(formulaMembPojo.getMemberIdString()),modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());
                formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream()
                        .filter(e -> dimSet.contains(e.getDimNumber())).collect(Collectors.toList()));
            }
        }
        //对齐数据集顺序
        sortFormulaPojo(ruleBatchPlanPojo, ruleManageRowPojo, formulaPojo);

        // Ordering is applied to the edited item only, right before the model goes back to the
        // front end.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);

    }
    /**
     * 处理公式成员中维度顺序按照对齐数据集(默认科目为第一个)
     * @param formulaPojo 公式，为空时按照主树标记行
     */
    public static void sortFormulaPojo(
            RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        // With a formula item, only that item is sorted. With null, every item in the row's
        // formula list is sorted, and an empty list ends the call.
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) {
                return ruleManageRowPojo.getFormulaPojoList();
            } else {
                return Lists.newArrayList(formulaPojo);
            }
        });
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext
                .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // 获取维度
        List<Dimension> leftDimensionList = DatasetServiceHelper.getInstance()
                .listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());

        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            // Only member items that have non-main entries are reordered.
            if(!"member".equals(itemFormulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }
            // 获取科目成员编码
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                    .map(item -> item.getNumberString()).findFirst().orElse(null);
            // 获取按照对齐数据集的维度顺序
            List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
                // The order comes from the dataset of the item's Account entry when it has one,
                // otherwise from the plan dataset. It then gets a made-up Account at the head and
                // is sorted by getSeq, the same way as in getDimensionForFormulaMember.
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) {
                    return leftDimensionList;
                }
                Member accountMember =
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                        currentFormulaPojoAccountMemberNumberString);
                return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());

            });
            Dimension accountDim = new Dimension(0l, SysDimensionEnum.Account.getChineseName(),
                    SysDimensionEnum.Account.getNumber());
            rightDimensionList.add(0, accountDim);
            // Entries are sorted by the index of their dimension in that ordered list. For
            // example, order [Account, Entity, Period] turns entries Period, Account into Account,
            // Period. A dimension missing from the list gets index -1 and moves to the front, and
            // ties keep their prior order.
            List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream()
                    .sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
            // 获取主贴公式成员的维度全部排序
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream()
                    .map(item -> item.getNumber()).collect(Collectors.toList());
            // 维度进行重新排序
            notMainMemberList = notMainMemberList
                    .stream().sorted(Comparator.comparing(
                            item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber())))
                    .collect(Collectors.toList());
            // 回写排序后的非主维度成员
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }
    /**
     * js方法 清除树维度左范围的成员
     *
     */
    public void clearMemberRange() {
        // Removes every row of the member grid without touching the model's formulas, then tells
        // the user with a tip.
        this.getModel().deleteEntryData("dimmembentity");
        this.getView().showTipNotification(ResManager.loadKDString("成员范围对应的成员已删除。", "RuleErrorInfo_13", "epm-eb-formplugin", new Object[0]));
    }
    /**
     * 函数表达式编辑页面
     */
    public void showFunctionEditPage() {
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        //当前函数表达式
        FormulaPojo formulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        // The item's uuid is cached before the focus check. When the dialog result returns,
        // functionChangeUpdate replaces exactly this item.
        this.getPageCache().put("currentFormulaPojo", formulaPojo.getUuidString());

        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        //焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }
        // rangedataset is the range dataset found for this item's uuid in the focused row. It is
        // passed along with the model, plan dataset and business model ids.
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(formulaPojo.getUuidString(), ruleManageRowPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", ruleBatchPlanPojo.getDatasetIdLong());
        //公式列表所属范围数据集
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // Closing the modal calls back into the plugin with the functionEdit action id.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionEdit"));

        IModelCacheHelper modelCacheHelper = ModelCacheContext
                .getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // The item is turned into a rule function whose key and Base64-serialized form let the
        // dialog start from the current function. For IsChild, the dimension list value is also
        // passed on its own.
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
        if (ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())) {
            showParameter.setCustomParam("IsChildFunction_dimNum",
                    ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        }
        showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));

        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());

        this.getView().showForm(showParameter);
    }

    /**
     * 公式改变结束后，调用的方法
     */
    public void functionChangeUpdate() {
        String eventArgsString = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The edited function arrives as JSON under formulaPojoJsonString and is used once. A
        // blank value ends the call.
        String formulaMembPojoJsonString = this.getPageCache().get("formulaPojoJsonString");
        if (StringUtils.isBlank(formulaMembPojoJsonString)) {
            return;
        }
        this.getPageCache().remove("formulaPojoJsonString");
        FormulaPojo newFormulaPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");
        //焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // The item whose uuid matches the cached currentFormulaPojo is replaced in place, keeping
        // its position. If none matches, the list stays as it is.
        for (int i = 0; i < formulaPojoList.size(); i++) {
            FormulaPojo rowPojo = formulaPojoList.get(i);
            if (currentFormulaPojo.equals(rowPojo.getUuidString())) {
                // 将更改的公式赋值过去
                formulaPojoList.set(i, newFormulaPojo);
                break;
            }
        }
        // 当前是否存在直接指定维度成员函数的情况
        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, this.getPageCache());

        // The row's rule ranges are then updated from the new function and the model returned to
        // the front end.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 显示函数新增页面
     */
    public void showFunctionNewPage() {
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
        String jsonNode = this.args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode, ModelPojo.class);
        //主树焦点行
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {

            return;
        }
        //判断当前是否有成员公式，如果没有成员公式提示首先添加成员公式
        Boolean haveFirstMemberFormulaPojoBoolean = LambdaUtils.get(() -> {
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                return false;
            }
            return "member"
                    .equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString());
        });
        // A new function needs the row's formula to start with a member item. Otherwise the
        // pending formulaPojoListJsonString is dropped, so a later
        // frontCallEndUpdateFormulaOrFunction adds nothing, and a tip is shown.
        if (!haveFirstMemberFormulaPojoBoolean) {
            // 集合删除json字符串
            this.getPageCache().remove("formulaPojoListJsonString");
            // 显示提示语
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择第一个公式成员。", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //如果是财务取数函数则要保证当前行维度为科目维度
        String functionType = this.getPageCache().get("functiontype");
        // Finance-type functions, as decided by isFinanceFun from the cached functiontype, are
        // allowed only when the row's main dimension is Account.
        if (isFinanceFun(functionType) && !SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            this.getView().showTipNotification(ResManager.loadKDString("规则的主维度非科目维度，不允许新增财务函数。", "RuleManagePlugin2_95", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // rangedataset is derived from the next-node uuid, the place where the new function will
        // be inserted.
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(nextNodeUuidString, ruleManageRowPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", ruleBatchPlanPojo.getDatasetIdLong());
        //公式列表所属范围数据集
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // Closing calls the plugin with the functionNew action id, and the cached function type is
        // passed so the dialog knows which kind to create.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionNew"));
        showParameter.setCustomParam("functionType", functionType);

        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());

        this.getView().showForm(showParameter);
    }

    private Boolean isFinanceFun(String functionType) {
        // True when the code equals one of four ToolEnum codes: FINANCE, RecognitionP,
        // RecognitionPC or RecognitionSP. A null type gives false.
        return ToolEnum.FINANCE.getCode().equals(functionType)
                || ToolEnum.RecognitionP.getCode().equals(functionType)
                || ToolEnum.RecognitionPC.getCode().equals(functionType)
                || ToolEnum.RecognitionSP.getCode().equals(functionType);
    }


}
