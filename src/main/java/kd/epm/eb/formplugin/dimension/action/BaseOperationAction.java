/*
 * Base for member operations: holds the view, plugin, data model, page cache and DimManagerInfo an
 * action works on, plus the action key, permission key, parameters, stats and status flags its
 * caller reads. An action runs in the order beforeAction, doAction, afterAction. Here beforeAction
 * records whether a member is selected and the rules from getVerification pass, doAction only
 * marks that it ran, and afterAction does nothing. The class also keeps one model cache helper per
 * model id and writes operation logs under the current app and entity. It reports errors as a tip,
 * or as an exception for openapi calls, and offers static checks that classify member source codes
 * as preset or reference.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.dimension.action.verification.VerificationBuild;

import org.jetbrains.annotations.NotNull;

/**
 * 操作对象 基础
 */
public class BaseOperationAction implements IAction {

    protected static final Log log = LogFactory.getLog(BaseOperationAction.class);

    /**
     * 当pageId为该值时，代表是openapi调用，在这种场景下，界面操作均不可以。
     */
    protected static final String OPENAPI = "openapi";

    public static final String OPERATION_BATCH_UPDATE_KEY = "modify";
    /**
     * 视图
     */
    private final IFormView view;

    protected IFormView getView() {
        return view;
    }

    /**
     * 插件
     */
    private final IFormPlugin plugin;

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    /**
     * 模型
     */
    private final IDataModel dataModel;

    protected IDataModel getDataModel() {
        return dataModel;
    }

    /**
     * 缓存
     */
    private final IPageCache pageCache;

    protected IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 维度成员, 视图等等 相关参数
     */
    private final DimManagerInfo dimInfo;

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    // start  -----------------------------------------------------------------------------------------------------------------

    /**
     * 页面操作唯一ID
     */
    private String setActionKey = null;

    @Override
    public void setActionKey(String setActionKey) {
        this.setActionKey = setActionKey;
    }

    @Override
    public String getActionKey() {
        return this.setActionKey;
    }

    /**
     * 页面操作唯一ID 所关联的权限ID
     */
    private String permKey = null;

    @Override
    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    @Override
    public String getPermKey() {
        return this.permKey;
    }

    // end  -------------------------------------------------------------------------------------------------------------

    /**
     * 【初始化】数据完整性校验结果
     * true：通过数据完整性校验
     */
    private boolean beforeAction = false;

    protected void setBeforeAction(boolean beforeAction) {
        this.beforeAction = beforeAction;
    }

    /**
     * False until beforeAction runs, and false again if that run failed a check.
     */
    @Override
    public boolean isBeforeAction() {
        return this.beforeAction;
    }

    /**
     * 【执行动作】是否已执行
     * true：完成操作
     */
    private boolean doAction = false;

    protected void setDoAction(boolean doAction) {
        this.doAction = doAction;
    }

    protected boolean isDoAction() {
        return this.doAction;
    }

    /**
     * 是否执行后续操作
     */
    private boolean afterAction = true;

    /**
     * Starts true, unlike the other flags, so follow-up steps run unless something clears it.
     */
    public void setAfterAction(boolean afterAction) {
        this.afterAction = afterAction;
    }

    public boolean isAfterAction() {
        return this.afterAction;
    }

    /**
     * 是否需要回调
     */
    private boolean callBack = false;

    @Override
    public boolean isCallBack() {
        return this.callBack;
    }

    @Override
    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }

    /**
     * 操作对象，传递的参数
     */
    private Object[] actionParams;

    @Override
    public void setActionParams(Object[] actionParams) {
        this.actionParams = actionParams;
    }

    @Override
    public Object[] getActionParams() {
        return this.actionParams;
    }

    /**
     * 统计入口
     */
    private LogStats stats = null;

    @Override
    public void setStats(@NotNull LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        return this.stats;
    }

    public BaseOperationAction(@NotNull IFormView view,
                               @NotNull IFormPlugin plugin,
                               @NotNull IDataModel dataModel,
                               @NotNull IPageCache pageCache,
                               @NotNull DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }

    @Override
    public void beforeAction() {
        // 已经进入了
        setBeforeAction(true);

        // 拿到当前的 成员
        long selectMemberId = this.getDimInfo().getMember().getId();
        // The flag is set to true first and cleared on each failure path, so isBeforeAction
        // reports true only when both checks pass. An unset member id fails at once with a tip and
        // skips verification.
        if (IDUtils.isNull(selectMemberId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员行。", "DimensionManagerList_13", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }

        // 校验
        IVerification verification = this.getVerification();
        // A null verification means there are no extra rules, so the result rests on the member id
        // alone.
        if (verification != null) {
            boolean verifyResult = verification.verification();
            if (!verifyResult) {
                setBeforeAction(false);
            }
        }
    }

    /**
     * Sets only the flag read through isDoAction; the base class performs no work.
     */
    @Override
    public void doAction() {
        // 已经进入了
        setDoAction(true);
    }

    @Override
    public void afterAction() {

    }

    /**
     * 获取所需的校验规则
     */
    @Override
    public IVerification getVerification() {
        // The rule set is chosen by VerificationBuild from this action's dimension info, the
        // action itself, the plugin, the view and the page cache.
        return VerificationBuild.of(this.getDimInfo(), this, this.getPlugin(), this.getView(), this.getPageCache());
    }

    /**
     * 获取结果
     *
     * @return 结果
     */
    @Override
    public String getResult() {
        // The base action produces no result and returns null.
        return null;
    }

    /**
     * Helper for the last model requested, reused while later calls ask for the same model id.
     */
    private IModelCacheHelper modelCache = null;

    /**
     * 1、入参：模型ID
     * 2、第一次创建缓存，模型相同时复用
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // For example, with a helper cached for model 1, a call with 1 returns it unchanged, while
        // a call with 2 fetches the helper for model 2 and replaces the cached one.
        if (this.modelCache == null ||
                this.modelCache.getModelobj().getId().compareTo(modelId) != 0) {
            this.modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return this.modelCache;
    }

    /**
     * 1、入参：模型ID && boolean
     * 2、基于模型ID、重建缓存，更新到 modelCache
     */
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        // Always replaces the cached helper, passing the rebuild flag through to the cache
        // context.
        this.modelCache = ModelCacheContext.getOrCreate(modelId, reBuilder);
        return this.modelCache;
    }

    /**
     * 日志写入 - 只包含 opKey，不带 progress
     *
     * @param wordKey       文本ID -- KD多语言词条编码
     * @param opKey         操作标识
     * @param opName        操作对象
     * @param opDescription 操作描述
     * @param opDescArgs    操作描述 动态参数
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String... opDescArgs) {
        // Both writeLog overloads log under the app id of the form's show parameter and under
        // getBizEntityNumber, so openapi calls are logged under "openapi".
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), wordKey, opKey,
                opName, opDescription, opDescArgs);
    }

    /**
     * 日志写入 - 只包含 opKey，不带 progress，带操作状态
     *
     * @param opDescArgs    操作描述 动态参数
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), wordKey, opKey,
                opName, opDescription, opDescArgs, status);
    }

    protected String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    protected String getBizEntityNumber() {
        // A page id of "openapi" marks an openapi call; the entity number then becomes that
        // constant instead of the data model's entity name.
        if (OPENAPI.equals(view.getPageId())){
            return OPENAPI;
        }
        return this.getDataModel().getDataEntityType().getName();
    }


    protected void dealError(String errorInfo) {
        // An openapi call has no page on which to show a tip, so the error is thrown; otherwise a
        // tip is shown and execution continues with the caller.
        if (OPENAPI.equals(getBizEntityNumber())) {
            throw new KDBizException(errorInfo);
        }

        this.getView()
                .showTipNotification(errorInfo);
    }

    // 是否预设成员 -- 维度成员or视图成员
    public static boolean checkPresetSource(boolean hasView,String dimShortNumber,
                                            String memberModel,String memberNumber,String memberSource){
        boolean re;
        // View members count as preset by their view source code. Dimension members count as
        // preset when the source is PRESET or COSMIC_INVISIBLE, and then the short number, model
        // and member number are ignored.
        if (hasView) {
            // 视图 成员
            re = ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource);

            // Fallback for view members whose source does not say preset: in
            // epm_userdefinedmembertree, dimension short number "C1" and member number "C1None"
            // still count as preset.
            if (!re){
                // 做个兼容 未成功同步的要素
                re = StringUtils.equals(memberModel, "epm_userdefinedmembertree")
                        && StringUtils.equals(dimShortNumber + "None", memberNumber);
            }
        } else {
            // 维度 成员
            re = MemberSourceEnum.PRESET.getIndex().equals(memberSource)
                    || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(memberSource);
        }
        return re;
    }

    // 是否 成员 -- 内部引用 + 外部引用
    public static boolean checkRefSource(boolean hasView,String memberSource){
        // Always false without a view, since only view members carry the inner and outer reference
        // sources.
        return hasView &&
                // 内部引用 + 外部引用
                (ViewMemberSourceEnum.INNER_REF.getIndex().equals(memberSource)
                || ViewMemberSourceEnum.OUTER_REF.getIndex().equals(memberSource));
    }

    // 是否 成员 -- 内部引用
    public static boolean checkInnerRefSource(boolean hasView,String memberSource){
        // Compares through StringUtils.equals, so a null source simply gives false.
        return hasView && StringUtils.equals(ViewMemberSourceEnum.INNER_REF.getIndex(), memberSource);
    }

    protected String getMemberModel(DimManagerInfo dimManager) {
        // With no view id the members come from the dimension's own member model; otherwise they
        // are view members stored in eb_viewmember.
        return IDUtils.isNull(dimManager.getViewId())
                ? dimManager.getDimension().getMembermodel()
                : "eb_viewmember";
    }
}
