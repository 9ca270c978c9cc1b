package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.rulebatch.RuleBatchImportResultPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class RuleBatchUtils {

    public static void checkRuleBatchPlanPojoLeftScope(RuleBatchPlanPojo ruleBatchPlanPojo, List<String> idStringList) {
        if (ruleBatchPlanPojo == null) {
            return;
        } else if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
            return;
        } else if (CollectionUtils.isEmpty(idStringList)) {
            return;
        }

        // The ids go into a set so each row's membership check is a constant-time lookup.
        Set<String> idStringSet = new HashSet<>(idStringList);
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                .filter(item -> idStringSet.contains(item.getIdString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }

        String messageString = ruleBatchPlanRowPojoList.stream()
                // 只要有一个是空或者一个也没有，都不行
                .filter(item -> {
                    RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = item.getLeftRuleBatchPlanFormulaPojo();
                    if (leftRuleBatchPlanFormulaPojo == null) {
                        return true;
                    }

                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
                        return true;
                    }

                    // 至少一个维有成员
                    return LambdaUtils.getTarget(ruleBatchPlanScopePojoList, ruleBatchPlanScopePojo -> CollectionUtils.isNotEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) == null;
                })
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        // All failing rows are reported in one exception instead of stopping at the first.
        if (StringUtils.isNotBlank(messageString)) {
            throw new KDBizException(ResManager.loadResFormat("%1左等式适用范围至少需要一个维度有成员。", "RuleBatchPlugin_54", "epm-eb-formplugin", messageString));
        }
    }
    
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        if (CollectionUtils.isEmpty(uploadFilePojoList)) {
            return Pair.of(true, null);
        }

        // Only the first uploaded file is read; any further files are ignored.
        UploadFilePojo uploadFilePojo = uploadFilePojoList.get(0);
        Workbook workbook = WorkbookUtils.getWorkbook(uploadFilePojo.getUrlString());
        return getNeedCreateNewRuleBatchPlanRowPojoListPair(formView, importPojo, workbook, ruleBatchPlanPojo);
    }
    
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView formView, ImportPojo importPojo, Workbook workbook, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Only the first sheet is parsed, and only up to the plan's column count.
        Sheet sheet = workbook.getSheetAt(0);

        int maxColumnInt = RuleBatchUtils.getMaxColumnInteger(ruleBatchPlanPojo);
        List<List<ExcelCellPojo>> excelCellPojoRowList = WorkbookUtils.getExcelCellPojoRowList(sheet, maxColumnInt);
        
        // 2. 检查格式
        checkImportFormat(ruleBatchPlanPojo, excelCellPojoRowList);

        // ----------------------------------------------------------------------------------------------------------------------
        // ≠≠                                   2. 检查
        // ----------------------------------------------------------------------------------------------------------------------

        // =============================  ≠≠      格式检查   ===============================================================
        
        RuleBatchImportResultPojo ruleBatchImportResultPojo = RuleBatchUtils.getRuleBatchImportResultPojo(importPojo, ruleBatchPlanPojo, excelCellPojoRowList);
        if (CollectionUtils.isNotEmpty(ruleBatchImportResultPojo.getErrorExcelCellPojoList())) {
            // ❐❐  标记异常单元格，并在异常信息列写入异常信息
            for (ExcelCellPojo excelCellPojo : ruleBatchImportResultPojo.getErrorExcelCellPojoList()) {
                Row              row         = sheet.getRow(excelCellPojo.getRowInteger());
                Cell currentCell = row.getCell(excelCellPojo.getColInteger());

                // The cell's existing style object is changed in place; in POI a style can be
                // shared by many cells, so other cells using the same style may turn yellow as
                // well.
                CellStyle cellStyle = currentCell.getCellStyle();
                if (cellStyle == null) {
                    cellStyle = workbook.createCellStyle();
                    currentCell.setCellStyle(cellStyle);
                }
                cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                //  创建异常信息列或获得异常信息列
                Cell cell = row.getCell(maxColumnInt);
                if (cell == null) {
                    cell = row.createCell(maxColumnInt);
                    cell.setCellType(CellType.STRING);
                } else if (CellType.STRING != cell.getCellType()) {
                    cell.setCellType(CellType.STRING);
                }
                String stringCellValueString = cell.getStringCellValue();
                if (stringCellValueString == null) {
                    stringCellValueString = "";
                }
                // Messages are appended, so a row with several bad cells collects all of them in
                // one cell. Row and column are shown 1-based, e.g. index (4, 2) is written as row
                // 5, column 3.
                stringCellValueString += ResManager.loadResFormat("第%1行第%2列%3；", "RuleBatchPlugin_45", "epm-eb-formplugin", excelCellPojo.getRowInteger() + 1, excelCellPojo.getColInteger() + 1, excelCellPojo.getErrorString());
                cell.setCellValue(stringCellValueString);
            }

            WriteExcelUtil.downFile(formView, workbook, ResManager.loadResFormat("批量规则_异常信息_%1.xlsx", "RuleBatchPlugin_47", "epm-eb-formplugin", StrUtils.getDataString()));
            // false tells the caller to stop: the marked workbook has been sent to the user for
            // download and nothing is saved.
            return Pair.of(false, null);
        }

        // =============================  ≠≠      待保存的规则   ===============================================================
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchImportResultPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            // true with a null list means the file was valid but held no rule rows to save.
            return Pair.of(true, null);
        }

        // ≠≠    只导入不存在的，或者同名覆盖
        List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            // A blank import type is treated as "import_new", which returns every imported row
            // with no check against the existing plan.
            if (StringUtils.isBlank(importPojo.getImportTypeString()) || "import_new".equals(importPojo.getImportTypeString())) {
                // 只导入不存在的
                return ruleBatchPlanRowPojoList;
            } else if ("appendandupdate".equals(importPojo.getImportTypeString())) {
                // 同名覆盖
                if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                    // 全部是新增的
                    return ruleBatchPlanRowPojoList;
                }

                Set<String> ruleBatchPlanRowNumberStringSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                        .map(item -> item.getNumberString())
                        .filter(item -> StringUtils.isNotBlank(item))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleBatchPlanRowNumberStringSet)) {
                    return ruleBatchPlanRowPojoList;
                }
                Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> _matchedAndNotMatchedListPair = //
                        LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanRowPojoList,
                                item -> ruleBatchPlanRowNumberStringSet.contains(item.getNumberString()));
                // If no imported number matches an existing one, every imported row is new and the
                // plan is left untouched.
                if (CollectionUtils.isEmpty(_matchedAndNotMatchedListPair.getLeft())) {
                    return ruleBatchPlanRowPojoList;
                }

                // ≠≠   覆盖时，先校验，已分布的，不能覆盖  
                Set<String> matchedRuleBatchPlanRowNumberStringSet = _matchedAndNotMatchedListPair.getLeft().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());

                // ===================  ≠≠       管理的覆盖检查   ===========================================================================
                LambdaUtils.run(() -> {
                    List<RuleBatchPlanRowPojo> remainMatchedRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                            .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                            .collect(Collectors.toList());

                    List<Long> ruleBatchRelationIdList = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> ObjUtils.getLong(item.getIdString()))
                            .collect(Collectors.toList());

                    Set<Long> ruleIdLongSet = remainMatchedRuleBatchPlanRowPojoList.stream()
                            .map(item -> item.getRuleIdLong())
                            .collect(Collectors.toSet());
                    Set<Long> dbRuleIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                            .field("fid")
                            .whereIn("fid", ruleIdLongSet)
                            // 启用的规则
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .toRowList()
                            .stream()
                            .map(item -> item.getIdLong())
                            .collect(Collectors.toSet());

                    // 没有已启用的规则
                    if (CollectionUtils.isEmpty(dbRuleIdLongSet)) {
                        return;
                    }

                    // 删除匹配行的规则批量关系
                    deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(), ruleBatchRelationIdList);

                    // ＜＜  检查
                    String messageString = remainMatchedRuleBatchPlanRowPojoList.stream()
                            // 如果此规则在数据库中已启用，则是已经分布的，不能覆盖
                            .filter(item -> dbRuleIdLongSet.contains(item.getRuleIdLong()))
                            .map(item -> item.getNumberString())
                            .distinct()
                            .collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("规则“%1”已分布，不允许更新，请取消分布。", "RuleBatchPlugin_40", "epm-eb-formplugin", messageString));
                });

                // 替换被更新的行信息
                Map<String, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanRowPojoList.stream()
                        .filter(item -> matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString()))
                        .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                // Existing rows keep their position in the plan; only the matched ones are swapped
                // for the imported row with the same number, so the plan's row order is unchanged.
                List<RuleBatchPlanRowPojo> newRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                        .map(item -> {
                            if (matchedRuleBatchPlanRowNumberStringSet.contains(item.getNumberString())) {
                                return ruleBatchPlanRowPojoMap.get(item.getNumberString());
                            }
                            return item;
                        })
                        .collect(Collectors.toList());
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(newRuleBatchPlanRowPojoList);
                
                // Only unmatched imported rows are returned as new; matched ones have already been
                // written into the plan's row list above.
                return _matchedAndNotMatchedListPair.getRight();
            }
            // An import type other than blank, "import_new" or "appendandupdate" yields null, and
            // the caller still gets true with a null list, the same shape as "nothing to create".
            return null;
        });        
        return Pair.of(true, needCreateNewRuleBatchPlanRowPojoList);
    }
    
    public static void checkImportFormat(RuleBatchPlanPojo ruleBatchPlanPojo, List<List<ExcelCellPojo>> excelCellPojoRowList) {
        // 说明格式都不对
        if (excelCellPojoRowList == null || excelCellPojoRowList.size() < 5) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件无有效数据，请检查。", "RuleBatchPlugin_77", "epm-eb-formplugin"));
        } else if (ruleBatchPlanPojo == null) {
            return;
        }

        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        if (headRuleBatchPlanRowPojo == null) {
            return;
        }

        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Throws NullPointerException if the head row has no left formula or its scope list is
        // null; the template check depends on both being present.
        int leftRuleBatchPlanScopePojoListSizeInt = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        int totalRightRuleBatchPlanFormulaPojoListSiztInt = RuleBatchUtils.getRightColumnInteger(headRuleBatchPlanRowPojo);
        // Row index 3 is the header row that carries the column titles checked against the plan.
        List<ExcelCellPojo> excelCellPojoList = excelCellPojoRowList.get(3);
        
        boolean currectTemplateBoolean = currectTemplateBoolean(ruleBatchPlanPojo, headRuleBatchPlanRowPojo, //
                leftRuleBatchPlanFormulaPojo, leftRuleBatchPlanScopePojoListSizeInt, //
                totalRightRuleBatchPlanFormulaPojoListSiztInt, excelCellPojoList);
        if (!currectTemplateBoolean) {
            throw new KDBizException(ResManager.loadResFormat("导入的文件格式不正确，请下载正确格式的模板。", "RuleBatchPlugin_76", "epm-eb-formplugin"));
        }
    }

    public static boolean currectTemplateBoolean(RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPlanRowPojo headRuleBatchPlanRowPojo, //
                                                  RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo, int leftRuleBatchPlanScopePojoListSizeInt, //
                                                  int totalRightRuleBatchPlanFormulaPojoListSizeInt, List<ExcelCellPojo> excelCellPojoList) {
        // 列的校验  4 + 维数 + 右式数  维数=leftRuleBatchPlanScopePojoList.size(); 右式数=右式以及维
        int excelCellPojoRowListSizeInt = excelCellPojoList.size();
        int columnInt = 4 + leftRuleBatchPlanScopePojoListSizeInt + totalRightRuleBatchPlanFormulaPojoListSizeInt;
        if (columnInt > excelCellPojoRowListSizeInt) {
            return false;
        }

        int rightStartIndexInt = 4 + leftRuleBatchPlanScopePojoListSizeInt;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // Every header cell is checked, including any beyond the expected count; extra right-side
        // columns with no matching formula make getRightRuleBatchPlanFormulaPojoPair return null
        // and fail the check.
        for (int i = 0; i < excelCellPojoRowListSizeInt; i++) {
            ExcelCellPojo excelCellPojo = excelCellPojoList.get(i);
            if (excelCellPojo == null) {
                return false;
            }
            String valueString = excelCellPojo.getValueString();

            if (i == 0) {
                // ⑴ 编码
                if (!(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 1) {
                // ⑵ 名称
                if (!(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 2) {
                // ⑶ 状态
                if (!(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i == 3) {
                // ⑷ 注释
                if (!(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin")).equals(valueString)) {
                    return false;
                }
            } else if (i < rightStartIndexInt) {
                // ⑸ 左式维
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().get(i - 4);
                Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                if (dimension == null || !dimension.getName().equals(valueString)) {
                    return false;
                }
            } else {
                Pair<RuleBatchPlanFormulaPojo, String> rightRuleBatchPlanFormulaPojoPair = getRightRuleBatchPlanFormulaPojoPair(headRuleBatchPlanRowPojo, i - rightStartIndexInt);
                if (rightRuleBatchPlanFormulaPojoPair == null) {
                    return false;
                }
                String individualDimensionNumberString = rightRuleBatchPlanFormulaPojoPair.getRight();
                // A right column without an individual dimension has no title to compare, so any
                // header text is accepted there.
                if (!StringUtils.isBlank(individualDimensionNumberString)) {
                    Dimension dimension = modelCacheHelper.getDimension(individualDimensionNumberString);
                    if (dimension == null || !dimension.getName().equals(valueString)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Maps a flat right-side column index to its formula: a formula with no individual dimensions
     * takes one column, otherwise one column per dimension. E.g. formulas A (none) and B (x, y)
     * give index 0→(A, null), 1→(B, x), 2→(B, y); index 3 returns null.
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRightRuleBatchPlanFormulaPojoPair(RuleBatchPlanRowPojo headRuleBatchPlanRowPojo, int rightIndexInt) {
        int _rightIndexInt = 0;

        for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList()) {
            // 按道理，这是一个公式对象
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if (rightIndexInt == _rightIndexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                }
                _rightIndexInt++;
                continue;
            }

            // individualDimensionNumberStringList!=null
            for (String individualDimensionNumberString : individualDimensionNumberStringList) {
                if (rightIndexInt == _rightIndexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                }
                _rightIndexInt++;
            }
        }

        return null;
    }

    public static ModelPojo getModelPojo(RuleManageRowPojo ruleManageRowPojo) {
        // The focus id and the single-element row list both come from the same row, so the model
        // opens focused on that rule.
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));
        return modelPojo;
    }
}
