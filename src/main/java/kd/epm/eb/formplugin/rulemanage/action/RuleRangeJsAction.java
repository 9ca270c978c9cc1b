/*
 * Handles the rule editor's custom-control actions for a rule row's applicable range: choosing
 * range dimensions, choosing range and excluded members, and deleting ranges or members. Each
 * action parses a JSON payload holding the edited row, range and member plus the whole page model.
 * It finds the matching row inside that model, edits it in place, and pushes the whole model back
 * through "updateModelPojo". The two "show" actions open a selection window and store the payload
 * in the page cache under "eventArgsString". Their close handlers, rangeDimForRuleRow and
 * backRangeDimMember, read that cached payload, so a show call must come before its callback.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Delegates view, page cache, plugin and custom control access to RuleJsAction, and reads the
 * client payload from the event args passed to the constructor.
 */
public class RuleRangeJsAction extends RuleJsAction {

    public RuleRangeJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        super(plugin, args);
    }


    /**
     * 适用范围维度选择弹窗
     */
    public void showDimForRuleRow() {
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        // A payload without a row does nothing. The row must also have a first formula item of
        // type "member", because the linked dimensions below are worked out from that left-hand
        // member.
        if (ruleManageRowPojo == null) {
            return;
        }
        // 左式必须有成员才会弹出适用范围维度选择
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()) || !"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            getView().showTipNotification(ResManager.loadKDString("请添加左式成员。", "RuleManagePlugin2_81", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The model id is parsed from the row's string form and is reused for the cache lookup and
        // for both dimension queries.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        String currentDimNumberString = ruleManageRowPojo.getDimensionNumberString();
        // True only when the row's main dimension is Account. That choice decides whether
        // candidate dimensions come from the left-hand account or from an account member already
        // in the range.
        boolean accountDimensionBoolean = true;

        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            accountDimensionBoolean = false;
        }

        List<RuleRangePojo> executerangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // This stays null for Account rows. For other rows it is filled with the account member
        // found in the current row's range and then passed to listDimensionByAccountId below.
        Long accoutMemberIdLong = null;
        // 非科目维度时，取当前行适用范围中的科目成员
        if (!accountDimensionBoolean) {
            // The model is parsed only on this branch because the range account lookup needs it. A
            // missing model ends the action without any message.
            ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
            if (modelPojo == null) {
                return;
            }
            accoutMemberIdLong = RuleJsUtils.checkCurrentRowsRangeHasAccountMember(modelPojo, ruleManageRowPojo,
                    ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString())));
        }

        // This set holds the dimensions already used as ranges on this row. They are removed from
        // the candidates so the same dimension cannot be added twice.
        Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
        // 已经选之后的维度
        if(CollectionUtils.isNotEmpty(executerangePojoList)) {
            selectedDimensionNumberStringSet = executerangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }


        Set<String> canUsedDimNumberStringSet = new HashSet<>(16);
        // 可选维度为科目关联的维度
        if (SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            // 科目选维度
            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            // The left-hand member is resolved by its number in the Account dimension with a null
            // view. Its id then selects the dimensions linked to that account.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaPojo.getNumberString());
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByAccountId(accountMember.getId(), modelIdLong);
            dimensions.forEach(dim->canUsedDimNumberStringSet.add(dim.getNumber()));
            // 判断当前是否选择的维度是否在可用的范围内
            if (!canUsedDimNumberStringSet.containsAll(selectedDimensionNumberStringSet)) {
                // This refuses the popup when a range dimension already on the row is not linked
                // to the left account. For example, linked {Entity, Period} against selected
                // {Entity, Version} fails because of Version.
                getView().showTipNotification(ResManager.loadKDString("适用范围中左式存在未关联的维度。", "RuleManagePlugin2_82", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }else {
            // 如果是非科目维度
            selectedDimensionNumberStringSet.add(currentDimNumberString);

            List<kd.epm.eb.common.model.Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByAccountId(accoutMemberIdLong, modelIdLong);

            dimensionList.forEach(dimension -> canUsedDimNumberStringSet.add(dimension.getNumber()));

        }

        // Example: candidates {Entity, Period, Version} with selected {Entity} leaves Period and
        // Version in the dimension list.
        canUsedDimNumberStringSet.removeAll(selectedDimensionNumberStringSet);

        QFBuilder qfBuilder = new QFBuilder("model", "=", modelIdLong);
        // The payload is cached before the window opens because the close handler only receives
        // the selected rows. rangeDimForRuleRow reads the row and model back from this entry.
        this.getPageCache().put("eventArgsString", eventArgsString);

        qfBuilder.add("number", "in", canUsedDimNumberStringSet);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        // The close event is tagged "rangeDimForRuleRow", the name of the handler in this class
        // that turns the selected dimension rows into new ranges.
        showParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "rangeDimForRuleRow"));
        // The list is limited to dimensions of this model whose numbers remain in the candidate
        // set.
        showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        this.getView().showForm(showParameter);
    }

    /**
     * 删除范围成员
     */
    public void deleteRuleRangMember() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        //获取当前页面模型信息
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // Edits are made on the row returned from modelPojo by id, and only modelPojo is sent
        // back. The row from the payload itself is used only for its id.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        // The target range is matched by id inside the looked-up row, not taken from the payload
        // copy.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        // The member list is rebuilt without every entry carrying the deleted member's id. Other
        // members keep their order.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList().stream()
                .filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString()))
                .collect(Collectors.toList());

        ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
        //度量维度成员变化时，执行范围恢复默认值
        if (SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())) {
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        }

        // The whole model, not just the edited row, is pushed back to the client control.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 删除适用范围
     */
    public void deleteRuleRangPojo() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        // Without a range in the payload there is nothing to delete, and the model is left
        // untouched.
        if (currentRuleRangePojo == null) {
            return;
        }
        //获取当前页面模型信息
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        // The range is dropped from the row held in modelPojo before the reference check runs.
        // When the check throws, the update call below is not reached, so the client is not sent
        // the changed model.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(itemRuleRangePojo -> !currentRuleRangePojo.getIdString().equals(itemRuleRangePojo.getIdString()))
                .collect(Collectors.toList());

        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // A return inside this lambda only leaves the lambda, so the skipped-check paths still
        // reach the update call after it.
        LambdaUtils.run(() -> {
            // 公式项多于两个时，校验右式是否引用了被删除维度的成员
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with zero, one or two formula items skip the check. Only longer formulas are
            // checked for right-hand members in the range dimension being deleted.
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                return;
            }

            // These items list the formula members checked against the row's ranges for its main
            // dimension. Each item pairs a formula item with the member that references a
            // dimension.
            List<CheckRangeItemPojo> checkRangeItemPojoList = RuleUtils.getCheckRangeItemPojoList(modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);

            if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
                return;
            }

            // These are the dimension numbers referenced by the checked formula members. Deletion
            // is blocked only when the deleted range's dimension is among them.
            Set<String> dimNumberSet = checkRangeItemPojoList.stream().map(item -> item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());

            if (dimNumberSet.contains(currentRuleRangePojo.getNumberString())) {
                // This joins the values of every formula item that references the deleted
                // dimension, comma-separated, to name them in the error.
                String rightMemberString = checkRangeItemPojoList.stream()
                        .filter(item -> item.getFormulaMembPojo().getDimNumber().equals(currentRuleRangePojo.getNumberString()))
                        .map(item -> item.getFormulaPojo().getValueString()).collect(Collectors.joining(","));

                // The row number shown to the user is the row's 1-based position in the model's
                // row list, taken by indexOf on the same object that was looked up.
                throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中，“%2”维度不可删除。因为右等式“%3”已选择了该维度成员。", "RuleErrorInfo_35",
                        "epm-eb-formplugin", modelPojo.getRuleManageRowPojoList().indexOf(ruleManageRowPojo) + 1,
                        currentRuleRangePojo.getNameString(), rightMemberString));
            }
        });

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 删除适用范围中的排除成员
     */
    public void deleteRemoveRuleRangMember() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        //获取当前页面模型信息
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        // Only the excluded-member list is filtered here. The Metric execute-range reset done in
        // deleteRuleRangMember does not apply to exclusions.
        List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList().stream()
                .filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString()))
                .collect(Collectors.toList());

        ruleRangePojo.setRemoveRuleRangMemberPojoList(removeRuleRangMemberPojoList);
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * Clears every excluded member of one range at once. If the range is not found in the row, the
     * model is still pushed back unchanged.
     */
    public void deleteRemoveRuleRangMemberPojoList() {
        String eventArgsString = this.args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (currentRuleRangePojo == null) {
            return;
        }
        //获取当前页面模型信息
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);

        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        if (ruleRangePojo != null) {
            // The list is set to null rather than emptied. The exclusion step in
            // showRangeDimMembForm tests it with isEmpty, which treats null as no exclusions.
            ruleRangePojo.setRemoveRuleRangMemberPojoList(null);
        }
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * 适用范围，选择成员
     */
    public void showRangeDimMembForm() {
        String eventArgsString = this.args.getEventArgs();
        // The payload is cached first so backRangeDimMember can rebuild the row, range and model
        // once the selector closes.
        this.getPageCache().put("eventArgsString", eventArgsString);
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (ruleManageRowPojo == null) {
            return;
        }
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);

        // viewIdLong starts as the view for this dimension in the row's business model. It may be
        // replaced below by the view stored on the range's first member.
        long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // 获取对应视图和业务模型
        Long viewIdLong = RuleJsUtils.getViewId(modelIdLong,
                ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                ruleRangePojo.getNumberString());


        // The selector starts with no preselected conditions in MINI range mode. Its close event
        // is tagged "backRangeDimMember" so the handler below receives the selection.
        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setCon_list(null);
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        rangeF7Param.setCloseCallBack(new CloseCallBack(this.getPlugin(), "backRangeDimMember"));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
        //业务模型ID
        Long bizCtrlRangeId = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        // Property-value selection is offered only when the range dimension has custom properties.
        rangeF7Param.setOpenProperty(dimension.hasCustomProperty());

        // The filter list stays empty except for Account ranges. There, account members are
        // limited to datasets shared by the row's main dimension and its business model.
        List<QFilter> qFilterList = LambdaUtils.get(() -> {
            List<QFilter> qFilters = new ArrayList<>(1);
            // 当前维度是科目
            if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                // 获取主控维度的数据集范围
                kd.epm.eb.common.cache.impl.Dimension mainDimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                // Example: main dimension datasets {1, 2, 3} and business model datasets {2, 3, 4}
                // give the filter "dataset in {2, 3}".
                Set<Long> dataSetIds = DatasetServiceHelper.getInstance().queryDataSetsByDimId(mainDimension.getId());
                List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
                //取交集
                dataSetIds.retainAll(dataSetIdByBizModelId);
                qFilters.add(new QFilter("dataset", "in", dataSetIds));
                // 动态增加业务模型
                rangeF7Param.setBizModelId(bizCtrlRangeId);
            }
            return qFilters;
        });

        rangeF7Param.setqFilters(qFilterList);

        // 初始化数据
        List<RuleRangMemberPojo> ruleRangMemberPojoList = CollUtils.getMergeList(
                ruleRangePojo.getRuleRangMemberPojoList(),
                ruleRangePojo.getRemoveRuleRangMemberPojoList());
        // Included and excluded members are merged so the selector opens with both already shown.
        if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
            // 未设置视图的成员，视图默认为0
            for (RuleRangMemberPojo ruleRangMemberPojo: ruleRangMemberPojoList) {
                // Members without a view get "0" and an empty view number. Collectors.groupingBy
                // rejects a null key, so this step must come before the grouping.
                if (ruleRangMemberPojo.getViewIdString() == null) {
                    ruleRangMemberPojo.setViewIdString("0");
                    ruleRangMemberPojo.setViewNumberString("");
                }
            }
            // Members are grouped by view id so that only members of one view are preselected.
            Map<String, List<RuleRangMemberPojo>> grpRuleRangeMemMap = ruleRangMemberPojoList.stream()
                    .collect(Collectors.groupingBy(RuleRangMemberPojo::getViewIdString));

            // 以第一条数据的视图为准
            String viewIdStr = ruleRangMemberPojoList.get(0).getViewIdString();
            // The first merged member's view wins. Example: A(view 5), B(view 0), C(view 5) gives
            // view 5 and preselects A and C only.
            if (StringUtils.isNotEmpty(viewIdStr)) {
                viewIdLong = IDUtils.toLong(viewIdStr);
            }

            List<RuleRangMemberPojo> tempRuleRangMemberPojoList = grpRuleRangeMemMap.get(viewIdStr);

            List<MemberCondition> conList = new ArrayList<>(16);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
            // Each member of the chosen view becomes a MemberCondition carrying its number, name
            // and scope. The property, variable and id flags are then copied onto it.
            for (RuleRangMemberPojo ruleRangMemberPojo : tempRuleRangMemberPojoList) {
                MemberCondition memberCondition = new MemberCondition(
                        ruleRangMemberPojo.getNumberString(),
                        ruleRangMemberPojo.getNameString(),
                        "",
                        ruleRangMemberPojo.getScopeString());

                // A null property flag counts as false.
                boolean propBoolean = Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean());
                memberCondition.setProp(propBoolean);
                memberCondition.setId(ruleRangMemberPojo.getIdString());
                if (propBoolean) {
                    // For a property value, the long number is built as property number + "!" +
                    // value number, for example "Region!East". If the cache finds that value, its
                    // id replaces the member id.
                    memberCondition.setLongnumber(ruleRangMemberPojo.getPropRuleRangMemberPojo().getNumberString() + "!" + memberCondition.getNumber());
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache,
                            ruleRangePojo.getNumberString(), memberCondition.getLongnumber());
                    if (customPropertyValue != null) {
                        memberCondition.setId(ObjUtils.getString(customPropertyValue.getId()));
                    }
                }
                memberCondition.setVariable(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable()));

                conList.add(memberCondition);
            }
            rangeF7Param.setCon_list(conList);
        }

        // 排除的成员
        LambdaUtils.run(() -> {
            List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(removeRuleRangMemberPojoList)) {
                return;
            }
            // Excluded member ids are passed separately so the selector can mark them as excluded.
            // They were already merged into the conditions above.
            Set<Long> memberIdLongSet = removeRuleRangMemberPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
            rangeF7Param.setExcludeMemberIds(memberIdLongSet);
        });


        // 期间维度支持变量
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString())) {
            // Budget period ranges may select variables, and several of them at once.
            rangeF7Param.setIsNeedVar("isNeedVar");
            rangeF7Param.setMultiVariable(true);
        }

        if (SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())) {
            // Metric ranges use a single-select member F7 in the row's business model that allows
            // only leaf members. It returns ListSelectedRow rows, which backRangeDimMember reads
            // in its Metric branch.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong,
                    NewF7Utils.getDimension(modelIdLong, SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));

            f7Param.setOnlySelLeaf(true);

            List<RuleRangMemberPojo> metricRuleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if(CollectionUtils.isNotEmpty(metricRuleRangMemberPojoList)){
                // The current first metric member is preselected after resolving it in the Metric
                // view mapped to the row's business model. If it cannot be found, nothing is
                // preselected.
                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), metricRuleRangMemberPojoList.get(0).getNumberString());
                if(member != null){
                    f7Param.setSelectIds(Collections.singleton(member.getId()));
                }
            }

            // Permission checks are turned off for this metric selector.
            f7Param.setVerifyPermission(false);
            // 度量维度单选
            NewF7Utils.openF7(this.getView(), f7Param,
                    new CloseCallBack(this.getPlugin(), "backRangeDimMember"));
        } else {
            LambdaUtils.run(() -> {
                // Dimensions listed in View.NoViewDimNums open without a business model or view
                // choice. All others can pick a view, which comes back as "viewid" on the result
                // rows.
                if (View.NoViewDimNums.contains(ruleRangePojo.getNumberString())) {
                    return;
                }
                // 动态增加业务模型
                rangeF7Param.setBizModelId(bizCtrlRangeId);
                rangeF7Param.setEnableView(true);
            });

            // Showing the exclude option lets result rows carry the "exclude" flag that
            // backRangeDimMember uses to split included from excluded members.
            rangeF7Param.setShowExclude(true);

            CustomF7utils.openCustomF7Range(modelIdLong, ruleRangePojo.getNumberString(),
                    viewIdLong, this.getView(), rangeF7Param);
        }
    }

    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {
        // The cached payload is taken and removed at once, so this handler can use it only once
        // for each showDimForRuleRow call.
        String eventArgsString = this.getPageCache().get("eventArgsString");
        this.getPageCache().remove("eventArgsString");
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
        // If the row is no longer in the model, the selection is dropped.
        if (targetRuleManageRowPojo == null) {
            return;
        }
        List<RuleRangePojo> ruleRangePojoList = targetRuleManageRowPojo.getRuleRangePojoList();

        // Ranges already on the row are skipped by id, so choosing an existing dimension again
        // does not duplicate it.
        Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            // The dimension's primary key becomes the range id. The delete actions later match
            // ranges by this id.
            String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
            if (idStringSet.contains(idString)) {
                continue;
            }

            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(idString);
            ruleRangePojo.setNumberString(listSelectedRow.getNumber());
            ruleRangePojo.setNameString(listSelectedRow.getName());
            // The new range is appended directly to the row's list inside modelPojo and starts
            // without members.
            ruleRangePojoList.add(ruleRangePojo);
        }

        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {
        // 解析参数
        Object returnData = closedCallBackEvent.getReturnData();

        // An empty return value, such as a closed window with no selection, leaves the model and
        // the cache as they were.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        // Without a cached payload there is no row or model to apply the selection to.
        String eventArgsString = this.getPageCache().get("eventArgsString");
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }

        // The range is matched by the payload range's id within the row looked up in the current
        // model.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        String currDimNumber = currentRuleRangePojo.getNumberString();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(currDimNumber);
        // Result shapes differ by dimension. Non-Metric ranges come back from the range selector
        // as DynamicObjectCollection, while Metric comes back from the single-select F7 as
        // ListSelectedRowCollection.
        if (!SysDimensionEnum.Metric.getNumber().equals(currDimNumber)) {
            DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;
            // 看是否带有视图
            Long viewId = 0L;
            for (DynamicObject dynamicObject: memberDynamicObjectCollection) {
                if (dynamicObject.getDynamicObjectType().getProperties().containsKey("viewid")) {
                    viewId = dynamicObject.getLong("viewid");
                    break;
                }
            }

            // Rows with a true "exclude" flag go to the left side and become excluded members. All
            // other rows go to the right side and become included members.
            Pair<List<DynamicObject>, List<DynamicObject>> matchedAndNotMatchedListPair = LambdaUtils
                    .getMatchedAndNotMatchedListPair(memberDynamicObjectCollection, item -> KdUtils.getBoolean(item.getString("exclude")));

            // Both lists are replaced completely. Either side becomes null when no rows fall on
            // it, because getRuleRangMemberPojoList returns null for empty input.
            ruleRangePojo.setRuleRangMemberPojoList(getRuleRangMemberPojoList(ruleManageRowPojo, ruleRangePojo, matchedAndNotMatchedListPair.getRight(), false, viewId));
            ruleRangePojo.setRemoveRuleRangMemberPojoList(getRuleRangMemberPojoList(ruleManageRowPojo, ruleRangePojo, matchedAndNotMatchedListPair.getLeft(), true, viewId));

            // 如果有视图，设置首行成员的视图
            if (IDUtils.isNotEmptyLong(viewId)) {
                // This runs only when a view was found. It sets the view on the first member of
                // each list, which showRangeDimMembForm later reads to choose the preselection
                // view.
                RuleUtils.setFirstRuleRangeMemberView(dimension, ruleRangePojo.getRuleRangMemberPojoList());
                RuleUtils.setFirstRuleRangeMemberView(dimension, ruleRangePojo.getRemoveRuleRangMemberPojoList());
            }

        } else {
            // 获取度量维
            ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
            // The metric member is resolved from the "memberid" entry in the selected row's data
            // map, in view 0.
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, memberidLong);
            // These are the only metric data types allowed: currency, non-monetary and rate. They
            // are compared by index string against the member's "datatype" property.
            List<String> metricDataTypeEnumIndexStringList = Stream.of(
                    MetricDataTypeEnum.CURRENCY,
                    MetricDataTypeEnum.NONMONETARY,
                    MetricDataTypeEnum.RATE
            ).map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());

            Map<String, String> propertieMap = member.getProperties();
            // A member with no properties fails with the same message as one of the wrong data
            // type.
            if (MapUtils.isEmpty(propertieMap)) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin", new Object[0]));
            }
            if (!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin", new Object[0]));
            }

            // The Metric range always ends up holding exactly this one member with ONLY scope,
            // replacing any earlier member.
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
            ruleRangMemberPojo.setNumberString(member.getNumber());
            ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
            ruleRangMemberPojo.setNameString(member.getName());
            RangeEnum onlyRangeEnum = RangeEnum.ONLY;
            ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
            ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());

            // An aggregated metric member gets the aggregate execute-range options, and other
            // members get the default ones. The default execute-range string is then recomputed
            // from the chosen list.
            if (member.hasAgg()) {
                ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
            } else {
                ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            }
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));

            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }

        // 科目维度时，公式成员只保留左式科目关联的维度
        if (SysDimensionEnum.Account.getNumber().equals(currDimNumber)) {
            // The Account-range checks run after either branch above. Pruning formula members
            // needs the left-hand account id and is skipped when none is found.
            Long leftAccountId = RuleJsUtils.getLeftAccountId(ruleManageRowPojo, modelCacheHelper);
            if (leftAccountId != null) {
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                List<kd.epm.eb.common.model.Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId, modelIdLong);
                Set<String> dimSet = dims.stream().map(kd.epm.eb.common.model.Dimension::getNumber).collect(Collectors.toSet());
                // Account itself is added to the kept dimensions because it is not among the
                // dimensions linked to the account.
                dimSet.add(SysDimensionEnum.Account.getNumber());
                // Only member formula items that contain an Account member are pruned. Example:
                // linked {Entity, Period} with members [Account, Entity, Version] keeps Account
                // and Entity.
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if (!"member".equals(formulaPojo.getTypeString())) {
                        continue;
                    }
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (formulaMembPojo == null) {
                        continue;
                    }
                    formulaPojo.setNotMainMemberList(formulaPojo.getNotMainMemberList().stream().filter(item -> dimSet.contains(item.getDimNumber())).collect(Collectors.toList()));
                }
            }


            // 适用范围中的科目成员必须属于同一数据集
            LambdaUtils.run(() -> {
                // Included and excluded account members are looked up by number in view 0, and
                // their dataset ids are collected.
                Set<Long> dataSetIdLongSet = CollUtils
                        .getMergeList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList()).stream()
                        .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, item.getNumberString()).getDatasetId()).collect(Collectors.toSet());

                // 只有一个数据集时校验通过
                if (dataSetIdLongSet.size() == 1) {
                    return;
                }
                // The rule is labelled by its positive order number as "第N行", otherwise by its
                // number, otherwise by an empty string.
                String messageString = LambdaUtils.get(() -> {
                    if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                        return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
                    }
                    if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                        return ruleManageRowPojo.getNumberString();
                    }

                    return "";
                });

                throw new KDBizException(ResManager.loadResFormat(
                        "请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。",
                        "RuleManagePlugin3_40",
                        "epm-eb-formplugin",
                        messageString
                ));
            });
        }

        // The cache entry is removed only after every check has passed. Any exception above leaves
        // it in place.
        this.getPageCache().remove("eventArgsString");
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * 获取适用范围成员列表
     */
    public static List<RuleRangMemberPojo> getRuleRangMemberPojoList(RuleManageRowPojo ruleManageRowPojo, RuleRangePojo ruleRangePojo, List<DynamicObject> dynamicObjectList, boolean remove, Long viewId) {
        // Empty input returns null rather than an empty list. Callers store that value directly as
        // the range's member or excluded list.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
        // The map is keyed by each RangeEnum index as a long so the parsed "scope" value can look
        // it up. Collectors.toMap would throw if two enum values shared an index.
        Map<Long, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum1 -> (long) rangeEnum1.getIndex(), rangeEnum1 -> rangeEnum1));
        String dimensionNumberString = ruleRangePojo.getNumberString();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        // The view number is resolved once from the dimension and the given view id and applied to
        // every member built here.
        String viewNum = RuleUtils.getViewNumberByViewId(dimension, viewId);

        // 重建并获取属性缓存
        MemberPropCacheService.rebulid(modelIdLong);
        // The property cache is rebuilt before it is read, so property values created during the
        // selection can be found. This runs on every call.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        // Rule variable values for this model are loaded once for the whole loop and used to check
        // each variable member.
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), modelIdLong);
        for (DynamicObject memberDynamicObject : dynamicObjectList) {
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();

            String typeString = memberDynamicObject.getString("type");
            // Property rows carry the property value id in "mid". They take number and name
            // straight from the row rather than from the member cache.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                // 属性值，mid为属性值id
                long propValueIdLong = memberDynamicObject.getLong("mid");
                ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                ruleRangMemberPojo.setNumberString(memberDynamicObject.getString("number"));
                ruleRangMemberPojo.setShowNumberString(memberDynamicObject.getString("number"));
                ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                ruleRangMemberPojo.setPropBoolean(true);
                // The view number is set even when the property lookup below fails. The view id
                // and parent property are set only when the value and its property are both found.
                ruleRangMemberPojo.setViewNumberString(viewNum);

                LambdaUtils.run(() -> {
                    CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimensionNumberString, propValueIdLong);
                    if (customPropertyValue == null) {
                        return;
                    }
                    CustomProperty customProperty = customPropertyValue.getProp();
                    if (customProperty == null) {
                        return;
                    }
                    RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                    propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                    propRuleRangMemberPojo.setShowNumberString(customProperty.getNumber());
                    propRuleRangMemberPojo.setNameString(customProperty.getName());
                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(viewId));
                    ruleRangMemberPojo.setViewNumberString(viewNum);
                    ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                });
            } else {
                // 普通对象
                String memberNumberString = memberDynamicObject.getString("number");

                // Variable members are checked against the rule variable values first, with the
                // message text used for an unassigned variable. They keep the row's "mid" as their
                // id and get no view.
                if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) { //处理变量
                    String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin", new Object[0]);
                    ReportVarUtil.getRealDimByVar(modelIdLong, memberNumberString, dimensionNumberString, varValues, msg);
                    ruleRangMemberPojo.setIdString(memberDynamicObject.getString("mid"));
                    ruleRangMemberPojo.setNumberString(memberNumberString);
                    ruleRangMemberPojo.setShowNumberString(memberNumberString);
                    ruleRangMemberPojo.setNameString(memberDynamicObject.getString("name"));
                    ruleRangMemberPojo.setVariable(true);
                } else {
                    // Ordinary members are looked up by number in the returned view, and their id,
                    // number, show number and name come from the model cache.
                    Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberNumberString);
                    ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                    ruleRangMemberPojo.setNumberString(member.getNumber());
                    ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
                    ruleRangMemberPojo.setNameString(member.getName());
                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(viewId));
                    ruleRangMemberPojo.setViewNumberString(viewNum);
                }
            }


            /* **
             * 成员范围
             */
            String scopeString = memberDynamicObject.getString("scope");
            // The scope string is stored as given and also parsed to a long to find the RangeEnum
            // number and name shown for it.
            ruleRangMemberPojo.setScopeString(scopeString);
            RangeEnum rangeEnum = rangeEnumMap.get(ObjUtils.getLong(scopeString));
            ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }

        // The list keeps the order of the input rows, one member per row.
        return ruleRangMemberPojoList;
    }
}
