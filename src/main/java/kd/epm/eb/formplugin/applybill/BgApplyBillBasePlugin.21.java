package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener
		,TabSelectListener, BeforeF7SelectListener, RowClickEventListener
		, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener
		, SelectRowsEventListener, IApplyBill, MainPage {


    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);


    //驳回人选择后的回调：生成驳回单及驳回日志，通知驳回人，并标记所选行为驳回
    private void handleViewRejectAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        RejectUserDto rejectUserDto = (RejectUserDto) returnData;
        Long userId = rejectUserDto.getUserId();
        String spNumber = getBillNumber();
        String bhNumber = RejectBillService.getInstance().getBhNumber(spNumber);
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Maps the current tab key to its entry key, e.g. "tabentryentity2" becomes
        // "entryentity2". Template ids, grids and configs are all keyed by the entry key.
        String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
        Map<String, Long> templateIds = getTemplateIds();
        Long curTemplateId = templateIds.get(entityName);
        EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
        int[] selectRows = entryGrid.getSelectRows();
        List<Object[]> selectDataRows = getDataForSelectRows(entityName);
        EntryTemplateConfig templateConfig = (EntryTemplateConfig) getEntryInfoFromFormParam().getEntryTemplateConfig()
                .get(entityName);
        templateConfig.getEntryColumns();
        //当前模板下状态为驳回的日志
        List<RejectLog> rejectLogs = RejectBillService.getInstance()
                .listRejectLogBySpnumber(spNumber, Long.valueOf(templateConfig.getTemplateID())).stream()
                .filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus())).collect(Collectors.toList());
        Map<Long, List<Object[]>> userBillMap = new HashMap<>(16);
        for (Object[] rowData : selectDataRows) {
            // Every selected row is filed under the one user picked in the dialog, so this map
            // holds at most one entry.
            userBillMap.computeIfAbsent(userId, v -> new ArrayList<>(10)).add(rowData);
        }
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>(10);
        // Keeps the first reject bill number before the loop can advance bhNumber. The message
        // query and the message text both use this first number.
        String bhNumberMessage = bhNumber;
        for (Map.Entry<Long, List<Object[]>> entry : userBillMap.entrySet()) {
            Long rejectUserId = entry.getKey();
            List<Object[]> rows = entry.getValue();
            Optional<RejectLog> rejectLog = rejectLogs.stream()
                    .filter(e -> e.getSpbillNumber().equals(spNumber)
                    && e.getTemplateId().equals(templateConfig.getTemplateID())
                    && rejectUserId.equals(e.getRejectuser())).findFirst();
            String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
            CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr,
                    CentralAppShowInfo.class);
            String adjustNumber = "";
            if (showInfo != null) {
                adjustNumber = showInfo.getAdjustDimensionNumber();
            }
            DynamicObject dyNew = getRejectBill(spNumber, bhNumber, curTemplateId, rejectUserDto, showInfo);
            saveList.add(dyNew);
            for (int i = 0; i < rows.size(); i++) {
                Object[] rowData = rows.get(i);
                String modifyRowDataMap = getPageCache().get("modifyRowDataMap");
                if (StringUtils.isNotEmpty(modifyRowDataMap)) {
                    //有修改过的行数据时，按修改后的数据记录日志
                    Map<Integer, Object> map = (Map<Integer, Object>) SerializationUtils.deSerializeFromBase64(modifyRowDataMap);
                    // The lookup key is the row's position in the selection (0, 1, ...), not its
                    // grid row number. Once any modified data is cached, a selected row with no
                    // entry here gets no reject log.
                    Object modifyRowData = map.get(i);
                    if (modifyRowData != null) {
                        DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId, rowData,
                                entityName, modifyRowData, false);
                        logs.add(log);
                    }
                } else {
                    List<Object[]> data = new ArrayList<>(16);
                    data.add(rowData);
                    DynamicObject log = getRejectLog(spNumber, bhNumber, curTemplateId, rejectUserId, rowData,
                            entityName, data, true);
                    logs.add(log);
                }
            }
            // A new reject bill number is drawn only when this user has no reject log yet for this
            // bill and template. Otherwise the current number is kept.
            if (!rejectLog.isPresent()) {
                bhNumber = RejectBillService.getInstance().getNextBhNumber(bhNumber);
            }
        }
        // Reject bills are saved before their logs.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        //发送驳回消息
        DynamicObject dynamicObjecttwo = QueryServiceHelper.queryOne("eb_bgapplybill",
                "id,applyscheme,org,billtype,billnumber",
                new QFilter[]{new QFilter("billnumber", "in", bhNumberMessage), new QFilter("model", "=", getModelId())});
        // A message is sent only when a bill with the first reject number exists in this model.
        // Only the chosen user receives it.
        if (dynamicObjecttwo != null) {
            Long id = (Long) dynamicObjecttwo.get("id");
            ArrayList<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTitle(new LocaleString(ResManager.loadKDString("单据数据被驳回",
                    "BgApplyBillBasePlugin_34", "epm-eb-formplugin", new Object[0])));
            messageInfo.setUserIds(userIds);
            messageInfo.setMessageContent(new LocaleString(ResManager.loadResFormat("单据%1数据被驳回，驳回单号为：%2",
                    "BgApplyBillBasePlugin_35", "epm-eb-formplugin", new Object[]{spNumber, bhNumberMessage})));
            messageInfo.setType("message");
            messageInfo.setEntityNumber("eb_bgapplybill");
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        List<BaseColumn> dimCols = mainColumn.stream().filter(t -> StringUtils.isNotEmpty(t.getBaseEntityId()))
                .collect(Collectors.toList());
        //标记驳回行，并缓存驳回行的维度成员
        List<Map<String, Long>> rejectDimMapList = new ArrayList<>(16);
        // Each selected row's dimension members are collected into one map per row. Every
        // dimension column of a selected row is expected to hold a member.
        for (int rowNum : selectRows) {
            setRowRejectStatus(RejectStatusEnum.reject.getDesc(), entityName, rowNum, entryEntity, mainColumn,
                    iModelCacheHelper, rejectLogs);
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowNum);
            Map<String, Long> map = new HashMap<>(16);
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                map.put(key, dynamicObject.getDynamicObject(key).getLong("id"));
            }
            rejectDimMapList.add(map);
        }
        // Cached as JSON for later reading by the view-reject action, which is enabled next.
        getPageCache().put("rejectRowData", SerializationUtils.toJsonString(rejectDimMapList));
        getView().setEnable(Boolean.TRUE, new String[]{"btn_viewreject"});
        getView()
                .showSuccessNotification(ResManager.loadKDString("驳回成功。",
                "BgApplyBillBasePlugin_15", "epm-eb-formplugin", new Object[0]));
        getView().updateView();
    }

    protected void setRowRejectStatus(String text, String entityName, int currentRow,
                                      DynamicObjectCollection entryEntity,
                                      List<BaseColumn> mainColumn,
                                      IModelCacheHelper iModelCacheHelper,
                                      List<RejectLog> logs) {

        EntryTemplateConfig tempConfig = getTempConfig(entityName);
        boolean collectAuditBill = isCollectAuditBill();
        List<String> dimKeysList = tempConfig.getDimKeysList();
        List<String> notTreeDimKeys = tempConfig.getNotTreeDimKeys();
        boolean  isstatic = true;


        // isstatic turns false when every dimension key is a non-tree key, i.e. the two lists hold
        // the same keys. For example, ["a","b"] and ["b","a"] give false.
        if(dimKeysList.size() == notTreeDimKeys.size()
                && new HashSet<>(dimKeysList).containsAll(notTreeDimKeys)) {
            isstatic = false;
        }

        // Only collect-audit bills whose dimensions are all non-tree stop after the current row.
        boolean isOnlySetCurrentRow = collectAuditBill && !isstatic;
        // Takes the first column whose key starts with the reject-status prefix. Without such a
        // column no status text is written, but rows are still locked.
        Optional<String> opt =  mainColumn.stream().map(BaseColumn::getKey)
                .filter(e->e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();


        opt.ifPresent(col-> getModel().setValue(col, text, currentRow));
        //当前行锁定
        lockRejectRow(mainColumn, currentRow, text);


        //非填报的(申报的单据)
        if (isApplyAuditBill() || isOnlySetCurrentRow) {
            // For apply-audit bills, or in the case above, only the current row is marked.
            return;
        }

        //统计的单据下级状态为驳回、已处理
        //维度列
        List<BaseColumn> dimCols = mainColumn.stream()
                .filter(t->StringUtils.isNotEmpty(t.getBaseEntityId()))
                .collect(Collectors.toList());

        // The scan starts at currentRow, so the current row is evaluated again against the logs.
        // Rows above it are never changed.
        for (int i = currentRow; i < entryEntity.size(); i++) {
            // Copied so the lambdas below can capture a fixed row index.
            int index = i;
            DynamicObject entryRowEntity = (DynamicObject) entryEntity.get(i);
            //获取每一行的维度信息, 顺序封装后, 判断是否有驳回
            List<String> dimMemberIdList = new ArrayList<>(16);
            //标识为是否是一个完整的行数据
            boolean isCompleteRow = true;
            for (BaseColumn dimCol : dimCols) {
                String key = dimCol.getKey();
                DynamicObject dynamicObject = entryRowEntity.getDynamicObject(key);
                if (dynamicObject == null) {
                    isCompleteRow = false;
                    break;
                }
                Long rowMemberId = dynamicObject.getLong("id");
                dimMemberIdList.add(rowMemberId + "");
            }

            // A row with any empty dimension cannot be matched to a reject key and keeps its
            // status.
            if (!isCompleteRow) {
                continue;
            }

            //获取当前行的维度对应驳回信息状态

            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(String.join(",", dimMemberIdList), tempConfig, logs);
            //驳回了就不查询下级子孙共节点，因为父节点是驳回，则子节点肯定被包含在其中
            if (StringUtils.equals(txt, RejectStatusEnum.reject.getDesc())) {
                opt.ifPresent(col-> getModel().setValue(col, txt, index));
                lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
            } else {
                //某一个维度被驳回，其辖下的所有单据均变为驳回
                //此方法返回驳回和已处理的维度成员
                Map<String, Set<String>> allDimChildCombination = RejectBillService.getInstance()
                        .getAllDimChildCombination(tempConfig, logs, getModelCacheHelper());
                if (allDimChildCombination != null) {
                    Set<String> reject = allDimChildCombination.get("reject");
                    Set<String> handle = allDimChildCombination.get("handle");

                    //本行是直接被驳回或间接被驳回了
                    boolean flag = true;

                    // A row counts as rejected only if every one of its members is in the reject
                    // set. One member outside the set is enough to fail the check.
                    for (String memberId : dimMemberIdList) {

                        if (!reject.contains(memberId)) {
                            flag = false;
                            break;
                        }
                    }

                    if (flag) {
                        opt.ifPresent(col-> getModel().setValue(col, RejectStatusEnum.reject.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.reject.getDesc());
                        continue;
                    }

                    // The handled check runs only for rows that are not rejected, so reject wins
                    // when both would match.
                    flag = true;

                    for (String memberId : dimMemberIdList) {
                        if (!handle.contains(memberId)) {
                            flag = false;
                            break;
                        }
                    }

                    if (flag) {
                        opt.ifPresent(col-> getModel().setValue(col, RejectStatusEnum.handled.getDesc(), index));
                        lockRejectRow(mainColumn, index, RejectStatusEnum.handled.getDesc());
                        continue;
                    }

                    //清除本行的驳回状态
                    opt.ifPresent(col-> getModel().setValue(col, "", index));
                    lockRejectRow(mainColumn, index, "");
                }
            }
        }
    }


    //获取该节点所有的子节点,递归获取
    protected void getAllMemberChildren(Member member, List<Long> childIds) {

        // Appends all descendants depth-first in pre-order. The member itself is not added. The
        // list is not de-duplicated, so calling this twice on the same node adds the ids twice.
        if (member == null || childIds == null) {
            return;
        }

        List<Member> memberChildren = member.getChildren();

        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }

        //递归处理
        for (Member memberChild : memberChildren) {
            childIds.add(memberChild.getId());
            getAllMemberChildren(memberChild, childIds);
        }
    }

    //刷新当前页签的模板列
    private void refreshCurTab() {
        String currentEntityKey = getCurrentEntityKey();
        Long templateId = getCurrentTemplate();
        Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance().getSingleTemplateColumnsFormat(templateId, getModelId());

        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(currentEntityKey);
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

        for (BaseColumn column : entryColumns) {
            // Text columns carry their format under the base key without the five-character
            // "_text" suffix, e.g. "dim1_text" is looked up as "dim1".
            if (column.getKey().contains("_text")
                    && templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey().substring(0, column.getKey().length() - 5)).isFreeze());
                continue;
            }
            if (templateColumnsFormat.get(column.getKey()) != null) {
                column.setCustomVisible(templateColumnsFormat.get(column.getKey()).isVisible());
                column.setFreeze(templateColumnsFormat.get(column.getKey()).isFreeze());
                continue;
            }
            // Columns with no saved format fall back to defaults. Base-hidden ones stay untouched,
            // and the others become visible and unfrozen.
            if (!column.isBaseVisible()) {
                continue;
            }
            if (!column.isCustomVisible()) {
                column.setCustomVisible(true);
            }
            if (column.isFreeze()) {
                column.setFreeze(false);
            }
        }
        // Cached after the column flags change, so the stored entry info matches the grid about to
        // be built.
        cacheTemplateInfo(templateColumnInfo);
        EntryAp entryAp = createEntryAp(currentEntityKey, templateConfig);
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);

        Map<String, Object> control = entryAp.createControl();
        putFreezeFiled(control, entryColumns);
        // Sends the rebuilt columns to the client grid of the current tab only.
        clientViewProxy.preInvokeControlMethod(currentEntityKey, "createGridColumns", new Object[]{control});
    }


    //创建分录控件
    protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig){
        List<BaseColumn> columnList = templateConfig.getEntryColumns();

        Set<String> summaryDisplayKeys = templateConfig.getSummaryDisplayKeys();
        for (BaseColumn columnInfo : columnList) {
            String key = columnInfo.getKey();

            columnInfo.getFieldtype();

            // Only number, measure and dimension-data columns take the summary flag. Other listed
            // keys are ignored.
            if (summaryDisplayKeys != null && summaryDisplayKeys.contains(key)) {
                //汇总显示的列单独设置下summaryDisplay
                if (columnInfo instanceof NumberColumn) {
                    ((NumberColumn)columnInfo).setSummaryDisplay(true);
                }
                if (columnInfo instanceof MeasureColumn) {
                    ((MeasureColumn)columnInfo).setSummaryDisplay(true);
                }
                if (columnInfo instanceof DimensionDataColumn) {
                    ((DimensionDataColumn)columnInfo).setSummaryDisplay(true);
                }
            }
        }
        return ApplyTemplateUtils.createEntryAp(entityNumber, columnList, false,setOrderAndFilter(templateConfig), this.getMemberShowType());
    }

    /**
     * Falls back to NAME when there is no view, nothing is cached, or the cached value is not a
     * known type.
     */
    protected MemberShowType getMemberShowType(){
        IFormView view = this.getView();
        if (view == null) {
            return MemberShowType.NAME;
        }
        String showType = view.getPageCache().get("memberShowType");
        if (StringUtils.isEmpty(showType)) {
            return MemberShowType.NAME;
        }
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        if (enumByValue == null) {
            return MemberShowType.NAME;
        }
        return enumByValue;
    }

    //是否显示维度序时簿和过滤
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig){
        return checkIsOrdAndFilter(templateConfig);
    }

    //汇总类单据且模板中没有统计类维度时，才启用排序和过滤
    private boolean checkIsOrdAndFilter(EntryTemplateConfig tempConfig) {
        // Only the three collect-type bills can enable ordering and filtering.
        if(! checkIsCollectBill()){
            return false;
        }

        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(tempConfig.getTemplateID());
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            // A single statistics dimension in the template disables ordering and filtering.
            if(applyTemplateDimCfgEntity.getUsetype().equals(DimUseTypeEnum.STATISTICS.getValue())){
                return false;
            }
        }
        return true;
    }

    private boolean checkIsCollectBill() {
        if(!isCllectRejectBill() && !isCollectBill() && !isCollectAuditBill()){
            return false;
        }
        return true;
    }

    //缓存模板列信息
    protected void cacheTemplateInfo(BgApplyENtryInfo templateColumnInfo) {
        getPageCache().put("bgApplyENtryInfo", SerializationUtils.toJsonString(templateColumnInfo));
    }

    /**
     * 取所有需要清除行的页签标记
     * @param clearData 按模板id分组的待清除行号
     * @param templateIds 页签标识与模板id的对应
     * @return 按页签标识分组的待清除行号
     */
    private Map<String, List<Integer>> getToClearRow(Map<Long, List<Integer>> clearData, Map<String, Long> templateIds) {

        // Tabs whose template has no rows to clear are left out. Tabs sharing a template get the
        // same row list.
        Map<String, List<Integer>> toClearRow = new HashMap<>(16);

        for (Map.Entry<String, Long> templateId : templateIds.entrySet()) {
            Long template = templateId.getValue();

            List<Integer> rows = clearData.get(template);
            if (rows != null) {
                toClearRow.put(templateId.getKey(), rows);
            }
        }
        return toClearRow;
    }

    /**
     * 清行
     * @param toClearRow 需要清除的行
     */
    private void clearRowData(Map<String, List<Integer>> toClearRow) {

        for (Map.Entry<String, List<Integer>> clearRow : toClearRow.entrySet()) {

            String entityKey = clearRow.getKey();
            List<Integer> rows = clearRow.getValue();
            int[] rowsArr = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                // Stored row numbers are 1-based while the model uses 0-based indexes, e.g. row 3
                // deletes index 2.
                rowsArr[i] = rows.get(i) - 1;
            }
            getModel().deleteEntryRows(entityKey, rowsArr);
        }
    }
}
