/*
 * Exports and imports the spreadsheet of dimension ranges for linked business plans on an apply
 * template. All context comes from Base64-serialized custom parameters of the form's show
 * parameter: dimension configs, view ids, business model id, the main-table budget info map and
 * related plan tables. downLoadTemplate builds a workbook from these parameters and sends it to
 * the view. importFileData reads the first sheet from row 3 on and checks each cell against the
 * header list, the member cache, read permissions and the serialized maps. It records errors per
 * row and returns valid, unique rows to the parent view before closing it.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 关联业务计划范围导入
 */
public class ApplyTemplateDimRangeImportPlugin extends BgApplyBillImportBasePlugin {

    private static final Log log = LogFactory.getLog(ApplyTemplateDimRangeImportPlugin.class);

    /**
     * 获取维度视图id
     *
     * @return map
     */
    private Map<String, Long> getDimensionViewIdMap() {
        // With no "viewIds" parameter an empty map is returned, so every dimension later falls
        // back to view id 0.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object viewIdsObj = customParams.get("viewIds");
        if (viewIdsObj != null) {
            return SerializationUtils.deSerializeFromBase64(viewIdsObj.toString());
        }
        return new HashMap<>(16);
    }

    /**
     * 获取业务模型id
     *
     * @return 业务模型id
     */
    private Long getBusModelId() {
        // A missing "busModelId" parameter yields 0L, which is then passed as the business model
        // for the permission lookup.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object busModelIdObj = customParams.get("busModelId");
        if (busModelIdObj!= null) {
            return IDUtils.toLong(busModelIdObj.toString());
        }
        return 0L;
    }

    /**
     * 获取维度成员配置信息
     *
     * @return dimCfgList
     */
    private List<ApplyTemplateDimCfgEntity> getDimCfgList() {
        // Falls back to an empty list when "dimCfgList" is absent, so the template would hold no
        // dimension columns.
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        Object dimCfgListObj = getView().getFormShowParameter().getCustomParam("dimCfgList");
        if (dimCfgListObj != null) {
            result = SerializationUtils.deSerializeFromBase64(dimCfgListObj.toString());
        }
        return result;
    }

    /**
     * Builds the template from all three serialized parameters, unlike importFileData, which
     * builds its header list from the dimension configs alone.
     */
    @Override
    public void downLoadTemplate() {
        // 获取业务规则对应的维度范围配置信息
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        // 获取关联的业务计划
        HashMap<String, List<BizTableConfig>> relationshipCorrespondence = getRelationship();
        //获取主表预算信息对应关系
        HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
        // 生成导入模板的对象
        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplateNew(dimCfgList,relationshipCorrespondence,hcolumnkeyMap);
        XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWorkNew(importTemplate,hcolumnkeyMap);
        try {
            ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), this.getView());
        } catch (IOException e) {
            // The IOException is logged and rethrown as a KDBizException whose message carries the
            // exception text, so the user sees the failure.
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下载模板发生异常：%1。", "ApplyTemplateDimRangeImportPlugin_0", "epm-eb-formplugin", ThrowableHelper.toString(e)));
        }
    }

    /**
     * Maps the code found inside the square brackets of a main budget info cell to its entry;
     * import only checks that a key is present.
     */
    private HashMap<String, String> gethcolumnkeyMap(){
        HashMap<String, String> hcolumnkeyMap = new HashMap<>(16);
        Object hcolumnkeyMapObj = getView().getFormShowParameter().getCustomParam("hcolumnkeyMap");
        if (hcolumnkeyMapObj != null) {
            hcolumnkeyMap = SerializationUtils.deSerializeFromBase64(hcolumnkeyMapObj.toString());
        }
        return hcolumnkeyMap;
    }

    /**
     * 获取关联的业务计划
     *
     * @return map
     */
    private HashMap<String, List<BizTableConfig>> getRelationship() {
        // Values are lists of BizTableConfig; their tab numbers form the set of allowed business
        // plan codes on import.
        HashMap<String, List<BizTableConfig>> relationship = new HashMap<>(16);
        Object relationshipObj = getView().getFormShowParameter().getCustomParam("relationship");
        if (relationshipObj != null) {
            relationship = SerializationUtils.deSerializeFromBase64(relationshipObj.toString());
        }
        return relationship;
    }


    

   
	/**
	 * A data row reaches the parent only if every checked cell adds its entry and its key differs
	 * from every row imported before it. Failing cells record an error on the row but do not stop
	 * the other cells from being checked.
	 */
	@Override
	public void importFileData(InputStream inputStream) {
		// 获取文件对象
		 XSSFWorkbook workbook = getWorkBook(inputStream);

		// 获取应用模型缓存对象
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// 返回给父页面的数据
		List<List<Map<String, String>>> returnDataToParent = new ArrayList<>(16);
		// 获取维度成员配置信息
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		// 获取导入对象
		DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplate(dimCfgList);
		// 要走导入规则的number集合 +状态
		List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
		// Expected entries for a valid row: one per dimension header, one for the status header,
		// and 2 more for the main budget info and business plan entries, which this filter does
		// not count.
		long count = headerMapList.stream()
				.filter(e -> StringUtils.isNotEmpty(e.get("number"))
						|| ResManager.loadKDString("*状态", "ApplyTemplateDimRangeImportPlugin_1", "epm-eb-formplugin")
								.equals(e.get("value")))
				.count() + 2;
		// 唯一性校验，存放成员编码序列化结构用于确定该行导入是否唯一
		Set<String> importSet = new HashSet<>(16);

		// 读取第一个工作表
		XSSFSheet sheet = workbook.getSheetAt(0);
		// Zero-based index of the last row; data rows 3 to lastRowNum number lastRowNum - 2, which
		// the success flag compares against.
		int lastRowNum = sheet.getLastRowNum();
		Map<String, Long> dimensionViewIdMap = getDimensionViewIdMap();
		HashMap<String, List<BizTableConfig>> relationshipMap = getRelationship();

		// Flattens every related plan list into one set of tab numbers, so a code is valid if any
		// relationship contains it.
		Set<String> bizNumSet =  new HashSet<>(16);
		for (List<BizTableConfig> innerList : relationshipMap.values()) {
			for (BizTableConfig inner : innerList) {
				bizNumSet.add(inner.getTabNumber());
			}
		}

		Long busModelId = getBusModelId();
		// 循环数据行
		for (int rowNum = 3; rowNum <= lastRowNum; rowNum++) {
			XSSFRow xssfRow = ExcelHelper.createXssfRow(sheet, rowNum);
			// 每行记录
			List<Map<String, String>> rowData = new ArrayList<>(16);
			// 循环维度
			outer: for (Map<String, String> map : headerMapList) {
				Map<String, String> entity = new HashMap<>(16);
				String number = map.get("number");
				String colIndexStr = map.get("colIndex");
				String rowIndexStr = map.get("rowIndex");
				String id = map.get("id");

				// 校验每个单元格
				int colIndex = Integer.parseInt(colIndexStr);
				int rowIndex = Integer.parseInt(rowIndexStr);
				XSSFCell xssfCell = ExcelHelper.createXssfCell(xssfRow, colIndex);
				Object value = ExcelHelper.convertCellValueToString(xssfCell);

				// 主表预算信息校验
				if (colIndex == 0 && rowIndex != 1) {
					if (value == null || "".equals(value.toString())) {
						recordErrorInfo(sheet, xssfRow, ResManager.loadKDString("主表预算信息列不能为空。", "ApplyTemplateDimRangeImportPlugin_8", "epm-eb-formplugin"));
					} else {
						// Only the first "[" and the first "]" are searched for; an empty pair
						// "[]" passes the index check and looks up the empty key.
						int startIndex = value.toString().indexOf("[");
						int endIndex = value.toString().indexOf("]");
						// Only the text between the first "[" and the first "]" is used as the
						// key. For "Sales[S01]" the key is "S01". A value without a bracketed part
						// records an error and adds no entry, so the row is not imported.
						if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
							String extractedValue = value.toString().substring(startIndex + 1, endIndex);
							// The map is deserialized again for each main budget info cell that
							// has a bracketed part.
							HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
							if (hcolumnkeyMap.get(extractedValue) == null) {
								recordErrorInfo(sheet, xssfRow, ResManager.loadResFormat("主表预算信息列%1不存在，请下载模板查看。", "ApplyTemplateDimRangeImportPlugin_11", "epm-eb-formplugin",value));
							}else {
								entity.put("mainbudgetinfo", extractedValue);
								rowData.add(entity);
							}
						} else {
							recordErrorInfo(sheet, xssfRow, ResManager.loadResFormat("主表预算信息列%1不存在，请下载模板查看。", "ApplyTemplateDimRangeImportPlugin_11", "epm-eb-formplugin",value));
						}
					}
				}
				// 业务计划表
				if (colIndex == 1) {
					if (value == null || "".equals(value.toString())) {
						recordErrorInfo(sheet, xssfRow, ResManager.loadKDString("业务计划表列不能为空。", "ApplyTemplateDimRangeImportPlugin_10", "epm-eb-formplugin"));
					} else {
						// The split does not trim, so "T1, T2" is checked as "T1" and " T2", and
						// every part must be a known tab number.
						String[] businessPlanArray = value.toString().split(",");
						if (!bizNumSet.containsAll(Arrays.asList(businessPlanArray))) {
							recordErrorInfo(sheet, xssfRow, ResManager.loadKDString("业务计划表编码不存在。", "ApplyTemplateDimRangeImportPlugin_9", "epm-eb-formplugin"));
						} else {
							entity.put("businessplansheet", value.toString());
							rowData.add(entity);
						}
					}
				}
				// 状态校验
				if (colIndex == importTemplate.getMaxCol()) {
					// The status column is the template's last column (getMaxCol); any non-empty
					// text is accepted as is.
					if (value == null || "".equals(value.toString())) {
						recordErrorInfo(sheet, xssfRow, ResManager.loadKDString("状态不能为空", "ApplyTemplateDimRangeImportPlugin_2", "epm-eb-formplugin"));
					} else {
						entity.put("status", value.toString());
						rowData.add(entity);
					}
				}

				if (StringUtils.isNotEmpty(number)) {
					if (value == null || "".equals(value.toString())) {
						recordErrorInfo(sheet, xssfRow, ResManager.loadResFormat("维度编码“%1”不能为空。", "ApplyTemplateDimRangeImportPlugin_4", "epm-eb-formplugin", number));
						// Skips to the next header without adding an entry, so the row falls short
						// of count and is not imported.
						continue;
					}
					String memberNumberStr = value.toString();
					String[] memberNumberArray = memberNumberStr.split(",");
					for (String memberNumber : memberNumberArray) {
						// A view id that is missing or empty counts as 0 for the member lookup.
						Long viewId = dimensionViewIdMap.get(number);
						if (IDUtils.isEmptyLong(viewId)) {
							viewId = 0L;
						}
						Member member = modelCacheHelper.getMember(number, viewId, memberNumber);
						if (member == null) {
							recordErrorInfo(sheet, xssfRow, ResManager.loadResFormat("维度编码“%1”的成员“%2”不存在。", "ApplyTemplateDimRangeImportPlugin_3", "epm-eb-formplugin", number, memberNumber));
							// Leaves this dimension at the first bad member; the labelled continue
							// moves to the next header, not the next row.
							continue outer;
						} else {
							// A null permission set is treated as no restriction; otherwise the
							// member id must be in the readable set.
							Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(number, this.getModelId(), busModelId, null, DimMembPermType.READ, true);
							if (permMembIds != null && !permMembIds.contains(member.getId())) {
								recordErrorInfo(sheet, xssfRow, ResManager.loadResFormat("维度编码[%1]的成员[%2]没有读取权限。", "ApplyTemplateDimRangeImportPlugin_12", "epm-eb-formplugin", number, memberNumber));
								continue  outer;
							}
						}
					}
					// The raw comma-separated text is stored as entered, not the resolved member
					// ids.
					entity.put("dimNumber", number);
					entity.put("dimId", id);
					entity.put("memberNum", memberNumberStr);
					rowData.add(entity);
				}
			}
			// 导入记录
			if (rowData.size() == count) {
				// 唯一性校验，存放成员编码序列化结构用于确定该行导入是否唯一
				String dimString = rowData.stream()
						.filter(e -> StringUtils.isNotEmpty(e.get("memberNum"))
								|| StringUtils.isNotEmpty(e.get("mainbudgetinfo"))
								|| StringUtils.isNotEmpty(e.get("businessplansheet")))
						.map(e -> e.get("memberNum") + "|" + e.get("mainbudgetinfo") + "|" + e.get("businessplansheet")).collect(Collectors.joining(";"));
				// The key joins memberNum, mainbudgetinfo and businessplansheet per entry, and
				// absent values print as "null", e.g. a dimension entry "A01" gives
				// "A01|null|null". Status entries are filtered out, so rows that differ only in
				// status conflict.
				if (importSet.contains(dimString)) {
					recordErrorInfo(sheet, xssfRow, ResManager.loadKDString("该行数据与其他待导入的数据冲突。", "ApplyTemplateDimRangeImportPlugin_5", "epm-eb-formplugin"));
				} else {
					returnDataToParent.add(rowData);
					importSet.add(dimString);
				}
			}

		}
		// 校验是否全部数据行都导入失败
		final boolean isAllErr = isAllError(importSet);
		// When every row failed, only the error file is downloaded; the view stays open and
		// nothing is returned.
		String errFileName = ResManager.loadKDString("关联业务计划-导入数据错误详情",
				"ApplyTemplateDimRangeImportPlugin_6", "epm-eb-formplugin");
		if (isAllErr) {
			this.downLoadFailFile(errFileName, true);
		} else {
			Map<String, Object> retData = new HashMap<>(16);
			// 导入全部成功为true
			retData.put("status", importSet.size() == (lastRowNum - 2));
			retData.put("retData", returnDataToParent);
			// A partial error file is still offered for download when some rows failed, before the
			// good rows are returned.
			if (errorBook.getNumberOfSheets() != 0) {
				this.downLoadFailFile(errFileName, false);
			}
			getView().returnDataToParent(retData);
			getView().close();
		}
	}

    /**
     * 校验是否全部数据行都导入失败
     *
     * @param importSet 导入集合
     * @return true/false
     */
    private boolean isAllError(Set<String> importSet) {
        // True only when at least one error sheet exists and no row was imported; a sheet with no
        // data rows and no errors is not treated as all-failed.
        return errorBook.getNumberOfSheets() != 0 && importSet.size() == 0;
    }

    /**
     * 标题所在行
     *
     * @return pair对象
     */
    @Override
    protected Pair<Integer, Integer> getTitleRow() {
        // The header row and column are both 2; importFileData reads data from row 3, the row
        // after it.
        return new Pair<>(2, 2);
    }
}
