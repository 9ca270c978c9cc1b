/*
 * Imports business-table rows from an uploaded Excel workbook into an apply bill, and builds a
 * matching blank template for download. The import reads the template configuration passed to the
 * form as JSON and groups its business plans by sheet. It checks that every expected sheet carries
 * the template's headers in its third row, then reads rows from the fourth row on, converting each
 * cell by its column's field type. Rows that fail are written to the inherited error workbook, and
 * rows that pass go back to the parent view as key/value maps tagged with their sheet's tab key.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BizEntityImAndExpUtil;
import kd.epm.eb.common.applybill.ApplyBizplanHelper;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applybill.TemplateBizPlan.BizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Form plugin for the apply-bill import dialog, adding Excel parsing and template download on top
 * of the base import plugin.
 */
public class BgApplyBillImportPlugin extends BgApplyBillImportBasePlugin {
	private ImportEntity templateData = null;
	private static final Log log = LogFactory.getLog(BgApplyBillImportPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Limits the dialog's attachment panel to a single uploaded file.
        super.afterCreateNewData(e);
        Map<String, Object> dataMap = new HashMap<>(4);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }
    
	@Override
	protected void importFileData(InputStream importStream) {
		templateData = BizEntityImAndExpUtil.getInstance().getTemplateData(getEntryConfig());
		EntryTemplateConfig entryConfig = getEntryConfig();
		
		// keysMap merges the field keys of all business plans that share a tab name, so one sheet
		// covers them all; nameMapKey keeps the tab key of the last plan seen for each tab name.
		Map<String, Set<String>> keysMap = new HashMap<String, Set<String>>(16);
		Map<String, String> nameMapKey = new HashMap<String, String>(16);
		List<BizPlan> bizPlans = getBizPlans();
		for(BizPlan bizPlan : bizPlans){
			Set<String> strings = keysMap.computeIfAbsent(bizPlan.getTabName(), s -> new HashSet<>(16));
			strings.addAll(bizPlan.getFields());
			nameMapKey.put(bizPlan.getTabName(), bizPlan.getTabkey());
		}
		
		XSSFWorkbook importTemplate = new XSSFWorkbook();

		String templateName = "";
		List<ImportEntity> bizTemplateDatas = BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(entryConfig, bizPlans); // 获取业务表的表头
		XSSFWorkbook xssfWorkbook = null;
		try {
			// Only the XLSX format parses here; any other stream, such as an old XLS file, fails
			// and is reported as "please upload an Excel document".
			xssfWorkbook = new XSSFWorkbook(importStream);
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgApplyBillImportPlugin_5",
					"epm-eb-formplugin", new Object[0]));
		}

		// 检查文件格式
		checkFileFormat(xssfWorkbook, bizTemplateDatas);
		
		// 写提示层
		errorBook = createErrorBook(bizTemplateDatas);
		initCellStyle();

		List<Map<String, Object>> scanDatas = new ArrayList<Map<String, Object>>(10);
		boolean hasError = false;
		for (ImportEntity bizTemplateData : bizTemplateDatas) {
			String sheetName = bizTemplateData.getSheetName();
			// The sheet cannot be null here, because checkFileFormat has already thrown for any
			// missing sheet.
			XSSFSheet sheet = xssfWorkbook.getSheet(sheetName);
			String tabkey = nameMapKey.get(sheetName);
			Set<String> bizkeys = keysMap.get(sheetName);
			// A sheet with no business-plan fields contributes no rows.
			if(bizkeys == null || bizkeys.isEmpty()){
				continue;
			}

			// excel表头列所对应的key
			Map<Integer, BaseColumn> columnIndex2KeyMap = getColumnIndex2KeyMap(bizkeys);
			// 从第四行开始获取数据
			for (int i = 3; i <= sheet.getLastRowNum(); i++) {
				XSSFRow row = sheet.getRow(i);
				// The first empty row ends reading of this sheet, so any rows after a gap are
				// ignored.
				if (isRowEmpty(row)) {
					break;
				}

				Map<String, Object> data = new HashMap<String, Object>(16);
				data.put("biztabkey", tabkey);
				// j indexes both the column map and the Excel cell, so cell j must hold the j-th
				// configured column whose key belongs to this sheet.
				for (int j = 0; j < columnIndex2KeyMap.size(); j++) {
					BaseColumn column = columnIndex2KeyMap.get(j);
					if (column == null) {
						break;
					}

					// Columns pulled from the model, or driven by a formula, are skipped without a
					// key being added; the size check at the end of the row expects this.
					if (column instanceof DimensionDataColumn) {
						boolean ispullfrommodel = column.getIspullfrommodel();
						if (ispullfrommodel) {
							continue;
						}

						DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
						boolean openCalFormula = dimensionDataColumn.getOpenCalFormula();
						String formula = dimensionDataColumn.getFormula();
						if (openCalFormula && StringUtils.isNotEmpty(formula)) { // 启用动态公式
							continue;
						}
					} else if (column instanceof NumberColumn) {
						NumberColumn numberColumn = (NumberColumn) column;

						String formula = numberColumn.getFormula();
						if (StringUtils.isNotEmpty(formula)) { // 启用公式
							continue;
						}
					}

					Object value = getStringValue(row.getCell(j));
					String strValue = (String) value;
					String tip = column.getTitle();
					// A missing mandatory value abandons the whole row, so its map never reaches
					// the expected size and the row is dropped.
					if (column.getIsmustinput() && StringUtils.isEmpty(strValue)) {
						tip = ResManager.loadResFormat("%1为必填项", "BgApplyBillImportPlugin_7", "epm-eb-formplugin", new Object[] { tip });
						recordErrorInfo(sheet, row, tip);
						hasError = true;
						break;
					}

					FieldTypeEnum type = column.getFieldtype();
					// This message is reused by every type check below.
					tip = ResManager.loadResFormat("%1中存在非法字符。", "BgApplyBillImportPlugin_8", "epm-eb-formplugin", new Object[] { tip });
					// Empty numeric and date cells are stored as null rather than flagged, while
					// empty text and enum cells go on to the checks below.
					if (StringUtils.isEmpty(strValue) && (FieldTypeEnum.IntField == type || FieldTypeEnum.NumberField == type || FieldTypeEnum.Date == type)) {
						value = null;
					} else if (FieldTypeEnum.IntField == type) {
						if (!isNumeric(strValue)) {
							recordErrorInfo(sheet, row, tip);
							hasError = true;
							break;
						}

						// isNumeric lets decimals through, so a value like "1.5" reaches
						// Integer.parseInt and throws; it is recorded as a row error. Values too
						// large for an int are treated the same way.
						try {
							value = Integer.parseInt(strValue);
						} catch (NumberFormatException ex) {
							recordErrorInfo(sheet, row, tip);
							hasError = true;
							break;
						}
					} else if (FieldTypeEnum.NumberField == type) {
						if (!isNumeric(strValue)) {
							recordErrorInfo(sheet, row, tip);
							hasError = true;
							break;
						}

						// Parsed through double, so "12.50" becomes 12.5.
						value = BigDecimal.valueOf(Double.parseDouble(strValue));
					} else if (FieldTypeEnum.EnumField == type) {
						// For an empty enum cell nothing matches, the value stays null and no
						// error is recorded, so null is stored.
						String compareValue = value.toString();
						value = null;
						List<ComboItem> enumData = column.getEnumdata();
						for (ComboItem enumDatum : enumData) {
							String enumValue = enumDatum.getValue();
							// A cell may hold either the stored enum value or its Chinese caption,
							// and both are mapped to the stored value. If neither matches a
							// non-empty cell, the row is recorded as an error.
							if (enumValue.equals(compareValue)) {
								value = compareValue;
								break;
							}

							// 中文名称
							String enumName = enumDatum.getCaption().get(LanguageUtils.getLang(Lang.zh_CN).toString());
							if (compareValue.equals(enumName)) {
								value = enumValue;
								break;
							}
						}
						if (value == null && StringUtils.isNotEmpty(compareValue)) {
							recordErrorInfo(sheet, row, tip);
							hasError = true;
							break;
						}
					} else if (FieldTypeEnum.Date == type) {
						// A value that cannot be parsed yields null and is reported as a
						// time-parse failure; a parsed Date is stored as a Timestamp.
						value = DateTimeUtils.parseToDate(value.toString(), true);
						if (value == null) {
							recordErrorInfo(sheet, row, ResManager.loadKDString("时间解析失败。", "BgApplyBillImportPlugin_14", "epm-eb-formplugin", new Object[0]));
							hasError = true;
							break;
						}

						value = new Timestamp(((Date) value).getTime());
					}

					data.put(column.getKey(), value);
				}

				// 去掉取自模型或带公式的列，这些列不需导入
				HashMap<Integer, BaseColumn> columnIndex2KeyMapFilter = new HashMap<Integer, BaseColumn>(columnIndex2KeyMap);
				for(Entry<Integer, BaseColumn> entry : columnIndex2KeyMap.entrySet()) {
					BaseColumn baseColumn = entry.getValue();
					if (baseColumn == null) {
						continue;
					}

					if (baseColumn instanceof DimensionDataColumn) {
                        boolean ispullfrommodel = baseColumn.getIspullfrommodel();
                        if (ispullfrommodel) {
                        	columnIndex2KeyMapFilter.remove(entry.getKey());
                        }

						DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) baseColumn;
						String formula = dimensionDataColumn.getFormula();
						if (dimensionDataColumn.getOpenCalFormula() && StringUtils.isNotEmpty(formula)) {
							columnIndex2KeyMapFilter.remove(entry.getKey());
						}
					} else if (baseColumn instanceof NumberColumn) {
						NumberColumn numberColumn = (NumberColumn) baseColumn;
						String formula = numberColumn.getFormula();
						if (StringUtils.isNotEmpty(formula)) {
							columnIndex2KeyMapFilter.remove(entry.getKey());
						}
					}
				}
				
				// biztabkey导入数据额外添加一项，所以此处需要+1
				if (data.size() == columnIndex2KeyMap.size() + 1 || data.size() == columnIndex2KeyMapFilter.size() + 1) {
					scanDatas.add(data);
				}
			}
		}

		String fileName = ResManager.loadKDString("错误详情", "BgApplyBillImportPlugin_12", "epm-eb-formplugin", new Object[0]);
		// No collected rows counts as a full failure even when hasError is false, for example when
		// every sheet has no data rows.
		if (scanDatas.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("导入失败。请查看详情。", "BgApplyBillImportPlugin_9", "epm-eb-formplugin", new Object[0]));
			// 下载错误模板
			downLoadFailFile(fileName, false);
		} else if (hasError) {
			getView().showTipNotification(ResManager.loadKDString("导入部分失败，请查看详情。", "BgApplyBillImportPlugin_10", "epm-eb-formplugin", new Object[0]));
			downLoadFailFile(fileName, false);

			getView().returnDataToParent(scanDatas);
			getView().close();
		} else {
			// The success message is shown on the parent view because this dialog closes right
			// after.
			getView().getParentView()
					.showSuccessNotification(ResManager.loadKDString("导入成功。", "BgApplyBillImportPlugin_11", "epm-eb-formplugin", new Object[0]));
			getView().returnDataToParent(scanDatas);
			getView().close();
		}
	}
	
	private EntryTemplateConfig getEntryConfig() {
		// The parent passes the entry configuration as a JSON string in the custom parameter
		// bizEntryConfig.
		String bizEntryConfig = (String) this.getView().getFormShowParameter().getCustomParam("bizEntryConfig");
		return SerializationUtils.fromJsonString(bizEntryConfig, EntryTemplateConfig.class);
	}
	
	private List<BizPlan> getBizPlans() {
		EntryTemplateConfig entryConfig = getEntryConfig();
		long templateId = entryConfig.getTemplateID();
		// Loads the apply template from the cache by the configured ID, then derives its business
		// plans from the template's column configuration.
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
		ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
		TemplateBizPlan templateBizPlan = ApplyBizplanHelper.getTemplateBizPlan(templateId, columnList);
		return templateBizPlan.getBizPlans();
	}

	@Override
	protected void downLoadTemplate() {
		EntryTemplateConfig entryConfig = getEntryConfig();
		List<BizPlan> bizPlans = getBizPlans();

		XSSFWorkbook importTemplate = new XSSFWorkbook();

		String templateName = "";
		List<ImportEntity> bizTemplateDatas = BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(entryConfig, bizPlans); // 获取业务表的表头
		for (ImportEntity importEntity : bizTemplateDatas) {
			templateName = importEntity.getTemplateName();
			FileImportUtils fileImportUtils = new FileImportUtils(importEntity);
			fileImportUtils.createImportSheetIndex(importTemplate, 0);
		}

		// 保存临时文件
		String url = new FileImportUtils().saveFileAsUrl(importTemplate, templateName);

		// 下载文件
		if (StringUtils.isNotEmpty(url)) {
			((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
		}
	}

	private Map<Integer, BaseColumn> getColumnIndex2KeyMap() {
		Map<Integer, BaseColumn> map = new HashMap<Integer, BaseColumn>(16);
		List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(getEntryConfig());
		for (int i = 0; i < columns.size(); i++) {
			map.put(i, columns.get(i));
		}

		return map;
	}
	
	/**
	 * Positions are numbered without gaps, over only the configured columns whose key is in keys
	 * and in configuration order; for example, columns a, b, c with keys {a, c} give 0→a and 1→c.
	 */
	private Map<Integer, BaseColumn> getColumnIndex2KeyMap(Set<String> keys) {
		Map<Integer, BaseColumn> map = new HashMap<Integer, BaseColumn>(16);
		List<BaseColumn> columns = BizEntityImAndExpUtil.getInstance().getColumns(getEntryConfig());
		int i = 0;
		for (BaseColumn column : columns) {
			String key = column.getKey();
			if(keys.contains(key)){
				map.put(i, column);
				i ++;
			}
			
		}

		return map;
	}

	/**
	 * Throws the same "wrong file format" error for a missing sheet, a missing third row, or any
	 * header mismatch; header map keys are column indexes held as strings.
	 */
	private void checkFileFormat(XSSFWorkbook uploadBook, List<ImportEntity> bizTemplateDatas) {
		for (ImportEntity bizTemplateData : bizTemplateDatas) {
			XSSFSheet uploadSheet = uploadBook.getSheet(bizTemplateData.getSheetName()); // 上传文件的sheet
			if (uploadSheet == null) {
				throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BgApplyBillImportPlugin_6",
						"epm-eb-formplugin", new Object[0]));
			}
			// The template puts its column headers in the third row (index 2), which is why data
			// reading starts at index 3.
			XSSFRow row3 = uploadSheet.getRow(2); // 第3行

			if (row3 == null) {
				throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BgApplyBillImportPlugin_6",
						"epm-eb-formplugin", new Object[0]));
			}

			Map<String, Header> sheetHeaderMap = bizTemplateData.getSheetHeaderMap();
			for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
				int colNum = Integer.parseInt(entry.getKey());

				XSSFCell cell = row3.getCell(colNum);
				// A missing header cell reads as "", so it matches only an empty expected header.
				if (!getStringValue(cell).equals(entry.getValue().getHeader())) {
					throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "BgApplyBillImportPlugin_6",
							"epm-eb-formplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * Adds a sheet for each business table to the inherited errorBook and returns that same
	 * workbook.
	 */
	private XSSFWorkbook createErrorBook(List<ImportEntity> importEntities) {
		for (ImportEntity importEntity : importEntities) {
			FileImportUtils fileImportUtils = new FileImportUtils(importEntity);
			fileImportUtils.createImportSheetIndex(errorBook, 2);
		}

		return errorBook;
	}

	/**
	 * Reads a cell as trimmed text; numeric cells go through NumberToTextConverter, so 3.0 becomes
	 * "3", and formula, boolean and blank cells all give "".
	 */
	private String getStringValue(XSSFCell cell) {
		if (cell == null) {
			return "";
		}

		if (CellType.NUMERIC == cell.getCellType()) {
			return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
		}

		if (CellType.STRING == cell.getCellType()) {
			return cell.getStringCellValue().trim();
		}

		return "";
	}
	
	/**
	 * Accepts an optional minus sign followed by an integer or a decimal, with no leading zeros
	 * other than a single "0", for example "-0.5", "12" or "0". It rejects "+1", "01", "1." and
	 * exponents, and "-0" is refused explicitly because the pattern would accept it.
	 */
	private boolean isNumeric(String numText) {
		if("-0".equals(numText)) {
			return false;
		}
		
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile("^-?(([1-9][0-9]*\\.[0-9][0-9]*)|([0]\\.[0-9][0-9]*)|([1-9][0-9]*)|([0]{1}))$");
		return pattern.matcher(numText).matches();
	}
}
