/*
 * Handles the rule editor's custom control events for one focused rule row. The handlers show the
 * member-range entry for a formula member, insert a picked member or a batch of function formulas
 * into the row's formula list, apply edits that come back from the member-range and function
 * dialogs, and open the function dialog to edit or create a function. Most handlers parse the
 * event arguments into a ModelPojo, find the focused RuleManageRowPojo through RuleUtils, change
 * it in place and send the whole ModelPojo back with "updateModelPojo". Handlers pass state
 * through page-cache keys. showMembRange and showFunctionEditPage store the selected item's uuid
 * under "currentFormulaPojo", which entryEntityRowChangeUpdate and functionChangeUpdate later read
 * to find the item to change.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every handler reads its payload from args.getEventArgs(), so the args given to the constructor
 * decide what each call sees. Some handlers expect a JSON object with named parts, and others
 * expect a bare ModelPojo.
 */
public class RuleTextJsAction extends RuleJsAction {
    public RuleTextJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }

    /**
     * The payload must hold "modelPojo", "ruleManageRowPojo" and "formulaPojo". The passed row is
     * used only for its id. The rest of the work uses the matching row found inside modelPojo.
     */
    public void showMembRange(){
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        FormulaPojo currentFormulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"), FormulaPojo.class);
        // The row is looked up by id inside modelPojo, so the order number set below lands on the
        // row held by that model. A null result ends the call before any validation.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }
        // A rule whose main dimension is not the account dimension must have at least one account
        // member in its rule range. Otherwise the KDBizException stops the handler before the
        // entry is touched. The same check is repeated in entryEntityRowChangeUpdate,
        // showFunctionEditPage and showFunctionNewPage.
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin", new Object[0]));
            }
        });
        // The order number is the row's 1-based position in the model's list. For example, the
        // third row gets 3. If indexOf finds no equal row it returns -1 and the number becomes 0.
        ruleManageRowPojo.setOrderNumberInteger(modelPojo.getRuleManageRowPojoList().indexOf(ruleManageRowPojo) + 1);
        // Function and operator items stop here, after validation and numbering, and the range
        // entry keeps whatever it held before.
        if (!"member".equals(currentFormulaPojo.getTypeString()))return;
        // At this point the row's formula list must hold at least one item. The first item is the
        // left side of the rule, and rebuildEntryEntity also requires it to be a member.
        FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);

        //根据选中的公式成员生成成员范围
        rebuildEntryEntity(currentFormulaPojo, firstFormulaPojo, ruleManageRowPojo);
        // The uuid, not the object, is cached. entryEntityRowChangeUpdate later finds the item
        // again by matching this uuid in the focused row's formula list.
        this.getPageCache().put("currentFormulaPojo",currentFormulaPojo.getUuidString());
        Tab tab = this.getPlugin().getControl("tabap");
        tab.activeTab("rangetab");
        // The entry stays editable unless the read-only flag is exactly TRUE, so a null flag
        // counts as editable.
        this.getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "dimmembentity");
    }

    /**
     * Refills the "dimmembentity" entry with one row per dimension from
     * getDimensionForFormulaMember. The row for the rule's main dimension takes its member and
     * view from the formula item itself. Every other dimension takes them from the item's
     * notMainMemberList. If either item is null or not of type "member", nothing happens at all,
     * not even the clear.
     */
    private void rebuildEntryEntity(FormulaPojo currentFormulaPojo, FormulaPojo firstFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
        if(currentFormulaPojo == null || firstFormulaPojo == null || !"member".equals(currentFormulaPojo.getTypeString())
                ||  !"member".equals(firstFormulaPojo.getTypeString())) return;

        IDataModel model = this.getModel();
        // All existing rows are deleted first, so ranges left from a previously selected formula
        // item cannot remain.
        model.deleteEntryData("dimmembentity");

        //设置涉及维度
        Set<String> leftDimensionNumberStringSet = new HashSet<>(16);
        List<Dimension> currentDimensionList = getDimensionForFormulaMember(leftDimensionNumberStringSet, currentFormulaPojo, ruleManageRowPojo);

        //设置维度值
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        //其它成员范围
        List<FormulaMembPojo> notMainMemberList = currentFormulaPojo.getNotMainMemberList();//其它维度范围数据
        Map<String,FormulaMembPojo> notMainMemberMap = new HashMap<>(16);//非主维度的其它维度范围
        // When the item has no other-dimension members, the map stays empty, and every non-main
        // row gets only its dimension columns.
        if(CollectionUtils.isNotEmpty(notMainMemberList)){

            //获取一个维度对应多个成员的情况
            Set<String> dimsionNumberStringSet = (Set<String>)LambdaUtils.get(()->{
                // Groups the other-dimension entries by dimension number and keeps only the groups
                // with more than one entry. For example, two entries for dimension X and one for Y
                // give the set {X}. Entries for those dimensions are then dropped before the toMap
                // call, so each remaining key is unique and toMap cannot hit a duplicate key.
                List<List<FormulaMembPojo>> formulaMembPojoListList = notMainMemberList.stream()
                        .collect(Collectors.groupingBy(item -> item.getDimNumber()))
                        .values()
                        .stream()
                        .filter(item -> CollectionUtils.isNotEmpty(item) && item.size()>1)
                        .collect(Collectors.toList());

                // An empty set, rather than null, lets the later contains check and isNotEmpty
                // check run without null handling.
                if(CollectionUtils.isEmpty(formulaMembPojoListList)) return Collections.emptySet();
                return formulaMembPojoListList.stream()
                        .map(item -> item.get(0).getDimNumber())
                        .collect(Collectors.toSet());
            });

            //一个维度选中多个成员时，提示重新选择
            if(CollectionUtils.isNotEmpty(dimsionNumberStringSet)){
                // Dimension numbers that the model cache cannot resolve are skipped, so the tip
                // lists only known names, joined by commas. The tip does not stop the method: the
                // other dimensions are still filled.
                String messageString = dimsionNumberStringSet.stream().map(item -> modelCacheHelper.getDimension(item))
                    .filter(item -> item != null)
                    .map(item -> item.getName())
                    .collect(Collectors.joining(","));
                this.getPlugin().getView().showTipNotification(ResManager.loadResFormat("成员范围中维度“%1”存在多个成员，请重新选择。", "RuleManagePlugin2_117", "epm-eb-formplugin",messageString));
            }

            //排除掉异常成员范围
            notMainMemberMap = notMainMemberList.stream()
                    .filter(item -> !dimsionNumberStringSet.contains(item.getDimNumber()))
                    .collect(Collectors.toMap(FormulaMembPojo::getDimNumber, pojo -> pojo));
        }


        // Exactly one entry row is created per dimension. rowIndex goes up once per loop pass, so
        // row i always matches the i-th dimension in the list.
        this.getModel().batchCreateNewEntryRow("dimmembentity", currentDimensionList.size());
        int rowIndex = 0;
        for (Dimension dimension : currentDimensionList) {
            String dimNum = dimension.getNumber();
            // The cache-side dimension is used only to resolve views for the view columns below.
            kd.epm.eb.common.cache.impl.Dimension cacheDimension = modelCacheHelper.getDimension(dimNum);
            model.setValue("dimensionnum", dimNum, rowIndex);
            // A dimension that is not in the left dataset, such as one brought in only by the
            // account member's dataset, is shown as "*" followed by its name. A left-dataset
            // dimension or the account dimension is shown by its plain name.
            String dimName = !leftDimensionNumberStringSet.contains(dimension.getNumber())? "*"+dimension.getName() : dimension.getName();
            model.setValue("dimension", dimName, rowIndex);

            // The main dimension's row describes the formula item itself. All other rows come from
            // notMainMemberMap.
            if(dimNum.equals(ruleManageRowPojo.getDimensionNumberString())){
                //设置成员
                Long mainViewId = IDUtils.toLong(currentFormulaPojo.getViewIdString());
                // An item without its own view falls back to the rule's main-dimension view for
                // the member lookup and the view columns.
                if(IDUtils.isEmptyLong(mainViewId)){
                    //未设置视图时使用规则主维度视图
                    mainViewId = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
                }
                // The member is found by its number within the chosen view of this dimension.
                Member member = modelCacheHelper.getMember(dimNum, mainViewId, currentFormulaPojo.getNumberString());
                model.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(),member.getNumber()), rowIndex);
                model.setValue("dimmembernum", member.getNumber(), rowIndex);

                // View columns are filled only when the view id is non-empty and the cache
                // dimension knows that view. Otherwise they stay blank.
                if(IDUtils.isNotEmptyLong(mainViewId)){
                    View view = cacheDimension.getView(mainViewId);
                    if(view != null){
                        model.setValue("dimview", RuleUtils.formatNameAndNum(view.getName(),view.getNumber()), rowIndex);
                        model.setValue("dimviewnum", view.getNumber(), rowIndex);
                        model.setValue("dimviewid", currentFormulaPojo.getViewIdString(), rowIndex);
                    }
                }


            }else{
                // A dimension with no entry in the map, including one dropped for having several
                // members, keeps only its dimension columns.
                FormulaMembPojo formulaMembPojo = notMainMemberMap.get(dimNum);

                if(formulaMembPojo != null){
                    // For a variable entry, the number names a period variable, so the display
                    // name and number come from ReportVarUtil and not from the member cache.
                    if(formulaMembPojo.isVariable()){

                        // A blank variable number shows an error notification but leaves the row
                        // in place. The loop goes on to the next dimension.
                        if(StringUtils.isBlank(formulaMembPojo.getNumberString())){
                            this.getView().showErrorNotification(ResManager.loadResFormat("成员范围中维度“%1”下维度成员不存在，请重新选择。", "RuleManagePlugin2_121", "epm-eb-formplugin",dimension.getName()));
                        }else{
                            //设置变量
                            DynamicObject periodvariableDynamicObject = ReportVarUtil.getPeriodvariableDynamicObject(modelIdLong, dimNum, formulaMembPojo.getNumberString());
                            String name = periodvariableDynamicObject.getString("name");
                            String number = periodvariableDynamicObject.getString("number");
                            model.setValue("dimmember", RuleUtils.formatNameAndNum(name,number), rowIndex);
                            model.setValue("dimmembernum", number, rowIndex);
                        }
                    }else{
                        //设置成员
                        Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimNum, notMainViewId, formulaMembPojo.getNumberString());
                        model.setValue("dimmember", RuleUtils.formatNameAndNum(member.getName(),member.getNumber()), rowIndex);
                        model.setValue("dimmembernum", member.getNumber(), rowIndex);
                        //设置视图
                        if(IDUtils.isNotEmptyLong(notMainViewId)){
                            View view = cacheDimension.getView(notMainViewId);
                            if(view != null){
                                model.setValue("dimview", RuleUtils.formatNameAndNum(view.getName(),view.getNumber()), rowIndex);
                                model.setValue("dimviewnum", view.getNumber(), rowIndex);
                                model.setValue("dimviewid", formulaMembPojo.getViewIdString(), rowIndex);
                            }
                        }
                    }
                }
            }


            rowIndex++;
        }
    }

    /**
     * 获取成员范围中显示的维度，包括科目维度
     */
    public static List<Dimension> getDimensionForFormulaMember(FormulaPojo currentFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
       // Passes a null set, so the caller gets only the sorted dimension list and no
       // left-dimension numbers are collected.
       return getDimensionForFormulaMember(null, currentFormulaPojo, ruleManageRowPojo);
    }


    /**
     * 获取成员范围中显示的维度，包括科目维度
     */
    public static List<Dimension> getDimensionForFormulaMember(Set<String> leftDimensionNumberStringSet, FormulaPojo currentFormulaPojo, RuleManageRowPojo ruleManageRowPojo){
        // Finds the account member number that decides the right-side dataset. If the rule's main
        // dimension is the account, it is the formula item's own number. Otherwise it comes from
        // the item's account entry in notMainMemberList, if there is one.
        String currentFormulaPojoAccountMemberNumberString = (String)LambdaUtils.get(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString()))
                return currentFormulaPojo.getNumberString();
            FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(currentFormulaPojo.getNotMainMemberList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
            return LambdaUtils.ifPresent(accountFormulaMembPojo, item -> item.getNumberString());
        });


        // The left dimensions come from the dataset that RuleUtils derives for the rule's left
        // side.
        List<Dimension> leftDimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        // The caller's set is filled only when one is given. The account number is added
        // explicitly so that the account row is never marked with "*".
        if(leftDimensionNumberStringSet!=null){
            leftDimensionList.forEach(dimension->leftDimensionNumberStringSet.add(dimension.getNumber()));
            leftDimensionNumberStringSet.add(SysDimensionEnum.Account.getNumber());
        }
        //获取公式成员按照数据集排序的维度
        List<Dimension> rightDimensionList = (List<Dimension>) LambdaUtils.get(() -> {
            // Without an account member, the left dataset's dimensions are used. With one, the
            // list comes from the dataset of that account member, so the shown dimensions follow
            // the selected account. The member is looked up with a null view.
            if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString))
                return leftDimensionList;
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, currentFormulaPojoAccountMemberNumberString);
            return DatasetServiceHelper.getInstance().listDimensionByDatasetId(accountMember.getDatasetId());
        });

        // A Dimension for the account is built here with id 0, because it is added to the list by
        // hand rather than read from a dataset.
        Dimension accountDim = new Dimension(0L, SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Account.getNumber());
        // This inserts into the list returned by the dataset service, or into leftDimensionList
        // itself, so that list must be modifiable. The final order comes from getSeq. Stream
        // sorting is stable, so position 0 matters only among dimensions with equal seq.
        rightDimensionList.add(0, accountDim);

        return rightDimensionList.stream()
                .sorted(Comparator.comparingInt(Dimension::getSeq))
                .collect(Collectors.toList());
    }


    /**
     *
     * 前台调用成员选择处理
     */
    public void frontCallEndDealDimMemberClick(){
        // The picked member id is taken from the page cache and removed at once, so each pick is
        // used by at most one call. A missing or unparsable id ends the call with no change.
        Long memberIdLong = ObjUtils.getLong(this.getPageCache().get("memberIdLongString"));
        this.getPageCache().remove("memberIdLongString");
        if(memberIdLong == null)return;
        String eventArgsString = args.getEventArgs();
        // In this handler the event arguments are a bare ModelPojo, not an object with named
        // parts.
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        // Read-only rows and a missing focus row are ignored silently, with no notification.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        //检验选中行有效性
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }

        //构造公式成员
        String mainDimViewIdString = ruleManageRowPojo.getMainDimViewIdString();//需要使用主维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        Long mainViewId = IDUtils.toLong(mainDimViewIdString);
        // The member is looked up by id within the rule's main-dimension view. A member that is
        // not found raises a KDBizException before anything is added.
        Member currentMember = dimension.getMember(mainViewId, memberIdLong);
        if (currentMember == null) {
            throw new KDBizException(ResManager.loadKDString("该成员不存在", "RuleManagePlugin2_71", "epm-eb-formplugin", new Object[0]));
        }
        // The new member item gets a fresh uuid, which is what later cache entries such as
        // "currentFormulaPojo" use to find it. Its callback name is showMembRange.
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        formulaPojo.setCallbackMethodNameString("showMembRange");//生成公式后需要弹出范围对话框
        formulaPojo.setMainMemberIdString(ObjUtils.getString(currentMember.getId()));
        formulaPojo.setValueString(currentMember.getName());
        formulaPojo.setViewIdString(mainDimViewIdString);
        formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper,dimensionNumberString,mainViewId));
        formulaPojo.setNumberString(currentMember.getNumber());
        formulaPojo.setShowNumberString(currentMember.getShowNumber());
        formulaPojo.setTypeString("member");

        //将公式成员追加到指定位置
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (formulaPojoList == null) {
            formulaPojoList = new LinkedList<>();
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
        }
        // The first member of an empty formula becomes the left side, and the equals item is added
        // right after it, giving [member, =]. The insert position is then cleared.
        if(CollectionUtils.isEmpty(formulaPojoList)){
            formulaPojoList.add(formulaPojo);
            formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
            modelPojo.setNextNodeUuidString(null);
        }else{
            //公式成员允许追加 or 在中间插入
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            // With no insert position, the member is added at the end and the position stays
            // cleared.
            if(StringUtils.isBlank(nextNodeUuidString)){
                //没有则追加到末尾，追加时设置
                formulaPojoList.add(formulaPojo);
                modelPojo.setNextNodeUuidString(null);
            }else{
                //有则插入指定位置，插入时，也需要设置指定值
                Integer targetFormulaPojoIndexInteger = null;
                int formulaPojoListSizeInt = formulaPojoList.size();
                // Searches for the item whose uuid equals the insert position. The new member is
                // then placed in front of it, and the position is kept so that later inserts also
                // go before the same node. For example, [A, =, B] with position B gives [A, =,
                // new, B].
                for(int i = 0; i< formulaPojoListSizeInt; i++){
                    if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
                        targetFormulaPojoIndexInteger = i;
                        break;
                    }
                }
                if(targetFormulaPojoIndexInteger != null ){
                    if(formulaPojoList.get(targetFormulaPojoIndexInteger) != null ){
                        formulaPojoList.add(targetFormulaPojoIndexInteger, formulaPojo);
                        modelPojo.setNextNodeUuidString(nextNodeUuidString);
                    } else {
                        formulaPojoList.add(formulaPojo);
                        modelPojo.setNextNodeUuidString(null);
                    }
                } else {
                    // If the uuid is not in the list, the member is added at the end and the
                    // position is cleared.
                    formulaPojoList.add(formulaPojo);
                    modelPojo.setNextNodeUuidString(null);
                }
            }
        }

        //度量维度成员的限制，仅适用度量维度规则
        if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)){

            //左等式校验度量维度引用度量值类型
            LambdaUtils.run(() -> {
                //获取左等式第一个成员
                List<FormulaPojo> finalFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                // For metric-dimension rules, the left side, meaning the first item of the updated
                // list, must be a metric member whose "datatype" property holds the index of
                // currency, nonmonetary or rate. A KDBizException here skips the final
                // updateModelPojo call, so the front end never receives the inserted member.
                if (CollectionUtils.isEmpty(finalFormulaPojoList)) {
                    return;
                }
                FormulaPojo leftFormulaPojo = finalFormulaPojoList.get(0);
                if (!"member".equals(leftFormulaPojo.getTypeString())) {
                    return;
                }

                //校验成员属性
                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                // The left-side metric is resolved in the metric view that the business model maps
                // to the metric dimension.
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), leftFormulaPojo.getNumberString());
                // If the left-side metric cannot be found, this check passes without error.
                if (metricMember == null) return;

                // Holds the allowed data type indexes. A member whose properties are empty, or
                // lack "datatype", fails the check.
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                        .map(item -> item.getIndex())
                        .collect(Collectors.toList());
                Map<String, String> propertieMap = metricMember.getProperties();
                if(MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                    return;
                }

                throw new KDBizException(ResManager.loadKDString("规则所属维度为度量维度的情况下，左等式仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_65", "epm-eb-formplugin", new Object[0]));
            });

            //校验所选度量成员的度量值类型
            LambdaUtils.run(()->{

                //校验成员属性
                List<String> metricDataTypeEnumIndexStringList = Stream.of(
                                MetricDataTypeEnum.CURRENCY,
                                MetricDataTypeEnum.NONMONETARY,
                                MetricDataTypeEnum.RATE,
                                MetricDataTypeEnum.TEXT,
                                MetricDataTypeEnum.ENUM,
                                MetricDataTypeEnum.DATE)
                        .map(item -> item.getIndex())
                        .collect(Collectors.toList());
                // The member just picked must also be a metric with a data type of currency,
                // nonmonetary, rate, text, enum or date. It is checked even when it was inserted
                // on the right side.
                Map<String, String> propertieMap = currentMember.getProperties();
                if(MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”、“文本”、“枚举”类型的成员。", "RuleErrorInfo_64", "epm-eb-formplugin", new Object[0]));
            });
        }


        //将左右等式值设置到执行范围中
        RuleUtils.setExecuterangePojoList(modelPojo);

        // Sending the whole updated ModelPojo back through "updateModelPojo" is the only way the
        // changes reach the front end. Any early return or exception before this line leaves the
        // front end unchanged.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Inserts a batch of formula items that were waiting in the page cache under
     * "formulaPojoListJsonString". The event arguments are a bare ModelPojo.
     */
    public void frontCallEndUpdateFormulaOrFunction(){
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        //读取缓存中待追加的公式，缓存值是个JSON
        String formulaPojoListJsonString = this.getPageCache().get("formulaPojoListJsonString");
        // The cached batch is removed before it is checked, so each batch is used at most once,
        // even if a later check fails.
        this.getPageCache().remove("formulaPojoListJsonString");
        if(StringUtils.isBlank(formulaPojoListJsonString)) {
            return;
        }
        // A TypeReference is needed so that Jackson builds a List of FormulaPojo rather than a
        // list of generic maps.
        List<FormulaPojo> addFormulaPojoList = JsonUtils.readValue(formulaPojoListJsonString, new TypeReference<List<FormulaPojo>>(){});//NOSONAR
        if(CollectionUtils.isEmpty(addFormulaPojoList)) {
            return;
        }

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            // The same tip is shown whether the model has no rows or the focused row has no
            // formula items yet.
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //检验选中行有效性
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // A batch can only be added after a rule whose first item, the left side, is a member.
        // Otherwise a KDBizException is raised.
        if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){//规则左等式不为成员类型，抛出异常
            throw new KDBizException(ResManager.loadKDString("规则左等式不为成员类型，请检查。", "RuleManagePlugin3_22", "epm-eb-formplugin", new Object[0]));
        }

        //将公式成员追加到指定位置
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // The list was already checked for being non-empty above, so only a blank insert position
        // sends the batch to the end here.
        if(CollectionUtils.isEmpty(formulaPojoList) || StringUtils.isBlank(nextNodeUuidString)){
            //没有则追加到末尾，追加时设置
            formulaPojoList.addAll(addFormulaPojoList);
            modelPojo.setNextNodeUuidString(null);
        }else{
            //有则插入指定位置，插入时，也需要设置指定值
            Integer targetFormulaPojoIndexInteger = null;
            int formulaPojoListSizeInt = formulaPojoList.size();

            for(int i = 0; i< formulaPojoListSizeInt; i++){
                if(nextNodeUuidString.equals(formulaPojoList.get(i).getUuidString())){
                    targetFormulaPojoIndexInteger = i;
                    break;
                }
            }
            if(targetFormulaPojoIndexInteger != null ){
                if(formulaPojoList.get(targetFormulaPojoIndexInteger) != null ){
                    // The whole batch goes in front of the target item, in the batch's own order.
                    // For example, [A, =, B] with position B and batch [f, +] gives [A, =, f, +,
                    // B]. The position is kept for later inserts.
                    formulaPojoList.addAll(targetFormulaPojoIndexInteger, addFormulaPojoList);
                    modelPojo.setNextNodeUuidString(nextNodeUuidString);
                } else {
                    formulaPojoList.addAll(addFormulaPojoList);
                    modelPojo.setNextNodeUuidString(null);
                }
            } else {
                formulaPojoList.addAll(addFormulaPojoList);
                modelPojo.setNextNodeUuidString(null);
            }
        }

        // After the formula changes, RuleUtils adjusts the row's rule range using the page cache,
        // before the model is sent back.
        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, this.getPageCache());

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Applies one FormulaMembPojo returned by the member-range editor to the formula item whose
     * uuid is cached under "currentFormulaPojo". The event arguments are a bare ModelPojo.
     */
    public void entryEntityRowChangeUpdate(){
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        //读取缓存中的成员范围，缓存值是个JSON
        String formulaMembPojoJsonString = this.getPageCache().get("formulaMembPojoJsonString");
        // A blank cache value ends the call before the removal, so only a present value is used
        // and removed.
        if(StringUtils.isBlank(formulaMembPojoJsonString))return;
        this.getPageCache().remove("formulaMembPojoJsonString");
        //成员范围编辑界面传回来的成员范围
        FormulaMembPojo formulaMembPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaMembPojo.class);
        //公式编辑、功能编辑、成员范围编辑共用一个key值
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");

        //检验选中行有效性
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // A missing focus row ends the call. This handler does not check the read-only flag.
        if (ruleManageRowPojo == null) return;

        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin", new Object[0]));
            }
        });

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // If no item in the focused row matches the cached uuid, nothing is changed and nothing is
        // sent back.
        FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> currentFormulaPojo.equals(item.getUuidString()));
        if(formulaPojo == null)return;
        //将成员范围维度放到公式成员中
        if(formulaMembPojo.getDimNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            // When the edited dimension is the rule's main dimension, the item's own member,
            // number, display number and view are replaced by the member found by id in the
            // returned view.
            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), ObjUtils.getLong(formulaMembPojo.getViewIdString()), ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
            formulaPojo.setMainMemberIdString(formulaMembPojo.getMemberIdString());
            formulaPojo.setValueString(member.getName());
            formulaPojo.setNumberString(member.getNumber());
            formulaPojo.setShowNumberString(member.getShowNumber());
            formulaPojo.setViewIdString(formulaMembPojo.getViewIdString());
            formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper,formulaMembPojo.getDimNumber(),IDUtils.toLong(formulaMembPojo.getViewIdString())));
        }else{
            //非主维度成员的设置
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            // At most one entry per dimension is kept. Any old entry for the same dimension is
            // filtered out, and the returned one is added only if it has a member id. So returning
            // a blank id clears that dimension's range. For example, [X:m1, Y:n1] with returned
            // X:m2 gives [Y:n1, X:m2].
            if(CollectionUtils.isNotEmpty(notMainMemberList)){
                notMainMemberList = notMainMemberList.stream().filter(membPojo -> !membPojo.getDimNumber().equals(formulaMembPojo.getDimNumber())).collect(Collectors.toList());
            }else{
                notMainMemberList = new ArrayList<>(16);
            }
            if(StringUtils.isNotBlank(formulaMembPojo.getMemberIdString())){
                notMainMemberList.add(formulaMembPojo);
            }
            formulaPojo.setNotMainMemberList(notMainMemberList);
        }
        //如果非主维度成员的维度在规则适用范围中不存在，则增加适用范围数据
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));
        // The rule range entry for the edited dimension and the left dataset's dimensions are both
        // looked up before the lambda uses them.
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper.getDimensionList(RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));

        LambdaUtils.run(()->{
            // A new rule range entry is added only for a non-blank, non-variable member of a
            // non-main dimension that is in the left dataset and has no range entry yet. Each
            // other case returns without adding anything.
            if(StringUtils.isBlank(formulaMembPojo.getNumberString()))return;
            if(BooleanUtils.isTrue(formulaMembPojo.isVariable()))return;
            String dimensionNumberString = formulaMembPojo.getDimNumber();
            if(dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString()))return;
            kd.epm.eb.common.cache.impl.Dimension dimension = LambdaUtils.getTarget(dimensionList, item -> item.getNumber().equals(dimensionNumberString));
            if(dimension == null) return;
            if(ruleRangePojo != null) return;
            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            newRuleRangePojo.setNumberString(dimension.getNumber());
            newRuleRangePojo.setNameString(dimension.getName());
            // The new range entry is marked necessary when the dimension number ends with the
            // account or metric number.
            newRuleRangePojo.setNecessaryBoolean(StringUtils.endsWithAny(dimensionNumberString, SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber()));
            ruleManageRowPojo.getRuleRangePojoList().add(newRuleRangePojo);
        });

        //如果编辑了科目维度的成员范围，则需要更新其它维度范围
        if(SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())){
            // Changing the account member changes which dataset supplies the dimension list in
            // getDimensionForFormulaMember, so the range entry is rebuilt against the focused
            // row's left-side item.
            rebuildEntryEntity(formulaPojo, ruleManageRowPojo.getFormulaPojoList().get(0), ruleManageRowPojo);

            //根据科目剔除不属于其维度的成员范围
            if(CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList())){
                // Other-dimension entries whose dimension is not linked to the new account are
                // then dropped. The account entry itself is always kept.
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(Convert.toLong(formulaMembPojo.getMemberIdString()), modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());
                formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream().filter(e->dimSet.contains(e.getDimNumber())).collect(Collectors.toList()));
            }
        }

        // RuleUtils reorders the edited item within the row before the model goes back to the
        // front end.
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, formulaPojo);

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Only the entry rows are deleted. The formula items in the model are not touched here.
     */
    public void clearMemberRange(){
        getModel().deleteEntryData("dimmembentity");
        this.getView().showTipNotification(ResManager.loadKDString("成员范围对应的成员已删除。", "RuleErrorInfo_13", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 显示函数编辑页面
     */
    public void showFunctionEditPage(){
        // The payload must hold "formulaPojo" and "modelPojo". The uuid is cached before the row
        // checks, so "currentFormulaPojo" points at this item even if the method later returns
        // early or throws.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        FormulaPojo formulaPojo = JsonUtils.readValue(jsonNode.get("formulaPojo"),FormulaPojo.class);
        this.getPageCache().put("currentFormulaPojo",formulaPojo.getUuidString());
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"),ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        //检验选中行有效性
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }

        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin", new Object[0]));
            }
        });

        //获取适用范围数据集
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(formulaPojo.getUuidString(), ruleManageRowPojo);
        // The range dataset is chosen by RuleUtils from the edited item's uuid. The left dataset,
        // model id and business model id go to the "eb_rulefunction" dialog as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        // The dialog opens modally, and its closing is routed to the plugin with the action id
        // "functionEdit".
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionEdit"));
        //将公式转换成对应的函数
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // The formula item is turned into an IRuleFunction through the model cache. Its key, and
        // for IsChild its dimension list, are passed as separate parameters, and the whole
        // function is passed as a Base64 serialization.
        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);

        showParameter.setCustomParam("functionKey", ruleFunction.getFunctionKey());
        if (ruleFunction.getFunctionName().equals(RuleFunctionEnum.IsChild.getName())) {
            showParameter.setCustomParam("IsChildFunction_dimNum", ruleFunction.getValue(FunctionItemEnum.DIMENSIONLIST.getKey()));
        }
        showParameter.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(ruleFunction));
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
        this.getView().showForm(showParameter);
    }


    /**
     * Replaces the item whose uuid is cached under "currentFormulaPojo" with the FormulaPojo from
     * the function dialog, which is read from the "formulaPojoJsonString" page-cache key.
     */
    public void functionChangeUpdate(){
        String eventArgsString = args.getEventArgs();
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        //读取缓存中的函数公式，缓存值是个JSON
        String formulaMembPojoJsonString = this.getPageCache().get("formulaPojoJsonString");
        if(StringUtils.isBlank(formulaMembPojoJsonString))return;
        this.getPageCache().remove("formulaMembPojoJsonString");
        //函数编辑界面传回来的公式
        FormulaPojo newFormulaPojo = JsonUtils.readValue(formulaMembPojoJsonString, FormulaPojo.class);
        //公式编辑、功能编辑、成员范围编辑共用一个key值
        String currentFormulaPojo = this.getPageCache().get("currentFormulaPojo");

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Only the first matching item is replaced. If no uuid matches, the list is unchanged, but
        // the range handling and the update are still run.
        for(int i = 0; i < formulaPojoList.size(); i++){
            FormulaPojo rowPojo = formulaPojoList.get(i);
            if(currentFormulaPojo.equals(rowPojo.getUuidString())){
                formulaPojoList.set(i, newFormulaPojo);
                break;
            }
        }

        RuleUtils.handleRuleFunctionChangeAddRuleRange(ruleManageRowPojo, this.getPageCache());

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 显示函数新建页面
     */
    public void showFunctionNewPage(){
        // In this handler the event arguments are a bare ModelPojo.
        String jsonNode = args.getEventArgs();//NOSONAR
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode,ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        //检验选中行有效性
        if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
            return;
        }

        // Here, and before the left-side check throws, any cached pending batch is removed, so
        // that frontCallEndUpdateFormulaOrFunction cannot later add an old batch to a rule that
        // cannot take functions.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            this.getPageCache().remove("formulaPojoListJsonString");
            this.getView().showTipNotification(ResManager.loadKDString("请选择第一个公式成员。", "RuleManagePlugin2_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if(!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){//规则左等式不为成员类型，抛出异常
            this.getPageCache().remove("formulaPojoListJsonString");
            throw new KDBizException(ResManager.loadKDString("规则左等式不为成员类型，请检查。", "RuleManagePlugin3_22", "epm-eb-formplugin", new Object[0]));
        }

        // The function type chosen in the toolbar is read from the page cache and passed to the
        // dialog as "functionType".
        String functionType = this.getPageCache().get("functiontype");

        //校验科目
        if (isFinanceFun(functionType) && !SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Finance-type functions, as decided by isFinanceFun, are allowed only when the rule's
            // main dimension is the account. Other rules get a tip and no dialog.
            this.getView().showTipNotification(ResManager.loadKDString("规则的主维度非科目维度，不允许新增财务函数。", "RuleManagePlugin2_95", "epm-eb-formplugin", new Object[0]));
            return;
        }
        LambdaUtils.run(() -> {
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo accountRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (accountRuleRangePojo == null || CollectionUtils.isEmpty(accountRuleRangePojo.getRuleRangMemberPojoList())) {
                throw new KDBizException(ResManager.loadResFormat("适用范围中科目维度未设置维度成员。", "RuleManagePlugin2_120", "epm-eb-formplugin", new Object[0]));
            }
        });

        //获取适用范围数据集
        String nextNodeUuidString = modelPojo.getNextNodeUuidString();
        // The range dataset is chosen from the insert position, meaning the uuid of the item the
        // new function will be placed before. That position may be blank.
        Long rangeDatasetId = RuleUtils.getRangeDatasetId(nextNodeUuidString, ruleManageRowPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rulefunction");
        //设置传参
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("MODELID", ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        showParameter.setCustomParam("dataset", RuleUtils.getLeftDataSetIdLong(ruleManageRowPojo));
        showParameter.setCustomParam("rangedataset", rangeDatasetId);
        showParameter.setCustomParam("bizModelId", ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

        //设置关闭回调对象及标识
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "functionNew"));

        // The dialog's closing is routed to the plugin with the action id "functionNew". The main
        // dimension number is passed along with the function type.
        showParameter.setCustomParam("functionType", functionType);
        showParameter.setCustomParam("mainDimNumber", ruleManageRowPojo.getDimensionNumberString());
        this.getView().showForm(showParameter);
    }

    /**
     * 是否是财务函数
     */
    private Boolean isFinanceFun(String functionType) {
        // Returns true only for the FINANCE, RecognitionP, RecognitionPC and RecognitionSP codes.
        // Each check calls equals on the code with the argument, so a null type gives false.
        return ToolEnum.FINANCE.getCode().equals(functionType) || ToolEnum.RecognitionP.getCode().equals(functionType) || ToolEnum.RecognitionPC.getCode().equals(functionType) || ToolEnum.RecognitionSP.getCode().equals(functionType);
    }
}
