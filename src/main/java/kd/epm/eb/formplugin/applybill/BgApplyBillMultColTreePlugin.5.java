package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin{
    /**
     * Each row holds up to six dimension ids, with 0 meaning an empty slot. Only rows whose
     * non-zero ids number exactly matchSourceKeys.size() + 1 are used, and a row adds an id only
     * when exactly one of its ids is outside compareValues. For example, with two source keys and
     * compareValues [10, 20], the row [10, 20, 30, 0, 0, 0] adds 30. When isall is false, the
     * method returns as soon as more than one distinct id has been found.
     */
    private Set<Long> getAllRelationValue(List<DynamicObject> datas, List<Long> compareValues,List<String> matchSourceKeys,boolean isall) {
		Set<Long> results = new HashSet<>(16);
		for(DynamicObject query:datas) {
			long id1 = query.getLong("dimension1");
			long id2 = query.getLong("dimension2");
			long id3 = query.getLong("dimension3");
			long id4 = query.getLong("dimension4");
			long id5 = query.getLong("dimension5");
			long id6 = query.getLong("dimension6");
			List<Long> values = new ArrayList<>(6);
			values.add(id1);
			values.add(id2);
			values.add(id3);
			values.add(id4);
			values.add(id5);
			values.add(id6);
			values.removeIf(s->s.equals(0L));
			int length = matchSourceKeys.size()+1;
			if(length!=values.size()) {
				continue;
			}
			List<Long> subs = values.stream().filter(s->!compareValues.contains(s)).collect(Collectors.toList());
			if(subs.size()==1) {
				results.add(subs.get(0));
			}
			if(!isall && results.size()>1) {
				return results;
			}
		}
		return results;
	}
    /**
     * Narrows memberIds for the current dimension only on an apply-audit or collect-audit bill
     * shown as a sub bill, and only when an approve config matches this template. In every other
     * case memberIds is left as it is.
     */
    private void filterSubBillMember(Set<Long> memberIds,String currentDimNumber,EntryTemplateConfig entryTemplateConfig,int rowIndex) {
        CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
        if(!(isApplyAuditBill() || isCollectAuditBill()) || centralAppShowInfo == null || centralAppShowInfo.isMainBill()) {
            return;
        }
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();
        if(approveBillConfigs == null || approveBillConfigs.isEmpty()) {
            return;
        }
        long templateID = entryTemplateConfig.getTemplateID();
        List<ApproveBillConfig> approveconfigs = approveBillConfigs.stream().filter(s->s.getTemplateId().equals(templateID)).collect(Collectors.toList());
        if(approveconfigs.isEmpty()) {
        	return;
        }
        List<Map<String, Set<Long>>> allMemberIds = new ArrayList<Map<String,Set<Long>>>(16);
        for(ApproveBillConfig approveBillConfig:approveBillConfigs) {
            List<Map<String, Set<Long>>> matchMemberIds = approveBillConfig.getMatchMemberIds();
            allMemberIds.addAll(matchMemberIds);
        }
        Set<String> dimNumbers = new HashSet<>(16);
        for(Map<String, Set<Long>> allMemberId:allMemberIds) {
        	dimNumbers.addAll(allMemberId.keySet());
        }
        // Reverses the column-to-dimension map. Collectors.toMap throws if two columns map to the
        // same dimension number.
        Map<String, String> dimNumberMapkey = entryTemplateConfig.selectColumnMapDimNum().entrySet().stream().collect(Collectors.toMap(s->s.getValue(), s->s.getKey()));
        List<String> otherDims = dimNumbers.stream().filter(s->!s.equals(currentDimNumber)).collect(Collectors.toList());
        if(!otherDims.isEmpty()) {
        	for(String otherDim:otherDims) {
        		String fieldkey = dimNumberMapkey.get(otherDim);
        		// A dimension with no value on the form is passed on as id 0, which keeps every
        		// config map for that dimension.
        		Object value = getModel().getValue(fieldkey);
        		long id = 0l;
        		if(value != null) {
        			id = ((DynamicObject)value).getLong("id");
        		}
        		allMemberIds = filterSubByEveryDim(allMemberIds,otherDim,id);
        	}
        }
        List<Long> ids = new ArrayList<Long>(16);
        for(Map<String, Set<Long>> allMemberId:allMemberIds) {
        	Set<Long> mids = allMemberId.get(currentDimNumber);
        	// If any remaining map has no entry for the current dimension, the method returns
        	// without touching memberIds. If no maps remain at all, ids stays empty and retainAll
        	// clears memberIds.
        	if(mids == null) {
        		return ;
        	}
        	ids.addAll(mids);
        }
        memberIds.retainAll(ids);
       
    }
    /**
     * Returns a new list and leaves datas unchanged. An id of 0 keeps every entry.
     */
    private List<Map<String, Set<Long>>> filterSubByEveryDim(List<Map<String, Set<Long>>> datas,String dim,long dimid){
    	List<Map<String, Set<Long>>> result = new ArrayList<Map<String, Set<Long>>>(16);
    	if(datas.isEmpty()) {
    		return result;
    	}
    	if(dimid==0) {
    		result.addAll(datas);
    		return result;
    	}
    	for(Map<String, Set<Long>> data:datas) {
    		Set<Long> ids = data.get(dim);
    		if(ids.contains(dimid)) {
    			result.add(data);
    		}
    	}
    	return result;
    }
    @Override
    protected void addCustomColumn(ColumnsContext columnsContext) {
        // The text columns are inserted before super runs, and the level column is appended after
        // it, so the level column comes after anything super adds.
        addTextFieldForBaseDataField(columnsContext.getMainColumns());
        super.addCustomColumn(columnsContext);
        addLevelColumn(columnsContext);
    }


    /**
     * 对于系统维字段，添加文本字段
     */
    private void addTextFieldForBaseDataField(List<BaseColumn> collect) {
        // Rebuilds the caller's list in place, because the caller keeps its own reference to that
        // list. For example, [a, dim1, b] becomes [a, dim1_text, dim1, b]. The original dimension
        // column is disabled, and its text twin is required and not stored.
        List<String> dimColumnList = ApplyTemplateUtils.getDimKeyList(collect);
        List<BaseColumn> collectNew = new ArrayList<>(16);
        for (BaseColumn column : collect) {
            //系统维度字段前添加"字段标识_text"的文本字段
            if (dimColumnList.contains(column.getKey())) {
                column.setEnable(false);
                TextColumn textColumn = new TextColumn();
                textColumn.setKey(column.getKey()+"_text");
                textColumn.setTitle(column.getTitle());
                textColumn.setType(ColumnEnum.Text);
                textColumn.setFieldtype(FieldTypeEnum.TextField);
                textColumn.setEditStyle(1);
                textColumn.setIsmustinput(true);
                textColumn.setCategory("h");
                textColumn.setIgnoreDB(true);
                textColumn.setBaseVisible(column.isBaseVisible());
                collectNew.add(textColumn);
            }
            collectNew.add(column);
        }
        collect.clear();
        collect.addAll(collectNew);
    }

    private void addLevelColumn(ColumnsContext columnsContext) {
        BaseColumn levelColumn = new BaseColumn();
        levelColumn.setKey(getLevelColKey(columnsContext.getEntitySeq()));
        levelColumn.setTitle("");
        levelColumn.setIgnoreDB(true);
        levelColumn.setEnable(false);
        levelColumn.setType(ColumnEnum.Others);
        levelColumn.setFieldtype(FieldTypeEnum.TextField);
        levelColumn.setBaseVisible(false);
        columnsContext.getMainColumns().add(levelColumn);
    }

    /**
     * Both overloads must build the same key format. For example, entry sequence 2 gives
     * "h_level_2_text".
     */
    protected String getLevelColKey(String mainEntryKey) {
        int entrySeq = this.getEntrySeqByMainEntryKey(mainEntryKey);
        return "h_level_" + entrySeq + "_text";
    }

    protected String getLevelColKey(int entrySeq) {
        return "h_level_" + entrySeq + "_text";
    }

    /**
     * 查找新增行
     *
     * @param rowIndexMapId 新行id存入此map
     */
    private void selectNewRowInfo(List<Object[]> toSaveRowsData,
                                  EntryTemplateConfig templateConfig,
                                  String billType, String billNumber, String entityKey,
                                  DetailMembBillData detailData, BigDecimal unitData,
                                  Map<Integer, Long> rowIndexMapId, List<Integer> todelRowIndexs) {

        // Each row array holds the fixed table keys followed by the stored columns, so ignoreDB
        // columns are dropped before the length is taken.
        List<BaseColumn> columns = templateConfig.selectEntryColumnsNoDimText();
        columns.removeIf(BaseColumn::isIgnoreDB);
        int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();
        DynamicObjectCollection allrow = this.getModel().getEntryEntity(entityKey);
        final String subtotalKey = templateConfig.getSubtotalKey();
        int rowIndex = 0;
        for (DynamicObject row : allrow) {
            Long rowId = row.getLong("id");
            final boolean subtotal = row.getBoolean(subtotalKey);
            if (subtotal) {
                //小计行不处理
                continue;
            }
            // Only rows without an id, null or 0, count as new. They get a fresh global id here.
            if (rowId == null || rowId.equals(0L)) {
                Object[] rowVal = new Object[valLength];
                rowId = GlobalIdUtil.genGlobalLongId();
                setDefaultColumnVal(rowVal, rowId, billType, billNumber,
                        EntityRowDataType.NEW_DETAIL.getNumber());
                selectRowVal(columns, row, rowVal,
                        templateConfig.getCurrencyColumnKeys(), unitData);
                Pair<Boolean, Boolean> checkResult = checkRowValDimAndModifColVal(
                        rowVal, templateConfig.getModifKeys(),
                        templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
                // p2 means the new row is cancelled and its index is queued for deletion. p1 means
                // its dimension members are incomplete, which stops the save.
                if (checkResult.p2) {//取消新增行
                    todelRowIndexs.add(rowIndex);
                    continue;
                } else if (checkResult.p1) {//校验维度成员
                    throw new KDBizException(ResManager.loadKDString(
                            "请选择新增行的维度成员。",
                            "BgApplyBillPlugin_19",
                            "epm-eb-formplugin",
                            new Object[]{}));
                }

                //判断是否重复
                String membIdStr = seletRowDimMembIds(rowVal, templateConfig.getDimKeysList(),
                        templateConfig.getColumnIndex());
                // Checks the dimension combination against the existing detail rows. The row
                // number in the message is 1-based.
                if (detailData.getDetailRowStatus().containsKey(membIdStr)) {
                    throw new KDBizException(ResManager.loadResFormat(
                            "第%1行维度组合数据已存在，无法新增。", "BgApplyBillPlugin_22",
                            "epm-eb-formplugin", new Object[]{(rowIndex + 1)}));
                }
                rowIndexMapId.put(rowIndex, rowId);

                toSaveRowsData.add(rowVal);
            }
            rowIndex++;
        }
    }


    /**
     * @param rowIndex 从此行的上一行向上更新汇总
     * @param aggType 汇总范围
     */
	protected List<RowInfo> updateAggDataToForm(String entityKey,
			Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType) {
		List<RowInfo> updatedRowInfo = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityKey);
        // An index past the end returns an empty list before the aggregation flag is set.
        if (rowIndex > rows.size()) {
            return updatedRowInfo;
        }
        this.setIsAggDataUpdate(true);
        DetailMembBillData detailMembBillData = this.getOrCacheDetailData(entityKey,null);
        ApplyBillEntityNodeData billEntityNodeData = this.getOrCacheBillEntityNodeData(entityKey,null);
        ApplyBillEntityData billEntityData = billEntityNodeData.getCurrentNodeData();
        EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
        String levelColKey = this.getLevelColKey(entityKey);
		Map<String, Set<String>> allParentNumsOnRow = null;
		// ALL walks every row from the bottom. ROWPARENTS first collects the ancestor numbers of
		// the current row, and afterwards only rows whose members are all within those ancestors
		// are updated.
		if (aggType == AggTypeEnum.ALL) {
			rowIndex = rows.size();
		} else if (aggType == AggTypeEnum.ROWPARENTS) {
			DynamicObject currentRowObj = (DynamicObject) rows.get(rowIndex);
			allParentNumsOnRow = selectAllParentNumsOnRow(tempConfig, this.getModelCacheHelper(), currentRowObj);
		}
        Map<String, String> membParam = new HashMap<>(16);
        // Walks upward from the row above rowIndex, because summary rows sit above their detail
        // rows.
        for(int i = rowIndex-1; i>=0; i--) {
            DynamicObject row = (DynamicObject)rows.get(i);
            Long rowId = row.getLong("id");
            int rowLevel = row.getInt(levelColKey);
            //跳过新增行及已经更新了的汇总
            if (!isNewRow(row) && (ignoreRowIds == null || !ignoreRowIds.contains(rowId))) {
                //计算明细维度及父级维度
                selectRowDimMembs(tempConfig.getDimKeysList(), row, membParam);
                // An empty map means the row has at least one empty dimension member, so it is not
                // aggregated.
                if(membParam.isEmpty()) {
                	continue;
                }
        		if (allParentNumsOnRow != null) {
        			if (!matchParentRow(tempConfig.getDimKeysList(), allParentNumsOnRow, membParam)) {
        				continue;
        			}
        			
        		}
                
                int rowIndexOnCache = billEntityData.getRowIndexByRowId(rowId);
                Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance()
                        .getData(membParam, detailMembBillData, toUpAggKeys, tempConfig);
                // The value is written both to the cached column, at the row's cache index, and to
                // the form row, so the two stay in step.
                for(String auditKey : toUpAggKeys) {
                    BigDecimal auditData = data.get(auditKey);
                    List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(auditKey);
                    if (otherDataOfColumn != null) {
                        otherDataOfColumn.set(rowIndexOnCache, auditData);
                    }

                    this.getModel().setValue(auditKey, auditData,i);
                }
                updatedRowInfo.add(new RowInfo(i,rowIndexOnCache,rowId));
            }

            // A level-1 row is the top of the tree. Outside ALL the walk stops once that row has
            // been handled.
            if (rowLevel == 1 && aggType != AggTypeEnum.ALL) {
                break;
            }
        }
		afterUpdateAggDataToForm(updatedRowInfo, entityKey, toUpAggKeys, ignoreRowIds, rowIndex, aggType, allParentNumsOnRow);
        // Passes the edited node data back so the cached column changes are kept.
        this.getOrCacheBillEntityNodeData(entityKey, billEntityNodeData);
        this.setIsAggDataUpdate(false);
        return updatedRowInfo;
    }

	protected List<RowInfo> updateAggDataToForm(String entityKey, Set<String> toUpAggKeys,
			Set<Long> ignoreRowIds, int rowIndex, boolean updateAll) {
		return updateAggDataToForm(entityKey, toUpAggKeys, ignoreRowIds, rowIndex,
				updateAll ? AggTypeEnum.ALL : AggTypeEnum.ROWPARENTS);
	}
	
    /**
     * A row matches only if every dimension column has a member number and that number is in the
     * set for the column. A missing entry on either side rejects the row.
     */
    protected boolean matchParentRow(List<String> dimKeysList, Map<String, Set<String>> allParentNums, Map<String, String> rowDimMembNums) {
		for (String dimColKey : dimKeysList) {
			Set<String> parentNums = allParentNums.get(dimColKey);
			String membNum = rowDimMembNums.get(dimColKey);
			if (membNum == null || parentNums == null || !parentNums.contains(membNum)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The map is reused across rows, so it is cleared first. It is returned empty as soon as any
	 * dimension is empty.
	 */
	private void selectRowDimMembs( List<String> dimKeysList, DynamicObject pRowObj, Map<String, String> rowDimMembNums) {
		rowDimMembNums.clear();
		for (String dimColKey : dimKeysList) { //维度成员不全的行返回空
			DynamicObject membObj = pRowObj.getDynamicObject(dimColKey);
			if (membObj == null) {
				rowDimMembNums.clear();
				break;
			}
			rowDimMembNums.put(dimColKey, membObj.getString("number"));
		}
	}
	
	
	/**
	 * Expects getRowDimNums and getDimKeysList to line up by index, and expects every dimension on
	 * the row to be filled and found in the model cache.
	 */
	protected Map<String, Set<String>> selectAllParentNumsOnRow(EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper, DynamicObject rowObj) {
		Map<String, Set<String>> allParentNums = new HashMap<>(tempConfig.getDimKeysList().size());
		Map<String,Long> viewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
		for (int seq = 0; seq < tempConfig.getDimKeysList().size(); seq++) {
			String dimNum = tempConfig.getRowDimNums().get(seq);
			String dimColKey = tempConfig.getDimKeysList().get(seq);
			Long viewId = viewIds.get(dimNum);
			DynamicObject membObj = rowObj.getDynamicObject(dimColKey);
			Long membId = membObj.getLong("id");
			Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
			String longNumber = member.getLongNumber();
			Set<String> longNumSet = CommonServiceHelper.changeLongNumToSet(longNumber);
			allParentNums.put(dimColKey, longNumSet);
		}
		return allParentNums;
	}

	protected void afterUpdateAggDataToForm(
			List<RowInfo> updatedRowInfo, String entityKey, Set<String> toUpAggKeys,
			Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType, Map<String, Set<String>> allParentNumsOnRow) {
	}
    /**
     * Runs only when a common parent was found. Dimensions that are not system dimensions, or that
     * use the user-defined member tree, get the dimension number itself. Other tree dimensions are
     * replaced by the parent number only when exactly one detail member is selected.
     */
    private void replateFirstRowMemb(Map<String, String> sameParentNum,
                                     EntryTemplateConfig templateConfig, Map<String, Set<Long>> dimsMembId) {
        if (sameParentNum.isEmpty()) {
            return;
        }
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for(String dimColumnKey:templateConfig.getDimKeysList()) {
            if(notTreeDimKeys.contains(dimColumnKey)) {
                continue;
            }
            String dimNum = columnMapDimNum.get(dimColumnKey);
            if(dimNum == null) {
                continue;
            }
            SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
            if (enumByNumber == null
                    || enumByNumber.getMemberTreemodel().equals("epm_userdefinedmembertree")) {
                sameParentNum.put(dimColumnKey,dimNum);
                continue;
            }
            //只有一个成员时取其父级
            Set<Long> detailMembIds = dimsMembId.get(dimColumnKey);
            if(detailMembIds ==null || detailMembIds.size()!=1) {
                continue;
            }
            Long membId = detailMembIds.iterator().next();
            Long viewId = viewsByDataSet.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum,viewId,membId);
            if(member ==null) {
                continue;
            }
            Member parent = modelCacheHelper.getMember(dimNum,viewId,member.getParentId());
            if(parent ==null) {
                continue;
            }
            sameParentNum.put(dimColumnKey,parent.getNumber());
        }
    }
    /**
     * For each column, takes the common leading part of the "!"-separated long numbers of its leaf
     * members. For example, "A!B!C" and "A!B!D" give [A, B], so "B" is kept. Non-leaf and unknown
     * members are ignored.
     */
    private Map<String, String> getSameParentNum(EntryTemplateConfig templateConfig, Map<String, Set<Long>> detailRowMembIds) {
        Map<String, String> sameParentNums = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        for(Map.Entry<String,Set<Long>> rowMembIds : detailRowMembIds.entrySet()) {
            String dimNum = templateConfig.selectColumnMapDimNum().get(rowMembIds.getKey());
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(templateConfig.getDatasetId(), dimNum);
            List<String> parentNums = new ArrayList<>(16);
            boolean isInit = true;
            for(Long membId : rowMembIds.getValue()) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                if (member == null || !member.isLeaf()){
                    continue;
                }
                String[] membNums = member.getLongNumber().split("!");
                int index = 0;
                for(String number:membNums) {
                    // Empty segments, such as the one before a leading "!", are not levels.
                    if (number.equals("")){
                        continue;
                    }
                    if(isInit) {
                        //第一个成员
                        parentNums.add(number);
                        continue;
                    }
                    if(index>=parentNums.size()) {
                        break;
                    }
                    String num = parentNums.get(index);
                    //和前边的数据相同，不用处理
                    //不同，截取之前的数据
                    if(num.equals(number)) {
                        index++;
                        continue;
                    }
                    // Cuts the common path at the first level that differs.
                    parentNums = parentNums.subList(0,index);
                    break;
                }
                if(isInit) {
                    isInit =false;
                }
            }
            // If any column has no common parent, or has no leaf members, the result is empty for
            // all columns.
            if(parentNums.isEmpty()) {
                //没有找到共同的父，其他字段的父不用查找，直接返回
                sameParentNums.clear();
                return sameParentNums;
            }
            sameParentNums.put(rowMembIds.getKey(),parentNums.get(parentNums.size()-1));
        }
        return sameParentNums;
    }
    protected void setEntityInitData(int newEntryRowIndex, Map<String, String> sameParentNum,
                                     DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper,
                                     ApplyBillEntityData billEntityData,String entityKey,
                                     EntryTemplateConfig templateConfig,
                                     Map<String, BigDecimal> data) {
    	IDataModel dataModel = this.getModel();
        this.initFirstRow(dataModel, newEntryRowIndex, sameParentNum,
                detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, data);
        // The form row takes the id the cache holds at the same index, so later lookups by row id
        // find it. Level 1 marks it as the row where the upward aggregation walk stops.
        Long newRowId = billEntityData.getRowIbByIndex(newEntryRowIndex);
        DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey,newEntryRowIndex);
        rowObj.set("id",newRowId);
        rowObj.set(this.getLevelColKey(this.getEntrySeqByMainEntryKey(entityKey)),1);
    }


}
