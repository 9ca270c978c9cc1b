/*
 * Defines a contract for form plugins that drive a custom status-tab control, with the server side
 * and the front-end control kept in step through the page cache. Implementers supply the initial
 * tabs through fillInitTabsInfo and the view through getView. initStatusTabAp and the tab
 * operations check the tabs and push a front-end method call to the control. Front-end events come
 * back through statusTabCustomEvent, which routes them to overridable hooks. The control's result
 * callback arrives in afterOperation, which rewrites the cached tab list and focus id under a
 * per-control key before calling the matching after-hook.
 */
package kd.epm.eb.formplugin.customstatustab;

import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.analysereport.pojo.formula.InvokeParam;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.base.StrUtils;

/**
 * 自定义页签控件-接口
 * 该接口主要是为了规范在表单页或循环牧用自定义状态栏页签控件.
 *
 * @see #fillInitTabsInfo() -- 该方法主要是实现类实现,提供初始化信息(该方法更早于自定义事件回调).
 * @see #statusTabCustomEvent(CustomEventArgs) -- 该方法主要是后台接收前端时间,实现根据业务内容操作自定义页签控件.
 */
public interface ICustomStatusTabAp {
    /**
     * cache 记录自定义控件页签信息前缀
     */
    String CACHE_CUSTOM_TAB_INFO_PRE = "cache_custom_tab_info_";
    /**
     * cache 记录当前自定义控件是否已初始化
     */
    String CACHE_INITIALIZED_PRE = "cache_initialize_";

    /**
     * Interface fields are implicitly static and final, so every implementing plugin shares this
     * one logger.
     */
    Log log = LogFactory.getLog(ICustomStatusTabAp.class);

    /**
     * 初始元数据页签状态.<p>
     *
     * 当该方法实现后{@link #initStatusTabAp()} 方法自动触发该方法获取元数据对象，初始化自定义页签
     */
    Map<String, CustomStatusTabAp> fillInitTabsInfo();

    /**
     * 表单视图
     * @return 返回表单视图试图
     */
    IFormView getView();

    /**
     * 初始化自定义页签控件.
     *
     * @see #fillInitTabsInfo() CustomStatusTabAp 对象-- 基本初始化构建入参
     */
    default void initStatusTabAp() {
        // Nothing is sent to the front end when the implementation returns null or an empty map.
        // Each entry's key is the custom control key and its value is that control's initial build
        // object.
        Map<String, CustomStatusTabAp> initTabInfo = fillInitTabsInfo();
        if (initTabInfo == null || initTabInfo.size() == 0) {
            return;
        }
        for (Map.Entry<String, CustomStatusTabAp> entry : initTabInfo.entrySet()) {
            String controlKey = entry.getKey();
            CustomStatusTabAp info = entry.getValue();
            // 校验构建参数; 构建页签，并通知前端
            checkCustomStatusTabInfo(info, info.getFocusTabId());
            // The whole map goes out as the data object for every control, not just the current
            // entry. The check above runs on the same instances first, so any default names and
            // colours it fills in are already present when they are sent.
            invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, controlKey, initTabInfo
                    , info.getFocusTabId(), "statusTabAfterOperation");
        }
    }

    /**
     * 页签状态栏自定义事件处理接口.<p>
     * 该方法起始业务入口：所有的自定义事件都会回调该方法，所有的内容即表单业务代码入口.
     *
     * @param e {@link CustomEventArgs} 自定义事件对象
     * @see CustomEventEnum 事件枚举
     */
    default void statusTabCustomEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        // Event names that match no enum constant yield null and are ignored, as are constants
        // without a case below.
        CustomEventEnum enumByName = CustomEventEnum.getEnumByName(name);
        if (enumByName != null) {
            switch (enumByName) {
                case STATUS_TAB_SELECTED:
                    // The focus is cached before the hook runs, so getCurSelStatusTabId inside
                    // statusTabSelected already returns the new id. It is only cached if that id
                    // exists in the cached tab list.
                    cacheCurSelStatusTabId(controlKey, args);
                    statusTabSelected(controlKey, args);
                    break;
                case STATUS_TAB_ADD_CLICK:
                    statusTabAddNewClick(controlKey);
                    break;
                case STATUS_TAB_CLOSE_CLICK:
                    // For close events the arguments must be a JSON array of tab ids, parsed into
                    // a set. Empty arguments skip the hook entirely, so statusTabCloseClick is
                    // never called with an empty set.
                    if (StringUtils.isNotEmpty(args)) {
                        Set<String> parseObject = ObjectSerialUtil.parseObject(args, new TypeReference<Set<String>>() {
                        });
                        statusTabCloseClick(controlKey, parseObject);
                    }
                    break;
                case STATUS_TAB_AFTER_OPERATION:
                    afterOperation(controlKey, args);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 自定义控件事件回调(用户选中某一页签时触发)
     *
     * @param cusControlKey 自定义控件key
     * @param statusTabId   当前选中statusTabId
     */
    default void statusTabSelected(String cusControlKey, String statusTabId) {
    }

    /**
     * 自定义控件事件回调(用户删除某一页签时触发)
     *
     * @param cusControlKey 自定义控件key
     * @param statusTabIds  删除页签的ids
     */
    default void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {
    }

    /**
     * 用户点击右侧添加页签时触发.
     *
     * @param cusControlKey 自定义控件key
     */
    default void statusTabAddNewClick(String cusControlKey) {
    }

    /**
     * 自定义控件回调方法(前端操作或更新自定义控件属性后,回调处理业务).
     *
     * @param cusControlKey 自定义控件
     * @param args          事件参数.
     */
    default void afterOperation(String cusControlKey, String args) {

        // The callback payload has the form tabsJson;focusId;operation. Anything with fewer than
        // three parts is logged and dropped before any cache is touched. This split on ';' is why
        // checkCustomStatusTabInfo rejects tab ids containing ';'.
        if (StringUtils.isEmpty(args) || args.split(";").length < 3) {
            log.info("afterOperation callBackData is exist error. " + args);
            return;
        }
        // 前端返回构建数据
        String[] split = args.split(";");
        // Parts beyond the third are ignored. For example, for a payload whose middle part is t2,
        // the tab list is cached from part one, and then t2 becomes the focus only if it is in
        // that freshly cached list.
        String customStatusTabInfoJson = split[0];
        String focusId = split[1];
        String operation = split[2];
        // 缓存自定义控件信息
        cacheCustomStatusTabInfo(cusControlKey, customStatusTabInfoJson);
        // 存储选中页签
        cacheCurSelStatusTabId(cusControlKey, focusId);
        // The cache is refreshed before this lookup, so an unknown operation name still updates
        // the stored tabs and focus. It just runs no after-hook.
        FrontMethodEnum frontMethodEnum = FrontMethodEnum.getEnumByName(operation);
        if (frontMethodEnum == null) {
            return;
        }
        switch (frontMethodEnum) {
            case INIT_STATUS_TABS:
                afterInitStatusTabs(cusControlKey);
                break;
            case RELOAD_STATUS_TABS:
                afterReloadStatusTabs(cusControlKey);
                break;
            case FOCUS_STATUS_TAB:
                afterFocusStatusTab(cusControlKey);
                break;
            case ADD_STATUS_TABS:
                afterAddStatusTabs(cusControlKey);
                break;
            case DEL_STATUS_TABS:
                afterDelStatusTabs(cusControlKey);
                break;
            case UPDATE_STATUS_TABS:
                afterUpdateStatusTabs(cusControlKey);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化页签后操作
     *
     * @param controlKey 自定义页签控件key
     */
    default void afterInitStatusTabs(String controlKey) {
        // This flag is the only thing curCustomInitialized reads. An override that does not call
        // this default leaves the control reported as uninitialised.
        getView().getPageCache().put(CACHE_INITIALIZED_PRE + controlKey, "true");
    }

    /**
     * 重新加载页签后操作
     *
     * @param controlKey
     */
    default void afterReloadStatusTabs(String controlKey) {
    }

    /**
     * 聚焦页签后操作
     *
     * @param controlKey
     */
    default void afterFocusStatusTab(String controlKey) {
    }

    /**
     * 添加页签后操作
     *
     * @param controlKey
     */
    default void afterAddStatusTabs(String controlKey) {
    }

    /**
     * 删除页签后操作
     *
     * @param controlKey
     */
    default void afterDelStatusTabs(String controlKey) {
    }

    /**
     * 更新页签后操作
     *
     * @param controlKey
     */
    default void afterUpdateStatusTabs(String controlKey) {
    }

    /**
     * 重置外部状态栏页签:一般调用场景为外部业务加载状态栏页签信息之后.
     *
     * @param cusControlKey         自定义控件key
     * @param tabs                  完整的自定义页签对象
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId,不传则自定义控件在重置页签时默认聚焦第一个页签
     */
    default void statusTabReLoad(String cusControlKey, List<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        // Each operation below works on a fresh copy deserialized from the page cache and does not
        // write it back. The cache changes only when the front end answers through afterOperation.
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // The tab objects passed in are validated and defaulted in place, and the same instances
        // are what get sent to the front end.
        tabInfo.setCustomStatusTabs(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);

        invokeFrontMethod(FrontMethodEnum.RELOAD_STATUS_TABS, cusControlKey, tabs
                , afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 前端批量新增页签
     *
     * @param cusControlKey         自定义控件key
     * @param tabs                  需要添加的页签列表
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId
     */
    default void addStatusTabs(String cusControlKey, List<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // The new tabs are added to the cached list first, so the duplicate-id and focus checks
        // run against old and new tabs together. Only the added tabs are sent to the front end.
        tabInfo.getCustomStatusTabs().addAll(tabs);
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);

        invokeFrontMethod(FrontMethodEnum.ADD_STATUS_TABS, cusControlKey, tabs
                , afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 前端新增页签
     *
     * @param cusControlKey         自定义控件key
     * @param tab                   需要添加的页签
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId.
     *                              afterOperateFocusTabId 如果设置为空，则进行判定当前点击，为点击"右侧新增选项卡"进行默认聚焦操作，否则不操作.
     */
    default void addStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        addStatusTabs(cusControlKey, Collections.singletonList(tab), afterOperateFocusTabId);
    }

    /**
     * 前端批量删除页签
     *
     * @param cusControlKey         自定义控件key
     * @param tabIds                需要删除的页签Ids
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId.
     *                              afterOperateFocusTabId 如果设置为空，则进行判定当前点击，为点击"右侧新增选项卡"进行默认聚焦操作，否则不操作.
     */
    default void closeStatusTabs(String cusControlKey, Set<String> tabIds, String afterOperateFocusTabId) {
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // Ids that match no cached tab are simply not removed. The focus id must still exist after
        // the removal, or the check throws.
        tabInfo.getCustomStatusTabs().removeIf(e -> tabIds.contains(e.getTabId()));
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);

        invokeFrontMethod(FrontMethodEnum.DEL_STATUS_TABS, cusControlKey, tabIds
                , afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 前端删除页签
     * @param cusControlKey                自定义控件key
     * @param tabId                        需要删除的页签Id
     * @param afterOperateFocusTabId       操作后聚焦的focusTabId.
     *                                     tabId 如果设置为空，则进行判定当前点击，为点击"右侧新增选项卡"进行默认聚焦操作，否则不操作.
     */
    default void closeStatusTabs(String cusControlKey, String tabId, String afterOperateFocusTabId) {
        closeStatusTabs(cusControlKey, Collections.singleton(tabId), afterOperateFocusTabId);
    }

    /**
     * 前端聚焦页签
     *
     * @param cusControlKey 自定义控件key
     * @param tabId         需要聚焦的页签Id
     */
    default void focusStatusTab(String cusControlKey, String tabId) {
        // The call is a silent no-op when the id is not in the cached list.
        CustomStatusTab tabItemInfo = getCustomStatusTabItemInfo(cusControlKey, tabId);
        if (tabItemInfo == null) {
            return;
        }

        // The focus is written to the cache directly here. Unlike the other operations, no
        // callback method name is passed to the front end.
        cacheCurSelStatusTabId(cusControlKey, tabId);
        invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB, cusControlKey, tabId, null
                , null);
    }

    /**
     * 前端批量更新页签Info.
     *
     * @param cusControlKey         自定义控件key
     * @param tabs                  需要更新的页签
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId
     */
    default void updateStatusTabs(String cusControlKey, Set<CustomStatusTab> tabs, String afterOperateFocusTabId) {
        // Collectors.toMap throws IllegalStateException if two of the given tabs share a tab id.
        Map<String, CustomStatusTab> updateTabsInfo = tabs.stream().collect(Collectors.toMap(CustomStatusTab::getTabId, e -> e));
        CustomStatusTabAp tabInfo = getCustomStatusTabInfo(cusControlKey);
        // Only cached tabs whose id appears among the given tabs are changed, and only their name,
        // status name, status colour and close flag. Given tabs with unknown ids are ignored here
        // but are still sent to the front end.
        for (CustomStatusTab tab : tabInfo.getCustomStatusTabs()) {
            CustomStatusTab updateTab = updateTabsInfo.get(tab.getTabId());
            if (updateTab == null) {
                continue;
            }
            tab.setTabName(updateTab.getTabName());
            tab.setTabStatusName(updateTab.getTabStatusName());
            tab.setTabStatusBackColor(updateTab.getTabStatusBackColor());
            tab.setShowClose(updateTab.isShowClose());
        }
        // Defaults filled in here apply to the cached copies, not to the given tab objects that
        // are sent to the front end.
        checkCustomStatusTabInfo(tabInfo, afterOperateFocusTabId);
        invokeFrontMethod(FrontMethodEnum.UPDATE_STATUS_TABS, cusControlKey, tabs
                , afterOperateFocusTabId, "statusTabAfterOperation");
    }

    /**
     * 前端更新指定页签Info
     *
     * @param cusControlKey         自定义控件key
     * @param tab                   需要更新的页签
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId.
     *                              tabId 如果设置为空，则进行判定当前点击，为点击"右侧新增选项卡"进行默认聚焦操作，否则不操作.
     */
    default void updateStatusTabs(String cusControlKey, CustomStatusTab tab, String afterOperateFocusTabId) {
        updateStatusTabs(cusControlKey, Collections.singleton(tab), afterOperateFocusTabId);
    }

    /**
     * 获取自定义控件自定义构建对象.
     *
     * @param cusControlKey controlKey
     * @return 缓存在cache中的自定义控件构建对象
     */
    default CustomStatusTabAp getCustomStatusTabInfo(String cusControlKey) {
        // When nothing is cached yet, an empty build object is returned instead of null. Callers
        // can therefore always dereference the result, but changes to it are lost unless put back
        // under the same key.
        String cache = getView().getPageCache().get(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey);
        if (cache == null) {
            return new CustomStatusTabAp();
        }
        return SerializationUtils.fromJsonString(cache, CustomStatusTabAp.class);
    }

    /**
     * 返回自定义页签对象中的tab信息
     *
     * @param cusControlKey controlKey
     * @param tabId         controlKey 对应的 tab 的 id
     * @return 页签的自定义属性对象
     */
    default CustomStatusTab getCustomStatusTabItemInfo(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        // The lookup runs on a freshly deserialized copy, so editing the returned tab does not
        // change the cache.
        return customStatusTabInfo.getStatusTabByTabId(tabId);
    }

    /**
     * 获取当前选中的页签id
     *
     * @param cusControlKey controlKey
     * @return String 页签id
     */
    default String getCurSelStatusTabId(String cusControlKey) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        // The value comes from the cached build object, so it reflects the last cached selection,
        // not necessarily what the front end currently shows.
        return customStatusTabInfo.getFocusTabId();
    }

    /**
     * 缓存当前选中的页签id
     *
     * @param cusControlKey controlKey
     * @param tabId
     */
    default void cacheCurSelStatusTabId(String cusControlKey, String tabId) {
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        // An id not present in the cached list leaves both the focus and the cache untouched.
        CustomStatusTab statusTab = customStatusTabInfo.getStatusTabByTabId(tabId);
        if (statusTab != null) {
            customStatusTabInfo.setFocusTabId(tabId);
            getView().getPageCache().put(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey, SerializationUtils.toJsonString(customStatusTabInfo));
        }
    }

    /**
     * 调用前端方法
     *
     * @param cusControlKey         自定义页签控件Key
     * @param afterOperateFocusTabId 页签操作后的focus标签Id
     *                              afterOperateFocusTabId 如果设置为空，则进行判定当前点击，为点击"右侧新增选项卡"进行默认聚焦操作，否则不操作.
     * @param dataObject            自定义页签属性对象
     * @param frontMethodEnum       前端方法类型
     * @param callbackEndMethod     前端方法完成后，回调方法
     */
    default void invokeFrontMethod(FrontMethodEnum frontMethodEnum, String cusControlKey, Object dataObject
            , String afterOperateFocusTabId, String callbackEndMethod) {
        InvokeParam invokeParam = new InvokeParam();
        // Each call gets a new unique id, presumably so the control can tell repeated identical
        // calls apart.
        invokeParam.setUuidString(StrUtils.getUuidIdWithDataString());
        invokeParam.setFrontMethod(frontMethodEnum.getMethodName());
        // The front end receives a two-element array: the operation's data (a map, tab list, id
        // set or single id) and the focus id, which may be null.
        invokeParam.setDataObject(new Object[]{dataObject, afterOperateFocusTabId});
        invokeParam.setCallbackEndMethod(callbackEndMethod);
        CustomControl customControl = getCusStatusTabControl(cusControlKey);
        // Setting the data is what pushes the call to the client. A missing control throws in
        // getCusStatusTabControl before anything is sent.
        customControl.setData(invokeParam);
    }

    /**
     * 校验判定自定义构建参数对象中参数是否有异常
     * @param customStatusTabAp    自定义构建参数对象
     * @param afterOperateFocusTabId 操作后聚焦的focusTabId
     */
    default void checkCustomStatusTabInfo(CustomStatusTabAp customStatusTabAp, String afterOperateFocusTabId) {
        List<CustomStatusTab> customStatusTabs = customStatusTabAp.getCustomStatusTabs();
        // A null focus id skips this check. A non-null one must match an id in the list, or the
        // whole operation fails with a business exception before anything is sent.
        if (afterOperateFocusTabId != null) {
            CustomStatusTab customStatusTab = customStatusTabs.stream()
                    .filter(e -> e.getTabId().equals(afterOperateFocusTabId)).findFirst().orElse(null);
            if (customStatusTab == null) {
                throw new KDBizException(ResManager.loadKDString("操作后选中页签id在页签中不存在。", "ICustomStatusTabAp_0", "epm-eb-formplugin", new Object[0]));
            }
        }
        if (CollectionUtils.isNotEmpty(customStatusTabs)) {
            Set<String> tabIds = new HashSet<>(customStatusTabs.size());
            for (CustomStatusTab tab : customStatusTabs) {
                // Blank ids and ids containing ';' are rejected because the callback payload in
                // afterOperation is split on ';'.
                if (StringUtils.isBlank(tab.getTabId()) || tab.getTabId().contains(";")) {
                    throw new KDBizException(ResManager.loadKDString("当前页签项不合法，请修改。", "ICustomStatusTabAp_2", "epm-eb-formplugin", new Object[0]));
                }
                // Set.add returns false on a repeat, so, for example, ids t1, t2, t1 fail on the
                // third tab.
                if (!tabIds.add(tab.getTabId())) {
                    throw new KDBizException(ResManager.loadKDString("页签项ID已存在。", "ICustomStatusTabAp_3", "epm-eb-formplugin", new Object[0]));
                }
                // The defaults below mutate the tabs in place, so they persist on whatever
                // instances the caller passed in.
                if (StringUtils.isBlank(tab.getTabName())) {
                    // 默认页签名称为‘页签’
                    tab.setTabName(ResManager.loadKDString("页签","ICustomStatusTabAp_4","epm-eb-formplugin",new Object[0]));
                }
                // A null status name becomes an empty string, while a blank name or blank colour
                // is replaced with a default instead.
                if (tab.getTabStatusName() == null) {
                    tab.setTabStatusName("");
                }
                if (StringUtils.isBlank(tab.getTabStatusBackColor())) {
                    tab.setTabStatusBackColor("blue");
                }
            }
        }
    }

    /**
     * 缓存自定义构建类，构建记录在缓存pageCache
     *
     * @param cusControlKey controlKey
     * @param customStatusTabInfoJson         构建参数 json
     */
    default void cacheCustomStatusTabInfo(String cusControlKey, String customStatusTabInfoJson) {
        // A blank tab JSON leaves the cached tabs as they were and only logs.
        if (StringUtils.isBlank(customStatusTabInfoJson)) {
            log.info("customStatusTabInfoJson is blank." + "cusControlKey:" + cusControlKey);
            return;
        }
        CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
        try {
            // Only the tab list is replaced. The cached focus id and other fields of the build
            // object are kept until cacheCurSelStatusTabId updates the focus.
            List<CustomStatusTab> tabList = ObjectSerialUtil.parseObject(customStatusTabInfoJson
                    , new TypeReference<List<CustomStatusTab>>() {
                    });
            customStatusTabInfo.setCustomStatusTabs(tabList);
        } catch (Exception e) {
            // On a parse failure the user sees a tip, the error is logged, and the cache is left
            // unchanged.
            getView().showTipNotification(ResManager.loadResFormat("序列化异常，前端返回Json数据格式有误。","ICustomStatusTabAp_5","epm-eb-formplugin",new Object[]{e.getMessage()}));
            log.info("cacheCustomStatusTabInfo error : " + customStatusTabInfoJson);
            return;
        }
        // The cache holds the whole build object as JSON under the prefix plus control key, so
        // each control on the page has its own entry.
        getView().getPageCache().put(CACHE_CUSTOM_TAB_INFO_PRE + cusControlKey, SerializationUtils.toJsonString(customStatusTabInfo));
    }

    /**
     * @param cusStatusTabControlKey 自定义控件Key
     * @return 返回自定义控件对象
     */
    default CustomControl getCusStatusTabControl(String cusStatusTabControlKey) {
        // Any missing control aborts the calling operation with a business exception rather than
        // returning null.
        CustomControl customControl = getView().getControl(cusStatusTabControlKey);
        if (customControl == null) {
            throw new KDBizException(ResManager.loadKDString("当前页面无此自定义控件。","ICustomStatusTabAp_6","epm-eb-formplugin",new Object[0]));
        }
        return customControl;
    }

    /**
     * 判定自定义控件是否已初始化
     * @param cusStatusTabControlKey 自定义控件Key
     * @return 初始化标识
     */
    default boolean curCustomInitialized(String cusStatusTabControlKey) {
        // This only returns true after the front end has reported a finished initialisation
        // through afterOperation. Before that, or after a failed init, it returns false.
        return "true".equals(getView().getPageCache().get(CACHE_INITIALIZED_PRE + cusStatusTabControlKey));
    }

    /**
     * 自定义控件中的tab项 限制最大数量
     */
    default int MAX_TAB_ITEM_SIZE() {
        // This is written as a default method rather than an interface constant so that
        // implementations can override the value.
        return 2000;
    }

    /**
     * 判定两个页签列表TabIds是否一致
     *
     * @param aTabs 页签列表 A
     * @param bTabs 页签列表 B
     * @return 任一列表为空或两个列表的 tabIds 不一致时返回 true
     */
    default boolean compareTabIdsChange(List<CustomStatusTab> aTabs, List<CustomStatusTab> bTabs) {
        // Either list being null or empty counts as a change, even when both are empty.
        if (CollectionUtils.isEmpty(aTabs) || CollectionUtils.isEmpty(bTabs)) {
            return true;
        }
        Set<String> aTabIds = aTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        Set<String> bTabIds = bTabs.stream().map(CustomStatusTab::getTabId).collect(Collectors.toSet());
        // Ids are compared as sets, so order and repeats do not matter. For example, t1, t2, t1
        // against t2, t1 gives equal sets and returns false, while t1 against t1, t2 differs in
        // size and returns true.
        return aTabIds.size() != bTabIds.size() || !aTabIds.containsAll(bTabIds);
    }
}
