package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
		CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener,
		AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

	/**
	 * 显示小计行
	 */
	private void showSubtotal() {
		// The cache is reset before anything else, so returning early when subtotals are off still
		// leaves no subtotal rows from an earlier pass in the page cache.
		clearSubtotalEntryCacheData();
		boolean showsubtotal = false;
		if (isApplyBill()) {
			showsubtotal = (boolean) this.getModel().getValue("showsubtotal");
		} else if (isApplyAuditBill()) {
			// 审批页面从集中审批单查询是否显示小计行
			String spbillno = this.getBillNumber();
			Long modelId = this.getModelId();
			QFilter filter = new QFilter("billno", "=", spbillno);
			filter.and(new QFilter("model", "=", modelId));
			// 查询集中审批单
			DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill",
					"id,centralapprptentity.sumbillno,centralapprptentity.reportbillno", filter.toArray());
			if (data != null) {
				DynamicObjectCollection centralapprptentity = data
						.getDynamicObjectCollection("centralapprptentity");
				if (centralapprptentity != null && !centralapprptentity.isEmpty()) {
					// 查询被集中的申请单，根据编号查询，是否显示小计行
					DynamicObject entry = centralapprptentity.get(0);
					String applybillno = entry.getString("reportbillno");
					QFilter appfilter = new QFilter("billnumber", "=", applybillno);
					appfilter.and(new QFilter("model", "=", this.getModelId()));
					DynamicObject ebapplybill = QueryServiceHelper.queryOne("eb_bgapplybill", "showsubtotal",
							appfilter.toArray());
					if (ebapplybill != null) {
						showsubtotal = ebapplybill.getBoolean("showsubtotal");
					}

				}
			}
		}
		// 是否显示小计行
		if (!showsubtotal) {
			return;
		}
		BgApplyENtryInfo entryInfo = this.getEntryInfoFromFormParam();
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
		// 筛选主分录配置
		List<Map.Entry<String, EntryTemplateConfig>> mainConfigs = entryTemplateConfig.entrySet().stream()
				.filter(s -> isMainEntry(s.getKey())).collect(Collectors.toList());
		for (Map.Entry<String, EntryTemplateConfig> mainConfig : mainConfigs) {
			EntryTemplateConfig maincfg = mainConfig.getValue();
			Set<String> sumkeys = maincfg.getSummaryDisplayKeys();
			Map<String, Integer> sumScaleMap = new HashMap<>(16);
			maincfg.selectColumnMapDimNum();
			if (!sumkeys.isEmpty()) {
				List<BaseColumn> sumColumns = maincfg.getEntryColumns().stream()
						.filter(s -> sumkeys.contains(s.getKey())).collect(Collectors.toList());
				for (BaseColumn sumColumn : sumColumns) {
					int defaultscale = 0;
					// Scale rule: a number column takes its decimal digits (0 when unset), plus 2
					// when it is a percentage, so 2 digits shown as a percentage give scale 4.
					// Other columns use their own scale.
					if (sumColumn instanceof NumberColumn) {
						NumberColumn numberColumn = (NumberColumn) sumColumn;
						Integer decimaldigit = numberColumn.getDecimaldigit();
						if (decimaldigit != null) {
							defaultscale = decimaldigit;
						}
						if (numberColumn.isIspercentage()) {
							defaultscale += 2;
						}
					} else {
						defaultscale = sumColumn.getScale();
					}
					sumScaleMap.put(sumColumn.getKey(), defaultscale);
				}
			}
			// 非合计列
			List<String> notlockCellsKey = new ArrayList<>();
			notlockCellsKey.addAll(ApplyTemplateUtils.notAggMetricColumn(maincfg.getEntryColumns(), maincfg.getModelId()));

			// Every column not returned as a non-aggregated metric column is disabled on subtotal
			// rows further down.
			List<String> lockCellsKey = maincfg.getEntryColumns().stream()
					.filter(s -> !notlockCellsKey.contains(s.getKey())).map(s -> s.getKey()).collect(Collectors.toList());
			String entityKey = mainConfig.getKey();
			maincfg.getDimKeysList();
			String subtotalstatuskey = maincfg.getSubtotalKey();
			List<String> groupKeys = new ArrayList<>(16);
			maincfg.selectColumnMap();

			ApplyTemplateSubTotal applyTemplateSubTotal = maincfg.getApplyTemplateSubTotal();
			if (applyTemplateSubTotal.isShowSubTotal() && !applyTemplateSubTotal.getSubTotalConfigs().isEmpty()) {
				DynamicObjectCollection nentrys = this.getModel().getEntryEntity(entityKey);
				DynamicObjectCollection subtotalEntrys = BgApplyBillUtils.getSubtotalEntrys(maincfg, modelCacheHelper,
						nentrys, groupKeys, true);
				// The entry collection is refilled in place with the returned rows, which carry
				// the subtotal status flag, so positions counted below cover detail and subtotal
				// rows alike.
				nentrys.clear();
				nentrys.addAll(subtotalEntrys);
				BgApplyBillUtils.replaceSubtotalOlap(maincfg, nentrys, getUnitData(maincfg.getUnit()));
				EntryGrid grid = getView().getControl(entityKey);
				List<DynamicObject> detaildatas = nentrys.stream().filter(s -> !s.getBoolean(subtotalstatuskey))
						.collect(Collectors.toList());
				List<DynamicObject> subtotaldatas = nentrys.stream().filter(s -> s.getBoolean(subtotalstatuskey))
						.collect(Collectors.toList());
				// The subtotal cache is written only when there are non-aggregated columns and at
				// least one subtotal row; otherwise it stays as the empty cache set at the start.
				if (!notlockCellsKey.isEmpty() && !subtotaldatas.isEmpty()) {
					// 小计行数据的缓存
					Set<String> dimKeys = new HashSet<>(maincfg.getDimKeysList());
					List<BaseColumn> dimCollect = maincfg.getEntryColumns().stream()
							.filter(ee -> dimKeys.contains(ee.getKey())).collect(Collectors.toList());
					// 将小计信息放到界面缓存中
					addSubtotalEntryCacheData(entityKey, dimCollect, subtotaldatas);
				}

				Map<String, BigDecimal> sumTotalMap = new HashMap<>(16);
				// Only detail rows are summed, so subtotal values are not counted twice. A value
				// that converts to null counts as zero; for example 10.5, empty and 2 total 12.5.
				for (DynamicObject detaildata : detaildatas) {
					for (String sumkey : sumkeys) {
						BigDecimal vv = sumTotalMap.computeIfAbsent(sumkey, s -> BigDecimal.ZERO);
						BigDecimal data = ConvertUtils.toDecimal(detaildata.get(sumkey));
						if (data == null) {
							data = BigDecimal.ZERO;
						}
						vv = vv.add(data);
						sumTotalMap.put(sumkey, vv);
					}
				}
				// 若需要合计行、需设置统计金额列(非度量项)小数位进行取值
				for (Map.Entry<String, BigDecimal> stringBigDecimalEntry : sumTotalMap.entrySet()) {
					String key = stringBigDecimalEntry.getKey();
					BigDecimal value = stringBigDecimalEntry.getValue();
					// A summary key with no scale from the column loop falls back to two decimals.
					int defaultscale = 2;
					Integer sumscale = sumScaleMap.get(key);
					if (sumscale != null) {
						defaultscale = sumscale;
					}
					value = value.setScale(defaultscale, RoundingMode.HALF_UP);
				}
				// The counter is the row's position in the refilled collection, which is the row
				// index passed to setEnable and setRowBackcolor.
				int i = 0;// 记录每一行从0开始的顺序号，便于处理小计行
				List<Integer> subtotalIndex = new ArrayList<>(16);
				for (DynamicObject entry : nentrys) {
					boolean subtotal = entry.getBoolean(subtotalstatuskey);
					if (subtotal) {
						subtotalIndex.add(i);
						getView().setEnable(Boolean.FALSE, i, lockCellsKey.toArray(new String[0]));
					}
					i++;// 处理完结果后进行累加
				}
				int[] rowindex = new int[subtotalIndex.size()];
				for (int j = 0; j < subtotalIndex.size(); j++) {
					rowindex[j] = subtotalIndex.get(j);
				}
				grid.setRowBackcolor("#FBF6D9", rowindex);
			}
		}
	}

	/**
	 * 从界面缓存获取小计行缓存数据，没有则新建后返回
	 * 
	 * @return BizEntryCacheData
	 */
	protected BizEntryCacheData getSubtotalEntryCacheData() {
		// When the cache key is absent or empty, a new empty object is returned without being
		// written back.
		String bizEntryCacheStr = getView().getPageCache().get("subtotalEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		return bizEntryCacheData;
	}

	/**
	 * 新增小计行缓存数据到界面缓存
	 * 
	 * @param bizEntityName  实体标识
	 * @param dimCollect     维度列
	 * @param entrys         单据体记录集合
	 */
	protected void addSubtotalEntryCacheData(String bizEntityName, List<BaseColumn> dimCollect,
			List<DynamicObject> entrys) {
		// The whole cached object is read, extended and serialized again, so rows added by earlier
		// calls for other entities are kept.
		String bizEntryCacheStr = getView().getPageCache().get("subtotalEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		for (DynamicObject entry : entrys) {
			String dimStr = joinCombineDimensionIds(dimCollect, entry);
			bizEntryCacheData.addBizEntryRowToCache(bizEntityName, dimStr, entry);
		}
		getView().getPageCache().put("subtotalEntryCache",
				SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 清空小计行缓存数据到界面缓存
	 */
	protected void clearSubtotalEntryCacheData() {
		// An empty serialized object is stored rather than removing the key, so later reads
		// deserialize an empty cache.
		BizEntryCacheData bizEntryCacheData = new BizEntryCacheData();
		getView().getPageCache().put("subtotalEntryCache",
				SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 根据选中数据行的创建日期筛选符合驳回条件的退回人员
	 * @param rejectUserList
	 * @param entityName
	 * @param entryTemplateConfig
	 * @return
	 */
	protected List<RejectUserDto> filterRejectUser(List<RejectUserDto> rejectUserList,String entityName,EntryTemplateConfig entryTemplateConfig) {
		EntryGrid entryGrid = getControl(entityName);
		int[] selectRows = entryGrid.getSelectRows();
		List<Long> selectIds = new ArrayList(16);
		// Selected grid row indices are turned into entry ids of the model rows.
		for (int rowIndex : selectRows) {
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);
			Long id = rowObj.getLong("id");
			selectIds.add(id);
		}
		String entryTable = entryTemplateConfig.getEntryTable();
		QFilter filter = new QFilter("fentryid","in",selectIds);
		String sql = "SELECT fentryid,fcreatedate FROM  " + entryTable + " WHERE " + filter;
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
		Iterator<Row> iterator = dataSet.iterator();
		HashMap<Long, Date> createDateHashMap = new HashMap<>(16);
		while (iterator.hasNext()){
			Row row = iterator.next();
			// Ids not found in the table are left out of the map, so only rows that exist affect
			// the latest creation date.
			createDateHashMap.put(row.getLong("fentryid"),row.getDate("fcreatedate"));
		}
		Collection<Date> createDates = createDateHashMap.values();
		// With no selected rows or no matches, the list is returned unfiltered. Otherwise only
		// users approving on or after the latest creation date are kept; rows created at times 3
		// and 7 keep approvals at 7 or later.
		if(createDates.size()>0) {
			Date maxCreateDate = Collections.max(createDates);
			List<RejectUserDto> rejectUserDtos = rejectUserList.stream().filter(e -> e.getApproveDate().compareTo(maxCreateDate) >= 0).collect(Collectors.toList());
			return rejectUserDtos;
		}
		return rejectUserList;
	}

}
