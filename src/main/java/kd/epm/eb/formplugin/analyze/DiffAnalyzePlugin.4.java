package kd.epm.eb.formplugin.analyze;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;

public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener,
        ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions,
        DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

    /** 维度标识对应f7控件标识 */
    private Map<String, String> dimCtrlKeyMap = null;

    /** 维度信息 */
    private List<Dimension> allDims = null;

    /**
     * View ids keyed by dimension number and entry row index.
     */
    private Map<String, Long> entryDimemsionViews = null;

    private Map<String, Object> configMap = null;

    /**
     * The analysis scheme last loaded by setMultiSelectMembers.
     */
    private DiffAnalyzeScheme scheme = null;

    /** 权限控制视图 */
    private IMemberPermCache memberPerm;

    /** 默认成员 */
    private Map<String, Long> defaultDimMember = null;

    /**
     * 获取传入维度Layout的成员默认数据
     */
    private kd.epm.eb.common.model.Dimension getInitColDimension() {
        String dimNumber = getCurrentColDimension();
        // Without a column dimension there is nothing to build.
        if (dimNumber == null) {
            return null;
        }
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension
                .loadFormCache(getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);

        String str = getCache(getF7KeyDimMapMul().get(dimNumber));
        List<Map<String, String>> mulSelectMap = null;
        if (str != null) {
            mulSelectMap = SerializationUtils.fromJsonString(str, List.class);
        }

        // Each cached multi-select entry carries a number and a scope. Members that cannot be
        // resolved are skipped, and scope must parse as an int or parseInt throws.
        if (mulSelectMap != null && mulSelectMap.size() > 0) {
            mulSelectMap.forEach(m -> {
                Member cacheMember = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(),
                        dimNumber, getDimensionViews().get(dimNumber), m.get("number"));
                if (cacheMember != null) {
                    kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member
                            .loadFormCache(cacheMember);
                    member.setRange(Integer.parseInt(m.get("scope")));
                    dimension.add(member);
                }
            });
        } else {
            // With no cached selection, the member numbered the same as the dimension is used,
            // with range DIRECTSUB_EXCLUDE.
            Member cacheMember = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(),
                    dimNumber, getDimensionViews().get(dimNumber), dimNumber);
            if (cacheMember != null) {
                kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFormCache(cacheMember);
                member.setRange(RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                dimension.add(member);
            }
        }
        return dimension;
    }

    /**
     * 对分析列数据的维度成员进行调整
     */
    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        // A null scheme, or one without analysis columns, is returned as it is.
        if (scheme == null || scheme.getAnalyzeColumns() == null) {
            return scheme;
        }

        List<DiffAnalyzeScheme.DiffAnalyzeColumn> analysisColumns = scheme.getAnalyzeColumns();// 分析列
        entryDimemsionViews = getEntryDimensionViews();
        Long viewId = 0L;
        Member member = null;
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity1");

        dimCtrlKeyMap = getDimCtrlKeyMap();
        // Counts every analysis column, skipped ones included, so it stays equal to the entry row
        // position used by setEnable and setValue.
        int index = 0;
        for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : analysisColumns) {
            IDataRow dataRow = analysisColumn.getDataRow();
            if (dataRow == null || dataRow.getDataRowType().getIndex() != DataRowEnum.DATA.getIndex()
                    || dataRow.getMetas() == null) {
                ++index;
                continue;
            }
            // dataRow.getMetas()：<维度编号,成员编号> ;例：<cxx,xxxxxx>；<_DIMVIEW_cxx,视图ID>；<cxx,_SECOND_PAGE>
            Iterator<Map.Entry<String, String>> itor = dataRow.getMetas().entrySet().iterator();
            while (itor.hasNext()) {
                // Reset for every entry so a view id found for an earlier dimension is not used
                // for this lookup or permission check.
                viewId = 0L;
                Map.Entry<String, String> entry = itor.next();
                String dimNumber = entry.getKey();// 维度编码
                String memberNumber = entry.getValue();// 默认成员编码
                String rowIndex = dataRow.getIndex();
                // A second-page marker is cleared first, then filled from the entry row whose
                // col_index1 equals this data row's index. If no row matches or the F7 is empty,
                // the meta stays null.
                if ("_SECOND_PAGE".equals(memberNumber)) {
                    entry.setValue(null);
                    String ctrlkey = getF7KeyDimMap2().get(dimNumber);
                    for (DynamicObject d : dynamicObjects) {
                        if (rowIndex == null || !rowIndex.equals(d.getString("col_index1"))) {
                            continue;
                        }
                        DynamicObject dynamicObject = d.getDynamicObject(ctrlkey);
                        if (dynamicObject != null) {
                            entry.setValue(dynamicObject.getString("number"));
                            break;
                        }
                    }

                    // 处理多视图部分
                    viewId = entryDimemsionViews.get(dimNumber + "_" + rowIndex);
                    if (IDUtils.isNotNull(viewId)) {
                        dataRow.getDimensionViews().put(dimNumber, viewId);
                    }

                } else if (memberNumber != null) {
                    // View entries are moved into the data row's dimension views and then dropped
                    // through the iterator; only iterator removal keeps this loop valid while it
                    // changes the metas map.
                    if (dimNumber.startsWith("_DIMVIEW_")) {// 数据表中存放的key是_DIMVIEW_cxx，放置视图id到viewMap，去除分组key
                        dataRow.getDimensionViews().put(dimNumber.replaceAll("_DIMVIEW_", ""),
                                IDUtils.toLong(memberNumber));
                        itor.remove();
                    } else if (!dimNumber.startsWith("_DIMVIEW_")) {// 其它非视图信息

                        Object viewIdObj = null;
                        // A view already on the data row takes priority. A null id, or an id with
                        // no eb_dimensionview record, falls back to looking the member up without
                        // a view.
                        if ((viewIdObj = dataRow.getDimensionViews().get(dimNumber)) != null) {
                            viewId = IDUtils.toLong(viewIdObj);
                            if (IDUtils.isNull(viewId)) {
                                member = getModelCacheHelper().getMember(dimNumber, null, memberNumber);
                            } else {
                                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewIdObj);
                                if (exists) {
                                    member = getModelCacheHelper().getMember(dimNumber, viewId, memberNumber);
                                } else {
                                    member = getModelCacheHelper().getMember(dimNumber, null, memberNumber);
                                }
                            }
                        } else {
                            // A _DIMVIEW_ meta for this dimension that the loop has not reached
                            // yet still supplies the view id.
                            if (dataRow.getMetas().containsKey("_DIMVIEW_" + dimNumber)) {
                                viewId = IDUtils.toLong(dataRow.getMetas().get("_DIMVIEW_" + dimNumber));
                            }
                            member = getModelCacheHelper().getMember(dimNumber, viewId, memberNumber);
                        }

                        // 获取缓存中成员信息设置更新
                        String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p1";
                        String _rowIndex = dataRow.getIndex();

                        // Page controls are cached under the control key itself. Other controls
                        // use "lastselect_" plus the row index when there is one, e.g. row "2"
                        // gives "lastselect_2" followed by the control key.
                        String cachekey = ctrlKey;
                        if (!ctrlKey.contains("ebf7_page_")) {
                            cachekey = _rowIndex != null ? "lastselect_" + _rowIndex + ctrlKey
                                    : "lastselect_" + ctrlKey;
                        }
                        Member member_ = null;

                        // The cached last selection holds a member id. When it resolves, it
                        // replaces the member found by number.
                        String cache = getCache(cachekey);
                        if (StringUtils.isNotEmpty(cache)) {
                            if ((viewIdObj = dataRow.getDimensionViews().get(dimNumber)) != null) {
                                viewId = IDUtils.toLong(viewIdObj);

                                // ID存放值流程
                                if (IDUtils.isNull(viewId)) {
                                    member_ = getModelCacheHelper().getMember(dimNumber, null,
                                            IDUtils.toLong(cache));
                                } else {
                                    boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                                    if (!exists) {
                                        member_ = getModelCacheHelper().getMember(dimNumber, null,
                                                IDUtils.toLong(cache));
                                    } else {
                                        member_ = getModelCacheHelper().getMember(dimNumber, viewId,
                                                IDUtils.toLong(cache));
                                    }

                                }
                            } else {
                                // 无视图id信息
                                member_ = getModelCacheHelper().getMember(dimNumber, null, IDUtils.toLong(cache));
                            }
                        }
                        if (member_ != null) {
                            member = member_;
                        }

                        // When the member is missing or not permitted, the row's F7 value is used
                        // instead. Otherwise the meta is set to null and the control is cleared.
                        // In both cases the control on row index is enabled and refreshed.
                        if (member == null || getMemberPerm().isNoperm(dimNumber, memberNumber, viewId)) {

                            // 成员为空或无权限处理
                            Long f7Value = getF7Value(ctrlKey, dimNumber, _rowIndex, null);
                            if (IDUtils.isNotNull(f7Value)) {
                                member = getModelCacheHelper().getMember(dimNumber, null, f7Value);
                                if (member != null) {
                                    dataRow.getMetas().put(dimNumber, member.getNumber());
                                    getView().setEnable(true, index, new String[]{ctrlKey});
                                    getModel().setValue(ctrlKey, f7Value, index);
                                    getView().updateView(ctrlKey, index);
                                } else {
                                    dataRow.getMetas().put(dimNumber, null);
                                    getView().setEnable(true, index, new String[]{ctrlKey});
                                    getModel().setValue(ctrlKey, null, index);
                                    getView().updateView(ctrlKey, index);
                                }
                            } else {
                                dataRow.getMetas().put(dimNumber, null);
                                getView().setEnable(true, index, new String[]{ctrlKey});
                                getModel().setValue(ctrlKey, null, index);
                                getView().updateView(ctrlKey, index);
                            }
                        } else {
                            dataRow.getMetas().put(dimNumber, member.getNumber());
                        }
                    }
                }
            }
            ++index;
        }
        return scheme;
    }

    /**
     * 公共维度对象集合(单选)
     */
    private List<kd.epm.eb.common.model.Dimension> getCommonDimension() {
        Map<String, String> f7Map = getF7KeyDimMap();
        List<Dimension> allDims = getAllDimension();
        String colDim = getCurrentColDimension();
        String rowDim = getCurrentRowDimension();
        String dimNumber = null;
        List<kd.epm.eb.common.model.Dimension> commonDims = new LinkedList<>();
        Set<String> schemeDims = getSchemeDims();

        for (Dimension cacheDim : allDims) {
            dimNumber = cacheDim.getNumber();
            // Column, row and scheme dimensions are excluded. Every other dimension is returned
            // even when its F7 is empty, in which case it has no member.
            if (dimNumber.equals(colDim) || dimNumber.equals(rowDim) || schemeDims.contains(dimNumber)) {
                continue;
            }

            kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(cacheDim);
            kd.epm.eb.common.model.Member member = null;
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Map.get(dimNumber));
            if (dynamicObject != null) {
                member = kd.epm.eb.common.model.Member.loadFromDynamicObject(dynamicObject);
                dimension.add(member);
            }
            commonDims.add(dimension);
        }
        return commonDims;
    }

    /**
     * 获取权限管理视图
     */
    @Override
    public IMemberPermCache getMemberPerm() {
        // Built once on first use and reused for the life of this plugin instance.
        if (memberPerm == null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelId(), getBusModelId(), null);
        }
        return memberPerm;
    }

    /**
     * 设置多选数据
     *
     * @param dimNumber 维度编码
     * @param members   成员信息
     */
    @Override
    public void setMultiSelectMembers(String dimNumber, List<kd.epm.eb.common.model.Member> members) {
        if (dimNumber == null) {
            return;
        }

        // With no members given, the stored default member is used. Otherwise the dimension root
        // is expanded with range ALL, or ALL_EXCLUDE for the Entity dimension so its root is left
        // out.
        if (members == null) {
            if (defaultDimMember != null && defaultDimMember.containsKey(dimNumber)) {
                Member m = getModelCacheHelper().getMember(dimNumber, getDimensionViews().get(dimNumber),
                        defaultDimMember.get(dimNumber));
                if (m != null) {
                    members = Collections.singletonList(kd.epm.eb.common.model.Member.loadFormCache(m));
                }
            } else {
                // 获取该维度的根节点,并且排除组织维度的根节点
                int range = SysDimensionEnum.Entity.getNumber().equals(dimNumber) ? RangeEnum.ALL_EXCLUDE.getIndex()
                        : RangeEnum.ALL.getIndex();
                Member rootMember = getModelCacheHelper().getRootMember(dimNumber, getDimensionViews().get(dimNumber));
                members = DiffAnalyzeHelper
                        .fromCacheMembers(DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(),
                                getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), rootMember.getNumber(),
                                range));
            }
            // An empty default leaves the selection untouched, because no callback is fired.
            if (members == null || members.isEmpty()) {
                return;
            }
            // 默认当期和次年的预算期间
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                scheme = getSchemeConfig();
                // This local map shadows the configMap field.
                Map<String, String> configMap = new HashMap<>(8);
                if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
                    configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                }

                if (configMap.containsKey("ebf7_page_budgetperiod")) {
                    String value = configMap.get("ebf7_page_budgetperiod");
                    if (StringUtils.isNotEmpty(value)) {
                        List<Map<String, String>> list = SerializationUtils.fromJsonString(value, List.class);
                        List<String> numList = new ArrayList<>(8);
                        for (Map<String, String> mem : list) {
                            numList.add(mem.get("number"));
                        }
                        members = members.stream().filter(m -> numList.contains(m.getNumber()))
                                .collect(Collectors.toList());

                    }

                } else {
                    members = DiffAnalyzeHelper.defaultCurrentNextYear(members);
                }
            }
        }

        // Each member becomes a selected row with memberid, name, number and scope. The rows are
        // replayed through closedCallBack as if the multi-select F7 had closed, and a dimension
        // with no multi-select key gets no callback.
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        if (members != null) {
            for (kd.epm.eb.common.model.Member member : members) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
                dataMap.put("memberid", member.getId());
                dataMap.put("name", member.getName());
                dataMap.put("number", member.getNumber());
                dataMap.put("scope", member.getRange());

                selectedRow.setDataMap(dataMap);
                listSelectedRows.add(selectedRow);
            }
        }

        String multiKey = getF7KeyDimMapMul().get(dimNumber);
        if (multiKey != null) {
            ClosedCallBackEvent closedCallBackEvent = new ClosedCallBackEvent(this, multiKey, listSelectedRows);
            closedCallBack(closedCallBackEvent);
        }

    }

    /**
     * 校验体系、数据集和分析方案是否已选择
     */
    public void verify() {
        // Checks run in order of model, dataset and then scheme, so only the first missing one is
        // reported.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin"));
        }
        if (getDatasetId() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择数据集。", "DiffAnalyzePlugin_14", "epm-eb-formplugin"));
        }
        if (getSchemeConfig() == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin"));
        }
    }

    public void doubleClickLockedCell(int row, int col) {
    }


}
