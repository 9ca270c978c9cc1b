package kd.epm.eb.formplugin.versionconstrast;

import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.DecimalEdit;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;

public class VersionConstrastHelper implements VersionConstrastConstants {

    private int WIDTH_TOTAL = 680;
    private int WIDTH_MEMBER = 235;
    private int WIDTH_VALUE = 115;
    private int WIDTH_DIFF = 65;
    private int WIDTH_SET = 24;

    /**
     * showColumns must not be empty. Only its final entry is checked against colKeys.
     */
    private boolean isLastColumn(List<String> showColumns, List<String> colKeys) {
        return colKeys.contains(showColumns.get(showColumns.size() - 1));
    }

    private List<ComboItem> getComboItems(IModelCacheHelper cacheHelper, String dimNumber) {
        List<ComboItem> items = new ArrayList<>();
        List<Member> members = cacheHelper.getMembers(0L, dimNumber);
        if (members != null) {
            int index = 0;
            for (Member m : members) {
                // Skips the member whose number equals the dimension number, and disabled members.
                // The index grows only for added items, so item values run 0, 1, 2 without gaps.
                if (!dimNumber.equals(m.getNumber()) && !m.isDisable())
                    items.add(new ComboItem(index++, new LocaleString(m.getName()), m.getNumber()));
            }
        }
        return items;
    }


    private void addDiffTitle(VersionConstrastPlugin versionPlugin, List<String> showColumns, FlexPanelBuilder headAp, String colKey, Map<String, Integer> colWidths) {
        if (!showColumns.contains(colKey))
            return;
        boolean isLast = isLastColumn(showColumns, Lists.newArrayList(colKey));
        int width = getWidth(colWidths, colKey);
        FlexPanelBuilder titleFlex = FlexPanelBuilder
                .build("flex-start", false, width + "px", "108.0px")
                .addBorder(null, "1px solid #D9D9D9", null, null)
                .setJustifyContent("flex-start")
                .setDirection("row")
                .setAlignItems("stretch")
                .setOverflow("hidden");
        // Only the last shown column carries the table settings button, and it is added into this
        // title cell.
        if (isLast) {
            width -= getOneWidth("set");
        }
        FlexPanelBuilder leftFlex = FlexPanelBuilder
                .build("flex-start", true, "50%", "108.0px")
                .setAlignItems("center")
                .setOverflow("hidden").setShrink(1).setGrow(1);
        String title = "diffrate".equals(colKey) ? ResManager.loadKDString("差异率", "VersionConstrastPlugin_8", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("差异", "VersionConstrastPlugin_7", "epm-eb-formplugin", new Object[0]);
        String tips = "diffrate".equals(colKey) ? ResManager.loadKDString("差异率=（当前版本值 – 对比版本值）/当前版本值*100%", "VersionConstrastPlugin_10", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("差异=当前版本值-对比版本值", "VersionConstrastPlugin_9", "epm-eb-formplugin", new Object[0]);
        leftFlex.addItems(getBuilder()
                .addCell(title, tips, null, "100%", "108.0px", false, null)
                .setJustifyContent("flex-start")
                .addPadding(null, null, null, "12px")
                .setOverflow("hidden")
                .get());
        titleFlex.addItems(leftFlex.get());
        // The header row is 108px high, which is 3 rows of 36px, so the button is built with hsize
        // 3 to fill it.
        if (isLast) {
            addSet(versionPlugin, titleFlex, 3);
        }
        headAp.addItems(titleFlex.get());
    }

    /**
     * The settings button is left out of exported views. Its height is 36px per header row, so
     * hsize 3 gives 108px.
     */
    private void addSet(VersionConstrastPlugin versionPlugin, FlexPanelBuilder headAp, int hsize) {
        if (VersionConstrastExportHelper.isExport(versionPlugin.getView())) {
            return;
        }
        FlexPanelBuilder leftFlex = FlexPanelBuilder
                .build("center", true, getOneWidth("set") + "px", (36.0 * hsize) + "px")
                .addBorder(null, null, null, "1px solid #D9D9D9")
                .setShrink(0)
                .setGrow(0)
                .setDirection("row")
                .setJustifyContent("center")
                .setAlignItems("center")
                .setOverflow("hidden");
        // A header spanning other than 3 rows gets an extra border side.
        if (hsize != 3) {
            leftFlex.addBorder(null, null, "1px solid #D9D9D9", null);
        }
        FlexPanelAp setFlex = getBuilder()
                .addVector("btn_tableset", "kdfont kdfont-biaotoushezhi", "16px", (36.0 * hsize) + "px", null, null, null, null, true)
                .setJustifyContent("center")
                .setAlignItems("center").get();
        leftFlex.addItems(setFlex);
        headAp.addItems(leftFlex.get());
    }


    private Map<String, Integer> calcWidths(List<String> showColumns) {
        Map<String, Integer> widths = new HashMap<>(10);
        Set<String> gcloumns = new LinkedHashSet<>(16);
        // 1.备注列与对应的数值列共用宽度
        for (String c : showColumns) {
            String c1 = c;
            if (c1.equals("curnote"))
                c1 = "curvalue";
            if (c1.equals("targetnote"))
                c1 = "targetvalue";
            gcloumns.add(c1);
        }
        // 2.约定每个字段的比率
        int totalWidth = 0;
        for (String c : gcloumns) {
            totalWidth += getOneWidth(c);
        }
        // 3.计算每个字段的宽度
        for (String c : gcloumns) {
            // Each width is scaled into WIDTH_TOTAL, multiplying before dividing so integer
            // division loses less. With member, curvalue, targetvalue and diffvalue the ratio
            // total is 530, so member gets 235*680/530 = 301, each value column 147 and diffvalue
            // 83. Truncation can leave the sum a few pixels under 680 (678 here).
            widths.put(c, getOneWidth(c) * WIDTH_TOTAL / totalWidth);
        }
        return widths;
    }

    /**
     * The key must be present in the map, otherwise unboxing the null throws. Note columns are
     * stored under their value column's key.
     */
    private int getWidth(Map<String, Integer> colWidths, String colKey) {
        return colWidths.get(colKey);
    }

    private int getOneWidth(String colKey) {
        switch (colKey) {
            case "member":
                return WIDTH_MEMBER;
            case "curvalue":
                return WIDTH_VALUE;
            case "curnote":
                return WIDTH_VALUE;
            case "targetvalue":
                return WIDTH_VALUE;
            case "targetnote":
                return WIDTH_VALUE;
            case "diffvalue":
                return WIDTH_DIFF;
            case "diffrate":
                return WIDTH_DIFF;
            case "set":
                return WIDTH_SET;
            default:
                return 0;
        }
    }

    //---------------------------------------------------- 分页 ↓ start ↓ ----------------------------------------------------

    public void setPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, VersionConstrastPojo obj, boolean isNull) {
        int totalCount = isNull ? 0 : queryTotalCount(versionConstrastPlugin, obj);// 差异数
        setPageInfo(versionConstrastPlugin, dataModel, totalCount);
    }

    private void setPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int totalCount) {
        // The total count is cached under a plain key, while the page count uses a process-scoped
        // key.
        versionConstrastPlugin.getPageCache().put("totalcount", String.valueOf(totalCount));
        // With no rows the pager is hidden and the page count is left unchanged.
        if (totalCount == 0) {
            versionConstrastPlugin.getView().setVisible(false, new String[]{"pagepanelap"});
        } else {
            versionConstrastPlugin.getView().setVisible(true, new String[]{"pagepanelap"});
            int onepagesize = getOnePageSize(versionConstrastPlugin, dataModel);
            // This is ceiling division without floating point: 41 rows at 20 per page gives
            // 40/20+1 = 3 pages. onepagesize must not be 0.
            int pagecount = (totalCount - 1) / onepagesize + 1;
            setPageCount(versionConstrastPlugin, pagecount);
            Label label = (Label) versionConstrastPlugin.getControl("labeltotalpage");
            label.setText(String.valueOf(pagecount));
        }
    }

    public void setPageCount(VersionConstrastPlugin versionConstrastPlugin, int pageCount) {
        versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "pagecount"), String.valueOf(pageCount));
        DecimalEdit txt = (DecimalEdit) versionConstrastPlugin.getControl("textpage");
        IntegerProp prop = (IntegerProp) txt.getProperty();
        // Limits the page input to 1 through pageCount.
        prop.setMin(new BigDecimal(1));
        prop.setMax(new BigDecimal(pageCount));
        prop.setDataScope("[1," + pageCount + "]");
    }

    public int getPageCount(VersionConstrastPlugin versionConstrastPlugin) {
        String pc = versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "pagecount"));
        if (StringUtils.isEmpty(pc))
            return 0;
        return Integer.parseInt(pc);
    }

    public void setOnePageSize(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int pageSize) {
        dataModel.setValue("pagesize", pageSize);
    }

    public int getOnePageSize(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel) {
        String pc = StringUtils.toNoEmptyString(dataModel.getValue("pagesize"));
        // Defaults to 20 rows when the field is empty. A non-integer value makes parseInt throw.
        if (StringUtils.isEmpty(pc))
            return 20;
        return Integer.parseInt(pc);
    }

    private int queryTotalCount(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastPojo obj) {
        if (obj == null)
            return 0;
        // In selection mode the count is the number of selected nodes rather than the stored
        // report rows.
        if (isVersionConstrastSelected(versionConstrastPlugin)) {
            VersionConstrastCheckDto dto = versionConstrastPlugin.getVersionConstastDto();
            if (dto == null)
                return 0;
            if (dto.getSelectedNodes() == null)
                return 0;
            return dto.getSelectedNodes().size();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(fid) from t_eb_versioncontrastrpt ");
        sql.append("where fverconstrast = ?", obj.getId());
        try (DataSet ds = DB.queryDataSet("queryVersionConstrastTotalCount", BgBaseConstant.epm, sql)) {
            // An empty result counts as 0.
            return ds == null || !ds.hasNext() ? 0 : ds.next().getInteger(0);
        }
    }

    public void setCurPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, int curPage) {
        dataModel.setValue("textpage", curPage);
        versionConstrastPlugin.getView().updateView("textpage");
    }

    public int getCurPageInfo(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel) {
        // Returns 0 when no page has been set.
        return Convert.toInt(dataModel.getValue("textpage"), 0);
    }
    //---------------------------------------------------- 分页 ↑ end ↑ ----------------------------------------------------

    //---------------------------------------------------- cache ↓ start ↓ ----------------------------------------------------
    public String getCacheKey(VersionConstrastPlugin versionConstrastPlugin, String key) {
        return getCacheKey(versionConstrastPlugin.getView(), key);
    }

    public String getCacheKey(IFormView versionConstrastView, String key) {
        return getCacheKey(key, this.getProcessId(versionConstrastView));
    }

    /**
     * The key has the form "versionconstrastcache!pagecount!123", so the same key name stays
     * separate per process.
     */
    public String getCacheKey(String key, Object processId) {
        return "versionconstrastcache!" + key + "!" + processId;
    }

    public boolean isCacheKey(String key) {
        return key != null && key.startsWith("versionconstrastcache!");
    }

    public boolean isCacheKey(String key, Object processId) {
        if (key == null)
            return false;
        // Matches only keys ending in "!" plus this process id, which lets one process's entries
        // be picked out.
        return isCacheKey(key) && key.endsWith("!" + processId);
    }

    //---------------------------------------------------- cache ↑ end ↑ ----------------------------------------------------

    //---------------------------------------------------- FactoryListColumn ↓ start ↓ ----------------------------------------------------
    /**
     * 固定的列设置（key和visible一一对应）
     */
    public List<Map<String, Object>> createFactorySetColumnMap() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgm_versioncontrastreport");
        List<Map<String, Object>> factorySetColumnListMap = new ArrayList<>();
        // The visible flag is passed as-is: both value columns and diffvalue get 8, while the note
        // columns and diffrate get 0.
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("curvalue", BgRegisterUtils.getFieldName(entityType, "curvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("curnote", BgRegisterUtils.getFieldName(entityType, "curnote"), 0));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("targetvalue", BgRegisterUtils.getFieldName(entityType, "targetvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("targetnote", BgRegisterUtils.getFieldName(entityType, "targetnote"), 0));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("diffvalue", BgRegisterUtils.getFieldName(entityType, "diffvalue"), 8));
        factorySetColumnListMap.add(getFactoryConfigColumnSetting("diffrate", BgRegisterUtils.getFieldName(entityType, "diffrate"), 0));
        return factorySetColumnListMap;
    }

    private Map<String, Object> getFactoryConfigColumnSetting(String listFieldKey, String caption, int visible) {
        Map<String, Object> listColumnMap = new HashMap<>();
        listColumnMap.put("listFieldKey", listFieldKey);
        listColumnMap.put("caption", caption);
        listColumnMap.put("visible", visible);
        setDefaultColumnSet(listColumnMap);
        return listColumnMap;
    }

    /**
     * Only keys that are absent are filled, so values already set are kept. A null map is ignored.
     */
    public void setDefaultColumnSet(Map<String, Object> listColumnMap) {
        if (listColumnMap != null) {
            if (listColumnMap.get("textAlign") == null)
                listColumnMap.put("textAlign", "right");
            if (listColumnMap.get("fixed") == null)
                listColumnMap.put("fixed", false);
            if (listColumnMap.get("isHeaderField") == null)
                listColumnMap.put("isHeaderField", true);
            if (listColumnMap.get("entityCaption") == null)
                listColumnMap.put("entityCaption", "");
        }
    }
    //---------------------------------------------------- FactoryListColumn ↑ end ↑ ----------------------------------------------------

    /**
     * 批量查询存在差异的版本对比
     */
    public Set<Long> queryHasVersionConstrast(Set<Long> queryIds) {
        Set<Long> hasVersionConstrastIds = new HashSet<>(10);
        // With no ids, no query is run and an empty set is returned.
        if (queryIds == null || queryIds.isEmpty()) {
            return hasVersionConstrastIds;
        }
        QFilter filter = new QFilter("report.id", "in", queryIds);
        // Only ids whose comparison has a diffcount above zero are returned.
        filter.and("diffcount", ">", 0);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryHasVersionConstrastIds","bgm_versioncontrast", "report.id", filter.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
                hasVersionConstrastIds.add(ds.next().getLong(0));
            }
        }
        return hasVersionConstrastIds;
    }

    /**
     * 标记存在版本对比差异的流程
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics) {
        if (processDynamics == null || processDynamics.isEmpty()) {
            return;
        }
        Set<Long> queryIds = new HashSet<>(processDynamics.size());
        for (DynamicObject processDynamic : processDynamics) {
            Long processId = processDynamic.getLong("id");
            queryIds.add(processId);
        }
        // Duplicate process ids collapse into the set, so each is queried once.
        queryIds = queryHasVersionConstrast(queryIds);
        for (DynamicObject processDynamic : processDynamics) {
            Long processId = processDynamic.getLong("id");
            // Only sets the flag to true. Processes without differences keep whatever value they
            // already had.
            if (queryIds.contains(processId)) {
                processDynamic.set("versionconstrast", Boolean.TRUE);
            }
        }
    }

}
