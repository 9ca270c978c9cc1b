package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	private ITemplateModel templateModel=null;

	private IModelCacheHelper modelCacheHelper;

	/**
	 * Builds a sheet the size of the selection where each resolvable cell carries its member
	 * numbers and a display value; returns an empty sheet when the selector is null or overlaps no
	 * area.
	 */
	private ISheet getSheetCellDimMems(SpreadSelector selector){
		ISheet sheet=new ESheet();
		if (selector!=null){
			int startRow= selector.getStartRow();
			int endRow=selector.getEndRow();
			int startCol=selector.getStartCol();
			int endCol=selector.getEndCol();
			List<IMultiAreaSetting> areas= FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
			if (areas!=null && areas.size()>0) {
				//可用行列维度顺序与setting保持一致
				String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
				int rowColDimSize = orderedDimNumbers.length;
				if (areas != null && areas.size() > 0) {
					// Only the first overlapping area is used; a selection spanning several areas
					// is resolved against that one alone.
					IMultiAreaSetting area = areas.get(0);
					ISheet eSheet = area.getAreaSheet();
					List<String> rowDims = area.getRowdims();
					List<String> colDims = area.getColdims();
					String[] areaRange = area.getAreaRange().split(":");
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
					int dataRowStart = dataPoint.y;
					int dataColStart = dataPoint.x;
					Map<String,Long> viewIds = DimensionViewServiceHelper.getViewIds(this.getTemplateModel().getDimemsionViews(),areaRange[0]);
					// rowIndex and colIndex address the returned sheet, which always starts at 0,0
					// regardless of where the selection sits.
					for (int row = startRow,rowIndex=0; row <= endRow; row++,rowIndex++) {
						// Indexes are relative to the data start, so the area sheet and the
						// spreadsheet selection are mapped through the same offset.
						int areaRowIndex = row - dataRowStart;
						int maxRowIndexInSheet = endPoint.y - dataRowStart;
						for (int col = startCol, colIndex = 0; col <= endCol; col++, colIndex++) {
							int areaColIndex = col - dataColStart;
							int maxColIndexInSheet = endPoint.x - dataColStart;
							// Cells beyond the area's end point are skipped and leave no entry in
							// the result sheet; cells before the data start give negative indexes,
							// so both scan loops run zero times.
							if (areaRowIndex <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet) {
								int rows = area.getColdims().size();
								int cols = area.getRowdims().size();
								HashMap<String, String> memNumbers = new HashMap<>(16);
								//列维度悬浮单元
								int floatCnt = 0;
								// Walks leftwards from the cell's column to column 0 within the
								// area sheet, collecting row-dimension members from header cells;
								// later (further left) hits overwrite nearer ones for the same
								// dimension.
								for (int memColIndex = areaColIndex - 1; memColIndex >= 0; memColIndex--) {
									ECell cell = eSheet.getECellNotAdd(areaRowIndex, memColIndex);
									if (cell != null) {
										if (cell.isFloatCell()) {
											floatCnt++;
										} else if (cell.hasUserObject()) {

											String dimNumber = (String) cell.getUserObject("dimnumber");
											String memNumber = (String) cell.getUserObject("number");
											if (memNumber != null && rowDims.contains(dimNumber)) {
												memNumbers.put(dimNumber, memNumber);
											}
										}
									}
								}
								// Walks upwards from the cell's row to row 0, collecting
								// column-dimension members from header cells above it; only
								// dimensions listed in the area's column dimensions are kept.
								for (int memRowIndex = areaRowIndex - 1; memRowIndex >= 0; memRowIndex--) {
									ECell cell = eSheet.getECellNotAdd(memRowIndex, areaColIndex);
									if (cell!=null && cell.hasUserObject()) {

										String dimNumber = (String) cell.getUserObject("dimnumber");
										String memNumber = (String) cell.getUserObject("number");
										if (memNumber != null && colDims.contains(dimNumber)) {
											memNumbers.put(dimNumber, memNumber);
										}
									}
								}
								// Viewpoint members are applied last, so for a dimension that also
								// appears in a header they take precedence over the header value.
								if (area.getAreaViewpointmembentry() != null) {
									area.getAreaViewpointmembentry().forEach(e -> {
										if (e.getDimension() != null && e.getMember() != null) {
											memNumbers.put(e.getDimension().getNumber(), e.getMember().getNumber());
										}
									});
								}
								// A cell is emitted only when every row/column dimension has a
								// member, except that each floating cell passed on the left may
								// stand in for one missing dimension; with 4 dimensions and 1
								// float cell, 3 resolved members are enough.
								if (memNumbers.size() >= (rowColDimSize - floatCnt)) {
									ECell eCell = sheet.getECell(rowIndex, colIndex);
									eCell.setFloatCell(floatCnt>0);
									eCell.setUserObject("memNumbers", memNumbers);

									//处理悬浮单元信息
									if (eCell.isFloatCell()) {
										if (area.getFloatInfos() != null) {
											for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
												// The first float info whose row offset range
												// contains this row wins; its view ids travel with
												// it.
												if (areaRowIndex >= floatInfo.getRow_offset() && areaRowIndex <= floatInfo.getRowEnd_offset()) {
													eCell.setUserObject("floatInfo", floatInfo);
													eCell.setUserObject("viewIds", viewIds);
													break;
												}
											}
										}
									}

									eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));
								}
							}
						}
					}
				}
			}
		}
		return sheet;
	}

	public IModelCacheHelper getModelCacheHelper(){
        return getModelCacheHelper(true);
    }

    /**
     * The helper is created lazily and reused; with isCreate false this may return null if nothing
     * has been created yet.
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate){
		if (modelCacheHelper!=null){
			return modelCacheHelper;
		} else{
			if (isCreate){
				modelCacheHelper= ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
			}
			return modelCacheHelper;
		}
	}

	private void hideToolbarAndContextMenuItems() {
		getspreadContainer().lockToolbarItems(getHideToolBarItems(),getShowToolBarItems());
		getspreadContainer().hideContextMenuItems(getHideContextMenuItems(),getShowContextMenuItems());
	}

	private List<ToolBarItemsEnum> getHideToolBarItems(){
		List<ToolBarItemsEnum> list= Lists.newArrayList(
				ToolBarItemsEnum.SWITCHVIEW,
				ToolBarItemsEnum.UPLOADFILE
		);
		// Inserting rows and columns is locked once the template has areas, and offered only when
		// it has none; the two lists are kept mutually exclusive.
		if (getTemplateModel().getAreaRanges()!=null && getTemplateModel().getAreaRanges().size()>0){
			list.add(ToolBarItemsEnum.INSERTROWANDCOL);
		}
		return list;
	}

	private List<ToolBarItemsEnum> getShowToolBarItems(){
		List<ToolBarItemsEnum> list=new ArrayList<>(16);
		if (getTemplateModel().getAreaRanges()==null || getTemplateModel().getAreaRanges().size()==0){
			list.add(ToolBarItemsEnum.INSERTROWANDCOL);
		}
		return list;
	}

	private List<ContextMenuItemsEnum> getHideContextMenuItems(){
		List<ContextMenuItemsEnum> list=Lists.newArrayList(
				ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTSHEET,
				ContextMenuItemsEnum.DELETESHEET,
				ContextMenuItemsEnum.SORT,
				ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND,
				ContextMenuItemsEnum.HIDEROWS,
				ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS,
				ContextMenuItemsEnum.UNHIDECOLUMNS,
				ContextMenuItemsEnum.HIDESHEET,
				ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.DELETEROWORCOLUMNS,
				ContextMenuItemsEnum.REMOVESLICER
		);
		return list;
	}

	private List<ContextMenuItemsEnum> getShowContextMenuItems(){
		List<ContextMenuItemsEnum> list=new ArrayList<>(16);
		list.add(ContextMenuItemsEnum.INSERTROWS);
		list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
		list.add(ContextMenuItemsEnum.DELETEROWS);
		list.add(ContextMenuItemsEnum.DELETECOLUMNS);
		return list;
	}

	/**
	 * Falls back to the default sheet width until a count has been cached; the cached value is
	 * parsed with Integer.valueOf, so it must be a plain integer string.
	 */
	private Integer getColumnCount(){
		String str = getPageCache().get("columnCount");
		if(str!=null){
			return Integer.valueOf(str);
		}
		return AbstractESheet.getDefaultMaxCol();
	}

	private Integer getRowCount(){
		String str = getPageCache().get("rowCount");
		if(str!=null){
			return Integer.valueOf(str);
		}
		return AbstractESheet.getDefaultMaxRow();
	}

	private void cacheRowCount(int rc){
		getPageCache().put("rowCount", String.valueOf(rc));
	}
	private void cacheColumnCount(int cc){
		getPageCache().put("columnCount", String.valueOf(cc));
	}

	/**
	 * The spreadsheet is grown first, then the cached counts are advanced by the same amounts so
	 * later reads match the visible size.
	 */
	private void expendSheet(int rows,int cols){
		if (rows>0 || cols>0){
			this.getspreadContainer().appendRowCols(rows,cols);

			if (rows>0){
				cacheRowCount(getRowCount()+rows);
			}
			if(cols>0){
				cacheColumnCount(getColumnCount()+cols);
			}
		}
	}

	/**
	 * Quotes are sent to the service only when the builder produced at least one; a null model
	 * does nothing.
	 */
	public void saveMemberQuote(ITemplateModel templateModel){
		if (templateModel!=null) {
            IModelCacheHelper modelCacheHelper= ModelCacheContext.getOrCreate(templateModel.getModelId());
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId, templateModel, resourceId, modelCacheHelper);
			if (!quotes.isEmpty()) {
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
			}
		}
	}

	/**
	 * Restores cached F7 property selections per area range; a template id of 0 means an unsaved
	 * template with nothing to load.
	 */
	private void initDimPropertyData() {
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		if(templateid == 0){
			return;
		}
		List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
		if(propertyPks.size() == 0){
			return;
		}
		DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
		Object[] pks = propertyPks.toArray(new Object[propertyPks.size()]);
		DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks,dimPropertySetType);
		if(dimPropertySetDys == null || dimPropertySetDys.length ==0){
			return;
		}else{
			for(int pos = 0; pos < dimPropertySetDys.length; pos ++) {
				List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDys[pos]);
				if(f7items.size()>0) {
					String area = dimPropertySetDys[pos].getString("arearange");
					String cacheAreaKey = getAreaCacheKey(area);
					// Key depends only on the area range text, so two records for the same range
					// overwrite each other in the page cache.
					getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
				}
			}
		}
	}

	/**
	 * Existing property records for the template are deleted before new ones are built, and saving
	 * runs in its own new transaction.
	 */
	private void saveF7Propertyitems() {
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		if(templateid!=null && templateid!=0) {
			TemplateHelper.delDimproperty(Collections.singletonList(templateid));
		}
		List<DynamicObject> dimPropertySetDys = new ArrayList<>(6);
		for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
			DynamicObject propertyDy = getF7Propertyitem(areaRange);
			if (propertyDy != null) {
				dimPropertySetDys.add(propertyDy);
			}
		}
		if (dimPropertySetDys.size() == 0) {
			return;
		}

		// If nothing was built, the deletion above still stands and no records are written.
		try (TXHandle txHandle = TX.requiresNew("epm_FixSaveF7items")) {
			SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
		}
	}

	/**
	 * Returns null for an area without dimension properties. When records already exist for the
	 * template, the first one is loaded and modified instead of creating a new one.
	 */
	private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange){
		DynamicObject dimPropertySetDy = null;
		if(areaRange.getDimPropertys().size() == 0){
			return dimPropertySetDy;
		}
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
		Long modelId = getTemplateModel().getModelId();
		List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);
		if(propertyPks.size() == 0){
			dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items,templateid,areaRange.getAreaRange(), modelId);
		}else{
			dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0),"eb_dimproperty");
			dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items,dimPropertySetDy);
		}
		return dimPropertySetDy;
	}

	private String getAreaCacheKey(String area){
		String cacheAreaKey = "CacheDimPropertySelected_" + area;
		return cacheAreaKey;
	}

	//按成员编码查询维度成员的自定义属性
	private Map<String,List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum){
		// The map starts empty, so every requested member is queried; members with no properties
		// get an empty list rather than being left out.
		Map<String,List<PropertyObj>> allPropertys = new HashMap<>(16);
		Set<String> allKeys = allPropertys.keySet();
		//去除已有的属性值
		Set<String> copyMemNums = new HashSet<>(memNums);
		copyMemNums.removeAll(allKeys);
		if(copyMemNums.size()>0){
			Map<String,List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance()
					.queryMembersCustomProperties(new ArrayList<>(copyMemNums),getModelId(),dimNum);
			allPropertys.putAll(memEntitys);
		}
		//判断成员是否存在属性,如果不存在,置为空列表
		Map<String,List<PropertyObj>> result = new HashMap<>(16);
		for(String memNum:memNums){
			if(allPropertys.containsKey(memNum)){
				result.put(memNum,allPropertys.get(memNum));
			}else{
				result.put(memNum,new ArrayList<>(1));
			}
		}
		return result;
	}

	private void resetAreaPropertyCache(String oldAreaRange,String newAreaRange) {
		// 区域变化时将属性选择缓存迁移到新区域
		if (!oldAreaRange.equalsIgnoreCase(newAreaRange)) {
			String oldAreaCacheKey = getAreaCacheKey(oldAreaRange);
			String newAreaCacheKey = getAreaCacheKey(newAreaRange);
			// The old value is copied even if absent, then the old key is dropped.
			getPageCache().put(newAreaCacheKey,getPageCache().get(oldAreaCacheKey));
			getPageCache().remove(oldAreaCacheKey);
		}
	}

	/**
	 * Any failure while refreshing property names is reported as a tip instead of propagating; the
	 * template model is re-cached only when every area succeeded.
	 */
	private void resetDimPropertyName(){
		try {
			ITemplateModel templateModel = getTemplateModel();
			for(IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()){
				Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper
						.reloadHeadDimensionPropertys(getModelId(), multiAreaSetting.getDimPropertys());
				multiAreaSetting.setDimPropertys(newPropertyMap);
				List<List<ECell>> ecellLists = multiAreaSetting.getAreaSheet().getTable();
				// Areas with no cell table are skipped, and their headers are not reset either.
				if(ecellLists == null || ecellLists.size() ==0){
					continue;
				}
				List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists,getModelId(),getSpreadShowType());
				if(!updateECells.isEmpty()){
					// Cell positions are converted from area-relative to actual sheet positions
					// before updating the spreadsheet.
					updateECells = FixTemplateProcessHelper.getRealECells(updateECells,multiAreaSetting);
					ISpreadContainer spreadContainer = getspreadContainer();
					spreadContainer.updateCellValue2(updateECells);
				}
				setRowColHeaders(multiAreaSetting.getAreaRange(), templateModel);
			}
			cacheTemplateModel();
		} catch (Exception e) {
			getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixTemplateProcess_32", "epm-eb-formplugin", new Object[0]));
		}
	}


	private void openWeaveDescPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_weavedescription");
		ITemplateModel templateModel = this.getTemplateModel();
		BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
		// A template that has not been saved yet (null or 0 id) opens the description page without
		// a template id.
		if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
			formShowParameter.setCustomParam("templateId", bgTemplate.getId());
		}

		// The "weaveDes" action id identifies this modal's result in the close callback.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * An attachment is saved only for a saved template with a weave id and at least a file url or
	 * a description in the page cache.
	 */
	private void saveWeaveDescAttachment(Long tempId){
		if(tempId == null || tempId == 0L) {
			return;
		}
		String url = getPageCache().get("file_url");
		String desc = getPageCache().get("desc_info");
		String weaveId = getPageCache().get("weaveId");
		if (!StringUtils.isEmpty(weaveId)){
			if( !StringUtils.isEmpty(url) || !StringUtils.isEmpty(desc)){
				AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
			}
		}
	}



}
