/*
 * Imports budget figures from uploaded Excel workbooks into the OLAP cube of the model whose id
 * and number arrive as custom form parameters. The upload and remove callbacks keep the file URLs
 * Base64-serialized in the page cache. On the OK click, checkUrlData_new loads dimensions, member
 * lists, non-leaf lists and permission sets once, then opens each file and hands it to
 * moreDealData, which runs one BuildData task per sheet. A task validates the header rows against
 * a template found by number, turns each data-range cell into a member combination and saves it
 * through a batch save. Sheets with errors or skipped cells are copied, with a message column,
 * into a second workbook offered for download; otherwise the view returns "success" and closes.
 */
package kd.epm.eb.formplugin.templateImport;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TemplateImport extends AbstractFormPlugin implements UploadListener {

	/**
	 * Metric member number mapped to its datatype, filled by getDimmemsionByDim and read by
	 * checkMetric and addMoreBcmDimToMap. It is instance state shared by every BuildData task of
	 * the import.
	 */
	private Map<String, String> mertic = new HashMap<>(16);

	/**
	 * Dimension number mapped to the members the user has no permission on. A member found here is
	 * rejected in a page row, or skipped with a tip in a data header. Entries are overwritten per
	 * dimension on each load and are not cleared between clicks.
	 */
	private Map<String, Set<String>> noPrem = new HashMap<>(16);
	/**
	 * Dimensions whose permission sets are not stored in noPrem or hasWritePermDim, so members of
	 * these four dimensions pass both permission checks.
	 */
	private Set<String> PermNotYZ = new HashSet<>(
			Lists.newArrayList("Year", "Period", "Currency", "InternalCompany"));
	/**
	 * Shared by the outer class, the BuildData tasks and the static writeFile.
	 */
	private final static Log log = LogFactory.getLog(ExportTemplatePlugin.class);

	/**
	 * Wires the OK button and registers this plugin on the attachment panel, so the upload and
	 * remove callbacks below keep the cached URL list current.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"btnok"});
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	/**
	 * Only the btnok key starts an import. The source is cast to Button, which holds because that
	 * is the only click listener registered.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Button)evt.getSource()).getKey())) {
			this.checkUrlData_new();
		}

	}

	/**
	 * Reads the import mode radio group and throws when nothing is chosen. Value "1" returns
	 * false, so only non-empty data cells are imported. Any other value returns true, and empty or
	 * missing cells inside a data range are written as "0" and imported.
	 */
	private boolean isOverrange() {
		Object radiogroupfield=getModel().getValue("radiogroupfield");
		if(radiogroupfield==null || radiogroupfield.toString().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请先选择导入方式。",
					"TemplateImport_33", "epm-eb-formplugin", new Object[0]));
		}else {
			if("1".equals(radiogroupfield.toString())) {
				return false;
			}else {
				return true;
			}
		}
		
	}

	/**
	 * Entry point of the import. Every exception raised inside the try, including the localized
	 * ones, is rethrown as a KDBizException that carries only the message.
	 */
	public void checkUrlData_new() {

		TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
				.getTempFileCache();
		try {
			// With no cached list the user gets a tip and nothing runs. A cached list that is
			// empty passes this check and imports nothing.
			if (this.getPageCache().get("file_url") == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先上传数据", "TemplateImport_34", "epm-eb-formplugin",
								new Object[0]));
				return;
			}

			List<String> file_urls = (List<String>) SerializationUtils
					.deSerializeFromBase64(this.getPageCache().get("file_url"));
			InputStream inputStream = null;

			// Dimension members, non-leaf members and permission sets are loaded once per click
			// and shared by all files and sheets. hasWritePermDim and isNotleaf are filled as
			// output parameters of getDimmemsionByDim.
			List<Dimension> dimension = this.getMoreDimension();
			Map<String, Set<String>> hasWritePermDim = new HashMap<>(16);
			Map<String, List<String>> isNotleaf = new HashMap<>(16);
			Map<String, List<String>> dimmemsionByDim = this.getDimmemsionByDim(dimension, hasWritePermDim, isNotleaf);
			// Evaluated after the member queries, so an unset radio group still throws after those
			// queries have run.
			boolean overrange=this.isOverrange();
			for (String file_url : file_urls) {

				if (file_url == null) {
					throw new KDBizException(ResManager.loadKDString("请先上传要导入的数据。",
							"TemplateImport_1", "epm-eb-formplugin", new Object[0]));
				}
				// Splits the URL query into key/value pairs. For example "?configKey=c1&id=7"
				// yields configKey=c1 and id=7, the two keys used to fetch the file from the temp
				// file cache. A pair without "=" raises an index error, which surfaces as a
				// KDBizException.
				String[] reqParams = (new URL(file_url)).getQuery().split("&");
				Map<String, String> map = new HashMap<>(reqParams.length);
				for (String param : reqParams) {
					String[] p = param.split("=");
					map.put(p[0], p[1]);
				}
				TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
				inputStream = content.getInputStream();
				// Each file is parsed, validated and saved in full before the next URL is read.
				this.handleInputStream_new(inputStream, isNotleaf, dimmemsionByDim, hasWritePermDim,overrange);
			}

		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Loads every dimension of the current model. The membermodel value is the entity name that
	 * getDimmemsionByDim queries for that dimension's members.
	 */
	private List<Dimension> getMoreDimension() {
		List<Dimension> dimensionList = new ArrayList<>(16);
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", this.getMoreModelId()));
		DataSet result = QueryServiceHelper.queryDataSet("EPM", "epm_dimension", "id,name,number,membermodel",
				qfBuilder.toArrays(), "");
		Iterator<Row> rows = result.iterator();
		while (rows.hasNext()) {
			Row memberRow = rows.next();
			Dimension dimension = new Dimension(memberRow.getLong("id"), memberRow.getString("name"),
					memberRow.getString("number"));
			dimension.setMemberModel(memberRow.getString("membermodel"));
			dimensionList.add(dimension);
		}
		return dimensionList;
	}

	/**
	 * True whenever the form was opened with any non-null "isEb" parameter. When true,
	 * checkDimMember skips the metric datatype check.
	 */
	public boolean isEb() {
		if (this.getView().getFormShowParameter().getCustomParam("isEb") == null) {
			return false;
		}
		return true;
	}
	/**
	 * Collects the "url" entry of each uploaded item. The list stored replaces any list already
	 * cached instead of being appended to it.
	 */
	@Override
	public void upload(UploadEvent evt) {
		String urles = "";
		List<String> urls = new ArrayList<>(10);
		for (Object url : evt.getUrls()) {
			urles = ((Map<String, String>)url).get("url");
			urls.add(urles);
		}
		this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
	}

	/**
	 * Removes each URL of the event from the cached list. List.remove drops only the first equal
	 * entry, so a URL cached twice keeps one copy. When nothing is cached, an empty list is
	 * stored.
	 */
	public void remove(UploadEvent evt) {
		String urles = "";
		List<String> urls = null;
		List<String> new_urls = new ArrayList<>(10);
		for (Object url : evt.getUrls()) {
			urles = ((Map<String, String>)url).get("url");
			new_urls.add(urles);
		}

		if (this.getPageCache().get("file_url") == null) {
			urls = new ArrayList<>(16);
		} else {
			urls = (List<String>) SerializationUtils
					.deSerializeFromBase64(this.getPageCache().get("file_url"));
			for (String value : new_urls) {
				urls.remove(value);
			}

		}

		this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
	}

	/**
	 * Opens one uploaded file as an XSSF workbook and runs the per-sheet import on it. The
	 * templates are reloaded for every file.
	 */
	private void handleInputStream_new(InputStream inputStream, Map<String, List<String>> isNotleaf,
			Map<String, List<String>> dimmemsionByDim,Map<String, Set<String>> hasWritePermDim,boolean overrange) {
		XSSFWorkbook xssFWorkbook = null;
		try {
			try {
				// Any parse failure, such as an .xls or non-Excel file, is replaced by a localized
				// message asking for an Excel 2007 or later file.
				xssFWorkbook = new XSSFWorkbook(inputStream);
			} catch (Exception ex) {
				throw new KDBizException(ResManager.loadKDString("请上传Excel格式的文件，Excel需为2007以上版本。",
						"TemplateImport_2", "epm-eb-formplugin", new Object[0]));
			}
			// An empty workbook that receives one sheet per imported sheet. Only sheets that end
			// up with a first row are kept for the download.
			XSSFWorkbook errorOrTipBook = new XSSFWorkbook();
			Map<String, Object> temNumberAndData = this.getTemNumberAndData();
			this.moreDealData(xssFWorkbook, errorOrTipBook, temNumberAndData, isNotleaf, dimmemsionByDim,hasWritePermDim,overrange);

		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		} finally {
			if (xssFWorkbook != null) {
				try {
					xssFWorkbook.close();
				} catch (IOException e) {
				}

			}
		}

	}

	/**
	 * Finds the model's templates with type "0" and status "1", loads their full entities and
	 * converts each into a TemplateModel keyed by template number. If two templates share a
	 * number, the later one wins. Values are stored as Object and cast back in getTemplateModel.
	 */
	private Map<String, Object> getTemNumberAndData() {
		Map<String, Object> numberAndData = new HashMap<>(16);
		String selectFiled = "id,number,data";
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", this.getMoreModelId()));
		DynamicObjectCollection dimensionDyObjArray = null;

		List<Long> list = new ArrayList<Long>(16);
		qfBuilder.add(new QFilter("templatetype", "=", "0"));
		qfBuilder.add(new QFilter("status", "=", "1"));
		dimensionDyObjArray = QueryServiceHelper.query("eb_templateentity_bg", selectFiled, qfBuilder.toArrays());

		for (DynamicObject dynamicObject : dimensionDyObjArray) {
			list.add(dynamicObject.getLong("id"));
		}

		DynamicObject[] dynamicObjects = this.getListTemplateDynamicObject(list);

		for (DynamicObject doc : dynamicObjects) {
			TemplateModel template = new TemplateModel();
			template.loadDynaObj2Model(doc);
			numberAndData.put(doc.getString("number"), template);
		}
		return numberAndData;
	}

	/**
	 * Loads the complete template entities for the given ids, using the metadata type of
	 * eb_templateentity_bg.
	 */
	public DynamicObject[] getListTemplateDynamicObject(List<Long> ids) {
		DynamicObject[] dimensionDyObjArray = BusinessDataServiceHelper.load(ids.toArray(),
				MetadataServiceHelper.getDataEntityType("eb_templateentity_bg"));
		return dimensionDyObjArray;
	}

	// Sheets starting with the dimension lookup title are reference sheets and are not imported.
	private boolean checkOneCell(XSSFSheet sheet) {
		// Only cell A1 is inspected. A sheet without a first row is not treated as a reference
		// sheet and goes on to validation.
		XSSFRow row = sheet.getRow(0);
		if (row != null) {
			XSSFCell cell = row.getCell(0);
			if (this.getStringValue(cell)
					.equals(ResManager.loadKDString("维度查询对照表", "TemplateImport_35", "epm-eb-formplugin",
							new Object[0]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every merged region of the imported sheet onto its tip sheet with the same
	 * coordinates. It is called only after the cell values have been copied there.
	 */
	private void addMer(XSSFSheet firstSheet, XSSFSheet tipSheet) {
		List<CellRangeAddress> mergedRegions = firstSheet.getMergedRegions();
		for (CellRangeAddress cellRangeAddress : mergedRegions) {
			tipSheet.addMergedRegion(cellRangeAddress);
		}
	}

	/**
	 * Saves one record per map. Every entry except the money field becomes a dimension member of a
	 * BgData, and the money field becomes the measure value.
	 */
	private void saveDataToOlap(List<Map<String, String>> dimlist) {
		EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();
		SaveCommandInfo saveCommandInfo = null;
		// The dimension numbers come from the model cache in its list order and are passed with
		// every add call.
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getMoreModelId());

		List<kd.epm.eb.common.cache.impl.Dimension> dimensions = cacheHelper.getDimensionList();
		List<String> dimesnionNums = new ArrayList<>(dimensions.size());

		for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
			dimesnionNums.add(dimension.getNumber());
		}

		try {
			for (Map<String, String> map : dimlist) {
				BgData bgData = new BgData(this.getMoreModelId());
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Entries with a null key are left out of the member set. The money entry is
					// excluded here because it is written as the measure.
					if (entry.getKey() != null
							&& !entry.getKey().equals(FacTabFieldDefEnum.FIELD_MONEY.getField())) {
						bgData.setMember(entry.getKey(), entry.getValue());
					}
				}
				// The batch is opened lazily on the first record, with all model dimension numbers
				// and the money field as the only measure.
				if (saveCommandInfo == null) {
					saveCommandInfo = new SaveCommandInfo();
					saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
					saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
					batchSave.open(this.getMoreModelNumber(), saveCommandInfo);
				}

				String value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());

				// A record without a money value is skipped, but the batch has already been opened
				// for it.
				if (value == null) {
					continue;
				}
				// Numeric text such as "12500.000" is saved as a BigDecimal. Text that BigDecimal
				// rejects, such as a text metric value, is passed on as the raw string.
				try {
					batchSave.add(dimesnionNums, bgData, new BigDecimal(value));
				} catch (Exception ex) {
					batchSave.add(dimesnionNums, bgData, value);
				}

			}
			batchSave.flush();
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadResFormat("OLAP保存失败“%1”。", "TemplateImport_3", "epm-eb-formplugin", new Object[]{e.getMessage()}));
		} finally {
			batchSave.close();
		}
	}

	/**
	 * Copies the imported sheet into errorSheet one column to the right, so column A is free for
	 * the message written by insertHeadToErrorOrTipSheet. For example, source cells A3 to C3 land
	 * in B3 to D3.
	 */
	private void setDataToErrorOrTipSheet(XSSFSheet firstSheet, XSSFSheet errorSheet, XSSFWorkbook errorBook,
			boolean isError, List<String> tipMessageList, List<String> errorMessageList) {
		int maxColNum = 0;
		int lastRowNum = firstSheet.getLastRowNum();
		for (int i = 0; i <= lastRowNum; i++) {
			XSSFRow row = firstSheet.getRow(i);
			XSSFRow errorRow = errorSheet.createRow(i);
			if (row != null) {
				// getLastCellNum is one past the last cell index, so with j <= cellNum the loop
				// also visits one empty column after the data.
				int cellNum = row.getLastCellNum();
				if (cellNum > maxColNum) {
					maxColNum = cellNum;
				}
				for (int j = 0; j <= cellNum; j++) {
					XSSFCell cell = row.getCell(j);
					XSSFCell errorCell = errorRow.createCell(j + 1);
					try {
						// Missing cells are created in the imported sheet itself, so the source
						// sheet gains empty cells as a side effect.
						if (cell == null) {
							cell = row.createCell(j);
						}
						this.copyCell(row, errorCell, j);
					} catch (Exception ex) {
						// If copying a value fails, the target cell is left as an empty string and
						// the copy goes on.
						errorCell.setCellValue("");
					}
				}
			}
		}

		// Errors get the red header built from the first error message. Tips get the orange header
		// built from all tip messages.
		if (isError) {
			this.insertHeadToErrorOrTipSheet(errorSheet, errorBook, null, errorMessageList);
		} else {
			this.insertHeadToErrorOrTipSheet(errorSheet, errorBook, tipMessageList, errorMessageList);
		}
		// Widths are in 1/256 of a character, so 5000 is about 19 characters. They are set for the
		// columns from index 0 up to the widest source row.
		for (int i = 0; i < maxColNum; i++) {
			errorSheet.setColumnWidth(i, 5000);
		}
	}

	/**
	 * Cast from the form's custom parameters. It is used as the model filter in every query and
	 * for the model cache lookup.
	 */
	public Long getMoreModelId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	/**
	 * Used only when opening the batch save.
	 */
	public String getMoreModelNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
	}

	/**
	 * Writes the title into A1 and the message into A2. The error variant is red and shows only
	 * the first error message. The tip variant is light orange and joins all tip messages with
	 * CRLF.
	 */
	private void insertHeadToErrorOrTipSheet(XSSFSheet errorSheet, XSSFWorkbook errorBook, List<String> tipMessageList,
			List<String> errorMessageList) {
		for (int i = 0; i < 2; i++) {
			// A new style and font are created per cell, so the two header cells never share
			// formatting.
			XSSFCellStyle cellStyle = errorBook.createCellStyle();
			XSSFRow row = errorSheet.getRow(i);
			if (row == null) {
				row = errorSheet.createRow(i);
			}
			XSSFCell cell = row.createCell(0);
			XSSFFont font = errorBook.createFont();
			if (tipMessageList == null) {
				font.setColor(Font.COLOR_RED);
				if (i == 0) {
					cellStyle.setAlignment(HorizontalAlignment.CENTER);
					cell.setCellValue(ResManager.loadKDString("错误详情", "TemplateImport_7", "epm-eb-formplugin", new Object[0]));
				} else if (i == 1) {
					cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
					cellStyle.setWrapText(true);
					cell.setCellValue(errorMessageList.get(0));
				}
			} else {
				font.setColor(IndexedColors.LIGHT_ORANGE.getIndex());
				if (i == 0) {
					cellStyle.setAlignment(HorizontalAlignment.CENTER);
					cell.setCellValue(ResManager.loadKDString("提示信息", "TemplateImport_8", "epm-eb-formplugin", new Object[0]));
				} else if (i == 1) {
					String message = null;
					cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
					cellStyle.setWrapText(true);
					for (String tipMessage : tipMessageList) {
						if (message == null) {
							message = tipMessage;
						} else {
							message += ("\r\n" + tipMessage);
						}
					}
					cell.setCellValue(message);
				}
			}
			cellStyle.setFont(font);
			cell.setCellStyle(cellStyle);
		}

		// Merges column A from the second row down to the last copied row, so the message cell
		// spans the height of the copied sheet.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(1, errorSheet.getLastRowNum(), 0, 0);
		errorSheet.addMergedRegion(cellRangeAddress);
	}

	/**
	 * Writes the display string of the source cell at index j into the shifted target cell. A
	 * missing source cell leaves the target blank.
	 */
	private void copyCell(XSSFRow row, XSSFCell errorCell, int j) {
		if (row.getCell(j) != null) {
			String stringValue = this.getStringValue(row.getCell(j));
			errorCell.setCellValue(stringValue);
		}
	}

	/**
	 * Shows the error or partial-success wording, then saves the workbook as a temp file and
	 * pushes a "download" client action with its URL. A failure while writing is rethrown with its
	 * message only.
	 */
	private void showMoreErrorOrTipMessage(XSSFWorkbook errorOrTipBook, boolean isError) {
		String message = "";
		String fileName = "";
		if (isError) {
			message = ResManager.loadKDString("导入出错", "TemplateImport_9", "epm-eb-formplugin", new Object[0]);
			fileName = ResManager.loadKDString("报表模板--数据导入出错详情", "TemplateImport_36", "epm-eb-formplugin",
					new Object[0]);
		} else {
			message = ResManager.loadKDString("数据部分导入成功。", "TemplateImport_11", "epm-eb-formplugin",
					new Object[0]);
			fileName = ResManager.loadKDString("报表模板--导入不成功数据详情", "TemplateImport_10", "epm-eb-formplugin",
					new Object[0]);
		}
		this.getView().showTipNotification(message);
		try {
			((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download",
					writeFile(errorOrTipBook, fileName));
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Builds a map from dimension number to all member numbers, queried per dimension from its
	 * member entity and ordered by level. Alongside it, the method fills the non-leaf lists, the
	 * metric datatypes and the permission sets.
	 */
	private Map<String, List<String>> getDimmemsionByDim(List<Dimension> dimensions,
			Map<String, Set<String>> hasWritePermDim, Map<String, List<String>> isNotleaf) {
		Map<String, List<String>> dimMember = new HashMap<>(dimensions.size());
		for (Dimension dimension : dimensions) {
			String selectFiled = "name,number,isleaf";
			List<String> list = new ArrayList<>(16);
			List<String> isNotleafList = new ArrayList<>(16);

			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("dimension", "=", dimension.getId());
			// Only the Metric dimension selects datatype, because only its members are later
			// tested by checkMetric.
			if ("Metric".equals(dimension.getNumber())) {
				selectFiled += ",datatype";
			}
			DataSet result = QueryServiceHelper.queryDataSet("epm", dimension.getMemberModel(), selectFiled,
					qfBuilder.toArrays(), "level");
			Iterator<Row> rows = result.iterator();
			while (rows.hasNext()) {
				Row memberRow = rows.next();
				list.add(memberRow.getString("number"));
				// A null isNotleaf or hasWritePermDim skips the matching part of the work. The
				// import path passes both maps, so both parts run.
				if (isNotleaf != null) {
					if (!memberRow.getBoolean("isleaf")) {
						isNotleafList.add(memberRow.getString("number"));
					}
				}
				if ("Metric".equals(dimension.getNumber())) {
					this.mertic.put(memberRow.getString("number"), memberRow.getString("datatype"));
				}
			}
			dimMember.put(dimension.getNumber(), list);
			if (isNotleaf != null) {
				isNotleaf.put(dimension.getNumber(), isNotleafList);
			}
			if (hasWritePermDim != null) {
				// A permission cache is built per dimension. Dimensions listed in PermNotYZ are
				// left out of both permission maps, and a null set is not stored, so checks on
				// that dimension are skipped.
				IMemberPermCache build = MemberPermCacheServiceHelper.build(this.getMoreModelId(),
						new String[]{dimension.getNumber()});
				Set<String> writePermMems = build.getWritePermMems(dimension.getNumber(), 0L);
				Set<String> nopermMems = build.getNopermMems(dimension.getNumber(), 0L);
				if (!this.PermNotYZ.contains(dimension.getNumber())) {
					if (writePermMems != null) {
						hasWritePermDim.put(dimension.getNumber(), writePermMems);
					}
					if (nopermMems != null) {
						this.noPrem.put(dimension.getNumber(), nopermMems);
					}
				}
			}

		}
		return dimMember;
	}

	// Collects the data range definitions (e.g. "5B:10F") found in the first column.
	private List<String> getDataRnage(XSSFSheet firstSheet) {
		List<String> dataRange = new LinkedList<>();
		for (int i = 1; i < firstSheet.getLastRowNum(); i++) {
			XSSFRow row = firstSheet.getRow(i);
			XSSFCell cell = null;
			if (row == null) {
				break;
			} else {
				cell = row.getCell(0);
				if (cell != null) {
					String value = this.getStringValue(cell);
					// Any text containing a colon counts as a range. Whether it parses is only
					// checked later in checkMoreBcmRowAndColDim.
					if (!value.isEmpty() && value.contains(":")) {
						dataRange.add(value);
					}
				}

			}
		}

		return dataRange;
	}

	/**
	 * Records a 1-based "empty cell" message and returns false, which stops the validation of the
	 * page rows.
	 */
	private boolean isNull(XSSFRow row, int i, List<String> errorMessageList) {
		errorMessageList
				.add(ResManager.loadResFormat("第%1行第%2列的值为空。",
						"TemplateImport_23", "epm-eb-formplugin",
						new Object[]{row.getRowNum() + 1,
								i + 1}));
		return false;
	}

	/**
	 * Accepts a page or viewpoint dimension number only if the template still lists it. The match
	 * is removed from the map, so the same dimension listed in a second row fails with the "not in
	 * page dimension" message.
	 */
	public boolean checkDim(XSSFRow row, Map<String, String> pageAndViewDimensions, int i,
			List<String> errorMessageList) {
		String stringValue = this.getStringValue(row.getCell(i));
		if (pageAndViewDimensions.containsKey(stringValue)) {
			pageAndViewDimensions.remove(row.getCell(i).getStringCellValue());
			return true;
		} else {
			errorMessageList.add(
					ResManager.loadResFormat("第“%1”行第“%2”列的维度在该模板的页面维或者该体系内不存在。",
							"TemplateImport_24", "epm-eb-formplugin",
							new Object[]{row.getRowNum() + 1, i + 1}));
			return false;
		}
	}

	/**
	 * Converts any cell to the text form used for every comparison in the import. Numbers become
	 * whole-number strings, and dates become yyyy-MM-dd.
	 */
	public String getStringValue(Cell cell) {
		String value = null;
		switch (cell.getCellType()) {
			case NUMERIC :
				value = cell.getNumericCellValue() + "";
				if (DateUtil.isCellDateFormatted(cell)) {
					Date date = cell.getDateCellValue();
					if (date != null) {
						value = (new SimpleDateFormat("yyyy-MM-dd")).format(date);
					} else {
						value = "";
					}
				} else {
					// DecimalFormat("0") rounds half-even, so 12.5 becomes "12" and 13.5 becomes
					// "14". Data values therefore use the "0.000" format in addMoreBcmDimToMap.
					value = new DecimalFormat("0").format(cell.getNumericCellValue());
				}
				break;
			case STRING :
				value = cell.getStringCellValue();
				// All spaces, newlines and tabs are removed, so "Cost Center" is compared as
				// "CostCenter".
				value = value.replace(" ", "");
				value = value.replace("\n", "");
				value = value.replace("\t", "");
				break;
			case BOOLEAN :
				value = cell.getBooleanCellValue() + "";
				break;
			case FORMULA :
				// Formula cells return the formula text, such as "SUM(B2:B3)", not its computed
				// result.
				value = cell.getCellFormula() + "";
				break;
			case BLANK :
				value = "";
				break;
			case ERROR :
				value = ResManager.loadKDString("非法字符", "TemplateImport_27", "epm-eb-formplugin", new Object[0]);
				break;
			default :
				value = ResManager.loadKDString("未知类型", "TemplateImport_28", "epm-eb-formplugin", new Object[0]);
				break;
		}
		return value;
	}

	/**
	 * Compares A1 with "kingdee" ignoring case, using the default locale. It is called only after
	 * getTemplateModel has confirmed that row 0 exists.
	 */
	private boolean checkKingdee(XSSFRow row, List<String> errorMessageList) {
		String stringValue = this.getStringValue(row.getCell(0));
		if (stringValue != null && "kingdee".equals(stringValue.toLowerCase(Locale.getDefault()))
		) {
			return true;
		} else {
			errorMessageList
					.add(ResManager.loadResFormat("第%1第1列不存在kingdee关键字。", "TemplateImport_32",
							"epm-eb-formplugin", new Object[]{row.getRowNum() + 1}));
			return false;
		}
	}

	/**
	 * Fills number to name pairs. A repeated number keeps the last name.
	 */
	public void putDimenmemsionToMap(List<IDimension> dimensions, Map<String, String> numberAndNameMap) {
		for (IDimension iDimension : dimensions) {
			numberAndNameMap.put(iDimension.getNumber(), iDimension.getName());
		}
	}

	/**
	 * Serializes the workbook into memory, wraps the bytes in a stream and saves it in the temp
	 * file cache as fileName plus ".xlsx", returning the download URL. Errors while closing the
	 * streams are only logged.
	 */
	public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
					inStream, 10000);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}

	}

	// Index of the first non-digit character, i.e. where the column letters start in a cell reference like "5B".
	public int getFirstNumIndex(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isDigit(chars[i])) {
				return i;
			}
		}
		return 0;
	}

	// Converts Excel column letters (A, B, ..., AA) to a 1-based column number.
	public static int excelColStrToNum(String column) {
		int num = 0;
		int result = 0;
		int length = column.length();
		for (int i = 0; i < length; i++) {
			char ch = column.charAt(length - i - 1);
			num = (ch - 'A') + 1;
			num = (int) (num * Math.pow(26, i));
			result += num;
		}
		return result;
	}

	/**
	 * Runs a BuildData task per sheet, then decides between the download of error and tip sheets
	 * and a successful close.
	 */
	public void moreDealData(XSSFWorkbook xssFWorkbook, XSSFWorkbook errorOrTipBook,
			Map<String, Object> temNumberAndData, Map<String, List<String>> isNotleaf,
			Map<String, List<String>> dimmemsionByDim,Map<String, Set<String>> hasWritePermDim,boolean overrange) {
		int numberOfSheets = xssFWorkbook.getNumberOfSheets();
		// Workbooks with more than 101 sheets are refused before any sheet is processed.
		if (numberOfSheets > 101) {
			throw new KDBizException(ResManager.loadKDString("请导入少于100个页签的excel表。",
					"TemplateImport_37", "epm-eb-formplugin", new Object[0]));
		}
		// The caller's request context is captured here and restored inside each task, so service
		// calls on pool threads run for the same user.
		RequestContext context = RequestContextCreator.createForThreadPool();
		// The pool has one core thread per processor, with at most one more, an unbounded queue
		// and a 50 ms keep-alive. Because core threads may also time out, idle threads end.
		ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
				Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() + 1, 50,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		poolExecutor.allowCoreThreadTimeOut(true);
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);

		// Counted down once per sheet in BuildData.run, including reference sheets and failing
		// tasks, so await below returns once every submitted sheet has finished.
		CountDownLatch count = new CountDownLatch(numberOfSheets);
		int i = 0;
		for (Iterator<Sheet> xssfSheetIterator = xssFWorkbook.iterator(); xssfSheetIterator.hasNext();) {
			XSSFSheet sheet = (XSSFSheet)xssfSheetIterator.next();
			String sheetName = "";
			// Excel limits sheet names to 31 characters. Longer names keep 29 characters and get
			// the loop index appended, which also keeps truncated names apart. For example, the
			// sheet at index 3 becomes its first 29 characters plus "3".
			if (sheet.getSheetName().length() > 31) {
				sheetName = sheet.getSheetName().substring(0, 29) + i;

			} else {
				sheetName = sheet.getSheetName();
			}

			// The matching output sheet is created before the task runs, because the task looks it
			// up by this name.
			errorOrTipBook.createSheet(sheetName);

			Future<?> submit = es.submit(new BuildData(count, context, sheet, errorOrTipBook, temNumberAndData,
					isNotleaf, dimmemsionByDim, sheetName, hasWritePermDim,overrange));

			try {
				// get waits for each task before the next sheet is submitted, so tasks run one
				// after another and never write to errorOrTipBook at the same time.
				if (submit.get() == null) {
				}
			} catch (Exception e) {

				// A task that threw has its cause message written to A1 of its sheet, unless the
				// task had already written a first row there.
				XSSFSheet sheet_error = errorOrTipBook.getSheet(sheetName);
				if (sheet_error.getRow(0) == null) {
					XSSFRow row = sheet_error.createRow(0);
					XSSFCell cell = row.createCell(0);
					cell.setCellValue(e.getCause().getMessage());
				}

			}
			i++;
		}
		try {
			count.await();
		} catch (InterruptedException ex) {
			log.error("budget-data-log : ", ex);
			throw new KDBizException(ex.getMessage());
		}
		// After this, only sheets with messages remain. An empty workbook means every sheet was
		// imported without errors or tips.
		this.removeSheet(errorOrTipBook);

		if (errorOrTipBook.getNumberOfSheets() != 0) {

			// Remaining sheets are offered with the error wording, even when they hold only tips
			// from a partly saved sheet.
			this.showMoreErrorOrTipMessage(errorOrTipBook, true);
		} else {
			// On success, "success" is set as the return data of the parent and of this view, and
			// this view is closed.
			this.getView().getParentView().setReturnData("success");
			this.getView().returnDataToParent("success");
			this.getView().setReturnData("success");
			this.getView().close();
		}
	}

	/**
	 * Deletes every sheet whose first row is missing. It recurses after each removal because
	 * removing a sheet shifts the indices of the sheets after it.
	 */
	private void removeSheet(XSSFWorkbook errorOrTipBook) {
		for (int i = 0; i < errorOrTipBook.getNumberOfSheets(); i++) {
			XSSFSheet sheetAt = errorOrTipBook.getSheetAt(i);
			XSSFRow row = sheetAt.getRow(0);
			if (row == null) {
				errorOrTipBook.removeSheetAt(i);
				this.removeSheet(errorOrTipBook);
			}
		}
	}

	/**
	 * Imports one sheet. It validates the header rows, maps each data cell to its dimension
	 * members and saves the result, then writes errors or tips into the sheet of the same name in
	 * errorOrTipBook. The outer maps (member lists, non-leaf lists, write permissions, mertic,
	 * noPrem) are shared by all tasks.
	 */
	class BuildData implements Runnable {
		private CountDownLatch count = null;
		private RequestContext context = null;
		private XSSFSheet moreSheet;
		private XSSFWorkbook errorOrTipBook;
		private Map<String, Object> temNumberAndData;
		/**
		 * Set by getTemplateModel. It is read when page dimensions are counted and when ranges are
		 * matched to area range entries.
		 */
		private TemplateModel moreTemplate;
		private Map<String, List<String>> isNotleaf;
		private Map<String, List<String>> dimmemsionByDim_old;
		/**
		 * Per-task member map, filled from dimmemsionByDim_old in checkMoreData. Keys are removed
		 * as page dimensions are matched. putAll copies references, so the member lists are the
		 * shared ones, which are only read.
		 */
		private Map<String, List<String>> dimmemsionByDim = new HashMap<>(16);
		/**
		 * Column index where "factual" was found in the second row. The page dimension rows read
		 * their dimension and member from this column and the next.
		 */
		private int moreColNum;
		/**
		 * Multiplier applied to numeric values. It is set by checkMoreFactual and stays at 1 when
		 * no valid unit is given.
		 */
		private int moredataunit = 1;
		private String sheetName;
		private final Map<String, Set<String>> hasWritePermDim;
		/**
		 * Stays true unless a page row names a Metric member. checkDimMember then sets it to false
		 * for date, enum, rate and text metrics, and every value of the sheet is stored as text.
		 */
		private boolean isNum = true;
		private boolean overrange;
		public BuildData(CountDownLatch count, RequestContext context, XSSFSheet sheet, XSSFWorkbook errorOrTipBook,
				Map<String, Object> temNumberAndData, Map<String, List<String>> isNotleaf,
				Map<String, List<String>> dimmemsionByDim, String sheetName,
				 Map<String, Set<String>> hasWritePermDim,boolean overrange) {
			this.count = count;
			this.context = context;
			this.moreSheet = sheet;
			this.errorOrTipBook = errorOrTipBook;
			this.temNumberAndData = temNumberAndData;
			this.isNotleaf = isNotleaf;
			this.dimmemsionByDim_old = dimmemsionByDim;
			this.sheetName = sheetName;
			this.hasWritePermDim = hasWritePermDim;
			this.overrange=overrange;
		}

		/**
		 * Logs start and duration. The latch is counted down in finally, so moreDealData's await
		 * ends even when build throws. The rethrow makes the Future report the failure.
		 */
		@Override
		public void run() {
			String threadId = this.toString();
			long begin = System.nanoTime();
			log.info("begin insertexcel- " + threadId);
			try {
				this.build();
			} catch (Throwable ex) {
				log.error("buildData error:", ex);
				throw ex;
			} finally {
				this.count.countDown();
				long use = System.nanoTime() - begin;
				log.info(
						"end save data - " + threadId + "; use = " + TimeUnit.NANOSECONDS.toMillis(use));
			}
		}

		protected void build() {

			// Must run before any service call in this task, because pool threads do not carry the
			// caller's context.
			RequestContextCreator.restoreForThreadPool(this.context);
			List<String> errorMessageList = new ArrayList<>(1);
			// Reference sheets return without writing anything, so removeSheet later drops their
			// empty output sheet.
			if (TemplateImport.this.checkOneCell(this.moreSheet)) {
				return;
			}

			Map<String, String> dimAndDimmemberMap = new HashMap<>(16);
			Map<String, Map<Integer, String>> colAndRowDimMap = new HashMap<>(16);

			// Header validation runs only when B1 names a known template. Otherwise moreTemplate
			// stays null and only the template error is reported.
			if( this.getTemplateModel(this.temNumberAndData, errorMessageList)) {
				this.checkMoreData(this.moreSheet, dimAndDimmemberMap, errorMessageList, colAndRowDimMap);
			}
			
			// With any error, nothing from the sheet is saved. The copy gets the red header with
			// the first error message.
			if (errorMessageList.size() != 0) {
				XSSFSheet errorSheet = this.errorOrTipBook.getSheet(this.sheetName);
				TemplateImport.this.setDataToErrorOrTipSheet(this.moreSheet, errorSheet, this.errorOrTipBook, true,
						null, errorMessageList);

			} else {
				XSSFSheet errorSheet = this.errorOrTipBook.getSheet(this.sheetName);
				List<String> tipMessageList = new ArrayList<>(16);
				// Cells rejected for missing permission add tips but do not stop the save, so the
				// remaining cells are written to the cube before the tip sheet is produced.
				List<Map<String, String>> moreListMapToSheet = this.getMoreListMapToSheet(dimAndDimmemberMap,
						this.moreSheet, tipMessageList, colAndRowDimMap);
				TemplateImport.this.saveDataToOlap(moreListMapToSheet);
				if (tipMessageList.size() != 0) {
					TemplateImport.this.setDataToErrorOrTipSheet(this.moreSheet, errorSheet, this.errorOrTipBook, false,
							tipMessageList, errorMessageList);
					TemplateImport.this.addMer(this.moreSheet, errorSheet);
				}
			}

		}

		/**
		 * Returns one map per importable cell, each holding the dimension members, the page
		 * members and the money value.
		 */
		private List<Map<String, String>> getMoreListMapToSheet(Map<String, String> dimAndDimmemberMap,
				XSSFSheet firstSheet, List<String> tipMessageList,
				Map<String, Map<Integer, String>> colAndRowDimMap_new) {

			List<Map<String, String>>
					colAndRowDimMap = new ArrayList<>(16);
			this.addMoreBcmDimToMap(colAndRowDimMap, firstSheet, dimAndDimmemberMap, this.dimmemsionByDim,
					this.hasWritePermDim, tipMessageList, this.isNotleaf, colAndRowDimMap_new);
			return colAndRowDimMap;
		}

		/**
		 * Used for page and viewpoint rows. i is the member column, dimCol is the column holding
		 * the dimension number, and isCol is false. The member must exist, be a leaf, pass the
		 * no-permission and write-permission sets and, for Metric, set isNum.
		 */
		public boolean checkDimMember(XSSFRow row, Map<String, List<String>> dimmemsionByDim, int i, int dimCol,
				boolean isCol, XSSFSheet firstSheet, Map<String, List<String>> isNotleaf,
				List<String> errorMessageList) {
			if (row.getCell(i) != null) {
				String stringValue = TemplateImport.this.getStringValue(row.getCell(i));
				
				// An empty value in the last cell of the row is accepted without further checks.
				if (stringValue.isEmpty() && i == row.getLastCellNum() - 1) {
					return true;
				}
				List<String> list = dimmemsionByDim.get(TemplateImport.this.getStringValue(row.getCell(dimCol)));
				// Only the isCol path reads the dimension from the first row, taken from the
				// header above column i.
				if (isCol) {
					XSSFRow rowDim = firstSheet.getRow(0);
					list = dimmemsionByDim.get(TemplateImport.this.getStringValue(rowDim.getCell(i)));
				}

				if (list.contains(stringValue)) {
					String dim = TemplateImport.this.getStringValue(row.getCell(dimCol));
					if (isNotleaf != null) {
						if (isNotleaf.get(dim).contains(stringValue)) {
							errorMessageList.add(ResManager.loadResFormat("第%1行第%2列的维度为非明细节点。",
									"TemplateImport_26", "epm-eb-formplugin",
									new Object[]{row.getRowNum() + 1, i + 1}));
							return false;
						}
					}
					
					if(!TemplateImport.this.isEb()) {
						if ("Metric".equals(row.getCell(dimCol).toString())) {
						    boolean b = this.checkMetric(stringValue);
						    this.isNum = b;
						}
					}
					
					if(TemplateImport.this.noPrem.get(dim)!=null) {
						if(TemplateImport.this.noPrem.get(dim).contains(stringValue)) {
							errorMessageList.add(ResManager.loadResFormat("维度“%1”下的“%2”没有相关的权限。",
							"TemplateImport_38", "epm-eb-formplugin",
							new Object[]{dim, stringValue
							}));
							return false;
						}
						
					}
					
					if(this.hasWritePermDim.get(dim)!=null) {
						if(!this.hasWritePermDim.get(dim).contains(stringValue)) {
							errorMessageList.add(ResManager.loadResFormat("维度“%1”下的“%2”没有写的权限。",
									"TemplateImport_47", "epm-eb-formplugin",
									new Object[]{dim, stringValue
									}));
									return false;
						}
					}
					
					// Removes the matched dimension from the per-sheet map.
					// checkMoreBcmRowAndColDim clones this map, so a data header can no longer
					// match a dimension already fixed on the page.
					dimmemsionByDim.remove(TemplateImport.this.getStringValue(row.getCell(dimCol)));
					return true;
				} else {
					errorMessageList
							.add(ResManager.loadResFormat("第%1行第%2列的维度成员在体系中不存在。",
									"TemplateImport_39", "epm-eb-formplugin",
									new Object[]{row.getRowNum() + 1, i + 1}));
					return false;
				}
				
				
			}
			return true;
		}

		/**
		 * Returns false for Metric members whose datatype index is date, enum, rate or text, and
		 * true for any other datatype. The member must be present in mertic.
		 */
		private boolean checkMetric(String stringValue) {
			if (TemplateImport.this.mertic.get(stringValue).equals(MetricDataTypeEnum.DATE.getIndex())
					|| TemplateImport.this.mertic.get(stringValue)
							.equals(MetricDataTypeEnum.ENUM.getIndex())
					|| TemplateImport.this.mertic.get(stringValue).equals(MetricDataTypeEnum.RATE.getIndex())
					|| TemplateImport.this.mertic.get(stringValue)
							.equals(MetricDataTypeEnum.TEXT.getIndex())) {
				return false;
			}else {
				return true;
			}
		}

		/**
		 * Walks each data range, paired by position with the template's area range entries; ranges
		 * beyond the template's entry count are ignored. For each cell it reads the members from
		 * the header rows above and the header columns to the left, using the dimension maps built
		 * during validation. Then it adds the scaled value and the page members.
		 */
		private void addMoreBcmDimToMap(List<Map<String, String>>
				colAndRowDimMap, XSSFSheet firstSheet
				, Map<String, String> dimAndDimmemberMap
				, Map<String, List<String>> dimmemsionByDim
				,Map<String, Set<String>> hasWritePermDim
				, List<String> tipMessageList
				, Map<String, List<String>> isNotleaf, Map<String, Map<Integer, String>> colAndRowDimMap_new) {

			List<String> dataRnage = TemplateImport.this.getDataRnage(firstSheet);
			int r = 0;
			int startRow = 0;
			int startCol = 0;
			int endRow = 0;
			int endCol = 0;
			int templateAreaRangeEntrySize = this.moreTemplate.getAreaRangeEntries().size();
			BigDecimal  moredataunit_big=new BigDecimal(this.moredataunit);
			for (String value : dataRnage) {
				if (r >= templateAreaRangeEntrySize) {
					break;
				}
				int rowSize = this.moreTemplate.getAreaRangeEntries().get(r).getRowDimEntries().size();
				int colSize = this.moreTemplate.getAreaRangeEntries().get(r).getColDimEntries().size();

				// Parses the range again. For "5B:10F", startRow is 5, startCol is 2, endRow is 10
				// and endCol is 6. The ends are clamped to the sheet's last row (1-based) and to
				// Excel's column limit.
				String start = value.substring(0, value.indexOf(":"));
				String end = value.substring(value.indexOf(":") + 1);

				int firstStartNumIndex = TemplateImport.this.getFirstNumIndex(start);
				startRow = Integer.parseInt(start.substring(0, firstStartNumIndex));
				startCol = TemplateImport.excelColStrToNum(start.substring(firstStartNumIndex));

				int firstEndNumIndex = TemplateImport.this.getFirstNumIndex(end);
				endRow = Integer.parseInt(end.substring(0, firstEndNumIndex));
				endCol = TemplateImport.excelColStrToNum(end.substring(firstEndNumIndex));
				endRow = Math.min(endRow, firstSheet.getLastRowNum() + 1);
				endCol = Math.min(endCol, SpreadsheetVersion.EXCEL2007.getMaxColumns());

				for (int i = startRow - 1; i < endRow; i++) {
					XSSFRow row = firstSheet.getRow(i);
					if (row != null) {
						for (int j = startCol - 1; j < endCol; j++) {
							boolean isPerm = true;
							boolean isNext = true;
							Map<String, String> map = new HashMap<>(16);
							XSSFCell cell = row.getCell(j);
							// In import-all mode, empty or missing cells are written as "0" in the
							// source sheet before they are read, so they are imported as zero and
							// shown as 0 in any tip copy.
							if(this.overrange||(cell!=null&& !TemplateImport.this.getStringValue(cell).isEmpty())) {
								if(cell==null) {
									XSSFCell cell_null = row.createCell(j);
									cell_null.setCellValue("0");
								}
								if(cell!=null&& TemplateImport.this.getStringValue(cell).isEmpty()) {
									cell.setCellValue("0");
								}
								boolean isNeed=true;
								// The header rows are the colSize rows directly above the range.
								// With startRow 5 and colSize 2, k=1 reads index 3 (row 4) and k=2
								// reads index 2 (row 3). Their dimensions come from the map stored
								// under r+"row".
								for (int k = 1; k <= colSize; k++) {
									XSSFRow dim_row = firstSheet.getRow(startRow - k - 1);
									String dim = colAndRowDimMap_new.get(r + "row").get((startRow - k - 1));
									if (dim_row.getCell(j) == null) {
										isNext = false;
										break;
									}
									String dimMem = TemplateImport.this.getStringValue(dim_row.getCell(j));
									// A Metric member with a datatype other than a number type
									// clears isNeed, so its value is stored as text, not scaled.
									if(dim.equals("Metric") && TemplateImport.this.mertic.containsKey(dimMem)) {
									    if(!this.checkMetric(dimMem)) {
									    	isNeed=false;
									    }
									}
									// An unknown member drops this cell without a tip. A non-leaf
									// member also drops it, through isPerm.
									if (!dimmemsionByDim.get(dim).contains(dimMem)) {
										isNext = false;
										break;
									}
									
									if (isNotleaf.get(dim).contains(dimMem)) {
										isPerm = false;
										break;
									}
									
									if(TemplateImport.this.noPrem.get(dim)!=null) {
										if(TemplateImport.this.noPrem.get(dim).contains(dimMem)) {
											isNext = false;
											tipMessageList.add(
													ResManager.loadResFormat("维度“%1”下的“%2”没有相关的权限。",
															"TemplateImport_38", "epm-eb-formplugin",
															new Object[]{dim, dimMem
															}));
											break;
										}
									}
									
									if(hasWritePermDim.get(dim)!=null) {
										if(!hasWritePermDim.get(dim).contains(dimMem)) {
											isNext = false;
											tipMessageList.add(
													ResManager.loadResFormat("维度“%1”下的“%2”没有写的权限。",
															"TemplateImport_47", "epm-eb-formplugin",
															new Object[]{dim, dimMem
															}));
											break;
										}
									}
									
									map.put(dim, dimMem);
								}
								if (isNext && isPerm) {
									// The header columns are the rowSize columns directly left of
									// the range. With startCol 2 (column B) and rowSize 1, c=1
									// reads index 0 (column A). Their dimensions come from the map
									// stored under r+"col".
									for (int c = 1; c <= rowSize; c++) {
										XSSFCell dimmem_cell = row.getCell(startCol - c - 1);
										if (dimmem_cell == null) {
											isNext = false;
											break;
										}
										String dim = colAndRowDimMap_new.get(r + "col").get(startCol - c - 1);
										String dimMem = TemplateImport.this.getStringValue(dimmem_cell);
										if (!dimmemsionByDim.get(dim).contains(dimMem)) {
											isNext = false;
											break;
										}
										if(dim.equals("Metric")) {
										    if(!this.checkMetric(dimMem)) {
										    	isNeed=false;
										    }
										}
										if (isNotleaf.get(dim).contains(dimMem)) {
											isNext = false;
											break;
										}
										
										if(TemplateImport.this.noPrem.get(dim)!=null) {
											if(TemplateImport.this.noPrem.get(dim).contains(dimMem)) {
												isNext = false;
												tipMessageList.add(
														ResManager.loadResFormat("维度“%1”下的“%2”没有相关的权限。",
																"TemplateImport_38", "epm-eb-formplugin",
																new Object[]{dim, dimMem
																}));
												break;
											}
										}
										
										if(hasWritePermDim.get(dim)!=null) {
											if(!hasWritePermDim.get(dim).contains(dimMem)) {
												isNext = false;
												tipMessageList.add(
														ResManager.loadResFormat("维度“%1”下的“%2”没有写的权限。",
																"TemplateImport_47", "epm-eb-formplugin",
																new Object[]{dim, dimMem
																}));
												break;
											}
										}
										map.put(dim, dimMem);

									}
									// A failure in the row headers ends the scan of the whole row,
									// because every cell in it shares those headers. A failure in
									// the column headers above skips only the current cell.
									if (!isNext) {
										break;
									}
									try {
										if(this.isNum) {
											if(isNeed) {
												String value_num="";
												// Numeric non-date cells are formatted with three
												// decimals (half-even) and then multiplied by the
												// unit. For example, 12.3456 becomes "12.346", and
												// with a unit of 1000 it is stored as "12346.000".
												if(row.getCell(j).getCellType().equals(CellType.NUMERIC)&&!DateUtil.isCellDateFormatted(row.getCell(j))) {
													value_num=new DecimalFormat("0.000").format(row.getCell(j).getNumericCellValue());
												}else {
													value_num=TemplateImport.this.getStringValue(row.getCell(j));
												}
												
												BigDecimal bigDecimal = new BigDecimal(value_num);
												BigDecimal multiply = bigDecimal.multiply(moredataunit_big);
												map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), multiply.toPlainString());
											}else {
												map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), TemplateImport.this.getStringValue(row.getCell(j)));
											}									
										}else {
											map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), TemplateImport.this.getStringValue(row.getCell(j)));
										}
										
									} catch (Exception ex) {
										isPerm = false;
									}
									if (!isPerm) {
										continue;
									}
									// Page and viewpoint members are added last, so they replace
									// any header member of the same dimension.
									map.putAll(dimAndDimmemberMap);
									colAndRowDimMap.add(map);
								}
							}

						}
					}
				}
				r++;
			}
		}

		/**
		 * Reads the template number from B1 and loads its model into moreTemplate. A missing first
		 * row, a missing or empty B1, or an unknown number adds an error and returns false.
		 */
		private boolean getTemplateModel(Map<String, Object> temNumberAndData, List<String> errorMessageList) {
			boolean isNext=true;
			XSSFRow row = this.moreSheet.getRow(0);
			if (row != null) {
				XSSFCell cell = row.getCell(1);
				if (cell != null) {
					String stringValue = TemplateImport.this.getStringValue(cell);
					if (stringValue.isEmpty() || !temNumberAndData.containsKey(stringValue)) {
						errorMessageList.add(ResManager.loadKDString("第1行第2列在该体系内不存在相应的模板。",
								"TemplateImport_40", "epm-eb-formplugin", new Object[0]));
						isNext=false;
						
					}
					if(isNext) {
						this.moreTemplate = (TemplateModel) temNumberAndData.get(stringValue);
					}
				} else {
					errorMessageList.add(ResManager.loadKDString("第1行第2列在该体系内不存在相应的模板。",
							"TemplateImport_40", "epm-eb-formplugin", new Object[0]));
					isNext=false;
				}
			} else {
				errorMessageList.add(ResManager.loadKDString("第1行第1列不存在Kingdee关键字。",
						"TemplateImport_41", "epm-eb-formplugin", new Object[0]));
				isNext=false;
			}
			return isNext;
		}

		/**
		 * Collects the template's page and viewpoint dimensions as number to name. Duplicates
		 * collapse, so the map size is the number of distinct dimensions, which sets how many page
		 * rows checkMoreData expects.
		 */
		private Map<String, String> getMorePageAndViewDimensions() {
			Map<String, String> numberAndNameMap = new HashMap<>(16);
			List<PageDimensionEntry> pageDimensionEntries = this.moreTemplate.getPageDimensionEntries();
			List<ViewPointDimensionEntry> viewPointDimensionEntries = this.moreTemplate.getViewPointDimensionEntries();
			this.putMorePageDimenmemsionToMap(pageDimensionEntries, numberAndNameMap);
			this.putMoreViewDimenmemsionToMap(viewPointDimensionEntries, numberAndNameMap);
			return numberAndNameMap;
		}

		/**
		 * Adds the dimension of each page entry. A repeated number keeps the last name.
		 */
		public void putMorePageDimenmemsionToMap(List<PageDimensionEntry> pageDimensionEntries,
				Map<String, String> numberAndNameMap) {
			for (PageDimensionEntry pageDimensionEntry : pageDimensionEntries) {
				numberAndNameMap.put(pageDimensionEntry.getDimension().getNumber(),
						pageDimensionEntry.getDimension().getName());
			}
		}

		/**
		 * Same as the page variant, for viewpoint entries, written into the same map.
		 */
		public void putMoreViewDimenmemsionToMap(List<ViewPointDimensionEntry> viewPointDimensionEntries,
				Map<String, String> numberAndNameMap) {
			for (ViewPointDimensionEntry viewPointDimensionEntry : viewPointDimensionEntries) {
				numberAndNameMap.put(viewPointDimensionEntry.getDimension().getNumber(),
						viewPointDimensionEntry.getDimension().getName());
			}
		}

		/**
		 * Returns the dimension numbers in list order.
		 */
		private List<String> getMoreColDim(List<kd.epm.eb.spread.template.dimension.IDimension> coldimensions) {
			List<String> list = new ArrayList<>(coldimensions.size());
			for (kd.epm.eb.spread.template.dimension.IDimension iDimension : coldimensions) {
				list.add(iDimension.getNumber());
			}
			return list;
		}

		/**
		 * Validates the sheet header in row order and stops at the first failing row. On success
		 * it leaves the page members in dimAndDimmemberMap and the header-to-dimension maps in
		 * colAndRowDimMap.
		 */
		private void checkMoreData(XSSFSheet firstSheet, Map<String, String> dimAndDimmemberMap,
				List<String> errorMessageList, Map<String, Map<Integer, String>> colAndRowDimMap) {
			int i = 0;
			boolean isNext = true;
			Map<String, String> pageAndViewDimensions = this.getMorePageAndViewDimensions();
			Map<String, String> colDimension = null;
			Map<String, String> rowDimension = null;
			int rowDimensionSize = 0;
			int colSize = 0;
			// Must run before any page row is checked, because checkDimMember removes keys from
			// this per-sheet copy.
			this.dimmemsionByDim.putAll(this.dimmemsionByDim_old);
			int pageAndViewDimensionSize = pageAndViewDimensions.size();
			List<String> dataRnage = TemplateImport.this.getDataRnage(firstSheet);
			// Row 1: kingdee keyword, row 2: factual/unit, then page and view dimensions, one blank row, then data ranges.
			do {
				XSSFRow row = firstSheet.getRow(i);
				if (i == 0) {
					isNext = TemplateImport.this.checkKingdee(row, errorMessageList);
				} else if (i == 1) {
					isNext = this.checkMoreFactual(row, errorMessageList);
				} else if (i >= 2 && i < pageAndViewDimensionSize + 2) {
					isNext = this.checkMorePageAndViewDimensions(row, pageAndViewDimensions, dimAndDimmemberMap,
							errorMessageList);
				} else if (i == pageAndViewDimensionSize + 2) {

				} else {
					if (i > pageAndViewDimensionSize + 2) {
						isNext = this.checkMoreBcmRowAndColDim(dataRnage, firstSheet, this.dimmemsionByDim,
								errorMessageList, colAndRowDimMap);
						break;
					}

				}
				i++;
			} while (isNext);

		}

		/**
		 * Reads the dimension from the "factual" column and the member from the column to its
		 * right. For example, with factual in column A, the page rows hold the dimension in A and
		 * the member in B.
		 */
		private boolean checkMorePageAndViewDimensions(XSSFRow row, Map<String, String> pageAndViewDimensions,
				Map<String, String> dimAndDimmemberMap, List<String> errorMessageList) {
			boolean isNext = true;
			for (int i = this.moreColNum; i < this.moreColNum + 2; i++) {
				if (isNext) {
					if (row.getCell(i) != null) {
						if (i == this.moreColNum) {
							isNext = TemplateImport.this.checkDim(row, pageAndViewDimensions, i, errorMessageList);
						} else {
							if (i == this.moreColNum + 1) {
								isNext = this.checkDimMember(row, this.dimmemsionByDim, i, i - 1, false, null,
										this.isNotleaf, errorMessageList);
								// The pair is stored even when the member check failed. The false
								// result then stops validation, so nothing reads the stored pair.
								dimAndDimmemberMap.put(TemplateImport.this.getStringValue(row.getCell(i - 1)),
										TemplateImport.this.getStringValue(row.getCell(i)));
							}
						}
					} else {
						isNext = TemplateImport.this.isNull(row, i, errorMessageList);
					}
				}
			}

			return isNext;
		}

		/**
		 * Finds "factual" (ignoring case) in the second row and remembers its column. The cell to
		 * its right sets moredataunit: multiples of 10 such as 1000 are used as they are, and
		 * values such as 25 fall back to 1. Zero also passes the multiple-of-ten test, so a unit
		 * of 0 is kept.
		 */
		private boolean checkMoreFactual(XSSFRow row, List<String> errorMessageList) {
			boolean isTrue = false;
			for (int i = 0; i < row.getLastCellNum(); i++) {
				Cell cell = row.getCell(i);
				if (cell != null) {
					String stringValue = TemplateImport.this.getStringValue(cell);
					if (stringValue != null
							&& "factual".equals(stringValue.toLowerCase(Locale.getDefault()))
					) {
						this.moreColNum = i;
						isTrue = true;
						break;
					}
				}
			}
			if (isTrue) {
				XSSFCell cell = row.getCell(this.moreColNum + 1);
				if (cell != null) {
					// A cell that is neither numeric nor text, such as a blank or a boolean, leaves
					// the unit at its default of 1, as a missing cell does.
					if (!CellType.NUMERIC.equals(cell.getCellType())) {
						if (CellType.STRING.equals(cell.getCellType())) {
							try {
								// Text units must parse as integers. For example, "1000" is
								// accepted, while "1e3" or "10.5" adds the "fill in a number"
								// error and fails the row.
								int cellNum = Integer.parseInt(cell.getStringCellValue());
								if (cellNum % 10 != 0) {
									this.moredataunit = 1;
								} else {
									this.moredataunit = cellNum;
								}
							} catch (Exception e) {
								isTrue = false;
								errorMessageList.add(
										ResManager.loadResFormat("第2行第%1列请填写数字。",
												"TemplateImport_30", "epm-eb-formplugin", new Object[]{this.moreColNum + 1}));
							}
						}
					} else {

						// A numeric unit such as 1000.5 is not a multiple of 10, so the unit
						// becomes 1. Other values are truncated to int.
						double numericCellValue = cell.getNumericCellValue();
						if (numericCellValue % 10 != 0) {
							this.moredataunit = 1;
						} else {
							this.moredataunit = (int) numericCellValue;
						}

					}
				} else {
					this.moredataunit = 1;
				}
			} else {
				errorMessageList
						.add(ResManager.loadKDString("第2行不存在关键字factual",
								"TemplateImport_31", "epm-eb-formplugin", new Object[0]));
			}

			return isTrue;

		}

		/**
		 * For each data range k, parses its bounds, then maps each header row above the range and
		 * each header column left of it to a template dimension. The maps are stored under k+"row"
		 * and k+"col" for addMoreBcmDimToMap. The first failing range stops the loop.
		 */
		private boolean checkMoreBcmRowAndColDim(List<String> dataRnage, XSSFSheet firstSheet
				, Map<String, List<String>> dimmemsionByDim
				, List<String> errorMessageList, Map<String, Map<Integer, String>> colAndRowDimMap) {
			boolean isNext = true;
			int i = 0;
			int startRow = 0;
			int startCol = 0;
			int endRow = 0;
			int endCol = 0;
			for (String value : dataRnage) {
				// Each data range works on its own deep copy of the member lists.
				Map<String, List<String>> dimmemsionByDim_clone = (Map<String, List<String>>) SerializationUtils
						.deSerializeFromBase64(SerializationUtils.serializeToBase64(dimmemsionByDim));
				// The clone is taken before this test, so each range starts with every non-page
				// dimension available. Within a range, a matched dimension is removed so two
				// headers cannot claim it.
				if (!isNext) {
					break;
				}
				try {
					String start = value.substring(0, value.indexOf(":"));
					String end = value.substring(value.indexOf(":") + 1);

					int firstStartNumIndex = TemplateImport.this.getFirstNumIndex(start);
					startRow = Integer.parseInt(start.substring(0, firstStartNumIndex));
					startCol = TemplateImport.excelColStrToNum(start.substring(firstStartNumIndex));

					int firstEndNumIndex = TemplateImport.this.getFirstNumIndex(end);
					endRow = Integer.parseInt(end.substring(0, firstEndNumIndex));
					endCol = TemplateImport.excelColStrToNum(end.substring(firstEndNumIndex));
					endRow = Math.min(endRow, firstSheet.getLastRowNum() + 1);
					endCol = Math.min(endCol, SpreadsheetVersion.EXCEL2007.getMaxColumns());

				} catch (Exception e) {
					errorMessageList.add(ResManager.loadResFormat("第%1行数据区域范围填写错误。",
							"TemplateImport_19", "epm-eb-formplugin", new Object[]{i + 2}));
					return isNext;
				}

				// Despite the names, the "row" check reads the header rows above the range using
				// the template's column dimensions, and the "col" check reads the header columns
				// to its left using the row dimensions.
				isNext = this.checkMoreBcmRowDim(startRow, startCol, firstSheet, i, dimmemsionByDim_clone,
						errorMessageList, endCol, colAndRowDimMap);
				if (isNext) {
					isNext = this.checkMoreBcmColDim(startRow, startCol, firstSheet, i, dimmemsionByDim_clone,
							errorMessageList, endRow, colAndRowDimMap);
				}

				i++;
			}
			return isNext;

		}

		/**
		 * Ranges beyond the template's area entries pass unchecked. For startCol D (4) with two
		 * row dimensions, columns index 1 and 2 (B and C) are scanned down the range rows. The
		 * first cell whose value is a member of a still-available row dimension fixes that
		 * column's dimension.
		 */
		private boolean checkMoreBcmColDim(int startRow, int startCol, XSSFSheet firstSheet, int k,
				Map<String, List<String>> dimmemsionByDim, List<String> errorMessageList, int endRow,
				Map<String, Map<Integer, String>> colAndRowDimMap) {
			boolean isNext = true;
			if (this.moreTemplate == null || this.moreTemplate.getAreaRangeEntries() == null
					|| k >= this.moreTemplate.getAreaRangeEntries().size()) {
				return isNext;
			}
			List<RowDimensionEntry> rowDimEntries = this.moreTemplate.getAreaRangeEntries()
					.get(k).getRowDimEntries();
			Map<Integer, String> colAndDim = new HashMap<>(16);
			for (int i = startCol - rowDimEntries.size() - 1; i < startCol - 1; i++) {
				if (isNext) {
					for (int j = startRow - 1; j <= endRow - 1; j++) {
						XSSFRow row = firstSheet.getRow(j);
						boolean isPut = true;
						XSSFCell cell = row.getCell(i);
						if (cell == null) {
						} else {
							String stringValue = TemplateImport.this.getStringValue(cell);
							for (RowDimensionEntry rowDimensionEntry : rowDimEntries) {

								List<String> strings = dimmemsionByDim
										.get(rowDimensionEntry.getDimension().getNumber());

								if (strings != null && strings.contains(stringValue)) {
									colAndDim.put(i, rowDimensionEntry.getDimension().getNumber());
									isPut = false;
									break;
								}
							}
						}
						if (!isPut) {
							// The same colAndDim map is stored for every matched column, so later
							// matches extend the map already in colAndRowDimMap.
							dimmemsionByDim.remove(colAndDim.get(i));
							colAndRowDimMap.put(k + "col", colAndDim);
							break;
						}
					}

				}
				// The test only checks whether a map has been stored for this range. It fails
				// while no column of the range has matched yet, and once one column matches, later
				// columns without a match do not fail.
				if (colAndRowDimMap.get(k + "col") == null ) {
					errorMessageList.add(
					ResManager.loadResFormat("第%1列第%2数据区域不存在体系相应的维度成员信息。",
					"TemplateImport_43", "epm-eb-formplugin",
					new Object[]{i + 1, k + 1}));
					isNext = false;
				}

			}
			return isNext;

		}

		/**
		 * For startRow 5 with two column dimensions, rows index 2 and 3 (rows 3 and 4) are scanned
		 * across the range columns. The first member of a still-available column dimension fixes
		 * that row's dimension, and the result is stored under k+"row".
		 */
		private boolean checkMoreBcmRowDim(int startRow, int startCol, XSSFSheet firstSheet, int k, Map<String, List<String>> dimmemsionByDim,
				List<String> errorMessageList, int endCol, Map<String, Map<Integer, String>> colAndRowDimMap) {
			boolean isNext = true;
			if (this.moreTemplate == null || this.moreTemplate.getAreaRangeEntries() == null
					|| k >= this.moreTemplate.getAreaRangeEntries().size()) {
				return isNext;
			}
			List<ColDimensionEntry> colDimEntries = this.moreTemplate.getAreaRangeEntries()
					.get(k).getColDimEntries();
			Map<Integer, String> rowAndDim = new HashMap<>(16);
			for (int i = startRow - colDimEntries.size() - 1; i < startRow - 1; i++) {
				boolean isPut = true;
				XSSFRow row = firstSheet.getRow(i);
				if (row != null) {
					for (int j = startCol - 1; j <= endCol - 1; j++) {

						XSSFCell cell = row.getCell(j);
						if (cell == null) {
						} else {
							String stringValue = TemplateImport.this.getStringValue(cell);
							for (ColDimensionEntry colDimensionEntry : colDimEntries) {

								List<String> strings = dimmemsionByDim
										.get(colDimensionEntry.getDimension().getNumber());
								if (strings != null && strings.contains(stringValue)) {
									isPut = false;
									rowAndDim.put(i, colDimensionEntry.getDimension().getNumber());
									break;
								}
							}
						}
						if (!isPut) {
							dimmemsionByDim.remove(rowAndDim.get(i));
							colAndRowDimMap.put(k + "row", rowAndDim);
							break;
						}
					}
					// As in the column check, a stored map for this range lets a later row without
					// a match pass. Until then, a row without any match adds an error and stops
					// the scan.
					if (colAndRowDimMap.get(k + "row") == null) {
						errorMessageList.add(
								ResManager.loadResFormat("第%1列第%2数据区域不存在体系相应的维度成员信息。",
										"TemplateImport_43", "epm-eb-formplugin",
										new Object[]{i + 1, k + 1}));
						isNext = false;
						break;
					}
				} else {
					// A missing header row stops the range check. The message shows the 0-based
					// row index i.
					errorMessageList.add(
							ResManager.loadResFormat("第%1行不存在体系相应的维度成员信息,请检查数据区域或相应行的维度成员。",
									"TemplateImport_44", "epm-eb-formplugin",
									new Object[]{i}));
					isNext = false;
					break;
				}

			}

			return isNext;

		}

	}
}
