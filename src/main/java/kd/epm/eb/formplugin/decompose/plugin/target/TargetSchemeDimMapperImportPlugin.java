/*
 * Imports an Excel mapping between members of one dimension in a source business model and a
 * target business model, then hands the rows that pass checks back to the parent page as mapping
 * objects. Uploads collect file URLs in the page cache under "file_url", and the OK button reads
 * them back. The workbooks are then parsed and their header row checked against getHeaderData.
 * Each data row is checked against the member sets of both models, and the survivors are converted
 * by toObj. The Account dimension uses an eight-column layout with an auxiliary dimension and
 * member, while every other dimension uses four columns. Rows that fail are written, with their
 * messages, to a downloadable error workbook.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.target.TargetSchemeDimMemberMapPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度承接成员映射导入
 *
 */
public class TargetSchemeDimMapperImportPlugin  extends AbstractFormPlugin implements UploadListener {
	
	/**
	 * Used only in downloadTemplate, to log a failure while closing a stream.
	 */
	protected static Log log = LogFactory.getLog(TargetSchemeDimMapperImportPlugin.class);
	
	/**
	 * Appended to the number-column header text, both when templates are written and when uploaded
	 * headers are compared, so the two must stay identical.
	 */
	private static final String OPER = "*";
	
	/**
	 * Control keys of the import and template-download buttons, dispatched in click.
	 */
	private static final String BTN_OK = "btnok";
	private static final String BTN_DOWNLOAD = "btndownload";
	
	/**
	 * Localized label spliced into the name-column header text built in getHeaderData,
	 * getBgExcelWriterWithOutAccount and downloadTemplate.
	 */
	private static String getNameCn() {
		return ResManager.loadKDString("\u540d\u79f0", "TargetSchemeDimMapperImportPlugin_1", "epm-eb-formplugin", new Object[0]);
	}

	/**
	 * Localized label spliced into the number-column header text in the same three places as
	 * getNameCn.
	 */
	private static String getNumberCn() {
		return ResManager.loadKDString("\u5185\u7801", "TargetSchemeDimMapperImportPlugin_2", "epm-eb-formplugin", new Object[0]);
	}
	
	
	/**
	 * Wires both buttons to click and this plugin to the attachment panel, so upload and
	 * afterRemove keep the "file_url" cache in step with the panel.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		//添加控件点击事件的监听
		this.addClickListeners(BTN_OK,BTN_DOWNLOAD);
		
		AttachmentPanel attach = (AttachmentPanel)this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	
	}
	
	
	/**
	 * Hides the "newandcover" control and limits the attachment panel to one file through its
	 * "maxatmcount" metadata.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {

		this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
		
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put("maxatmcount", 1);
		this.getView().updateControlMetadata("attachmentpanelap", dataMap);
	}
	
	
	/**
	 * Routes the two button keys to importData and downloadTemplate; clicks on any other control
	 * are ignored.
	 */
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK://导入
            	importData();
                break;
            case BTN_DOWNLOAD://下载模板

            	downloadTemplate();
                break;
            default:
                break;
        }
    }
	
	
	
	/**
	 * 异常消息返回toast
	 * @param message
	 */
	private void returnExceptionMessage(String message){
		// Turns a non-empty message into a KDBizException, which aborts the current action. A null
		// or empty message returns normally, which is how checkFileFormat signals success.
		if(StringUtils.isNotEmpty(message)){
			throw new KDBizException(message);
		}
	}
	
	/**
	 * excel解析函数
	 */
	private void importData() {
		// The cache holds a JSON list of uploaded URLs written by upload; a blank value means
		// nothing was uploaded, and the import stops with a localized error.
		String fileUrl = (String) this.getPageCache().get("file_url");
		if (StringUtils.isBlank(fileUrl)) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u4e0a\u4f20\u9644\u4ef6\u3002", "TargetSchemeDimMapperImportPlugin_3", "epm-eb-formplugin", new Object[0]));
		}
		// Every cached URL becomes one workbook, so several files are merged into one data list
		// below.
		List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
		List<XSSFWorkbook> uploadBooks = getXssfWorkbooks(inputStreams);
		String message = this.checkFileFormat(uploadBooks);
		this.returnExceptionMessage(message);
		//读取excel
		List<List<String>> dataList = new ArrayList<>(10);
		String  selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
		// Account rows are read up to column 7, covering the auxiliary dimension and member
		// columns; any other dimension is read only up to column 3.
		int endColIndex = 7;
		if(!SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
			endColIndex = 3;
		}
		for (XSSFWorkbook workbook : uploadBooks){
			BgExcelReader excelReader = BgExcelReader.getInstance().readByWorkbook(workbook);
			// The start row 3 sits just after the header row that checkFileFormat reads at index
			// 2.
			List<List<String>> datas = excelReader.read(3, 0, endColIndex);
			dataList.addAll(datas);
		}
		// An empty data list raises an exception here through returnExceptionMessage, so nothing
		// is returned to the parent.
		if (CollectionUtils.isEmpty(dataList)) {
			this.returnExceptionMessage(ResManager.loadKDString("\u5bfc\u5165\u6570\u636e\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "TargetSchemeDimMapperImportPlugin_24", "epm-eb-formplugin", new Object[0]));
			
		}
		//进行校验并将合法的数据存储
		List<List<String>> errList = new ArrayList<>(4);
		// validExcel fills errList with failing rows, each carrying an extra message cell. It also
		// triggers the error-file download before returning the passing rows.
		List<List<String>> successList = validExcel(dataList, errList);
		
		// 转换为映射对象并返回父页面
		List<TargetSchemeDimMemberMapPojo> mapObjList = this.toObj(successList);
		// The passing rows are returned to the parent even when some rows failed. The notification
		// below only tells the user whether any rows were rejected.
		this.getView().returnDataToParent(mapObjList);
		
		if(errList.size() > 0){
		    getView().getParentView().showTipNotification(ResManager.loadKDString("\u5bfc\u5165\u6570\u636e\u5b58\u5728\u9519\u8bef\uff0c\u8bf7\u67e5\u770b\u8be6\u60c5\u3002", "TargetSchemeDimMapperImportPlugin_23", "epm-eb-formplugin", new Object[0]));
		}else{
			getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f", "CentralizedFileServiceImpl_70", "epm-eb-business", new Object[0]));
		}
		
		// Closing comes last so that the returned data and the parent's notification are issued
		// first.
		this.getView().close();

	}
	
	
	/**
	 * 将上传的文件流解析为Excel工作簿
	 * @param inputStreams
	 * @return
	 */
	protected List<XSSFWorkbook>  getXssfWorkbooks(List<InputStream> inputStreams) {
		// Any parse failure in any stream, such as a non-xlsx file, is reported as a single
		// localized format error instead of the underlying exception.
		List<XSSFWorkbook> xssfWorkbooks = new ArrayList<>();
		try {
			for (InputStream inputStream : inputStreams){
				XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
				xssfWorkbooks.add(xssfWorkbook);
			}
			return xssfWorkbooks;
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("\u4e0a\u4f20\u7684\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0b\u8f7d\u6b63\u786e\u683c\u5f0f\u7684\u6a21\u677f\u3002", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
	}
	
	
	/**
	 * 校验文件格式是否正确，如果正确则返回空字符，如果不正确，则返回一个错误信息
	 *
	 * @param uploadWorkbooks the uploadworkbook
	 * @return the string
	 */
	private String checkFileFormat(List<XSSFWorkbook> uploadWorkbooks) {
		// Only the first sheet of each workbook is inspected, and its row at index 2 must match
		// getHeaderData cell by cell after trimming. A missing cell makes getCell return null, and
		// the resulting exception is caught below and reported as a format error.
		try {
			for (XSSFWorkbook uploadBook : uploadWorkbooks) {
				XSSFSheet uploadSheet = uploadBook.getSheetAt(0);

				XSSFRow row3 = uploadSheet.getRow(2);
				if (row3 == null) {
					return ResManager.loadKDString("\u4e0a\u4f20\u7684\u6587\u4ef6\u6ca1\u6709\u83b7\u53d6\u5230\u8868\u5934\u4fe1\u606f\uff0c\u8bf7\u4e0b\u8f7d\u6b63\u786e\u683c\u5f0f\u7684\u6a21\u677f\u3002", "TargetSchemeDimMapperImportPlugin_4", "epm-eb-formplugin", new Object[0]);
				}
				Map<String, Header> data = this.getHeaderData();
				for (Map.Entry<String, Header> entry : data.entrySet()) {
					// Map keys are column indexes stored as strings, so "3" checks the fourth
					// cell.
					int colNum = Integer.parseInt(entry.getKey());
					if (!row3.getCell(colNum).getStringCellValue().trim().equals(entry.getValue().getHeader())) {
						return ResManager.loadKDString("\u4e0a\u4f20\u7684\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0b\u8f7d\u6b63\u786e\u683c\u5f0f\u7684\u6a21\u677f\u3002", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin", new Object[0]);
					}
				}
			}
			return "";
		} catch (Exception e) {
			return ResManager.loadKDString("\u4e0a\u4f20\u7684\u6587\u4ef6\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0b\u8f7d\u6b63\u786e\u683c\u5f0f\u7684\u6a21\u677f\u3002", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin", new Object[0]);
		}
	}
	
	
	/**
	 * 导入模板的表头，按列序号排列
	 * @return
	 */
	protected Map<String, Header>  getHeaderData() {
		// A LinkedHashMap keeps columns in insertion order, but checkFileFormat relies only on the
		// numeric keys.
		Map<String, Header> headerMap = new LinkedHashMap<>(16);
		
		String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");
		String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
		
		if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
			Header headerAccountNumber = new Header();
			headerAccountNumber.setHeader(ResManager.loadKDString("\u79d1\u76ee\u5185\u7801*", "TargetSchemeDimMapperImportPlugin_6", "epm-eb-formplugin", new Object[0]));
			Header headerAccountName = new Header();
			headerAccountName.setHeader(ResManager.loadKDString("\u79d1\u76ee\u540d\u79f0", "TargetSchemeDimMapperImportPlugin_7", "epm-eb-formplugin", new Object[0]));
			
			Header headerSubDimNumber = new Header();
			headerSubDimNumber.setHeader(ResManager.loadKDString("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u7f16\u7801", "TargetSchemeDimMapperImportPlugin_8", "epm-eb-formplugin", new Object[0]));
			Header headerSubDimName = new Header();
			headerSubDimName.setHeader(ResManager.loadKDString("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u540d\u79f0", "TargetSchemeDimMapperImportPlugin_9", "epm-eb-formplugin", new Object[0]));
			Header headerSubMemberNumber = new Header();
			headerSubMemberNumber.setHeader(ResManager.loadKDString("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u5185\u7801", "TargetSchemeDimMapperImportPlugin_10", "epm-eb-formplugin", new Object[0]));
			Header headerSubMemberName = new Header();
			headerSubMemberName.setHeader(ResManager.loadKDString("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u540d\u79f0", "TargetSchemeDimMapperImportPlugin_11", "epm-eb-formplugin", new Object[0]));
			
			// Source and target columns reuse the same Header objects. The number header appears
			// at 0 and 2 and the name header at 1 and 3, so both halves of a row carry identical
			// header text.
			headerMap.put("0", headerAccountNumber);
			headerMap.put("1", headerAccountName);
			headerMap.put("2", headerAccountNumber);
			headerMap.put("3", headerAccountName);

			headerMap.put("4", headerSubDimNumber);
			headerMap.put("5", headerSubDimName);
			headerMap.put("6", headerSubMemberNumber);
			headerMap.put("7", headerSubMemberName);
		} else {
			
			Header headerNumber = new Header();
			// For a dimension named "Org" with number "Entity", this yields "Org" plus the number
			// label plus "#Entity.number*". The name header is built the same way, ending in
			// ".name" without OPER.
			headerNumber.setHeader(new StringBuilder().append(selectDimName)
					.append(getNumberCn()).append("#").append(selectDimNumber)
					.append(".").append("number")
					.append(OPER).toString());
			
			Header headerName = new Header();
			headerName.setHeader(new StringBuilder().append(selectDimName)
					.append(getNameCn()).append("#").append(selectDimNumber)
					.append(".").append("name").toString());
			headerMap.put("0", headerNumber);
			headerMap.put("1", headerName);
			headerMap.put("2", headerNumber);
			headerMap.put("3", headerName);
		}

		
        return headerMap;
	}
	
	/**
	 * 校验
	 * @param dataList
	 * @param errList
	 * @return

	 */
	private List<List<String>> validExcel(List<List<String>> dataList, List<List<String>> errList) {
			
		// Columns 0 and 2 of each row hold the source and target member numbers. Account rows also
		// hold the auxiliary dimension at column 4 and its member at column 6.
		Long srcModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
		
		Long scrBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("scrBussModel"));
		Long tarBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarBussModel"));
		String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
		String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");
		
		
		
		IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
		
		// tarViewId is used only when the target business model has no view-group views for this
		// dimension.
		Long tarViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, selectDimNumber);
		//校验承接成员是否合法，同时校验承接维度成员是否重复
		Set<String> srcAllMembers = new HashSet<>();
		Set<String> tarAllMembers = new HashSet<>();
		// For Account, the valid member numbers are the accounts of all datasets linked to each
		// business model, not members taken from views.
		if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
			
			List<Long> srcDatasetIds=BusinessModelServiceHelper.getInstance().queryDataSetIds(scrBussModel);
			srcAllMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(srcDatasetIds).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
			//目标数据集ID根据目标业务模型查询
			List<Long> tarDatasetIds=BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBussModel);
			tarAllMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(tarDatasetIds).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
		}else {

			// When view-group views exist, the valid numbers are the union of members across all
			// of them. A null list falls back to a single lookup: the source with a null view, the
			// target with tarViewId.
			List<Long> srcviews = srcModelCache.getViewGroupViewsByBusModelAndDimNumber(scrBussModel, selectDimNumber);
			if(srcviews != null ) {
				for(Long srcview : srcviews) {
					Set<String> li1 = srcModelCache.getMembers(srcview, selectDimNumber).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
					if(li1 != null&& !li1.isEmpty()) {
						srcAllMembers.addAll(li1);
					}
				}
			}else {
				srcAllMembers = srcModelCache.getMembers(null, selectDimNumber).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
			}
			List<Long> tarviews = srcModelCache.getViewGroupViewsByBusModelAndDimNumber(tarBussModel, selectDimNumber);
			if(tarviews != null ) {
				for(Long tarview : tarviews) {
					Set<String> li1 = srcModelCache.getMembers(tarview, selectDimNumber).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
					if(li1 != null&& !li1.isEmpty()) {
						tarAllMembers.addAll(li1);
					}
				}
			}else {
				tarAllMembers = srcModelCache.getMembers(tarViewId,selectDimNumber).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
			}
			
		}
		
		//校验，承接维度成员不能重复
		boolean hasErr = false;
		// hasErr and errList are both set together below, so the download triggers exactly when
		// errList is non-empty.
		List<List<String>> successList = new ArrayList<>(16);
		for (int i = 0; i < dataList.size(); i++) {
			List<String> row = dataList.get(i);
			String srcMember = row.get(0);
			String tarMember = row.get(2);
			List<String> errMsgList = new ArrayList<>(16);
            // Blank checks come first and are exclusive, so a row with a blank number never
            // reaches the existence or duplicate checks.
            if (StringUtils.isBlank(srcMember) && StringUtils.isBlank(tarMember)) {
            	errMsgList.add(ResManager.loadKDString("\u76ee\u6807\u6d4b\u7b97\u7ef4\u5ea6\u6210\u5458\u5185\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u76ee\u6807\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u7f16\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "TargetSchemeDimMapperImportPlugin_12", "epm-eb-formplugin", new Object[0]));
            } else if (StringUtils.isBlank(srcMember)) {
                errMsgList.add( ResManager.loadKDString("\u76ee\u6807\u6d4b\u7b97\u7ef4\u5ea6\u6210\u5458\u5185\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "TargetSchemeDimMapperImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                
            } else if (StringUtils.isBlank(tarMember)) {
                errMsgList.add(ResManager.loadKDString("\u76ee\u6807\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u5185\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "TargetSchemeDimMapperImportPlugin_14", "epm-eb-formplugin", new Object[0]));
            } else {
               // Each failed check adds its own message, so one row can collect several errors
               // that are later joined into one cell.
               if(!srcAllMembers.contains(srcMember)) {
            	   errMsgList.add(ResManager.loadResFormat("\u76ee\u6807\u6d4b\u7b97\u7ef4\u5ea6\u6210\u5458\uff1a%1\u4e0d\u5b58\u5728\u3002", "TargetSchemeDimMapperImportPlugin_15", "epm-eb-formplugin", new Object[]{srcMember}));
               }
               
               if(!tarAllMembers.contains(tarMember)) {
            	   errMsgList.add(ResManager.loadResFormat("\u76ee\u6807\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\uff1a%1\u4e0d\u5b58\u5728\u3002","TargetSchemeDimMapperImportPlugin_16",  "epm-eb-formplugin", new Object[] {tarMember}));
               }
               
               // Only Account rows carry the auxiliary columns that checkSubDimExist reads from
               // indexes 4 and 6.
               if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
            	 //校验辅助承接维度
                  checkSubDimExist(tarBussModel, selectDimNumber, srcModelCache, row, tarMember, errMsgList);
               }
               
               //校验成员重复情况
               for (int j = 0; j < dataList.size(); j++) {
                   if(i == j) {
                   	continue;
                   }
                   List<String> strings = dataList.get(j);
                   // Every other row is compared with this one, O(n²) overall. Rows sharing no
                   // cell value at all cannot be duplicates and are skipped cheaply.
                   boolean disjoint = Collections.disjoint(row, strings);
                   if(disjoint) {
                   	continue;
                   }
                   if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
                   	// For Account, the duplicate key is the target member, auxiliary dimension and
                   	// auxiliary member joined with no separator. For example, "A","D1","M1"
                   	// clashes with another row "A","D1","M1". Each clashing row gets its own
                   	// message, once per matching partner.
                   	if (String.join("",row.get(2),row.get(4),row.get(6)).equals(String.join("", strings.get(2),strings.get(4),strings.get(6)))) {
                       	errMsgList.add(ResManager.loadKDString("\u5b58\u5728\u76ee\u6807\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u5185\u7801\u91cd\u590d\u7684\u884c\u3002", "TargetSchemeDimMapperImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                       }
                   }else {
                   	// For other dimensions, two rows clash only when their target member numbers
                   	// at column 2 are equal. Both rows of the pair are then rejected.
                   	if (row.get(2).equals(strings.get(2))) {
                       	errMsgList.add(ResManager.loadKDString("\u5b58\u5728\u76ee\u6807\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u5185\u7801\u91cd\u590d\u7684\u884c\u3002", "TargetSchemeDimMapperImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                       }
                   }
               }
           }
            
            
			// A failing row gets its joined messages appended as a trailing cell. That cell is the
			// one the error workbook shows next to the original columns.
			if (!errMsgList.isEmpty()) {
				hasErr = true;
				row.add(String.join(",", errMsgList));
				errList.add(row);
			} else {
				successList.add(row);
			}
			
		}
		//调用导出
		if(hasErr) {
			// This download runs before importData returns data to the parent.
			this.downloadImportErrorExcel(errList, selectDimNumber, selectDimName);
		}
	
		return successList;
	}
	
	/**
	 * 校验辅助承接维度
	 * @param tarBussModel
	 * @param selectDimNumber
	 * @param srcModelCache
	 * @param row
	 * @param tarMember
	 * @param errMsgList
	 */
	private void checkSubDimExist(Long tarBussModel, String selectDimNumber, IModelCacheHelper srcModelCache,
			List<String> row, String tarMember, List<String> errMsgList) {
		//校验辅助承接维度
		String subDimNumber = row.get(4);
		// Column 6 is the auxiliary member and column 4 the auxiliary dimension. A member given
		// without a dimension is an error, but a dimension without a member is allowed.
		String subMemberNumber = row.get(6);
		if (StringUtils.isNotBlank(subMemberNumber) && StringUtils.isBlank(subDimNumber)) {
			errMsgList.add(ResManager.loadResFormat("\u586b\u5199\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\u7684\u540c\u65f6\uff0c\u8bf7\u586b\u5199\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u3002","TargetSchemeDimMapperImportPlugin_19",  "epm-eb-formplugin", new Object[] {subMemberNumber}));
		}
		
		if (StringUtils.isNotBlank(subDimNumber)) {
			//辅助承接维度是否位于目标承接维度成员所在的数据集
			Member member = srcModelCache.getMember(selectDimNumber, null, tarMember);
			// With no cached target member, the dataset cannot be resolved, so the remaining
			// auxiliary checks are skipped; the caller reports the target member separately.
			if(member == null) {
				return;
			}
			Long tarDatasetId = member.getDatasetId();
			// The auxiliary dimension must be one of the dimensions of the dataset that owns the
			// target member.
			List<String> dimensionsByDataSet = srcModelCache.getDimensionList(tarDatasetId).stream().map(e -> e.getNumber()).collect(Collectors.toList());
					
			if(!dimensionsByDataSet.contains(subDimNumber)) {
				errMsgList.add(ResManager.loadResFormat("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\uff1a%1\u4e0d\u5b58\u5728\u3002","TargetSchemeDimMapperImportPlugin_17",  "epm-eb-formplugin", new Object[] {subDimNumber}));
			}
			
			// Auxiliary member numbers are looked up in the target business model's view for the
			// auxiliary dimension, and the lookup only runs when a member was filled in.
			Long subViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, subDimNumber);
			Set<String> subAllMembers = srcModelCache.getMembers(subViewId, subDimNumber).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
			if(StringUtils.isNotBlank(subMemberNumber) && !subAllMembers.contains(subMemberNumber)) {
				errMsgList.add(ResManager.loadResFormat("\u8f85\u52a9\u627f\u63a5\u7ef4\u5ea6\u6210\u5458\uff1a%1\u4e0d\u5b58\u5728\u3002","TargetSchemeDimMapperImportPlugin_18",  "epm-eb-formplugin", new Object[] {subMemberNumber}));
			}
			
		}
	}
	
	
	/**
	 * 下载校验错误的数据
	 * @param errList
	 * @param selectDimNumber
	 * @param selectDimName
	 */
	private void downloadImportErrorExcel(List<List<String>> errList, String selectDimNumber, String selectDimName) {
		
		// The Account template already carries its own header, so rows are written from position
		// (3, 0), after the header. Other dimensions build their header row first in
		// getBgExcelWriterWithOutAccount.
		String tempPath = "";
		BgExcelWriter excelWriter = null;
		String fileName = ResManager.loadKDString("\u7ef4\u5ea6\u627f\u63a5\u6210\u5458\u5bfc\u5165\u51fa\u9519\u8be6\u60c5.xlsx", "TargetSchemeDimMapperImportPlugin_22", "epm-eb-formplugin", new Object[0]);
		if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
			tempPath = "target/targetDimMappingWithAccount.xlsx";
			excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
			excelWriter.setStarPosition(3, 0);
		}else {
			excelWriter = getBgExcelWriterWithOutAccount(selectDimNumber, selectDimName);
		}

		// Each row is written in its original column order, followed by the appended message cell.
		for (List<String> row : errList) {
			excelWriter.createRow(row);
		}
		// The generated file is pushed to the client as a "download" action, so the browser
		// fetches it without leaving the page.
		String url = excelWriter.getDownloadUrl(fileName);
		((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
		
	}
	
	/**
	 * The start position (2, 0) puts the built header row at the index checkFileFormat reads. The
	 * error rows written afterwards follow it.
	 */
	private BgExcelWriter getBgExcelWriterWithOutAccount(String selectDimNumber, String selectDimName) {
		String tempPath = "target/targetDimMappingWithOutAccount.xlsx";
		BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
		excelWriter.setStarPosition(2, 0);
		
		// 表头行：维度编码、维度名称，各出现两次
		StringBuilder dimNumberSb = new StringBuilder();
		dimNumberSb.append(selectDimName).append(getNumberCn()).append("#").append(selectDimNumber)
				.append(".").append("number")
				.append(OPER);

		StringBuilder dimNameSb = new StringBuilder();
		dimNameSb.append(selectDimName).append(getNameCn()).append("#").append(selectDimNumber)
				.append(".").append("name");
		
		
		// The header cells must stay in step with getHeaderData's non-Account branch, or a
		// corrected error file would fail the format check on re-import.
		excelWriter.createRow(dimNumberSb.toString(), dimNameSb.toString(), dimNumberSb.toString(), dimNameSb.toString());
		
		return excelWriter;
	}
	
	/**
	 * excel转换为前端需要展示的对象
	 * @param dataList
	 * @return
	 */
	private List<TargetSchemeDimMemberMapPojo> toObj(List<List<String>> dataList) {
        // The source and target views are resolved here to build number-to-member maps for names.
        // Collectors.toMap throws if two members in one view share a number.
        Long srcModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long scrBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("scrBussModel"));
        Long tarBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarBussModel"));
        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");

		IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
		
		Long srcViewId = srcModelCache.getViewByBusModelAndDimNumber(scrBussModel, selectDimNumber);
		Long tarViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, selectDimNumber);
		
		Map<String, Member> srcMemberMap = srcModelCache.getMembers(srcViewId, selectDimNumber).stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
		Map<String, Member> tarMemberMap = srcModelCache.getMembers(tarViewId, selectDimNumber).stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
		
	
		List<TargetSchemeDimMemberMapPojo> objList = new ArrayList<>(dataList.size());
		for (List<String> row : dataList) {
            String srcMemberNumber = row.get(0);
            String tarMemberNumber = row.get(2);
    		// When a number is not in the primary view map, its name comes from getMemberByAnyView
    		// for the same business model and dimension.
    		TargetSchemeDimMemberMapPojo mapObj = Builder.of(TargetSchemeDimMemberMapPojo::new)
    				.with(TargetSchemeDimMemberMapPojo::setScrMember,srcMemberNumber)
    				.with(TargetSchemeDimMemberMapPojo::setScrMemberName,srcMemberMap.get(srcMemberNumber)!=null?srcMemberMap.get(srcMemberNumber).getName():srcModelCache.getMemberByAnyView(scrBussModel,selectDimNumber, srcMemberNumber).getName())
                    .with(TargetSchemeDimMemberMapPojo::setTarMember,tarMemberNumber)
					.with(TargetSchemeDimMemberMapPojo::setTarMemberName,tarMemberMap.get(tarMemberNumber)!=null?tarMemberMap.get(tarMemberNumber).getName():srcModelCache.getMemberByAnyView(tarBussModel,selectDimNumber, tarMemberNumber).getName())
                    .build();
            
            
            if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {	
            	// The auxiliary dimension id and number come from the model cache. The member name
            	// is looked up in the target business model's view of that dimension, the same
            	// view validExcel checked against.
            	String subDimNumber = row.get(4);
            	if(StringUtils.isNotBlank(subDimNumber)) {
            		Long subViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, subDimNumber);
            		Dimension subDim = srcModelCache.getDimension(subDimNumber);
            		mapObj.setSubDimensionId(subDim.getId());
            		mapObj.setSubDimension(subDim.getNumber());
            		String subMemberNumber = row.get(6);
            		Map<String, Member> subMemberMap = srcModelCache.getMembers(subViewId, subDimNumber).stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
            		if(StringUtils.isNotBlank(subMemberNumber)) {
            			mapObj.setSubMember(subMemberNumber);
            			mapObj.setSubMemberName(subMemberMap.get(subMemberNumber).getName());
            		}
            	}
            	
            }
            
			objList.add(mapObj);
		}
		return objList;
	}
	
	/**
	 * 下载模板
	 */

	private void downloadTemplate() {
		// Both branches name the file from a localized pattern filled with today's date as
		// yyyyMMdd, plus ".xlsx".
		String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");
		String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
		
		if(SysDimensionEnum.Account.getNumber().equals(selectDimNumber)) {
			 	 String fileName = ResManager.loadResFormat("\u7ef4\u5ea6\u627f\u63a5\u6210\u5458\u6620\u5c04_%1", "TargetSchemeDimMapperImportPlugin_0", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
		     
		        InputStream inputStream = null;
		        try {
		        	// For Account, the complete template comes from TargetSchemeDimMapperPlugin,
		        	// and any failure building it is reported as a missing-template error.
		        	BgExcelWriter excelWriter = TargetSchemeDimMapperPlugin.createWorkBookWriter(true);
		        	
		        	String url = excelWriter.getDownloadUrl(fileName+".xlsx");
		        	((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
		        } catch (Exception e) {

					throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "TargetSchemeDimMapperImportPlugin_25", "epm-eb-formplugin", new Object[0]));

		        } finally {
		            if (inputStream != null) {
		                try {
		                    inputStream.close();
		                } catch (IOException e) {
		                    log.error(e.getMessage());
		                }
		            }
		        }
		}else {
			// For other dimensions, the writer gets a header row at index 2 built exactly like
			// getHeaderData's non-Account headers. A downloaded template therefore passes
			// checkFileFormat.
			BgExcelWriter excelWriter = TargetSchemeDimMapperPlugin.createWorkBookWriter(false);
			excelWriter.setStarPosition(2, 0);
			
			// 表头行：维度编码、维度名称，各出现两次
			StringBuilder dimNumberSb = new StringBuilder();
			dimNumberSb.append(selectDimName).append(getNumberCn()).append("#").append(selectDimNumber)
					.append(".").append("number")
					.append(OPER);

			StringBuilder dimNameSb = new StringBuilder();
			dimNameSb.append(selectDimName).append(getNameCn()).append("#").append(selectDimNumber)
					.append(".").append("name");
			
			excelWriter.createRow(dimNumberSb.toString(), dimNameSb.toString(), dimNumberSb.toString(), dimNameSb.toString());
			
			String fileName = ResManager.loadResFormat("\u7ef4\u5ea6\u627f\u63a5\u6210\u5458\u6620\u5c04_%1", "TargetSchemeDimMapperImportPlugin_0", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
           
			String url = excelWriter.getDownloadUrl(fileName+".xlsx");
			((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
		}
       
	}
	
	@Override
	public void upload(UploadEvent evt) {
		// Appends every URL from the event to the JSON list cached under "file_url", starting a
		// new list when nothing is cached yet. Earlier uploads are kept.
		UploadListener.super.upload(evt);

		String fileUrl = ((String) this.getPageCache().get("file_url"));
		List<String> urls = null;
		if (fileUrl == null) {
			urls = new ArrayList<>(10);
		} else {
			urls = SerializationUtils.fromJsonString(fileUrl, List.class);
		}
		for (Object url : evt.getUrls()) {
			// Each event entry is a map whose "url" value is the stored file address that
			// importData later opens.
			urls.add((String) ((Map<String, Object>) url).get("url"));
		}
		this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Removes the removed attachments' URLs from the cached list and does nothing when no list
		// has been cached yet. A URL absent from the list leaves the list unchanged.
		String fileUrl = ((String) this.getPageCache().get("file_url"));
		if (fileUrl == null) {
			return;
		}
		List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
		Object[] objects = evt.getUrls();
		for (Object object : objects) {
			String url = (String) ((Map<String, Object>) object).get("url");
			urls.remove(url);
		}
		this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));


	}
	

}
