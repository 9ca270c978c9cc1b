package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * @Description 固定模板插件
 **/
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
		EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	private ITemplateModel templateModel = null;

	public String getSpreadKey() {
		return "template_spread";
	}

	/**
	 * 移除不在模型维度中的隐藏维度。
	 */
	private ITemplateModel ensureAllDims(ITemplateModel iTemplateModel) {
		// Hidden-dimension entries whose number is not among all of the model's dimensions are
		// removed, in place.
		List<String> allDimNumbers = getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
		if(iTemplateModel != null) {
			iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
		}
		return iTemplateModel;
	}

	public ITemplateModel getTemplateModel() {
		if(null != templateModel) {
			// The cached instance is reused. Base info is reloaded from the page cache, or from
			// the show parameter, only when it is missing or has a zero id or model id.
			if( templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0 ||
					templateModel.getTemplateBaseInfo().getModelID() == 0 ){
				String templateinfo = getPageCache().get("bgtemplate_info");
				if (StringUtils.isEmpty(templateinfo)) {
					templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
				}
				if( StringUtils.isNotEmpty(templateinfo) ){
					templateModel.setTemplateBaseInfo( (BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
				}
			}
			return this.templateModel;
		}
		// On first access the model is read from the page cache, then from the show parameter. If
		// both are empty, a new FixTemplateModel is used.
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) this.templateModel = new FixTemplateModel();
        else this.templateModel = FixtemplateSerializerUtil.read(template);

        // 读取模板基本信息
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if( StringUtils.isNotEmpty(templateinfo) ){
            this.templateModel.setTemplateBaseInfo( (BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
        }

		return this.templateModel;
	}
	
	/**
	 * Always builds a fresh model from cache or parameters and never touches the held instance.
	 * Edits to the returned object are not kept unless they are cached.
	 */
	public ITemplateModel getCacheTemplateModel() {
	    String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel;
        if (StringUtils.isEmpty(template)) templateModel = new FixTemplateModel();
        else templateModel = FixtemplateSerializerUtil.read(template);
        
        // 读取模板基本信息
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if( StringUtils.isNotEmpty(templateinfo) ){
            templateModel.setTemplateBaseInfo((BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

	public void cacheTemplateModel() {
	    cacheTemplateModel(false);
	}

	/**
	 * Does nothing until a model has been loaded. Base info is stored only on request, so by
	 * default the cached bgtemplate_info stays as it was.
	 */
	public void cacheTemplateModel(boolean isCacheBaseInfo) {
		if (null != templateModel) {
			getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
			if(isCacheBaseInfo){
				getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
			}
		}
	}

	private ITemplateModel getTemplateModelFullInfo() {
		ITemplateModel iTemplateModel = getTemplateModel();
		List<IDimension> dimensions = new ArrayList<>(16);
		// Ids and names are filled in only where they are null, zero or empty. Entries without a
		// number are skipped.
		iTemplateModel.getHidedimentry().forEach(e -> dimensions.add(e.getDimension()));
		iTemplateModel.getViewpointmembentry().forEach(e -> dimensions.add(e.getDimension()));
		iTemplateModel.getPagemembentry().forEach(e -> dimensions.add(e.getDimension()));
		dimensions.forEach(e -> {
			if (e.getNumber() != null) {
				IDimension dimension = getDimByNumber(e.getNumber());
				if (dimension != null) {
					if (e.getId() == null || e.getId() == 0) {
						e.setId(dimension.getId());
					}
					if (StringUtils.isEmpty(e.getName())) {
						e.setName(dimension.getName());
					}
				}
			}
		});
		return iTemplateModel;
	}

	private void lockReport(){
		// Views whose entity id contains "examine" never take the template lock.
		if(getView().getEntityId().contains("examine")) return;

		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		// A template that is not saved yet, with a null or zero id, is neither locked nor
		// unlocked.
		if( templateid!=null && templateid!=0){
			TemplateMutexServiceHelper.lock(this.getTemplateModel().getTemplateBaseInfo().getId(), this.getTemplateModel().getModelId());
		}
	}

	private void unlockReport(){
		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		if( templateid!=null && templateid!=0 ){
			TemplateMutexServiceHelper.unlock(templateid, this.getTemplateModel().getModelId());
		}
	}

	private void refreshEbTemplateListView() {
		CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
	}

	protected void refreshBtnUnitStyle() {
		// The data unit must be a numeric string. A non-numeric value makes parseInt throw.
		ReportHelper.refreshBtnUnitStyle(Integer.parseInt(this.getDataUnit()), this.getView(), "btn_dataunit");
	}

	protected String getDataUnit() {
		return this.getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	private void changebtnUnit(String itemkey) {
		Set<String> unitbtns = Sets.newHashSet("btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8");
		if (!unitbtns.contains(itemkey)) {
			return;
		}
		// The unit is the last character of the button key. For example, "btn_unit4" gives "4".
		// Keys outside the fixed set are ignored.
		String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
		this.getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);

		this.cacheTemplateModel();
		this.refreshBtnUnitStyle();
	}

	private void showBaseInfoForm() {
		ITemplateModel templateModel = getTemplateModel();
		CloseCallBack closeCallBack = new CloseCallBack(this, "templatebaseinfoclosecallback_eb");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_templateentity");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		formShowParameter.setCustomParam("issetarea", getPageCache().get("issetarea"));
		formShowParameter.setCaption(ResManager.loadKDString("预算模板", "FixTemplateProcess_22", "epm-eb-formplugin", new Object[0]));
		getView().showForm(formShowParameter);
	}
	
	private void showMetricStyleForm() {
		 CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
		 FormShowParameter formShowParameter = new FormShowParameter();
		 formShowParameter.setFormId("eb_metriccellstyle");
		 formShowParameter.setCloseCallBack(closeCallBack);
		 formShowParameter.setParentPageId(getView().getPageId());
		 formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		 formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		 formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
		 
		 // The model JSON is passed on from the page cache, or otherwise from this form's own
		 // parameter.
		 if(getPageCache().get("TemplateModel") != null) {
			 formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		 }else if(getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			 formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		 }
		 getView().showForm(formShowParameter);
	}
	
	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		Object newValue = cellValueEvent.getNewValue();
		ECell eCell = cellValueEvent.getCell();
		int r = eCell.getRow();
		int c = eCell.getCol();
		// Cells outside every data area are handled as free cells. Only formula and hyperlink
		// bookkeeping applies there.
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
		if (area == null) {
			TemplateFormulaUtil.getInstance().checkExistFormula(getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap());
			// 判定是否是报表连查
			checkRactHasHyperLink(ExcelUtils.xy2Pos(c, r), newValue);
			return;
		}

	    ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, getTemplateModel().getAreaRanges());
	    // Property cells mirror the edited value and user object into the area's cell, then stop
	    // processing.
	    if(TemplateHelper.checkPropertyCell(areaCell)) {
	        areaCell.setValue(eCell.getValue());
	        if(eCell.hasUserObject()) {
	            areaCell.setUserObject(eCell.getUserObject());
	        }
	        getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
	        return;
	    }

		IDimension dimension = getDimensionOnRowCol(r, c);
		// Inside an area but not on a dimension cell. At or beyond the area's start point, the
		// data region rejects formulas and values, and the cell is reset.
		if (dimension == null) {
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
			if (r >= startPoint.y && c >= startPoint.x) {
				getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
				CellArea cellArea = new CellArea(r, c, 1, 1);
				getspreadContainer().resetCell(Collections.singletonList(cellArea));
				if (newValue != null)
					getView().showTipNotification(
							ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}

		boolean isFloatCell = (areaCell != null && areaCell.isFloatCell());
		if (!isFloatCell) {
			Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
			Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),
					dataSetId, dimension.getNumber(), area.getAreaRangeStart());

			Long baseViewId = getModelCacheHelper().getViewByDataSetAndDimNumber(dataSetId, dimension.getNumber());
			// If no base view is configured for this dataset and dimension, the cell is treated as
			// the base view.
			boolean isBaseView = (IDUtils.isNotNull(baseViewId))? IDUtils.equals(viewId, baseViewId) : true;

			// On the base view, members come from the dimension's own member entity. Any other
			// view reads eb_viewmember filtered by view id.
			String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";
			QFilter qfModel = new QFilter("model", QCP.equals, getModelId());
			QFilter qfDimension = new QFilter("dimension", QCP.equals, dimension.getId())
					.and(new QFilter("disable", QCP.equals, false));
			// Account members are scoped by dataset, so the Account dimension adds a dataset
			// filter.
			if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
				qfDimension.and(new QFilter("dataset", QCP.equals, dataSetId));
			}
			if (!isBaseView) {
				qfDimension.and(new QFilter("view", QCP.equals, viewId));
			}

			// String concatenation turns a null new value into the text "null" rather than an
			// empty string.
			String numberName = cellValueEvent.getNewValue() + "";
			boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());
			QFilter qfNumberName = new QFilter("number", QCP.equals, getNumberName(numberName, isPeriod))
				.or(new QFilter("name", QCP.equals, getNumberName(numberName, isPeriod)));
			// Entity and user-defined tree members can also be matched by simple name, besides
			// number and name.
			if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())
				 || StringUtils.equals("epm_userdefinedmembertree",dimension.getMemberModel()) ){
				qfNumberName.or( new QFilter("simplename", QCP.equals, getNumberName(numberName, isPeriod)) );
			}

			// 指标多了use字段
			boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);
			String selectField = isMetric? "id,number,name,use" : "id,number,name";

			// 组织、科目和自定义维度带简称字段
			boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					|| !SysDimensionEnum.include(dimension.getNumber(), true);
			String newSelectField = isExistSimpleName ? (selectField + ",simplename") : selectField;
			// The member is taken only when exactly one row matches. Several rows set multiMatch,
			// which selects a different message. No rows, or a null result, fall through to the
			// variable lookup.
			DynamicObject memObj = null; boolean multiMatch = false;
			DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[] {qfModel, qfDimension, qfNumberName });
			if(mems != null) {
				if(mems.length == 1) {
					memObj = mems[0];
				}else if(mems.length > 1){
					multiMatch = true;
				}
			}

			boolean isVar = false;
			// If no unique member matched and the text is not empty, the value is looked up again
			// as a period variable of this dimension. The dataset, view and disable filters are
			// not applied to that lookup.
			if (memObj == null && StringUtils.isNotEmpty(numberName)) {
				isVar = true;
				qfNumberName = new QFilter("number", QCP.equals, getNumberName(numberName, isPeriod))
					.or(new QFilter("name", QCP.equals, getNumberName(numberName, isPeriod)));
				memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField,
						new QFilter[] { qfModel, new QFilter("dimension", QCP.equals, dimension.getId()), qfNumberName });
			}

			Map<String, List<ECell>> cellsMap = null;
			if (memObj != null) {
				DefaultDimMember dimMem;
				if (isVar) {
					dimMem = createVarDimMember(numberName, memObj.getString("number"));
				} else {
					dimMem = new DefaultDimMember(Long.valueOf(memObj.getLong("id")), memObj.getString("name"),
							memObj.getString("number"), 0);
				}
				if(isMetric && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))){
					dimMem.setUse(memObj.getString("use"));
				}
				// Simple name is copied only when the loaded entity actually has that property and
				// it is not blank.
				if(isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename")
						&& org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))){
					dimMem.setSimpleName(memObj.getString("simplename"));
				}
				cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
			} else {
				// No member matched, so the dimension member at this cell is cleared. A non-empty
				// input is replaced in the cell by an error text.
				cellsMap = updateTemplateModelDimMembers(r, c, null);
				if (cellValueEvent.getNewValue() != null) {
					if(multiMatch) {
						eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员的名称，建议使用维度成员编码复制粘贴：%1。",
								"FixTemplateProcess_49", "epm-eb-formplugin", new Object[] {cellValueEvent.getNewValue(), }));
					}else {
						eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin",
								new Object[] { cellValueEvent.getNewValue(), }));
					}
				}
				getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
			}
			if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
				setSpreadPropertyValue(r, c, cellsMap.get("property"));
			}
		} else {
			eCell.setValue(null);
			getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
		}
		AreasStyle areasStyle = new AreasStyle();
		areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
		areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
		getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
		// Only fixed cells are registered as F7 list cells.
		if (isFloatCell == false) {
			getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
		}
	}

	/**
	 * 判定区域外的单元格是否设置了报表连查
	 */
	private void checkRactHasHyperLink(String position, Object newValue) {
		// Keys are range strings. Each value map holds the displayed link text under "name".
		Map<String, Map<String, String>> outAreaHyperLink = getTemplateModel().getOutAreaHyperLink();
		if (outAreaHyperLink == null || outAreaHyperLink.size() == 0) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> hyperLink : outAreaHyperLink.entrySet()) {
			String rec = hyperLink.getKey();
			if (ExcelUtils.isOverlap(rec, position)) {
				// Clearing a cell that overlaps a report link is refused. The stored link name is
				// written back to the cell. Any other value becomes the new link name.
				if (newValue == null) {
					CellArea cellArea = new CellArea(rec);
					List<ECell> cells = new ArrayList<>(16);
					ECell cell = new ECell();
					cell.setRowAndCol(cellArea.getR(), cellArea.getC());
					cell.setValue(hyperLink.getValue().get("name"));
					cells.add(cell);
					spreadContainer.updateCellValue2(cells);
					getView().showErrorNotification(
							ResManager.loadKDString("该区域已设置报表联查，无法清除内容。", "FixTemplateProcess_66", "epm-eb-formplugin", new Object[0]));
				} else {
					hyperLink.getValue().put("name", String.valueOf(newValue));
				}
			}
		}
	}

	private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
		String name;
		String number;
		if (numberName.contains("@")) {
			String[] arr = numberName.split("@");
			name = arr[arr.length - 1];
			number = name;
		} else {
			name = numberName;
			if (numberName.contains("+")) {
				String[] offset = numberName.split("\\+");
				number = dimNumber + "+" + offset[offset.length - 1];
			} else if (numberName.contains("-")) {
				String[] offset = numberName.split("-");
				number = dimNumber + "-" + offset[offset.length - 1];
			} else {
				number = dimNumber;
			}
		}
		// 去除编码中的@
		number = number.replace("@", "");
		return new DefaultDimMember(Long.valueOf(0L), name, "@" + number, 0);
	}

}
