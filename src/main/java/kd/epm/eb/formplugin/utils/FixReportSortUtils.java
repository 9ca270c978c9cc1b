/*
 * Orders the rows of floating report areas, where each row holds one member number per floating
 * dimension in colItems. sortByPageConfig walks every area. When sortInfoMap has settings for the
 * area and its range type is 0, it turns the setting maps into DTOs and fills member names through
 * buildMemberName when a name sort is asked. It then chains comparators in sortByUserConfig.
 * Otherwise defaultSort sorts by member number, then either reapplies a remembered row order or
 * ranks rows by their position in an ordered member tree. All sorting happens in place on the
 * lists held by FloatRows.
 */
package kd.epm.eb.formplugin.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class FixReportSortUtils {

    /**
     * Returns the three sort menu entries in the fixed order ascending, descending, custom. Each
     * map carries a localized "text" and a "name" key (orderByAsc, orderByDesc, orderByCustom).
     */
    public static List<Map<String, Object>> getSubMenus() {
        List<Map<String, Object>> subMenus = new LinkedList<>();
        Map<String, Object> subMenu1 = new HashMap<>();
        subMenu1.put("text", ResManager.loadKDString("升序", "FixReportSortUtils_1", "epm-eb-formplugin"));
        subMenu1.put("name", "orderByAsc");
        Map<String, Object> subMenu2 = new HashMap<>();
        subMenu2.put("text", ResManager.loadKDString("降序", "FixReportSortUtils_2", "epm-eb-formplugin"));
        subMenu2.put("name", "orderByDesc");
        Map<String, Object> subMenu3 = new HashMap<>();
        subMenu3.put("text", ResManager.loadKDString("自定义排序", "FixReportSortUtils_3", "epm-eb-formplugin"));
        subMenu3.put("name", "orderByCustom");
        subMenus.add(subMenu1);
        subMenus.add(subMenu2);
        subMenus.add(subMenu3);
        return subMenus;
    }

    /**
     * Appends the member name for each floating dimension to every row's colItemNames, creating
     * the list when it is absent. The outer loop runs over dimensions and the inner loop over
     * rows, so each row gains names in dimension order. When every member is found, position j of
     * colItemNames matches position j of colItems. Rows whose colItems count differs from the
     * dimension count get no names.
     */
    public static void buildMemberName(IModelCacheHelper modelCache, List<String> floatDims,
                                       List<FloatRows.FloatRow> floatRowList) {
        for (int j = 0; j < floatDims.size(); j++) {
            String s = floatDims.get(j);
            for (FloatRows.FloatRow row : floatRowList) {
                if (row.getColItems().size() == floatDims.size()) {
                    Dimension dimension = modelCache.getDimension(s);
                    if (dimension == null) {
                        // A dimension unknown to the model cache adds no name for this dimension
                        // on this row.
                        continue;
                    }
                    Member structOfMember = dimension.getStructOfMember(row.getColItems().get(j));
                    List<String> colItemNames = row.getColItemNames();
                    if (colItemNames == null) {
                        colItemNames = new ArrayList<>(row.getColItems().size());
                        row.setColItemNames(colItemNames);
                    }
                    // A member not found in the dimension adds nothing, so the later names in this
                    // row sit one place earlier than their colItems.
                    if (structOfMember != null) {
                        colItemNames.add(structOfMember.getName());
                    }
                }
                // 当前维度生成成员名称字段集合.
            }
        }
    }

    /**
     * Chains one comparator in sortInfo order: the first entry is the primary key and later
     * entries only break ties. It then sorts the area's row list in place. orderBy "0" compares
     * member numbers by natural String order. orderBy "1" compares colItemNames with a
     * Chinese-locale Collator, so buildMemberName must have run first. sortOrder "0" is ascending
     * and any other value is descending. Example: entries [B by number asc, A by name desc] order
     * rows by B's number, and rows equal on B by A's name from last to first.
     */
    public static void sortByUserConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo) {
        List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
        if (CollectionUtils.isEmpty(floatRowList)) {
            return;
        }
        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfo) {
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            String orderBy = fixReportSortDiminfoDto.getOrderBy();
            String sortOrder = fixReportSortDiminfoDto.getSortOrder();
            // Dimensions that are not floating in this area, and orderBy values other than "0" and
            // "1", add no key.
            if (index < 0) {
                continue;
            }
            if ("0".equals(orderBy)) {
                if ("0".equals(sortOrder)) {
                    // 升序
                    if (comparator == null) {
                        comparator = Comparator.comparing(x -> x.getColItems().get(index));
                    } else {
                        comparator = comparator.thenComparing(x -> x.getColItems().get(index));
                    }
                } else {
                    // 降序
                    if (comparator == null) {
                        comparator = Comparator.comparing(x -> x.getColItems().get(index),
                                Comparator.<String>reverseOrder());
                    } else {
                        comparator = comparator.thenComparing(x -> x.getColItems().get(index),
                                Comparator.<String>reverseOrder());
                    }
                }
            } else if ("1".equals(orderBy)) {
                final Collator instance = Collator.getInstance(Locale.CHINA);
                if ("0".equals(sortOrder)) {
                    // 升序
                    if (comparator == null) {
                        comparator = (o1, o2) -> {
                            return instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                        };
                    } else {
                        Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) -> {
                            return instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                        };
                        comparator = comparator.thenComparing(nameComparator);
                    }
                } else {
                    if (comparator == null) {
                        comparator = (o1, o2) -> {
                            return instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                        };
                    } else {
                        Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) -> {
                            return instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                        };
                        comparator = comparator.thenComparing(nameComparator);
                    }
                }
            }
        }
        // When no entry is usable, the rows keep their current order.
        if (comparator != null) {
            floatRowList.sort(comparator);
        }

    }

    /**
     * Sorts rows lexicographically over colItems: each later position is compared only while all
     * earlier ones are equal. Example: [A1, B2] and [A1, B1] tie on A1, then B2 > B1, so [A1, B1]
     * comes first. Every row needs at least one item, and the loop length is taken from the first
     * row of each pair.
     */
    public static void sortByMemberNumber(List<FloatRows.FloatRow> floatRowList) {
        Collections.sort(floatRowList, new Comparator<FloatRows.FloatRow>() {
            @Override
            public int compare(FloatRows.FloatRow o1, FloatRows.FloatRow o2) {
                int c = o1.getColItems().get(0).compareTo(o2.getColItems().get(0));
                if (c == 0) {
                    for (int i = 1; i < o1.getColItems().size(); i++) {
                        c = o1.getColItems().get(i).compareTo(o2.getColItems().get(i));
                        if (c != 0) {
                            break;
                        }
                    }
                }
                return c;
            }
        });
    }

    /**
     * Orders rows by the integers in each row's sortSeq, one slot per floating dimension, which
     * defaultSort fills with the member's position in the ordered member tree. Entries apply in
     * sortInfo order as primary, then tie-breaking, keys. levelCombo "0" sorts ascending, "1"
     * sorts descending, and other values are skipped. A position of -1 sorts first ascending and
     * last descending.
     */
    public static void sortTotalRowByTemplateConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo) {
        List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
        if (CollectionUtils.isEmpty(floatRowList)) {
            return;
        }
        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfo) {
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            if (index < 0) {
                continue;
            }
            String levelCombo = fixReportSortDiminfoDto.getLevelCombo();
            if ("0".equals(levelCombo)) {
                if (comparator == null) {
                    comparator = Comparator.comparing(x -> x.getSortSeq()[index]);
                } else {
                    comparator = comparator.thenComparing(x -> x.getSortSeq()[index]);
                }
            } else if ("1".equals(levelCombo)) {
                if (comparator == null) {
                    comparator = Comparator.comparing(x -> x.getSortSeq()[index],
                            Comparator.<Integer>reverseOrder());
                } else {
                    comparator = comparator.thenComparing(x -> x.getSortSeq()[index],
                            Comparator.<Integer>reverseOrder());
                }
            }
        }
        if (comparator != null) {
            floatRowList.sort(comparator);
        }
    }

    /**
     * Sorts every floating area. Settings are looked up by the area's number, and the range type
     * stays 0 when no template area matches. Only a non-empty setting with range type 0 goes
     * through the user sort; all other areas go to defaultSort with the same index i.
     */
    public static void sortByPageConfig(List<FloatRows> floatRows, Map<String, List<Map<String, Object>>> sortInfoMap,
                                        ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, List<FloatRows> floatMemberInfo) {
        for (int i = 0; i < floatRows.size(); i++) {
            FloatRows floatRow = floatRows.get(i);
            List<String> floatDims = floatRow.getFloatDims();
            List<FloatRows.FloatRow> floatRowList = floatRow.getFloatRows();
            List<Map<String, Object>> sortDiminfoDtos = sortInfoMap.get(floatRow.getNumber());
            IMultiAreaSetting areaSetting = FixReportSortUtils.getAreaRange(floatRow,templateModel);
            int rangeType = 0;
            if (areaSetting != null) {
                // The float info is picked by the area's seq among the template area's float
                // infos.
                MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
                rangeType = floatInfo.getRangeType();
            }
            if (CollectionUtils.isNotEmpty(sortDiminfoDtos) && rangeType == 0) {
                List<FixReportSortDiminfoDto> userSortMap = new ArrayList<>(sortDiminfoDtos.size());
                // Settings are read in floatDims order, and only the first entry per dimension is
                // kept. Entries for dimensions not in floatDims are dropped.
                for (String floatDim : floatDims) {
                    // 遍历模板配置信息,和结果集的浮动维度保持一致顺序
                    boolean isBuildName = false;
                    for (Map<String, Object> sortDiminfoDto : sortDiminfoDtos) {
                        if (String.valueOf(sortDiminfoDto.get("dimnumber")).equals(floatDim)) {
                            FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto();
                            // Name sorting reads colItemNames, so names are built before
                            // sortByUserConfig runs.
                            if ("1".equals(String.valueOf(sortDiminfoDto.get("orderBy")))
                                    && !isBuildName) {
                                FixReportSortUtils.buildMemberName(modelCacheHelper, floatDims, floatRowList);
                                isBuildName = true;
                            }
                            // Map values are cast directly: "orderBy" and "sortOrder" must be
                            // Strings, "index" an Integer and "custom" a Boolean, or a
                            // ClassCastException is thrown.
                            temp.setOrderBy((String) sortDiminfoDto.get("orderBy"));
                            temp.setIndex((Integer) sortDiminfoDto.get("index"));
                            temp.setSortOrder((String) sortDiminfoDto.get("sortOrder"));
                            temp.setDimnumber(floatDim);
                            temp.setCustom((Boolean) sortDiminfoDto.get("custom"));
                            userSortMap.add(temp);
                            break;
                        }
                    }
                }
                // The entry with the smallest "index" becomes the primary sort key, whatever the
                // dimension order.
                userSortMap.sort((a, b) -> {
                    return Integer.compare(a.getIndex(), b.getIndex());
                });
                FixReportSortUtils.sortByUserConfig(floatRow, userSortMap);
            } else {
                defaultSort(floatRows, floatMemberInfo, i, templateModel);
            }
        }
    }

    /**
     * Gives area i its default order. Rows are first sorted by member number. With range type 0, a
     * remembered order is reapplied when floatMemberInfo holds an area equal to this one. With any
     * other range type and total row sort rules configured, each row gets its position in the
     * ordered member tree and is sorted on that.
     */
    public static void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i, ITemplateModel templateModel) {
        FloatRows floatRow = floatRows.get(i);
        IMultiAreaSetting areaSetting = FixReportSortUtils.getAreaRange(floatRow,templateModel);
        int rangeType = 0;
        if (areaSetting != null) {
            rangeType = ((MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq())).getRangeType();
        }
        //若总控配置总行排序规则则需要重新排序
        List<FixReportSortDiminfoDto> totalRowSortInfo = new ArrayList<>(16);
        if (areaSetting != null) {
            MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
            rangeType = floatInfo.getRangeType();
            totalRowSortInfo = floatInfo.getTotalRowSortInfos();
        }
        List<FloatRows.FloatRow> floatRowList = floatRow.getFloatRows();
        // This number order stays final when nothing below applies. It also decides the order of
        // rows that are not yet remembered.
        FixReportSortUtils.sortByMemberNumber(floatRowList);
        /**
         * 如果前面设置过表页排序,那么floatMemberInfo中会保存浮动行的信息,否者默认理论顺序
         */
        if (rangeType == 0) {
            if (floatMemberInfo != null && floatMemberInfo.size() > 0) {
                for (FloatRows rows : floatMemberInfo) {
                    // Matching uses FloatRows.equals, and the HashSets below rely on FloatRow
                    // equals and hashCode.
                    if (floatRow.equals(rows)) {
                        List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows(); //查询出的结果集
                        List<String> floatDims = floatRow.getFloatDims(); //维度
                        List<FloatRows.FloatRow> recordFloatRow = rows.getFloatRows();//缓存中的结果集
                        if (CollectionUtils.isEmpty(queryFloatRow) || CollectionUtils.isEmpty(recordFloatRow)) {
                            continue;
                        }
                        //1.把缓存中的结果集中移除掉查询出来的结果集没有的.
                        HashSet<FloatRows.FloatRow> querySet = new HashSet<>(queryFloatRow);
                        // Removes from the remembered list, in place, rows the query no longer
                        // returns and rows whose item count does not match the dimension count.
                        Iterator<FloatRows.FloatRow> iterator = recordFloatRow.iterator();
                        while (iterator.hasNext()) {
                            FloatRows.FloatRow next = iterator.next();
                            if (next.getColItems().size() == floatDims.size()) {
                                if (!querySet.contains(next)) {
                                    iterator.remove();
                                }
                            } else {
                                iterator.remove();
                            }

                        }
                        querySet.clear();
                        //2.计算出缓存中的结果集没有的,添加到recordFloatRow这个结果集的末尾
                        HashSet<FloatRows.FloatRow> recordSet = new HashSet<>(recordFloatRow);
                        // Query rows absent from the remembered list keep their member-number
                        // order and go after the remembered ones. Example: query [a, b, c] and
                        // remembered [c, x, a] give remembered [c, a], new [b], final [c, a, b].
                        List<FloatRows.FloatRow> notInRecord = new ArrayList<>(16);
                        for (Iterator<FloatRows.FloatRow> iterator1 = queryFloatRow.iterator(); iterator1.hasNext(); ) {
                            FloatRows.FloatRow next = iterator1.next();
                            if (!recordSet.contains(next)) {
                                notInRecord.add(next);
                            }
                        }
                        recordSet.clear();
                        // The query list is refilled in place, so floatRow itself holds the new
                        // order.
                        queryFloatRow.clear();
                        queryFloatRow.addAll(recordFloatRow);
                        queryFloatRow.addAll(notInRecord);
                    }
                }
            }
        } else {
            if (CollectionUtils.isNotEmpty(totalRowSortInfo)) {
                IModelCacheHelper modelCacheHelper =
                        ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
                for (FixReportSortDiminfoDto fixReportSortDiminfoDto : totalRowSortInfo) {
                    int index = floatRow.getFloatDims().indexOf(fixReportSortDiminfoDto.getDimnumber());
                    if (index < 0) {
                        continue;
                    }
                    // The range type is non-zero only when areaSetting was found, so areaSetting
                    // is set in this branch.
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), templateModel.getTemplateBaseInfo().getDatasetID(), fixReportSortDiminfoDto.getDimnumber(), areaSetting.getAreaRangeStart());
                    // Looks up the member numbered like the dimension under the resolved view and
                    // flattens its tree in the configured order.
                    Member member = modelCacheHelper.getMember(fixReportSortDiminfoDto.getDimnumber(), viewId, fixReportSortDiminfoDto.getDimnumber());
                    List<Member> allMembers = getAllMembers(member, fixReportSortDiminfoDto.getOrderBy(), fixReportSortDiminfoDto.getSortOrder(), fixReportSortDiminfoDto.getLevelCombo());
                    List<String> collect = allMembers.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                    for (FloatRows.FloatRow row : floatRow.getFloatRows()) {
                        // Each row's slot for this dimension gets the member's position in the
                        // flattened list, or -1 when its number is not there.
                        int index1 = collect.indexOf(row.getColItems().get(index));
                        row.getSortSeq()[index] = index1;
                    }
                }
                // With levelCombo "1", getAllMembers reverses sibling order and this sort takes
                // positions descending, so each member follows its descendants. Example, by number
                // with sortOrder "0": root R with children X, Y, where X has children x1, x2, is
                // flattened as R, Y, X, x2, x1 and ends as x1, x2, X, Y, R.
                sortTotalRowByTemplateConfig(floatRow, totalRowSortInfo);
            }
        }
    }

    /**
     * Returns the first template area whose range text starts with the area number plus a colon,
     * or null when none does. The colon keeps area "F1" from matching a range starting with "F10".
     */
    public static IMultiAreaSetting getAreaRange(FloatRows floatRow, ITemplateModel templateModel) {
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
                return areaRange;
            }
        }
        return null;
    }

    /**
     * Flattens the member tree in pre-order: the member itself, then each child subtree in sorted
     * order. The children list of each visited member is sorted in place. orderBy "0" compares
     * numbers ignoring case. Any other orderBy compares names with a Collator for the request
     * language, and an empty name compares equal to anything. levelCombo "0" sorts ascending for
     * sortBy "0" and descending otherwise; any other levelCombo inverts this. Example: numbers b,
     * A, C with levelCombo "0" and sortBy "0" give A, b, C.
     */
    public static List<Member> getAllMembers(Member member, @NotNull String orderBy, @NotNull String sortBy, @NotNull String levelCombo) {
        List<Member> members = new ArrayList<>();
        members.add(member);
        List<Member> children = member.getChildren();
        if (children != null && !children.isEmpty()) {
            children.sort((o1, o2) -> {
                if ("0".equals(orderBy)) {
                    if ("0".equals(levelCombo)) {
                        if ("0".equals(sortBy)) {
                            return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                        } else {
                            return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                        }
                    } else {
                        if ("0".equals(sortBy)) {
                            return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                        } else {
                            return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                        }
                    }
                } else {
                    Collator instance = Collator.getInstance(RequestContext.get().getLang().getLocale());
                    if (StringUtils.isEmpty(o1.getName())||StringUtils.isEmpty(o2.getName())){
                        return 0;
                    }
                    if ("0".equals(levelCombo)) {
                        if ("0".equals(sortBy)) {
                            return instance.compare(o1.getName(), o2.getName());
                        } else {
                            return instance.compare(o2.getName(), o1.getName());
                        }
                    } else {
                        if ("0".equals(sortBy)) {
                            return instance.compare(o2.getName(), o1.getName());
                        } else {
                            return instance.compare(o1.getName(), o2.getName());
                        }
                    }
                }
            });

            for (Member temp : children) {
                members.addAll(getAllMembers(temp, orderBy, sortBy, levelCombo));
            }
        }
        return members;
    }}
