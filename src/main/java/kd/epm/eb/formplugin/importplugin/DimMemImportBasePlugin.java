/*
 * Imports dimension members from uploaded Excel workbooks into a model and offers the matching
 * template for download. Upload and remove events keep a JSON list of file URLs in the page cache
 * under "file_url". The OK button reads those files, and BeforeDoCheck parses each one into a
 * workbook and checks its header row against the template. MemberExcelImportHandler then validates
 * and saves the members, and afterDo either confirms success, closes the form, refreshes dimension
 * caches and syncs OLAP data, or offers an error workbook for download. Model, dimension, view and
 * dataset values all come from the form's custom show parameters.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekDataUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.handler.MemberExcelImportHandler;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class DimMemImportBasePlugin extends MainSubAbstractFormPlugin implements UploadListener {

	/**
	 * Static so that the nested BeforeDoCheck can log through the same logger.
	 */
	protected static Log log = LogFactory.getLog(DimMemImportBasePlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these two button keys lead anywhere in click; the attachment panel reports uploads
		// and removals back to this plugin.
		this.addClickListeners(new String[]{"btnok","btndownload"});
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast assumes every click source here is a Button, which holds for the two keys
		// registered above.
		String key = ((Button)evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			doImport();
		}else if("btndownload".equals(key)){
			downImportTemplate();
		}
	}

	protected void doImport() {
		// The stats object is passed down to the handler and is logged in the finally block, so a
		// failed import still writes its record.
		LogStats stats = new LogStats("excel-import-log");
		stats.addInfo("begin-import.");
		try {
			doImportWithStats(stats);
		} finally {
			stats.addInfo("end-import.");
			log.info(stats.toString());
		}
	}

	private void doImportWithStats(@NotNull LogStats stats) {
		IModelCacheHelper modelCache = getIModelCacheHelper();
		Dimension dimension = modelCache.getDimension(getDimensionNumber());
		SaveMemberContext saveCtx = new SaveMemberContext(modelCache,getDimensionNumber(),dimension.getMemberModel(),dimension.getMemberTable(),getViewId());
		// Any radio value other than the "new" index, including an unset one, selects
		// add-and-update.
		saveCtx.setOperationType(isAddNew()? MemberOperEnum.ADD:MemberOperEnum.ADD_AND_UPDATE);
		// Only the Account dimension needs a dataset: new-EB models use the model's default
		// eb_dataset, and other models use the "dataset" custom parameter.
		if(StringUtils.equals("Account",getDimensionNumber())){
			if(NewEbAppUtil.isNewEbModel(getModelId())){
				DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
				if(datasetObj!=null)
					saveCtx.setDatasetId(datasetObj.getLong("id"));
			}else{
				saveCtx.setDatasetId(getDatasetId());
			}
			// For a model not built by EB, a missing dataset stops the import before any file is
			// read.
			if(!modelCache.getModelobj().isModelByEB()&&IDUtils.isNull(saveCtx.getDatasetId())){
				throw new KDBizException(ResManager.loadKDString("数据集参数不能为空。","AccountMemberImport_12",
						"epm-eb-formplugin"));
			}
		}
		List<Workbook> workbooks = Lists.newArrayListWithExpectedSize(16);
		List<ImportEntity> importHeads = null;
		List<ValidResult<String>> workBookValid = new ArrayList<>();
		ValidResult<String> valid = new ValidResult<>();
		MemberExcelImportHandler handle = new MemberExcelImportHandler(saveCtx);
		//解析workbook并校验模板
		importHeads = beforeDo(new ImportContext(getPageCache(),modelCache, getDimensionNumber(), getDimensionName(), getDimMemberKey()),workbooks);

		try {
			//内部校验并保存
			handle.execute(workbooks , workBookValid,stats);
		} catch (Throwable ex) {
			CommonServiceHelper.dealException(this, "importMember", ex);
			if (StringUtils.isNotEmpty(ex.getMessage())) {
				valid = new ValidResult<>(ex.getMessage());
			} else {
				valid = new ValidResult<>(CommonServiceHelper.getStackTraceStr(ex));
			}
		} finally {
			// afterDo runs whether or not saving threw, and the lists are cleared only after it
			// has used them.
			afterDo(saveCtx, workbooks, importHeads, valid, workBookValid);
			workbooks.clear();
			workBookValid.clear();

			MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员批量导入", "DimMemImportBasePlugin_40","epm-eb-formplugin");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%1$s。", "DimMemImportBasePlugin_41","epm-eb-formplugin");
			// The operation log lists the numbers of the members the handler saved, joined by
			// commas, even when the import partly failed.
			writeLog(null,
					"import",
					opName,
					opDescription,
					new String[]{StringUtils.join(handle.getSaveMemberNumbers(), ',')});
		}
	}

	/**
	 * Reads the cached upload URLs as streams and lets BeforeDoCheck parse and check them. The
	 * streams are closed in finally, after the workbooks have been built from them.
	 */
	protected  List<ImportEntity> beforeDo(ImportContext context, List<Workbook> workbooks){
		List<InputStream> inputStreams = UploadUtil.getFileInputStreams(getPageCache(), "file_url");
		try{
			BeforeDoCheck check = new BeforeDoCheck(context);
			check.execute(inputStreams);
			workbooks.addAll(check.getWorkbooks());
			return check.getImportHeads();
		}finally {
			POIUtils.safeClose(inputStreams);
		}
	}


	protected void afterDo(@NotNull SaveMemberContext context, List<Workbook> workbooks, List<ImportEntity> importHeads, @NotNull ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {
		// The import succeeds only if the overall result and every per-workbook result are ok.
		// With no per-workbook results, the overall result decides alone.
		boolean result = valid.isOk();
		for (ValidResult<String> _valid : validResults) {
			result = result && _valid.isOk();
		}
		if (result) {
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。","DimMemImportBasePlugin_0", "epm-eb-formplugin"));
			this.getView().close();
			// 更新缓存
			Long modelId = context.getModel().getId();
			Long dimensionId = context.getDimensionId();
			Long viewId = context.getViewId();
			// These steps bump the dimension, member-property and member-permission versions and
			// clear the centralized cache, so later reads reload the changed members before the
			// data is pushed to OLAP.
			CubeUtils.updateDimensionVersion(modelId, dimensionId);
			MemberPropCacheService.updateVersion(modelId, dimensionId);
			DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatViewMembChanged");
			CubeUtils.clearCentralizedCache(modelId,dimensionId);
			//同步底层数据至Olap
			syncOlapData();
		} else {
			downErrorFile(context, workbooks, importHeads, valid, validResults);
		}
	}


	private void  downImportTemplate() {
		ImportContext context = new ImportContext(getPageCache(),getIModelCacheHelper(), getDimensionNumber(), getDimensionName(),getDimMemberKey());
		// The template comes from the same ImportTemplateHeader that checkWorkBookStyle compares
		// against, so a downloaded template passes the header check. Nothing is downloaded when no
		// URL is returned.
		ImportEntity importEntity = ImportTemplateHeader.get(context).getTemplateData(true);
		FileImportUtils instance = FileImportUtils.getInstance(importEntity);
		String url = instance.saveFileAsUrl(instance.createImportTemplate(),importEntity.getTemplateName());
		if (StringUtils.isNotEmpty(url)) {
			POIUtils.downloadFile(getView(), url);
		}
	}

	/**
	 * Builds one error sheet per uploaded workbook, copying only the first sheet from column index
	 * 1 on, and writes messages into column 0. Result i is assumed to belong to workbook i; a
	 * workbook without a result gets only the overall error. Exceptions are rethrown as a KDBizException.
	 */
	protected void downErrorFile(@NotNull SaveMemberContext context, List<Workbook> workbooks, List<ImportEntity> importHeads, ValidResult<String> valid, @NotNull List<ValidResult<String>> validResults) {
		int index = 0;
		POIUtils utils = POIUtils.get();
		try {
			Workbook errorBook = new XSSFWorkbook();
			CellStyle errorStyle = POIUtils.getErrorStyle(errorBook);
			POIUtils.POIConfig config = new POIUtils.POIConfig();
			config.getSheetConfig(0).COPY_ColBeginIndex = 1;
			for (Workbook workbook : workbooks) {
				Sheet sheet = workbook.getSheetAt(0);
				Sheet errorSheet = errorBook.createSheet(sheet.getSheetName());
				// Results are consumed in order, so the second result belongs to the second
				// workbook. Missing results default to an ok ValidResult.
				ValidResult<String> _valid = index < validResults.size() ? validResults.get(index++) : new ValidResult<>();
				//复制错误文件
				utils.copySheet(sheet, errorSheet, config.getSheetConfig(0));
				//设置错误信息
				if (!_valid.isOk()) {
					for (Map.Entry<String, String> entry : _valid.getValidResultMap().entrySet()) {
						//说明解析异常
						Cell errorCell = POIUtils.getCell(errorSheet, Integer.parseInt(entry.getKey()), 0);
						if (errorCell != null) {
							errorCell.setCellStyle(errorStyle);
							errorCell.setCellValue(entry.getValue());
						}
					}
				}
				if(StringUtils.isNotEmpty(valid.getErrMsg())){
					// The overall error goes to row index 2, column 0, which is the default header
					// row checked in BeforeDoCheck, on every sheet.
					Cell errorCell = POIUtils.getCell(errorSheet, 2, 0);
					if (errorCell != null) {
						errorCell.setCellStyle(errorStyle);
						errorCell.setCellValue(valid.getErrMsg());
					}
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。","DimMemImportBasePlugin_1", "epm-eb-formplugin"));
			POIUtils.downloadFile(getView(), errorBook);
			return;
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	private void checkOlapConnection(){
		if(!OlapServiceHelper.checkIsOnlineByCube(getModelId())){
			throw new KDBizException(ResManager.loadKDString("数据源链接不可用。","DimMemImportBasePlugin_39", "epm-eb-formplugin"));
		}
	}

	private void syncOlapData(){
		// This passes the "dataset" custom parameter, together with the model, dimension number
		// and view.
		ShrekDataUtils.syncData(getModelId(),getDimensionNumber(),getDatasetId(),getViewId());
	}

	/**
	 * For the Account dimension of a BGMD or new-EB model that needs DML OLAP, this returns a
	 * single dataset. That dataset is the model's default for new-EB models and the "dataset"
	 * parameter otherwise. All other cases fall back to DatasetServiceHelper.
	 */
	protected List<Dataset> getDataSets(DynamicObject modelObj,String dimensionNumber){
		if((ModelServiceHelper.isBGMDModel(modelObj.getLong("id"))||NewEbAppUtil.isNewEbModel(modelObj.getLong("id")))
				&& ShrekOlapServiceHelper.needDMLOlap(modelObj) && SysDimensionEnum.Account.getNumber().equals(dimensionNumber) ){
			Long datasetId = Convert.toLong(getView().getFormShowParameter().getCustomParam("dataset"));
			if(NewEbAppUtil.isNewEbModel(modelObj.getLong("id"))){
				DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelObj.getLong("id"));
				datasetId = datasetObj.getLong("id");
			}
			// The id is reloaded as an eb_dataset so that its number is available for the Dataset
			// value.
			DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId,"eb_dataset");
			Dataset dataset = new Dataset(datasetObj.getLong("id"),datasetObj.getString("number"));
			return Collections.singletonList(dataset);
		}
		return DatasetServiceHelper.getDatasets(modelObj,dimensionNumber);
	}

	@Override
	public void upload(UploadEvent evt) {
		// This appends the new file URLs to the cached list, creating the list on the first
		// upload. Nothing removes duplicates, and the cache is written only when the list has
		// entries.
		UploadListener.super.upload(evt);
		String file_url = getPageCache().get("file_url");
		List<String> urls = null;
		if (file_url == null) {
			urls = new ArrayList<>(10);
		} else {
			urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
		}
		for (Object url : evt.getUrls()) {
			urls.add(((Map<String, String>) url).get("url"));
		}
		if(!urls.isEmpty()){
			getPageCache().put("file_url",SerializationUtils.toJsonString(urls));
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		String file_url = getPageCache().get("file_url");
		if (file_url == null) {
			return;
		}
		// List.remove drops only the first occurrence of each removed URL. The cache is rewritten
		// even when the list becomes empty.
		List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = ((Map<String, String>) object).get("url");
			urls.remove(url);
		}
		getPageCache().put("file_url",SerializationUtils.toJsonString(urls));
	}



	protected boolean isAddNew(){
		// The radio group value is compared with the "new only" import index; doImportWithStats
		// uses this to choose ADD.
		return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}

	protected boolean isAddAndUpdate() {
		return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
	}

	@Override
	public Long getModelId(){
		return (Long) this.getView().getFormShowParameter().getCustomParam("model");
	}
	protected String getDimMemberKey(){
		return (String)this.getView().getFormShowParameter().getCustomParam("memberKey");
	}

	protected Long getDimensionId(){
		return (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
	}

	protected String getDimensionNumber(){
		return (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
	}

	protected String getDimensionName(){
		return (String)this.getView().getFormShowParameter().getCustomParam("dimensionName");
	}

	protected Long getViewId(){
		// View and dataset ids are converted with IDUtils.toLong instead of being cast like the
		// parameters above.
		return IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "viewId"));
	}

	protected Long getDatasetId(){
		return IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "dataset"));
	}

	/**
	 * Parses the upload streams and checks each workbook's header, adding one template header
	 * entity per workbook, so importHeads lines up with workbooks by index. Call execute before
	 * reading either list, because workbooks stays null until then.
	 */
	static class BeforeDoCheck{

		private final ImportContext context;

		protected ImportContext getContext() {
			return context;
		}

		private List<Workbook> workbooks = null;

		protected void setWorkbooks(List<Workbook> workbooks) {
			this.workbooks = workbooks;
		}

		public List<Workbook> getWorkbooks() {
			return workbooks;
		}

		private List<ImportEntity> importHeads = new ArrayList<>();

		public List<ImportEntity> getImportHeads() {
			return importHeads;
		}

		public BeforeDoCheck(ImportContext context){
			this.context = context;
		}

		public void execute(List<InputStream> inputStreams){
			// An empty upload is rejected before any parsing is done.
			checkInputStream(inputStreams);
			setWorkbooks(getWorkbooks(inputStreams));
			checkWorkBookStyle(getWorkbooks());
		}

		protected void checkInputStream(List<InputStream> inputStreams){
			if (inputStreams == null || inputStreams.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。","DimMemImportBasePlugin_20", "epm-eb-formplugin"));
			}
		}

		protected List<Workbook> getWorkbooks(List<InputStream> inputStreams){
			if(inputStreams==null || inputStreams.isEmpty()){
				return Collections.emptyList();
			}
			// A failure on any stream rejects the whole upload with the format message, and
			// workbooks already parsed are dropped.
			List<Workbook> workbooks = new ArrayList<>(inputStreams.size());
			try{
				for (InputStream _inputStream : inputStreams) {
					workbooks.add(WorkbookFactory.create(_inputStream));
				}
			}catch (Exception e){
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemImportBasePlugin_22", "epm-eb-formplugin"));
			}
			return workbooks;
		}

		protected  void checkWorkBookStyle(List<Workbook> workbooks){
			try{
				//多入口解析excel
				for (Workbook _workbook : workbooks) {
					// Only the first sheet is checked, and its header row is read at
					// getDefaultRowIndex.
					Sheet _sheet = _workbook.getSheetAt(0);
					Row headRow = _sheet.getRow(getDefaultRowIndex());
					if (headRow == null) {
						throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。","DimMemImportBasePlugin_21", "epm-eb-formplugin"));
					}
					// A fresh template entity is built for each workbook and kept for the error
					// file.
					ImportEntity importHead = ImportTemplateHeader.get(getContext()).getTemplateData(true);
					getImportHeads().add(importHead);
					Map<String, Header> sheetHeaderMap = importHead.getSheetHeaderMap();
					for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
						// Header map keys are column indices, and each template header is trimmed
						// and compared with the trimmed cell text. For example, key "1" is checked
						// against column B of the header row. A missing or non-text cell throws
						// and ends in the same format error below.
						int colNum = Integer.parseInt(entry.getKey());
						String _headStr = entry.getValue().getHeader();
						if (_headStr != null) {
							_headStr = _headStr.trim();
						}
						String _fileHead = headRow.getCell(colNum).getStringCellValue().trim();
						if (!_fileHead.equals(_headStr)) {
							log.info("head1=" + _fileHead + ", head2=" + _headStr);
							throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemImportBasePlugin_22", "epm-eb-formplugin"));
						}
					}
				}
			}catch (KDBizException ex){
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemImportBasePlugin_22", "epm-eb-formplugin"));
			}catch (Throwable ex){
				log.error("checkWorkBookStyle-error",CommonServiceHelper.getStackTraceStr(ex));
				throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。","DimMemImportBasePlugin_22", "epm-eb-formplugin"));
			}
		}

		/**
		 * The header row is the third row (index 2); subclasses can override this to move it,
		 * which also moves the rows that checkWorkBookStyle reads.
		 */
		protected int getDefaultRowIndex(){
			return 2;
		}
	}
}
