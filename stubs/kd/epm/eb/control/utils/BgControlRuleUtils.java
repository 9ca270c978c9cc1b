// Stand-in, not the real class: only what this project calls. The rule import template (createWorkBook): row 0 empty, row 1 the model's
// number, row 2 the business model's number (each after its label), row 3 the header of the rule columns (getHeaderList)
// as the import reads them back: group name, group dimensions, one-by-one dimensions, account names, account numbers, a
// name and a number column per user-defined dimension ("<name>#<number>.name", "<name>#<number>.number"), period
// classification, control type, then coefficient, beyond, org numbers and names, property numbers and names, group
// member names and numbers, illustration, effective and invalid date. Header texts only where the import code gives
// them (its own resource texts), the other headers empty. The business model's control dimensions (getBusinessModelList)
// are the model's non-preset dimensions of its eb_bgmcontroldimension record, in their order.
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgControlRuleUtils {

    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet();
        sheet.createRow(0); // the template's first row (no text of it in the code)
        DynamicObject model = modelId == null ? null : Store.byId("epm_model", modelId);
        DynamicObject bussModel = bussModelId == null ? null : Store.byId("eb_businessmodel", bussModelId);
        fill(sheet.createRow(1), List.of(ResManager.loadKDString("体系编码*", "RuleControlImportPlugin_10", "epm-eb-formplugin", new Object[0]),
                model == null ? "" : model.getString("shownumber")));
        fill(sheet.createRow(2), List.of(ResManager.loadKDString("业务模型编码*", "RuleControlImportPlugin_11", "epm-eb-formplugin", new Object[0]),
                bussModel == null ? "" : bussModel.getString("number")));
        boolean bgmd = kd.epm.eb.common.utils.CommonUtils.isBgmdModel(modelId);
        boolean controlDims = bgmd || kd.epm.eb.model.utils.ModelUtil.isBGModel(modelId);
        fill(sheet.createRow(3), getHeaderList(modelId, bgmd, controlDims ? getBusinessModelList(modelId, bussModelId) : new ArrayList<>(),
                controlDims ? new ArrayList<>() : kd.epm.eb.business.servicehelper.DimensionServiceHelper.getUserDefineDimensionList(modelId, true)));
        return workBook;
    }

    private static void fill(XSSFRow row, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i));
        }
    }

    public static List<Dimension> getBusinessModelList(Long modelId, Long bussModelId) {
        List<Dimension> dimensions = new ArrayList<>();
        QFilter filter = new QFilter("model", "=", modelId);
        if (bussModelId != null && bussModelId != 0L) {
            filter.and(new QFilter("businessmodel", "=", bussModelId));
        }
        List<DynamicObject> settings = Store.find("eb_bgmcontroldimension", filter, null, 1);
        if (modelId == null || settings.isEmpty()) {
            return dimensions;
        }
        for (DynamicObject entry : settings.get(0).getDynamicObjectCollection("entryentity")) {
            Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(entry.getLong("dimensionid"));
            if (dimension != null && !dimension.isPreset()) {
                dimensions.add(dimension);
            }
        }
        dimensions.sort(Comparator.comparingInt(Dimension::getSeq));
        return dimensions;
    }

    public static List<String> getHeaderList(Long modelId, boolean bgmdModelFlag, List businessModelList, List userDefineDimensionList) {
        List<String> headers = new ArrayList<>();
        headers.add(ResManager.loadKDString("分组控制名称", "RuleControlImportPlugin_12", "epm-eb-formplugin", new Object[0]));
        headers.add("");
        headers.add("");
        headers.add(ResManager.loadKDString("科目名称（可多选用逗号分隔）", "RuleControlImportPlugin_13", "epm-eb-formplugin", new Object[0]));
        headers.add(ResManager.loadKDString("科目内码*（可多选用逗号分隔）", "RuleControlImportPlugin_14", "epm-eb-formplugin", new Object[0]));
        List<?> dims = businessModelList != null && !businessModelList.isEmpty() ? businessModelList : userDefineDimensionList;
        for (Object dim : dims == null ? List.of() : dims) {
            String name = dim instanceof Dimension ? ((Dimension) dim).getName() : ((DynamicObject) dim).getString("name");
            String number = dim instanceof Dimension ? ((Dimension) dim).getNumber() : ((DynamicObject) dim).getString("number");
            headers.add(name + "#" + number + ".name");
            headers.add(name + "#" + number + ".number");
        }
        headers.add(ResManager.loadKDString("明细期间分类*", "RuleControlImportPlugin_9", "epm-eb-formplugin", new Object[0]));
        headers.add(ResManager.loadKDString("控制方式*", "RuleControlImportPlugin_43", "epm-eb-formplugin", new Object[0]));
        for (int i = 0; i < 11; i++) {
            headers.add("");
        }
        return headers;
    }
}
