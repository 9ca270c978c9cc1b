/*
 * Imports reject-adjustment user settings from an uploaded Excel workbook and saves each valid row
 * as an eb_billrejectconfig record for the model passed in by the opening form. Uploads add file
 * URLs to the page cache, and removals take them out. The OK button reads the single cached file
 * from the temp file cache, checks the header row against localized titles, validates each data
 * row and saves the good rows in one batch. Rows with problems collect messages in a map keyed by
 * row index, and those messages are written into a red column of the same workbook, which is then
 * offered for download. A second button serves a localized copy of the bundled template.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rejectbill.entity.RejectMember;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Acts as both the form plugin and the attachment panel's upload listener, so the cached URL list
 * and the import run share one page cache.
 */
public class RejectUserImportPlugin extends AbstractFormPlugin implements UploadListener {
	private final static Log LOG = LogFactory.getLog(RejectUserImportPlugin.class);
	private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
	/**
	 * Set true by handleInputStream when any row produced an error message; click reads it to
	 * choose between closing the form and offering the error file.
	 */
	private boolean errorFlag = false;
	/**
	 * Set true once doReSolveRowInfo has saved at least one record; together with errorFlag it
	 * decides between full success, partial success and failure.
	 */
	private boolean insertFlag = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes button clicks to click and registers this plugin for upload and removal events on
		// the attachment panel.
		this.addClickListeners("btnok","btndownload","btndwntemp");
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// The opening form passes the model id as a custom parameter; it is kept as a string in
		// the page cache because getModelId reads it back in later events.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if(customParams != null){
			Object model = customParams.get("model");
			if(model != null) {
				this.getPageCache().put("model", String.valueOf(model));
			}

		}
		// Hides the newandcover control every time the form opens.
		this.getView().setVisible(false, new String[]{"newandcover"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// The cast assumes every registered click source is a Button.
		String key = ((Button)evt.getSource()).getKey();
		/* 添加确定按钮事件 **/
		if("btnok".equals(key)) {
			TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
			try {
				// file_url holds the JSON list of URLs kept current by upload and afterRemove;
				// null means nothing was ever uploaded.
				String file_url = this.getPageCache().get("file_url");
				if(file_url == null){
					throw new KDBizException(ResManager.loadKDString("请导入数据。", "RejectUserImportPlugin_4", "epm-eb-formplugin", new Object[0]));
				}
				List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
				// Insertion-ordered, so rows are written back in the order their errors were
				// found.
				Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16, 0.75f, false);
				if(urls.isEmpty()){
					throw new KDBizException(ResManager.loadKDString("请导入数据。", "RejectUserImportPlugin_4", "epm-eb-formplugin", new Object[0]));
				}
				// Only one workbook may be imported per run, so a second cached URL stops the
				// import before any file is read.
				if(urls.size() > 1){
					throw new KDBizException(ResManager.loadKDString("不允许导入科目根节点", "RejectUserImportPlugin_32", "epm-eb-formplugin", new Object[0]));
				}
				for(String url : urls){

					//解析参数

					String[] reqParams = new URL(url).getQuery().split("&");
					Map<String,String> map = new HashMap<>(reqParams.length);
					for (String param : reqParams) {
						final String[] p = param.split("=");
						map.put(p[0],p[1]);
					}

					TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
					InputStream inputStream = content.getInputStream();
					fileImportUtils.resetCellMaxTextLength();
					// WorkbookFactory picks the format from the stream content, so both xls and
					// xlsx uploads can be read.
					Workbook sheets = WorkbookFactory.create(inputStream );
					handleInputStream(sheets, errorMap);
					// Without errors the parent gets a message and the form closes; insertFlag
					// separates a real import from a sheet that had no data rows.
					if (!errorFlag) {
						if (insertFlag) {
							getView().returnDataToParent(ResManager.loadKDString("导入成功。", "RejectUserImportPlugin_5", "epm-eb-formplugin", new Object[0]));
						} else {
							getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据。", "RejectUserImportPlugin_6", "epm-eb-formplugin", new Object[0]));
						}
						getView().close();
					} else {
						// With errors the form stays open, and insertFlag is also put in the page
						// cache so beforeClosed can still tell the parent that some rows were
						// saved.
						if (insertFlag) {
							getView().showTipNotification(ResManager.loadKDString("部分插入成功。已下载对应错误文件。", "RejectUserImportPlugin_7", "epm-eb-formplugin", new Object[0]));
							getPageCache().put("insertFlag","true");
						} else {
							getView().showTipNotification(ResManager.loadKDString("导入失败。请下载对应错误文件。", "RejectUserImportPlugin_8", "epm-eb-formplugin", new Object[0]));
							getPageCache().put("insertFlag","false");
						}
						// The error file is the uploaded workbook itself with messages added, so
						// users can fix rows in place and upload it again.
						final Workbook errorSheets = fillErrorMsg(sheets, errorMap);
						String fileName = ResManager.loadKDString("驳回调整配置导入错误信息.xlsx", "RejectUserImportPlugin_2", "epm-eb-formplugin", new Object[0]);
						//下载
						fileImportUtils.downloadErrorFile(xssToInputSteam(errorSheets), getView(), fileName);
					}
				}

			} catch (Exception e) {
				// Any failure, including the template and empty-upload checks above, is logged and
				// rethrown as a business exception that carries only the original message.
				LOG.error(e.getMessage());
				LOG.error(e);
				throw new KDBizException(e.getMessage());
			}
		}

		//下载
		else if ("btndownload".equals(key)) {
			// Bundled template loaded from the classpath; if the resource is missing, nothing is
			// downloaded and no error is shown.
			String path = "rejectuser/rejectuser_template.xlsx";
			InputStream inputStream = null;
			InputStream xssToInputSteam =null;
			String fileName = ResManager.loadKDString("驳回调整配置导入模板.xlsx", "RejectUserImportPlugin_1", "epm-eb-formplugin", new Object[0]);
			try {
				inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
				if (inputStream != null) {
					XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
					// Header texts are rewritten in the current language so that validTemplate,
					// which compares against the same resource strings, accepts the file when it
					// comes back.
					transSheetName(sheets);
					xssToInputSteam = xssToInputSteam(sheets);
					// The localized copy is stored in the temp file cache and the returned URL is
					// sent to the client as a download action; an empty URL sends nothing.
					String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, xssToInputSteam, 10000);
					if (StringUtils.isNotEmpty(url)) {
						((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
					}
				}
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.systemError, new Object[0]);
			} finally {
				// Both streams are closed here whatever the outcome, and close failures are
				// ignored so they cannot hide the main result.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if(xssToInputSteam != null){
					try {
						xssToInputSteam.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	private Workbook fillErrorMsg(Workbook sheets, Map<Integer, Set<String>> errorMap) {

		return doFillErrorMsgInBook(sheets, errorMap);
	}

	/**
	 * Writes a red error column into the first sheet of the given workbook and returns that same
	 * workbook.
	 */
	private Workbook doFillErrorMsgInBook(Workbook sheets, Map<Integer, Set<String>> errorMap) {
		//总表每次都是一个
		Sheet sheetAt = sheets.getSheetAt(0);
		//错误信息列号
		int index = 6;
		//标题行写入错误详情的列头
		Row errorRow = sheetAt.getRow(1);
		// Column 6 is the first column after the six template columns 0 to 5, so messages never
		// overwrite input; title row 1 gets the column header.
		Cell errorCell = errorRow.createCell(index);
		errorCell.setCellValue(ResManager.loadKDString("错误详情", "RejectUserImportPlugin_3", "epm-eb-formplugin", new Object[0]));
		POIUtils.setCellStyleOfRed(errorCell);
		for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
			// Each key is a row index recorded by putErrorMsg and each value holds that row's
			// messages joined with semicolons; for example {5: {A, B}} writes A;B, in set order,
			// into row 5, column 6.
			Row row = sheetAt.getRow(entry.getKey());
			Cell cell = row.createCell(index);
			cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
			POIUtils.setCellStyleOfRed(cell);
		}
		return sheets;
	}


	/**
	 * Runs the import on the first sheet in this order: header check (which throws on mismatch),
	 * required-field filter, then per-row parsing and saving; any collected message marks the
	 * whole run as failed.
	 */
	private void handleInputStream(Workbook sheets, Map<Integer, Set<String>> errorMap) {
		Sheet sheetAt = sheets.getSheetAt(0);
		validTemplate(sheetAt);
		List<Row> rows = resolveSheet(sheetAt, errorMap);
		// Rows that failed the required-field check are already in errorMap and are left out here.
		if(CollectionUtils.isNotEmpty(rows)){
			doReSolveRowInfo(rows, errorMap);
		}
		if (!errorMap.isEmpty()) {
			this.errorFlag = true;
		}
	}

	/**
	 * Checks each candidate row against users, dimension members and ranges, builds one
	 * eb_billrejectconfig object per fully valid row, and saves them all in a single call at the
	 * end.
	 */
	private void doReSolveRowInfo(List<Row> rows, Map<Integer, Set<String>> errorMap) {

		// Loaded once per run, so each row's user check is a map lookup rather than a query.
		Map<String, Long> allUser = getAllUser();
		Set<String> set = allUser.keySet();
		// Member lookups use the cache of the model stored by afterCreateNewData; 0 is used when
		// no model was passed.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

		// Maps localized range labels to numeric range codes; built per call because the labels
		// depend on the current language.
		Map<String, Integer> rangeMap = getRangeMap();
		List<DynamicObject> dynamicObjects = new ArrayList<>(10);
		for (Row row : rows) {

			//处理驳回调整人
			Cell userCell = fileImportUtils.getCell(row, 4);
			// Column 4 holds the user number; an unknown user skips the row before any member
			// parsing, so such rows report only this message.
			String userNumber = fileImportUtils.getCellStringValue(userCell);

			if (!set.contains(userNumber)) {
				String errorMsg = ResManager.loadResFormat("用户%1不存在。", "RejectUserImportPlugin_23", "epm-eb-formplugin", new Object[]{userNumber});
				putErrorMsg(errorMap, row, errorMsg);
				continue;
			}

			//处理组织维度
			Map<Member, Integer> entityMap = new HashMap<>(16);
			// Column 0 holds comma-separated entries of the form number[range].
			Cell entityCell = fileImportUtils.getCell(row, 0);
			String entityNumber = fileImportUtils.getCellStringValue(entityCell);
			String[] entitySplit = entityNumber.split(",");
			// Shared by the entity and account loops: an error in either marks the row as not to
			// be saved, but both cells are still parsed so every problem in the row is reported.
			boolean needSave = true;
			for (String numberAndRange : entitySplit) {
				///组织
				boolean valid = true;
				String number = "";
				String range = "";
				// Exactly one bracket pair is accepted, because the first and last positions must
				// match. For E01[仅自己], start is 3 and end is 7, giving number E01 and range 仅自己;
				// for A[x]B[y] the first and last [ differ, so the separator message is reported.
				int start = numberAndRange.indexOf("[");
				int end = numberAndRange.indexOf("]");
				int lastStart = numberAndRange.lastIndexOf("[");
				int lastEnd = numberAndRange.lastIndexOf("]");
				if(lastStart == start && lastEnd == end){
					// With no [ at all, start and end are both -1, so both this check and the end
					// check below fail; the identical message is stored once because messages are
					// kept in a set.
					if (start != -1) {
						number = numberAndRange.substring(0, start).trim();
					} else {
						valid = false;
						String errorMsg = new StringBuilder(ResManager.loadKDString("范围设置有误，请正确使用", "RejectUserImportPlugin_24", "epm-eb-formplugin", new Object[0])).append("”[]“").toString();
						putErrorMsg(errorMap, row, errorMsg);
						needSave = false;
					}

					// A ] before the [ also fails here; for E01]x[, end is 3 and start is 5.
					if (end > start) {
						range = numberAndRange.substring(start + 1, end).trim();
					} else {
						valid = false;
						needSave = false;
						String errorMsg = new StringBuilder(ResManager.loadKDString("范围设置有误，请正确使用", "RejectUserImportPlugin_24", "epm-eb-formplugin", new Object[0])).append("”[]“").toString();
						putErrorMsg(errorMap, row, errorMsg);
					}

					if (valid) {
						// The dimension's own root number is rejected outright, so no member
						// lookup happens for it.
						if (SysDimensionEnum.Entity.getNumber().equals(number)) {
							String errorMsg = ResManager.loadKDString("不允许导入组织根节点", "RejectUserImportPlugin_30", "epm-eb-formplugin", new Object[0]);
							putErrorMsg(errorMap, row, errorMsg);
							needSave = false;
						} else {
							//不为根节点
							Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), null, number);
							// An unknown member still goes through the range check below, so one
							// entry can report both a missing member and a bad range.
							if (member == null) {
								valid = false;
								String errorMsg = ResManager.loadResFormat("组织的维度成员“%1”不存在。", "RejectUserImportPlugin_27", "epm-eb-formplugin", new Object[]{number});
								putErrorMsg(errorMap, row, errorMsg);
								needSave = false;
							}
							//处理一下范围
							Integer rangeByName = rangeMap.get(range);
							// Range text must equal a label from getRangeMap after trimming;
							// anything else, including the empty range of E01[], is an error.
							if (rangeByName == null) {
								String errorMsg = ResManager.loadResFormat("请检查组织维度成员“%1”的范围设置。", "RejectUserImportPlugin_26", "epm-eb-formplugin", new Object[]{number});
								putErrorMsg(errorMap, row, errorMsg);
								needSave = false;
								valid = false;
							}
							if (valid) {
								// Only entries that passed every check are kept; each member and
								// its range code become one RejectMember below.
								entityMap.put(member, rangeByName);
							}
						}
					}
				}else{
					String errorMsg = ResManager.loadResFormat("请使用英文逗号分隔数据%1。", "RejectUserImportPlugin_25", "epm-eb-formplugin", new Object[]{numberAndRange});
					putErrorMsg(errorMap, row, errorMsg);
					needSave = false;
				}
			}

			// Entity JSON and text are built even for a row that will be skipped; they are used
			// only if needSave is still true after the account loop.
			List<RejectMember> entityMembers = getRejectMembers(entityMap, SysDimensionEnum.Entity.getNumber());
			// Passing an empty base JSON makes this a fresh list holding only entity members.
			String entityMemberJson = getMemberJson(entityMembers, SysDimensionEnum.Entity.getNumber(), "");
			String entityText = getMemberText(entityMembers);

			//处理科目维度
			Map<Member, Integer> accountMap = new HashMap<>(16);
			// Column 2 holds account entries in the same number[range] form and goes through the
			// same checks against the Account dimension.
			Cell accountCell = fileImportUtils.getCell(row, 2);
			String accountNumber = fileImportUtils.getCellStringValue(accountCell);
			String[] accountSplit = accountNumber.split(",");
			for (String numberAndRange : accountSplit) {
				///科目
				boolean valid = true;
				String number = "";
				String range = "";
				int start = numberAndRange.indexOf("[");
				int end = numberAndRange.indexOf("]");
				int lastStart = numberAndRange.lastIndexOf("[");
				int lastEnd = numberAndRange.lastIndexOf("]");
				if(lastStart == start && lastEnd == end){
					if (start != -1) {
						number = numberAndRange.substring(0, start).trim();
					} else {
						valid = false;
						String errorMsg = new StringBuilder(ResManager.loadKDString("范围设置有误，请正确使用", "RejectUserImportPlugin_24", "epm-eb-formplugin", new Object[0])).append("”[]“").toString();
						putErrorMsg(errorMap, row, errorMsg);
						needSave = false;
					}

					if (end > start) {
						range = numberAndRange.substring(start + 1, end).trim();
					} else {
						valid = false;
						String errorMsg = new StringBuilder(ResManager.loadKDString("范围设置有误，请正确使用", "RejectUserImportPlugin_24", "epm-eb-formplugin", new Object[0])).append("”[]“").toString();
						putErrorMsg(errorMap, row, errorMsg);
						needSave = false;
					}

					if (valid) {
						// Same root rejection as for entities, using the Account dimension number.
						if (SysDimensionEnum.Account.getNumber().equals(number)) {
							String errorMsg = ResManager.loadKDString("不允许导入科目根节点", "RejectUserImportPlugin_31", "epm-eb-formplugin", new Object[0]);
							putErrorMsg(errorMap, row, errorMsg);
							needSave = false;
						} else {
							//不为根节点
							Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, number);
							if (member == null) {
								valid = false;
								String errorMsg = ResManager.loadResFormat("科目的维度成员%1不存在。", "RejectUserImportPlugin_29", "epm-eb-formplugin", new Object[]{number});
								putErrorMsg(errorMap, row, errorMsg);
								needSave = false;
							}
							//处理一下范围
							Integer rangeByName = rangeMap.get(range);
							if (rangeByName == null) {
								String errorMsg = ResManager.loadResFormat("请检查科目维度成员“%1”的范围设置。", "RejectUserImportPlugin_28", "epm-eb-formplugin", new Object[]{number});
								putErrorMsg(errorMap, row, errorMsg);
								valid = false;
								needSave = false;
							}
							if (valid) {
								accountMap.put(member, rangeByName);
							}
						}
					}
				}else{
					String errorMsg = ResManager.loadResFormat("请使用英文逗号分隔数据%1。", "RejectUserImportPlugin_25", "epm-eb-formplugin", new Object[]{numberAndRange});
					putErrorMsg(errorMap, row, errorMsg);
					needSave = false;
				}
			}
			// A row with any error in either cell is skipped entirely, and the valid entries of
			// that row are dropped with it.
			if(!needSave){
				continue;
			}
			List<RejectMember> accountMembers = getRejectMembers(accountMap, SysDimensionEnum.Account.getNumber());
			// Merges the account members into the entity JSON, so memberjson holds both dimensions
			// in one array, entity entries first.
			String memberJson = getMemberJson(accountMembers, SysDimensionEnum.Account.getNumber(), entityMemberJson);
			String accountText = getMemberText(accountMembers);

			// Each valid row always becomes a new record with a newly generated global id.
			DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_billrejectconfig"));
			// Stores the user's id looked up from the number map, not the number itself.
			dynamicObject.set("rejectuser", allUser.get(userNumber));
			dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
			dynamicObject.set("model", getModelId());
			dynamicObject.set("entitiytext", entityText);
			dynamicObject.set("accounttext", accountText);
			dynamicObject.set("memberjson", memberJson);
			dynamicObject.set("createrid", UserUtils.getUserId());
			dynamicObject.set("createdate", TimeServiceHelper.now());
			dynamicObjects.add(dynamicObject);
		}
		// Saves only when at least one row is valid; insertFlag then lets click report full or
		// partial success.
		if (dynamicObjects.size() > 0) {
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
			insertFlag = true;
		}
	}

	/**
	 * Builds display text such as Name1[label],Name2[label], taking each label from RangeEnum by
	 * the stored range code; an empty list gives an empty string.
	 */
	private String getMemberText(List<RejectMember> rejectMembers) {
		List<String> txtList = new ArrayList<>(10);
		for(RejectMember rm : rejectMembers){
			String memberText = rm.getMemberName() + "[" + RangeEnum.getRangeByVal(rm.getMemberRange()).getName() + "]";
			txtList.add(memberText);
		}
		return StringUtils.join(txtList, ",");
	}

	/**
	 * Parses the base member JSON, drops entries of the given dimension, then appends the new
	 * members; for example base [E1] with dimension Account and new [A1] gives [E1, A1], and a
	 * later call on that result with [A2] gives [E1, A2].
	 */
	private String getMemberJson(List<RejectMember> rejectMembers, String dimNumber, String memberJson) {
		List<RejectMember> members;
		if(StringUtils.isEmpty(memberJson)){
			members = new ArrayList<>(10);
		}else{
			members = JSON.parseArray(memberJson,RejectMember.class);
		}
		// Removing same-dimension entries first keeps a dimension from being listed twice when the
		// base JSON already contains it.
		members = members.stream().filter(e -> !dimNumber.equals(e.getDimNumber())).collect(Collectors.toList());
		members.addAll(rejectMembers);
		return JSON.toJSONString(members);
	}

	/**
	 * Turns each member and range code into a RejectMember carrying the dimension number, member
	 * number, member name and range; the order follows the map's iteration order.
	 */
	private List<RejectMember> getRejectMembers(Map<Member, Integer> memberMap, String dimNumber) {
		List<RejectMember> members = new ArrayList<>(memberMap.size());
		for(Map.Entry<Member, Integer> entry : memberMap.entrySet()){
			RejectMember rm = new RejectMember(dimNumber,entry.getKey().getNumber(),entry.getKey().getName(),entry.getValue());
			members.add(rm);
		}
		return members;
	}


	/**
	 * Collects data rows that have all required cells, walking from the last counted row down to
	 * row 2; rows 0 and 1 are the tip and title rows and are never read as data.
	 */
	private List<Row> resolveSheet(Sheet sheet, Map<Integer, Set<String>> errorMap) {
		List<Row> rows = new ArrayList<>(16);
		// The value returned by getRealCount is used as the highest row index to scan; absent rows
		// in between are skipped.
		int realCount = fileImportUtils.getRealCount(sheet, 1, 5);
		// With a count of 4, rows 4, 3 and 2 are checked in that order.
		for (int i = realCount; i > 1; i--) {
			Row row = sheet.getRow(i);
			if(row != null){
				if(validMustInput(row, errorMap)){
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Checks the entity, account and user cells in columns 0, 2 and 4 and records one message per
	 * empty cell, so a row with all three empty gets three messages; the name columns are not
	 * checked.
	 */
	private boolean validMustInput(Row row, Map<Integer, Set<String>> errorMap) {
		boolean needResolve = true;

		Cell entityNumberCell = fileImportUtils.getCell(row, 0);
		Cell accountNumberCell = fileImportUtils.getCell(row,2);
		Cell rejectUserNumberCell = fileImportUtils.getCell(row,4);
		String entityNumber = fileImportUtils.getCellStringValue(entityNumberCell);
		String accountNumber = fileImportUtils.getCellStringValue(accountNumberCell);
		String rejectUserNumber = fileImportUtils.getCellStringValue(rejectUserNumberCell);

		if (StringUtils.isEmpty(entityNumber)) {
			needResolve = false;
			String errorMsg = ResManager.loadKDString("组织编码为空", "RejectUserImportPlugin_11", "epm-eb-formplugin", new Object[0]);
			putErrorMsg(errorMap, row, errorMsg);
		}

		if (StringUtils.isEmpty(accountNumber)) {
			needResolve = false;
			String errorMsg = ResManager.loadKDString("科目编码为空", "RejectUserImportPlugin_12", "epm-eb-formplugin", new Object[0]);
			putErrorMsg(errorMap, row, errorMsg);
		}

		if(StringUtils.isEmpty(rejectUserNumber)){
			needResolve = false;
			String errorMsg = ResManager.loadKDString("请输入驳回调整人编码。", "RejectUserImportPlugin_13", "epm-eb-formplugin", new Object[0]);
			putErrorMsg(errorMap, row, errorMsg);
		}

		return needResolve;
	}

	/**
	 * Rewrites the tip text in row 0 and the six title cells in row 1 of the bundled template in
	 * the current language, and attaches input hints to the two code columns; the template must
	 * already contain these cells.
	 */
	private void transSheetName(XSSFWorkbook sheets) {
		XSSFSheet sheetAt = sheets.getSheetAt(0);
		XSSFRow row = sheetAt.getRow(0);
		XSSFCell cell = row.getCell(0);
		cell.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\n2、红色的字段为必录字段", "RejectUserImportPlugin_14", "epm-eb-formplugin", new Object[0]));

		XSSFRow titleRow = sheetAt.getRow(1);
		XSSFCell entityNumberCell = titleRow.getCell(0);
		XSSFCell entityNameCell = titleRow.getCell(1);
		XSSFCell accountNumberCell = titleRow.getCell(2);
		XSSFCell accountNameCell = titleRow.getCell(3);
		XSSFCell rejectUserNumberCell = titleRow.getCell(4);
		XSSFCell rejectUserNameCell = titleRow.getCell(5);


		entityNameCell.setCellValue(ResManager.loadKDString("组织名称", "RejectUserImportPlugin_15", "epm-eb-formplugin", new Object[0]));
		accountNameCell.setCellValue(ResManager.loadKDString("科目名称", "RejectUserImportPlugin_16", "epm-eb-formplugin", new Object[0]));
		rejectUserNameCell.setCellValue(ResManager.loadKDString("驳回调整人名称", "RejectUserImportPlugin_17", "epm-eb-formplugin", new Object[0]));


		// These titles use the same resource keys as getLocalName, which keeps the downloaded
		// template and validTemplate in step.
		entityNumberCell.setCellValue(ResManager.loadKDString("组织编码", "RejectUserImportPlugin_22", "epm-eb-formplugin", new Object[0]));
		fileImportUtils.setCellTips(entityNumberCell, ResManager.loadKDString("组织维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开","RejectUserImportPlugin_18", "epm-eb-formplugin", new Object[0]));
		accountNumberCell.setCellValue(ResManager.loadKDString("科目编码", "RejectUserImportPlugin_19", "epm-eb-formplugin", new Object[0]));
		rejectUserNumberCell.setCellValue(ResManager.loadKDString("驳回调整人编码", "RejectUserImportPlugin_20", "epm-eb-formplugin", new Object[0]));
		fileImportUtils.setCellTips(accountNumberCell, ResManager.loadKDString("科目维度成员编码后紧跟范围，范围用[]包裹，可选范围有仅自己、直接下级_不含自己、直接下级_含自己、所有下级_不含自己、所有下级_含自己、所有平级_不含自己、所有平级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开","RejectUserImportPlugin_21", "epm-eb-formplugin", new Object[0]));
	}


	/**
	 * 将错误信息添加到错误集合中
	 */
	private void putErrorMsg(Map<Integer, Set<String>> errorMap, Row row, String errorMsg) {
		// Messages are grouped per row index in a set, so the same text added twice for one row
		// appears once, and the order within a row is not fixed.
		Set<String> strings = errorMap.get(row.getRowNum());
		if (CollectionUtils.isEmpty(strings)) {
			strings = new HashSet<>(10);
		}
		strings.add(errorMsg);
		errorMap.put(row.getRowNum(), strings);
	}


	/**
	 * Writes the whole workbook into memory and returns a stream over those bytes; used for both
	 * the template download and the error file.
	 */
	private InputStream xssToInputSteam(Workbook sheets) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		sheets.write(bos);
		byte[] bytes = bos.toByteArray();
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		return is;
	}


	/**
	 * Row 1 of the uploaded sheet must hold exactly the six localized titles in columns 0 to 5;
	 * any difference aborts the whole import before any row is read.
	 */
	private void validTemplate(Sheet sheetAt) {
		Row row = fileImportUtils.getRow(sheetAt, 1);
		Cell entityNumberCell = fileImportUtils.getCell(row, 0);
		Cell entityNameCell  = fileImportUtils.getCell(row, 1);
		Cell accountNumberCell  = fileImportUtils.getCell(row, 2);
		Cell accountNameCell  = fileImportUtils.getCell(row, 3);
		Cell rejectUserNumberCell  = fileImportUtils.getCell(row, 4);
		Cell rejectUserNameCell  = fileImportUtils.getCell(row, 5);


		String entityNumber = fileImportUtils.getCellStringValue(entityNumberCell);
		String entityName = fileImportUtils.getCellStringValue(entityNameCell);
		String accountNumber = fileImportUtils.getCellStringValue(accountNumberCell);
		String accountName = fileImportUtils.getCellStringValue(accountNameCell);
		String rejectUserNumber = fileImportUtils.getCellStringValue(rejectUserNumberCell);
		String rejectUserName = fileImportUtils.getCellStringValue(rejectUserNameCell);

		if(StringUtils.equals(getLocalName("entityNumber"), entityNumber)
				&& StringUtils.equals(getLocalName("entityName"), entityName)
				&& StringUtils.equals(getLocalName("accountNumber"), accountNumber)
				&& StringUtils.equals(getLocalName("accountName"), accountName)
				&& StringUtils.equals(getLocalName("rejectUserNumber"), rejectUserNumber)
				&& StringUtils.equals(getLocalName("rejectUserName"), rejectUserName)
		){
			return;
		}
		throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RejectUserImportPlugin_9", "epm-eb-formplugin", new Object[0]));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Only partial success needs a message here: full success already returned data before
		// closing, and a complete failure stored false.
		String insertFlag = this.getPageCache().get("insertFlag");
		if ("true".equals(insertFlag)) {
			getView().returnDataToParent(ResManager.loadKDString("部分导入成功", "RejectUserImportPlugin_10", "epm-eb-formplugin", new Object[0]));
		}
	}


	/**
	 * The codes are later passed to RangeEnum.getRangeByVal in getMemberText, so each one must be
	 * a value RangeEnum knows; for example 仅自己 maps to 10 and 所有下级_含自己 to 50.
	 */
	private Map<String, Integer> getRangeMap(){
		Map<String, Integer> rangeMap = new HashMap<>();
		String only = ResManager.loadKDString("仅自己","RejectUserImportPlugin_34", "epm-eb-formplugin", new Object[0]);
		String directsub_exclude = ResManager.loadKDString("直接下级_不含自己","RejectUserImportPlugin_35", "epm-eb-formplugin", new Object[0]);
		String directsub = ResManager.loadKDString("直接下级_含自己","RejectUserImportPlugin_36", "epm-eb-formplugin", new Object[0]);
		String all_exclude = ResManager.loadKDString("所有下级_不含自己","RejectUserImportPlugin_37", "epm-eb-formplugin", new Object[0]);
		String all = ResManager.loadKDString("所有下级_含自己","RejectUserImportPlugin_38", "epm-eb-formplugin", new Object[0]);
		String peers_exclude = ResManager.loadKDString("所有平级_不含自己","RejectUserImportPlugin_39", "epm-eb-formplugin", new Object[0]);
		String peers = ResManager.loadKDString("所有平级_含自己","RejectUserImportPlugin_33", "epm-eb-formplugin", new Object[0]);
		String all_detail = ResManager.loadKDString("所有下级_仅明细成员","RejectUserImportPlugin_40", "epm-eb-formplugin", new Object[0]);
		String all_notdetail = ResManager.loadKDString("所有下级_仅非明细成员","RejectUserImportPlugin_41", "epm-eb-formplugin", new Object[0]);

		rangeMap.put(only, 10);
		rangeMap.put(directsub_exclude, 20);
		rangeMap.put(directsub, 30);
		rangeMap.put(all_exclude, 40);
		rangeMap.put(all, 50);
		rangeMap.put(peers_exclude, 60);
		rangeMap.put(peers, 70);
		rangeMap.put(all_detail, 90);
		rangeMap.put(all_notdetail, 110);
		return rangeMap;

	}


	/**
	 * Reads the number and id of every user with no filter; if two users share a number, the later
	 * row wins. The DataSet is closed in finally even if reading fails.
	 */
	private Map<String, Long> getAllUser(){
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[]{}, null);
		Map<String, Long> userMap = new HashMap<>(16);
		try {
			while (dataSet.hasNext()){
				kd.bos.algo.Row next = dataSet.next();
				String number = next.getString("number");
				Long id = next.getLong("id");
				userMap.put(number,id);
			}
		} finally {
			dataSet.close();
		}
		return userMap;
	}


	/**
	 * Returns the localized title for a template column key, using the same resource keys that
	 * transSheetName writes into the template.
	 */
	private String getLocalName(String type){
		String localName = "";
		switch (type){
			case "entityNumber":
				localName = ResManager.loadKDString("组织编码", "RejectUserImportPlugin_22", "epm-eb-formplugin", new Object[0]);
				break;
			case "entityName":
				localName = ResManager.loadKDString("组织名称", "RejectUserImportPlugin_15", "epm-eb-formplugin", new Object[0]);
				break;
			case "accountNumber":
				localName = ResManager.loadKDString("科目编码", "RejectUserImportPlugin_19", "epm-eb-formplugin", new Object[0]);
				break;
			case "accountName":
				localName = ResManager.loadKDString("科目名称", "RejectUserImportPlugin_16", "epm-eb-formplugin", new Object[0]);
				break;
			case "rejectUserNumber":
				localName = ResManager.loadKDString("驳回调整人编码", "RejectUserImportPlugin_20", "epm-eb-formplugin", new Object[0]);
				break;
			case "rejectUserName":
				localName = ResManager.loadKDString("驳回调整人名称", "RejectUserImportPlugin_17", "epm-eb-formplugin", new Object[0]);
				break;
			default:
		}
		return localName;
	}

	/**
	 * Returns the model id stored by afterCreateNewData, or 0 when none was passed.
	 */
	private Long getModelId() {
		String model = this.getPageCache().get("model");
		if (StringUtils.isNotEmpty(model)) {
			return IDUtils.toLong(model);
		}
		return 0L;
	}

	/**
	 * Appends every URL from the upload event to the cached list, creating the list on the first
	 * upload; each event entry is a map whose url value is taken.
	 */
	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		String file_url = this.getPageCache().get("file_url");
		List<String> urls;
		if(file_url == null){
			urls = new ArrayList<>(10);
		}else{
			urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
		}
		for(Object url : evt.getUrls()){
			urls.add(((Map<String,String>)url).get("url"));
		}
		// An event with no URLs and no earlier list leaves the cache untouched, so click still
		// sees null.
		if(urls.size() > 0){
			this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Removes the event's URLs from the cached list and writes it back, possibly as an empty
		// list, which click treats as no upload.
		String file_url = this.getPageCache().get("file_url");
		if(file_url != null) {
			List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
			Object[] objects = evt.getUrls();
			for(Object object : objects) {
				String url = ((Map<String,String>)object).get("url");
				urls.remove(url);
			}
			this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
		}

	}
}
