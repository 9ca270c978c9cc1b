/*
 * Shows the budget available balance for a bill. The upper grid gets one row for each control
 * balance that the budget control caller returns, and clicking a row fills the lower grid with the
 * control records behind that balance. createUpperEntity runs when the form is created and on
 * refresh: it drops duplicate balances, removes balances whose entity, account or user-defined
 * members the user may not read, fills the rows and caches data for each row in the page cache by
 * row index. entryRowClick and the calculation-detail button read that cache by the same index, so
 * grid rows and cache entries must be written together. The nested DetailQuery builds the SQL over
 * the control-record table, turns rows into records, nets referencing records against their source
 * bills and writes the lower grid.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;
import kd.epm.eb.formplugin.control.ControlRuleHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 预算可用余额查询
 */
public class  BgAvailBalanceListPlugin extends AbstractListPlugin implements RowClickEventListener, CellClickListener {

    /**
     * Entry key of the upper grid, which holds one row per shown balance; its row index is also
     * the suffix of the budgetEntry page-cache keys and the key of the cached member maps.
     */
    private static final String upperentity="upperentity";
    /**
     * Entry key of the lower grid, which DetailQuery.fillDetailRecord rewrites on each upper-row
     * click.
     */
    private static final String netherentity="netherentity";

    private static final Log log = LogFactory.getLog(BgAvailBalanceListPlugin.class);

    /**
     * Source of the balances: queryBalance is called either with a clone of the parent bill or
     * with an entity number and a bill id.
     */
    private IBgControlCaller iBgControlCaller = new BgControlCallerImpl();

    /**
     * Upper-grid row clicks drive the detail query, lower-grid cell clicks open the source bill,
     * and toolbar clicks reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid)this.getControl(upperentity);
        entryGrid.addRowClickListener(this);
        EntryGrid netherEntryGrid = (EntryGrid)this.getView().getControl(netherentity);
        netherEntryGrid.addCellClickListener(this);
        addItemClickListeners("toolbarap");
    }
    /**
     * Column visibility is set before the rows are filled, so the acturechanges and
     * budgetoccupation toggles made during filling are applied on top of the configured hiding.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCustomParamVisible();
        createUpperEntity();
    }

    /**
     * Hides upper-grid columns from a configuration for each bill type. The eb_custom_param record
     * whose bill.fieldtable equals the parent bill's entity type name supplies a JSON object that
     * maps a column key to a flag, and every key whose flag is 1 is hidden. Without such a record
     * the built-in JSON is used, and without a parent view nothing is changed.
     */
    private void setCustomParamVisible(){
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if(parentView ==null){
            return;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
        QFilter qFilter = new QFilter("bill.fieldtable","=",dataEntity.getDataEntityType().getName());

        String paramjson = "";
        // Only one matching record is loaded, and only its bill and paramjson fields.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_custom_param", "bill,paramjson", qFilter.toArray());
        if(dynamicObject != null){
            paramjson = dynamicObject.getString("paramjson");
        }else{
            paramjson = "{\"modelname\":1,\"rorgunit\":0,\"account\":0,\"version\":1,\"currency\":1,\"period\":0,\"changetype\":1,\"auditTrail\":1,\"allmember\":0,\"groupname\":0,\"controltype\":0,\"isgroup\":1,\"coefficient\":1,\"isbeyond\":0,\"budget\":0,\"realbudget\":1\n" +
                    ",\"actual\":1,\"acturechanges\":0,\"budgetoccupation\":0,\"occupation\":0,\"execute\":0,\"balane\":0}";
        }
        // The parsed map is read as key to Integer, so each flag must be a JSON integer; keys with
        // flag 0 are left as they are, not made visible.
        HashMap<String,Integer> paramMap = (HashMap<String,Integer> )JSONObject.parseObject(paramjson,HashMap.class);
        for (Map.Entry<String,Integer> entry:paramMap.entrySet()
             ) {
            if (entry.getValue().intValue()==1){
                this.getView().setVisible(false,new String[]{entry.getKey()});
            }
        }
    }

    /**
     * Fills the upper grid. Balances come from the bill id in the custom parameters or, without
     * one, from the parent bill itself. Duplicates are dropped and balances with unreadable
     * checked members are removed. Each remaining balance becomes a row whose extra data is cached
     * by row index. Missing-permission details are gathered per model and shown in one
     * notification at the end.
     */
    private void createUpperEntity() {
        Object bizId = getView().getFormShowParameter().getCustomParam("bizId");
        Long _id = null;
        Long _modelId = null;
        Set<Long> modelIds = new HashSet<>(10);
        // Only an Integer bizId is converted; any other type leaves _id null, so the parent-bill
        // path runs.
        if (bizId instanceof Integer) {
            _id = Long.valueOf(((Integer) bizId).toString());
        }

        Collection<IBudgetBalance> bgBalances = null;
        try {
            // An id of 0 is treated the same as a missing id.
            if (_id == null || _id == 0) {
                // 如果bizId为空，则按单据来控制
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if(parentView ==null){
                    return;
                }
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                DynamicObject clone = (DynamicObject)OrmUtils.clone(dataEntity, true, false);
                bgBalances = iBgControlCaller.queryBalance(clone);
            } else {
                // 按bizId来控制
                String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
                bgBalances = iBgControlCaller.queryBalance(entityNumber, String.valueOf(_id));
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }

        // With no balances the method also stops before clearing the grid and shows the
        // empty-balance tip.
        if(bgBalances==null  ||  bgBalances.size() <1){
            getView().showTipNotification(ResManager.loadKDString( "本单据无可用预算余额或者科目在白名单内，请检查。", "BgAvailBalanceListPlugin_1", "epm-eb-formplugin", new Object[0] ));
            return;
        }
        // Every balance is logged as a JSON map under the bizId before deduplication or permission
        // filtering.
        StringBuilder balLog = new StringBuilder();
        balLog.append("budget-control-log : ").append(bizId).append("\r\n");
        for (IBudgetBalance bal : bgBalances) {
            balLog.append(JSONUtils.toString(bal.toMap())).append("\r\n");
        }
        log.info(balLog.toString());
        Set<String> keys = Sets.newHashSetWithExpectedSize(bgBalances.size());
        List<IBudgetBalance> removes = Lists.newArrayListWithCapacity(bgBalances.size());
        Set<Long> groupIds = new HashSet<>(10);
        Long groupId = 0L;
        String key;
        // The dedup key joins the budget-side member key, the setting id and the control-scheme
        // group id, which is 0 when there is none; when isBudget is false the actual-side member
        // key is appended as well. The first balance with a given key is kept and later ones are
        // removed. Example: two budget-side balances with the same members, setting 5 and no group
        // both give key_5_0, so the second is dropped.
        for (IBudgetBalance bgBalance : bgBalances) {
            groupId = 0L;
            if (bgBalance.getControlScheme() != null && bgBalance.getControlScheme().getGroupId() != null) {
                groupIds.add(bgBalance.getControlScheme().getGroupId());
                groupId = bgBalance.getControlScheme().getGroupId();
            }
            key = bgBalance.getMemberKey(true, bgBalance.getBizModel().getDimensions());
            key = key + "_" + bgBalance.getSetting().getId();
            key = key + "_" + groupId;
            if (!isBudget(bgBalance)) {
                key = key + bgBalance.getMemberKey(false, bgBalance.getBizModel().getDimensions());
            }
            if (!keys.add(key)) {
                removes.add(bgBalance);
            }
        }
        if (!removes.isEmpty()) {
            bgBalances.removeAll(removes);
        }
        // 取得界面模型
        IDataModel model = this.getModel();
        // Deleting the rows first makes a refresh replace the rows instead of appending to them.
        model.deleteEntryData("upperentity");
        // i counts only shown rows, so it equals the grid row index that every page-cache key and
        // cached map key uses.
        int i = 0;
        // totalExtAcData and totalUserDimMember are keyed by row index: a row with external actual
        // data stores that data, and any other row stores its budget-side user-dimension member
        // map.
        Map<Integer, Map<String, BgData>> totalExtAcData = new HashMap<>(bgBalances.size());
        Map<Integer, Map<String, Member>> totalUserDimMember = new HashMap<>(bgBalances.size());
        Map<Integer, Map<String, Member>> notLeafMember = new HashMap<>(bgBalances.size());
        Map<String, Member> memberMap;
        String groupNumberName;
        Collection<Dimension> userDefineDims = null;
        // The column is hidden here and shown again only if some row has non-zero actual changes.
        this.getView().setVisible(false, new String[]{"acturechanges"});

        //判断预算和执行数是否控制成员权限
        Map<Long, Map<Long, Set<String>>> memberCheckMap = new HashMap<>(bgBalances.size());
        // memberCheckMap maps model id, then control business-model id (0 when null), to the
        // numbers of the dimensions to check: entity, account and the model's user-defined
        // dimensions. hasPermMap has the same two key levels and maps each dimension number to the
        // member ids the user may read.
        Map<Long, Set<String>> subMemberCheck = null;
        Set<String> subDimSet = null;
        Map<Long, Map<Long, Map<String, Set<Long>>>> hasPermMap = new HashMap<>(bgBalances.size());
        Map<Long, Map<String, Set<Long>>> submemberPerm = null;
        Map<String, Set<Long>> subBussPerm = null;
        // This flag is always true, so the permission maps are always built.
        boolean isCheckMemberPerm = Boolean.TRUE;
        Set<Long> hasPermMemberIdList;
        if (isCheckMemberPerm) {
            // Balances without a model or with permission checking off add nothing here and are
            // later shown without a check.
            for (IBudgetBalance bgBalance : bgBalances) {
                //有可能预算数记录成员没有控制成员权限
                if (bgBalance.getBizModel() == null || !bgBalance.isCheckPermission()) {
                    continue;
                }
                subMemberCheck = memberCheckMap.computeIfAbsent(bgBalance.getBizModel().getId(), f -> new HashMap<>(10));
                subDimSet = subMemberCheck.computeIfAbsent(bgBalance.getBizModel().getControlBusModelId() == null ? 0L : bgBalance.getBizModel().getControlBusModelId(), f -> new HashSet<>(10));
                subDimSet.add(SysDimensionEnum.Entity.getNumber());
                subDimSet.add(SysDimensionEnum.Account.getNumber());
                userDefineDims = bgBalance.getBizModel().getUserDefinedDimensions();
                if (userDefineDims != null) {
                    for (Dimension d : userDefineDims) {
                        subDimSet.add(d.getNumber());
                    }
                }
            }
            // Permission sets are fetched once for each model and business model, not once per
            // balance.
            for (Map.Entry<Long, Map<Long, Set<String>>> modelEntry : memberCheckMap.entrySet()) {
                _modelId = modelEntry.getKey();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(_modelId);
                submemberPerm = hasPermMap.computeIfAbsent(_modelId, f -> new HashMap<>(10));
                for (Map.Entry<Long, Set<String>> bussModelEntry : modelEntry.getValue().entrySet()) {
                    subBussPerm = submemberPerm.computeIfAbsent(bussModelEntry.getKey(), f -> new HashMap<>(10));
                    // Without business models, one read-permission call per dimension is made with
                    // no view. Otherwise the call is repeated for each view the business model
                    // uses for the Entity dimension and the results are unioned, so a member
                    // readable in any of those views counts as readable. If no view yields a set,
                    // nothing is stored and checkPermission treats the dimension as unchecked.
                    if (!CommonUtils.hasBusinessModel(_modelId)) {
                        for (String dimensionNumber : bussModelEntry.getValue()) {
                            subBussPerm.put(dimensionNumber, DimMembPermHelper.getReadPermMembIds(dimensionNumber, _modelId, bussModelEntry.getKey(), null, true));
                        }
                    } else {
                        for (String dimensionNumber : bussModelEntry.getValue()) {
                            Long businessModelId = bussModelEntry.getKey();
                            List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(businessModelId, "Entity");
                            for (Long viewId : viewIds) {
                                hasPermMemberIdList = DimMembPermHelper.getReadPermMembIds(dimensionNumber, _modelId, bussModelEntry.getKey(), viewId, true);
                                if (hasPermMemberIdList != null) {
                                    subBussPerm.computeIfAbsent(dimensionNumber, f -> new HashSet<>(10)).addAll(hasPermMemberIdList);
                                }
                            }
                        }
                    }

                }
            }
        }

        boolean hasPerm;
        // noPerm collects denied members by model label, then padded dimension label, then member
        // number mapped to "number - name". The member level is a TreeMap, so members are listed
        // in number order.
        LinkedHashMap<String, Map<String, Map<String, String>>> noPerm = new LinkedHashMap<>(10);
        // Filtering works on a copy, so bgBalances keeps every deduplicated balance and only
        // showBalances becomes rows.
        List<IBudgetBalance> showBalances = new ArrayList<>(bgBalances);
        Iterator<IBudgetBalance> it = showBalances.iterator();
        while (it.hasNext()) {
            IBudgetBalance bgBalance = it.next();
            isCheckMemberPerm = bgBalance.isCheckPermission();
            hasPerm = true;
            if (bgBalance.getBizModel() == null || !isCheckMemberPerm) {
                continue;
            }

            // Both map levels were created above for the model and business model of every balance
            // that passes the same null and permission-flag test, so these lookups find an entry
            // for this balance.
            subBussPerm = hasPermMap.get(bgBalance.getBizModel().getId()).get(bgBalance.getBizModel().getControlBusModelId() == null ? 0L : bgBalance.getBizModel().getControlBusModelId());
            if (userDefineDims == null) {
                userDefineDims = bgBalance.getBizModel().getUserDefinedDimensions();
            }
            // All checks run even after one fails, so every denied member of the balance is
            // recorded in noPerm, not only the first.
            if (!this.checkPermission(bgBalance, bgBalance.getOrgUnit(true), subBussPerm, noPerm)) {
                hasPerm = false;
            }
            if (!this.checkPermission(bgBalance, bgBalance.getAccount(true), subBussPerm, noPerm)) {
                hasPerm = false;
            }
            if (userDefineDims != null) {
                for (Dimension d : userDefineDims) {
                    if (!this.checkPermission(bgBalance, bgBalance.getMember(true, d.getNumber()), subBussPerm, noPerm)) {
                        hasPerm = false;
                    }
                }
            }

            if (!hasPerm) {//如果没权限,不显示
                it.remove();
            }
        }


        // Rows are created in one batch here and then filled by index i in the loop below.
        if (showBalances != null && showBalances.size() > 0) {
            model.batchCreateNewEntryRow("upperentity", showBalances.size());
        }
        // Group names are fetched once for all collected control-scheme group ids and are keyed by
        // the id as a string.
        Map<String, String> groupNames = ControlException.queryGroupName(groupIds);
        Map<Long, Collection<Dimension>> userDefDimMaps = new HashMap<>(10);
        for (IBudgetBalance bgBalance : showBalances) {

            // Row i was created by the batch call above, one row per shown balance in the same
            // order.
            DynamicObject entity = model.getEntryRowEntity("upperentity",i);
            entity.set("modelname", bgBalance.getBizModel().getName());
            int controlType = bgBalance.getSetting().getSettingType().getIndex();
            // Stores under row i the member of each dimension that the detail query later filters
            // on.
            setNotLeafMember(notLeafMember, bgBalance, i);
            _modelId = bgBalance.getBizModel().getId();
            modelIds.add(_modelId);
            // User-defined dimensions are looked up once per model key and reused for later rows
            // of the same model.
            userDefineDims = userDefDimMaps.computeIfAbsent(bgBalance.getBizModel().getKey(), f -> bgBalance.getBizModel().getUserDefinedDimensions());
            String memberString = BgControlUtils.getMemberString(bgBalance, true, userDefineDims);
            Map<String, BgData> extAcData = bgBalance.getExtAcData();
            if (extAcData == null || extAcData.isEmpty()) {
                memberMap = BgControlUtils.getMemberMap(bgBalance, true, userDefineDims);
                totalUserDimMember.put(i, memberMap);
            } else {
                totalExtAcData.put(i, extAcData);
            }
            log.info("budget-control-log :  BgAvailBalanceListPlugin " + JSONUtils.toString(bgBalance.toMap()));
            // When the lookup has no name for the group id, the scheme's group number is shown
            // instead.
            if (bgBalance.getControlScheme() != null && bgBalance.getControlScheme().getGroupId() != null) {
                groupNumberName = groupNames.get(String.valueOf(bgBalance.getControlScheme().getGroupId()));
                if (groupNumberName == null) {
                    groupNumberName = bgBalance.getControlScheme().getGroupNumber();
                }
                entity.set("groupname", groupNumberName );
            }

            entity.set("allmember", memberString);
            entity.set("rorgunit", showMember(bgBalance.getOrgUnit(true)));
            entity.set("account", showMember(bgBalance.getAccount(true)));
            entity.set("version", bgBalance.getVersion(true).getName());
            entity.set("currency", bgBalance.getCurrency(true).getName());
            entity.set("period",bgBalance.getPeriod(true).getName());
            entity.set("changetype", bgBalance.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getName());
            entity.set("audittrailid", bgBalance.getMember(true, SysDimensionEnum.AuditTrail.getNumber()).getId());
            entity.set("audittrail", bgBalance.getAuditTrail(true).getName());
            entity.set("modelid",bgBalance.getBizModel().getId());
            entity.set("orgunitid", bgBalance.getOrgUnit(true).getId());
            entity.set("accountid",bgBalance.getAccount(true).getId());
            entity.set("versionid",bgBalance.getVersion(true).getId());
            entity.set("currencyid",bgBalance.getCurrency(true).getId());
            // Models flagged EB-by-model store their year and period members. Other models store
            // year 0 and use the BudgetPeriod member as periodid, which DetailQuery uses as the
            // BudgetPeriod id when no member map is cached.
            if (bgBalance.getBizModel().isEBByModel()) {
                entity.set("yearid", bgBalance.getYear(true).getId());
                entity.set("periodid", bgBalance.getPeriod(true).getId());
            } else {
                entity.set("yearid", 0L);
                entity.set("periodid", bgBalance.getMember(true,SysDimensionEnum.BudgetPeriod.getNumber()).getId());
            }

            entity.set("controltype", showCtrlSet(bgBalance.getSetting()));
            entity.set("controltypeindex", controlType);
            entity.set("isbeyond",bgBalance.getSetting().isBeyond());
            entity.set("groupid", bgBalance.getSetting().getGroupId());
            // Settings without a group name show the ungrouped text; others show name(groupNo), so
            // name G with number 2 gives G(2).
            if(bgBalance.getSetting().getGroupName()==null){
                entity.set("isgroup", ResManager.loadKDString("未分组", "BgAvailBalanceListPlugin_2", "epm-eb-formplugin", new Object[0]));
            }else {
                entity.set("isgroup", bgBalance.getSetting().getGroupName()+"("+bgBalance.getSetting().getGroupNo()+")");
            }

            entity.set("coefficient", bgBalance.getSetting().getCoefficient());
            entity.set("budget", bgBalance.getBudget());
            entity.set("realbudget", bgBalance.getRealBudget());
            entity.set("actual", bgBalance.getActual());
            entity.set("bussmodel", bgBalance.getBizModel().getControlBusModelId());
            // A missing occupation shows 0, and any other value is shown as its absolute value, so
            // -30 appears as 30.
            BigDecimal budgetOccupation = bgBalance.getBudgetOccupation() == null ? BigDecimal.ZERO : bgBalance.getBudgetOccupation().abs();

            entity.set("budgetoccupation", budgetOccupation);

            // Once the column is shown, later rows with zero changes do not hide it again.
            if (null != bgBalance.getActualChanges() && BigDecimal.ZERO.compareTo(bgBalance.getActualChanges()) != 0) {
                entity.set("acturechanges", bgBalance.getActualChanges());
                this.getView().setVisible(Boolean.TRUE, new String[]{"acturechanges"});
            }

            entity.set("occupation", bgBalance.getOccupation());
            entity.set("execute", bgBalance.getExecute());
            entity.set("balane", bgBalance.getBalance());

            // The balance map, plus the member string under definedDimMem, is cached as base64
            // under budgetEntry plus the row index and passed unchanged to the calculation-detail
            // form.
            Map<String, Object> toMaps = bgBalance.toMap();
            toMaps.put("definedDimMem", memberString);
            getPageCache().put("budgetEntry" + i, SerializationUtils.serializeToBase64(toMaps));
            i++;
        }

        // These three maps are replaced as a whole on each fill; entryRowClick and caldetail read
        // setNotLeafMember by row index.
        getPageCache().put("setNotLeafMember", SerializationUtils.serializeToBase64(notLeafMember));
        getPageCache().put("totalExtAcData", SerializationUtils.serializeToBase64(totalExtAcData));
        getPageCache().put("totalUserDimMemb", SerializationUtils.serializeToBase64(totalUserDimMember));

        //判断是否开启冲减开关，未开启则不显示"占用额"
        boolean isOpenReduceBill = ControlParamsSettingUtil.isOpenReduceBill(_modelId);
        // The reduce-bill switch is checked first for the model held in _modelId, which is the
        // last filled row's model when rows exist, and then for each shown model until one has it
        // on. The occupation column is hidden only when none has it on.
        for (Long modelId : modelIds) {
            if (isOpenReduceBill) {
                break;
            }
            isOpenReduceBill = ControlParamsSettingUtil.isOpenReduceBill(modelId);
        }
        if (!isOpenReduceBill) {
            this.getView().setVisible(false, new String[]{"budgetoccupation"});
        }

        // Refreshes the upper grid so the values set through the row entities are displayed.
        this.getView().updateView(upperentity);

        // The localized separator joins the denied member labels within one dimension.
        String split =ResManager.loadKDString("、", "BgAvailBalanceListPlugin_7", "epm-eb-formplugin", new Object[0]) ;

        if (!noPerm.isEmpty()) {
            List<String> msgs = new ArrayList<>(10);
            // The message has a header for each model, then one numbered line per dimension
            // listing its denied members. The dimension label drops everything up to its first
            // underscore, so key 03_X is shown as X.
            for (Map.Entry<String, Map<String, Map<String, String>>> entryModel : noPerm.entrySet()) {
                int index = 1;
                String msg = ResManager.loadResFormat("用户没有预算体系（%1）以下维度成员读取权限，无法显示对应分录的可用余额：", "BgAvailBalanceListPlugin_4", "epm-eb-formplugin", new Object[]{entryModel.getKey()});
                msgs.add(msg);

                for (Map.Entry<String, Map<String, String>> entry : entryModel.getValue().entrySet()) {
                    msgs.add(ResManager.loadResFormat("%1、%2：%3", "BgAvailBalanceListPlugin_8", "epm-eb-formplugin", new Object[]{index,
                            entry.getKey().substring(entry.getKey().indexOf('_') + 1), StringUtils.join(entry.getValue().values(), split)}));
                    index++;
                }
            }
            this.getView().showTipNotification(StringUtils.join(msgs, "\r\n"));
        }
    }

    /**
     * Returns true unless the member's dimension has a read-permission set that lacks the member's
     * id; any null argument, or a dimension with no set, counts as allowed. On failure the member
     * is added to noPerm under "modelNumber - modelName" and a dimension key padded to two digits:
     * sequence 3 with name X gives 03_X, and sequence 12 gives 12_X.
     */
    private boolean checkPermission(IBudgetBalance bgBalance, Member member, Map<String, Set<Long>> subBussPerm,
                            LinkedHashMap<String, Map<String, Map<String, String>>> noPerm) {
        if (subBussPerm == null || bgBalance == null || member == null || noPerm == null || bgBalance.getBizModel() == null) {
            return true;
        }
        Set<Long> hasPerm = subBussPerm.get(member.getDimension().getNumber());
        if (hasPerm == null) {
            return true;
        }
        if (hasPerm.contains(member.getId())) {
            return true;
        } else {
            String modelkey = bgBalance.getBizModel().getNumber() + " - "
                    + bgBalance.getBizModel().getName();
            String key = (member.getDimension().getSeq() >= 10 ? "" : "0")
                    + member.getDimension().getSeq() + '_' + member.getDimension().getName();
            noPerm.computeIfAbsent(modelkey, g -> new HashMap<>(10))
                    .computeIfAbsent(key, f -> new TreeMap<>())
                    .put(member.getNumber(), member.getNumber() + " - " + member.getName());
            return false;
        }
    }


    /**
     * Formats a member as name(number); a null member gives an empty string.
     */
    private String showMember(Member member) {
        if (member == null) {
            return "";
        }
        return member.getName() + "(" + member.getNumber() + ")";
    }

    /**
     * Returns the setting type name, or an empty string for a null setting.
     */
    private String showCtrlSet(BgControlSetting setting) {
        if (setting == null) {
            return "";
        }
        if (setting.getGroupNo() > 0) {
            return setting.getSettingType().getName();
        }
        return setting.getSettingType().getName();
    }

    /**
     * Decides whether the balance is on the budget side. It is true when the actual-side entity
     * long number contains the budget-side one as a substring and the same holds for the accounts.
     * Example: budget long number ab and actual long number abc pass the entity test.
     */
    private boolean isBudget(IBudgetBalance bgBalance) {
        Member bgEntity = bgBalance.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member acEntity = bgBalance.getMember(false, SysDimensionEnum.Entity.getNumber());

        Member bgAccount = bgBalance.getMember(true, SysDimensionEnum.Account.getNumber());
        Member acAccount = bgBalance.getMember(false, SysDimensionEnum.Account.getNumber());;
        if ( acEntity.getLongNumber().contains(bgEntity.getLongNumber())
                && acAccount.getLongNumber().contains(bgAccount.getLongNumber())) {
            return true;
        }
        return false;
    }

    /**
     * Maps each model dimension number to the balance's member, taken from the budget side when
     * isBudget holds and from the actual side otherwise, and stores the map under row i. isBudget
     * is evaluated again for every dimension.
     */
    private void setNotLeafMember(Map<Integer, Map<String, Member>> notLeafMember, IBudgetBalance bgBalance, int i) {
        List<Dimension> dimensions = bgBalance.getBizModel().getDimensions();
        Map<String, Member> map = new HashMap<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            map.put(dimension.getNumber(), bgBalance.getMember(isBudget(bgBalance), dimension.getNumber()));
        }
        notLeafMember.put(i, map);
    }

    /**
     * Fills the lower grid with the control records behind the clicked upper row, using the member
     * map cached for that row index and the row's model cache.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        DynamicObject entity =  this.getModel().getEntryRowEntity("upperentity",row);
        if(entity==null){
            return;
        }
        Long modelid =  entity.getLong("modelid");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        Map<Integer, Map<String, Member>> allMember = SerializationUtils.deSerializeFromBase64(getPageCache().get("setNotLeafMember"));
        DetailQuery query = new DetailQuery(modelCacheHelper, entity, allMember.get(row));
        // The lower grid is cleared before the query, so a query that returns null leaves it
        // empty.
        getModel().deleteEntryData(netherentity);
        List<BgControlRecord> records = query.query();
        if (records != null) {
            query.fillDetailRecord(this.getModel(), this.getView(), records);
        }
    }


    /**
     *  工具栏按钮点击事件
     * @param evt
     */
    @Override
    public  void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key =  evt.getItemKey();
        switch (key){
            case "refresh":
                // Refresh queries the balances again and rebuilds the rows and all cached row
                // data.
                this.createUpperEntity();
                break;
            case "exit":
                this.getView().close();
                break;

            // This button needs exactly one selected row. It passes that row's member map,
            // serialized again, as memberData and the cached budgetEntry string as budgetBalance
            // to the modal eb_balancecaldetail form.
            case "caldetail":

                Map<String, Object> params = new HashMap<>(16);

                // 选择行
                EntryGrid entryGrid = (EntryGrid)this.getControl("upperentity");
                int[] selectRows = entryGrid.getSelectRows();

                if(selectRows.length==0 || selectRows.length>1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "BgAvailBalanceListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Map<Integer, Map<String, Member>> allMember = SerializationUtils.deSerializeFromBase64(getPageCache().get("setNotLeafMember"));
                 int rowIndex =  selectRows[0];
                Map<String, Member> stringMemberMap1 = allMember.get(selectRows[0]);
                String serMemberData = SerializationUtils.serializeToBase64(stringMemberMap1);
                params.put("memberData",serMemberData );
                params.put("budgetBalance",getPageCache().get("budgetEntry" + rowIndex));


                // 参数设置
                FormShowParameter parameter=new FormShowParameter();
                parameter.setFormId("eb_balancecaldetail");
                parameter.setCustomParams(params);

                parameter.getOpenStyle().setShowType(ShowType.Modal);

                this.getView().showForm(parameter);


            default:
        }
    }


    /**
     * After the base teardown, removes the model cache context and the member property cache that
     * were used while the grids were built.
     */
    @Override
    public  void destory(){
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    /**
     * Acts only on clicks in the biznumber column: the row's billnumber is the form id and its
     * bizid is the record id of the bill to open. A negative row index carries no data row and is
     * ignored.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

        EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
        String fieldKey = cellClickEvent.getFieldKey();
        int rowIndex = cellClickEvent.getRow();
        if (rowIndex < 0) return;
        if ("biznumber".equals(fieldKey)) {
            String billNumber = (String) entryGrid.getModel().getValue("billnumber", rowIndex);

            Long bizId = (Long) entryGrid.getModel().getValue("bizid", rowIndex);

            // The view-permission check returns the app id, which is passed on as checkRightAppId
            // for the opened bill.
            String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(billNumber, bizId, this.getView());

            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", billNumber);
            openParameter.put("pkId", String.valueOf(bizId));
            openParameter.put("checkRightAppId", appId);
            log.info("checkRightAppId:"+ appId);

            // createFormShowParameter builds the parameter from formId and pkId; the result is
            // cast to BillShowParameter and shown modally.
            BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }


    /**
     * Query helper for one upper-grid row: it holds the model cache, the row entity and the row's
     * dimension-to-member map. query must run before fillDetailRecord, because query fills the
     * lookup maps with keys whose names or bills fillDetailRecord later loads through
     * queryBillInfo.
     */
    static class DetailQuery{
        private IModelCacheHelper modelCacheHelper;
        private DynamicObject balance;
        private Map<String, Member> memberMap;

        /**
         * Keys are the entity numbers seen in records; values stay null until queryBillInfo loads
         * the bill names.
         */
        private Map<String,String> billInfoMap = new HashMap<>();
        /**
         * Request org ids that the Entity dimension could not resolve, mapped to names by
         * queryBillInfo.
         */
        private Map<Long,String> orgMap = new HashMap<>();
        private Map<Long,String> accountMap = new HashMap<>();
        /**
         * Base-data entity name, then id, to name, for the request accounts and orgs carried in
         * serial JSON.
         */
        private Map<String, Map<Long, String>> reqObjInfo = new HashMap<>();

        private Map<String, String> operationMap = new HashMap<>();

        /**
         * Entity number, then bill id, to the loaded bill, used to find the bill's applier or
         * creator.
         */
        private Map<String, Map<String, DynamicObject>> bizMap = new HashMap<>();

        /**
         * Property name tried before CREATOR2 when looking up who made a bill.
         */
        private static final String CREATOR1 = "applier";

        private static final String CREATOR2 = "creator";

        public DetailQuery(IModelCacheHelper modelCacheHelper, DynamicObject balance, Map<String, Member> memberMap) {
            this.modelCacheHelper = modelCacheHelper;
            this.balance = balance;
            this.memberMap = memberMap;
        }

        /**
         * query control records
         */
        public List<BgControlRecord> query() {
            if (modelCacheHelper == null || balance == null) {
                return null;
            }
            // Clearing the lookup maps keeps names collected by an earlier query out of this one.
            billInfoMap.clear();
            orgMap.clear();
            accountMap.clear();
            operationMap.clear();
            bizMap.clear();
            boolean isEb = modelCacheHelper.getModelobj().isModelByEB();
            String _field = null;
            Member member = null;
            List<kd.epm.eb.common.cache.impl.Dimension> dimensions = modelCacheHelper.getDimensionList();
            final Long modelId = this.balance.getLong("modelid");
            int controlType = this.balance.getInt("controltypeindex");
            Map<String, Long> memberIds = Maps.newHashMapWithExpectedSize(dimensions.size());
            // With a cached member map, every dimension except Version, ChangeType, AuditTrail and
            // DataType is filtered by its cached member. Without one, only the entity, account,
            // budget period and currency ids from the row are used.
            if (memberMap != null) {
                for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                    if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())  ) {
                        continue;
                    }
                    member = memberMap.get(dimension.getNumber());
                    if (member != null) {
                        memberIds.put(dimension.getNumber(), member.getId());
                    }
                }
            } else {
                memberIds.put(SysDimensionEnum.Entity.getNumber(), this.balance.getLong("orgunitid"));
                memberIds.put(SysDimensionEnum.Account.getNumber(), this.balance.getLong("accountid"));
                memberIds.put(SysDimensionEnum.BudgetPeriod.getNumber(), this.balance.getLong("periodid"));
                memberIds.put(SysDimensionEnum.Currency.getNumber(), this.balance.getLong("currencyid"));
            }
            DynamicObject ctrlDim = null;
            Long busModeId = null;
            Long viewId = null;
            String crTable = null;
            Set<Long> dimIds = null;
            Map<String, Long> viewIds = null;
            // eb model
            if (isEb) {
                crTable = "t_eb_bgcontrolrecord";
            } else {
                // For non-EB models the control-dimension setting is read for the row's business
                // model, its business model id is taken, and the setting is read again for that
                // id. Any missing piece ends the query with null.
                ctrlDim = BgControlUtils.queryControlDimension(modelId, balance.getLong("bussmodel"));
                if (ctrlDim == null) {
                    return null;
                }
                busModeId = BgControlUtils.getControlDimensionBusModelId(ctrlDim);
                ctrlDim = BgControlUtils.queryControlDimension(modelId, busModeId);
                if (ctrlDim == null) {
                    return null;
                }
                dimIds = BgControlUtils.getControlDimension(ctrlDim);
                if (busModeId == null || dimIds == null || dimIds.isEmpty()) {
                    return null;
                }
                viewIds = BusinessModelServiceHelper.getViewIds(busModeId, false);
                // The record table name depends on the model and the business model; EB models use
                // the fixed table above.
                crTable = BgControlUtils.getBgControlRecordTable(modelId, busModeId);
            }
            // A missing table yields null rather than an empty list, so the lower grid stays
            // empty.
            if (!SqlBatchUtils.hasTable(crTable)) {
                return null;
            }

            // The BizModel attached to every record carries the model's dimensions, limited to the
            // control dimensions for non-EB models.
            BizModel bizModel = new BizModel(ModelUtils.getModel(modelId));
            List<Dimension> _dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
            if (!isEb) {
                bizModel.setControlManagerId(ctrlDim.getLong("id"));
                bizModel.setControlBusModelId(busModeId);
                bizModel.setControlDims(dimIds);
                _dimensions = bizModel.filterControlDims(_dimensions);
            }
            bizModel.setDimension(_dimensions);
            SqlBuilder sql = new SqlBuilder();
            // The selected columns are the fixed record columns plus one column per dimension; for
            // non-EB models, dimensions outside the control set are skipped. User-defined
            // dimensions use their own id column, and the others come from the EB or the non-EB
            // field map.
            sql.append("select fid, fmodelid, fentitynumber, fbizid, fbiznumber, frefbizid, foperation, fcreatetime," + "fcreatorid, famount, freqorgunitid, freqaccountid, fserialtextjson", new Object[0]);
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (dimIds != null && !dimIds.contains(dimension.getId())) {
                    continue;
                }
                // EB才有自定义扩展维度业务会使用
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    _field = BgControlUtils.getUserDefinedIdField(dimension);
                } else  if (isEb) {
                    _field = (String) BgControlRecordUtils.getRecordFields().get(dimension.getNumber());
                } else {
                    _field = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                }
                sql.append(",", new Object[0]).append(_field, new Object[0]);
            }
            sql.append(" from ", new Object[0]).append( crTable, new Object[0]);
            // fmodelid is always the first condition; each later condition is appended after " and
            // ".
            sql.append(" where fmodelid = ?", new Object[]{modelId});
            // groupMap keys are "account" for the rule's accounts, a dimension id string for
            // user-defined members bound to a dimension, or the field name userdefinedN otherwise.
            // condition holds one map per rule dimension row, from column name to member id, and
            // transRow applies it row by row.
            Map<String, Set<Long>> groupMap = null;
            Long groupId = this.balance.getLong("groupid");
            List<Long> groupDimIds = new ArrayList<>(16);
            List<Map<String,Long>> condition = new ArrayList<>();
            // A group id of 0 or null means no control rule, so groupMap stays null and the
            // conditions use only the row's members.
            if ((groupId != null) && (groupId != 0L)) {
                DynamicObject group = this.getGroup(this.balance.getLong("groupid"));
                if (group != null) {
                    String[] arrs = "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7"
                            .split(",");
                    DynamicObjectCollection accounts = group.getDynamicObjectCollection("accounts");
                    groupMap = new HashMap<>();
                    groupMap.put("account", new HashSet<>());
                    for (DynamicObject account : accounts) {
                        // The account id is read from account.id and, when that is null, from the
                        // account field itself; empty ids are skipped.
                        String tempAccountId = account.getString("account.id") == null ? account.getString("account") : account.getString("account.id");
                        if (StringUtils.isNotEmpty(tempAccountId)) {
                            groupMap.get("account").add(Long.parseLong(tempAccountId));
                        }
                    }

                    DynamicObjectCollection dimentions = group.getDynamicObjectCollection("dimentions");
                    for (DynamicObject dim : dimentions) {
                        Map<String, Long> cond = new HashMap<>();
                        // For each of the seven user-defined slots that holds a member, the
                        // matching userdefineddimidN field gives the dimension id; for example
                        // userdefined3 pairs with userdefineddimid3.
                        for (String field : arrs) {
                            if (dim.get(field) instanceof DynamicObject){
                                String dimIdField = field.replace("userdefined","userdefineddimid");
                                Long id = dim.getLong(dimIdField);
                                String dimId = String.valueOf(id);
                                if (IDUtils.isNotNull(id)){
                                    groupMap.computeIfAbsent(dimId, f -> new HashSet<>(10)).add(dim.getLong(field + ".id"));
                                    // The column name comes from the dimension found by id, so the
                                    // condition binds that column to this member and also binds
                                    // faccountid to the row's group account.
                                    cond.put(BgControlUtils.getUserDefinedIdField(modelCacheHelper.getDimension(id)),dim.getLong(field + ".id"));
                                }else {
                                    if (!groupMap.containsKey(field)) {
                                        groupMap.put(field, new HashSet<>());
                                    }
                                    groupMap.get(field).add(dim.getLong(field + ".id"));
                                }
                            }
                        }
                        if (!cond.isEmpty()){
                            cond.put("faccountid",dim.getLong("groupaccount.id"));
                            condition.add(cond);
                        }
                    }
                    // groupDimIds lists the dimensions that the rule group uses; non-preset
                    // dimensions outside it are filtered by their root member below.
                    groupDimIds = ControlRuleHelper.getGroupRuleGroupDimIdList(group.getLong("id"));
                }

            }
            // This second pass builds the WHERE clause and skips dimensions outside the control
            // set or without a member id. Budget period and period get period-range conditions,
            // and account may be replaced by the rule's accounts. Other dimensions use their
            // member or, under a grouped rule, the root member.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                viewId = viewIds  != null ? viewIds.get(dimension.getNumber()) : null;
                if ((dimIds != null && !dimIds.contains(dimension.getId())) || !memberIds.containsKey(dimension.getNumber())) {
                    continue;
                }
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    _field = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                    this.appendBgPeriodCondition(sql, _field, dimension, viewId, memberIds.get(dimension.getNumber()), controlType);
                } else if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    _field = (String) BgControlRecordUtils.getRecordFields().get(dimension.getNumber());
                    this.appendPeriodCondition(sql, _field, dimension, viewId, memberIds.get(dimension.getNumber()), controlType);
                } else {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        _field = BgControlUtils.getUserDefinedIdField(dimension);
                    } else if (isEb) {
                        _field = (String) BgControlRecordUtils.getRecordFields().get(dimension.getNumber());
                    } else {
                        _field = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                    }
                    if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                        this.appendAccountCondition(sql, _field, dimension, viewId, memberIds.get(dimension.getNumber()), groupMap, this.balance.getLong("bussmodel"));
                    }else {
                        if (IDUtils.isNotEmptyLong(groupId) && !dimension.isPreset()
                            && !groupDimIds.contains(dimension.getId())) {
                            // 不存在对应的规则分组维度，全部选择根节点
                            kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
                            // A root member makes appendCondition return without adding a
                            // condition, unless the model is non-EB and the business model has
                            // more than one view for the dimension. So these dimensions are in
                            // effect left unfiltered.
                            this.appendCondition(sql, _field, dimension, viewId, rootMember.getId(), groupMap, isEb,this.balance.getLong("bussmodel"));
                        } else {
                            this.appendCondition(sql, _field, dimension, viewId, memberIds.get(dimension.getNumber()), groupMap, isEb,this.balance.getLong("bussmodel"));
                        }
                    }

                }
            }

            // Newest records come first, and mergeRecords keeps the first record of each key,
            // which is therefore the newest.
            sql.append(" order by fcreatetime desc", new Object[0]);
            List<BgControlRecord> records = new LinkedList<>();
            BgControlRecord record = null;
            try (DataSet ds = DB.queryDataSet("queryDetailRecord", BgBaseConstant.epm, sql)) {
                // Column names are lowercased so transRow can test by name whether each field is
                // present.
                Set<String> fields = Sets.newHashSetWithExpectedSize(ds.getRowMeta().getFieldCount());
                for (Field field : ds.getRowMeta().getFields()) {
                    fields.add(field.getName().toLowerCase());
                }
                for (Row row : ds) {
                    // transRow returns null for rows that fail the group conditions, and those
                    // rows are skipped.
                    record = this.transRow(fields, row, dimensions, condition);
                    if (record == null) {
                        continue;
                    }
                    record.setBizModel(bizModel);
                    records.add(record);
                }
            }
            return records;
        }

        /**
         * Loads the eb_bgcontrolrulemain record whose group equals groupId, or returns null when
         * there is none.
         */
        public DynamicObject getGroup(Long groupId){
            QFilter qFilter = new QFilter("group","=",groupId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulemain", qFilter.toArray());
            return dynamicObject;
        }

        /**
         * append filter conditon to sql builder
         */
        private void appendCondition(SqlBuilder sql, String field, kd.epm.eb.common.cache.impl.Dimension dimension,
                Long viewId, Long memberId, boolean isEb,Long businessModelId) {
            // Delegates with a null group map, so only memberId is used.
            this.appendCondition(sql, field, dimension, viewId, memberId, null, isEb,businessModelId);
        }

        /**
         * append filter conditon to sql builder
         */
        private void appendCondition(SqlBuilder sql, String field, kd.epm.eb.common.cache.impl.Dimension dimension,
                Long viewId, Long memberId, Map<String, Set<Long>> groupMap, boolean isEb,Long businessModelId) {
            if ((sql == null) || (dimension == null) || (memberId == null)) {
                return;
            }
            String userDef = null;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                userDef = BgControlUtils.getEBUserDefined(dimension);
            }
            // The members are the group members stored under the dimension id, or under its
            // user-defined field, when groupMap has them; otherwise memberId alone. Each is
            // resolved in viewId or else in the first business-model view that knows it, and
            // unresolved ones are skipped. Leaf members add their own id, and non-leaf members add
            // their detail children.
            List<Long> _memberIds = new ArrayList<>();
            List<Object> memberIds = new ArrayList<>();
            if ((groupMap != null) && groupMap.containsKey(String.valueOf(dimension.getId()))) {
                _memberIds.addAll(groupMap.get(String.valueOf(dimension.getId())));
            } else if ((userDef != null) && (groupMap != null) && groupMap.containsKey(userDef)) {
                _memberIds.addAll(groupMap.get(userDef));
            } else {
                _memberIds.add(memberId);
            }

            List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(businessModelId,dimension.getNumber());
            for (Long _memberId : _memberIds) {
                kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, _memberId);
                if (member == null && viewIds != null ) {
                    for (Long vId : viewIds) {
                        kd.epm.eb.common.cache.impl.Member m = dimension.getMember(vId, _memberId);
                        if (m != null) {
                            member = m;
                            break;
                        }
                    }
                }
                if (member == null) {
                    continue;
                }
                // 根成员且不是多视图时，不追加过滤条件
                if (((member.getParentId() == null) || (member.getParentId().longValue() == 0))
                        && !(!isEb && viewIds != null && viewIds.size() > 1)) {
                    // This return leaves the whole method, so no condition is added for this
                    // dimension even when other listed members are not roots.
                    return;
                }
                if (member.isLeaf()) {
                    // For an EB user-defined dimension, the none member also adds 0, so records
                    // that store 0 in that column are matched too.
                    if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension) && isEb && member.getNumber().equals(dimension.getNoneNumber())){
                        memberIds.add(0L);
                    }
                    memberIds.add(_memberId);
                } else {
                    List<kd.epm.eb.common.cache.impl.Member> children = modelCacheHelper.getDetailChildren(member);
                    List<Long> cmemberIds = children.stream().map(BaseCache::getId).collect(Collectors.toList());
                    memberIds.addAll(cmemberIds);
                }
            }
            // If no member resolved, the condition falls back to memberId itself; one id gives "=
            // ?" and several ids give an IN list.
            sql.append(" and ", new Object[0]);
            if (memberIds.isEmpty()) {
                sql.append(field + " = ?", new Object[] { memberId });
            } else if (memberIds.size() == 1) {
                sql.append(field + " = ?", new Object[] { memberIds.get(0) });
            } else {
                sql.appendIn(field, memberIds);
            }
        }

        /**
         * When the rule group has an account set, the rule accounts replace the row account in an
         * IN list. Otherwise the row account goes through appendCondition with the non-EB flag.
         */
        private void appendAccountCondition(SqlBuilder sql, String field, kd.epm.eb.common.cache.impl.Dimension dimension,
                Long viewId, Long memberId, Map<String, Set<Long>> groupMap,Long businessModelId) {
            if (sql == null) {
                return;
            }
            if ((groupMap != null) && (!groupMap.isEmpty() && groupMap.containsKey("account"))) {
                List<Object> memberIds = new ArrayList<>(groupMap.get("account"));
                sql.append(" and ", new Object[0]);
                sql.appendIn(field, memberIds);
            } else {
                this.appendCondition(sql, field, dimension, viewId, memberId, false,businessModelId);
            }
        }

        /**
         * Filters the Period column by control type. Month control uses the member, or its detail
         * children for a non-leaf member. Quarter and half-year control read the month as the
         * number from the fourth character on, list every month of that quarter or half and look
         * them up in the Period tree. Other control types add no period condition, and an empty
         * lookup falls back to the member's own id.
         */
        private void appendPeriodCondition(SqlBuilder sql, String field, kd.epm.eb.common.cache.impl.Dimension dimension,
                Long viewId, Long memberId, int controlType) {
            if ((sql == null) || (dimension == null) || (memberId == null)) {
                return;
            }
            boolean ignPeriod = Boolean.FALSE;
            Set<Long> periodIds = Sets.newLinkedHashSet();
            Set<String> periodNums = Sets.newLinkedHashSet();
            kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, memberId);
            if (BgControlSettingTypeEnum.MONTH.getIndex() == controlType) {
                // 月控制：叶子成员取本期，非叶子成员取明细子成员
                if (member.isLeaf()) {
                    periodIds.add(memberId);
                } else {
                    List<kd.epm.eb.common.cache.impl.Member> children = modelCacheHelper.getDetailChildren(member);
                    periodIds.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
            } else if (BgControlSettingTypeEnum.QUARTER.getIndex() == controlType) {
                // 季控制：成员可能是季末月，也可能是月份，归属的是季
                int month = Integer.parseInt(member.getNumber().substring(3));
                // Example: if the text after the first three characters parses to 5, quarter
                // control lists months 4 to 6 and half-year control lists months 1 to 6.
                int begin, end;
                if (month <= 3) { // 1、2、3
                    begin = 1;
                    end = 3;
                } else if (month <= 6) { // 4、5、6
                    begin = 4;
                    end = 6;
                } else if (month <= 9) { // 7、8、9
                    begin = 7;
                    end = 9;
                } else { // 10、11、12
                    begin = 10;
                    end = 12;
                }
                for (int i = begin; i <= end; i++) {
                    periodNums.add(BgPeriodUtils.getPeriodMonth(i));
                }
            } else if (BgControlSettingTypeEnum.HALFYEAR.getIndex() == controlType) {
                // 半年控制：成员可能是半年末月（6，12），也可能是半年中月份（1，2，3，4，5）、（7，8，9，10，11），归属的是半年
                int month = Integer.parseInt(member.getNumber().substring(3));
                int begin, end;
                if (month <= 6) { // 1，2，3，4，5，6
                    begin = 1;
                    end = 6;
                } else { // 7，8，9，10，11，12
                    begin = 7;
                    end = 12;
                }
                for (int i = begin; i <= end; i++) {
                    periodNums.add(BgPeriodUtils.getPeriodMonth(i));
                }
            } else {
                ignPeriod = Boolean.TRUE;
            }
            if (!ignPeriod) {
                sql.append(" and ", new Object[0]);
                if (!periodNums.isEmpty()) {
                    periodIds.addAll(this.queryPeriodIds(periodNums, true));
                }
                if (periodIds.isEmpty()) {
                    periodIds.add(member.getId());
                }
                sql.appendIn(field, periodIds.toArray(new Object[periodIds.size()]));
            }
        }

        /**
         * Filters the BudgetPeriod column by control type; a member not found in the view adds no
         * condition. ignPeriod stays false here, so control types that are not listed leave the
         * set empty and the member's own id is used.
         */
        private void appendBgPeriodCondition(SqlBuilder sql, String field, kd.epm.eb.common.cache.impl.Dimension dimension,
                Long viewId, Long memberId, int controlType) {
            if ((sql == null) || (dimension == null) || (memberId == null)) {
                return;
            }
            boolean ignPeriod = Boolean.FALSE;
            Set<Object> periodIds = new HashSet<>();
            kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, memberId);
            if(member == null){
                return;
            }
            if (BgControlSettingTypeEnum.MONTH.getIndex() == controlType) {
                if (member.isLeaf()) {
                    periodIds.add(memberId);
                } else {
                    List<kd.epm.eb.common.cache.impl.Member> children = modelCacheHelper.getDetailChildren(member);
                    periodIds.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }
            } else if (BgControlSettingTypeEnum.YEAR.getIndex() == controlType
                    || BgControlSettingTypeEnum.MONTH_ADDUP.getIndex() == controlType || BgControlSettingTypeEnum.QUARTER_ADDUP.getIndex() == controlType) {
                // Year and cumulative control split the number on dots. The year is the first part
                // from its third character on, and the prefix of the second part picks all
                // half-years (HF), quarters (Q) or months (M) of that year. A number with one part
                // leaves the set empty, which falls back to the member id.
                String[] periods = member.getNumber().split("\\.");
                if (periods != null && periods.length > 0) {
                    Set<String> periodNums = new HashSet<>();
                    int cYear = Integer.parseInt(periods[0].substring(2));
                    if (periods.length > 1){
                        //成员 可能是季度、半年度、月份
                        if (periods[1].startsWith("HF")){
                            for (int i = 1; i <= 2; i++) {
                                periodNums.add(BgPeriodUtils.getBgPeriodHalfYear(cYear, i));
                            }
                        }else if (periods[1].startsWith("Q")){
                            for (int i = 1; i <= 4; i++) {
                                periodNums.add(BgPeriodUtils.getBgPeriodQuarter(cYear, i));
                            }
                        }else if (periods[1].startsWith("M")){
                            for (int i = 1; i <= 12; i++) {
                                periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                            }
                        }
                    }
                    periodIds.addAll(this.queryPeriodIds(periodNums, false));
                }
            } else if (BgControlSettingTypeEnum.QUARTER.getIndex() == controlType
                    || BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getIndex() == controlType) {
                // Quarter-type control takes the month from the second part after its first
                // character; for example, 8 gives months 7 to 9 of the year.
                String[] periods = member.getNumber().split("\\.");
                if (periods != null && periods.length > 0) {
                    int cYear = Integer.parseInt(periods[0].substring(2));
                    int cMonth = Integer.parseInt(periods[1].substring(1));
                    Set<String> periodNums = new HashSet<>();
                    if (cMonth <= 3) { // 1、2、3
                        for (int i = 1; i <= 3; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    } else if (cMonth <= 6) { // 4、5、6
                        for (int i = 4; i <= 6; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    } else if (cMonth <= 9) { // 7、8、9
                        for (int i = 7; i <= 9; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    } else { // 10、11、12
                        for (int i = 10; i <= 12; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    }
                    periodIds.addAll(this.queryPeriodIds(periodNums, false));
                }
            } else if (BgControlSettingTypeEnum.HALFYEAR.getIndex() == controlType
                    || BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getIndex() == controlType) {
                // Half-year control maps months up to 6 to months 1 to 6 and later months to 7 to
                // 12, so 9 gives 7 to 12.
                String[] periods = member.getNumber().split("\\.");
                if (periods != null && periods.length > 0) {
                    int cYear = Integer.parseInt(periods[0].substring(2));
                    int cMonth = Integer.parseInt(periods[1].substring(1));
                    Set<String> periodNums = new HashSet<>();
                    if (cMonth <= 6) {
                        for (int i = 1; i <= 6; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    } else {
                        for (int i = 7; i <= 12; i++) {
                            periodNums.add(BgPeriodUtils.getBgPeriodMonth(cYear, i));
                        }
                    }
                    periodIds.addAll(this.queryPeriodIds(periodNums, false));
                }
            }
            if (!ignPeriod) {
                if (periodIds.isEmpty()) {
                    periodIds.add(member.getId());
                }
                sql.append(" and ", new Object[0]);
                sql.appendIn(field, periodIds.toArray(new Object[periodIds.size()]));
            }
        }

        /**
         * Loads the ids of this model's members whose numbers are in the set, from the Period tree
         * when isEb is true and from the BudgetPeriod tree otherwise. An empty input or no match
         * gives an empty set.
         */
        private Set<Long> queryPeriodIds(Set<String> periodNumber, boolean isEb) {
            if (periodNumber == null || periodNumber.isEmpty()) {
                return Collections.emptySet();
            }
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", this.modelCacheHelper.getModelobj().getId()));
            builder.add(new QFilter("number", "in", periodNumber));
            Map<Object, DynamicObject> periodMap;
            if (isEb) {
                periodMap = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.Period.getMemberTreemodel(), "id, number", builder.toArrays());
            } else {
                periodMap = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number", builder.toArrays());
            }
            if (periodMap == null || periodMap.isEmpty()) {
                return Collections.emptySet();
            }
            return periodMap.values().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        }

        /**
         * transform row to BgControlRecord
         */
        private BgControlRecord transRow(Set<String> fields, Row row, List<kd.epm.eb.common.cache.impl.Dimension> dimensions, List<Map<String, Long>> conditions) {
            if ((fields == null) || (row == null) || (dimensions == null)) {
                return null;
            }
            String field = null;
            Long memberId = null;
            kd.epm.eb.common.cache.impl.Member member = null;
            Member _member = null;
            // With rule conditions, a row is kept only if some condition has every column present,
            // non-null and equal to its member id; the outer loop stops at the first fully
            // matching condition. Example: condition {col: 7, faccountid: 9} keeps a row with col
            // 7 and faccountid 9 and drops one with faccountid 8.
            if(!conditions.isEmpty()){
                Boolean flag = Boolean.FALSE;
                for (Map<String,Long> condition:conditions
                ) {
                    if (flag){
                        break;
                    }
                    for (Map.Entry<String,Long> entry:condition.entrySet()
                            ) {
                        if (fields.contains(entry.getKey()) && row.get(entry.getKey()) != null && row.getLong(entry.getKey()).equals(entry.getValue())){
                            flag = Boolean.TRUE;
                        }else {
                            flag = Boolean.FALSE;
                            break;
                        }
                    }
                }
                if (!flag){
                    return null;
                }
            }

            BgControlRecord record = new BgControlRecord();
            //  实体编号字段
            record.setEntityNumber(row.getString("fentitynumber"));
            //  业务单据id
            record.setBizId(row.getString("fbizid"));
            // 业务单据编号
            record.setBizNumber(row.getString("fbiznumber"));
            // 源发占用记录
            record.setRefBizId(row.getString("frefbizid"));
            // 创建时间
            record.setCreateTime(row.getDate("fcreatetime"));
            // creator
            record.setCreator(row.getLong("fcreatorid"));
            // control amount
            record.setAmount(row.getBigDecimal("famount"));
            // operation
            record.setOperation(row.getString("foperation"));
            // 以json字符串存储的流水数据
            record.setSerialJson(row.getString("fserialtextjson"));
            // Keys are registered with null values; queryBillInfo later replaces the values with
            // names.
            billInfoMap.put(record.getEntityNumber(), null);
            operationMap.put(record.getOperation(), null);

            // Each record adds its bill id under its entity number, so queryBillInfo can load all
            // bills of one entity in a single query.
            Map<String, DynamicObject> map = bizMap.getOrDefault(record.getEntityNumber(), new HashMap<>(16));
            map.put(record.getBizId(), null);
            bizMap.put(record.getEntityNumber(), map);

            boolean isEb = modelCacheHelper.getModelobj().isModelByEB();

            // For each dimension, the member id in its column is set on the record when it is
            // present, non-zero and found in the dimension. Entity and Account also resolve the
            // request org and the request account. Ids not found in the dimension become members
            // that carry only the id and are queued in orgMap or accountMap for a later name
            // lookup.
            for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    field = BgControlUtils.getUserDefinedIdField(dimension);
                } else if(isEb) {
                    field = (String) BgControlRecordUtils.getRecordFields().get(dimension.getNumber());
                } else {
                    field = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                }
                if (fields.contains(field)) {
                    memberId = row.getLong(field);
                    if ((memberId != null) && (memberId != 0)) {
                        member = dimension.getStructOfMember(memberId);
                        if (member != null) {
                            _member = Member.loadFormCache(member);
                            _member.setDimension(Dimension.loadFormCache(dimension));
                            record.setMember(_member);
                        }
                    }
                }

                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberId = row.getLong("freqorgunitid");
                    if ((memberId == null) || (memberId == 0)) {
                        continue;
                    }
                    member = dimension.getStructOfMember(memberId);
                    if (member == null) {
                        record.setReqOrgUnit(new Member(row.getLong("freqorgunitid")));
                        this.orgMap.put(row.getLong("freqorgunitid"), null);
                        continue;
                    }
                    _member = Member.loadFormCache(member);
                    _member.setDimension(Dimension.loadFormCache(dimension));
                    record.setReqOrgUnit(_member);
                }

                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    memberId = row.getLong("freqaccountid");
                    if ((memberId == null) || (memberId == 0)) {
                        continue;
                    }
                    member = dimension.getStructOfMember(memberId);
                    if (member == null) {
                        record.setReqAccount(new Member(row.getLong("freqaccountid")));
                        this.accountMap.put(row.getLong("freqaccountid"), null);
                        continue;
                    }
                    _member = Member.loadFormCache(member);
                    _member.setDimension(Dimension.loadFormCache(dimension));
                    record.setReqAccount(_member);
                }
            }
            // 收集申请组织、申请科目对应的基础资料，后续统一查询名称
            try {
                // Request base data is collected only when serial JSON is present; any exception
                // here is ignored, and the record is still returned.
                if (StringUtils.isNotEmpty(record.getSerialJson())) {
                    if (StringUtils.isNotEmpty(record.getReqAccBaseData()) && IDUtils.isNotEmptyLong(record.getReqAccId())) {
                        Map<Long, String> retMap = reqObjInfo.getOrDefault(record.getReqAccBaseData(), new HashMap<>());
                        retMap.put(record.getReqAccId(), null);
                        reqObjInfo.put(record.getReqAccBaseData(), retMap);
                    }

                    if (StringUtils.isNotEmpty(record.getReqEntBaseData()) && IDUtils.isNotEmptyLong(record.getReqEntId())) {
                        Map<Long, String> retMap = reqObjInfo.getOrDefault(record.getReqEntBaseData(), new HashMap<>());
                        retMap.put(record.getReqEntId(), null);
                        reqObjInfo.put(record.getReqEntBaseData(), retMap);
                    }
                }
            } catch (Exception e) {

            }
            return record;
        }

        /**
         * Returns true only for a negative amount with no refBizId whose operation is
         * releaseentry; such a record is treated as a release against its own bill.
         */
        private boolean hasClose(BgControlRecord record) {
            if (record == null) {
                return false;
            }
            //当记录的金额小于0：表示需要释放
            if (record.getAmount().compareTo(BigDecimal.ZERO) < 0
                    && StringUtils.isEmpty(record.getRefBizId())
                    && "releaseentry".equals(record.getOperation())
                    && (record.getOperation().contains("close") || record.getOperation().contains("release"))) {
                return true;
            }
            return false;
        }

        /**
         * Merges records that share bill number, request account, request org, entity, account,
         * change type and user-defined members. The first record kept receives the others'
         * amounts, and takes the create time and serial JSON of any later-dated one. The others
         * are removed from the list in place. Example: amounts 100 and -40 with the same key leave
         * one record of 60.
         */
        private void mergeRecords(List<kd.epm.eb.common.cache.impl.Dimension> dimensions, List<BgControlRecord> records) {
            Map<String, BgControlRecord> recordsMap= new HashMap<>(records.size());
            Iterator<BgControlRecord> iterator = records.iterator();
            StringBuilder info = new StringBuilder();
            while (iterator.hasNext()){
                BgControlRecord record = iterator.next();
                StringBuilder sb = new StringBuilder();
                sb.append(record.getBizNumber()).append('_').append(record.getReqAccountId()).append('_').append(record.getReqOrgUnitId()).append('_')
                        .append((Object) record.get(SysDimensionEnum.Entity.getNumber() + ".id")).append('_')
                        .append((Object) record.get(SysDimensionEnum.Account.getNumber() + ".id")).append('_')
                        .append(record.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber());
                for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                    if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        continue;
                    }
                    Member member = record.getMember(dimension.getNumber());
                    if (member != null) {
                        sb.append('_').append(member.getNumber());
                    }
                }

                String key = sb.toString();
                if (recordsMap.containsKey(key)){
                    BgControlRecord valueRecord = recordsMap.get(key);
                    valueRecord.setAmount(valueRecord.getAmount().add(record.getAmount()));
                    Date time1 = valueRecord.getCreateTime();
                    Date time2 = record.getCreateTime();
                    if (time1.compareTo(time2)<0){
                        valueRecord.setCreateTime(time2);
                        valueRecord.setSerialJson(record.getSerialJson());
                    }
                    iterator.remove();
                    continue;
                }
                recordsMap.put(key, record);
            }

            log.info(info.toString());
        }

        /**
         * fill records to entry
         */
        public void fillDetailRecord(IDataModel model, IFormView view, List<BgControlRecord> records) {
            if (model == null || view == null) {
                return;
            }
            if ((records == null) || records.isEmpty()) {
                return;
            }
            BgControlRecord record = null;
            StringBuilder memberStr = new StringBuilder();
            String refBizId;
            Member member;
            Map<String, BigDecimal> reqValueMap;
            Map<String, Map<String, BigDecimal>> caValueMap;
            Map<String, List<BigDecimal>> caDetailMap;
            List<BigDecimal> caDetail;
            BigDecimal value;
            Map<String, Map<String, Map<String, BigDecimal>>> occBills = Maps.newLinkedHashMap(); // 占用占用引用占用额
            Map<String, Map<String, List<BigDecimal>>> occDetails = Maps.newLinkedHashMap(); // 原始占用记录
            Map<String, Map<String, Map<String, BigDecimal>>> exeBills = Maps.newLinkedHashMap();
            Map<String, Map<String, List<BigDecimal>>> exeDetails = Maps.newLinkedHashMap();
            List<BgControlRecord> caOccupations = Lists.newLinkedList();
            // This first pass groups every record that references another bill, or is a release,
            // by the referenced bill id (its own bill id for releases), then by Occupation versus
            // any other change type, member key and request key, summing the amounts. occDetails
            // and exeDetails keep the single amounts. Referencing records that are not releases
            // are also collected in caOccupations.
            for (Iterator<BgControlRecord> it = records.iterator(); it.hasNext();) {
                record = it.next();
                boolean hasClose = hasClose(record);
                if (!(StringUtils.isNotEmpty(record.getRefBizId()) || hasClose)) {
                    // 如果不存在释放额，并且没有原始bizId，则跳过
                    continue;
                }
                refBizId = record.getRefBizId();
                if (hasClose) {
                    // 释放记录，设置原始bizId，是为了识别按占用和按无占用重启的释放额
                    refBizId = record.getBizId();
                }
                member = record.getMember(SysDimensionEnum.ChangeType.getNumber());
                if (member == null) {
                    // A grouped record without a change-type member stops the whole fill with an
                    // error.
                    throw new KDBizException(ResManager.loadKDString("控制记录的变动类型成员为空", "BgAvailBalanceListPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                String memberKey = record.getMemberKey(true);
                if ("Occupation".equals(member.getNumber())) {
                    caValueMap = occBills.computeIfAbsent(refBizId, f -> Maps.newLinkedHashMap());
                    caDetailMap = occDetails.computeIfAbsent(refBizId, f -> Maps.newLinkedHashMap());
                } else {
                    caValueMap = exeBills.computeIfAbsent(refBizId, f -> Maps.newLinkedHashMap());
                    caDetailMap = exeDetails.computeIfAbsent(refBizId, f -> Maps.newLinkedHashMap());
                }
                reqValueMap = caValueMap.computeIfAbsent(memberKey, f -> Maps.newLinkedHashMap());
                value = reqValueMap.computeIfAbsent(record.getReqKey(), f -> BigDecimal.ZERO);
                value = value.add(record.getAmount());
                reqValueMap.put(record.getReqKey(), value);
                caDetail = caDetailMap.computeIfAbsent(memberKey, f -> Lists.newLinkedList());
                caDetail.add(record.getAmount());
                if (!hasClose) {
                    caOccupations.add(record);
                }

            }

            // 查询单据、操作、组织、科目等名称
            this.queryBillInfo();

            // 移除源记录也在结果中的引用记录
            if (!caOccupations.isEmpty()) {
                // The remove flag is borrowed as a marker: caOccupations are flagged to build the
                // list of other records and then unflagged. Only referencing records whose source
                // bill and member key appear among those other records stay in caOccupations; they
                // are flagged again and removed. So a referencing record is shown only when its
                // source is absent.
                Set<String> noCaOccupationKeys = Sets.newHashSetWithExpectedSize(records.size());
                caOccupations.stream().forEach(f -> f.setRemove(true));
                List<BgControlRecord> noCaOccupations = new ArrayList<>(records);
                noCaOccupations.removeIf(f -> f.isRemove());
                caOccupations.stream().forEach(f -> f.setRemove(false));
                for (BgControlRecord _record : noCaOccupations) {
                    noCaOccupationKeys.add(_record.getBizId() + "!" + _record.getMemberKey(true));
                }
                for (Iterator<BgControlRecord> it1 = caOccupations.iterator(); it1.hasNext();) {
                    record = it1.next();
                    if (StringUtils.isNotEmpty(record.getRefBizId())
                            && !noCaOccupationKeys.contains(record.getRefBizId() + "!" + record.getMemberKey(true))) {
                        it1.remove();
                    }
                }
                caOccupations.stream().forEach(f -> f.setRemove(true));
                records.removeIf(f -> f.isRemove());
            }

            List<kd.epm.eb.common.cache.impl.Dimension> dimensions = modelCacheHelper.getDimensionList();
            log.info("before merge records size:" + records.size());
            log.info("before merge records:" + records.toString());
            // The merge runs after that removal, so removed referencing records are not summed
            // into others.
            this.mergeRecords(dimensions, records);
            log.info("after merge records size:" + records.size());
            log.info("after merge records:" + records.toString());


            // 加载用户名称
            Map<Long, DynamicObject> userName = BgControlRecordUtils.queryApplierName(records);

            // beginInit and endInit bracket the row writes, and one row is batch-created for each
            // record in the merged list.
            model.beginInit();
            model.batchCreateNewEntryRow(netherentity, records.size());
            int i = 0;
            DynamicObject entity = null;
            Map<String, Member> noneMap = new HashMap<>(10);
            // 第一次循环，悬挂冲减占用额 多余占用数量/金额
            int in = records.size();
            // This pass nets each Occupation or Execute record against the amounts that other
            // records referenced to its bill. If its amount is not below the referenced sum, the
            // sum is added and consumed; otherwise the sum is reduced by the amount and the net
            // becomes 0. Example: 100 against -30 gives 70, and -50 against -30 leaves 20 stored
            // and a net of 0. The net is stored as newAmount.
            for (i = 0; i < in; i++) {
                record = records.get(i);
                // 计算冲减额后才展示信息
                value = (BigDecimal) record.getAmount();
                if (value != null) {
                    member = record.getMember(SysDimensionEnum.ChangeType.getNumber());
                    if (member != null) {
                        if ("Occupation".equals(member.getNumber())) {
                            caValueMap = occBills.get(record.getBizId());
                        } else if ("Execute".equals(member.getNumber())) {
                            caValueMap = exeBills.get(record.getBizId());
                        } else {
                            caValueMap = null;
                        }
                        if (caValueMap != null) {
                            String memberKey = record.getMemberKey(true);
                            reqValueMap = caValueMap.get(memberKey);
                            if (reqValueMap != null && reqValueMap.get(record.getReqKey()) != null) {
                                if (value.compareTo(reqValueMap.get(record.getReqKey())) >= 0) {
                                    value = value.add(reqValueMap.get(record.getReqKey()));
                                    reqValueMap.remove(record.getReqKey());
                                } else {
                                    reqValueMap.put(record.getReqKey(), reqValueMap.get(record.getReqKey()).subtract(value));
                                    value = BigDecimal.ZERO;
                                }
                            }
                        }
                    }
                    record.setNewAmount(value);
                }

            }

            int in1 = records.size();
            for (i = 0; i < in1; i++) {
                record = records.get(i);
                entity = model.getEntryRowEntity(netherentity, i);
                // This second pass writes each row: names, operation, bill and creator data,
                // request account and org names, the netted amounts and the user-defined member
                // text.
                Member orgMember = (Member) record.getMember(SysDimensionEnum.Entity.getNumber());
                entity.set("orgunitname", orgMember != null ? orgMember.getName() : "");
                Member accountMember = (Member) record.getMember(SysDimensionEnum.Account.getNumber());
                entity.set("accountname", accountMember != null ? accountMember.getName() : "");
                entity.set("operation", getOperation(record));
                entity.set("billname", billInfoMap.get(record.getEntityNumber()));
                entity.set("billnumber", record.getEntityNumber());
                entity.set("biznumber", record.getBizNumber());
                entity.set("createtime", record.getCreateTime());
                entity.set("updatetime", record.getCreateTime());
                entity.set("bizid", record.getBizId());

                // A record with an applier id takes the user loaded by queryApplierName. Otherwise
                // the loaded bill's applier is used, or failing that its creator, and errors here
                // are ignored.
                Long applierId = record.getApplierId();
                if (IDUtils.isNotNull(applierId)) {
                    if (userName.containsKey(applierId)) {
                        entity.set("creator", userName.get(applierId));
                    }
                } else {
                    Map<String, DynamicObject> objectMap = bizMap.get(record.getEntityNumber());
                    if (objectMap != null) {
                        try {
                            DynamicObject dynamicObject = objectMap.get(record.getBizId());
                            if (dynamicObject != null) {
                                List<IDataEntityProperty> properties = dynamicObject.getDataEntityType().getProperties();
                                if (properties.stream().anyMatch(e -> CREATOR1.equals(e.getName()))) {
                                    DynamicObject applier = dynamicObject.getDynamicObject(CREATOR1);
                                    entity.set("creator", applier);
                                } else if (properties.stream().anyMatch(e -> CREATOR2.equals(e.getName()))) {
                                    DynamicObject creator = dynamicObject.getDynamicObject(CREATOR2);
                                    entity.set("creator", creator);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                }
                // Request names come from reqObjInfo when the record carries a base-data type and
                // id; otherwise from the record's own name or from the orgMap or accountMap
                // lookup.
                if (StringUtils.isNotEmpty(record.getReqAccBaseData()) && IDUtils.isNotEmptyLong(record.getReqAccId())) {
                    entity.set("reqaccountname", reqObjInfo.get(record.getReqAccBaseData()).get(record.getReqAccId()));
                } else {
                    entity.set("reqaccountname", StringUtils.isNotEmpty(record.getReqAccountName()) ? record.getReqAccountName() : accountMap.get(record.getReqAccountId()));
                }
                if (StringUtils.isNotEmpty(record.getReqEntBaseData()) && IDUtils.isNotEmptyLong(record.getReqEntId())) {
                    entity.set("reqorgunitname", reqObjInfo.get(record.getReqEntBaseData()).get(record.getReqEntId()));
                } else {
                    entity.set("reqorgunitname", StringUtils.isNotEmpty(record.getReqOrgUnitName()) ? record.getReqOrgUnitName() : orgMap.get(record.getReqOrgUnitId()));
                }
                String memberKey = record.getMemberKey(true);
                value = (BigDecimal) record.getAmount();
                member = record.getMember(SysDimensionEnum.ChangeType.getNumber());
                if (member != null) {
                    // Only Occupation and Execute rows get netted amounts; rows of other change
                    // types leave those columns empty.
                    switch (member.getNumber()) {
                        case "Occupation":
                            showOcOccAndExe(member.getNumber(), entity, record, value, record.getNewAmount(), memberKey,occBills, occDetails);
                            break;

                        case "Execute":
                            showOcOccAndExe(member.getNumber(), entity, record, value, (BigDecimal) record.getNewAmount(), memberKey, exeBills, exeDetails);
                            break;
                        default:
                    }
                }
                memberStr.setLength(0);

                // Builds dimension_member pairs for the user-defined dimensions joined by '!', for
                // example D1_a!D2_b once the trailing '!' is cut. For EB-by-model records without
                // a member, the dimension's none member is used and cached per dimension in
                // noneMap.
                for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
                    if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        continue;
                    }
                    member = record.getMember(dimension.getNumber());
                    if (member == null && record.getBizModel() != null && record.getBizModel().isEBByModel()) {
                        member = noneMap.get(dimension.getNumber());
                        if (member == null) {
                            kd.epm.eb.common.cache.impl.Member _member = dimension.getStructOfMember(dimension.getNoneNumber());
                            if (_member != null) {
                                member = new Member(_member.getId(), _member.getName(), _member.getNumber());
                                member.setDimension(new Dimension(dimension.getId(), dimension.getName(), dimension.getNumber()));
                            }
                            noneMap.put(dimension.getNumber(), member);
                        }
                    }
                    if (member != null) {
                        memberStr.append(dimension.getName()).append('_').append(member.getName()).append('!');
                    }
                }
                if (memberStr.length() > 0) {
                    memberStr.setLength(memberStr.length() - 1);
                    entity.set("nallmember", memberStr.toString());
                }
            }
            model.endInit();
            // The lower grid is set back to its first page before the view is updated.
            EntryGrid entryGrid = (EntryGrid)view.getControl(netherentity);
            entryGrid.setPageIndex(1);
            view.updateView(netherentity);
        }

        /**
         * Writes newValue into the column n plus the lowercased change type (noccupation or
         * nexecute), then applies the amounts still referenced to this bill. Each entry not above
         * newValue is consumed whole; each larger one is reduced by newValue, and newValue is
         * counted. When the counted total T is positive and at least |newValue|, all of newValue
         * moves into nwriteoff and the column becomes 0; otherwise nwriteoff gets T and the column
         * gets |newValue| - T. Example: newValue 70 with one entry of 40 gives writeoff 40 and 30
         * left.
         */
        private void showOcOccAndExe(@NotNull String changeType, @NotNull DynamicObject entity, @NotNull BgControlRecord record, BigDecimal value,
                                     BigDecimal newValue, @NotNull String memberKey, @NotNull Map<String, Map<String, Map<String, BigDecimal>>> caOccBills,
                                     @NotNull Map<String, Map<String, List<BigDecimal>>> caOccDetails) {
            // A record whose net was never computed, because its amount was null, keeps these
            // columns empty.
            if (newValue == null) {
                return;
            }
            String occuOrExe = "n" + changeType.toLowerCase(Locale.ROOT);
            Map<String, BigDecimal> caOccMap = null;
            BigDecimal caOccupation;
            entity.set(occuOrExe, newValue.stripTrailingZeros().toPlainString());
            Map<String, Map<String, BigDecimal>> occValueMap = caOccBills.get(record.getBizId());
            if (occValueMap != null) {
                // 获取原始占用额
                caOccMap = occValueMap.get(memberKey);
                if (caOccMap != null && !caOccMap.isEmpty()) {
                    // 累计总占用额
                    caOccupation = BigDecimal.ZERO;
                    for (Iterator<Map.Entry<String, BigDecimal>> it = caOccMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<String, BigDecimal> entry = it.next();
                        if (newValue.compareTo(entry.getValue()) >= 0) {
                            caOccupation = caOccupation.add(entry.getValue());
                            it.remove();
                        } else {
                            caOccupation = caOccupation.add(newValue);
                            entry.setValue(entry.getValue().subtract(newValue));
                        }
                    }
                    if (caOccupation.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal tmpValue = caOccupation.subtract(newValue.abs()); // 占用额 - 当前额
                        if (tmpValue.compareTo(BigDecimal.ZERO) >= 0) { // 不小于0，当前额全部计入冲减额
                            entity.set("nwriteoff", newValue.stripTrailingZeros().toPlainString());
                            entity.set(occuOrExe, BigDecimal.ZERO);
                        } else {
                            entity.set("nwriteoff", caOccupation.stripTrailingZeros().toPlainString());
                            entity.set(occuOrExe, newValue.abs().subtract(caOccupation).stripTrailingZeros().toPlainString());
                        }
                    }
                }

            }
        }

        /**
         * Replaces the null placeholders gathered by transRow. Bill names come from
         * eb_structofbill, operation names from eb_bgcontrolbizreg, request org names from bos_org
         * and then from bos_costcenter, and request account names from er_expenseitemedit.
         * Base-data names are loaded for each entity, and the bills themselves are loaded with
         * their applier or creator field.
         */
        private void queryBillInfo() {
            if (!billInfoMap.isEmpty()) {
                QFilter filter = new QFilter("number", "in", billInfoMap.keySet());
                Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_structofbill", "name, number", filter.toArray());
                for (DynamicObject obj : objs.values()) {
                    this.billInfoMap.put(obj.getString("number"), obj.getString("name"));
                }
            }
            if (!operationMap.isEmpty()) {
                QFilter filter = new QFilter("number", "in", operationMap.keySet());
                Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolbizreg", "name, number", filter.toArray());
                for (DynamicObject obj : objs.values()) {
                    this.operationMap.put(obj.getString("number"), obj.getString("name"));
                }
            }
            if (!orgMap.isEmpty()) {
                Set<Long> orgIds = new HashSet<>(this.orgMap.keySet());
                QFilter filter = new QFilter("id", "in", orgIds);
                Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name, number",filter.toArray());
                for (DynamicObject obj : objs.values()) {
                    this.orgMap.put(obj.getLong("id"), obj.getString("name"));
                    orgIds.remove(obj.getLong("id"));
                }
                // Only the ids that bos_org did not return are looked up as cost centers.
                if (!orgIds.isEmpty()) {
                    filter = new QFilter("id", "in", orgIds);
                    objs = BusinessDataServiceHelper.loadFromCache("bos_costcenter", "id, name, number", filter.toArray());
                    for (DynamicObject obj : objs.values()) {
                        this.orgMap.put(obj.getLong("id"), obj.getString("name"));
                    }
                }
            }
            if (!accountMap.isEmpty()) {
                QFilter filter = new QFilter("id", "in", accountMap.keySet());
                Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, name, number", filter.toArray());
                for (DynamicObject obj : objs.values()) {
                    this.accountMap.put(obj.getLong("id"), obj.getString("name"));
                }
            }
            if (!reqObjInfo.isEmpty()) {
                for (Map.Entry<String, Map<Long, String>> entry : reqObjInfo.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        Map<Long, String> KVmap = entry.getValue();
                        QFBuilder qfBuilder = QFBuilder.newQFilter().and("id", "in", KVmap.keySet());
                        String metadata = entry.getKey();
                        // 行政组织按组织结构查询，并限定树类型
                        if ("bos_adminorg".equals(metadata)){
                            // Administrative orgs are read from their structure entity, filtered
                            // by org id and by the given tree type.
                            metadata = "bos_adminorg_structure";
                            qfBuilder.add(new QFilter("org.id","in",KVmap.keySet()));
                            qfBuilder.add(new QFilter("view.treetype", "=", "01"));
                        }
                        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(metadata, "id, name, number", qfBuilder.toArray());
                        for (DynamicObject obj : objs.values()) {
                            KVmap.put(obj.getLong("id"), obj.getString("name"));
                        }
                    }
                }
            }
            // For each entity number the applier field is preferred to creator, matched without
            // regard to case. Bills are loaded by primary key and stored under the key's string
            // form, replacing the null placeholders. An entity without either field is skipped,
            // and any error is logged for that entity.
            if(bizMap!=null && !bizMap.isEmpty()){
                for (Map.Entry<String, Map<String, DynamicObject>> entry : bizMap.entrySet()) {
                    try {
                        IDataEntityType dataType = BusinessDataServiceHelper.newDynamicObject(entry.getKey()).getDataEntityType();
                        DataEntityPropertyCollection properties = dataType.getProperties();
                        String creatorField =null;
                       if(properties.stream().anyMatch(f->CREATOR1.equalsIgnoreCase(f.getName()))){
                            creatorField =CREATOR1;
                       }else if(properties.stream().anyMatch(f->CREATOR2.equalsIgnoreCase(f.getName()))){
                           creatorField =CREATOR2;
                       }
                       if(!StringUtils.isEmpty(creatorField)){
                           Map<String, DynamicObject> value = entry.getValue();
                           Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entry.getKey(), "id,"+creatorField,
                                   new QFilter(dataType.getPrimaryKey().getName(),"in", IDUtils.toLongs(value.keySet())).toArray());
                           if(objects !=null){
                               objects.entrySet().forEach(f->{
                                   DynamicObject object = value.put(String.valueOf(f.getKey()), f.getValue());
                               });
                           }
                       }

                    } catch (Exception e) {
                        log.error(e);
                    }

                }

            }
        }

        /**
         * Shows a registered operation as name(number) and an unregistered one as its raw number;
         * a null record gives an empty string.
         */
        private String getOperation(BgControlRecord record) {
            if (record == null) {
                return "";
            }
            String operationStr = operationMap.get(record.getOperation());
            if (operationStr != null) {
                return operationStr + "(" + record.getOperation() + ")";
            }
            return record.getOperation();
        }

    }
}
