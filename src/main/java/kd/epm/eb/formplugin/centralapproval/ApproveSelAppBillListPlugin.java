/*
 * Runs a selection dialog that shows approval bills as a tree of organisations and hands the
 * ticked bill ids back to the parent view. afterCreateNewData builds the rows from the
 * organisation tree (getOrgTree), the approval bills (getAppBillLsts2) and any report bills, and
 * caches the full list as "entryData". It then writes the rows through setListData, which also
 * stores in "lockRows" the rows whose checkbox must stay disabled. A status filter rebuilds the
 * grid from "entryData" plus the ancestors of matching rows, and the locks are applied again there
 * and on every grid bind. On OK, getSelectedBillIds returns every ticked bill id and stores in the
 * parent's page cache a subset with nested organisations pruned.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 申请单选择插件
 *
 */
public class ApproveSelAppBillListPlugin extends AbstractFormPlugin implements RowClickEventListener,EntryGridBindDataListener, SelectRowsEventListener {

    /**
     * Key of the tree entry; the model entry and the TreeEntryGrid control share it.
     */
    private static final String TREE_ENTRYENTITY = "treeentryentity";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    /**
     * Filter field; a change to it makes propertyChanged rebuild the grid by bill status.
     */
    private static final String appbillstatusfilter = "appbillstatusfilter";
    /**
     * Initial capacity used for several lists and sets.
     */
    private static final Integer INI=16;

    private static final Log log = LogFactory.getLog(ApproveSelAppBillListPlugin.class);
    /**
     * Prefix put in front of every log message of this plugin.
     */
    private final static String LOGINFO="selectapprovebill:";

    /**
     * Columns disabled on every row after each fill and bind; the "sel" checkbox is disabled only
     * for rows listed in the "lockRows" page cache.
     */
    private final static String[] lockFields={"orgnum","orgname","appbillno","appbillstatus","appbillid","sourebillno"};



    @Override
    public void initialize() {
        super.initialize();
        //注册监听
        this.addClickListeners(new String[] { BTN_OK,BTN_CANCEL });
        // The select-rows listener goes on the grid here; the data-bind and row-click listeners
        // are added in registerListener and beforeBindData.
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
        entryGrid.addSelectRowsListener(this); // 监听
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control actionControl = (Control) evt.getSource();
        String actionKey = actionControl.getKey();
        // Only OK is handled in this method: the selected ids go back to the parent before the
        // view closes.
        if(actionKey.equals(BTN_OK)){
            //返回申请单ids
            this.getView().returnDataToParent(this.getSelectedBillIds());
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // The grid is rebuilt from the cached full list, not from the current rows, so clearing
        // the filter brings every row back.
        if(appbillstatusfilter.equals(name)){
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            // Rows are removed first because setListData writes values at indices 0..n-1 of the
            // entry.
            this.getModel().deleteEntryData(TREE_ENTRYENTITY);
            String entryData = this.getPageCache().get("entryData");

            // "entryData" is written only once, in afterCreateNewData, so each filter starts from
            // the unfiltered list.
            List<ApproveSelAppBillEntity> appBills = SerializationUtils.fromJsonStringToList(entryData, ApproveSelAppBillEntity.class);

            // A null or empty filter value skips filtering and shows the whole cached list.
            if(newValue != null && StringUtils.isNotEmpty(newValue.toString())){
                // Rows with no status are dropped before the match, and the filter value is
                // compared with the status string by equals.
                Set<ApproveSelAppBillEntity> appBillsFilter = appBills.stream().filter(item -> item.getAppBillStatus()!=null).filter(item -> newValue.equals(
                        item.getAppBillStatus())).collect(Collectors.toSet());

                //按pid 逐级查找对应的父级
                Set<Long> pidSet = appBillsFilter.stream().map(ApproveSelAppBillEntity::getParentId).collect(Collectors
                        .toSet());
                //父级
                List<ApproveSelAppBillEntity> appBillsFilter2 = appBills.stream().filter(item -> pidSet.contains(item.getSumOrgId()))
                        .collect(Collectors.toList());
                // Ancestors are added level by level, matching each row's parentId to another
                // row's sumOrgId. Example: a match at org 3 with parent 2, whose parent is root 1
                // (parentId 0): the passes add org 2, then org 1, then look for sumOrgId 0, find
                // none and stop.
                while(!appBillsFilter2.isEmpty()){
                    appBillsFilter.addAll(appBillsFilter2);
                    Set<Long> pidSet2 = appBillsFilter2.stream().map(ApproveSelAppBillEntity::getParentId).collect(Collectors
                            .toSet());
                    appBillsFilter2 = appBills.stream().filter(item -> pidSet2.contains(item.getSumOrgId()))
                            .collect(Collectors.toList());
                }

                //转换集合排序
                ArrayList<ApproveSelAppBillEntity> appBillsListFilter = new ArrayList(appBillsFilter);

                //按组织编码排序
                appBillsListFilter.sort((o1, o2)->{
                    // Rows are ordered by plain string order of the org number, and every row must
                    // carry a non-null number for compareTo.
                    String sumOrgNumber1 = o1.getSumOrgNumber();
                    String sumOrgNumber2 = o2.getSumOrgNumber();
                    return sumOrgNumber1.compareTo(sumOrgNumber2);
                });

                // No preselection or child-org set is passed when refilling after a filter.
                this.setListData(appBillsListFilter,null,null);
            }else{
                this.setListData(appBills,null,null);
            }
            //锁定行
            String lockRows = this.getPageCache().get("lockRows");
            // setListData has just rewritten "lockRows" for the filtered rows, so its indices
            // match the new row order.
            List<Integer> needLockRows = new ArrayList<>(INI);
            if (lockRows != null && !lockRows.isEmpty()) {
                needLockRows = (List<Integer>) SerializationUtils.fromJsonString(lockRows, List.class);
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                // Every row gets its lockFields disabled; the checkbox is disabled only for rows
                // whose bill status is not D.
                this.getView().setEnable(false, i, lockFields);//锁定单元格
                if(needLockRows.contains(i)){
                    this.getView().setEnable(false, i, new String[] {"sel"});//锁定行复选框
                }
            }

        }
    }

    /**
     * 获取选中的申请单ID
     * @return
     */
    private Set<Long> getSelectedBillIds() {
        // "returns" collects every ticked bill id. numberAndIds maps org long number to bill id
        // and is pruned for nesting, and only its values go to the parent cache.
        Set<Long> returns = new HashSet<Long>();
        Map<String, Long> numberAndIds = new HashMap<>(16);
        TreeEntryGrid treeGrid = this.getControl(TREE_ENTRYENTITY);
        // With no entry data the empty set is returned and the parent's cache is not written.
        if(treeGrid.getEntryData()==null){
            return returns;
        }
        // Rows are read by index from 0 up to the grid data's end index.
        int i = treeGrid.getEntryData().getEndIndex();
        for (int j = 0; j < i; j++) {
            // "sel" is cast to Boolean, so every row in range must hold a checkbox value.
            if ((Boolean) this.getModel().getValue("sel", j)) {
                Long appBillId = ConvertUtils.toLong(this.getModel().getValue("appbillid", j));
                // Rows whose id converts to 0 are skipped, so they affect neither set.
                if (appBillId != 0){
                    returns.add(appBillId);
                    String longNumber = this.getModel().getValue("orglongnum", j).toString();
                    // The result depends on order. With {"E01":1} kept, a later "E01!A1" matches
                    // as a descendant; removing it is a no-op and it is not added, so E01 stays.
                    // With {"E01!A1":2} kept, a later "E01" removes E01!A1 and is not added
                    // either. An equal long number removes the kept entry.
                    Set<String> repeatNumbers = this.getRepeatNumber(numberAndIds, longNumber);
                    if (repeatNumbers.size() == 0){
                        numberAndIds.put(longNumber, appBillId);
                    }else {
                        repeatNumbers.forEach(item -> {
                            numberAndIds.remove(item);
                        });
                    }
                }
            }
        }

        //将过滤后的，存在pageCache
        final Set<Long> billIds = new HashSet<>(numberAndIds.values());
        // The pruned ids go to the parent view's page cache under "selBillAfterFilter"; the
        // unpruned set is what is returned.
        this.getView().getParentView().getPageCache().put("selBillAfterFilter", SerializationUtils.toJsonString(billIds));

        return returns;
    }

    /**
     * 查找与给定长编码存在上下级包含关系的已选长编码
     * @param numberAndIds
     * @param number
     * @return
     */
    private Set<String> getRepeatNumber(Map<String, Long> numberAndIds, String number){
        Set<String> repeatNumbers = new HashSet<>(16);
        // An empty map or an empty number gives no matches, so the caller simply stores the
        // number.
        if (numberAndIds.size() == 0 || StringUtils.isEmpty(number)){
            return repeatNumbers;
        }
        Set<String> numbers = numberAndIds.keySet();
        // The result holds kept numbers equal to or below the given number. If the given number
        // lies below a kept one, it holds the given number itself, which is not a key of the map.
        for (String num : numbers) {
            //自动过滤上级单位填报
            // A long number is an ancestor only up to a "!": "E01!A1" is not above "E01!A10".
            if (num.equals(number) || num.startsWith(number + "!")){
                repeatNumbers.add(num);
            }else if(number.startsWith(num + "!")){
                repeatNumbers.add(number);
            }
        }
        return repeatNumbers;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "id" and "reportBillNos" arrive as Base64-serialised sets, and "selappbills" arrives as
        // a JSON set.
        String appids =  (String)formShowParameter.getCustomParam("id");
        String reportBillNosStr = (String)formShowParameter.getCustomParam("reportBillNos");
        String selappbills =  (String)formShowParameter.getCustomParam("selappbills");
        Long orgid = (Long)formShowParameter.getCustomParam("org");
        Long modelid= (Long)formShowParameter.getCustomParam("model");
        Long bizModelId= (Long)formShowParameter.getCustomParam("bizModel");
        // With no bill ids the dialog stays empty and "entryData" is never cached.
        if(StringUtils.isEmpty(appids)){
            log.info(LOGINFO+"appids is null");
            return;
        }

        // 填报单编号集合
        Map<Object, DynamicObject> dynamicObjectMap = new HashMap<>(16);
        // Report bills are loaded by bill number with their org id, name, number and status, keyed
        // by the map returned from loadFromCache.
        if (StringUtils.isNotEmpty(reportBillNosStr)) {
            Set<String> reportBillNos = (Set<String>)SerializationUtils.deSerializeFromBase64(reportBillNosStr);
            dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", "billnumber,org.id,org.name,org.number,billstatus",
                    new QFilter[] { new QFilter("billnumber", "in", reportBillNos) });
        }


        //查询单据信息
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(appids);
        // An empty id set is only logged; getAppInfos then returns null and every organisation
        // gets a row with no bill.
        if(ids==null || ids.size()==0 ){
            log.info(LOGINFO+"ids is null");
        }
        Set<Long> selappbillIds=null;
        if(selappbills!=null && !selappbills.isEmpty()){
            selappbillIds = (Set<Long>) SerializationUtils.fromJsonString(selappbills, Set.class);
        }
        log.info(LOGINFO+"begin getOrgTree");
        // Maps each org id below the chosen org to its parent id; the chosen org maps to 0 and
        // becomes the root row.
        Map<Long, Long> orgTrees = getOrgTree(modelid,bizModelId,orgid); //子组织:父组织

        log.info(LOGINFO+"begin getOrgTree");
        // 父组织汇总直接相加，所以没有直接子组织
        final Set<Long> directChildrenOrgs = null;

        // Rows are built per organisation in orgTrees; child-org grouping is not used, so null is
        // passed on to setListData.
        log.info(LOGINFO+"begin getAppBillLsts");
        List<ApproveSelAppBillEntity> appBills = this.getAppBillLsts2(modelid,bizModelId,orgTrees,ids);
        //体现填报组织
        Set<ApproveSelAppBillEntity> reportBills = new HashSet<>(16);
        // Each report bill is matched to rows of the same org. The first match fills a row that
        // lacks a source or approval bill number; the others become extra rows. Example: org 7 has
        // a row with no bill and report bills R1 and R2: R1 fills the row and R2 becomes a new
        // row.
        if (dynamicObjectMap.size() > 0){
            List<Long> reportEntityIds = new ArrayList<>(16);
            Iterator<ApproveSelAppBillEntity> iterator = appBills.iterator();
            while (iterator.hasNext()) {
                ApproveSelAppBillEntity appBill = iterator.next();
                for (Map.Entry<Object,DynamicObject> entry : dynamicObjectMap.entrySet()){
                    DynamicObject value = entry.getValue();
                    if (appBill.getSumOrgId().equals(value.getLong("org.id"))){
                        Long reportEntityId = value.getLong("org.id");
                        if (reportEntityIds.contains(reportEntityId)){
                            this.addRowApproveSelAppBillEntity(orgTrees, value, reportBills);
                        }else {
                            // A row that already has both numbers is left as it is, and the report
                            // bill gets its own row instead.
                            if (appBill.getSourceBillno() == null || appBill.getAppBillNo() == null){
                                appBill.setSourceBillno(value.getString("billnumber"));
                                appBill.setAppBillStatus(value.getString("billstatus"));
                                reportEntityIds.add(appBill.getSumOrgId());
                            }else {
                                this.addRowApproveSelAppBillEntity(orgTrees, value, reportBills);
                            }

                        }
                    }
                }
            }
        }
        // Report rows are merged in, and the combined list is then ordered by org number so
        // parents and children sit in code order.
        appBills.addAll(reportBills);
        appBills.sort(new Comparator<ApproveSelAppBillEntity>() {
            @Override
            public int compare(ApproveSelAppBillEntity o1, ApproveSelAppBillEntity o2) {
                String sumOrgNumber1 = o1.getSumOrgNumber();
                String sumOrgNumber2 = o2.getSumOrgNumber();
                return sumOrgNumber1.compareTo(sumOrgNumber2);
            }
        });

        //设置显示数据
        log.info(LOGINFO+"begin setListData");
        // The flag keeps the first full list in the cache, so later runs do not overwrite the
        // source used by the status filter.
        String entryDataHasCache = this.getPageCache().get("entryDataHasCache");
        if (!Boolean.parseBoolean(entryDataHasCache)) {
            this.getPageCache().put("entryDataHasCache", "true");
            this.getPageCache().put("entryData", SerializationUtils.toJsonString(appBills));
        }


        // The selected ids are passed on, but lock state comes only from bill status.
        this.setListData(appBills,selappbillIds,directChildrenOrgs);
    }

    /**
     * 构建填报数据实体
     * @param orgTrees
     * @param value
     * @param reportBills
     */
    private void addRowApproveSelAppBillEntity(Map<Long, Long> orgTrees, DynamicObject value, Set<ApproveSelAppBillEntity> reportBills) {
        ApproveSelAppBillEntity appBillSingle = new ApproveSelAppBillEntity();
        // A new global id keeps this row's tree id apart from the organisation row that has the
        // same org.
        appBillSingle.setSumOrgId(GlobalIdUtil.genGlobalLongId());
        // The parent is the parent of the report bill's org, so the row sits beside that org's
        // row; for the root org this is 0 and it shows as a group node.
        appBillSingle.setParentId(orgTrees.get(value.getLong("org.id")));
        appBillSingle.setSumOrgNumber(value.getString("org.number"));
        appBillSingle.setSumOrgName(value.getString("org.name"));
        appBillSingle.setSourceBillno(value.getString("billnumber"));
        appBillSingle.setAppBillStatus(value.getString("billstatus"));
        reportBills.add(appBillSingle);
    }


    /**
     * Copies the bill, status and both sets of org fields and gives the copy a new pkID; parentId,
     * source bill number and long number are not copied.
     */
    private ApproveSelAppBillEntity copyAppBill(ApproveSelAppBillEntity appBill){
        ApproveSelAppBillEntity appBillSingle=new ApproveSelAppBillEntity();

        appBillSingle.setAppBillId(appBill.getAppBillId());
        appBillSingle.setAppBillNo(appBill.getAppBillNo());
        appBillSingle.setAppBillStatus(appBill.getAppBillStatus());
        appBillSingle.setPkID(GlobalIdUtil.genGlobalLongId()); //生成唯一ID

        appBillSingle.setSumOrgId(appBill.getSumOrgId());
        appBillSingle.setSumOrgNumber(appBill.getSumOrgNumber());
        appBillSingle.setSumOrgName(appBill.getSumOrgName());

        appBillSingle.setOrgId(appBill.getOrgId());
        appBillSingle.setOrgNumber(appBill.getOrgNumber());
        appBillSingle.setOrgName(appBill.getOrgName());

        return appBillSingle;
    }
    /**
     * 查找组织树
     *
     * @param modelid
     * @param bizModelId
     * @param orgid
     * @return
     */
    private Map<Long, Long> getOrgTree(Long modelid,Long bizModelId, Long orgid) {
        // 参数校验
        if (modelid == null) {
            // A null model or org, an unknown org member, or a null member list makes the method
            // return null instead of a map.
            return null;
        }
        if (orgid == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // Members are looked up in the entity dimension view bound to the business model.
        Long dimViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());

        Member org = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, orgid);
        if (org == null) {
            return null;
        }

        // 查询组织下的成员
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId,
                org.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        // The members come from the RangeEnum.ALL_EXCLUDE range under the org's number.
        if (members == null) {
            return null;
        }
        // 返回组织 id/父组织id
        Map<Long, Long> returns = new HashMap<>(members.size());
        // 遍历填充
        for (Member member : members) {
            // Each member maps its own id to its parent id.
            returns.put(member.getId(), member.getParentId());
        }
        // 当前组织作为根节点，父组织置为0
        returns.put(orgid, 0L);
        // Example: root 1 with child 2, and child 3 under 2, gives {2:1, 3:2, 1:0}.
        return returns;
    }

    /**
     * 查找上报数据
     *
     * @param ids
     * @return
     */
    private List<ApproveBill> getAppInfos(Set<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        // Loads approval bills whose id is in the set; a null or empty set returns null without a
        // query.
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "in", ids));
        return approveBills;
    }

    /**
     * 查找直接子组织
     *
     * @param orgTrees
     * @param parentOrgId
     * @return
     */
    private Set<Long> getChildrenOrgs(Map<Long, Long> orgTrees, Long parentOrgId) {
        if (orgTrees == null || orgTrees.size() == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(INI);
        for (Map.Entry<Long, Long> orgTree : orgTrees.entrySet()) {
            // Entries whose parent equals their own id are skipped.
            if (orgTree.getValue().compareTo(orgTree.getKey()) == 0)
                continue;// 组织节点不处理;
            // Example: with {2:1, 3:2, 1:0} and parent 1 the result is {2}, since only direct
            // children match.
            if (orgTree.getValue().compareTo(parentOrgId) == 0) {
                returns.add(orgTree.getKey());
            }
        }
        return returns;
    }


    /**
     * 根据组织返回父PkID
     *
     * @param orgTrees
     * @param appBills
     * @param childrenOrgId
     * @return
     */
    private Long getParentPKID(Map<Long, Long> orgTrees, List<ApproveSelAppBillEntity> appBills, Long childrenOrgId) {
        if (orgTrees == null || orgTrees.size() == 0) {
            return 0L;
        }
        if (appBills == null || appBills.size() == 0) {
            return 0L;
        }

        // An org missing from the map, or the root in the form orgId to itself, yields 0L; a root
        // mapped to 0 also yields 0L because no row has sumOrgId 0.
        Long parentOrgId = orgTrees.get(childrenOrgId);

        // 如果是根节点
        if (parentOrgId == null || parentOrgId.compareTo(childrenOrgId) == 0)
            return 0L;

        // 否则根据父组织,找到父节点
        for (ApproveSelAppBillEntity appBill : appBills) {
            // The first row in list order whose org is the parent supplies the pkID.
            if (appBill.getSumOrgId().compareTo(parentOrgId) == 0) {
                return appBill.getPkID();
            }
        }
        return 0L;

    }

    /**
     * 获取子组织单据集合
     *
     * @param appBills
     * @param childrenOrgIds
     * @return
     */
    private List<ApproveSelAppBillEntity> getChildrenRowsBySingleOrg(List<ApproveSelAppBillEntity> appBills,
                                                               Set<Long> childrenOrgIds) {
        if (appBills == null || appBills.size() == 0) {
            return null;
        }
        List<ApproveSelAppBillEntity> reuturns = new ArrayList<>(INI);
        for (ApproveSelAppBillEntity appBill : appBills) {
            // childrenOrgIds must be non-null; matching rows keep their list order.
            if (childrenOrgIds.contains(appBill.getSumOrgId())) {
                reuturns.add(appBill);
            }
        }
        return reuturns;
    }

    /**
     * 设置列表数据
     *
     * @param appBills
     * @param selappbillIds
     * @param directChildrenOrgs
     */
    private void setListData(List<ApproveSelAppBillEntity> appBills, Set<Long> selappbillIds, Set<Long> directChildrenOrgs) {
        // Null or empty input leaves the grid and the "lockRows" cache as they were.
        if (appBills == null || appBills.size() == 0) {
            log.info(LOGINFO+"appBills is null");
            return;
        }
        log.info(LOGINFO+"appBills.count:"+appBills.size());
        // Values are written at index j, which lines up with the new rows only when the entry was
        // empty before the call.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, appBills.size());
        int i = 0;

        List<Integer> needLockRows =new ArrayList<>(INI); //需要锁定的行
        int expandIndex=0;
        for (int j = 0; j < rowIndex.length; j++) {
            ApproveSelAppBillEntity appBill = appBills.get(j);
            //设置对应的值
            this.getModel().setValue("orgnum",appBill.getSumOrgNumber(),j);
            this.getModel().setValue("orglongnum",appBill.getSumOrgLongNumber(),j);
            this.getModel().setValue("orgname",appBill.getSumOrgName(),j);
            this.getModel().setValue("appbillno",appBill.getAppBillNo(),j);
            this.getModel().setValue("sourebillno",appBill.getSourceBillno(),j);
            this.getModel().setValue("appbillstatus",appBill.getAppBillStatus(),j);
            this.getModel().setValue("appbillid",appBill.getAppBillId(),j);
            // The row id and "pid" let the tree grid nest each row under the row whose id equals
            // its parent.
            this.getModel().setValue(TREE_ENTRYENTITY+".id",appBill.getSumOrgId(),j);
            this.getModel().setValue("pid",appBill.getParentId(),j);

            // parentId must be non-null. Rows with parent 0 become group nodes, and the last such
            // row is the one expanded.
            if(appBill.getParentId().longValue()==0){
                this.getModel().setValue("isgroupnode",true,j);
                expandIndex=j;
            }

            //单据状态不是D,需要锁定行
            if(!"D".equalsIgnoreCase(appBill.getAppBillStatus())){
                // A null status also fails the D check, so those rows are locked too; i always
                // equals j here.
                needLockRows.add(i);
            }
            i++;
        }



        //展开行
        TreeEntryGrid treeGrid = this.getControl(TREE_ENTRYENTITY);
        // Only one node is expanded: the last root row, or row 0 when none has parent 0.
        treeGrid.expandOne(expandIndex);

        // 将需要锁定的行放在pagecache中
        if (needLockRows.size() > 0) {
            // An empty string clears locks left from an earlier fill, so a filter never reuses old
            // indices.
            this.getPageCache().put("lockRows", SerializationUtils.toJsonString(needLockRows));
        }else {
            this.getPageCache().put("lockRows", "");
        }

        // Pushes the entry's new values to the client grid.
        this.getView().updateView(TREE_ENTRYENTITY);//更新指定分录

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定数据监听
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
        // Puts this plugin on the grid's data-bind events so entryGridBindData can apply locks.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 绑定数据监听
        EntryGrid entryGrid = this.getControl(TREE_ENTRYENTITY);
        // The data-bind listener is added here as well, together with the row-click listener.
        entryGrid.addDataBindListener(this);
        // 树行点击
        entryGrid.addClickListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 初始化行锁定
        String lockRows = this.getPageCache().get("lockRows");
        List<Integer> needLockRows = new ArrayList<>(INI);
        if (lockRows != null && !lockRows.isEmpty()) {
            needLockRows = (List<Integer>) SerializationUtils.fromJsonString(lockRows, List.class);
        }
        // 绑定数据时锁定单元格及需锁定行的复选框
        for (RowDataEntity row : e.getRows()) {
            // Only the rows in this bind event are handled, by their index in the whole entry.
            int rowIndex = row.getRowIndex();
            // Locks come from "lockRows" in the page cache, as last written by setListData.
            this.getView().setEnable(false, rowIndex, lockFields);//锁定单元格
            if(needLockRows.contains(rowIndex)){
                this.getView().setEnable(false, rowIndex, new String[] {"sel"});//锁定行复选框
            }
        }
    }

    /**
     * Empty body, and super is not called.
     */
    @Override
    public void afterBindData(EventObject e) {

    }
    //构建填报组织层级
    private List<ApproveSelAppBillEntity> getAppBillLsts2(Long modelId,Long bizModelId,Map<Long, Long> orgTrees,
                                                          Set<Long> ids) {
        // 获取填报 下报数据
        List<ApproveBill> appBillsOld = getAppInfos(ids);
        // Only main bills or bills with no parent id are kept; a null result from getAppInfos
        // leaves the list empty.
        List<ApproveBill> appBills = new ArrayList<>(16);
        if (appBillsOld != null){
            appBills = appBillsOld.stream().filter(e -> e.isMainbill() || IDUtils.isNull(e.getParentId())).collect(Collectors.toList());
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // Rows follow the iteration order of orgTrees; afterCreateNewData sorts them afterwards.
        List<ApproveSelAppBillEntity> returns =new ArrayList<>(orgTrees.size());

        // 遍历填充 行:位于那个组织
        for (Map.Entry<Long, Long> org : orgTrees.entrySet()) {
            Long orgid=org.getKey();
            Long parentOrgId=org.getValue(); //父组织
            List<ApproveBill> findbills=new ArrayList<>(16);
            if(appBills!=null){
                // Bills are linked to an organisation by their report entity id.
                findbills=appBills.stream().filter(s-> orgid.equals(s.getReportEntity())).collect(Collectors.toList());
            }

            if (!findbills.isEmpty()) {
                for (ApproveBill appBill:findbills){
                    ApproveSelAppBillEntity appBillSingle=new ApproveSelAppBillEntity();
                    // The org ids already used are taken before this row is added, to spot a
                    // second bill of the same org.
                    List<Long> appSumOrg = returns.stream().map(ApproveSelAppBillEntity::getSumOrgId).collect(Collectors.toList());
                    returns.add(appBillSingle);
                    String applybillno="";
                    List<ApproveBillEntry> approveBillEntries = appBill.getApproveBillEntries();
                    //赋值审批单号
                    if(approveBillEntries!=null && !approveBillEntries.isEmpty()){
                        // Only the first entry is used: its non-blank sum bill number wins,
                        // otherwise its report bill number is used.
                        ApproveBillEntry entry = approveBillEntries.get(0);
                        String sumbillno = entry.getSumBillNo();
                        String reportbillno = entry.getReportBillNo();
                        applybillno=reportbillno;
                        if(StringUtils.isNotEmpty(sumbillno) && StringUtils.isNotEmpty(sumbillno.trim())){
                            applybillno=sumbillno;
                        }
                    }
                    appBillSingle.setAppBillId(appBill.getId());
                    //应该获取审批单的填报单号
                    appBillSingle.setSourceBillno(applybillno);
                    appBillSingle.setAppBillNo(appBill.getBillNo());
                    // The status is stored as its number code, which setListData tests against D.
                    appBillSingle.setAppBillStatus(appBill.getBillStatus().getNumber());

                    Long reportEntityId = appBill.getReportEntity();
                    appBillSingle.setSumOrgId(reportEntityId);
                    // Every bill row of an org hangs under that org's parent, not under the org
                    // itself.
                    appBillSingle.setParentId(parentOrgId);


                    Long dimViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
                    // Long number, number and name come from the entity dimension view; an unknown
                    // member leaves them unset.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, reportEntityId);
                    if(member != null ){
                        appBillSingle.setSumOrgLongNumber(member.getLongNumber());
                        appBillSingle.setSumOrgNumber(member.getNumber());
                        appBillSingle.setSumOrgName(member.getName());
                    }

                    //组织已存在时生成新ID，避免重复
                    if(appSumOrg.contains(reportEntityId)){
                        // Example: org 5 with bills B1 and B2 gives B1 the id 5 and B2 a new
                        // global id, so both rows sit under org 5's parent with unique tree ids.
                        appBillSingle.setSumOrgId(GlobalIdUtil.genGlobalLongId());
                    }

                }

            }
            else {
                // An org with no bill still gets a row, so the tree keeps its levels; the row has
                // no bill id, number or status.
                ApproveSelAppBillEntity appBillSingle=new ApproveSelAppBillEntity();
                returns.add(appBillSingle);

                Long orgId= org.getKey();
                Long reportEntityId = orgId;
                appBillSingle.setSumOrgId(reportEntityId);
                appBillSingle.setParentId(parentOrgId);

                Long dimViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, reportEntityId);
                if(member != null ){
                    appBillSingle.setSumOrgLongNumber(member.getLongNumber());
                    appBillSingle.setSumOrgNumber(member.getNumber());
                    appBillSingle.setSumOrgName(member.getName());
                }

            }
        }
        return returns;
    }


}
