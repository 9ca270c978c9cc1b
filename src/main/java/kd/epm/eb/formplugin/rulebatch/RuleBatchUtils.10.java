package kd.epm.eb.formplugin.rulebatch;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.pojo.CellRangeAddressPojo;
import kd.epm.eb.common.pojo.CellRangePojo;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.ExcelRowPojo;
import kd.epm.eb.common.pojo.ExcelStylePojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.SheetPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class RuleBatchUtils {
    /**
     * Builds the sheet model for a rule batch plan from the plan's head row, which fixes the
     * columns for every row. Data rows are added only when needDataBoolean is Boolean.TRUE; null
     * or false gives a template with the four header rows alone. The head row, its left formula
     * and its right formula list are dereferenced without null checks.
     */
    public static SheetPojo getSheetPojo(RuleBatchPlanPojo ruleBatchPlanPojo, Boolean needDataBoolean) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();

        SheetPojo sheetPojo = new SheetPojo();
        int leftColumnInt = headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList().size();
        // Each right-side formula takes as many columns as it has individual dimensions, and a
        // formula with none still takes exactly one column, so every formula keeps a slot. The
        // formula row, header row, merges and data rows below repeat this same 1-or-size rule and
        // must stay in step with it.
        int rightColumnInt = LambdaUtils.get(() -> {
            int _columnInt = 0;
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                    _columnInt++;
                    continue;
                }
                _columnInt += individualDimensionNumberStringList.size();
            }
            return _columnInt;
        });
        // Filled while building the merges and read afterward to set the width of these columns to
        // 0. It holds the first column of each right-side formula that has no individual
        // dimensions.
        List<Integer> needHiddenColumnIndexIntegerList = new ArrayList<>(16);
        // Column layout: 4 fixed columns (number, name, status, note), then one column per
        // left-side scope dimension, then the right-side columns. For example, 2 left dimensions
        // and right formulas with 3, 0 and 1 individual dimensions give 4 + 2 + (3 + 1 + 1) = 10
        // columns.
        sheetPojo.setMaxColInteger(4 + leftColumnInt + rightColumnInt);

        ExcelStylePojo normalExcelStylePojo = new ExcelStylePojo();
        normalExcelStylePojo.setWrapTextBoolean(true);
        normalExcelStylePojo.setHorizontalAlignment(HorizontalAlignment.CENTER.name());
        normalExcelStylePojo.setVerticalAlignment(VerticalAlignment.CENTER.name());
        normalExcelStylePojo.setBorderLeftString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderRightString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderTopString(BorderStyle.THIN.name());
        normalExcelStylePojo.setBorderBottomString(BorderStyle.THIN.name());
        // Rows are appended in a fixed order (note, category, formula, header), and each row's
        // index is its position in the list, so the header row is always row 3 and data rows start
        // at row 4; the merge ranges and background range below hard-code rows 0 to 3 and depend
        // on this order.
        LambdaUtils.run(() -> {
            sheetPojo.setExcelRowPojoList(new ArrayList<>(16));

            //备注
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                excelCellPojo.setColInteger(0);

                List<String> itemValueStringList = new ArrayList<>(3);
                itemValueStringList.add(ResManager.loadKDString("1.左等式适用范围采用：成员编码后紧跟范围，范围用[]包裹，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员，多个成员之间用英文逗号隔开。", "RuleBatchPlugin_72", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("2.自定义属性格式：#维度编码!属性编码!属性值编码[范围]。自定义属性的范围只能为“仅自己”。", "RuleBatchPlugin_73", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("3.度量维度成员只能为“货币”、“数值”、“百分比”类型的维度成员，且范围只能为“仅自己”。", "RuleBatchPlugin_74", "epm-eb-formplugin"));
                itemValueStringList.add(ResManager.loadKDString("4.左等式或者右等式指定成员时，需要在成员前方增加成员所在的视图编码，并用英文冒号隔开。同时指定的成员编码需要用显示编码。", "RuleBatchPlugin_88", "epm-eb-formplugin"));

                excelCellPojo.setValueString(String.join("\n", itemValueStringList));

                excelRowPojo.setExcelCellPojoList(Lists.newArrayList(excelCellPojo));
            });

            //分类
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //规则信息
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setColInteger(0);
                    excelCellPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //左等式适用范围
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setColInteger(4);
                    excelCellPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //右等式适用范围
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setColInteger(4 + leftColumnInt);
                    excelCellPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });
            });

            //等式
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                // Each formula's text goes in the first column of its span, and the column pointer
                // then moves past that span. A formula with no individual dimensions still moves
                // it by one.
                int startIndexInt = 4 + leftColumnInt;
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    FormulaPojo formulaPojo = ruleBatchPlanFormulaPojo.getFormulaPojo();

                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setColInteger(startIndexInt);
                    excelCellPojo.setValueString(formulaPojo.getValueString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);

                    int sizeInteger = LambdaUtils.get(() -> {
                        List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            return 1;
                        }
                        return individualDimensionNumberStringList.size();
                    });
                    startIndexInt += sizeInteger;
                }
            });

            //表头
            LambdaUtils.run(() -> {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //编码
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //名称
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //状态
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //注释
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //（左等式部分）范围的各维度
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                    Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(dimension.getName());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                }

                //（右等式部分）个体维度
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                    // Placeholder with no value, which keeps the single column of a formula
                    // without individual dimensions. That column is later hidden by setting its
                    // width to 0.
                    if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                        continue;
                    }
                    for (String dimensionNumberString : individualDimensionNumberStringList) {
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setValueString(dimension.getName());
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                    }
                }

                // Header cells are added without column indexes and are numbered afterward by list
                // position, so they must be added in exact left-to-right column order.
                LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (index, excelCellPojo) -> {
                    excelCellPojo.setColInteger(index);
                });
            });
        });

        LambdaUtils.run(() -> {
            sheetPojo.setCellRangeAddressPojoList(new ArrayList<>(16));

            //合并第一行
            LambdaUtils.run(() -> {
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(0);
                cellRangeAddressPojo.setLastRowInteger(0);
                cellRangeAddressPojo.setFirstColInteger(0);
                // The first-row note is merged across a fixed width of 51 columns (0 to 50),
                // whatever maxColInteger is.
                cellRangeAddressPojo.setLastColInteger(50);
                cellRangeAddressPojo.setExcelStylePojo(new ExcelStylePojo().setHorizontalAlignment(HorizontalAlignment.LEFT.name()).setVerticalAlignment(VerticalAlignment.TOP.name()).setWrapTextBoolean(true));
            });

            //分类
            LambdaUtils.run(() -> {
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                // The row-1 category labels are each merged down to row 2. Rule info covers
                // columns 0 to 3, and the left-scope label covers all left dimension columns; with
                // 0 left dimensions that range ends before it starts.
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(2);
                cellRangeAddressPojo.setFirstColInteger(0);
                cellRangeAddressPojo.setLastColInteger(3);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });
            LambdaUtils.run(() -> {
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(2);
                cellRangeAddressPojo.setFirstColInteger(4);
                cellRangeAddressPojo.setLastColInteger(4 + leftColumnInt - 1);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });
            LambdaUtils.run(() -> {
                // When the right side takes only one column, the label fits in a single cell and
                // no merge is added, since a one-cell merge range is skipped.
                if (rightColumnInt == 1) {
                    return;
                }
                CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                cellRangeAddressPojo.setFirstRowInteger(1);
                cellRangeAddressPojo.setLastRowInteger(1);
                cellRangeAddressPojo.setFirstColInteger(4 + leftColumnInt);
                // The right-side label on row 1 spans every right column, up to the last column
                // index (maxColInteger - 1).
                cellRangeAddressPojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
                cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
            });

            LambdaUtils.run(() -> {
                int firstColInteger = 4 + leftColumnInt;
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                    int finalFirstColInteger = firstColInteger;
                    int sizeInteger = LambdaUtils.get(() -> {
                        List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            // This column is recorded for hiding here, in the same pass that skips
                            // merging it. Moving this step would leave the list empty when the
                            // hiding step reads it.
                            needHiddenColumnIndexIntegerList.add(finalFirstColInteger);
                            return 1;
                        }
                        return individualDimensionNumberStringList.size();
                    });
                    // A single-column span, whether from a formula with no dimensions or one with
                    // a single dimension, gets no merge on the formula row.
                    if (sizeInteger == 1) {
                        firstColInteger += sizeInteger;
                        continue;
                    }
                    CellRangeAddressPojo cellRangeAddressPojo = new CellRangeAddressPojo();
                    sheetPojo.getCellRangeAddressPojoList().add(cellRangeAddressPojo);
                    cellRangeAddressPojo.setFirstRowInteger(2);
                    cellRangeAddressPojo.setLastRowInteger(2);
                    cellRangeAddressPojo.setFirstColInteger(firstColInteger);
                    cellRangeAddressPojo.setLastColInteger(firstColInteger + sizeInteger - 1);
                    cellRangeAddressPojo.setExcelStylePojo(normalExcelStylePojo);
                    firstColInteger += sizeInteger;
                }
            });

            sheetPojo.setCellRangePojoList(new ArrayList<>(16));
            LambdaUtils.run(() -> {
                CellRangePojo cellRangePojo = new CellRangePojo();
                cellRangePojo.setFirstRowInteger(1);
                // Gray background over rows 1 to 3 and every used column: the category, formula
                // and header rows, but not the note row.
                cellRangePojo.setLastRowInteger(3);
                cellRangePojo.setFirstColInteger(0);
                cellRangePojo.setLastColInteger(sheetPojo.getMaxColInteger() - 1);
                cellRangePojo.setTypeString("BACKGROUND_COLOR");
                cellRangePojo.setBackgroundColorString("D9D9D9");
                sheetPojo.getCellRangePojoList().add(cellRangePojo);
            });

            LambdaUtils.run(() -> {
                if (CollectionUtils.isEmpty(needHiddenColumnIndexIntegerList)) {
                    return;
                }
                for (Integer needHiddenColumnIndexInteger : needHiddenColumnIndexIntegerList) {
                    CellRangePojo cellRangePojo = new CellRangePojo();
                    cellRangePojo.setTypeString("COLUMN_WIDTH");
                    cellRangePojo.setColumnIndexInteger(needHiddenColumnIndexInteger);
                    cellRangePojo.setWidthInteger(0);
                    sheetPojo.getCellRangePojoList().add(cellRangePojo);
                }
            });

            //设置首行高度
            LambdaUtils.run(() -> {
                CellRangePojo cellRangePojo = new CellRangePojo();
                cellRangePojo.setTypeString("ROW_HEIGHT");
                cellRangePojo.setRowIndexInteger(0);
                cellRangePojo.setHeightInteger(60);
                // The default row height applies to the whole sheet. Only row 0 gets the taller
                // height so the multi-line note fits.
                sheetPojo.setDefaultRowHeight(20);
                sheetPojo.getCellRangePojoList().add(cellRangePojo);
            });
        });

        LambdaUtils.run(() -> {
            if (!Boolean.TRUE.equals(needDataBoolean)) {
                return;
            }

            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // Each data row follows the same column order as the header row, and its cell indexes
            // are also assigned by position at the end.
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                ExcelRowPojo excelRowPojo = new ExcelRowPojo();
                sheetPojo.getExcelRowPojoList().add(excelRowPojo);
                excelRowPojo.setRowInteger(sheetPojo.getExcelRowPojoList().size() - 1);
                excelRowPojo.setExcelCellPojoList(new ArrayList<>(16));

                //编码
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNumberString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //名称
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNameString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //状态
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                        excelCellPojo.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin"));
                    } else {
                        excelCellPojo.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin"));
                    }
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //注释
                LambdaUtils.run(() -> {
                    ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                    excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                    excelCellPojo.setValueString(ruleBatchPlanRowPojo.getNoteString());
                    excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                });

                //（左等式部分）范围的各维度
                LambdaUtils.run(() -> {
                    // A row with no left formula yields null, so lookups find nothing and every
                    // left column stays blank but is still added, keeping the columns aligned.
                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = LambdaUtils.get(() -> {
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo == null) {
                            return null;
                        }
                        return leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    });
                    // The head row's left dimensions, not this row's, decide the columns. Any
                    // dimension of this row that is not in the head is not exported, and head
                    // dimensions missing from the row give empty cells.
                    for (RuleBatchPlanScopePojo headRuleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                        ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                        excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                        excelCellPojo.setExcelStylePojo(normalExcelStylePojo);

                        String dimensionNumber = headRuleBatchPlanScopePojo.getDimensionNumberString();
                        RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList, item -> item.getDimensionNumberString().equals(dimensionNumber));
                        if (ruleBatchPlanScopePojo == null) {
                            continue;
                        }

                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            continue;
                        }

                        String viewNumber = "";
                        // Dimensions listed in View.NoViewDimNums are written without a view
                        // prefix. For the others, the view number of the first member is used for
                        // the whole cell, as "view:" followed by the members.
                        if (!View.NoViewDimNums.contains(dimensionNumber)) {
                            viewNumber = memberPojoList.get(0).getViewNumberString() + ":";
                        }
                        String valueString = LambdaUtils.get(() -> {
                            List<String> itemValueStringList = new ArrayList<>(16);

                            // Members are split by their remove flag: left holds the flagged ones
                            // and right holds the rest. The output is "a,b,Remove(c,d)", and when
                            // only removed members exist it is just "Remove(c,d)" with no leading
                            // comma.
                            Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

                            List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
                            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                                normalMemberPojoList.forEach(item -> itemValueStringList.add(getMemberPojoExportString(modelCacheHelper, dimensionNumber, item)));
                            }

                            String _valueString = String.join(",", itemValueStringList);

                            List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();
                            if (CollectionUtils.isEmpty(needRemoveMemberPojoList)) {
                                return _valueString;
                            }
                            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                                _valueString += ",";
                            }

                            itemValueStringList.clear();
                            needRemoveMemberPojoList.forEach(item -> itemValueStringList.add(getMemberPojoExportString(modelCacheHelper, dimensionNumber, item)));
                            _valueString += "Remove(" + String.join(",", itemValueStringList) + ")";
                            return _valueString;
                        });
                        excelCellPojo.setValueString(viewNumber + valueString);
                    }
                });

                //（右等式部分）个体维度成员，取首个成员
                LambdaUtils.run(() -> {
                    // Right-side columns also follow the head formulas. A row formula is matched
                    // to its head formula by formula uuid, not by position in the list.
                    List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                    for (RuleBatchPlanFormulaPojo haedRightRuleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        List<String> individualDimensionNumberStringList = haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
                        if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                            ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                            excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                            excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                            continue;
                        }

                        RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> item.getFormulaPojo().getUuidString().equals(haedRightRuleBatchPlanFormulaPojo.getFormulaPojo().getUuidString()));

                        for (String dimensionNumberString : individualDimensionNumberStringList) {

                            ExcelCellPojo excelCellPojo = new ExcelCellPojo();
                            excelRowPojo.getExcelCellPojoList().add(excelCellPojo);
                            excelCellPojo.setExcelStylePojo(normalExcelStylePojo);
                            // When no row formula matches, an empty cell is still added for each
                            // individual dimension, so later columns do not shift left.
                            if (ruleBatchPlanFormulaPojo == null) {
                                continue;
                            }

                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> item.getDimensionNumberString().equals(dimensionNumberString));
                            if (ruleBatchPlanScopePojo == null) {
                                continue;
                            }
                            if (CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                                continue;
                            }
                            // Only the first member of each individual-dimension scope is
                            // exported. Any further members are dropped from this sheet.
                            MemberPojo memberPojo = ruleBatchPlanScopePojo.getMemberPojoList().get(0);

                            String viewNumber = "";
                            if (!View.NoViewDimNums.contains(dimensionNumberString)) {
                                viewNumber = memberPojo.getViewNumberString() + ":";
                            }
                            // The stored member number is used unless the model cache resolves the
                            // member, in which case its display number replaces it, matching the
                            // note's rule that members are given by display number.
                            String showNumber = memberPojo.getMemberNumberString();
                            Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
                            if (member != null) {
                                showNumber = member.getShowNumber();
                            }

                            excelCellPojo.setValueString(viewNumber + showNumber);


                        }
                    }
                });

                LambdaUtils.forEach(excelRowPojo.getExcelCellPojoList(), (index, excelCellPojo) -> {
                    excelCellPojo.setColInteger(index);
                });
            }
        });

        // The max row count equals the number of rows built: 4 header rows plus one per exported
        // data row.
        sheetPojo.setMaxRowInteger(sheetPojo.getExcelRowPojoList().size());
        return sheetPojo;
    }

}
