package kd.epm.eb.formplugin.template.templateview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	private ITemplateModel templateModel = null;

	private ISpreadContainer cacheSpreadContainer;


	public void onClickMobReportSetting() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_mobreportsetting");
		// The child page id is built from the parent id, so opening it again from the same page
		// reuses one page id.
		formShowParameter.setPageId(this.getView().getPageId() + "eb_mobreportsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));// 模板基本信息对象
		formShowParameter.setCustomParam("template_id", getTemplateModel().getTemplateBaseInfo().getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("KEY_BUSMODEL_ID", getTemplateModel().getTemplateBaseInfo().getBizModel());
		formShowParameter.setCustomParam("DATASETID", getTemplateModel().getTemplateBaseInfo().getDatasetID());
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "mobReportSetting"));
		// The template model in the page cache takes precedence over the one passed in when the
		// form was opened; if neither is present, the form is not opened.
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else {
			if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置预算模板。", "MobReportSettingPlugin_16", "epm-eb-formplugin", new Object[0]));
				return;
			} else {
				formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
			}
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(formShowParameter);
	}
	
	@Override
	public String getBaseName(String controlType) {
		return "eb_fixtemplate";
	}

	@Override
	public Map<String, MainSubControlMsg> getControlTypeMap() {
		Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
		// Save and publish are the controls subject to main/sub model control checks.
		controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
		controlTypeMap.put("btn_publish", new MainSubControlMsg("1"));
		return controlTypeMap;
	}

	@Override
	public String getDataMeta(String controlType) {
		return "eb_templateentity";
	}

	@Override
	public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
		Set<String> set = new HashSet<>(2);
		// Unsaved templates (id 0) or templates without a number give an empty set, so no number
		// is checked.
		if (this.getTemplateModel().getTemplateBaseInfo() != null && this.getTemplateModel().getTemplateBaseInfo().getId() != 0 && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
			set.add(this.getTemplateModel().getTemplateBaseInfo().getNumber());
		}
		return set;
	}

	@Override
	public String getMainSubModelNumber() {
		if (this.getTemplateModel().getTemplateBaseInfo() != null && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
			return this.getTemplateModel().getTemplateBaseInfo().getNumber();
		}
		return BgmdMainSubController.super.getMainSubModelNumber();
	}


	@Override
	public Boolean needCheckNumber(String controlType) {
		Long id = this.getTemplateModel().getTemplateBaseInfo().getId();
		// An id of 0 means the template has never been saved, so there is no stored number to
		// compare with.
		if (id != 0) {
			QFilter qFilter = new QFilter("id", "=", id);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDataMeta(controlType), "number", qFilter.toArray());
			// Returns true only when the number in the model differs from the stored one, meaning
			// it was renamed since the last save.
			if (dynamicObject != null && !StringUtils.equals(this.getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number"))) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 根据当前模板构建预览用的表格管理器
	 *
	 * @throws KDBizException
	 */
	public IEbSpreadManager getCacheSpreadManage() throws KDBizException {
		ITemplateModel templateModel = this.getTemplateModel();
		// 缓存
		IEbSpreadManager ebSpreadManager = new FixSpreadManager();
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setShowNumber(false);
		ebSpreadManager.setShowMetricNumber(false);
		ebSpreadManager.setIsPreview(true);
		ebSpreadManager.setNeedCheckPerm(false);

		// The report structure is built only when areas exist; with no areas the manager is
		// returned with just the model loaded.
		if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
			try {
				ebSpreadManager.buildReportManager(templateModel);
			} catch (KDBizException e) {
				// The error is logged here and then rethrown, so the caller still sees the
				// failure.
				log.error(e);
				throw e;
			}
		}

		return ebSpreadManager;
	}

	public ISpreadContainer getCacheSpreadContainer() {
		// Created lazily and kept for the plugin instance, so all callers share one container
		// bound to the "spread_cache" control.
		if (cacheSpreadContainer == null) {
			cacheSpreadContainer = new SpreadContainer(this.getView(), "spread_cache");
		}
		return cacheSpreadContainer;
	}

	public void cacheSpreadJson(Object param) {
		if (this.getTemplateModel() != null && param instanceof Map) {
			// A missing "data" entry turns into the text "null" through string concatenation
			// rather than a null value.
			String spreadserial = ((Map) param).get("data") + "";
			Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
            // Outline elements are rewritten unless the page cache carries the reset flag; the
            // flag is removed after saving so it only affects one export.
            if (!"true".equals(this.getPageCache().get("resetOutLineInfo"))) {
                spreadserial = FixTemplateProcessHelper.replaceOutlineElements(templateId, spreadserial);
            }
            // Only one export record is kept per template: the old one is deleted before the new
            // snapshot is saved.
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[] {new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
            dynamicObject.set("template", templateId);
            dynamicObject.set("spreadserial", spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            this.getPageCache().remove("resetOutLineInfo");
        }
	}
	
	public void templateHyperLink(Object param) {
		String rect = null;
		SpreadSelector selector = getSpreadSelector();
		if (selector != null) {
			if ((rect = selector.getRect()) != null) {
				List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect,
						getTemplateModel().getAreaRanges());
				if (areaSettings != null && areaSettings.size() == 1) {
					IMultiAreaSetting area = areaSettings.get(0);
					List<String> rowDims = area.getRowdims();
					List<String> colDims = area.getColdims();
					String[] areaRange = area.getAreaRange().split(":");
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
							area.getStartPosition());
					// The value cells start after the header block: column dimensions take rows
					// and row dimensions take columns. For example, a data origin at row 2, col 1
					// with 2 column dims and 3 row dims puts the first value cell at row 4, col 4.
					int valueRowStart = dataPoint.y + colDims.size();
					int valueColStart = dataPoint.x + rowDims.size();
					int valueRowEnd = endPoint.y;
					int valueColEnd = endPoint.x;
					// The float-row check runs only when the selection lies wholly inside the
					// value cells of exactly one area; selections spanning areas or touching
					// headers skip it and go straight to the picker.
					if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol()
							&& valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()) {
						if (CollectionUtils.isNotEmpty(area.getFloatInfos())) {
							boolean includeFloatRow = false;
							for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
								int floatRow = dataPoint.y + floatInfo.getRow_offset();
								int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
								// Skips float ranges that do not overlap the selected rows; any
								// overlap, even one row, blocks the hyperlink setting.
								if (selector.getStartRow() > floatEndRow || selector.getEndRow() < floatRow) {
									continue;
								}
								includeFloatRow = true;
								break;
							}
							if (includeFloatRow) {
								this.getView()
										.showTipNotification(ResManager.loadKDStringExt(
												"浮动区域不支持设置模板超链接，请在在固定区域或区域外选中单元格设置。", "BGMD-N-221076",
												"prompt-bgm", new Object[0]));
								return;
							}
						}
					}
				}
			}
		}
		
		Long templateId = getTemplateId();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_template_singlef7");
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel());
		formShowParameter.setShowTitle(false);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The current link is preselected in the picker only if that template still exists, so a
		// deleted target opens the picker with nothing chosen.
		if (templateId != null && templateId != 0L) {
			boolean exists = QueryServiceHelper.exists("eb_templateentity", templateId);
			if (exists) {
				formShowParameter.setCustomParam("selectId", templateId);
			}
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "templateHyperLink"));
		formShowParameter.setCustomParam("templateNumber",getTemplateModel().getTemplateBaseInfo().getNumber());
		this.getView().showForm(formShowParameter);
	}
	
	private Long getTemplateId() {
		if (getSpreadSelector()==null||getSpreadSelector().getRect()==null ) {
			return null;
		}
		String rect = getSpreadSelector().getRect();
		List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect,getTemplateModel().getAreaRanges());
		// With no overlapping area the selection is outside all areas, so the link is looked up in
		// the out-of-area hyperlink map instead; only the first matching entry is used.
		if(CollectionUtils.isEmpty(areaSettings)) {
			List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(this.getSpreadSelector(),
					this.templateModel.getOutAreaHyperLink());
			if (CollectionUtils.isNotEmpty(curAreaFormulasRec)) {
				Map<String, String> map = this.templateModel.getOutAreaHyperLink().get(curAreaFormulasRec.get(0));
				if (map != null && !map.isEmpty()) {
					QFilter qFilter = new QFilter("number", "=", map.get("number"));
					qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
							"id", new QFilter[] { qFilter });
					if (dynamicObject != null) {
						return dynamicObject.getLong("id");
					}
				}
			}
			return null;
		}
		IMultiAreaSetting areaSetting = areaSettings.get(0);
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
		if(areaSetting.getCellHyperLinkMap()!=null && areaSetting.getCellHyperLinkMap().size()>0) {
			// 区域内设置的超链接
			Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
			CellArea e = new CellArea(rect);
			String key = null;
			boolean isTheSameTemplateId = true;
			// Scans every cell of the selection against the links stored for this area; link cells
			// are stored relative to the data origin, so each is shifted by dataPoint before
			// comparing. The labelled loop lets a second, different link key abort the whole scan.
			l1:for(int i = 0;i<e.getRc();i++) {
				for(int i1=0;i1<e.getCc();i1++) {
					int row = e.getR()+i;
					int col = e.getC()+i1;
					for(Map.Entry<String,Set<CellHyperLinkPOJO>> entry:cellHyperLinkMap.entrySet()) {
						if(CollectionUtils.isNotEmpty(entry.getValue())) {
							Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> ((x.getR() +dataPoint.y) == row && (x.getC() + dataPoint.x) == col)).findFirst();
							if(first.isPresent()) {
								String key1 = entry.getKey();
								// The first link found fixes the key; later cells only confirm it.
								// If two cells in the selection carry different keys, no template
								// is preselected and the method returns null.
								if(key==null) {
									key = key1;
									isTheSameTemplateId = true;
									break;
								}
								if(key!=null && key.equals(key1)) {
									break;
								}else if(key!=null && !key.equals(key1)){
									isTheSameTemplateId = false;
									break l1;
								}
							}
						}
					}
				}
			}
			if(isTheSameTemplateId && key!=null) {
				// The key is read as "[number name]suffix": splitting on "]" must give exactly two
				// parts, and the first word of the first part, with "[" stripped, is taken as the
				// template number.
				String[] split = key.split("]");
				if(split.length == 2) {
					String[] tempInfo = split[0].split(" ");
					if(tempInfo.length>=2) {
						String templateNumber = tempInfo[0];
						templateNumber = templateNumber.replace("[", "");
						QFilter qFilter = new QFilter("number", "=", templateNumber);
						// Template numbers are only looked up within the current model, so a
						// number that exists in another model alone yields null.
						qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
						
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
								"id", new QFilter[] { qFilter });
						if (dynamicObject != null) {
							return dynamicObject.getLong("id");
						}else{
							return null;
						}
					}
				}
			}
		}
		return null;
	}
	
	public void clearTemplateHyperLink(Object param) {
		this.getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置",
				"FixTemplateProcess_52", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm",this));
	}
	
	public void openHyperLinkTemplate(Object param) {
		if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
			return;
		}
		List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
		if (areaSettings != null && areaSettings.size() != 0) {
			IMultiAreaSetting areaSetting = areaSettings.get(0);
			SpreadSelector selector = getSpreadSelector();
			Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
			Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
					areaSetting.getStartPosition());
			boolean isOpen = false;
			if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
				for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
					if (!CollectionUtils.isNotEmpty(entry.getValue())) {
						continue;
					}
					// Only the top-left cell of the selection is matched, so a multi-cell
					// selection opens the link of its first cell.
					Optional<CellHyperLinkPOJO> first = entry.getValue().stream()
							.filter(x -> (x.getR() + dataPoint.y == selector.getStartRow()
									&& x.getC() + dataPoint.x == selector.getStartCol()))
							.findFirst();
					if (!first.isPresent()) {
						continue;
					}
					String key = entry.getKey();
					String[] split = key.split(" ");
					// A key whose text has no space is skipped, and the search goes on to the next
					// entry.
					if (split.length >= 2) {
						QFilter qFilter = new QFilter("number", "=", split[0].replace("[", ""));
						qFilter.and(new QFilter("model", "=", getModelId()));
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
								"id", new QFilter[] { qFilter });
						if (dynamicObject != null) {
							isOpen = true;
							kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject, this.getView(), this);
							break;
						} else {
							// isOpen is also set when the target is gone, so only the
							// deleted-template tip is shown and not the "no link" tip as well.
							isOpen = true;
							this.getView().showTipNotification(
									ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
							break;
						}
					}
				}
			}
			if (!isOpen) {
				this.getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接", "FixTemplateProcess_55", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}
		List<String> curRactHyperLink = this.getCurRactHyperLink(getSpreadSelector(),
				this.getTemplateModel().getOutAreaHyperLink());
		// Outside areas, a template is opened only when the selection matches exactly one
		// out-of-area link; zero or several matches do nothing and show no tip.
		if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
			Map<String, String> map = this.getTemplateModel().getOutAreaHyperLink().get(curRactHyperLink.get(0));
			// A link entry without "number" searches for an empty number, which falls through to
			// the deleted-template tip.
			QFilter qFilter = new QFilter("number", "=", map.getOrDefault("number", ""));
			qFilter.and(new QFilter("model", "=", getModelId()));
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id",
					new QFilter[] { qFilter });
			if (dynamicObject != null) {
				kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject, this.getView(), this);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
			}
		}
	}

}
