/*
 * Provides the shared form logic for editing dimension member permissions of one user or user
 * group at a time. The chosen model, business control range, dimension combination and focused
 * user row together form the condition. Each member-entry row holds one member combination plus
 * permission check boxes. A condition change goes through dealConditionChange, which offers to
 * save pending edits, then callConditionHandle updates the cached condition and
 * checkAndInitMembEntry reloads rows from MembPermRecordUtil. The page cache keeps the last
 * condition, deleted-row keys, load time and a changed flag between requests, and saving reads
 * those cached values and runs a chain of IMembPermSaveCheck checks. Subclasses plug in through
 * the empty protected hooks and through the isManageForm and getFormType switches.
 */
package kd.epm.eb.formplugin.perm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermCopyFormParam;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.ShowConfirmInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.BaseConditionCheck;
import kd.epm.eb.common.permission.policyUtils.DataChangedCheck;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.ModifiedCheck;
import kd.epm.eb.common.permission.policyUtils.MustInputCheck;
import kd.epm.eb.common.permission.policyUtils.NoManagerCheck;
import kd.epm.eb.common.permission.policyUtils.RowContainsCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MultiDim.DimViewInfo;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模型管理的维度成员数据权限配置，即维度管理配置、成员数据权限配置
 */

public class DimMembPermBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        HyperLinkClickListener, SelectRowsEventListener {

    /**
     * Entry of permission rows. Its column keys end with the dimension position in the
     * combination, so the first dimension uses membernum0, membername0, memberid0, viewid0,
     * viewname0 and ismember0, and dealDimensionChange handles positions 0 to 5.
     */
    protected static final String membentryentity = "memberentry";
    private static final String dimentryentity = "dimentryentity";
    protected static final String userentry = "userentry";
    /**
     * Page cache keys for the condition the member entry was last loaded for. They are read and
     * written only through getOrSetLastCondition, which stores each value as a Base64-serialized
     * object.
     */
    protected static final String lastModelCache = "lastModelCache";
    protected static final String lastUserCache = "lastUserCache";
    protected static final String lastDimCache = "lastDimCache";
    protected static final String lastBCRCache = "lastBCRCache";

    private static final String bizCtrlRange_key = "bizctrlrange";
    /**
     * Combo whose value is a comma-separated list of dimension numbers, for example two numbers
     * joined as "A,B". getDimNums splits it into the ordered list that maps to column positions 0,
     * 1 and so on.
     */
    private static final String dimListKey = "dimensioncombo";
    private static final String modelKey = "model";

    /**
     * Close callback id of the multi-dimension batch member F7. closedCallBack also uses it as a
     * case label to route the result to fillBackBatMember.
     */
    protected static final String BatMemberSet_back = "BatMemberSet_back";

    /* 成员所在视图id名称对应关系 */
    private Map<Long, String> dimViewMap = new HashMap<>(16);

    /**
     * Set to "false" while the plugin itself writes a field value, so propertyChanged ignores that
     * change; null means changes are handled. It is a plugin instance field rather than page cache
     * state, so it only spans the current request.
     */
    private String dealPropChanged = null;

    private static final Log log = LogFactory.getLog(DimMembPermBasePlugin.class);

    /**
     * Shared helpers: one reads and creates rows and cells in the export sheet, the other builds
     * member keys and permission maps from entry rows and converts permission flags to cell text.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();


    @Override
    public void initialize() {
        // Registers this plugin for selection changes on the user entry, so picking another user
        // row reaches selectRowsChange and from there the user-change condition handling.
        super.initialize();
        EntryGrid entryGrid = this.getControl(userentry);
        entryGrid.addSelectRowsListener(this);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar item clicks all arrive in itemClick. The click listener list also includes an
        // empty key next to the member buttons.
        this.addItemClickListeners("toolbar_main", "advcontoolbarap", "advcontoolbarap1");
        this.addClickListeners("selectmember", "delmember", "");

        /* 点击了模型 */
        this.addF7SelectListener(this, modelKey);

        // Registers cell clicks for the member number columns. It depends on the dimension combo
        // value that is present when listeners are registered.
        addMemberCellClickListener();
    }

    @SuppressWarnings("SameParameterValue")
    private void addMemberCellClickListener() {
        List<String> currentDimNums = getCurrentDimNums();

        // The array is sized from the current combination, so with two dimensions only membernum0
        // and membernum1 get click listeners. With no combination selected, no listener is added
        // at all.
        String[] keys = new String[currentDimNums.size()];//防止dimnums大小不为6
        for (int i = 0; i < currentDimNums.size(); i++) {
            keys[i] = "membernum" + i;
        }
        if (keys.length > 0) {
            this.addClickListeners(keys);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new page starts from the remembered user selection or from the parameters passed by
        // the caller.
        initUserSelect();

    }

    private void initUserSelect() {

        // Custom parameters arrive as strings. Each one that is present overrides the
        // corresponding value that UserSelectUtil remembered for this user.
        String _modelId = (String) getFormCustomParam("modelId");
        String _bizModelId = (String) this.getFormCustomParam("bizModelId");
        String _dimNumStr = (String) this.getFormCustomParam("dimNumStr");
        String _userId = (String) this.getFormCustomParam("userId");

        UserSelectModel selectModel = UserSelectUtil.getUserSelect4PermForm(getView(), modelKey, !isManageForm(), false);

        /* 以表单带参值为准 */
        Long model = notEmpty(_modelId) ? Long.valueOf(_modelId) : selectModel.getModel();
        Long bizModelId = notEmpty(_bizModelId) ? Long.valueOf(_bizModelId) : selectModel.getBizModelId();

        // Each step calls callConditionHandle directly rather than dealConditionChange, so setup
        // never asks to save. The order matters: dealModelChange resets the cached business range
        // to 0 and picks the first dimension, so the business range and dimension set afterwards
        // override those defaults.
        if (notEmpty(model)) {
            this.getModel().setValue(modelKey, model);
            callConditionHandle(PermConditionType.MODEL);
        }
        // The business control range is only applied on forms that need it, meaning non-manage
        // forms on a BGMD model or a new EB form.
        if (needCheckBCR() && notEmpty(bizModelId)) {
            this.getModel().setValue(bizCtrlRange_key, bizModelId);
            callConditionHandle(PermConditionType.BIZCTRLRANGE);
        }
        if (notEmpty(_dimNumStr)) {
            this.getModel().setValue(dimListKey, _dimNumStr);
            callConditionHandle(PermConditionType.DIMENSION);
        }
        // Builds a one-row selection shaped like a returned user list, so the passed user goes
        // through the same showBackUsers path as a manual pick. A group id is added as
        // bos_usergroup according to the looked-up user info, and an id that resolves to nothing
        // adds no row.
        if (notEmpty(_userId)) {
            List<UserInfo> userInfos = UserUtils.getUserInfo(Collections.singletonList(Long.valueOf(_userId)), false);
            if (userInfos.size() > 0) {
                UserInfo userInfo = userInfos.get(0);
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow();
                row.setNumber(userInfo.getNumber());
                row.setName(userInfo.getName());
                row.setPrimaryKeyValue(userInfo.getId());
                selectedRows.add(row);

                showBackUsers(userInfo.isUserGroup() ? "bos_usergroup" : "bos_user", selectedRows);

            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (notEmpty(key)) {
            // Only the member number cells react here. The digit at the end of the key selects the
            // dimension position.
            if (key.startsWith("membernum")) {
                doSelMember(key);
            }
        }
    }

    /**
     * Opens the single-select member F7 for dimension position seq of the focused row, with the
     * row's current member preselected. The callback id dimMembSelect plus seq carries the
     * position back, and closedCallBack hands it to addDimMember, which writes into the row that
     * is focused at that time.
     */
    private void doSelMember(String propKey) {
        int seq = getMemberSeqByKey(propKey);
        IDataModel dataModel = this.getModel();
        int rowIndex = dataModel.getEntryCurrentRowIndex(membentryentity);
        Long memberId = (Long) dataModel.getValue("memberid" + seq, rowIndex);
        Long viewId = (Long) dataModel.getValue("viewid" + seq, rowIndex);
        Long modelId = getModelId();

        List<String> currentDimNums = getCurrentDimNums();
        String currentDimNum = currentDimNums.get(seq);//当前选择的维度

        // Stops with a tip when the combination is empty or names a dimension the model no longer
        // has, so the F7 is never opened for a missing dimension.
        if (!checkDimExist(modelId, currentDimNums)) {
            return;
        }

        Map<String, Set<Long>> memberFilter = getMemberFilter(currentDimNum, rowIndex);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimMembSelect" + seq);

        Long busModelId = getBizCtrlRangeId();

        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, currentDimNum),
                ListSelectedRow.class.getName());

        // A business range id of 0 counts as not set, which is always the case on forms that keep
        // the base getBizCtrlRangeId.
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);

            /* 设置科目限制 */
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNum)) {
                // For the Account dimension under a business range, the F7 only lists datasets
                // that match the other dimensions of the combination. The Account dimension itself
                // is left out of the id set, and dimension numbers the cache cannot resolve are
                // skipped.
                Set<Long> allDimIdSet = new HashSet<>(currentDimNums.size());
                currentDimNums.forEach((dimNum) -> {
                    Dimension dim = modelCacheHelper.getDimension(dimNum);
                    if (dim != null) {
                        if (!currentDimNum.equals(dim.getDimNum())) {
                            allDimIdSet.add(dim.getId());
                        }
                    }
                });
                List<Long> filterDataSetIds = DatasetServiceHelper.getDatasetByDimFilter(busModelId, allDimIdSet);
                f7Param.setDatasetIds(filterDataSetIds);
            }

        }

        // Manage forms skip loading a default business model, and a row without a view falls back
        // to the dimension's first view when there is one. Other forms limit the tree to members
        // the operator may grant (GIVE) inside the permission group of this combination.
        if (isManageForm()) {
            f7Param.setLoadDefaultBusModel(false);
            if (isEmpty(viewId)) {
                List<Long> viewList = modelCacheHelper.getDimension(currentDimNum).getViewList();
                if (notEmpty(viewList)) {
                    viewId = viewList.get(0);
                }
            }
        } else {
            f7Param.setPermType(DimMembPermType.GIVE);
            f7Param.setDimNums4PermGroup(getCurrentDimNums());
        }

        f7Param.setVerifyPermission(true);

        // A null or empty filter from getMemberFilter leaves the F7 without a combined permission
        // map.
        if (notEmpty(memberFilter)) {
            f7Param.setCombPermMap(memberFilter);
        }

        f7Param.setCanSelectRoot(true);
        f7Param.setMultiSelect(false);
        f7Param.setCutTree(false);
        f7Param.setSelectId(memberId);
        f7Param.setViewId(viewId);
        f7Param.setShowCustomProperty(true);
        f7Param.setLockRangeSelect(true);
        // The view selector is enabled only for dimensions that have views, and then only on
        // BGMD-built models or, on a new EB form, for the Entity dimension. The same rule decides
        // whether dealDimensionChange shows the view name column.
        if (SysDimensionEnum.dimHasView(currentDimNum)) {
            if (modelCacheHelper.getModelobj().isModelByBGMD() || (isNewEbForm() && SysDimensionEnum.Entity.getNumber().equals(currentDimNum))) {
                f7Param.setEnableView(true);
            } else {
                f7Param.setEnableView(false);
            }
        } else {
            f7Param.setEnableView(false);
        }

        NewF7Utils.openF8(this.getView(), f7Param, closeCallBack);

    }

    /**
     * Reads only the last character as a digit, so it covers positions 0 to 9: "membernum3" gives
     * 3 and "dimMembSelect2" gives 2. A null or empty key gives 0.
     */
    private int getMemberSeqByKey(String propKey) {
        int seq = 0;
        if (notEmpty(propKey)) {
            char c = propKey.charAt(propKey.length() - 1);
            seq = c - '0';
        }
        return seq;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Adding a row is cancelled until a dimension combination and a still-existing user row
        // are selected.
        if ("newentry".equals(operateKey)) {
            if (!checkBaseInfoB4AddRow()) {//新增前检查
                args.setCancel(true);
            }
        }

    }

    /**
     * Only asks for confirmation here. The rows are removed in confirmCallBack under the key
     * DelPermRecord, which reads the grid selection again at that point.
     */
    private void handDelPermRecord() {

        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的行。",
                    "DimMembPermBasePlugin_11", "epm-eb-formplugin", new Object[0]  ));
            return;
        }

        this.getView().showConfirm(ResManager.loadResFormat("确认删除选中的%1行?",
                "DimMembPermBasePlugin_12", "epm-eb-formplugin", new Object[]{selectRows.length}), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("DelPermRecord", this));
    }

    private void delPermRecordRow() {
        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        // Row keys must be cached before the delete, because the member ids cannot be read from
        // the rows once deleteEntryRows has run.
        cacheDeledRowInfo(selectRows);

        this.getModel().deleteEntryRows(membentryentity, selectRows);
        markRecordChanged(true);

    }

    /**
     * Records the member-id key of each removed row so saving can tell which stored combinations
     * were dropped; for example, ids 11 and 22 give the key "11,22,". Rows with any empty member
     * are skipped because they never formed a complete combination. Users with root permission on
     * the last loaded model skip the cache entirely.
     */
    private void cacheDeledRowInfo(int[] rowIndexs) {
        /* 具有体系管理员权限！无需存储已删除的行 */
        if (ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), getLastModelId())) {
            return;
        }

        DynamicObjectCollection membs = this.getModel().getEntryEntity(membentryentity);

        StringBuilder sb = new StringBuilder();
        Set<String> membIdsStr = new HashSet<>(16);
        for (int index : rowIndexs) {
            List<String> dimNums = getCurrentDimNums();
            DynamicObject row = membs.get(index);
            boolean hasEmptyMember = false;
            for (int dimIndex = 0; dimIndex < dimNums.size(); dimIndex++) {
                Long memberId = row.getLong("memberid" + dimIndex);
                if (isEmpty(memberId)) {/* 删除的行成员有空成员，则忽略删除行 */
                    hasEmptyMember = true;
                    break;
                }
                sb.append(memberId).append(',');
            }
            if (!hasEmptyMember) {
                membIdsStr.add(sb.toString());
            }
            // The builder is reused, so it is cleared after every row, including rows that were
            // skipped for an empty member.
            sb.setLength(0);
        }

        /* 缓存已删除行，避免删除行的权限信息，保存时重新新增。 */
        if (membIdsStr.size() > 0) {
            // Merges the new keys into the cached set and writes the set back only if addAll
            // actually added something.
            Set<String> delRowsInfo = getOrCacheDelRows(null);
            if (delRowsInfo.addAll(membIdsStr)) {
                getOrCacheDelRows(delRowsInfo);
            }
        }

    }

    /**
     * A null argument reads the set from the page cache, or returns a new empty set when nothing
     * is cached. A non-null argument replaces the cached set and is returned. A set obtained by
     * reading is a deserialized object, so changes to it persist only when it is passed back in,
     * as cacheDeledRowInfo does.
     */
    @SuppressWarnings("unchecked")
    protected Set<String> getOrCacheDelRows(Set<String> deledRowMemberIds) {
        if (deledRowMemberIds == null) {
            String cacheStr = this.getPageCache().get("DelRowsInfo");
            if (notEmpty(cacheStr)) {
                deledRowMemberIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                deledRowMemberIds = new HashSet<>(16);
            }
        } else {
            this.getPageCache().put("DelRowsInfo", SerializationUtils.serializeToBase64(deledRowMemberIds));
        }
        return deledRowMemberIds;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes made inside a setNoNeedResponseChange(true) block, such as rollbacks and
        // selectDim, are ignored here, so they trigger neither a condition change nor the subclass
        // hook.
        if (!needResponseChange()) {
            return;
        }
        String propName = e.getProperty().getName();
        if (modelKey.equals(propName)) {
            dealConditionChange(PermConditionType.MODEL);
        } else if (propName.equals(dimListKey)) {
            dealConditionChange(PermConditionType.DIMENSION);
        } else if (propName.startsWith("membernum")) {
            // Only the first entry of the change set is handled, so a member cell change is
            // treated as a single-row change.
            dealMemberChange(e.getChangeSet()[0], propName);
        }

        // Subclasses see every change the base class responded to, after the built-in handling has
        // finished.
        dealPropChanged(e);

    }

    /**
     * Acts only when a member number cell is cleared. The row key is recorded as deleted before
     * memberid is cleared, because cacheDeledRowInfo ignores rows that already have an empty
     * member id. The other cells of that position are then cleared, and the subclass hook runs.
     */
    protected void dealMemberChange(ChangeData changeData, String propKey) {
        Object newValue = changeData.getNewValue();
        if (isEmpty(newValue)) {
            int rowIndex = changeData.getRowIndex();

            // Unlike getMemberSeqByKey, this parses the whole suffix after "membernum".
            int membSeq = Integer.parseInt(propKey.replace("membernum", ""));
            cacheDeledRowInfo(new int[]{rowIndex});

            this.getModel().setValue("membername" + membSeq, null, rowIndex);
            this.getModel().setValue("memberid" + membSeq, null, rowIndex);
            this.getModel().setValue("viewid" + membSeq, null, rowIndex);
            this.getModel().setValue("viewname" + membSeq, null, rowIndex);

            afterDelMember(rowIndex, membSeq);
            markRecordChanged(true);
        }
    }

    protected void afterDelMember(int rowIndex, int memberSeq) {

    }


    protected void dealPropChanged(PropertyChangedArgs e) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        // Only the model field gets a custom F7 filter.
        if (modelKey.equals(proName)) {
            filterModelList(beforeF7SelectEvent);
        }
    }

    /**
     * 体系下拉框
     * 过滤指定模型id范围内
     */
    private void filterModelList(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Combines the app-scoped model filter with an id filter from getFilterModelIds. It also
        // passes noNeedDefaultQFilter=true to the list form through its custom parameters.
        IFormView view = this.getView();
        List<QFilter> modelQFilters = new ArrayList<>();
        QFilter qApp = ModelUtil.getModelQfilterByApp(view);
        Set<Long> filterModelIds = getFilterModelIds();
        QFilter qIds = new QFilter("id", QCP.in, filterModelIds);
        modelQFilters.add(qApp);
        modelQFilters.add(qIds);
        beforeF7SelectEvent.getCustomQFilters().addAll(modelQFilters);
        beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("noNeedDefaultQFilter", "true");
    }

    /**
     * Subclasses can narrow the models offered in the model F7 by overriding this.
     */
    protected Set<Long> getFilterModelIds() {
        return ModelUtil.getModelIds(getView(), true);
    }

    /**
     * Looks up the business control ranges of the model where the user from getUserId holds grant
     * permission.
     */
    protected Set<Long> getBCRIdsOnGivePerm(Long modelId) {
        Long personId = getUserId();

        Set<Long> bcrIdOnGivePerm = MembPermRecordUtil.getBCRIdsOnGivePerm(modelId, personId);
        return bcrIdOnGivePerm;
    }

    /**
     * 用户或用户组过滤方法
     */
    private void addUserAndGroupFilter(String userType, ListShowParameter listShowParameter) {

        // Excludes users or groups already in the entry that have the same entry type, so the list
        // form offers only new ones.
        DynamicObjectCollection us = getModel().getEntryEntity(userentry);
        List<Long> selectedIds = new ArrayList<>(16);

        if (us != null && !us.isEmpty()) {
            us.forEach(u -> {
                if (u != null && userType.equals(u.getString("etype"))) {
                    selectedIds.add(getUserIdOnEntryRow(u));
                }
            });
        }
        // The current user is excluded only from the user list, not from the group list.
        if ("bos_user".equals(userType)) {
            /* 不可选当前用户 */
            selectedIds.add(UserUtils.getUserId());
        }

        /* 不可选体系管理员 */
        Set<Long> managers = ModelServiceHelper.getManagersByModel(getLastModelId(), true, true);
        // Managers of the last loaded model are excluded from both lists, together with users
        // already in the entry; the exclusion filter is added only when the id list is non-empty.
        selectedIds.addAll(managers);

        if (!selectedIds.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("id", QCP.not_in, selectedIds));
        }

    }


    /**
     * 用户分录选中行变化时，切换当前用户
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();

        // A selection change in the user entry is treated as a condition change, so pending edits
        // for the previous user can be saved first.
        if (entryKey.equals(userentry)) {
            dealConditionChange(PermConditionType.USERCHAHNGE);
        }
    }

    /**
     * True only when a model is chosen, the cached focus user still matches a user-entry row, and
     * a dimension combination is selected. If a cached user id no longer matches any row, it also
     * shows a tip that the selection is out of date, and returns false.
     */
    protected boolean selectedAllCondition() {
        Long modelId = getModelId();
        Long lastUserId = getLastUserId();
        UserInfoOnPage currentTargetPersonId = getLastUserInfo();
        List<String> currentDimNums = getCurrentDimNums();

        if (notEmpty(lastUserId) && isEmpty(currentTargetPersonId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin", new Object[0]  ));
        }

        return !modelId.equals(0L)
                && currentTargetPersonId != null
                && notEmpty(currentDimNums);
    }

    /**
     * Returns 0 rather than null when no model is chosen, which is why callers compare with 0L.
     */
    @Override
    public Long getModelId() {
        Long modelId = (Long) this.getValue(modelKey, "id");
        if (isEmpty(modelId)) {
            return 0L;
        }
        return modelId;
    }

    /**
     * 缓存当前用户
     */
    protected void dealUserChange() {
        cacheCurrentUser();
    }

    /**
     * Caches the user of the focused row, or 0 when no row has focus. Later loads and saves use
     * this cached id, not the grid selection.
     */
    protected void cacheCurrentUser() {
        Pair<Long, Integer> userRowInfo = getNowFocusUser();
        getOrCacheLastFocusUser(userRowInfo.p1);
    }

    /**
     * Returns the pair (user id, focus row), or (0, -1) when the grid has no focus row.
     */
    protected Pair<Long, Integer> getNowFocusUser() {
        EntryGrid entryGrid = this.getControl(userentry);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            return new Pair<>(0L, -1);
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(userentry, focusRow);
        return new Pair<>(getUserIdOnEntryRow(entryRowEntity), focusRow);
    }


    /**
     * Reads the id of the eusers reference, and returns 0 for a null row.
     */
    protected Long getUserIdOnEntryRow(DynamicObject entryRowEntity) {
        if (entryRowEntity == null) {
            return 0L;
        }
        return entryRowEntity.getLong("eusers.id");
    }

    /**
     * Loads stored records for the cached user and condition into the member entry. The entry must
     * already be empty, as checkAndInitMembEntry makes it. Even when there is nothing to load, the
     * load time is stamped, so the later ModifiedCheck compares stored changes against this
     * moment.
     */
    private void initPermRecorEntry() {
        UserInfoOnPage userInfo = getLastUserInfo();
        DimMembPermRecord permRecord = getPermRecord(userInfo);

        if (permRecord == null || permRecord.getAllDetailRecords().isEmpty()) {
            getOrCachePermInitTime(TimeServiceHelper.now());
            return;
        }
        // Subclass hook that can drop records before they are shown. The base version keeps all of
        // them.
        filterMembPermRecord(permRecord, userInfo);
        Map<Integer, DimMembPermDetailRecord[]> permDetailRecords = permRecord.getAllDetailRecords();

        List<String> dimNums = getCurrentDimNums();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        IDataModel dataModel = this.getModel();

        List<DimMembPermType> permTypeList = getPermTypeList();

        /* 按照seq排序 */
        List<DimMembPermDetailRecord[]> permRecords = permDetailRecords.values().stream()
                .sorted(Comparator.comparing(record -> record[0].getSeq())).collect(Collectors.toList());

        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(membentryentity);

        int index = 0;

        // Records are sorted by the seq of their first detail, and each detail array holds one
        // entry per dimension position. index follows the newly added row; because the entry
        // starts empty it equals that row's position, so removing at index drops exactly the row
        // whose member or property no longer resolves, and index is not advanced.
        for (DimMembPermDetailRecord[] detailRecord : permRecords) {
            DynamicObject row = entryEntity.addNew();
            boolean error = false;
            int memberSeq = 0;
            boolean hasMember = false;
            for (DimMembPermDetailRecord membRecord : detailRecord) {
                if (fillMember2Row(row, memberPropCache, modelCacheHelper, membRecord.getMemberId(),
                        dimNums.get(memberSeq), membRecord.getViewId(), membRecord.isMember(), memberSeq)) {
                    error = true;
                    break;
                }

                // hasMember becomes true when any position holds a real member rather than a
                // property value. The subclass receives it in onFillBackMemberRow.
                hasMember = hasMember || membRecord.isMember();
                memberSeq++;
            }

            if (error) {
                //成员不存在，跳过
                entryEntity.remove(index);
                continue;
            } else {
                onFillBackMemberRow(row, hasMember, true);
            }

            // Permission bits come from the first detail of the record. Each type from
            // getPermTypeList sets its check box from hasPerm on that byte; the base list is
            // empty, so boxes are only set when a subclass supplies types.
            byte permVal = detailRecord[0].getPermVal();
            //权限转移
            for (DimMembPermType permType : permTypeList) {
                if (permType.hasPerm(permVal)) {
                    row.set(permType.getBoxKey(), true);
                } else {
                    row.set(permType.getBoxKey(), false);
                }
            }

            index++;
        }

        // The rows were added straight onto the collection, so the model cache and the client grid
        // are refreshed explicitly.
        getModel().updateEntryCache(entryEntity);
        this.getView().updateView(membentryentity);

        getOrCachePermInitTime(TimeServiceHelper.now());

    }

    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
    }

    /**
     * The changed flag is the presence of the recordChanged page cache key; its value is not read.
     */
    protected void markRecordChanged(boolean changed) {
        if (changed) {
            getPageCache().put("recordChanged", "true");
        } else {
            getPageCache().remove("recordChanged");
        }
    }

    protected boolean hasRecordChanged() {
        return getPageCache().get("recordChanged") != null;
    }

    /**
     * Finds the user-entry row whose user id equals the cached focus id. It returns null when that
     * user was removed from the entry, and otherwise carries the row index that rollbackCondition
     * uses to reselect the row.
     */
    private UserInfoOnPage getLastUserInfo() {
        Long lastFocusUser = getLastUserId();
        UserInfoOnPage userInfo = null;
        if (lastFocusUser != null) {
            DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
            int index = 0;
            for (DynamicObject row : entryRows) {
                DynamicObject user = row.getDynamicObject("eusers");
                if (user != null && lastFocusUser.equals(user.getLong("id"))) {
                    String userType = row.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    userInfo = new UserInfoOnPage(user.getLong("id"), user.getString("number"),
                            user.getString("name"), isUserGroup, index);
                    break;
                }
                index++;
            }
        }
        return userInfo;
    }

    /**
     * Uses the cached last model, dimensions and business range, not the current field values, so
     * the record matches what the entry was loaded for. Manage forms read the MANAGER permission
     * group and other forms read DATA.
     */
    protected DimMembPermRecord getPermRecord(UserInfo userInfo) {
        Long modelId = getLastModelId();
        List<String> dimNums = getLastDimNums();

        if (!checkDimExist(modelId, dimNums)) {
            return null;
        }

        Long bizCtrlRangeId = getLastBCRId();
        boolean isManagerForm = isManageForm();
        DimMembPermRecord permRecord = MembPermRecordUtil.getMainPermRecord(modelId, bizCtrlRangeId,
                dimNums, userInfo.getId(),
                isManagerForm ? PermGroupEnum.MANAGER : PermGroupEnum.DATA);

        return permRecord;
    }

    /**
     * An empty list or any dimension unknown to the model's cache shows a tip and returns false.
     * The check stops at the first unknown dimension.
     */
    private boolean checkDimExist(Long modelId, Collection<String> dimNums) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (isEmpty(dimNums)) {
            this.getView().showTipNotification(ResManager.loadKDString("维度不存在。",
                    "DimMembPermBasePlugin_43", "epm-eb-formplugin", new Object[0]  ));
            return false;
        }
        for (String dimNum : dimNums) {
            if (modelCacheHelper.getDimension(dimNum) == null) {

                this.getView().showTipNotification(ResManager.loadKDString("维度“%s”不存在。",
                        "DimMembPermBasePlugin_42", "epm-eb-formplugin", new Object[]{dimNum}  )
                        );
                return false;
            }
        }

        return true;
    }

    protected List<String> getCurrentDimNums() {
        return getDimNums(getCurrentDimNum());
    }

    protected List<String> getLastDimNums() {
        return getDimNums(getLastDimNum());
    }

    /**
     * Splits on commas and keeps the order. A null or empty string gives an empty list, and "A,B"
     * gives [A, B].
     */
    protected List<String> getDimNums(String dimNumStr) {
        List<String> dimNums = new ArrayList<>(16);
        if (notEmpty(dimNumStr)) {
            for (String dimNum : dimNumStr.split(",")) {
                dimNums.add(dimNum);
            }
        }
        return dimNums;
    }

    /**
     * Returns the raw combo value, which may be null when no combination is selected.
     */
    protected String getCurrentDimNum() {
        return (String) this.getValue(dimListKey, null);
    }

    public boolean currentModelIsBGMD() {
        Long currentModelId = getCurrentModelId();
        return !currentModelId.equals(0L)
                && ModelServiceHelper.isBGMDModel(currentModelId);
    }

    /**
     * Business range handling applies only to non-manage forms on BGMD models or on new EB forms.
     */
    protected boolean needCheckBCR() {

        return !isManageForm()
                && (currentModelIsBGMD() || isNewEbForm());
    }

    /**
     * Rebuilds the combo items from getDimListToShow. With setDefault and at least one dimension
     * it selects the first one and runs the full DIMENSION handling, which sets the columns and
     * reloads the entry; otherwise it clears the selection. The number-to-name map is cached for
     * the save log.
     */
    protected Set<String> updateDimList(boolean setDefault) {

        List<BasedataPojo> dimListToShow = getDimListToShow();
        Set<String> dimNums = new HashSet<>(16);

        ComboEdit comboEdit = this.getControl(dimListKey);
        List<ComboItem> items = new ArrayList<>(dimListToShow.size());
        Map<String, String> dimInfoMap = new HashMap<>(16);
        for (BasedataPojo dimensionInfo : dimListToShow) {
            items.add(new ComboItem(
                    new LocaleString(dimensionInfo.getName()),
                    dimensionInfo.getNumber()
            ));
            dimNums.add(dimensionInfo.getNumber());
            dimInfoMap.put(dimensionInfo.getNumber(), dimensionInfo.getName());

        }
        comboEdit.setComboItems(items);
        if (setDefault && dimListToShow.size() > 0) {
            selectDim(dimListToShow.get(0).getNumber());
            handleConditionChanged(PermConditionType.DIMENSION);
        } else {
            selectDim(null);
        }

        // Stores the number-to-name map under dimInfoMap. addSaveOpLog reads it through
        // getDimInfoMap to name the saved dimension or combination.
        getOrCacheObj(dimInfoMap, null, "dimInfoMap", true, HashMap.class, false);

        return dimNums;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getDimInfoMap() {
        return (Map<String, String>) getOrCacheObjWithDef(null, null, "dimInfoMap", true, HashMap.class, false);
    }

    /**
     * Writes the combo without triggering propertyChanged and caches the value as the last
     * dimension, storing null as "".
     */
    protected void selectDim(String dimNum) {
        setNoNeedResponseChange(true);
        this.getModel().setValue(dimListKey, dimNum);
        setNoNeedResponseChange(false);

        getOrCacheLastDimNum((dimNum == null) ? "" : dimNum);
    }

    /**
     * Clears both entries, caches the new model, and resets the cached user and business range to
     * 0. update4NewEb runs before updateDimList because the dimension list and column handling
     * read isNewEbForm.
     */
    protected void dealModelChange() {
        cleanUserEntry();
        cleanMembEntry();
        getOrCacheLastModel(getModelId());
        getOrCacheLastFocusUser(0L);
        getOrCacheLastBCRId(0L);
        update4NewEb();

        updateDimList(true);

        // Remembers the model and business range now cached, which is the range just reset to 0,
        // as the user's selection.
        UserSelectUtil.saveUserSelectWhenBizModelChange(getView(), getLastModelId(), getLastBCRId());
    }

    protected void update4NewEb() {

        Long modelId = getModelId();
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        markNewEbForm(newEbModel);
    }

    /**
     * These getters read the cached last condition, falling back to 0L or "" when nothing is
     * cached.
     */
    protected Long getLastUserId() {
        return getOrCacheLastFocusUser(null);
    }

    protected Long getLastModelId() {
        return getOrCacheLastModel(null);
    }

    protected String getLastDimNum() {
        return getOrCacheLastDimNum(null);
    }

    protected Long getLastBCRId() {
        return getOrCacheLastBCRId(null);
    }

    /**
     * Passing null reads and passing a value writes, so a reset has to pass 0L or "" rather than
     * null.
     */
    protected Long getOrCacheLastBCRId(Long bizCtrlRangeId) {
        return getOrSetLastCondition(lastBCRCache, bizCtrlRangeId, 0L);
    }

    protected Long getOrCacheLastFocusUser(Long userId) {
        return getOrSetLastCondition(lastUserCache, userId, 0L);
    }

    protected Long getOrCacheLastModel(Long modelId) {
        return getOrSetLastCondition(lastModelCache, modelId, 0L);
    }

    protected String getOrCacheLastDimNum(String dimNumber) {
        return getOrSetLastCondition(lastDimCache, dimNumber, "");
    }

    protected void cleanUserEntry() {
        this.getModel().deleteEntryData(userentry);
    }

    protected void cleanMembEntry() {
        this.getModel().deleteEntryData(membentryentity);
    }

    /**
     * The entry is always cleared, but it is reloaded only when the full condition is selected.
     * The changed flag is reset in both cases, so edits not saved before this point are discarded.
     */
    protected void checkAndInitMembEntry() {
        cleanMembEntry();
        if (selectedAllCondition()) {
            initPermRecorEntry();
        }
        markRecordChanged(false);
    }

    /**
     * Manage forms and EB-built models list every dimension, while other forms list only the
     * dimensions of the business range from getBizCtrlRangeId. Process and Scenario are never
     * listed, and InternalCompany is left out on new EB forms. A model id of 0 gives an empty
     * list.
     */
    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dimList = new ArrayList<>(16);
        Long modelId = getModelId();
        if (!modelId.equals(0L)) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Long bizCtrlRangeId = getBizCtrlRangeId();
            List<Dimension> dimensionList;
            if (isManageForm() || modelCacheHelper.getModelobj().isModelByEB()) {
                /* 管理端授权表单显示全量维度 */
                dimensionList = modelCacheHelper.getDimensionList();

            } else {/* 授权给用户的表单 */
                dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeId);
            }

            boolean isNewEb = isNewEbForm();

            for (Dimension dim : dimensionList) {
                String dimNum = dim.getNumber();
                if (SysDimensionEnum.Process.getNumber().equals(dimNum)
                        || SysDimensionEnum.Scenario.getNumber().equals(dimNum)
                        || (isNewEb && SysDimensionEnum.InternalCompany.getNumber().equals(dimNum))) {
                    continue;
                }
                BasedataPojo dimensionInfo = new BasedataPojo(dim.getId(), dim.getName(), dimNum);
                dimList.add(dimensionInfo);
            }
        }
        return dimList;
    }

    /**
     * Calls are paired around a setValue: true before the write and false after it, so only the
     * plugin's own writes are ignored.
     */
    protected void setNoNeedResponseChange(boolean noNeed) {
        if (noNeed) {
            dealPropChanged = "false";
        } else {
            dealPropChanged = null;
        }
    }

    protected boolean needResponseChange() {
        return dealPropChanged == null;
    }

    /**
     * Permission types that own check boxes in the member entry. The base list is empty;
     * subclasses override it to drive loading, the MustInputCheck and the box columns.
     */
    protected List<DimMembPermType> getPermTypeList() {
        return new ArrayList<>(16);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "baritem_save":
                // Save from the toolbar passes no callback key, unlike saves started by a
                // condition change.
                handleSaveData(null);
                break;
            case "adduser":
                showUserOrGroupForm("bos_user", "addBaseUser");
                break;
            case "addusergroup":
                showUserOrGroupForm("bos_usergroup", "addBaseUserGroup");
                break;
            case "deluser":
                dealDelUser();
                break;
            case "btn_showpermsearch":
                showMembPermSearchForm();
                break;
            case "btn_permcopy":
                showPermCopy();
                break;
            case "selectmember":
                break;
            case "delmember":
                handDelPermRecord();
                break;
            case "import":
                showImportForm();
                break;
            case "export":
                exportExcel();
                break;
            case "btn_reflesh":
                // Refresh goes through the save prompt. PermConditionType.REFLESH has no case in
                // callConditionHandle, so it only reloads the entry.
                dealConditionChange(PermConditionType.REFLESH);
                break;
            case "btn_batsetmemb":
                dealAddDimMemb();
                break;
            case "updatetest":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_membpermsearch");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            case "baritem_close":
                handleClose();
                break;
            default:
                break;
        }

    }

    private void handleClose() {
        // Asks before closing only when edits are pending and the cached user still exists.
        // Otherwise the form closes at once and unsaved edits are lost.
        if (hasRecordChanged() && canSave()) {
            getView().showConfirm(ResManager.loadKDString("权限值已修改，是否继续退出？",
                    "DimMembPermBasePlugin_15", "epm-eb-formplugin", new Object[0]  ),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("close", this));
        } else {
            getView().close();
        }
    }

    private void updateOldPerm() {
    }

    /**
     * Returns the distinct model ids found in t_eb_dataperm; the try-with-resources block closes
     * the DataSet after reading.
     */
    private List<Long> getAllModelIdOnOldPerm() {
        List<Long> modelIds = new LinkedList<>();
        try (DataSet dataSet = DB.queryDataSet("getAllModelIdOnOldPerm", BgBaseConstant.epm,
                "select distinct  fmodel  from t_eb_dataperm")) {

            for (Row row : dataSet) {
                modelIds.add(row.getLong("fmodel"));
            }
        }
        return modelIds;
    }

    /**
     * Checks that a row is selected and then routes the removal through the condition-change path,
     * so pending edits for the current user can be saved first. The row that is actually removed
     * is the focused one, in dealRemoveUserRow.
     */
    private void dealDelUser() {
        EntryGrid userEntity = (EntryGrid) this.getControl(userentry);
        int[] rowIndexs = userEntity.getEntryState().getSelectedRows();
        if (rowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要删除的行。",
                    "EbDataPermPlugin_1", "epm-eb-formplugin", new Object[0]  ));
            return;
        }
        dealConditionChange(PermConditionType.UESRDEL);

    }


    /**
     * Opens the multi-dimension batch F7 for the whole combination. addBatMemberFilter lets a
     * subclass add form parameters, and the result comes back through BatMemberSet_back to
     * fillBackBatMember.
     */
    private void dealAddDimMemb() {
        if (!checkBaseInfoB4AddRow()) {
            return;
        }
        List<String> currentDimNums = getCurrentDimNums();
        Long modelId = getModelId();
        Long bizModelId = getBizCtrlRangeId();
        Map<String, Object> formParams = new HashMap<>(16);

        addBatMemberFilter(formParams, modelId, bizModelId, currentDimNums);

        MemberF7Utils.openMultiDimMemberF7(currentDimNums, getModelId(), getBizCtrlRangeId(), !isManageForm(),
                this.getView(), formParams, new CloseCallBack(this, BatMemberSet_back));
    }

    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums) {

    }

    /**
     * Shared precondition for adding rows: a dimension combination, a cached user id, and a user
     * row that still exists. Each failure shows its own tip.
     */
    private boolean checkBaseInfoB4AddRow() {
        List<String> currentDimNums = getCurrentDimNums();
        if (isEmpty(currentDimNums)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度/维度组合。",
                    "DimMembPermBasePlugin_16", "epm-eb-formplugin", new Object[0]  ));
            return false;
        }

        Long lastUserId = getLastUserId();
        if (isEmpty(lastUserId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户或用户组。",
                    "DimMembPermBasePlugin_17", "epm-eb-formplugin", new Object[0]  ));
            return false;
        }

        UserInfoOnPage lastUserInfo = getLastUserInfo();
        if (lastUserInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin", new Object[0]  ));
            return false;
        }
        return true;
    }

    /**
     * 成员选择的过滤条件，由子类实现，默认不过滤
     */
    protected Map<String, Set<Long>> getMemberFilter(String currentDimNum, int rowIndex) {
        return null;
    }

    /**
     * 复制
     */
    private void showPermCopy() {

        Long modelId = getModelId();
        Long targetUId = getLastUserId();
        if (isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "DimMembPermBasePlugin_18", "epm-eb-formplugin", new Object[0]  ));
            return;
        }
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有体系管理员才能进行权限复制。",
                    "DimMembPermBasePlugin_19", "epm-eb-formplugin", new Object[0]  ));
            return;
        }

        if (isEmpty(targetUId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源用户或用户组。",
                    "DimMembPermBasePlugin_20", "epm-eb-formplugin", new Object[0]  ));
            return;
        }
        UserInfoOnPage lastUserInfo = getLastUserInfo();
        if (lastUserInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin", new Object[0]  ));
            return;
        }

        PermGroupEnum permGroupEnum = isManageForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setFormId("eb_dimensionpermcopy");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadResFormat("维度成员%1权限复制",
                "DimMembPermBasePlugin_21", "epm-eb-formplugin", new Object[]{permGroupEnum.getName()}  ));

        PermCopyFormParam formParam = new PermCopyFormParam();
        formParam.setPermGroup(permGroupEnum);
        formParam.setModelId(modelId);
        formParam.setSourceUserId(targetUId);
        formParam.setEbModel(ModelServiceHelper.isOldEbModel(modelId));

        formShowParameter.setCustomParam("sourceInfo", SerializationUtils.toJsonString(formParam));

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "permCopy"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * 权限查询
     */
    private void showMembPermSearchForm() {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        Map<String, Object> paramMap = new HashMap<>(16);
        String formType = this.getFormType();
        paramMap.put("formType", formType);
        // 主体用户ID，用户类型，模型id，业务模型id
        EntryGrid entryGrid = this.getControl(userentry);
        // When several user rows are selected, each one with a user overwrites userType and
        // userId, so the last selected row wins.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryRows.get(selectRow);
            DynamicObject user = dynamicObject.getDynamicObject("eusers");
            if (user != null) {
                String userType = dynamicObject.getString("etype");
                paramMap.put("userType", userType);
                paramMap.put("userId", user.getLong("id"));
            }
        }
        paramMap.put("model", this.getModelId());
        paramMap.put("bizModel", this.getBizCtrlRangeId());
        Object dimensioncombo = this.getModel().getValue(dimListKey);
        if (dimensioncombo != null) {
            paramMap.put("dimension", String.valueOf(dimensioncombo));
        }
        String caption = ResManager.loadKDString("维度管理权限查询",
                "DimMembPermBasePlugin_3", "epm-eb-formplugin", new Object[0]  ); //维度管理权限查询
        if ("member".equals(formType)) {
            caption = ResManager.loadKDString("成员数据权限查询",
                    "DimMembPermBasePlugin_4", "epm-eb-formplugin", new Object[0]  ); // 成员数据权限查询
        }
        reportShowParameter.setCaption(caption);
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_userpermreport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
    }


    /**
     * Requires a model first. The list form excludes users already added, the current user and the
     * model's managers, and its result reaches showBackUsers through callBackKey.
     */
    private void showUserOrGroupForm(String entityType, String callBackKey) {
        if (!checkModel()) {
            return;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        addUserAndGroupFilter(entityType, listShowParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }


    /**
     * A model id of 0 means none is chosen, and the method shows a tip before returning false.
     */
    protected boolean checkModel() {
        Long modelId = getModelId();
        if (modelId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbDataPermPlugin_3", "epm-eb-formplugin", new Object[0]  ));
            return false;
        }
        return true;
    }

    public Long getCurrentModelId() {
        return this.getModelId();
    }

    /**
     * A null argument reads the value for key, returning the deserialized object or defaultVal
     * when the cache holds nothing. A non-null argument is written and returned, so null can never
     * be stored. For example, getOrCacheLastModel(5L) stores 5, and a later
     * getOrCacheLastModel(null) returns 5.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getOrSetLastCondition(String key, T contition, T defaultVal) {
        if (contition == null) {
            String cacheStr = this.getPageCache().get(key);
            if (!isEmptyStr(cacheStr)) {
                contition = (T) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                contition = defaultVal;
            }
        } else {
            this.getPageCache().put(key, SerializationUtils.serializeToBase64(contition));
        }
        return contition;
    }

    /**
     * The base form has no business control range and returns 0. Subclasses that show the range
     * field override this.
     */
    protected Long getBizCtrlRangeId() {
        return 0L;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        // A null return value means the opened form was cancelled, so no action key is processed.
        if (backData == null) {
            return;
        }
        switch (actionKey) {
            case "addBaseUser":
                showBackUsers("bos_user", backData);
                break;
            case "addBaseUserGroup":
                showBackUsers("bos_usergroup", backData);
                break;
            case "permCopy":
                afterCopyPerm(backData);
                break;
            case "dataImport":
                showDataImportTips(backData);
                break;
            case BatMemberSet_back:
                fillBackBatMember((MultiDimMembResult) backData);
                break;
            default:
                if (notEmpty(actionKey)) {
                    // Single-member F7 results carry the dimension position as the last digit of
                    // the action id.
                    if (actionKey.startsWith("dimMembSelect")) {
                        addDimMember(backData, getMemberSeqByKey(actionKey));
                    }
                }

                break;
        }


    }

    /**
     * Compares the returned text with the localized success message: an equal text shows a success
     * tip, and anything else is shown as a plain tip. The entry is reloaded afterwards in both
     * cases.
     */
    private void showDataImportTips(Object backData) {
        String msg = ResManager.loadKDString("导入成功。",
                "DimMembPermBasePlugin_10", "epm-eb-formplugin", new Object[0]  ); //导入成功。
        if (StringUtils.equals(msg, String.valueOf(backData))) {
            this.getView().showSuccessNotification(msg);
        } else {
            this.getView().showTipNotification(String.valueOf(backData));
        }
        dealConditionChange(PermConditionType.REFLESH);
    }

    /**
     * Writes the picked member into position memberSeq of the focused row. When that completes the
     * row, the resulting ids are compared with every other complete row; a match that
     * checkRowRepByOtherInfo also confirms stops the change and names that row by its 1-based
     * number. Only the first returned row is used.
     */
    private void addDimMember(Object backData, int memberSeq) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        IDataModel dataModel = this.getModel();
        int backRowCount = selectedRows.size();
        if (backRowCount == 0) {
            return;
        }

        ListSelectedRow selRow = selectedRows.get(0);
        boolean selAllOnRow = true;

        List<String> currentDimNums = getCurrentDimNums();
        List<Long> currentRowMemberIds = new ArrayList<>(currentDimNums.size());
        /* 获得当前行信息 */
        int currentRowIndex = dataModel.getEntryCurrentRowIndex(membentryentity);

        int dimSize = currentDimNums.size();

        /* 检查当前行重复记录 */
        DynamicObjectCollection existRows = dataModel.getEntryEntity(membentryentity);
        DynamicObject currentRowObj = existRows.get(currentRowIndex);

        // Builds the ids the row would have after the pick. An empty position is stored as 0 and
        // marks the row incomplete, which skips the duplicate check.
        for (int i = 0; i < dimSize; i++) {
            Long membId = memberSeq == i ? (Long) selRow.getPrimaryKeyValue() : currentRowObj.getLong("memberid" + i);
            if (notEmpty(membId)) {
                currentRowMemberIds.add(membId);
            } else {
                currentRowMemberIds.add(0L);
                selAllOnRow = false;
            }
        }

        if (selAllOnRow) {
            int rowIndex = -1;
            for (DynamicObject rowObj : existRows) {
                // rowIndex starts at -1 and is incremented before the comparison, so it equals the
                // loop position and the focused row is skipped.
                if (++rowIndex == currentRowIndex) {
                    continue;
                }
                boolean equal = true;
                for (int i = 0; i < dimSize; i++) {
                    Long rowMembId = rowObj.getLong("memberid" + i);
                    Long cMembId = currentRowMemberIds.get(i);
                    if (isEmpty(rowMembId) || !rowMembId.equals(cMembId)) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    if (checkRowRepByOtherInfo(selRow, rowObj)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("与第%1的配置重复",
                                "DimMembPermBasePlugin_26", "epm-eb-formplugin", new Object[]{rowIndex + 1}  )
                                );
                        return;
                    }
                }
            }
            // Only a row that will be complete has its previous key recorded as deleted, and this
            // happens before any cell is rewritten. A row with an empty member was never stored,
            // and cacheDeledRowInfo ignores it anyway.
            cacheDeledRowInfo(new int[]{currentRowIndex});
        }

        // The type entry in the returned data map tells a member apart from a property value. Only
        // members keep a view id; property values get a null view.
        boolean isMember = RangeF7PropertyCataEnum.Member.getIndex().equals(selRow.getDataMap().get("type"));

        dataModel.setValue("membernum" + memberSeq, selRow.getDataMap().get("shownumber"),
                currentRowIndex);
        dataModel.setValue("memberid" + memberSeq, selRow.getPrimaryKeyValue(),
                currentRowIndex);
        dataModel.setValue("membername" + memberSeq, selRow.getName(),
                currentRowIndex);
        dataModel.setValue("ismember" + memberSeq, isMember,
                currentRowIndex);

        Long viewId = isMember ? (Long) selRow.getDataMap().get("viewid") : null;
        dataModel.setValue("viewid" + memberSeq, viewId,
                currentRowIndex);
        dataModel.setValue("viewname" + memberSeq, getViewNameById(viewId),
                currentRowIndex);

        afterAddMember(currentRowObj, currentRowIndex, dimSize);
        markRecordChanged(true);
    }


    /**
     * Base rule: identical member ids are enough for a duplicate. Subclasses can return false when
     * other row data differs.
     */
    protected boolean checkRowRepByOtherInfo(ListSelectedRow selRow, DynamicObject targetRowObj) {
        return true;
    }

    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {

    }

    /**
     * 检查行中是否存在有效的成员（非属性值）
     *
     * @param rowObj  存放数据的行
     * @param dimSize 作用的维度组合范围
     */
    protected boolean checkRowHasRealMember(DynamicObject rowObj, int dimSize) {
        boolean hasRealMember = false;
        List<String> currentDimNums = getCurrentDimNums();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // Stops at the shorter of dimSize and the combination length. A position counts only when
        // it is flagged as a member and the member still resolves in the model cache for its view.
        for (int i = 0; i < dimSize && i < currentDimNums.size(); i++) {
            if (rowObj.getBoolean("ismember" + i)) {
                String dimNum = currentDimNums.get(i);
                Long viewId = rowObj.getLong("viewid" + i);
                Long memberId = rowObj.getLong("memberid" + i);
                Member member = modelCacheHelper.getMember(dimNum, viewId, memberId);
                if (member != null) {
                    hasRealMember = true;
                    break;
                }
            }
        }
        return hasRealMember;
    }

    /**
     * Appends the picked users or groups after the existing rows. A single row with no etype is
     * treated as a placeholder and removed first; for example, with 2 real rows and 3 picks, rows
     * 2 to 4 are filled.
     */
    private void showBackUsers(String userType, Object backData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(selectedRows.size());
        List<String> userNumbers = new ArrayList<>(selectedRows.size());

        selectedRows.forEach( row -> {
            selectIds.add(row.getPrimaryKeyValue());
            userNumbers.add(row.getNumber());
        });

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection userRows = dataModel.getEntryEntity(userentry);
        int counts = userRows.size();

        if (counts == 1 && userRows.get(0).getString("etype") == null) {
            dataModel.deleteEntryData(userentry);
            counts = 0;
        }
        dataModel.batchCreateNewEntryRow(userentry, selectIds.size());
        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("etype", userType, i);
            this.getModel().setValue("eusers", selectIds.get(i - counts), i);
            this.getModel().setValue("eusersnum", userNumbers.get(i - counts), i);
        }

        /* 添加用户或用户组，则默认选中第一行 */
        if (counts <= 0 && selectIds.size() > 0) {
            // Only when the entry was empty before is the first row selected and the user change
            // run, so the member entry loads for that user. Otherwise the current focus stays.
            EntryGrid userEntry = this.getControl(userentry);
            userEntry.selectRows(0, true);
            dealConditionChange(PermConditionType.USERCHAHNGE);
        }

    }

    private void afterCopyPerm(Object backData) {
        if (notEmpty(backData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("权限复制成功",
                    "EbDataPermPlugin_30", "epm-eb-formplugin", new Object[0]  ));
        }
    }


    /**
     * The base form is the manage form. The export, import and search code branches on "manage"
     * and "member".
     */
    public String getFormType() {
        return "manage";
    }

    /**
     * Selects the MANAGER permission group, the full dimension list and the manage-only F7
     * options; non-manage subclasses override it.
     */
    protected boolean isManageForm() {
        return true;
    }

    /**
     * Takes the condition from the cache, runs the checks, and saves and finishes only when no
     * check cancelled. The args are returned so confirm handlers can see whether the save was
     * cancelled.
     */
    public PermSaveArgs handleSaveData(String callBackKey) {
        PermSaveArgs permSaveArgs = new PermSaveArgs();
        permSaveArgs.setCallBackKey(callBackKey);

        selectBaseCondition(permSaveArgs);
        checkBeforeSave(permSaveArgs);//检查
        if (!permSaveArgs.isCancel()) {
            savePerm(permSaveArgs);
            afterSave(permSaveArgs);
        }

        return permSaveArgs;
    }

    /**
     * Runs the checkers in list order and stops at the first failure. One error message is shown
     * as a tip and several open an error list. With no errors, the first confirm message is shown
     * as a Yes/No dialog under the checker's callback key, and a callback action key goes to
     * dealCallBackAfterCheck.
     */
    protected void checkBeforeSave(PermSaveArgs args) {

        List<IMembPermSaveCheck> checktorList = getChecktorList();
        for (IMembPermSaveCheck checktor : checktorList) {
            boolean b = checktor.check(args, getView(), getModel());
            if (!b) {

                args.setCancel(true);
                if (args.getCheckErrorMsg().size() == 1) {
                    getView().showTipNotification((String) args.getCheckErrorMsg().get(0));
                } else if (args.getCheckErrorMsg().size() > 1) {
                    CommonServiceHelper.showErrorInfoForm(this.getView(), args.getCheckErrorMsg(), null);
                } else if (args.getConfirmMsg().size() > 0) {
                    ShowConfirmInfo showConfirmInfo = (ShowConfirmInfo) args.getConfirmMsg().get(0);
                    getView().showConfirm(showConfirmInfo.getMessage(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(showConfirmInfo.getCallBackKey(), this));
                }
                if (args.getCallBackActionKey() != null) {
                    dealCallBackAfterCheck(args.getCallBackActionKey());
                }
                return;
            }
        }

    }

    protected void dealCallBackAfterCheck(String actionKey) {

    }

    // 从条件中取，
    protected void selectBaseCondition(PermSaveArgs args) {

        Long bizCtrlRangeId = getLastBCRId();
        Long modelId = getLastModelId();
        Long targetPersonId = getLastUserId();

        args.setModelId(modelId);
        args.setDimNums(getLastDimNums());
        args.setDimValStr(getLastDimNum());
        args.setTargetUserId(targetPersonId);
        args.setBizCtrlRangeId(bizCtrlRangeId);
        args.setCurrentUserId(UserUtils.getUserId());
        args.setManagerForm(isManageForm());

    }

    /**
     * Checks run in this order: base condition, no-manager, pending-change flag, modification
     * since the load time, required permission types, then row contents. Values such as the
     * changed flag and the load time are read when the list is built.
     */
    protected List<IMembPermSaveCheck> getChecktorList() {
        List<IMembPermSaveCheck> checkList = new ArrayList<>();
        checkList.add(new BaseConditionCheck());
        checkList.add(new NoManagerCheck());
        checkList.add(new DataChangedCheck(hasRecordChanged()));
        checkList.add(new ModifiedCheck(getOrCachePermInitTime(null)));
        checkList.add(new MustInputCheck(getPermTypeList()));
        checkList.add(new RowContainsCheck());
        return checkList;
    }

    /**
     * Stored as an epoch-millisecond string. With nothing cached, a null argument returns the
     * current time without caching it.
     */
    private Date getOrCachePermInitTime(Date initTime) {

        if (initTime == null) {
            String cacheStr = this.getPageCache().get("permInitTime");
            if (isEmptyStr(cacheStr)) {
                initTime = TimeServiceHelper.now();
            } else {
                initTime = new Date(Long.parseLong(cacheStr));
            }
        } else {
            this.getPageCache().put("permInitTime", String.valueOf(initTime.getTime()));
        }

        return initTime;
    }

    /**
     * Returns without saving when the cached user row is gone. fillOldRecord lets a subclass merge
     * existing values into the record before MembPermRecordUtil writes it for that user or group.
     */
    private void savePerm(PermSaveArgs args) {
        UserInfoOnPage currentUserInfo = getLastUserInfo();
        if (currentUserInfo == null) {
            return;
        }
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        /* 填充旧权限值 */
        fillOldRecord(args, toSavePermRecrod, currentUserInfo);

        /* 更新条件隐藏未处理的记录 */
        Set<Long> refMainRecordIds = args.getRefMainRecordIds();

        MembPermRecordUtil.savePermRecord(refMainRecordIds, currentUserInfo.getId(),
                currentUserInfo.isUserGroup(), toSavePermRecrod);
    }

    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {

    }

    /**
     * The success tip and the operation log appear only when the save produced no check errors.
     * The changed flag, the load time and the deleted-row set are reset either way, so the next
     * save compares against this save.
     */
    protected void afterSave(PermSaveArgs args) {

        if (args.getCheckErrorMsg().isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "EbDataPermPlugin_9", "epm-eb-formplugin", new Object[0]  ));
            addSaveOpLog(args);
        }
        markRecordChanged(false);

        /* 重置权限初始化，修改时间，用于比对权限是否被修改过 */
        getOrCachePermInitTime(TimeServiceHelper.now());
        //清除删除的行缓存
        getOrCacheDelRows(new HashSet<>(16));
    }

    /**
     * When the target id resolves to no user or group, a placeholder UserInfo is built with the id
     * as number and name. Non-manage saves on models that are neither EB nor new EB also log the
     * business model number. Any exception is only logged, so logging never fails a save that has
     * already happened.
     */
    protected void addSaveOpLog(PermSaveArgs args) {
        try {
            UserInfo userInfo = UserUtils.getUserOrGroupInfo(args.getTargetUserId());
            // 设置一个默认的UserInfo
            if(userInfo ==null) {
                userInfo = new UserInfo(args.getTargetUserId(), args.getTargetUserId().toString(), args.getTargetUserId().toString(),false);
            }
            String userName = userInfo.getNumber();
            String userType = !userInfo.isUserGroup() ? ResManager.loadKDString("用户",
                    "DimMembPermBasePlugin_35", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("用户组",
                    "DimMembPermBasePlugin_36", "epm-eb-formplugin", new Object[0]);
            Model model = ModelCacheContext.getOrCreate(args.getModelId()).getModelobj();
            String modelNum = model.getNumber();
            boolean isManager = isManageForm();
            String  permType = !isManager ? ResManager.loadKDString("成员数据权限",
                    "DimMembPermBasePlugin_33", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("维度管理权限",
                    "DimMembPermBasePlugin_34", "epm-eb-formplugin", new Object[0]);
            String dimName = getDimInfoMap().get(args.getDimValStr());
            String dimType = args.getDimNums().size() > 1 ? ResManager.loadKDString("维度组合",
                    "DimMembPermBasePlugin_39", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("维度",
                    "DimMembPermBasePlugin_37", "epm-eb-formplugin", new Object[0]);
            if(!isManager && !model.isModelByEB() && !model.isModelByNewEB()) {
                String bizModelNumber = (String) CommonServiceHelper.getValueFromDB("eb_businessmodel",
                            "number", "id", new Object[]{args.getBizCtrlRangeId()});
                writeLog(null, "save",
                        // 保存
                        new MultiLangEnumBridge("保存", "DimMembPermBasePlugin_31", "epm-eb-formplugin"),
                        // 对%1$s“%2$s”进行体系“%3$s”、业务模型“%4$s”、%5$s“%6$s”的%7$s编辑操作
                        new MultiLangEnumBridge("对%1$s“%2$s”进行体系“%3$s”、业务模型“%4$s”、%5$s“%6$s”的%7$s编辑操作",
                                "DimMembPermBasePlugin_32", "epm-eb-formplugin"),
                        new String[]{userType, userName, modelNum, bizModelNumber, dimType, dimName, permType});
            }else {
                writeLog(null, "save",
                        // 保存
                        new MultiLangEnumBridge("保存",  "DimMembPermBasePlugin_31", "epm-eb-formplugin"),
                        // 对%1$s“%2$s”进行体系“%3$s”、%4$s“%5$s”的%6$s编辑操作
                        new MultiLangEnumBridge("对%1$s“%2$s”进行体系“%3$s”、%4$s“%5$s”的%6$s编辑操作",
                                "DimMembPermBasePlugin_38", "epm-eb-formplugin"),
                        new String[]{userType, userName, modelNum,  dimType, dimName, permType});
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackKey = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        boolean yes = messageBoxClosedEvent.getResult() == MessageBoxResult.Yes;
        // Prefixed callback ids carry a condition key after the underscore, which
        // PermConditionType.getConditionType turns back into the condition to apply.
        if (callBackKey.startsWith("saveForConditionChanged_")) {
            dealConditionChangeCallBack(callBackKey, result);
        } else if ("DelPermRecord".equals(callBackKey) && yes) {
            delPermRecordRow();
        } else if (callBackKey.startsWith("overwriteToSave_")) {
            handleOverWriteToSave(yes, callBackKey);
        } else if ("close".equals(callBackKey) && yes) {
            getView().close();
        } else if ("showImportForm".equals(callBackKey)) {
            // Answering the prompt before import either saves or reloads the entry; neither branch
            // opens the import form.
            if (yes) {
                handleSaveData(null);
            } else {
                handleConditionChanged(PermConditionType.REFLESH);
            }
        }

    }

    /**
     * On Yes, the load time is moved to now so the modification check passes, and the data is
     * saved. If that save is cancelled, the earlier time is restored and the condition is not
     * applied. On No, or after a successful save, the condition named in the key is applied; an
     * unknown key does nothing.
     */
    private void handleOverWriteToSave(boolean isContinue, String callBackKey) {
        callBackKey = callBackKey.replace("overwriteToSave_", "");
        if (isContinue) {
            Date permInitTime = getOrCachePermInitTime(null);
            getOrCachePermInitTime(TimeServiceHelper.now());
            PermSaveArgs saveArgs = handleSaveData(null);
            if (saveArgs.isCancel()) {
                /* 如果没保存成功，仍然保留原来的 */
                getOrCachePermInitTime(permInitTime);
                return;
            }
        }
        PermConditionType conditionType = PermConditionType.getConditionType(callBackKey);
        if (conditionType != null) {
            handleConditionChanged(conditionType);
        }
    }

    /**
     * Yes saves first, and a save that throws is treated as cancelled with an error tip. A
     * cancelled save rolls the field back to its cached value. Otherwise the new condition is
     * applied, which reloads the entry and drops the edits when the answer was No.
     */
    private void dealConditionChangeCallBack(String callBackKey, MessageBoxResult result) {
        String conditionKey = callBackKey.replace("saveForConditionChanged_", "");
        PermConditionType conditionType = PermConditionType.getConditionType(conditionKey);
        if (conditionType != null) {
            PermSaveArgs permSaveArgs = null;
            if (result == MessageBoxResult.Yes) {
                try {
                    permSaveArgs = handleSaveData(conditionKey);
                } catch (Exception e) {
                    log.error(e);
                    permSaveArgs = new PermSaveArgs();
                    permSaveArgs.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadResFormat("保存失败，%1。",
                            "DimMembPermBasePlugin_27", "epm-eb-formplugin", new Object[]{e.getMessage()}  ));
                }
            }
            if (permSaveArgs != null && permSaveArgs.isCancel()) {
                rollbackCondition(conditionType);
            } else {
                handleConditionChanged(conditionType);
            }
        }
    }

    /**
     * Restores the changed field from the cached condition without triggering propertyChanged. For
     * a user change it reselects the cached user's row when that row still exists; other condition
     * types are left as they are.
     */
    protected void rollbackCondition(PermConditionType conditionType) {
        setNoNeedResponseChange(true);
        switch (conditionType) {
            case MODEL:
                Long lastModelId = getLastModelId();
                this.getModel().setValue(modelKey, lastModelId);
                break;
            case USERCHAHNGE:
                UserInfoOnPage lastUserInfo = getLastUserInfo();
                if (lastUserInfo != null) {
                    EntryGrid entryGrid = this.getControl(userentry);
                    entryGrid.selectRows(lastUserInfo.getRowIndex());
                }
                break;
            case DIMENSION:
                this.getModel().setValue(dimListKey, getLastDimNum());
                break;
            default:
                break;
        }
        setNoNeedResponseChange(false);
    }

    /**
     * Asks to save only when edits are pending and the cached user still has a row. The condition
     * type is appended to the callback id so dealConditionChangeCallBack can resume the same
     * change after the answer.
     */
    protected void dealConditionChange(PermConditionType conditionType) {

        boolean peamChanged = hasRecordChanged();
        if (peamChanged && canSave()) {
            getView().showConfirm(ResManager.loadKDString("权限值已修改，是否保存？",
                    "DimMembPermBasePlugin_22", "epm-eb-formplugin", new Object[0]  ),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("saveForConditionChanged_" + conditionType, this));
        } else {
            handleConditionChanged(conditionType);
        }
    }

    protected boolean canSave() {
        UserInfoOnPage lastUserInfo = getLastUserInfo();
        return lastUserInfo != null;
    }

    /**
     * Updates the cached condition first, because checkAndInitMembEntry loads records for the
     * cached values.
     */
    protected void handleConditionChanged(PermConditionType conditionType) {
        callConditionHandle(conditionType);

        checkAndInitMembEntry();

    }

    /**
     * Types without a case here, such as a refresh, change nothing before the reload in
     * handleConditionChanged.
     */
    protected void callConditionHandle(PermConditionType conditionType) {
        switch (conditionType) {
            case MODEL:
                dealModelChange();
                break;
            case USERCHAHNGE:
                dealUserChange();
                break;
            case UESRDEL:
                dealRemoveUserRow();
                break;
            case DIMENSION:
                dealDimensionChange();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the focused user row and moves the selection to the row above when there is one. It
     * then caches whatever the grid reports as focused, which is the user that is loaded next.
     */
    private void dealRemoveUserRow() {
        EntryGrid entryGrid = this.getControl(userentry);

        int selectRow = entryGrid.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow(userentry, selectRow);
        if (selectRow > 0) {
            entryGrid.selectRows(selectRow - 1);
        }
        cacheCurrentUser();

    }


    /**
     * Caches the combination, titles each position's number and name columns with the dimension
     * name, and shows or hides the columns. If a dimension is missing, the combo is cleared
     * without a response, the cache is set to "", and every member column is hidden.
     */
    protected void dealDimensionChange() {
        String currentDimNum = getCurrentDimNum();
        if (currentDimNum == null) {
            currentDimNum = "";
        }
        getOrCacheLastDimNum(currentDimNum);

        List<String> toHideCols = new ArrayList<>(16);
        List<String> toShowCols = new ArrayList<>(16);

        String[] dimNums = isEmpty(currentDimNum) ? new String[0] : currentDimNum.split(",");

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        EntryGrid entryGrid = this.getControl(membentryentity);
        for (int i = 0; i < dimNums.length; i++) {
            Dimension dimension = modelCacheHelper.getDimension(dimNums[i]);
            if (dimension != null) {
                entryGrid.setColumnProperty("membernum" + i, "header",
                        new LocaleString(ResManager.loadResFormat("%1编码",
                                "DimMembPermBasePlugin_28", "epm-eb-formplugin", new Object[]{dimension.getName()}  ))
                );
                entryGrid.setColumnProperty("membername" + i, "header",
                        new LocaleString(ResManager.loadResFormat("%1名称",
                                "DimMembPermBasePlugin_29", "epm-eb-formplugin", new Object[]{dimension.getName()}  ))
                );

                toShowCols.add("membernum" + i);
                toShowCols.add("membername" + i);

                // The view column is shown on the same rule as the F7 view selector: view-bearing
                // dimensions on BGMD models, or Entity on a new EB form.
                if (SysDimensionEnum.dimHasView(dimension.getNumber())
                        && (currentModelIsBGMD()
                        || (isNewEbForm() && SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())))) {
                    toShowCols.add("viewname" + i);
                } else {
                    toHideCols.add("viewname" + i);
                }

                // Subclass hook for the extra columns of a position. It runs only for dimensions
                // that exist in the model.
                dealDimCol(entryGrid, dimension, i);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("维度“%s”不存在。",
                        "DimMembPermBasePlugin_42", "epm-eb-formplugin", new Object[]{dimNums[i]}  )
                        );
                dimNums = new String[0];

                setNoNeedResponseChange(true);
                this.getModel().setValue(dimListKey, null);
                setNoNeedResponseChange(false);
                getOrCacheLastDimNum("");
                toShowCols.clear();
                break;
            }
        }

        // The grid has six column groups. For a combination of two dimensions, groups 2 to 5 are
        // hidden, and after a missing dimension all six are hidden.
        for (int i = dimNums.length; i < 6; i++) {
            toHideCols.add("membernum" + i);
            toHideCols.add("membername" + i);
            toHideCols.add("viewname" + i);
        }

        if (toHideCols.size() > 0) {
            this.getView().setVisible(false, toHideCols.toArray(new String[1]));
        }
        if (toShowCols.size() > 0) {
            this.getView().setVisible(true, toShowCols.toArray(new String[1]));
        }

    }

    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {

    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Offers to save pending edits before importing. The Yes and No answers are handled in
     * confirmCallBack under the key showImportForm.
     */
    private void showImportForm() {
        boolean peamChanged = hasRecordChanged();
        if (peamChanged && canSave()) {
            getView().showConfirm(ResManager.loadKDString("权限值已修改，是否保存？",
                    "DimMembPermBasePlugin_22", "epm-eb-formplugin", new Object[0]  ),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("showImportForm", this));
        } else {
            doShowImportForm();
        }
    }

    /**
     * Requires a model. The import form receives the model, the form type, the combination with
     * '#' in place of ',', and the selected users as a Base64 list. On the member form it also
     * receives the business model id when one is chosen; results come back through dataImport.
     */
    private void doShowImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimperm_import");
        Map<String, Object> paramMap = new HashMap<>(16);
        Long modelId = this.getModelId();
        if (modelId.longValue() != 0L) {
            paramMap.put("model", this.getModelId());
            String formType = this.getFormType();
            paramMap.put("formType", formType);
            Object dimensioncombo = this.getModel().getValue(dimListKey);
            if (dimensioncombo != null) {
                paramMap.put("dimensions", String.valueOf(dimensioncombo).replace(",", "#"));
            }
            EntryGrid entryGrid = this.getControl(userentry);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
            List<UserInfo> userInfoList = new ArrayList<>(entryRows.size());
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryRows.get(selectRow);
                DynamicObject user = dynamicObject.getDynamicObject("eusers");
                if (user != null) {
                    String userType = dynamicObject.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    UserInfo userInfo = new UserInfo(user.getLong("id"), user.getString("number"),
                            user.getString("name"), isUserGroup);
                    userInfoList.add(userInfo);
                }
            }
            if (!userInfoList.isEmpty()) {
                paramMap.put("userInfoList", SerializationUtils.serializeToBase64(userInfoList));
            }
            String caption = null;
            // This branch checks "manage" and "member", the values getFormType returns, and sets
            // the caption for each.
            if ("manage".equals(formType)) {
                caption = ResManager.loadKDString("维度管理权限导入",
                        "DimMembPermBasePlugin_1", "epm-eb-formplugin", new Object[0]  ); // 维度管理权限导入
            } else if ("member".equals(formType)) {
                DynamicObject bizModel = (DynamicObject) this.getModel().getValue(bizCtrlRange_key);
                if (bizModel != null) {
                    paramMap.put("bizModel", bizModel.getLong("id"));
                }
                caption = ResManager.loadKDString("成员数据权限导入",
                        "DimMembPermBasePlugin_2", "epm-eb-formplugin", new Object[0]  ); //成员数据权限导入
            }
            formShowParameter.setCaption(caption);
            formShowParameter.setCustomParams(paramMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "dataImport"));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "DimMembPermBasePlugin_18", "epm-eb-formplugin", new Object[0]  ));
        }
    }

    /**
     * Refuses to export when any stored record for the current condition changed after the entry
     * was loaded, so the file matches what is stored. It exports the selected rows, or every row
     * when none is selected. Rows with the same member key keep the later row's permissions in the
     * ordered map.
     */
    public void exportExcel() {

        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(membentryentity);

        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。",
                    "DimMembPermBasePlugin_5", "epm-eb-formplugin", new Object[0]  ));
            return;
        }

        Map<String, Map<String, Boolean>> dataMap = new LinkedHashMap<>(entryEntity.size());
        DynamicObject dynamicObject;
        String memberStr;
        Map<String, Boolean> permMap;
        // 获取数据时间校验
        Date permInitTime = getOrCachePermInitTime(null);

        PermGroupEnum permGroupEnum = PermGroupEnum.DATA;
        if ("manage".equals(this.getFormType())) {
            permGroupEnum = PermGroupEnum.MANAGER;
        }
        Map<Long, DimMembPermRecord> brCsPermRecordNoDetail = MembPermRecordUtil.getBRCsPermRecordNoDetail(
                this.getModelId(), this.getBizCtrlRangeId(), getDimNums(getCurrentDimNum()), getUserId(), permGroupEnum
        );
        if (brCsPermRecordNoDetail.size() > 0) {
            for (DimMembPermRecord permRecord : brCsPermRecordNoDetail.values()) {
                if (permRecord.getModifytime().after(permInitTime)) {
                    this.getView().showTipNotification(ResManager.loadKDString("权限已发生更改，请刷新页面",
                            "DimMembPermBasePlugin_47", "epm-eb-formplugin", new Object[0]  ));
                    return;
                }
            }
        }
        // 成员编码&成员attr id:[提交人|可读|可填|授权 等权限值]
        Object dimensioncombo = this.getModel().getValue(dimListKey);
        String dimensionStr = String.valueOf(dimensioncombo).replace(",", "#");
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                memberStr = dimPermImportUtil.getMemberStr(dynamicObject, dimensionStr);
                permMap = dimPermImportUtil.getPermMap(dynamicObject, dimensionStr, getFormType());
                dataMap.put(memberStr, permMap);
            }
        } else {
            for (DynamicObject object : entryEntity) {
                memberStr = dimPermImportUtil.getMemberStr(object, dimensionStr);
                permMap = dimPermImportUtil.getPermMap(object, dimensionStr, getFormType());
                dataMap.put(memberStr, permMap);
            }
        }

        // A null workbook means the template resource was not found, and then nothing is
        // downloaded.
        Workbook sheets = fillPermInfo(dataMap, dimensionStr);
        if (sheets != null) {
            try {
                InputStream inputStream = xssToInputSteam(sheets);
                downloadExportFile(inputStream);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }


    /**
     * Picks the template by form type; manage forms on BGM or BG models use the template with view
     * columns. The template is read from the classpath, and when the resource is absent the method
     * returns null.
     */
    private Workbook fillPermInfo(Map<String, Map<String, Boolean>> dataMap, String dimensionStr) {
        String formType = getFormType();
        String path = "dimperm/memberdata_template.xlsx";
        if ("manage".equals(formType)) {
            path = "dimperm/dimensionmanage_template.xlsx";
        }
        if ((AdjustUtil.isBGMModel(getModelId()) || AdjustUtil.isBGModel(getModelId())) && "manage".equals(formType)) {
            path = "dimperm/dimensionmanage_template_view.xlsx";
        }
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
            if (inputStream != null) {
                Workbook sheets = new XSSFWorkbook(inputStream);
                dimPermImportUtil.transSheetName(sheets, formType, dimensionStr, getModelId());
                CellStyle textCellStyle = POIUtils.get().getTextCellStyle(sheets);
                return doFillPermInfo(sheets, dataMap, dimensionStr, textCellStyle);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return null;
    }

    /**
     * Writes the model into row 0. On the member form it writes the business model into row 1
     * (hiding that row on non-BGMD models) and the dimension numbers and names into row 2.
     * Permission rows start at row 5, one per pair of selected user and member key, so 2 users and
     * 3 keys fill rows 5 to 10; with no user row selected, no data row is written.
     */
    private Workbook doFillPermInfo(Workbook sheets, Map<String, Map<String, Boolean>> dataMap,
                                    String dimensionStr, CellStyle textCellStyle) {
        Sheet sheetAt = sheets.getSheetAt(0);
        org.apache.poi.ss.usermodel.Row modelRow = fileImportUtils.getRow(sheetAt, 0);
        ExcelHelper.setCellValue(fileImportUtils.getCell(modelRow, 1), textCellStyle, (String) this.getValue(modelKey, "shownumber"));
        ExcelHelper.setCellValue(fileImportUtils.getCell(modelRow, 2), textCellStyle, ((OrmLocaleValue) this.getValue(modelKey, "name")).getLocaleValue());
        String formType = getFormType();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(getModelId());
        // 获取维度表头
        List<String> dimensionNumbers;
        List<String> dimensionNames;
        StringBuilder groupDimensionName = new StringBuilder();
        if (dimensionStr.contains("#")) {
            String[] split = dimensionStr.split("#");
            dimensionNumbers = new ArrayList<>(split.length);
            dimensionNames = new ArrayList<>(split.length);
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(getModelId());
            //设置反显时设置维度组合
            permControlDimGroup.forEach(permDimGroup -> {
                // The header uses a configured group name when that group's dimension numbers
                // joined with '#' equal the exported combination. Otherwise the dimension names
                // are joined with '+'.
                String numStr = permDimGroup.getDimGroup().stream()
                        .map(BasedataPojo::getNumber)
                        .collect(Collectors.joining("#"));
                if (numStr.equals(dimensionStr)) {
                    groupDimensionName.append(permDimGroup.getName());
                }
            });
            for (String s : split) {
                dimensionNumbers.add(modelCacheHelper.getDimension(s).getNumber());
                dimensionNames.add(modelCacheHelper.getDimension(s).getName());
            }
        } else {
            // 单一维度
            dimensionNumbers = Collections.singletonList(modelCacheHelper.getDimension(dimensionStr).getNumber());
            dimensionNames = Collections.singletonList(modelCacheHelper.getDimension(dimensionStr).getName());
        }

        if ("member".equals(formType)) {
            org.apache.poi.ss.usermodel.Row bizModelRow = fileImportUtils.getRow(sheetAt, 1);
            org.apache.poi.ss.usermodel.Row dimensionRow = fileImportUtils.getRow(sheetAt, 2);
            if (currentModelIsBGMD()) {
                ExcelHelper.setCellValue(fileImportUtils.getCell(bizModelRow, 1), textCellStyle, (String) this.getValue(bizCtrlRange_key, "number"));
                ExcelHelper.setCellValue(fileImportUtils.getCell(bizModelRow, 2), textCellStyle, ((OrmLocaleValue) this.getValue(bizCtrlRange_key, "name")).getLocaleValue());
            } else {
                bizModelRow.setZeroHeight(true);
            }
            ExcelHelper.setCellValue(fileImportUtils.getCell(dimensionRow, 1), textCellStyle, String.join("#", dimensionNumbers));
            ExcelHelper.setCellValue(fileImportUtils.getCell(dimensionRow, 2), textCellStyle, StringUtils.isEmpty(groupDimensionName) ? String.join("+", dimensionNames) : groupDimensionName.toString());
        }
        EntryGrid entryGrid = this.getControl(userentry);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
        DynamicObject entryRow;
        int index = 5;
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                entryRow = (DynamicObject) entryRows.get(selectRow);
                for (Map.Entry<String, Map<String, Boolean>> mapEntry : dataMap.entrySet()) {
                    org.apache.poi.ss.usermodel.Row row = fileImportUtils.getRow(sheetAt, index);
                    fileImportUtils.getCell(row, 0).setCellValue("");
                    String userType = entryRow.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    String type = isUserGroup ?
                            ResManager.loadKDString("用户组", "DimMembPermBasePlugin_6", "epm-eb-formplugin",new Object[0]):
                            ResManager.loadKDString("用户", "DimMembPermBasePlugin_7", "epm-eb-formplugin",new Object[0]);
                    fileImportUtils.getCell(row, 0).setCellValue(type);
                    ExcelHelper.setCellValue(fileImportUtils.getCell(row, 1), textCellStyle, entryRow.getString("eusers.number"));
                    ExcelHelper.setCellValue(fileImportUtils.getCell(row, 2), textCellStyle, entryRow.getString("eusers.name"));
                    String key = mapEntry.getKey();
                    Map<String, Boolean> value = mapEntry.getValue();
                    // The key holds one part per dimension separated by '_', and each part is
                    // "id!type!viewId". Each dimension i takes columns 3+4i to 6+4i, and for i = 1
                    // that is columns 7 to 10. When a member or property no longer resolves, the
                    // rest of that position, including its column widths, is skipped.
                    String[] membOrPropIds = key.split("_");
                    String membOrPropId;
                    for (int i = 0; i < dimensionNumbers.size(); i++) {
                        ExcelHelper.setCellValue(fileImportUtils.getCell(row, 3 + 4 * i), textCellStyle, dimensionNumbers.get(i));
                        ExcelHelper.setCellValue(fileImportUtils.getCell(row, 4 + 4 * i), textCellStyle, dimensionNames.get(i));
                        membOrPropId = membOrPropIds[i];
                        String[] split = membOrPropId.split("!");
                        String viewNumber = "";
                        String viewName = "";
                        if (RangeF7PropertyCataEnum.Member.getIndex().equals(split[1])) {
                            Long viewId = IDUtils.toLong(split[2]);
                            Member member = modelCacheHelper.getMember(dimensionNumbers.get(i), viewId, IDUtils.toLong(split[0]));
                            if (member == null) {
                                continue;
                            }
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 5 + 4 * i), textCellStyle, member.getNumber());
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 6 + 4 * i), textCellStyle, member.getName());
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumbers.get(i));
                            View view = dimension.getView(viewId);
                            if (view != null) {
                                viewNumber = view.getNumber();
                                viewName = view.getName();
                            }
                        } else {
                            CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[0]));
                            if (propertyValue == null) {
                                continue;
                            }
                            // Property values are written as the property number and the value
                            // number joined by '!'.
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 5 + 4 * i), textCellStyle, propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber());
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 6 + 4 * i), textCellStyle, propertyValue.getName());
                        }
                        if (AdjustUtil.isBGMModel(getModelId()) || AdjustUtil.isBGModel(getModelId())) {
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 7 + 4 * i), textCellStyle, viewNumber);
                            ExcelHelper.setCellValue(fileImportUtils.getCell(row, 8 + 4 * i), textCellStyle, viewName);
                            sheetAt.setColumnWidth(7 + 4 * i, 3500);
                            sheetAt.setColumnWidth(8 + 4 * i, 3500);
                        }
                        sheetAt.setColumnWidth(3 + 4 * i, 3500);
                        sheetAt.setColumnWidth(4 + 4 * i, 3500);
                        sheetAt.setColumnWidth(5 + 4 * i, 6500);
                        sheetAt.setColumnWidth(6 + 4 * i, 6500);
                    }
                    if ("manage".equals(formType)) {
                        if (AdjustUtil.isBGMModel(getModelId()) || AdjustUtil.isBGModel(getModelId())) {
                            // Manage permissions sit in column 9 when the template has view
                            // columns, and in column 7 otherwise.
                            fileImportUtils.getCell(row, 9).setCellValue(dimPermImportUtil.translateToString(value.get("manage")));
                        } else {
                            fileImportUtils.getCell(row, 7).setCellValue(dimPermImportUtil.translateToString(value.get("manage")));
                        }
                    } else if ("member".equals(formType)) {
                        // Member-form permissions follow the dimension columns. For two
                        // dimensions, columns 11 to 14 hold extends, read, write and give.
                        fileImportUtils.getCell(row, 3 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("extends")));
                        fileImportUtils.getCell(row, 4 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("read")));
                        fileImportUtils.getCell(row, 5 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("write")));
                        fileImportUtils.getCell(row, 6 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("give")));
                        sheetAt.setColumnWidth(3 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(4 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(5 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(6 + 4 * dimensionNumbers.size(), 2500);
                    }
                    index++;
                }
            }
        }
        return sheets;
    }

    /**
     * Buffers the whole workbook in memory, so the returned stream does not depend on the workbook
     * any more.
     */
    private InputStream xssToInputSteam(Workbook sheets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Saves the stream to the temporary file cache, registers the file with ImportAndExportUtil,
     * and sends a download action to the client when a URL was returned. The file name and base
     * name depend on the form type.
     */
    private void downloadExportFile(InputStream inputStream) {
        String formType = getFormType();
        String fileName = "";
        String baseName = "";
        if ("manage".equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导出信息.xlsx",
                    "DimMembPermBasePlugin_8", "epm-eb-formplugin", new Object[0]  ); // 维度管理权限导出信息.xlsx
            baseName = "eb_dimmanagerperm";
        } else if ("member".equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导出信息.xlsx",
                    "DimMembPermBasePlugin_9", "epm-eb-formplugin", new Object[0]  ); // 成员数据权限导出信息.xlsx
            baseName = "eb_dimmembdataperm";
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        ImportAndExportUtil.addTempFileCheck(url, baseName, "bgbd", 10000);
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }


    /**
     * Appends one row per combination from the batch F7 and skips combinations already in the
     * entry. The total entry size is capped at 10000 rows. Duplicate keys match
     * selCurrentRowsInfo, built from member ids each followed by a comma plus selRowOtherInfo, for
     * example "11,22,". The view, cache and changed flag are refreshed only when rows were added.
     */
    public void fillBackBatMember(MultiDimMembResult result) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

        List<DimViewInfo> dimViewInfos = result.getDimViewInfos();

        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(membentryentity);
        Count rowCount = new Count(entryRows.size());

        // When the entry already holds 10000 rows, nothing is added and a tip is shown.
        if (rowCount.getCount() >= 10000) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。",
                    "DimMembPermBasePlugin_30", "epm-eb-formplugin", new Object[]{10000}  ));
            return;
        }

        int dimSize = dimViewInfos.size();

        Set<String> rowMemberIdsStr = selCurrentRowsInfo(entryRows, dimSize);

        boolean hasRep = false;
        // index is the position the next new row takes, so a row that fails to fill can be removed
        // right away.
        int index = entryRows.size();
        int oldSize = rowCount.getCount();

        StringBuilder sb = new StringBuilder();

        // The label lets a failed position drop its row and move on to the next combination.
        rowLoop:
        for (List<MultiDimMemberVal> memberGroup : result.getMemberRows()) {

            sb.setLength(0);
            for (MultiDimMemberVal memberVal : memberGroup) {
                sb.append(memberVal.getMemberId()).append(',');
            }

            selRowOtherInfo(sb, memberGroup, dimViewInfos);

            /* 筛选重复 */
            if (rowMemberIdsStr.contains(sb.toString())) {
                // Only existing rows are in the set, so the duplicate check does not compare the
                // new combinations of this batch with each other.
                hasRep = true;
                continue;
            }

            DynamicObject newRow = entryRows.addNew();//newRow

            boolean hasRealMember = false;
            //填充行成员数据
            for (int i = 0; i < dimSize; i++) {

                // Positions of a combination follow the order of dimViewInfos, which gives each
                // position its dimension number and view.
                MultiDimMemberVal memberVal = memberGroup.get(i);
                DimViewInfo dimViewInfo = dimViewInfos.get(i);

                if (fillMember2Row(newRow, memberPropCache, modelCacheHelper, memberVal.getMemberId(), dimViewInfo.getDimNumber(),
                        dimViewInfo.getViewId(), memberVal.isMember(), i)) {
                    entryRows.remove(index);
                    continue rowLoop;
                }

                hasRealMember = hasRealMember || memberVal.isMember();

            }
            onFillBackMemberRow(newRow, hasRealMember, false);

            rowCount.addOne();
            index++;

            // Stops at the cap; the tip below tells the user that further combinations were
            // skipped.
            if (rowCount.getCount() >= 10000) {
                break;
            }

        }

        if (hasRep) {
            this.getView().showTipNotification(ResManager.loadKDString("维度组合存在重复选择记录，已跳过。",
                    "MultiDimMemberF7Plugin_10", "epm-eb-formplugin", new Object[0]  ));
        }
        if (rowCount.getCount() >= 10000) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1，已跳过多余的维度组合。",
                    "DimMembPermBasePlugin_30", "epm-eb-formplugin", new Object[]{10000}  ));
        }
        if (rowCount.getCount() > oldSize) {
            getModel().updateEntryCache(entryRows);
            this.getView().updateView(membentryentity);
            markRecordChanged(true);
        }

    }

    /**
     * Builds the duplicate key of each existing row from the first dimSize memberid columns plus
     * selRowOtherInfo, in the same format fillBackBatMember builds for new combinations.
     */
    protected Set<String> selCurrentRowsInfo(DynamicObjectCollection entryRows, int dimSize) {

        Set<String> rowMemberIdsStr = new HashSet<>(entryRows.size());
        List<String> membIdColKeys = new ArrayList<>(dimSize);
        for (int i = 0; i < dimSize; i++) {
            membIdColKeys.add("memberid" + i);
        }

        StringBuilder sb = new StringBuilder();
        entryRows.forEach( row -> {
            for (String dimColKey : membIdColKeys) {
                sb.append(row.getLong(dimColKey)).append(',');
            }
            selRowOtherInfo(sb, row, null);
            rowMemberIdsStr.add(sb.toString());
            sb.setLength(0);
        });

        return rowMemberIdsStr;
    }

    /**
     * 为筛选重复字符串拼接其他字段 (key)
     */
    protected void selRowOtherInfo(StringBuilder rowStr, Object rowObj, List<DimViewInfo> dimViewInfos) {

    }

    /**
     * @return 填充失败会返回true
     */
    protected boolean fillMember2Row(DynamicObject newRow, MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper,
                                     Long memberId, String dimNumber, Long viewId, boolean isMember, int seq) {
        // Members are resolved through the model cache by dimension, view and id, and fill id,
        // show number, name, view id and view name. Property values are resolved through the
        // property cache and leave the view cells untouched. When resolution fails nothing is
        // written and true is returned.
        boolean errorMember = false;
        if (isMember) {
            Member memberObj = modelCacheHelper.getMember(dimNumber, viewId, memberId);
            if (memberObj == null) {
                errorMember = true;
            } else {
                newRow.set("ismember" + seq, true);
                newRow.set("membernum" + seq, memberObj.getShowNumber());
                newRow.set("membername" + seq, memberObj.getName());
                newRow.set("memberid" + seq, memberObj.getId());
                newRow.set("viewid" + seq, viewId);
                newRow.set("viewname" + seq, getViewNameById(viewId));
            }

        } else {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, memberId);
            if (propertyValue == null) {
                errorMember = true;
            } else {
                newRow.set("ismember" + seq, false);
                newRow.set("membernum" + seq, propertyValue.getNumber());
                newRow.set("membername" + seq, propertyValue.getName());
                newRow.set("memberid" + seq, propertyValue.getId());
            }
        }
        return errorMember;
    }

    /**
     * Subclass hook called once per filled row; isInit is true when loading stored records and
     * false for batch additions.
     */
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a cached user exists, the first user row is selected after binding, whatever its
        // position.
        Long lastUserId = getLastUserId();
        if (notEmpty(lastUserId)) {
            EntryGrid userEntry = this.getControl(userentry);
            userEntry.selectRows(0, true);
        }
    }

    /**
     * Caches view names per plugin instance, including misses. A view that is not found or a
     * NullPointerException during loading is cached as "", so the same id is not looked up again.
     */
    private String getViewNameById(Long viewId) {
        return dimViewMap.computeIfAbsent(viewId, key -> {
            String name;
            try {
                DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(key, "eb_dimensionview");
                if (viewObj != null) {
                    name = viewObj.getString("name");
                } else {
                    name = "";
                }
            } catch (NullPointerException exception) {
                name = "";
            }
            return name;
        });
    }
}
