package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener , ITemplateModelSupport,
		ISpreadRightClickSupport, ApproveBillEditSupport {

	private ITemplateModel templateModel = null;

	private Map<String, Long> defaultDimMember;

	private Map<String, QFilter> extraQfilter = new HashMap<String,QFilter>(16); // 维度成员   过滤参数

	private Map<String, List<Long>> approveBillDimMembers;  // 审批的维度成员

	private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

	/**
	 * Passed to the page view panel to decide whether member permissions are checked.
	 */
	private boolean needCheckPerm = true;  //单据是否需要效验权限，默认需要

	/**
	 * 解析样式控制器，报表查询时只使用指标维度样式
	 * @param spreadStyleControls
	 */
	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {

		// The list is cleared first so any controllers added by the parent are replaced rather
		// than added to.
		spreadStyleControls.clear();

		if (isReportQueryProcess()){
			spreadStyleControls.add(new SheetMetricDimStyleController());
		}else{
			spreadStyleControls.add(new SheetMetricDimStyleController());

			spreadStyleControls.add(new SheetRowColWidthController());

			spreadStyleControls.add(new ColDimCenterController());

			spreadStyleControls.add(new EnumMetricCellController());

			//自定义解析样式
			FormConfig bgm_report_style_dym = FormMetadataCache.getFormConfig("bgm_report_style_dym");
			// Only enabled plugins are loaded, and only when their class directly implements
			// ISpreadStyleControl. Interfaces inherited from a superclass are not checked.
			bgm_report_style_dym.getPlugins().forEach( p->{
				try {
					if(p.isEnabled()){
						Class<?> aClass = Class.forName(p.getClassName());
						Class<ISpreadStyleControl>iSpreadLockControlClass = ISpreadStyleControl.class;
						Class<?>[] interfaces = aClass.getInterfaces();
						for (Class<?> anInterface : interfaces) {
							if(anInterface.equals(iSpreadLockControlClass)){
								ISpreadStyleControl customControl = ((ISpreadStyleControl) aClass.newInstance());
								spreadStyleControls.add(customControl);
							}
						}
					}
				} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
					// A class that cannot be loaded or instantiated is logged and skipped, and the
					// remaining plugins are still processed.
					logger.error("获取自定义样式控制器失败", e);
				}
			});


		}

	}

	@Override
	protected void beforeSetSpreadJson() {

		super.beforeSetSpreadJson();

		//读取页面缓存中传入的默认维度成员
		String serial  = getPageCache().get("defaultDimMember");
		// The default members are read once and then removed from the page cache. Later calls keep
		// the value already in the field.
		if (StringUtils.isNotEmpty(serial)) {
			defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
			getPageCache().remove("defaultDimMember");
		}

	}

	protected String getDataUnit() {
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	protected SpreadLockContext getSpreadContext() {
		return new SpreadLockContext(getSpreadManager(),getTemplateModel());
	}

	protected void rebuildPageView() {

		ITemplateModel templateModel = getTemplateModel();

		// The cache variables are set for the report spread type before the page view panel is
		// built.
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(),templateModel,getSpreadManager());
		// The page is not locked, hidden dimensions are not shown, and the permission check
		// follows needCheckPerm.
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setNeedCheckPerm(needCheckPerm);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
		pageViewPanelDraw.setExtraQfilter(extraQfilter);
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.setCellMember(getCellMember());
		pageViewPanelDraw.build();
	}

	/**
	 * 获取表格标识
	 *
	 * @return
	 */
	@Override
	public String getSpreadKey() {
		return "report";
	}


	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);

		MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
		if (metricCellDimMember == null) {
			return;
		}
		// The metric's datatype must be non-null here. Datatypes matched by none of the branches
		// below never count as changed.
		MetricDataTypeEnum datatype = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype().intValue());
		boolean changed = false;
		if (MetricDataTypeEnum.DATE == datatype) {
			changed = checkDataIsDate(cellValueEvent);
		} else if (MetricDataTypeEnum.RATE == datatype || MetricDataTypeEnum.CURRENCY == datatype
				|| MetricDataTypeEnum.NONMONETARY == datatype) {
			changed = checkDataIsDouble(cellValueEvent);
		} else if (MetricDataTypeEnum.ENUM == datatype) {
			if (checkEnumValueIsValid(metricCellDimMember.getDimMemberNumber(), cellValueEvent.getNewValue())) {
				changed = true;
			} else {
				// An invalid enum value clears the cell and leaves changed false, so no adjustment
				// is recorded.
				cellValueEvent.setSetValueNull(true);
			}
		} else if (MetricDataTypeEnum.TEXT == datatype) {
			changed = checkTextIsValid(cellValueEvent);
		}

		if (changed) {
			IEbSpreadManager spreadManager = getSpreadManager();
			ECell cell = cellValueEvent.getCell();
			Object newValue = cellValueEvent.getNewValue();
			// Text longer than 600 characters is not recorded as typed; the event's reset value is
			// used instead.
			if (MetricDataTypeEnum.TEXT == datatype && newValue != null && newValue.toString().length() > 600) {
				newValue = cellValueEvent.getResetValue();
			}
			Map<String, String> memberMap = (Map) this.getMemberMapByCell(cell.getRow(), cell.getCol());
			if (memberMap != null && memberMap.size() > 0) {
				// 隐藏行列上不能调整
				String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
				List<Integer> hiddenRow = new ArrayList(16);
				List<Integer> hiddenCol = new ArrayList(16);
				if (StringUtils.isNotEmpty(hiddenInfo)) {
					Map<String, List<Integer>> map = (Map) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
					if (CollectionUtils.isNotEmpty(map.get("row"))) {
						hiddenRow = map.get("row");
					}
					if (CollectionUtils.isNotEmpty(map.get("col"))) {
						hiddenCol = map.get("col");
					}
				}
				// Edits on hidden rows or columns return before anything is recorded, so the
				// data-changed flag is not updated for them.
				if (hiddenRow.contains(cell.getRow()) || hiddenCol.contains(cell.getCol())) {
					return;
				}
				// This key pairs the page id with the process id, so adjustments from different
				// processes on the same page are kept apart.
				String cacheKey = getView().getPageId() + "#" + getProcessId();
				//如果当前是未填报 或填报中状态，则在调整记录处录入调整值
				if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
						|| BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status"))) {
					this.getDimenDataLocalCache(this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), cell.getRow(), cell.getCol());
					Object value = this.getUnitValue(cellValueEvent.getNewValue(), datatype, memberMap.get(SysDimensionEnum.Metric.getNumber()));
					Object oldValue = this.getUnitValue(cellValueEvent.getOldValue(), datatype, memberMap.get(SysDimensionEnum.Metric.getNumber()));
					// Custom-dimension members that are the none member are dropped from the key,
					// so cells differing only by them share one adjustment entry.
					String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, this.getModelCacheHelper()));
					String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
					// 调整记录页面已打开时，同步更新其数值
					if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
						CommandParam cmd = new CommandParam("bgm_rptpreparation",
								"eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, value});
						sendMsg(getView(), cmd);
					}

				}
				// The data-changed flag follows the whole adjust-record cache for this page and
				// process, not just this cell. It stays set while any adjustment is cached, even
				// when this edit was not recorded.
				if (!AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey).isEmpty()) {
					spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
				} else {
					spreadManager.getEbook().getSheet(0).setIsdatachanged(false);
				}
			}
		}

	}

	private MetricCellDimMember getMetricMemberByCell(ECell cell) {

		MetricCellDimMember metricCellDimMember = null;

		// Column members are searched before row members, and the first metric member found wins.
		for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
			CellDimMember dimMember = stringCellDimMemberEntry.getValue();

			if (dimMember.isMetric()){
				metricCellDimMember = (MetricCellDimMember) (Object) dimMember;
				break;
			}
		}

		if (metricCellDimMember == null) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
				CellDimMember dimMember = stringCellDimMemberEntry.getValue();

				if (dimMember.isMetric()){
					metricCellDimMember = (MetricCellDimMember) (Object) dimMember;
					break;
				}
			}
		}

		return metricCellDimMember;
	}




	/**
	 * 获取SpreadView中隐藏的右键菜单项
	 * @return
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {


		return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS
				, ContextMenuItemsEnum.INSERTROWS
				, ContextMenuItemsEnum.INSERTCOLUMNS
				, ContextMenuItemsEnum.INSERTROWMANY
				, ContextMenuItemsEnum.INSERTFLOATROWS
				, ContextMenuItemsEnum.INSERTCOLUMNMANY
				, ContextMenuItemsEnum.DELETEROWS
				, ContextMenuItemsEnum.DELETECOLUMNS
				, ContextMenuItemsEnum.INSERTSHEET
				, ContextMenuItemsEnum.DELETESHEET
				, ContextMenuItemsEnum.SORT
				, ContextMenuItemsEnum.SLICERSORTASCEND
				, ContextMenuItemsEnum.SLICERSORTDESCEND
				, ContextMenuItemsEnum.INSERTCOMMENT
				, ContextMenuItemsEnum.RICHTEXT
				, ContextMenuItemsEnum.EDITCOMMENT
				, ContextMenuItemsEnum.DELETECOMMENT
				, ContextMenuItemsEnum.TOGGLECOMMENT
				, ContextMenuItemsEnum.HIDEROWS
				, ContextMenuItemsEnum.UNHIDEROWS
				, ContextMenuItemsEnum.HIDECOLUMNS
				, ContextMenuItemsEnum.UNHIDECOLUMNS
				, ContextMenuItemsEnum.HIDESHEET
				, ContextMenuItemsEnum.UNHIDESHEET
				, ContextMenuItemsEnum.REMOVESLICER
				, ContextMenuItemsEnum.DELETEROWORCOLUMNS
				, ContextMenuItemsEnum.INSERTROWORCOLUMNS
		);
	}


	/**
	 * 获取SpreadView中隐藏的工具条项
	 * @return
	 */
	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE
				, ToolBarItemsEnum.FONTDECORATION
				, ToolBarItemsEnum.FOREANDBACKCOLOR
				, ToolBarItemsEnum.CELLSBORDER
				, ToolBarItemsEnum.CLEARCELLS
				, ToolBarItemsEnum.CELLSFORMAT
				, ToolBarItemsEnum.WORDWRAP
				, ToolBarItemsEnum.TEXTALIGN
				, ToolBarItemsEnum.TEXTINDENT
				, ToolBarItemsEnum.LOCKCELLS
				, ToolBarItemsEnum.MERGECELLS
				, ToolBarItemsEnum.DATAVALIDATION
				, ToolBarItemsEnum.INSERTROWANDCOL
				, ToolBarItemsEnum.FROZENSHEETS
				, ToolBarItemsEnum.SWITCHVIEW
				, ToolBarItemsEnum.UPLOADFILE
				, ToolBarItemsEnum.VERTICALALIGN);
	}




	/**
	 * 获取SpreadView中的隐藏 列
	 * @return
	 */
	protected List<Integer> getHideMetricColIndex() {
		// Returns null rather than an empty list when there is no metric column.
		Integer metricColIndex = getSpreadManager().getMetricColIndex();
		if (metricColIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricColIndex);
			return indexList;
		} else {
			return null;
		}
	}

	/**
	 * 获取SpreadView中的隐藏 行
	 * @return
	 */
	protected List<Integer> getHideMetricRowIndex() {
		// Returns null rather than an empty list when there is no metric row.
		Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
		if (metricRowIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricRowIndex);
			return indexList;
		} else {
			return null;
		}
	}


	/**
	 * 重建报表视图的表格管理器，并处理单元格缩进
	 */
	protected void rebuildSpreadReportView() {

		// The manager is built without member numbers shown, and indents are applied before it is
		// stored.
		IEbSpreadManager ieSpreadManager = this.buildSpreadManager(false,false);
		dealCellsIndent(ieSpreadManager);
		this.setEbSpreadManager(ieSpreadManager);
	}

	@Override
	protected void beforeResolveStyles(){

		// 报表查询只设置单元格样式
		if(isReportQueryProcess()){

			setCellStyles();
			return;
		}

		super.beforeResolveStyles();

		//取行列上的维度成员
		Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(templateModel);

		//获取行列上的维度
		List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());

		//查询维度属性，设置标题维度名称
		Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);

		setTitleDimName(templateModel,propertyMap);

	}

	/**
	 * 初始化spreadManager
	 */
	protected void initSpreadManager() {

		ITemplateModel templateModel = (ITemplateModel)this.getTemplateModel();
		EbSpreadManager ebSpreadManager = new EbSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setApproveBillDimMembers(approveBillDimMembers);
		IEBook ieBook = new EBook(new String[]{"Sheet1"});
		ebSpreadManager.setEbook(ieBook);
		// Only the single sheet "Sheet1" is created, and cellValueUpdate always flags sheet 0.
		ieBook.getSheet(0).setStyleCell(true);
		// Report query skips merging and indents and uses a default column width of 150.
		if (isReportQueryProcess()){//报表查询不需要合并单元格和处理缩进
			ebSpreadManager.setNeedMergeCells(false);
			ebSpreadManager.setNeedHandleIndents(false);

			Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
			sheetDefaults.put("colWidth", String.valueOf(150));
			ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
		}
		this.setEbSpreadManager(ebSpreadManager);
	}



	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {

		IEbSpreadManager spreadManager = super.getSpreadManager();

		spreadManager.setShowNumber(isshowdimnumber);

		spreadManager.setShowMetricNumber(isshowmetricnumber);

		// The report is built only when both row and column partitions exist. Otherwise the
		// manager is returned unchanged.
		if (templateModel.getPartitionSetting() != null && templateModel.getPartitionSetting().getRowPartition().size() > 0
				&& templateModel.getPartitionSetting().getColPartition().size() > 0) {

			setCacheVar(templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			if (isReportQueryProcess()){
				// Report query raises the size limit to 1000000 before building.
				getSpreadManager().setMaxSize(1000000);
			}

			getSpreadManager().buildReportManager(templateModel);
		}
		return spreadManager;
	}


	private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
		// 换算比例 10^newunit / 10^oldunit
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit))
				.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(this.getTemplateModel());
		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		List<Map<String, Object>> parameters = new ArrayList(16);
		boolean isMetricInPageView = false;
		String metricNumber = null;
		PageViewDimMember pageViewMetric = (PageViewDimMember)ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
			metricNumber = pageViewMetric.getNumber();
			isMetricInPageView = true;
		}
		// Rows with no row dimension members and columns with no column dimension members are left
		// alone.
		for(int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowdims != null && rowdims.size() != 0) {
				for(int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
					if (coldims != null && coldims.size() != 0) {
						// When the metric sits on rows or columns, the number is worked out again
						// for every cell. The column members are scanned last, so a column metric
						// overrides a row metric.
						if (!isMetricInPageView) {
							metricNumber = null;
							Iterator rowDimIterator = rowdims.entrySet().iterator();

							while(rowDimIterator.hasNext()) {
								Map.Entry<String, CellDimMember> stringCellDimMemberEntry = (Map.Entry)rowDimIterator.next();
								CellDimMember cellDimMember = (CellDimMember)stringCellDimMemberEntry.getValue();
								if ((Object) cellDimMember instanceof MetricCellDimMember) {
									metricNumber = ((MetricCellDimMember)(Object)cellDimMember).getDimMemberNumber();
								}
							}

							Iterator colDimIterator = coldims.entrySet().iterator();

							while(colDimIterator.hasNext()) {
								Map.Entry<String, CellDimMember> stringCellDimMemberEntry = (Map.Entry)colDimIterator.next();
								CellDimMember cellDimMember = (CellDimMember)stringCellDimMemberEntry.getValue();
								if ((Object) cellDimMember instanceof MetricCellDimMember) {
									metricNumber = ((MetricCellDimMember)(Object)cellDimMember).getDimMemberNumber();
								}
							}
						}
						// Cells that are not already present are skipped rather than created.
						// Non-numeric values are written back unchanged and are still sent to the
						// view.
						ECell cell = sheet.getECellNotAdd(row, col);
						if (cell != null) {
							Object value = cell.getValue();
							if (value instanceof Long || value instanceof BigDecimal) {
								Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
								// Only an explicit FALSE in the unit setting keeps a value
								// unscaled. A metric with no entry in the unit settings, including
								// a null metric number, is always scaled.
								if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
									if (value instanceof Long) {
										value = BigDecimal.valueOf((Long)value).divide(changebigdecimal);
									} else if (value instanceof BigDecimal) {
										value = ((BigDecimal)value).divide(changebigdecimal);
									}
								}
							}

							cell.setValue(value);
							if (needSendToView) {
								Map<String, Object> valMap = new HashMap(16);
								valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
								valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
								valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
								parameters.add(valMap);
							}
						}
					}
				}
			}
		}

		// All changed cells go to the view in a single batch, and the manager is cached after the
		// batch is sent.
		if (needSendToView) {
			this.getspreadContainer().updateCellValue(parameters);
			this.cacheSpreadManager();
		}

	}

}
