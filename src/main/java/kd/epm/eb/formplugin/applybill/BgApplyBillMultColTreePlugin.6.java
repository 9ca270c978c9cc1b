package kd.epm.eb.formplugin.applybill;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {


    // 所有页签的明细缓存
    protected Map<String, ApplyBillEntityNodeData> allNodeEntryData = null;

    // 主键：页签key
    protected Map<String, DetailMembBillData> allDetailData = null;


    /**
     * 初始化第一行
     * 查询模型，并将查询到的数据，填写到新增行中
     *
     * @param newEntryRowIndex
     * @param sameParentNum
     */
    protected void initFirstRow(IDataModel dataModel, int newEntryRowIndex, Map<String, String> sameParentNum,
                                DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                ApplyBillEntityData billEntityData,
                                String entityKey, EntryTemplateConfig templateConfig, Map<String, BigDecimal> data) {
        List<String> baseDataKeySeq = templateConfig.getDimKeysList();
        Map<String, String> membParam = new HashMap<>(16);
        Map<String, String> membIdParam = new HashMap<>(16);

        //准备成员的参数
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();

        boolean isMainBill = isMainBill();

        for (String baseDataKey : baseDataKeySeq) {
            String membNum = sameParentNum.get(baseDataKey);
            String dimNum = columnMapDimNum.get(baseDataKey);

            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), membNum);
            setData(billEntityData, newEntryRowIndex, dataModel, baseDataKey, member);

            membParam.put(baseDataKey, member.getNumber());
            membIdParam.put(baseDataKey, member.getId().toString());
        }

        Set<String> allAggColumnKeys = getTempConfig(entityKey).getAggKeys();
        Map<String, BigDecimal> bizData = null;
        List<String> numberColumnKeys = new ArrayList<>(templateConfig.getEntryColumns().size());
        templateConfig.getEntryColumns().forEach(col -> {
            if (col instanceof NumberColumn) {
                numberColumnKeys.add(col.getKey());
            }
        });
        if (isMainBill) {
            bizData = ApplyBillAggHelper.getInstance().getDataNew(membParam, detailMembBillData, allAggColumnKeys, templateConfig
                    , null, data);
            // Number columns are overwritten with values from getData on the detail data, not from
            // the prefetched OLAP values; a key missing from that result is stored as null.
            if (CollectionUtils.isNotEmpty(bizData) && !numberColumnKeys.isEmpty()) {
                Map<String, BigDecimal> bizDataNumber = null;
                bizDataNumber = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, allAggColumnKeys, templateConfig
                );
                for (String columnKey : numberColumnKeys) {//普通列单独取
                    bizData.put(columnKey, bizDataNumber.get(columnKey));
                }
            }
        } else {
            bizData = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, allAggColumnKeys, templateConfig);
        }


        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // An existing row keeps its stored id so the row stays tied to its detail data; a fresh
        // global id is made only when no row data matches the member ids.
        Object[] rowData = ApplyBillAggHelper.getInstance().getRowData(membIdParam, detailMembBillData, templateConfig.getDimKeysList());
        Long rowId;
        if (rowData != null) {
            rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
        } else {
            //没有行数据时生成新的行ID
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        billEntityData.addRowId(newEntryRowIndex, rowId);
        setOtherData(dataModel, bizData, columnIndex, rowData, templateConfig.selectColumnMapDimNum().keySet(),
                newEntryRowIndex, newEntryRowIndex, billEntityData);

        // The newly filled row starts out marked as unchanged.
        billEntityData.getRowChanged().add(newEntryRowIndex, false);
    }

    /**
     * 给单元格添加数据
     *
     * @param entityData
     * @param rowIndex
     * @param dataModel
     * @param key
     * @param member
     */
    protected void setData(ApplyBillEntityData entityData, int rowIndex, IDataModel dataModel, String key, Member member) {
        EntityCellBaseData cellData = new EntityCellBaseData();
        cellData.setLevel(1);
        cellData.setOpened(false);
        if (member != null) {
            cellData.setId(member.getId());
            cellData.setName(member.getName());
            cellData.setNumber(member.getNumber());

            String showName;
            // A non-leaf member is shown with a "+" prefix and starts collapsed, e.g. "Sales"
            // becomes "+Sales"; a leaf gets no group status.
            if (!member.isLeaf()) {//非明细成员显示成员"+"
                showName = "+" + cellData.getName();
                cellData.setLeaf(false);
                cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
            } else {
                showName = cellData.getName();
                cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                cellData.setLeaf(true);
            }

            // A null model only fills the cache, with no view writes.
            if (dataModel != null) {
                // The _text field holds the display name; the key field holds the member id.
                dataModel.setValue(key + "_text", showName, rowIndex);//显示成员名称
                dataModel.setValue(key, member.getId(), rowIndex);//设置真实value
            }
        } else {
            cellData.setId(0L);
            cellData.setName("");
            cellData.setNumber("");
            cellData.setLeaf(true);
        }
        entityData.addCellBaseData(rowIndex, key, cellData);
    }


    /**
     * 按照模板数据初始化控制的界面组件状态（显隐，锁定...）
     */
    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        fieldStatus.addShowKeys(ApplyBillConstant.lab_pathpanel);
    }


    /**
     * 给非基础数据列赋值
     * dataModel可能为空，此时就不用给界面的字段赋值，仅仅将数据缓存
     *
     * @param dataModel
     * @param aggData
     * @param columnIndex
     * @param rowData
     * @param rowDimColumnKeys
     * @param newEntryRow
     * @param cacheRowIndex
     */
    protected void setOtherData(IDataModel dataModel, Map<String, BigDecimal> aggData,
                                Map<String, Integer> columnIndex,
                                Object[] rowData, Set<String> rowDimColumnKeys, int newEntryRow,
                                int cacheRowIndex, ApplyBillEntityData billEntityData) {
        // Text and row dimension columns are skipped because setData fills them from members.
        for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
            String key = column.getKey();
            if (key.endsWith("_text") || rowDimColumnKeys.contains(key)) { //排除文本列和行维度列
                continue;
            }
            // containsKey, not a null check: an aggregate column present with a null value still
            // writes null to the model and the cache.
            if (aggData.containsKey(key)) {//汇总列
                BigDecimal data = aggData.get(key);
                if (dataModel != null) {
                    dataModel.setValue(key, data, newEntryRow);
                }
                billEntityData.addCellOtherData(cacheRowIndex, key, data);
            } else {
                // Without a source row, other columns are cached as null and the model is left
                // untouched; with one, fixed entity keys are cached but never written to the
                // model.
                if (rowData != null) {
                    if (!ApplyBillConstant.fixEntityTableKeySet.contains(key) && dataModel != null) { //排除一些固定字段不赋值
                        if (column.getValue() < rowData.length) {
                            dataModel.setValue(key, rowData[column.getValue()], newEntryRow);//其他列
                        } else {
                            dataModel.setValue(key, null, newEntryRow);
                        }
                    }
                    // A column index past the end of the row writes null to the model, but no
                    // cache entry is added for that key.
                    if (column.getValue() < rowData.length) { //防止加列出现数组越界异常（行数据长度小于列数）
                        billEntityData.addCellOtherData(cacheRowIndex, key, rowData[column.getValue()]);
                    }
                } else {
                    billEntityData.addCellOtherData(cacheRowIndex, key, null);
                }
            }
        }
    }


    /**
     * 获取列引用维度成员信息，可缓存
     *
     * @return
     */
    private Map<String, Map<Long, Long>> getOrCacheColumnRefMembInfo( Map<String, Map<Long, Long>> columnRefMembInfo) {
        // A null argument means read: the field is loaded once from the page cache, or set to an
        // empty map if nothing is cached. A non-null argument replaces both the page cache and the
        // field.
        if (columnRefMembInfo == null ) {
            if (this.columnRefMembInfo == null) {
                String cacheStr = getPageCache().get("ColumnRefMembInfo");
                if (cacheStr == null) {
                    columnRefMembInfo = new HashMap<>(16);
                } else {
                    columnRefMembInfo = (Map<String, Map<Long, Long>>)SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.columnRefMembInfo = columnRefMembInfo;
            }
        } else {
            getPageCache().put("ColumnRefMembInfo", SerializationUtils.serializeToBase64(columnRefMembInfo));
            this.columnRefMembInfo = columnRefMembInfo;
        }
        return this.columnRefMembInfo;
    }


    /**
     * 动态  按钮的状态
     *
     * @param fieldStatus
     */
    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addShowKeys(ApplyBillConstant.btns_viewdata);
    }


    /**
     * 动态模型，隐藏基础数据字段
     *
     * @param fieldStatus
     */
    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        super.setColumnStatus(fieldStatus);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        for (EntryTemplateConfig templateConfig : entryInfoFromFormParam.getEntryTemplateConfig().values()) {
            // Dimension key columns are hidden for every tab; a template with no dimension key
            // list is skipped.
            if (templateConfig.getDimKeysList() != null) {
                for (String key : templateConfig.getDimKeysList()) {
                    fieldStatus.addHideKeys(key);
                }
            }
        }
    }


    /**
     * 查询模板，根据模板里的基础数据列，根据全部被切断出的路径，查询出数据，并填写到单据体
     *
     * @param datas 从下推来源单取出的数据
     */
    @Override
    protected void fillEntryData(Map<String, List<Object[]>> datas) {
        BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
        String billNumber = getBillNumber();
        String billType;
        FormShowParameter formShowParameterBillType = this.getView().getFormShowParameter();
        billType = formShowParameterBillType.getCustomParam("bill_type").toString();
        String parentFormId = formShowParameterBillType.getParentFormId();
        //判断是否再打开是业务数据回写的填报表
        if (!"eb_centralappbill".equals(parentFormId)) {
            List<ApproveBill> query = getCenAppBillByRptOrColBill(billNumber, billType);
            if (query != null && query.size() == 1) {
                ApproveBill bill = query.get(0);
                billNumber = bill.getBillNo();
            }
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Long bizCtrlRangeId = getBizCtrlRangeId();
        // Caches are rebuilt from scratch on every fill, so entries from an earlier fill are
        // dropped.
        this.allDetailData = new HashMap<>(16);
        this.allNodeEntryData = new HashMap<>(16);
        this.columnRefMembInfo = new HashMap<>(16);

        //根据控制体系获取维度对应的视图
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            // 遍历页签
            String entityKey = entry.getKey();
            long templateID = entry.getValue().getTemplateID();
            //业务子表模板无需处理
            if (entityKey.startsWith("bizentryentity")) {
                continue;
            }

            ApplyBillEntityData billEntityData = new ApplyBillEntityData();
            DetailMembBillData detailMembBillData = new DetailMembBillData();
            List<Object[]> data = datas.get(entityKey);
            // A tab with no pushed data still gets cleared and gets a root node.
            if (data == null) {
                data = new ArrayList<>(16);
            }
            EntryTemplateConfig entryConfig = entry.getValue();
            List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
            EntryTemplateConfig templateConfig = entry.getValue();
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            // BigDecimal.divide without a MathContext needs an exact quotient: a unit of 10000
            // gives a factor of 0.0001, but a unit of 3 (1/3 does not terminate) or 0 throws
            // ArithmeticException.
            unitData = BigDecimal.ONE.divide(unitData);
            // Central org names are written into the source rows in place before grouping, so the
            // detail groups see the filled values.
            initCentralOrg(billNumber, data, main_collect, columnIndexes, templateID);
            //初始化明细数据分组数据
            Map<String, Map<String, Set<Long>>> groupMembsByStats = ApplyBillAggHelper.getInstance().initDetailDataGroup(detailMembBillData, data, modelCacheHelper, viewIds,
                    unitData, templateConfig);

            allDetailData.put(entityKey, detailMembBillData);

            // Existing rows are removed first, so a refill never adds onto earlier rows.
            getModel().deleteEntryData(entityKey);
            if (groupMembsByStats.size() > 0) {
                setEntityInitData(templateConfig, groupMembsByStats, detailMembBillData, entityKey, bizCtrlRangeId, modelCacheHelper, billEntityData);
            }

            // Root path node with id 0, at node data index 0, matching the single
            // ApplyBillEntityNodeData added below.
            EntityPathNode pathNode = new EntityPathNode(0L,
                    ResManager.loadKDString("全部", "BgApplyBillMultColTreePlugin_1", "epm-eb-formplugin"));
            pathNode.setNodeDataIndex(0);
            pathNode.setNodeIndex(1);

            ApplyBillEntityNodeData nodeData = new ApplyBillEntityNodeData();
            nodeData.addNodeData(billEntityData);
            nodeData.addNode(pathNode);

            allNodeEntryData.put(entityKey, nodeData);
        }

        // Written once after all tabs are filled, so the page cache holds every tab together.
        cacheAllSourceData();
        getOrCacheColumnRefMembInfo(columnRefMembInfo);
        cacheAllBillEntityNodeData(false);
    }

    private void initCentralOrg(String billNumber, List<Object[]> billRowData, List<BaseColumn> main_collect, Map<String, Integer> columnIndexes, Long templateID) {
        List<ApproveBill> approveBills;
        HashMap<String, String> centralOrgMap;
        boolean ishassubitems;
        DynamicObject ebCentralAppBillId = QueryServiceHelper.queryOne("eb_centralappbill", "parentid,id,billno,ishassubitems,splitnode,centralorg.name,approveconfig_tag", new QFilter[]{new QFilter("billno", "=", billNumber)});
        if (ebCentralAppBillId != null) {
            //父单据
            centralOrgMap = QueryCentralOrg(ebCentralAppBillId.getLong("id"));
            ishassubitems = ebCentralAppBillId.getBoolean("ishassubitems");
            QFilter qFilter = new QFilter("parentid", "=", ebCentralAppBillId.get("id"));
            // Child approval bills with status F are left out.
            qFilter.and("billstatus", "!=", "F");
            approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        } else {
            ishassubitems = false;
            centralOrgMap = null;
            approveBills = new ArrayList<>(16);
        }
        Map<String, String> dimkeyMapfieldKey = new HashMap<>(16);
        // Both column types map a dimension number to the field key used to find the row value.
        for (BaseColumn baseColumn : main_collect) {
            // DimensionColumn、RowDimensionColumn都有getDimNumber属性
            if (baseColumn instanceof DimensionColumn) {
                DimensionColumn ncolumn = (DimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            } else if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn ncolumn = (RowDimensionColumn) baseColumn;
                String dimNumber = ncolumn.getDimNumber();
                dimkeyMapfieldKey.put(dimNumber, ncolumn.getKey());
            }
        }
        for (Object[] billRowDatum : billRowData) {
            List<ApproveBill> finalApproveBills = approveBills;
            main_collect.forEach(column -> {
                if (column instanceof TextColumn) {
                    TextColumn textColumn = (TextColumn) column;
                    if (SourceTextEnum.CentralOrg.getValue() == textColumn.getSourceTextEnum()) {
                        if (ishassubitems) {
                            // Only the first child approval bill whose config for this template
                            // matches the row sets the central org; if none matches, the cell
                            // keeps the value it had in the source row.
                            for (ApproveBill approveBill : finalApproveBills) {
                                List<ApproveBillConfig> approveConfig = approveBill.getApproveconfig();
                                List<ApproveBillConfig> filterList = approveConfig.stream().
                                        filter(s -> Objects.equals(s.getTemplateId(), templateID)).collect(Collectors.toList());
                                List<Map<String, Set<Long>>> matchMemberIds = new ArrayList<>(16);
                                for (ApproveBillConfig approveBillConfig : filterList) {
                                    matchMemberIds.addAll(approveBillConfig.getMatchMemberIds());
                                }
                                boolean ismatch = false;
                                for (Map<String, Set<Long>> filterMemberIds : matchMemberIds) {
                                    Set<Boolean> isrowmatch = new HashSet<>(16);
                                    for (Map.Entry<String, Set<Long>> stringSetEntry : filterMemberIds.entrySet()) {
                                        String memberKey = stringSetEntry.getKey();
                                        Set<Long> values = stringSetEntry.getValue();
                                        if (dimkeyMapfieldKey.get(memberKey) == null) {
                                            isrowmatch.add(true);
                                            break;
                                        }
                                        Integer index = columnIndexes.get(dimkeyMapfieldKey.get(memberKey));
                                        // 行数据对应维度的value
                                        Object value = billRowDatum[index];
                                        // The row value is an Object compared against a Set of
                                        // Long, so only a Long with an equal value matches; an
                                        // Integer or String holding the same digits never does.
                                        isrowmatch.add(values.contains(value));
                                    }
                                    if (!isrowmatch.contains(false)) {
                                        ismatch = true;
                                        break;
                                    }
                                }
                                if (ismatch) {
                                    Integer index = columnIndexes.get(column.getKey());
                                    billRowDatum[index] = centralOrgMap.get(approveBill.getBillNo());
                                    break;
                                }
                            }
                        } else if (ebCentralAppBillId != null) {
                            Integer index = columnIndexes.get(column.getKey());
                            billRowDatum[index] = ebCentralAppBillId.getString("centralorg.name");
                        }
                    }
                }
            });
        }
    }

    private HashMap<String, String> QueryCentralOrg(Long id) {
        HashMap<String, String> centralOrgMap = new HashMap<>(16);
        // Direct children only, keyed by bill number; a repeated bill number keeps the last org
        // name read.
        DynamicObjectCollection ebCentralAppBills = QueryServiceHelper.query("eb_centralappbill", "parentid,id,billno,ishassubitems,splitnode,centralorg.name,approveconfig_tag", new QFilter[]{new QFilter("parentid", "=", id)});
        if (ebCentralAppBills.size() > 0) {
            for (DynamicObject ebCentralAppBill : ebCentralAppBills) {
                centralOrgMap.put(ebCentralAppBill.getString("billno"), ebCentralAppBill.getString("centralorg.name"));
            }
        }
        return centralOrgMap;
    }

    /**
     * 根据行单据号，查询联查来的集中审批单
     *
     * @param billNo
     * @return
     */
    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {
        // Cancelled central approval bills are excluded.
        QFilter qFilter = new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        //编报单据
        if (billType.equals(ApplyBillType.APPLY.getNumber())) {
            billNoField = "reportbillno";
            // For apply bills, only entries whose sumbillno is empty match on reportbillno; other
            // bill types match on sumbillno.
            qFilter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        }
        qFilter.and(new QFilter("centralapprptentity." + billNoField, "=", billNo));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        return approveBills;
    }

    /**
     * 填写某个页签数据
     *
     * @param templateConfig 单据模板配置
     * @param groupMembsByStats  维度与成员对应关系分组
     * @param entityKey 页签标识
     * @param billEntityData
     */
    protected void setEntityInitData(EntryTemplateConfig templateConfig, Map<String
                                             , Map<String, Set<Long>>> groupMembsByStats,
                                     DetailMembBillData detailMembBillData,
                                     String entityKey,
                                     Long bizCtrlRangeId,
                                     IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData) {
        List<Map<String, String>> allFirstRow = getAllFirstRow(templateConfig, groupMembsByStats, detailMembBillData);
        if (allFirstRow.size() > 0) {
            List<String> dimKeysList = templateConfig.getDimKeysList();
            List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
            Set<String> noDetailKeys = dimKeysList.stream().filter(dimKey -> !notTreeDimKeys.contains(dimKey)).collect(Collectors.toSet());
            Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(allFirstRow.size());
            if (CollectionUtils.isNotEmpty(noDetailKeys)) {
                //有非明细维度
                for (int i = 0; i < allFirstRow.size(); i++) {
                    noDetailMembers.put(i, allFirstRow.get(i));
                }
            }
            // Result keys are positions in allFirstRow, the same positions used by count below for
            // both the new row index and the data lookup. If every dimension key is a not-tree
            // key, an empty member map is passed.
            Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().getOlapDataForNoDetail(templateConfig, noDetailMembers, templateConfig.getAggKeys());

            //查询好了数据，再添加行数据
            int[] newRowIndexs = getModel().batchCreateNewEntryRow(entityKey, allFirstRow.size());
            //初始化第一行
            int count = 0;
            for (Map<String, String> sameParentNum : allFirstRow) {
                BigDecimal unitData = getUnitData(templateConfig.getUnit());
                List<BaseColumn> columns = templateConfig.getEntryColumns();
                //单位换算系数
                unitData = BigDecimal.ONE.divide(unitData);
                Map<String, BigDecimal> data = Maps.newHashMap();
                if (aggColumnDataMap != null && aggColumnDataMap.get(count) != null) {
                    data = changeBigDecimalUnit(aggColumnDataMap.get(count), unitData, columns, templateConfig.getCurrencyColumnKeys());
                }
                int rowIndex = newRowIndexs[count++];
                setEntityInitData(rowIndex, sameParentNum, detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, data);
            }
        }
    }


}
