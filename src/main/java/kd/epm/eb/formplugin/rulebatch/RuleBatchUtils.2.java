package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.base.CommonComponentUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

    public static Pair<ElementPojo, Map<String, RuleBatchCellPojo>> getTableElementPojoAndUpdateCache(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 单元格信息，按唯一键收集
        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = new HashMap<String, RuleBatchCellPojo>(16);

        // 维度模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        // Use the head row from the plan if present. Otherwise derive it from the template row and
        // store it on the plan, so later calls reuse it without deriving it again.
        RuleBatchPlanRowPojo headRuleBatchPlanRowPojo = ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo();
        if (headRuleBatchPlanRowPojo == null) {
            headRuleBatchPlanRowPojo = RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(headRuleBatchPlanRowPojo);
        }

        // 公共组件id
        String commonComponentIdString = CommonComponentUtils.getCommonComponentIdString("rulebatch_customcontrolap", ruleBatchPlanPojo.getPageIdString());

        // 设置序号
        LambdaUtils.run(() -> {
            // Order numbers are 1-based by list position and are rewritten on every build, so they
            // stay consecutive after rows are added, removed or moved.
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // For example, a list of three rows gets orders 1, 2 and 3, and the body's order
            // column shows these values.
            for (int i = 0; i < ruleBatchPlanRowPojoList.size(); i++) {
                RuleBatchPlanRowPojo pojo = ruleBatchPlanRowPojoList.get(i);
                pojo.setOrderLong(ObjUtils.getLong(i + 1));
            }
        });

        // 计算头部信息
        // 左等式
        RuleBatchPlanFormulaPojo headLeftRuleBatchPlanFormulaPojo = headRuleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // 右等式集合
        List<RuleBatchPlanFormulaPojo> headRightRuleBatchPlanFormulaPojoList = headRuleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();

        // 数据表格
        ElementPojo tableElementPojo = ElementUtils.create("table").setElementPojoList(new ArrayList<>(16));

        // thead is sticky at top 0 with z-index 3 so the three header rows stay above the fixed
        // first columns while the table body scrolls under them.
        ElementPojo theadElementPojo = ElementUtils.create("thead").setStylePojo(new StylePojo().setPositionString("sticky").setZindexString("3").setTopString("0")).setElementPojoList(new ArrayList<>(16));
        ElementPojo tbodyElementPojo = ElementUtils.create("tbody").setElementPojoList(new ArrayList<>(16));
        tableElementPojo.setElementPojoList(Lists.newArrayList(theadElementPojo, tbodyElementPojo));

        tableElementPojo.setAttributeMap(MapPlusUtils.getStringMap("border", "0", "cellspacing", "0", "cellpadding", "0"));

        LambdaUtils.run(() -> {
            // 表头
            // 第1行
            LambdaUtils.run(() -> {
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                // 第1列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    // The header has three rows, so rowspan 3 lets the checkbox column run the
                    // full header height; header row 2 therefore adds no cell for this column.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px"));

                    // 全选
                    LambdaUtils.run(() -> {
                        ElementPojo inputElementPojo = ElementUtils.create("input");

                        Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", "select_all");
                        // The checkbox is checked only when the flag is Boolean.TRUE; a null flag
                        // means unchecked.
                        if (Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                            attributeMap.put("checked", "true");
                        }
                        inputElementPojo.setAttributeMap(attributeMap);
                        inputElementPojo.setSingleBoolean(true);

                        tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));

                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");

                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        // Each clickable cell gets a new global id as its key. The click event
                        // sends only this id, and the server looks up the cell in the returned map
                        // to know the cell type and row.
                        ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                        ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);
                        ruleBatchCellPojo.setTypeString("select_all");

                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
                        eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

                        // The onclick is put into the same map after setAttributeMap, so this
                        // works only if the element holds this map rather than a copy.
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                });

                // 第2列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "3"));
                    // Left 40px equals the 40px width of the checkbox column, so the order number
                    // sticks right after it when scrolling sideways.
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("40px").setLeftString("40px"));
                    tdElementPojo.setValueString(ResManager.loadKDString("序号", "RuleBatchUtils_9", "epm-eb-formplugin", new Object[0]));
                });

                // 第3|4|5|6列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px").setLeftString("80px"));
                    // One header cell spans the four rule info columns (code, name, status, note)
                    // and two rows; row 3 then adds those four cells, at lefts 80, 120, 160 and
                    // 200px.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2", "colspan", "4"));
                    tdElementPojo.setValueString(ResManager.loadKDString("规则信息", "RuleBatchUtils_1", "epm-eb-formplugin", new Object[0]));
                });

                // 左等式适用范围
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th");
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setStylePojo(new StylePojo().setWidthString("200px"));

                    // Colspan is the number of individual range entries on the template row. It
                    // has to match the number of left-side dimension cells in row 3 and in each
                    // body row, or the columns shift.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("rowspan", "2",
                            "colspan", ObjUtils.getString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIndividualRuleRangePojoList().size())));
                    tdElementPojo.setValueString(ResManager.loadKDString("左等式适用范围", "RuleBatchUtils_2", "epm-eb-formplugin", new Object[0]));
                });

                // 右等式适用范围
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th");
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    // Colspan is the total of individual dimensions over all right-side formulas;
                    // formulas with a null or empty list add 0. For example, lists of sizes 2, 0
                    // and 3 give colspan 5.
                    int sumInt = headRightRuleBatchPlanFormulaPojoList.stream().mapToInt(item -> {
                        if (CollectionUtils.isEmpty(item.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            return 0;
                        } else {
                            return item.getFormulaPojo().getIndividualDimensionNumberStringList().size();
                        }
                    }).sum();
                    // When the sum is 0 the cell gets colspan "0"; this row sets no rowspan here,
                    // unlike the cells beside it.
                    tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(sumInt)));
                    tdElementPojo.setValueString(ResManager.loadKDString("右等式适用范围", "RuleBatchUtils_3", "epm-eb-formplugin", new Object[0]));
                });
            });

            // 第2行
            LambdaUtils.run(() -> {
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                LambdaUtils.run(() -> {
                    // 公式
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        // Formulas without individual dimensions are skipped in the same way as in
                        // the colspan sum above, so the header row 2 cells add up to that sum.
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }

                        ElementPojo tdElementPojo = ElementUtils.create("th");
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        // Each formula header spans as many columns as it has individual
                        // dimensions; row 3 then gives one cell per dimension in the same order.
                        tdElementPojo.setAttributeMap(MapPlusUtils.getStringMap("colspan", ObjUtils.getString(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList().size())));
                        tdElementPojo.setValueString(ruleBatchPlanFormulaPojo.getFormulaPojo().getValueString());
                    }
                });
            });

            // 第3行
            LambdaUtils.run(() -> {
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                theadElementPojo.getElementPojoList().add(trElementPojo);

                // 表头名字
                // 第1列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    LambdaUtils.run(() -> {
                        tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                        tdElementPojo.setStylePojo(new StylePojo().setLeftString("80px"));
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        elementPojo1.setValueString(ResManager.loadKDString("编码", "RuleBatchUtils_4", "epm-eb-formplugin", new Object[0]));
                    });
                    LambdaUtils.run(() -> {
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);
                        elementPojo1.setStylePojo(new StylePojo().setColorString("red"));
                        elementPojo1.setValueString("*");
                    });
                });

                // 第2列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setElementPojoList(new ArrayList<>(16));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    LambdaUtils.run(() -> {
                        tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column"));
                        tdElementPojo.setStylePojo(new StylePojo().setLeftString("120px"));
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        elementPojo1.setValueString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin", new Object[0]));
                    });
                    LambdaUtils.run(() -> {
                        ElementPojo elementPojo1 = ElementUtils.create("span");
                        tdElementPojo.getElementPojoList().add(elementPojo1);
                        elementPojo1.setStylePojo(new StylePojo().setColorString("red"));
                        elementPojo1.setValueString("*");
                    });
                });

                // 第3列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("160px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setValueString(ResManager.loadKDString("状态", "RuleBatchUtils_6", "epm-eb-formplugin", new Object[0]));
                });

                // 第4列
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("th").setClassStringList(Lists.newArrayList("fixed_column"));
                    tdElementPojo.setStylePojo(new StylePojo().setLeftString("200px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);
                    tdElementPojo.setValueString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin", new Object[0]));
                });

                // 左等式维度
                LambdaUtils.run(() -> {
                    // 左等式
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : headLeftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {
                        ElementPojo tdElementPojo = ElementUtils.create("th");
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        // The dimension is looked up by number in the model cache and its name is
                        // read with no null check, so every scope dimension number must exist in
                        // the model.
                        Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
                        tdElementPojo.setValueString(dimension.getName());
                    }
                });

                // 右等式维度
                LambdaUtils.run(() -> {
                    // 公式
                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : headRightRuleBatchPlanFormulaPojoList) {
                        if (CollectionUtils.isEmpty(ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList())) {
                            continue;
                        }
                        // The loop follows the same formula order and skipping rule as header row
                        // 2, so each dimension name sits under its own formula.
                        for (String dimensionNumberString : ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList()) {
                            ElementPojo tdElementPojo = ElementUtils.create("th");
                            trElementPojo.getElementPojoList().add(tdElementPojo);

                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            tdElementPojo.setValueString(dimension.getName());
                        }
                    }
                });
            });
        });

        // 表体
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // 适用范围
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(item -> item.name(), item -> item));

            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                ElementPojo trElementPojo = ElementUtils.create("tr").setElementPojoList(new ArrayList<>(16));
                tbodyElementPojo.getElementPojoList().add(trElementPojo);

                // 第1列，是否被选中
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    ElementPojo inputElementPojo = ElementUtils.create("input");
                    Map<String, String> attributeMap = MapPlusUtils.getStringMap("type", "checkbox", "value", ruleBatchPlanRowPojo.getIdString());
                    // A row is checked when its id is in the selected id list; a null or empty
                    // list leaves every row unchecked.
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getSelectRowIdStringList())
                            && ruleBatchPlanPojo.getSelectRowIdStringList().contains(ruleBatchPlanRowPojo.getIdString())) {
                        attributeMap.put("checked", "true");
                    }
                    inputElementPojo.setAttributeMap(attributeMap);
                    inputElementPojo.setSingleBoolean(true);

                    tdElementPojo.setElementPojoList(Lists.newArrayList(inputElementPojo));
                });

                // 第2列，序号
                LambdaUtils.run(() -> {
                    ElementPojo tdElementPojo = ElementUtils.create("td").setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("40px"));
                    trElementPojo.getElementPojoList().add(tdElementPojo);

                    tdElementPojo.setValueString(ObjUtils.getString(ruleBatchPlanRowPojo.getOrderLong()));
                });

                // 第3|4|5|6列，规则的编号、名称、状态、注释
                LambdaUtils.run(() -> {
                    // The order here fixes the order of body columns 3 to 6 and must match the
                    // header row 3 order: code, name, status, note.
                    ArrayList<String> ruleBatchTypeStringList = Lists.newArrayList("rule_batch_rule_info_number", "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note");
                    for (String ruleBatchTypeString : ruleBatchTypeStringList) {

                        ElementPojo tdElementPojo = ElementUtils.create("td").setElementPojoList(new ArrayList<>(16));
                        trElementPojo.getElementPojoList().add(tdElementPojo);

                        LambdaUtils.run(() -> {
                            // Each cell wraps its text in an inline-block div, so an edit or view
                            // icon added later sits on the same line.
                            ElementPojo elementPojo1 = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setDisplayString("inline-block"));
                            tdElementPojo.getElementPojoList().add(elementPojo1);

                            if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)) {
                                // 规则的编号
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("80px"));

                                // Only the code cell is a clickable link. Its click registers a
                                // cell with the row id and type "number", so the handler knows
                                // which rule to open.
                                elementPojo1.setClassStringList(Lists.newArrayList("link-color", "link-color-hover", "link-color-active", "cursor_pointer"));
                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNumberString());
                                LambdaUtils.run(() -> {
                                    EventPojo eventPojo1 = new EventPojo();
                                    eventPojo1.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                                    eventPojo1.setCustomControlKeyString("rulebatch_customcontrolap");
                                    eventPojo1.setPreventDefaultBoolean(true);
                                    eventPojo1.setMethodNameString("windowFrontMethodProxyV2");

                                    RuleBatchCellPojo ruleBatchCellPojo1 = new RuleBatchCellPojo();
                                    ruleBatchCellPojo1.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                                    ruleBatchCellPojo1.setTypeString(ruleBatchTypeString);
                                    ruleBatchCellPojo1.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                                    ruleBatchCellPojoMap.put(ruleBatchCellPojo1.getUniqueKeyString(), ruleBatchCellPojo1);

                                    EventExtraPojo eventExtraPojo1 = new EventExtraPojo();
                                    eventExtraPojo1.setMethodNameString("edit_rule_batch_cell");
                                    eventExtraPojo1.setIdString(ruleBatchCellPojo1.getUniqueKeyString());
                                    eventPojo1.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo1));

                                    elementPojo1.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo1)));
                                });
                            } else if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)) {
                                // 名称
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("120px"));

                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNameString());
                            } else if ("rule_batch_rule_info_status".equals(ruleBatchTypeString)) {
                                // 状态
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("160px"));

                                // Status shows as published only for Boolean.TRUE; null or false
                                // shows as unpublished.
                                if (Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                                    elementPojo1.setValueString(ResManager.loadKDString("发布", "RuleBatchPlugin_9", "epm-eb-formplugin", new Object[0]));
                                } else {
                                    elementPojo1.setValueString(ResManager.loadKDString("未发布", "RuleBatchPlugin_8", "epm-eb-formplugin", new Object[0]));
                                }
                            } else if ("rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                                // 注释
                                tdElementPojo.setClassStringList(Lists.newArrayList("fixed_column")).setStylePojo(new StylePojo().setLeftString("200px"));

                                elementPojo1.setValueString(ruleBatchPlanRowPojo.getNoteString());
                            }
                        });

                        // Code and status cells never get an icon; for a published rule no info
                        // cell gets an icon, so published rules cannot be edited here.
                        if ("rule_batch_rule_info_number".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_status".equals(ruleBatchTypeString)
                                || Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean())) {
                            // 如果是规则的编号、状态、已发布则不需要编辑按钮
                            continue;
                        }

                        // 创建编辑规则信息图标按钮
                        ElementPojo elementPojo1 = ElementUtils.create("i");

                        // 名称、注释标识为编辑，其余标识为查看
                        if ("rule_batch_rule_info_name".equals(ruleBatchTypeString)
                                || "rule_batch_rule_info_note".equals(ruleBatchTypeString)) {
                            // Only name and note can reach this branch, so the search icon branch
                            // is never taken with the current type list.
                            elementPojo1.setClassStringList(Lists.newArrayList("el-icon-edit", "link-color-hover", "link-color-active"));
                        } else {
                            elementPojo1.setClassStringList(Lists.newArrayList("el-icon-search", "link-color-hover", "link-color-active"));
                        }

                        tdElementPojo.getElementPojoList().add(elementPojo1);

                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(ruleBatchPlanPojo.getPageIdString());
                        eventPojo.setCustomControlKeyString("rulebatch_customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");

                        // Each icon has its own cell entry with the row id and column type.
                        // Clicking it sends only the unique key to the server's edit handler.
                        RuleBatchCellPojo ruleBatchCellPojo = new RuleBatchCellPojo();
                        ruleBatchCellPojo.setRowIdString(ruleBatchPlanRowPojo.getIdString());
                        ruleBatchCellPojo.setTypeString(ruleBatchTypeString);
                        ruleBatchCellPojo.setUniqueKeyString(StrUtils.getGlobalLongIdString());
                        ruleBatchCellPojoMap.put(ruleBatchCellPojo.getUniqueKeyString(), ruleBatchCellPojo);

                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("edit_rule_batch_cell");
                        eventExtraPojo.setIdString(ruleBatchCellPojo.getUniqueKeyString());
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));

                        elementPojo1.setAttributeMap(MapPlusUtils.getStringMap("onclick", EventUtils.getEventFunctionString(eventPojo)));
                    }

                });

                // 左等式适用范围
                setLeftScope(ruleBatchPlanPojo, modelCacheHelper, commonComponentIdString, rangeEnumMap, ruleBatchPlanRowPojo, trElementPojo, ruleBatchCellPojoMap);

                // 右等式适用范围
                setRightScope(ruleBatchPlanPojo, modelCacheHelper, commonComponentIdString, headRightRuleBatchPlanFormulaPojoList, ruleBatchPlanRowPojo, trElementPojo, ruleBatchCellPojoMap);
            }
        });

        // 创建一个表格元素div，设置属性resize为both
        ElementPojo elementPojo = ElementUtils.createDivElementPojo().setStylePojo(new StylePojo().setOverflowString("auto").setResizeString("both").setBackgroundColorString("white")).setElementPojoList(Lists.newArrayList(tableElementPojo));
        // The map keys are the ids placed in the onclick events. The caller must keep this map to
        // resolve later clicks; ids from an earlier build are not in this map.
        return Pair.of(elementPojo, ruleBatchCellPojoMap);
    }

}
