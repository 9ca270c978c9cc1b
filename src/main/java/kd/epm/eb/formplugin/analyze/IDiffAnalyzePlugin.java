/*
 * Supplies the shared default behaviour of the difference-analysis form plugins on top of abstract
 * accessors that each implementer provides: the view, model cache, member permissions, dimension
 * views and scheme. The page-cache helpers wrap the view's page cache. The F7 helpers store the
 * last selected value under "lastselect_"-prefixed keys, or under the raw key for page controls.
 * getMembers rebuilds a dimension's member list from a serialized config entry, limited to members
 * the user may read, and getDefaultDimMember picks a fallback member per dimension.
 * getUserRememberKey and getKeyGroup build cache key strings from user, scheme, app, form and
 * model ids.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * 差异分析公共接口
 */
public interface IDiffAnalyzePlugin extends IFormPlugin, DiffAnalyzePluginConstant {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger; pageCacheQuery uses it before rethrowing.
     */
    Log log = LogFactory.getLog(IDiffAnalyzePlugin.class);

    IFormView getView();

    IDiffAnalyzeSpreadManager getSpreadManager();

    SpreadSelector getSpreadSelector();

    void cacheSpreadManager();

    SpreadContainer getspreadContainer();

    IModelCacheHelper getModelCacheHelper();

    IMemberPermCache getMemberPerm();

    DiffAnalyzeScheme getSchemeConfig();

    List<Dimension> getAllDimension();

    Map<String, String> getF7KeyDimMap();

    Map<String, String> getF7KeyDimMapMul();

    Map<String, String> getF7KeyDimMapPage();

    Long getF7Value(String ctrlKey, String entryRow, String dimNumber, Integer scope);

    void setMultiSelectMembers(String dimNumber, List<Member> members);

    Long getModelId();

    Long getSchemeId();

    String getSpreadKey();

    long getDatasetId();

    long getBusModelId();

    String getCurrentRowDimension();

    String getCachedRowDimension();

    Set<String> getSchemeDims();

    Map<String, String> getDimCtrlKeyMap();

    /**
     * Maps a dimension number to its dimension view id; getViewId and getMembers read it as the
     * default view.
     */
    Map<String, Long> getDimensionViews();

    Map<String, Long> getEntryDimensionViews();

    Map<String, String> getColIndexNameMap();

    /**
     * 此方法，用于当更新完直接切换分析方案后，更新插件中的公共变量
     *
     * @param schemeConfig
     */
    DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme schemeConfig);

    /**
     * 是否选中行维度所在区域
     *
     * @return
     */
    boolean isClickRowDimCell(SpreadSelector spreadSelector);

    /**
     * 是否选中列维度所在区域
     *
     * @param spreadSelector
     * @return
     */
    boolean isClickColDimCell(SpreadSelector spreadSelector);

    /**
     * 是否可以刷新单元格缓存数据
     *
     * @param schemeConfig
     * @return
     */
    boolean canRefreshCellData(DiffAnalyzeScheme schemeConfig);

    void displayDimInfoOnStatusBar(SpreadSelector spreadSelector);

    /**
     * Small string values go through the page cache's plain put/get/remove, while the big-cache
     * variants below use the big-object calls under the same key space.
     */
    default void setCache(String cacheKey, String cacheValue) {
        getView().getPageCache().put(cacheKey, cacheValue);
    }

    default String getCache(String cacheKey) {
        return getView().getPageCache().get(cacheKey);
    }

    default void clearCache(String cacheKey) {
        getView().getPageCache().remove(cacheKey);
    }

    default void setBigCache(String cacheKey, String cacheValue) {
        getView().getPageCache().putBigObject(cacheKey, cacheValue);
    }

    default String getBigCache(String cacheKey) {
        return getView().getPageCache().getBigObject(cacheKey);
    }

    default void clearBigCache(String cacheKey) {
        getView().getPageCache().removeBigObject(cacheKey);
    }

    default Object getFormShowParameter(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * A dimension with no mapped view yields 0L rather than null, so callers can pass the result
     * straight to member and permission lookups.
     */
    default Long getViewId(String dimNumber) {
        Long viewId = getDimensionViews().get(dimNumber);
        if (viewId == null) {
            viewId = 0L;
        }
        return viewId;
    }

    /**
     * 获取dim默认指定成员,没有表体成员，则使用第一个表头成员，表体的层级不能控制，不固定 因而也需要兼容
     *
     * @param dimension
     * @return
     */
    default kd.epm.eb.common.cache.impl.Member getDefaultDimMember(Dimension dimension) {
        // A null dimension returns null without touching the caches.
        if (dimension == null) {
            return null;
        }
        kd.epm.eb.common.cache.impl.Member member = null;
        // Each known system dimension first tries one fixed member number, for example Metric
        // tries "Money" and Currency tries "CNY", in the dimension's current view.
        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "Money");
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "ATTotal");
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
            //公司默认无
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "ICNone");
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "Budget");
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "CurrentPeriod");
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
            member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), "CNY");
        } else {
            // Non-preset dimensions try the member whose number equals the dimension number, while
            // other preset dimensions try the dimension's none-member number.
            if (!dimension.isPreset()) {
                //自定义维度
                member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), dimension.getNumber());
            } else {
                //系统维度
                member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimension.getNumber(), getViewId(dimension.getNumber()), dimension.getNoneNumber());
            }
        }

        // Falls back when no preferred member was found or the user has no permission on it: lists
        // the dataset's members for this view, minus the one numbered like the dimension itself.
        if (member == null || member != null && getMemberPerm().isNoperm(dimension.getNumber(), member.getNumber(), getViewId(dimension.getNumber()))) {
            List<kd.epm.eb.common.cache.impl.Member> members = DiffAnalyzeHelper.getMembers(getDatasetId(), getModelCacheHelper(), getMemberPerm(), getViewId(dimension.getNumber()), dimension.getNumber())
                    .stream()
                    .filter(m -> !m.getNumber().equals(dimension.getNumber()))
                    .collect(Collectors.toList());
            if (members != null && members.size() > 0) {
                // Entity prefers the first level-2 member and otherwise the first in the list;
                // every other dimension takes the first. If the list is empty the method returns
                // null or the unpermitted member found above.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    Optional<kd.epm.eb.common.cache.impl.Member> first = members.stream().filter(x -> x.getLevel() == 2).findFirst();
                    if (first.isPresent()) {
                        member = first.get();
                    } else {
                        member = members.get(0);
                    }
                } else {
                    member = members.get(0);
                }
            }
        }
        return member;
    }

    //---------------------------------------------F7控件处理--------------------------------------------

    //缓存f7选中成员的格式如下：
    //单选：缓存单选成员的id，prefixKey="lastselect_",上次选中的dimNumber为value,{prefixKey+dimNumber:id}
    //多选：缓存多选成员的serialized json(e.getValue())，prefixKey="lastselect_",上次选中的dimNumber为value,{prefixKey+dimNumber:json}

    /**
     * 缓存f7选中成员
     */
    default void cacheF7Select(String ctrlKey, String entryRow, Object value) {
        // An empty control key caches nothing.
        if (StringUtils.isEmpty(ctrlKey)) {
            return;
        }
        String cacheValue = null;
        String cacheKey = null;
        // Row-scoped keys put the row before the control key, so ctrlKey "ebf7_x" with entryRow
        // "3" becomes "lastselect_3ebf7_x". Page controls are stored under their own key with no
        // prefix, so getCacheF7Select never returns them.
        if (!ctrlKey.contains("ebf7_page_")) {
            cacheKey = entryRow != null ? "lastselect_" + entryRow + ctrlKey : "lastselect_" + ctrlKey;
        } else {
            cacheKey = ctrlKey;
        }
        // Single values are stored as their id text, and a multi-select row collection as JSON.
        // Any other type, including null, leaves cacheValue null, and null is what gets stored.
        if (value instanceof Long || value instanceof String) {
            cacheValue = String.valueOf(value);
        } else if (value instanceof DynamicObject) {
            cacheValue = ((DynamicObject) value).getString("id");
        } else if (value instanceof ListSelectedRowCollection) {
            cacheValue = SerializationUtils.toJsonString(value);
        }

        setCache(cacheKey, cacheValue);
    }

    default boolean isF7Key(String controlKey) {
        return controlKey != null && controlKey.startsWith("ebf7_");
    }

    default Map<String, String> getCacheF7Select() {
        // Copies only the "lastselect_" entries into a new map, keyed exactly as cacheF7Select
        // wrote them.
        return getView().getPageCache().getAll().entrySet().stream().filter(e -> e.getKey().startsWith("lastselect_")).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    default void clearCacheF7Select(String ctrlKey) {
        // With no control key, every "lastselect_" entry is removed; the keys are collected into a
        // separate set first and then removed one by one.
        if (StringUtils.isEmpty(ctrlKey)) {
            Set<String> keys = new HashSet<>(16);
            IPageCache pageCache = getView().getPageCache();
            pageCache.getAll().keySet().forEach(key -> {
                if (key.startsWith("lastselect_")) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> getView().getPageCache().remove(key));
        } else {
            // Overwrites the key with null instead of removing it, and the key carries no entry
            // row, so it only matches values cached without one.
            setCache("lastselect_" + ctrlKey, null);
        }
    }

    default boolean isCommonDimF7(String controlKey) {
        // The "_p" suffix marks common dimension controls; a "_p1" key does not end in "_p", so it
        // never matches here and is caught by isSecondPageDimF7 instead.
        return controlKey != null && controlKey.startsWith("ebf7_") && controlKey.endsWith("_p");
    }

    default boolean isSecondPageDimF7(String controlKey) {
        return controlKey != null && controlKey.startsWith("ebf7_") && controlKey.endsWith("_p1");
    }

    default boolean isSchemeDimF7(String controlKey) {
        // Scheme dimension controls are recognised only by the "col_" prefix, without the "ebf7_"
        // check used above.
        return controlKey != null && controlKey.startsWith("col_");
    }

    /**
     * Dumps the whole page cache as "key=value;" pairs into the showMessage parameter of a modal
     * "eb_crossdiminfo" form. Any exception is logged and rethrown as a KDBizException carrying
     * its message.
     */
    default void pageCacheQuery(Object obj) {
        try {
            IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
            if (pageCache != null) {
                Map<String, String> map = pageCache.getAll();
                StringBuilder sb = new StringBuilder();
                char char_eq = '=';
                char char_semicolon = ';';
                map.entrySet().forEach(
                        entry -> {
                            sb.append(entry.getKey()).append(char_eq).append(entry.getValue()).append(char_semicolon);
                        }
                );
                FormShowParameter formparam = new FormShowParameter();
                formparam.setFormId("eb_crossdiminfo");
                formparam.setParentPageId(getView().getPageId());
                formparam.getOpenStyle().setShowType(ShowType.Modal);
                formparam.setCaption("Message");
                formparam.setCustomParam("showMessage", sb.toString());
                getView().showForm(formparam);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 获取维度最新成员
     *
     * @param configMap
     * @param dimNumber
     * @param members
     * @return
     */
    default List<Member> getMembers(Map<String, String> configMap, String dimNumber, List<Member> members) {
        // Without a dimension number or config map, or without a "ebf7_page_" entry for the
        // lower-cased dimension, the caller's list is returned untouched.
        if (dimNumber != null && configMap != null) {
            String key = "ebf7_page_" + dimNumber.toLowerCase(Locale.ROOT);
            if (configMap.containsKey(key)) {
                String value = configMap.get(key);
                // The view id comes from the config entry "<dimNumber>viewId" and falls back to
                // the plugin's dimension-view map when absent.
                Long viewId = IDUtils.toLong(configMap.get(dimNumber + "viewId"));
                if (IDUtils.isNull(viewId)) {
                    viewId = getDimensionViews().get(dimNumber);
                }
                //检查维度视图是否还在，若不在viewId则置0
                if (IDUtils.isNotNull(viewId)) {
                    boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                    if (!exists) {
                        viewId = 0L;
                    }
                }
                // Read-permitted member numbers for the current user, model, business model and
                // view; they filter every expanded member below.
                Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(UserUtils.getUserId(), dimNumber, getModelId(), getBusModelId(), viewId, DimMembPermType.READ, true);
                // Only a non-empty config value replaces the contents of the caller's list; that
                // list is cleared in place and refilled.
                if (StringUtils.isNotEmpty(value)) {
                    members.clear();
                    Set<String> hasAddNumber = new HashSet<>(16);
                    // The value is a JSON list of maps, each holding a member "number" and a
                    // numeric "scope". Each entry expands through the model cache into the members
                    // that scope covers.
                    List<Map<String, String>> valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
                    for (Map<String, String> memb : valueList) {
                        Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
                        if (dimension == null) {
                            continue;
                        }
                        // A missing or non-numeric "scope" makes Integer.parseInt throw, which
                        // aborts the whole rebuild.
                        List<kd.epm.eb.common.cache.impl.Member> memberList = getModelCacheHelper().getMember(dimNumber, viewId, memb.get("number"), Integer.parseInt(memb.get("scope")));
                        if (CollectionUtils.isNotEmpty(memberList)) {
                            if (permMembNumbers != null) {
                                // Unpermitted members are dropped only when a permission set was
                                // returned; a null set applies no filtering.
                                memberList.removeIf(member -> !permMembNumbers.contains(member.getNumber()));
                            }
                            for (kd.epm.eb.common.cache.impl.Member member : memberList) {
                                Member m = Member.loadFormCache(member);
                                if (memb.containsKey("scope") && m != null) {
                                    // 成员联动,各个维度查询设置默认为只查勾选成员
                                    m.setRange(RangeEnum.ONLY.getIndex());
                                    // Keeps the first occurrence of each member number, so
                                    // overlapping scopes such as a parent with descendants and one
                                    // of its children add the child once.
                                    if (hasAddNumber.add(m.getNumber())) {
                                        members.add(m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns the same list object that was passed in, modified in place when a config value
        // was present.
        return members;
    }

    /**
     * 是否编辑方案模式
     *
     * @return
     */
    boolean isEditSchemeMode();

    /**
     * 刷新单元格缓存数据
     */
    void refreshCellData();

    /**
     * 获取当前用户记住按钮后缓存数据的Key
     *
     * @return UserRememberKey
     */
    default String getUserRememberKey() {
        // User 100 and scheme 5 give "100diffAnalyze5", so each user has a separate remembered
        // state per scheme.
        return UserUtils.getUserId() + "diffAnalyze" + getSchemeId();
    }

    /**
     * 插件中用到的cacheKey，如UserRemeberKey, dimSchemeKey, schemeTreeKey等，
     * 为了区分基础版和专业版以及其他版本 为了区分同一个业务模型下个的不同界面 为了区分不同业务模型
     *
     * @return keyGroup
     */
    default String getKeyGroup() {
        // When no known application type matches the view, the other-application number stands in
        // for the app index.
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        String formId = getView().getEntityId();
        String appIndex = app == null ? ModelUtil.getOtherAppNum(getView()) : app.getIndex();
        // Parts are joined with backticks: app index "1", form "f" and model 9 give "1`f`9".
        return appIndex + '`' + formId + "`" + getModelId();
    }
}
