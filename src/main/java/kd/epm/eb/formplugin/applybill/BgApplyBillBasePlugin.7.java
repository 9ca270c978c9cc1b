package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener,
        AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected int needDealRowPropChange = 0;

    /**
     * 判断是否委托任务
     */
    protected boolean isDelegateTask() {
        boolean isDelegateTask = false;
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return false;
        }
        IFormView grandparentView = parentView.getParentView();
        if (null == grandparentView) {
            return false;
        }
        // A cached "isDelegateTask" flag on the grandparent view wins. Only without it is the task
        // id checked against the current user. The result is not cached back.
        String t = grandparentView.getPageCache().get("isDelegateTask");
        if (WfUtils.isEmpty(t)) {
            String taskId = grandparentView.getPageCache().get("taskid");
            // taskid must be numeric here, or Long.valueOf throws.
            if (!WfUtils.isEmpty(taskId) && TaskDelegateUtil
                    .isDelegateTask(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getUserId()))) {
                isDelegateTask = true;
            }
        } else {
            isDelegateTask = Boolean.parseBoolean(t);
        }
        return isDelegateTask;
    }

    private void hideToolBarItems(IFormView view) {
        // 如果是委托任务，不允许加签
        Boolean onlyView = Boolean.valueOf(view.getPageCache().get("onlyView"));
        boolean isManualSuspend = false;
        String suspensionState = view.getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState)) {
            // Any non-empty suspension state other than active counts as a manual suspension.
            isManualSuspend = !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState);
        }
        if (onlyView || isManualSuspend || isDelegateTask()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_allowaddsign"});
        } else {
            Boolean isAllowAddSign = Boolean.valueOf(view.getPageCache().get("allowaddsign"));
            Boolean isTaskCoordinate = Boolean.valueOf(view.getPageCache().get("is_taskcoordinate"));
            if (isAllowAddSign && !isTaskCoordinate) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_allowaddsign"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_allowaddsign"});
            }
        }

        boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(view);
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Map<String, Object> control = new HashMap(16);
        Boolean isCirculate = false;
        // The control parameter is a JSON string. Circulation is shown only when its "circulate"
        // entry is the string "true".
        if (customParams.get("control") != null && StringUtils.isNotBlank(customParams.get("control"))) {
            control = SerializationUtils.fromJsonString(((String) customParams.get("control")), Map.class);
            Object circulate = control.get("circulate");
            isCirculate = circulate != null && Boolean.parseBoolean((String) circulate);
        }

        if (isArchiveDB || !isCirculate) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_circulation"});
        }

        // 转办按钮
        Boolean tasktransferExist = Boolean.parseBoolean(view.getPageCache().get("btntransfer"));
        if (!isArchiveDB && tasktransferExist) {
            Boolean isHelpTask = Boolean.valueOf(view.getPageCache().get("is_taskcoordinate"));
            Boolean viewState = Boolean.parseBoolean(view.getPageCache().get("onlyView"));
            if (!isHelpTask && !viewState) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_transfer"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_transfer"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_transfer"});
        }

        // Archived or suspended tasks always lose circulation, coordination and transfer, whatever
        // was decided above.
        if (isArchiveDB || isManualSuspend(view)) {
            this.getView()
                    .setVisible(Boolean.FALSE, new String[]{"btn_circulation", "btn_coordinate", "btn_transfer"});
        }
    }

    /**
     * 是否手动挂起
     */
    protected boolean isManualSuspend(IFormView view) {
        boolean isManualSuspend = false;
        String suspensionState = view.getPageCache().get("SUSPENSIONSTATE");
        if (WfUtils.isNotEmpty(suspensionState)) {
            isManualSuspend = !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState);
        }
        return isManualSuspend;
    }

    /**
     * 维度成员显示方式切换处理
     */
    protected void dealMemberShowTypeChange() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString)) {
            return;
        }
        String showType = null;
        // Only a query string with exactly one "&ac=" part whose action contains the show-type
        // button key is a show-type switch. Removing that key leaves the enum value, so
        // "btn_changeshowX" gives "X".
        String[] split = queryString.split("&ac=");
        if (isChangeShowType(split)) {
            showType = getInitMemberShowType(split);
        }
        if (showType == null) {
            return;
        }

        showType = showType.replace(getMemberShowTypeNumber(), "");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);

        // The type is cached only when it is known and differs from the current one. An unknown
        // value or the same type changes nothing.
        if (showTypeEnum != null && showTypeEnum != getMemberShowType()) {
            if (isCacheMemberShowType()) {
                getView().getPageCache().put("memberShowType", showType);
            }
            return;
        }
    }

    protected String getInitMemberShowType(String[] split) {
        return split[1];
    }

    protected boolean isChangeShowType(String[] split) {
        return split.length == 2 && split[1].contains(getMemberShowTypeNumber());
    }

    protected String getMemberShowTypeNumber() {
        return "btn_changeshow";
    }

    protected boolean isCacheMemberShowType() {
        return true;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Dynamic properties are registered on a clone so the original entity type passed in
            // is not modified.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 记录字段的变更值
        setDataChangeList(e);
        // 屏蔽程序内部 setValue 触发的处理
        if (!needDealPropchange())
            return;

        // 行维度F7修改时先恢复旧值并弹出确认框
        if (needDealRowPropChange() && dealRowF7SlectColum(e)) {
            setOldPerChangeData(e);
            return;
        }
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        final int rowIndex = changeSet[0].getRowIndex();
        // 处理行维度维度查询控件改变事件
        changeRowDimonPropertyChanged(e);
        // 触发取数或者取附件数据
        dealModifColumnCellChange(e);
        /**自动更新列处理*/
        dealColumnAutoUpdate(e);
        // 更新锁定状态
        updateLock(name, changeSet[0].getNewValue(), rowIndex);
        // 维度组合是否重复验证
        validateDimensionCombIsRepeat(name, changeSet[0].getNewValue(), rowIndex);
        // 将业务模型数据加入缓存
        bizentryChangeDataToCache(changeSet[0]);
        // 业务表行合计列变化事件
        bizSumColumnFieldChange(name, entityname);
        // 填写固定值类型字段 在单元格锁定场景时 需要重新设置
        final boolean isNeedLock = fillFixedValue(entityname, rowIndex);
        // Locking runs after fillFixedValue, which reports whether the row must be relocked once
        // fixed values are filled.
        lockCellsByRows(entityname, new int[]{rowIndex }, false, isNeedLock);
        // 触发子类的自定义处理逻辑
        dealPropertyChanged(e);
        /**
         * 处理百分比回删100*/
        dealperendata(name, changeSet, rowIndex);
    }


    private boolean dealRowF7SlectColum(PropertyChangedArgs Args) {
        String name = Args.getProperty().getName();
        ChangeData[] changeSet = Args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        Object oldValue = changeSet[0].getOldValue();
        // A first-time fill (old value null) never needs confirmation.
        if (oldValue == null) {
            return false;
        }
        boolean isapplybill = false;

        // Only apply and apply-audit bills ask for confirmation. All other bill types return
        // false.
        if (getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber()) || getBillType().equals(ApplyBillType.APPLY.getNumber())) {
            isapplybill = true;
        }
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        if (entityname.startsWith("entryentity") && isapplybill) {
            EntryTemplateConfig templateConfig = entityTemplateConfig.get(entityname);
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(name) && e instanceof RowDimensionColumn).findFirst();
            if (!first.isPresent()) {
                return false;
            } else {
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                // Picking a member with the same number is not a real change. A null new value
                // skips this check, and the loop below decides.
                if (newValue != null) {
                    DynamicObject oldTwValue = (DynamicObject) changeSet[0].getOldValue();
                    if (newValue.getString("number").equals(oldTwValue.getString("number"))) {
                        return false;
                    }
                }

                List<BaseColumn> rowDimCloumn = entryColumns.stream().filter(e -> e instanceof RowDimensionColumn)
                        .collect(Collectors.toList());
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityname, rowIndex);
                // Confirmation is only needed when every row-dimension column of the row holds a
                // value. A single empty one means there is no row data to lose.
                for (BaseColumn baseColumn : rowDimCloumn) {
                    Object rowEntity = entryRowEntity.get(baseColumn.getKey());
                    if (rowEntity == null) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }



    // 恢复修改前的值，缓存新值并弹出确认框
    private void setOldPerChangeData(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();

        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();

        // Internal handling is switched off around the restore so that writing the old value back
        // does not re-enter propertyChanged as a fresh user edit.
        setNeedDealPropchange(false);
        getModel().setValue(name, oldValue, rowIndex);
        setNeedDealPropchange(true);

        // These three cache entries feed the "dealRowF7SlectColum" confirm callback. A null new
        // value is cached as null, and the PK is stored as a string.
        if (newValue == null) {
            getPageCache().put("dealRowF7Newvalue", null);
        } else {
            getPageCache().put("dealRowF7Newvalue", String.valueOf(newValue.getPkValue()));
        }
        getPageCache().put("dealRowF7Name", name);
        getPageCache().put("dealRowF7RowIndex", String.valueOf(rowIndex));

        getView()
                .showConfirm(ResManager.loadKDString("修改行维会清空行已有数据和子表数据！是否继续修改?",
                        "BgApplyBillBasePlugin_38", "epm-eb-formplugin",
                        new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dealRowF7SlectColum", this));
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent Args) {

        super.beforeFieldPostBack(Args);
        String columnKey = Args.getKey();
        // dealperendata compares against this key so that percentage scaling is applied only to
        // the cell the user actually edited.
        getPageCache().put("focusFieldKey", columnKey);
        // 记录编辑的单元格
        Set<String> fromEditcloKey = new HashSet<>(16);
        // Only h_ and e_ keys are collected. Any other key still reaches the put below with an
        // empty set, which clears earlier entries.
        if (columnKey.startsWith("h_") || columnKey.startsWith("e_")) {
            String fromEditCloumn = this.getPageCache().get("fromEditCloumn");
            if (fromEditCloumn != null) {
                fromEditcloKey = SerializationUtils.fromJsonString(fromEditCloumn, HashSet.class);
            }
            if (columnKey.startsWith("e_")) {
                // For a business entry cell, the summary columns that depend on it are also marked
                // as edited.
                putBizEntityEditCloumn(columnKey, fromEditcloKey);
            }
            fromEditcloKey.add(columnKey);
        }
        this.getPageCache().put("fromEditCloumn", SerializationUtils.toJsonString(fromEditcloKey));
    }

    private void putBizEntityEditCloumn(String columnKey, Set<String> fromEditcloKey) {
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentBizEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(columnKey)).findFirst();

        if (first.isPresent()) {
            BaseColumn column = first.get();
            if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                // A detail number column marks every summary column on the same plan tab whose
                // formula mentions it. A summary column marks its own h-column.
                if (!numberColumn.isIssummary()) {
                    String currnetBizPlanTabKey = getCurrnetBizPlanTabKeyNotPrefix();
                    List<BaseColumn> collect = entryColumns.stream()
                            .filter(e -> (e instanceof DimensionDataColumn
                                    || e instanceof NumberColumn)
                                    && e.getBizPlanTabKey().equals(currnetBizPlanTabKey))
                            .collect(Collectors.toList());
                    isEditSumCloumn(columnKey, collect, fromEditcloKey);
                } else {
                    fromEditcloKey.add(numberColumn.getHcolumnkey());
                }
            }
        }
    }

    private void isEditSumCloumn(String columnKey, List<BaseColumn> collect, Set<String> fromEditcloKey) {
        for (BaseColumn baseColumn : collect) {
            if (baseColumn instanceof NumberColumn) {
                NumberColumn numColumn = (NumberColumn) baseColumn;
                String formula = numColumn.getFormula();
                if (formula != null) {
                    if (formula.isEmpty())
                        continue;
                    // The match is a substring test on the formula text.
                    if (formula.contains(columnKey)) {
                        if (numColumn.isIssummary()) {
                            fromEditcloKey.add(numColumn.getHcolumnkey());
                        }
                    }
                }
            }
        }
    }

    private void dealperendata(String name, ChangeData[] changeSet, int rowIndex) {
        String focusFieldKey = getPageCache().get("focusFieldKey");
        if (focusFieldKey == null || (!focusFieldKey.equals(name))) {
            // Changes not made on the focused field, such as internal setValue calls on other
            // fields, are skipped.
            return;
        }
        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = null;
        // h_ keys belong to the current entry and e_ keys to the current business entry. Any other
        // key has no percentage handling.
        if (name.startsWith("h_")) {
            templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
        } else if (name.startsWith("e_")) {
            templateConfig = entityTemplateConfig.get(getCurrentBizEntityKey());
        } else {
            return;
        }
        if (templateConfig == null) {
            return;
        }
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(name)).findFirst();
        if (first.isPresent()) {
            BaseColumn column = first.get();
            if (column instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn) column;
                // 如果是百分比格式，百分比小数处理
                boolean ispercentage = numberColumn.isIspercentage();
                checkIsCanChanged(name, changeSet, rowIndex, column, numberColumn.getDecimaldigit(),
                        ispercentage);
            }
            if (column instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                boolean viewPercentageSign = dimensionDataColumn.isViewPercentageSign();
                checkIsCanChanged(name, changeSet, rowIndex, column, column.getScale(), viewPercentageSign);
            }
        }
    }

    private void checkIsCanChanged(String name, ChangeData[] changeSet, int rowIndex, BaseColumn column,
            Integer decimaldigit, Boolean ispercentage) {
        // 如果是百分比格式，百分比小数处理
        if (!ispercentage || !column.getKey().equals(name)) {
            return;
        }

        // Percentage cells are typed as whole percents and stored as fractions. ROUND_DOWN (mode
        // 1) is applied at the column's decimal digits plus 2.
        BigDecimal num = new BigDecimal("100");
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if (newValue == null || oldValue == null) {
            // An empty side is always rescaled, and a null new value becomes 0.
            changedata(name, newValue, rowIndex, decimaldigit, changeSet);
        } else {
            // If the new value already equals old/100, this change is the write-back from
            // changedata and is left alone. With 2 digits, typing 50 over an old value of 0.3
            // stores 0.5000. The follow-up event then has old 50 and new 0.5000, 50/100 = 0.5000
            // matches, and nothing more is written.
            BigDecimal bigDecimal = ((BigDecimal) oldValue).divide(num).setScale(decimaldigit + 2, 1);
            if (bigDecimal.compareTo(((BigDecimal) newValue).setScale(decimaldigit + 2, 1)) != 0) {
                // 刷新为原始小数位设置的精度
                changedata(name, newValue, rowIndex, decimaldigit, changeSet);
                return;
            }
        }
    }



    private void changedata(String name, Object newValue, int rowIndex, Integer decimaldigit, ChangeData[] changeSet) {
        BigDecimal newValueV;
        if (newValue == null) {
            newValueV = new BigDecimal(0);
        } else {
            newValueV = (BigDecimal) newValue;
        }
        Object oldValue = changeSet[0].getOldValue();
        BigDecimal num = new BigDecimal("100");
        // Dividing by 100 always terminates, so the unscaled divide cannot throw.
        BigDecimal bigDecimal = newValueV.divide(num).setScale(decimaldigit + 2, 1);
        bizentryChangeDataToCache(changeSet[0]);
        // The page cache keeps a history per "field_row" key. The first element is the value
        // before the first scaling, and each scaled value is appended after it.
        String perendatachangebeforvalue = getPageCache().get("perendatachangebeforvalue");
        BigDecimal oldValueV;
        if (oldValue == null) {
            oldValueV = new BigDecimal(0);
        } else {
            oldValueV = (BigDecimal) oldValue;
        }
        if (perendatachangebeforvalue != null && (!perendatachangebeforvalue.isEmpty())) {
            HashMap<String, ArrayList> arrayMap = SerializationUtils.fromJsonString(perendatachangebeforvalue, HashMap.class);
            ArrayList<String> arrayList = (ArrayList<String>) arrayMap.get(name + "_" + rowIndex);
            if (arrayList == null) {
                arrayList = new ArrayList<>(16);
                arrayList.add(String.valueOf(oldValue));
            }
            arrayList.add(String.valueOf(bigDecimal));
            arrayMap.put(name + "_" + rowIndex, arrayList);
            getPageCache().put("perendatachangebeforvalue", SerializationUtils.toJsonString(arrayMap));
        } else {
            ArrayList<String> arrayList = new ArrayList<>(16);
            HashMap<String, ArrayList> HashMap1 = new HashMap<>(16);
            arrayList.add(String.valueOf(oldValueV));
            arrayList.add(String.valueOf(bigDecimal));
            HashMap1.put(name + "_" + rowIndex, arrayList);
            getPageCache().put("perendatachangebeforvalue", SerializationUtils.toJsonString(HashMap1));
        }
        // This setValue fires propertyChanged again, and the comparison in checkIsCanChanged ends
        // that second round.
        getModel().setValue(name, bigDecimal, rowIndex);
    }

    private void setDataChangeList(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        ChangeData[] changeSet = args.getChangeSet();
        String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(entityname);
        if (templateConfig == null) {
            return;
        }
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = columns.stream().filter(e -> e.getKey().equals(name)).findFirst();
        if (first.isPresent()) {
            String changeDataList = getchangeDataList();
            HashMap<String, String> list = (HashMap<String, String>) SerializationUtils
                    .fromJsonString(changeDataList, Map.class);
            // Entries are keyed by column title, so two columns with the same title overwrite each
            // other. The value is stored with String.valueOf, so a cleared cell is recorded as
            // "null".
            list.put(first.get().getTitle(), String.valueOf(changeSet[0].getNewValue()));
            getPageCache().put("changeDataList", SerializationUtils.toJsonString(list));
        }
    }

}
