/*
 * Provides shared behaviour for member-entry forms: it opens the member selector with the right
 * model, dimension, view and filters, writes a picked member back to the row, and fills in the
 * member type and dimension view after a value is typed into the editor. Implementers supply the
 * view, the model and business model ids and the dimension for each field key, and may override
 * getDefaultViewId. A field key ending in "1" belongs to the order entry and maps to the suffixed
 * fields (member1, dimview1, memberclasstype1); any other key maps to the member entry. openF7
 * registers a close callback whose action id is "memberSelect_" plus the field key, and
 * handleMemberFillBack strips that prefix to find the field to set.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 动态报表成员分录公共处理
 */
public interface AnalyseRptMemberEntrySupport {

    /**
     * 获取视图
     *
     * @return view
     */
    IFormView getView();

    /**
     * Builds one MemberF7Parameter for the dimension behind the field key, adds built-in filters,
     * lets customFilterConsumer append more, and then opens the selector; the consumer receives
     * the same filter list together with the dimension number.
     */
    default void openF7(BeforeF7SelectEvent evt, IFormPlugin formPlugin, BiConsumer<List<QFilter>, String> customFilterConsumer) {
        String key = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(16);
        String billFormId = listShowParameter.getBillFormId();
        // 成员窗口回显
        CloseCallBack closeCallBack = null;
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        String dimNumber = this.getCurrentDimNumber(key);
        MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        // 维度视图要取明细行的维度视图
        boolean isOrderEntry = isOrderEntryKey(key);
        if (isMemberCol(key)) {
            // When the list form is the Parameter variable metadata, the standard list is kept and
            // only filtered to budget-period members of this model and business model; no callback
            // is set and the member selector is not opened.
            if (VariableTypeEnum.Parameter.getMetadata().equals(billFormId)) {
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));
                qFilters.add(new QFilter("bizmodel", "=", bizModelId));
                listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
                return;
            }
            // Only member columns get a callback, so handleMemberFillBack runs only for them; for
            // example, key "member1" gives action id "memberSelect_member1".
            closeCallBack = new CloseCallBack(formPlugin, "memberSelect_" + key);
            // 预算期间排除根成员
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // The root is recognised because its number equals the dimension number.
                qFilters.add(new QFilter("number", "!=", SysDimensionEnum.BudgetPeriod.getNumber()));
            }
            // 显示变量
            memberF7Parameter.setShowVariable(true);
        }
        // A view already stored on the row wins, and only a non-empty id is applied; with no
        // stored view, only the member entry falls back to getDefaultViewId, which returns null
        // unless overridden, so the order entry opens with no preset view.
        if (DimensionViewServiceHelper.hasView(dimNumber)) {
            memberF7Parameter.setEnableView(true);
            Object dimViewObj = getView().getModel().getValue(getDimViewKey(isOrderEntry));
            // 当前单元格存在维度视图
            if (dimViewObj != null) {
                DynamicObject dimView = (DynamicObject) dimViewObj;
                Long viewId = dimView.getLong("id");
                if (IDUtils.isNotEmptyLong(viewId)) {
                    memberF7Parameter.setViewId(viewId);
                }
            } else if (!isOrderEntry) {
                Long viewId = getDefaultViewId(dimNumber);
                if (viewId != null) {
                    memberF7Parameter.setViewId(viewId);
                }
            }
        }
        // Root selection is off by default and is turned back on only for dimensions that
        // SysDimensionEnum does not know, that is, custom dimensions.
        memberF7Parameter.setCanSelectRoot(false);
        memberF7Parameter.setBusModelId(bizModelId);
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        if (sysDimensionEnum == null) {
            memberF7Parameter.setCanSelectRoot(true);
        }
        // The custom filters run after the built-in ones, so the consumer sees them and can add to
        // them; permission checks are turned off for this selector.
        customFilterConsumer.accept(qFilters, dimNumber);
        memberF7Parameter.setVerifyPermission(false);
        memberF7Parameter.addCustomFilter(qFilters);
        NewF7Utils.openF7(evt, memberF7Parameter, closeCallBack);
        // 处理成员列编辑框模糊搜索
        if (isMemberCol(key)
                && ("getLookUpList".equals(evt.getSourceMethod())
                    || "setItemByIdFromClient".equals(evt.getSourceMethod())
                    || "setItemByNumber".equals(evt.getSourceMethod()))) {
            // For typed lookups on a member column, a row whose member type is the period variable
            // gets its list filters cleared and its results ordered by number; a fuzzy search
            // listener built on the same parameter is then attached. The member type field must
            // hold a value here, since toString is called on it.
            if (evt.getSource() instanceof BasedataEdit) {
                String type = getView().getModel().getValue(getMemberTypeKey(isOrderEntry)).toString();
                if ("eb_periodvariable".equals(type)) {
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    listFilterParameter.getQFilters().clear();
                    listFilterParameter.setOrderBy("number");
                }
                BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
                basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchWithVarListener.getInstance(memberF7Parameter));
            }
        }
    }

    /**
     * 处理成员回填的行维度、列维度成员
     *
     * @param evt evt
     */
    default void handleMemberFillBack(ClosedCallBackEvent evt) {
        // Acts only on "memberSelect" action ids whose return data is a row collection, and uses
        // just the first row, as the selector is single-select.
        String actionId = evt.getActionId();
        if (actionId.startsWith("memberSelect")) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                String memberKey = actionId.replace("memberSelect_", "");
                boolean isOrderEntry = isOrderEntryKey(memberKey);
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                Map<String, Object> dataMap = listSelectedRow.getDataMap();
                // 维度视图
                Long viewId = ConvertUtils.toLong(dataMap.get("viewid"));
                String type = dataMap.get("type").toString();
                RangeF7PropertyCataEnum rangeF7 = RangeF7PropertyCataEnum.ofIndex(type);
                // 设置成员类型
                String classType;
                // 变量
                if (RangeF7PropertyCataEnum.Var == rangeF7) {
                    classType = "eb_periodvariable";
                    viewId = null;
                } else {
                    String dimNumber = dataMap.get("dimNumber").toString();
                    classType = "epm_userdefinedmembertree";
                    SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
                    if (dimensionEnum != null) {
                        classType = dimensionEnum.getMemberTreemodel();
                    }
                }
                // Type, member and view are written to the focused row's fields for the entry that
                // the key selects; a null viewId clears the view field.
                IDataModel dataModel = getView().getModel();
                dataModel.setValue(getMemberTypeKey(isOrderEntry), classType);
                dataModel.setValue(memberKey, listSelectedRow.getPrimaryKeyValue());
                dataModel.setValue(getDimViewKey(isOrderEntry), viewId);
            }
        }
    }

    /**
     * 处理成员列F7编辑框选择值回填后
     */
    default void dealAfterF7Select(AfterF7SelectEvent event) {
        // Does anything only when the row has no view yet and the typed id is non-zero. A variable
        // gets view 0. Otherwise the member entry tries getDefaultViewId first; if that gives
        // null, an analysis-view member takes its view from eb_viewmember and any other member
        // takes the business model's dataset view for the dimension.
        Control source = (Control) event.getSource();
        String controlKey = source.getKey();
        boolean isOrderEntry = isOrderEntryKey(controlKey);
        String dimViewKey = getDimViewKey(isOrderEntry);
        String entryKey = getEntryKey(isOrderEntry);
        String memberTypeKey = getMemberTypeKey(isOrderEntry);
        String currentDimNumber = this.getCurrentDimNumber(controlKey);
        Object inputValue = event.getInputValue();
        Long pkId = ConvertUtils.toLong(inputValue);
        Long viewId = null;
        IDataModel dataModel = getView().getModel();
        Object view = dataModel.getValue(dimViewKey);
        // 如果维度视图为空，默认设置一个值
        if (view == null && pkId != 0L) {
            EntryGrid memberEntry = (EntryGrid) getView().getControl(entryKey);
            int focusRow = memberEntry.getEntryState().getFocusRow();
            // 如果是预算参数，排除
            if (isBudgetParam(currentDimNumber, focusRow, isOrderEntry)) {
                return;
            }
            String curMemberClass;
            if (isVar(currentDimNumber, pkId)) {
                curMemberClass = "eb_periodvariable";
                viewId = 0L;
            } else {
                if (!isOrderEntry) {
                    viewId = getDefaultViewId(currentDimNumber);
                }
                if (viewId == null) {
                    if (!isAnalyseViewMember(currentDimNumber, pkId)) {
                        viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(getBizModelId(), currentDimNumber);
                    }else {
                        viewId = getViewIdByViewMember(pkId);
                    }
                }
                curMemberClass = "epm_userdefinedmembertree";
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(currentDimNumber);
                if (dimensionEnum != null) {
                    curMemberClass = dimensionEnum.getMemberTreemodel();
                }
            }
            // The type and member are rewritten only when the computed type differs from the
            // stored one, which must not be null; the member is set again after the type changes.
            String memberClassType = dataModel.getValue(memberTypeKey).toString();
            if (!curMemberClass.equals(memberClassType)) {
                dataModel.setValue(memberTypeKey, curMemberClass, focusRow);
                dataModel.setValue(getDimMemberKey(isOrderEntry), pkId, focusRow);
            }
            // 不需要维度视图，直接返回
            if (!DimensionViewServiceHelper.hasView(currentDimNumber)) {
                return;
            }
            // 设置维度视图
            dataModel.setValue(dimViewKey, viewId, focusRow);
        }
    }

    /**
     * Matches both "member" and "member1", so it covers the member columns of both entries.
     */
    default boolean isMemberCol(String f7Key) {
        return f7Key != null && f7Key.startsWith("member");
    }

    /**
     * Each key getter maps one logical field to its order-entry name (suffix "1") or its
     * member-entry name.
     */
    default String getDimTypeKey(boolean isOrderEntry) {
        return isOrderEntry ? "dimmembertype1" : "dimmembertype";
    }

    default String getDimMemberKey(boolean isOrderEntry) {
        return isOrderEntry ? "member1" : "member";
    }

    default String getDimViewKey(boolean isOrderEntry) {
        return isOrderEntry ? "dimview1" : "dimview";
    }

    default String getDimKey(boolean isOrderEntry) {
        return isOrderEntry ? "dimension1" : "dimension";
    }

    default String getEntryKey(boolean isOrderEntry) {
        return isOrderEntry ? "orderentry" : "memberentry";
    }

    default String getMemberTypeKey(boolean isOrderEntry) {
        return isOrderEntry ? "memberclasstype1" : "memberclasstype";
    }

    /**
     * 获取默认视图，默认无视图
     *
     * @param dimNumber dimNumber
     * @return Long
     */
    default Long getDefaultViewId(String dimNumber) {
        // Null means there is no default view, and callers then skip the preset or use other
        // sources.
        return null;
    }

    /**
     * 获取当前维度值
     *
     * @param key f7编辑框key
     * @return 维度编码
     */
    String getCurrentDimNumber(String key);

    Long getModelId();

    Long getBizModelId();

    /**
     * 通过视图成员获取视图ID
     *
     * @return viewId
     */
    default Long getViewIdByViewMember(Long memberId) {
        // Looks up the view-member row by member id and returns its view; if no row exists, it
        // throws a business exception that names the member id.
        QFilter qFilter = new QFilter("memberid", "=", memberId);
        DynamicObject viewMember = QueryServiceHelper.queryOne("eb_viewmember", "view", new QFilter[]{qFilter});
        if (viewMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取视图成员信息失败：%1", "DimensionCombinationEditNewPlugin_13", "epm-eb-formplugin", memberId));
        }
        return viewMember.getLong("view");
    }

    /**
     * 判断成员是否为变量
     *
     * @return 是否变量
     */
    default boolean isVar(String currentDimNumber, Long pkId) {
        // True only if a period variable with this id exists in the given dimension; the same id
        // in another dimension does not count.
        QFilter qFilter = new QFilter("id", "=", pkId);
        qFilter.and("dimension.number", "=", currentDimNumber);
        return QueryServiceHelper.exists("eb_periodvariable", new QFilter[]{qFilter});
    }

    /**
     * 是否是分析视图成员
     */
    default boolean isAnalyseViewMember(String currentDimNumber, Long memberId) {
        String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(currentDimNumber);
        // Reads the member's source from its dimension's member tree entity and throws when the
        // member is missing; the result is true only when the source equals the analyze-view
        // index.
        DynamicObject query = QueryServiceHelper.queryOne(memberTreeModel, "membersource", new QFilter[]{new QFilter("id", "=", memberId)});
        if (query == null) {
            throw new KDBizException(ResManager.loadResFormat("获取成员信息失败：%1", "DimensionCombinationEditNewPlugin_12", "epm-eb-formplugin", memberId));
        }
        String memberSource = query.getString("membersource");
        return MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(memberSource);
    }

    /**
     * 是否是预算参数
     *
     * @param currentDimNumber 当前维度编码
     * @param focusRow         当前行
     * @param isOrderEntry     是否行维度
     * @return 是否是预算参数
     */
    default boolean isBudgetParam(String currentDimNumber, int focusRow, boolean isOrderEntry) {
        // False for any dimension other than budget period, and false when the row's type field is
        // empty; otherwise it compares the type's string form with the PARAM index.
        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(currentDimNumber)) {
            return false;
        }
        Object memberType = getView().getModel().getValue(getDimTypeKey(isOrderEntry), focusRow);
        if (memberType == null) {
            return false;
        }
        return DimMemberTypeEnum.PARAM.getIndex().equals(memberType.toString());
    }

    default boolean isOrderEntryKey(String itemKey) {
        // For example, "member1" gives true and "member" gives false; null gives false.
        return itemKey != null && itemKey.endsWith("1");
    }
}
