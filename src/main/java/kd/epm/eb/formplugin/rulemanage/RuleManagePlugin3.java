/*
 * Drives the rule-expression editor page: on creation it turns the open parameters into a model of
 * rule rows, takes edit locks on those rules, builds the member tree and the tool tree, and pushes
 * the model to a front-end custom control. Most user actions make a round trip: the server calls
 * the control with "saveModelPojo" and an action key, and customEvent receives an event of that
 * name carrying the current model as JSON, acts on it, and pushes the result back with
 * "updateModelPojo". The page cache holds the state that spans these steps. That state includes
 * OpenRulePojo, ModelPojo and RuleCachePojo (stored by class), the tree's dimension under
 * "dimension_member_tree_key", and the "savedBoolean" flag. It also holds values parked under keys
 * such as "customEventArgs", "modelPojo" and "dimensionNumberString" for a later callback.
 * beforeClosed releases the rule locks that afterCreateNewData registered.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;
import kd.epm.eb.formplugin.rulemanage.action.RuleTextJsAction;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleFuzzyMatchingUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务规则表单插件
 *
 */
public class RuleManagePlugin3 extends MainSubAbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(RuleManagePlugin3.class);

    public final static String pkid = "pkid";                    //表头主键id
    /**
     * Same entry-entity key as ENTRYENTITY; the member-range grid that setDimMember,
     * dealRangeDimMembClean and getEntryEntityCurrentDimensionNumber read and write by row index.
     */
    public final static String dimmembentity = "dimmembentity";

    /**
     * Key of the tool tree filled by initToolTree; treeNodeClick sends clicks on any tree other
     * than ACCOUNTTREE_KEY to dealToolClick.
     */
    private static final String TOOLTREE_KEY = "tooltree";
    /**
     * Key of the member tree, which shows whatever dimension the focus rule belongs to, not only
     * Account. The same key plus "_cache" names the page-cache entry that getOrCacheTreeNode fills
     * and that TreeSearchUtil searches.
     */
    private static final String ACCOUNTTREE_KEY = "accounttree";
    /**
     * Suffix added to a dataset id to form the id of a dataset grouping node in the account tree,
     * e.g. dataset 123 gives "123_D"; dealDimMemberClick ignores ids ending with it, so only
     * member nodes act as members.
     */
    private static final String DATASET_NODE_SIGN = "_D";

    /**
     * Key of the custom control that hosts the formula editor front end; every
     * RuleJsUtils.invokeCustom call reaches it through getCustomControl.
     */
    public static final String customControlKey = "examineformultext";
    public final static String ENTRYENTITY = "dimmembentity";

    /**
     * basepanel and advcontoolbarap21 are hidden as soon as the page data is created; labelap1 is
     * set to the name of the dimension shown in the member tree.
     */
    public final static String basepanel = "basepanel";
    public final static String advcontoolbarap21 = "advcontoolbarap21";
    public final static String labelap1 = "labelap1";

    /**
     * Page-cache key under which the btn_release event stores the model before the release dialog
     * opens; the dialog's close callback reads it back to rebuild the list of rule ids to reopen.
     */
    public final static String releaseModelPojoJsonString = "releaseModelPojoJsonString";

    /**
     * 规则审计数据相关
     */
    public RuleAuditPojo ruleAuditPojo;


    @Override
    public void initialize()
    {
        super.initialize();
    }

    /**
     * Wires this plugin to toolbar item clicks, plain button clicks, node clicks on both trees,
     * the search box, the tab control and the F7 of the main-dimension view field; any exception
     * is passed to CommonServiceHelper.dealException, as the other handlers here do.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Item clicks from both toolbars end up in itemClick, which dispatches on the item
            // key.
            this.addItemClickListeners("toolbarap", advcontoolbarap21);
            // Of these keys click only acts on "dimmember", "searchbefore" and "searchnext"; the
            // rest reach it and fall through the switch.
            this.addClickListeners("range", "condition_dimrange", "dimmember", "searchbefore", "searchnext");
            TreeView treeView = this.getControl(ACCOUNTTREE_KEY);
            // Both trees share this plugin as listener; treeNodeClick tells them apart by the
            // source control's key.
            treeView.addTreeNodeClickListener(this);
            treeView = this.getControl(TOOLTREE_KEY);
            treeView.addTreeNodeClickListener(this);
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
            Tab tab = this.getControl("tabap");
            tab.addTabSelectListener(this);

            BasedataEdit view = getControl("maindimview");
            view.addBeforeF7SelectListener(this);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#registerListener",ex);
        }
    }

    /**
     * Sets up the whole page once. It reads the open parameters and builds the model, then
     * registers rule locks unless the page is read-only. Next it decides button visibility and
     * marks rows read-only, and it adds enlargement tips for saved rules. Last, it caches the
     * state, builds both trees and sends the model to the front end. The order matters: the lock
     * check can turn the page read-only, and the later steps read that flag.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        try {
            getView().setVisible(false,basepanel,advcontoolbarap21);
            //设置单据头
            Label label = getView().getControl("labelap");
            label.setText(ResManager.loadKDString("规则表达式", "RuleManagePlugin2_131", "epm-eb-formplugin"));
            // The caller passes the OpenRulePojo as JSON under a custom parameter named by the
            // class's full name; a missing entry leaves openRulePojo null and the next calls fail
            // into the catch block.
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            String openRulePojoJsonString = ObjUtils.getString(customParamMap.get(OpenRulePojo.class.getName()));
            OpenRulePojo openRulePojo = JsonUtils.readValue(openRulePojoJsonString, OpenRulePojo.class);
            RuleCachePojo ruleCachePojo = new RuleCachePojo();
            // getModelPojo also sets flags on openRulePojo (read-only for PREVIEW and RULE_BATCH),
            // which the following blocks rely on.
            ModelPojo modelPojo = getModelPojo(openRulePojo);
            if (!OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())) {
                // 存储前，先校验规则是否需要处理
                RuleJsUtils.checkRuleViewNeedUpgrade(modelPojo);
                // 规则升级后获取模型pojo
                modelPojo = getModelPojo(openRulePojo);
            }
            // A separate effectively-final copy is needed because modelPojo may be reassigned
            // above and the lambdas below capture it.
            ModelPojo finalModelPojo = modelPojo;
            // Collects the ids of all rows for RuleCachePojo, then stops here for read-only opens,
            // so a read-only page never registers locks and beforeClosed has nothing to release.
            LambdaUtils.run(() -> {
                //规则互斥处理
                List<Long> ruldIdLongList = finalModelPojo.getRuleManageRowPojoList().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
                ruleCachePojo.setRuldIdLongList(ruldIdLongList);
                if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                    return;
                }
                // The check and the registration run under one lock key made of this class name
                // plus the first row's model id, so two pages opening rules of the same model do
                // not interleave between checking and registering; get(0) needs at least one row.
                LockUtils.lock(RuleManagePlugin3.class.getName() + finalModelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString(), () -> {
                    String mutexMessageString = RuleUtils.getMutexMessageString(ruldIdLongList);
                    // 装载时规则互斥了，不允许修改。
                    if (StringUtils.isNotBlank(mutexMessageString)) {
                        getView().showTipNotification(mutexMessageString);
                        // When another page already holds one of these rules, this page becomes
                        // read-only; the button-hiding block further down reads this flag, so it
                        // must run after this one.
                        openRulePojo.setReadonlyBoolean(true);
                        return;
                    }
                    // 只读时不锁定规则数据
                    if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                        return;
                    }
                    // 锁定规则数据
                    Map<Long, String> ruleIdAndNumberMap = finalModelPojo.getRuleManageRowPojoList().stream()
                            .filter(item -> StringUtils.isNotBlank(item.getNumberString()))
                            .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item.getNumberString()));
                    RuleUtils.setRuleMutexPojoList(ruleIdAndNumberMap);
                    // Remembers exactly which ids were registered so beforeClosed removes these
                    // and no others.
                    ruleCachePojo.setMutexRuleIdLongSet(ruleIdAndNumberMap.keySet());
                });
            });
            // 展现方式为弹出新页面时，不展示按钮“新增规则”、“退出”
            if (ShowType.NewWindow.name().equals(openRulePojo.getShowTypeString())) {
                getView().setVisible(false, "btn_add_rule", "barexit");
            }
            // Read-only pages lose save, release, edit and add buttons; this covers PREVIEW,
            // RULE_BATCH, callers that asked for read-only, and pages made read-only by the lock
            // check above.
            LambdaUtils.run(() -> {
                // 控制按钮显示隐藏
                if (!Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                    return;
                }
                getView().setVisible(false, "barsave", "btn_release", "btn_edit_rule", "btn_add_rule");
            });
            // Rows whose enable flag is true are marked read-only, so enabled rules open locked
            // against editing even on an editable page.
            LambdaUtils.run(() -> {
                List<RuleManageRowPojo> enableRuleManageRowPojoList = finalModelPojo.getRuleManageRowPojoList().stream().filter(item -> Boolean.TRUE.equals(item.getEnableBoolean())).collect(Collectors.toList());
                for (RuleManageRowPojo enableRuleManageRowPojo : enableRuleManageRowPojoList) {
                    enableRuleManageRowPojo.setReadOnlyBoolean(true);
                }
            });
            // For rows already stored in the database, asks RuleService which rules enlarge data
            // and fills each matching row's expand flag and tip text with its number, the enlarged
            // dimensions and the multiple. For example, if rule 101 comes back with dimensions
            // [Entity] and times 4, row 101 gets expand=true and a tip built from those values;
            // rows without an entry are left as loaded.
            LambdaUtils.run(() -> {
                // Map keyed by id string, matching the string form ObjUtils.getString(ruleIdLong)
                // used for ruleEnlargePojoMap so the lookup below lines up; toMap throws on
                // duplicate ids.
                Map<String, RuleManageRowPojo> ruleManageRowPojoMap = finalModelPojo.getRuleManageRowPojoList().stream()
                        .filter(item -> Boolean.TRUE.equals(item.getSavedInDbBoolean())).collect(Collectors.toMap(item -> item.getIdString(), item -> item));
                if (MapUtils.isEmpty(ruleManageRowPojoMap)) {
                    return;
                }
                Set<Long> savedInDbRuleIdLongSet = ruleManageRowPojoMap.values().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(savedInDbRuleIdLongSet)) {
                    return;
                }
                ruleCachePojo.setSavedInDbRuleIdLongSet(savedInDbRuleIdLongSet);
                RuleManageRowPojo firstRuleManageRowPojo = finalModelPojo.getRuleManageRowPojoList().get(0);
                // The business model of the first row is used for the whole query, so all rows on
                // one page are taken to share it.
                Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
                LambdaUtils.runWithError(() -> {
                    List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(businessModelIdLong, null, savedInDbRuleIdLongSet);
                    if (CollectionUtils.isEmpty(ruleDtoList)) {
                        return;
                    }
                    Map<String, RuleEnlargePojo> ruleEnlargePojoMap = ruleDtoList.stream()
                            .map(item -> RuleUtils.getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toMap(item -> ObjUtils.getString(item.getRuleIdLong()), item -> item));
                    if (MapUtils.isEmpty(ruleEnlargePojoMap)) {
                        return;
                    }
                    for (RuleManageRowPojo ruleManageRowPojo : finalModelPojo.getRuleManageRowPojoList()) {
                        RuleEnlargePojo ruleEnlargePojo = ruleEnlargePojoMap.get(ruleManageRowPojo.getIdString());
                        if (ruleEnlargePojo == null) {
                            continue;
                        }
                        ruleManageRowPojo.setExpandBoolean(true);
                        ruleManageRowPojo.setExpandTipString(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。", "RuleErrorInfo_27", "epm-eb-formplugin",
                                ruleManageRowPojo.getNumberString(), ruleEnlargePojo.getDimensionNumberStringSet(),
                                ruleEnlargePojo.getMagnificationTimesBigInteger().toString()));
                    }
                });
            });
            // Runs after the lock block, so a page forced read-only by a lock also skips the
            // year-value range adjustment.
            handleYearValueRuleRange(openRulePojo,modelPojo);

            // Stored by class; itemClick, confirmCallBack, customEvent and beforeClosed read it
            // back with CacheUtils.get(getPageCache(), OpenRulePojo.class).
            CacheUtils.put(getPageCache(), openRulePojo);
            //缓存模型数据
            CacheUtils.put(getPageCache(), modelPojo);
            //cache记录焦点规则信息
            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
            ruleCachePojo.setModelIdLong(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            ruleCachePojo.setBusinessModelIdLong(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            CacheUtils.put(getPageCache(), ruleCachePojo);
            // Only EDIT opens (and previews that carry one) arrive with a focus id; otherwise the
            // first row becomes the focus row and its id and number are cached as the focus row
            // info.
            if (StringUtils.isBlank(modelPojo.getFocusIdString())) {
                modelPojo.setFocusIdString(ruleManageRowPojo.getIdString());
                BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleManageRowPojo.getIdString(),ruleManageRowPojo.getNumberString(),getPageCache());
            }
            //初始化维度成员树
            CacheUtils.put(getPageCache(), "dimension_member_tree_key", ruleManageRowPojo.getDimensionNumberString());
            // The tree follows the first row's dimension, and initDimMemberTree may write that
            // row's default view id and number into it before the model is sent below.
            initDimMemberTree(ruleManageRowPojo, getView(),openRulePojo.getFromNewEbFormBoolean());
            //初始化工具列表树
            initToolTree();

            // The main-dimension view selector is editable only when the first row is not
            // read-only; clickRuleManageRowPojo updates it when focus moves.
            this.getView().setEnable(!Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean()), "maindimview");

            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        } catch (Exception ex) {
            // 出错后，明确告诉前端，不让存储了
            getPageCache().put("checkRuleViewNeedUpgrade", "true");
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#afterCreateNewData",ex);
        }

    }

    /**
     * Builds the model from the open type. PREVIEW uses the model passed in and forces read-only,
     * and NEW makes one empty row on the Account dimension. EDIT loads editable rows, focuses the
     * first requested id and hides the edit button. Other types load stored rows and fail when
     * none exist; COPY deep-clones each row and RULE_BATCH forces read-only. Because
     * afterCreateNewData calls it twice for non-NEW types, these side effects on openRulePojo and
     * the view happen twice with the same result.
     */
    private ModelPojo getModelPojo(OpenRulePojo openRulePojo) {
        ModelPojo modelPojo = LambdaUtils.get(() -> {
            //获取模型数据
            if (OpenRulePojoTypeEnum.PREVIEW.name().equals(openRulePojo.getTypeString())) {
                openRulePojo.setReadonlyBoolean(true);
                return openRulePojo.getPreviewModelPojo();
            } else {
                ModelPojo _modelPojo = new ModelPojo();
                if (OpenRulePojoTypeEnum.NEW.name().equals(openRulePojo.getTypeString())) {
                    //初始化一个模型
                    RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(openRulePojo.getModelIdLong(), openRulePojo.getBusinessModelIdLong(), SysDimensionEnum.Account.getNumber());
                    _modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));
                    return _modelPojo;
                } else if (OpenRulePojoTypeEnum.EDIT.name().equals(openRulePojo.getTypeString())) {
                    getView().setVisible(false, "btn_edit_rule");// 编辑页面，不展示按钮“编辑”
                    List<RuleManageRowPojo> editRuleManageRowPojoList = RuleManageQueryOp.getEditRuleManageRowPojoList(openRulePojo.getRuleIdLongList());
                    _modelPojo.setRuleManageRowPojoList(editRuleManageRowPojoList);
                    // Picks the row whose id equals the first requested id; if none matches, no
                    // focus is set and afterCreateNewData later falls back to the first row.
                    RuleManageRowPojo focusRuleManageRowPojo = LambdaUtils.getTarget(_modelPojo.getRuleManageRowPojoList(), item -> item.getIdString().equals(ObjUtils.getString(openRulePojo.getRuleIdLongList().get(0))));
                    if (focusRuleManageRowPojo != null) {
                        _modelPojo.setFocusIdString(focusRuleManageRowPojo.getIdString());
                        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(focusRuleManageRowPojo.getIdString(), focusRuleManageRowPojo.getNumberString(), getPageCache());
                    }
                    return _modelPojo;
                } else {
                    List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(openRulePojo.getRuleIdLongList());
                    if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                        // The message lists every requested id joined by commas, e.g. ids 101 and
                        // 102 give "101,102".
                        throw new KDBizException(ResManager.loadResFormat("%1业务规则不存在", "RuleManagePlugin3_57", "epm-eb-formplugin",
                                openRulePojo.getRuleIdLongList().stream().map(item -> ObjUtils.getString(item)).collect(Collectors.joining(","))));
                    }
                    if (OpenRulePojoTypeEnum.COPY.name().equals(openRulePojo.getTypeString())) {
                        ruleManageRowPojoList = ruleManageRowPojoList.stream().map(item -> RuleUtils.getDeepCloneRuleManageRowPojo(item)).collect(Collectors.toList());
                    }
                    if (OpenRulePojoTypeEnum.RULE_BATCH.name().equals(openRulePojo.getTypeString())) {
                        openRulePojo.setReadonlyBoolean(true);
                    }
                    _modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                    return _modelPojo;
                }
            }
        });
        return modelPojo;
    }

    /**
     * Skips the year-value range adjustment for read-only pages and when no open parameters exist.
     */
    private void handleYearValueRuleRange(OpenRulePojo openRulePojo, ModelPojo modelPojo) {
        if(openRulePojo == null || Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())){
            return;
        }
        RuleUtils.handleYearValueRuleRange(modelPojo);
    }

    /**
     * Builds the tool tree breadth-first: starting from a root with id "", each polled node asks
     * ToolEnum for the tools whose parent key is that node's id, adds them as opened children and
     * queues them. The loop ends once no queued node has further tools. For example root "" yields
     * the top categories, each category yields its tools, and a tool with no children ends its
     * branch.
     */
    public void initToolTree() {
        TreeNode rootNode = new TreeNode(null, "", "root");
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            List<ToolEnum> toolEnums = ToolEnum.getToolsByParentKey(parentKey);
            if (!toolEnums.isEmpty()) {
                for (ToolEnum toolEnum : toolEnums) {
                    TreeNode childNode = new TreeNode(parentKey, toolEnum.getCode(), toolEnum.getName());
                    childNode.setIsOpened(true);
                    pNode.addChild(childNode);
                    queue.add(childNode);
                }
            }
        }
        TreeView toolTree = this.getControl(TOOLTREE_KEY);
        toolTree.addNode(rootNode);
    }

    /**
     * Rebuilds the member tree for the given row's dimension and is reused when focus or dimension
     * changes. Dimensions listed in View.NoViewDimNums hide the view selector and load with view
     * 0. Others show the selector and use the row's main view, or else the business model's view
     * for that dimension, which is then written back into the row. Account is grouped by dataset,
     * while every other dimension is one subtree from its root member. The label shows the
     * dimension name.
     */
    public static void initDimMemberTree(RuleManageRowPojo ruleManageRowPojo, IFormView formView, Boolean fromNewEbFormBoolean) {
        TreeNode rootNode = new TreeNode(null, "", "root");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        // Zero stands for "no view" when the root member is fetched for dimensions without views.
        Long viewId = 0L;
        String dimensionNumber = dimension.getNumber();
        if (View.NoViewDimNums.contains(dimensionNumber)) {
            formView.setVisible(false, "maindimview");
            formView.getModel().setValue("maindimview", null);
        } else {
            formView.setVisible(true, "maindimview");
            formView.getModel().setValue("maindimview", null);
            Long mainDimViewId;
            String mainDimViewIdString = ruleManageRowPojo.getMainDimViewIdString();
            // When the row has no main view yet, the business model's default view is looked up
            // and stored in the row as id and number, so later saves and fuzzy matching see the
            // same view.
            if (StringUtils.isBlank(mainDimViewIdString)) {
                mainDimViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelIdLong, dimensionNumber);
                ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimViewId));
                ruleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimensionNumber, mainDimViewId));
            } else {
                mainDimViewId = IDUtils.toLong(mainDimViewIdString);
            }
            formView.getModel().setValue("maindimview", mainDimViewId);
            viewId = mainDimViewId;
        }
        // 加载树
        Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            buildAccountTree(rootNode, businessModelIdLong, rootMember, fromNewEbFormBoolean);
        } else {
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
        }
        rootNode.setIsOpened(true);
        TreeView accountTree = formView.getControl(ACCOUNTTREE_KEY);
        accountTree.deleteAllNodes();
        // 审计轨迹维度按预占成员过滤树节点
        LambdaUtils.run(() -> {
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
                return;
            }
            List<Member> childrenMemberList = rootMember.getChildren();
            if (CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }
            Member budgetOccupationMember = LambdaUtils.getTarget(childrenMemberList, item -> "BudgetOccupation".equals(item.getNumber()));
            if (budgetOccupationMember == null) {
                return;
            }
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(new String[]{ObjUtils.getString(budgetOccupationMember.getId())}));
        });
        accountTree.addNode(rootNode);
        // First-level nodes are marked opened on the same node objects that are cached below, so
        // the search cache holds them opened as well.
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }
        // 清空搜索缓存，重置树节点缓存
        TreeSearchUtil.clearSearchPageCache(formView.getPageCache(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache"));
        getOrCacheTreeNode(formView.getPageCache(), ACCOUNTTREE_KEY, rootNode);
        Label label = formView.getControl(labelap1);
        label.setText(dimension.getName());
    }

    /**
     * 创建账户树
     * <pre>
     * tips：
     * 1、针对账户维不处理展示类型。
     * 2、先按照数据集进行首层分组，数据集下的账户维成员按序号排序。
     * </pre>
     *
     * @param rootTreeNode
     * @param bizModelIdLong
     * @param rootAccountMember
     * @param fromNewEbFormBoolean 是否是预算表过来的
     */
    public static void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember, Boolean fromNewEbFormBoolean) {
        // Builds the Account tree under rootTreeNode. First-level account members are grouped by
        // dataset, keeping only datasets of the business model and skipping numbers ending in
        // "._inv". Each dataset found in the database gets one node, in ascending id order, and
        // that dataset's members hang below it, ordered by seq. With no business model, a zero id,
        // or no root children, the grouping stays empty and the method throws.
        Map<Long/*数据集id*/, List<Member>> dataSetMemberMap = new HashMap<>(16);
        Map<Long/*数据集id*/, Integer/*账户维序号*/> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        // A null or zero business model id, or a root with no children, leaves dataSetMemberMap
        // empty and leads straight to the exception below.
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (member.getNumber().endsWith("._inv")) {//跳过._inv成员
                    continue;
                }
                //仅加载业务模型下数据集的成员
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                // LinkedList per dataset keeps members in the root's child order until they are
                // sorted by seq further down.
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new LinkedList<>()).add(member);
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger == null || minMemberSeqInteger > member.getSeq()) {
                    dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
                }
            }
        }
        // Thrown when none of the account members belong to any dataset of the business model.
        if (MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
        }
        //查询数据集
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class)
                .field(new String[]{"fid", "fname", "fnumber"})
                .whereIn("fid", dataSetMemberMap.keySet())
                .toRowList();
        // Datasets present in the grouping but absent from the table simply get no node; an empty
        // result leaves the root without children.
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }
        // Sorting by id makes the dataset order stable, e.g. datasets 30, 10, 20 appear as 10, 20,
        // 30.
        ebDatasetList = ebDatasetList.stream().sorted(Comparator.comparing(item -> item.getIdLong())).collect(Collectors.toList());
        // When opened from a budget form, every dataset node shows the Account dimension's number
        // and Chinese name instead of the dataset name.
        String rootNodeTextString = LambdaUtils.get(() -> {
            if (BooleanUtils.isTrue(fromNewEbFormBoolean)) {
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }
            return null;
        });
        //生成treeNode
        for (EbDataset ebDataset : ebDatasetList) {
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), ebDataset.getIdLong() + DATASET_NODE_SIGN, rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);
            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            // Members under a dataset are ordered by seq ascending, e.g. seq 3, 1, 2 becomes 1, 2,
            // 3.
            memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }
    }

    /**
     * 构建树节点
     *
     * @param parentMember   父成员
     * @param parentIdString 父节点Id
     * @return TreeNode 树节点
     */
    public static TreeNode buildTreeNode(final Member parentMember, String parentIdString) {
        // Recursively builds the subtree for a member: node id is the member id, text is "number
        // name" (e.g. "1001 Cash"), and children are added in ascending seq order. Children whose
        // number ends in "._inv" are skipped at every level, though the member passed in is always
        // kept; recursion depth equals the depth of the member hierarchy.
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()), parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
            if (member.getNumber().endsWith("._inv")) {//跳过._inv成员
                continue;
            }
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    /**
     * Serves two roles under the key treeKeyString + "_cache": with a null node it returns the
     * cached tree, otherwise it stores the given tree and returns null. The key matches the cache
     * key in the TreeSearchParam objects used by search and by the previous/next buttons.
     */
    public static TreeNode getOrCacheTreeNode(IPageCache pageCache, String treeKeyString, TreeNode treeNode) {
        String cacheKey = treeKeyString + "_cache";
        if (treeNode == null) {
            return F7TreeUtils.getCacheTreeNodeData(pageCache, cacheKey);
        } else {
            F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, treeNode);
        }
        return null;
    }

    /**
     * Most toolbar items do not act here; they ask the custom control for its current model with
     * "saveModelPojo" and an action key, and the matching case in customEvent finishes the work
     * with that model.
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "barsave":
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                    break;
                // Read-only pages and pages whose initialisation failed close at once; otherwise
                // the round trip ends in barexit, which decides whether to ask before closing.
                case "barexit":
                    // 不可编辑的，直接退出
                    LambdaUtils.run(() -> {
                        OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);
                        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                            this.getView().close();
                            return;
                        }
                        if (StringUtils.isNotEmpty(getPageCache().get("checkRuleViewNeedUpgrade"))) {
                            this.getView().close();
                            return;
                        }
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "barexit");
                    });
                    break;
                case "newrule":
                case "btn_add_rule":
                    //设置临时变量为未保存表单
                    CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "newrule");
                    break;
                case "delrule":
                case "btn_delete_rule":
                    //设置临时变量为未保存表单
                    CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "delrule");
                    break;
                case "copyrule":
                case "btn_copy_rule":
                    //设置临时变量为未保存表单
                    CacheUtils.setBoolean(getPageCache(), "savedBoolean", false);
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "copyrule");
                    break;
                case "btn_edit_rule":
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "btn_edit_rule");
                    break;
                // The show-type key becomes an enum name by removing "btn_show" and upper-casing,
                // e.g. "btn_shownumname" gives "NUMNAME" and so ShowTypeEnum.NUMNAME. The enum
                // value goes into the "showtype" field before the round trip, because
                // showtypeFunction reads that field when the event returns. The "btn_showtype"
                // caption is updated with Chinese and English texts.
                case "btn_shownumber":
                case "btn_showname":
                case "btn_shownumname":
                case "btn_showall":
                    LambdaUtils.run(() -> {
                        String shonTypeNameString = itemKeyString.replaceAll("btn_show", "").toUpperCase();
                        ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                        this.getModel().setValue("showtype", showTypeEnum.getValue());
                        Map<String, Object> parmMap = new HashMap<>();
                        Map<String, Object> languageMap = new HashMap<>();
                        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90",
                                "epm-eb-formplugin", showTypeEnum.getName()));
                        if (ShowTypeEnum.NAME == showTypeEnum) {
                            languageMap.put("en_US", "Display Name");
                        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {
                            languageMap.put("en_US", "Display Code");
                        }else if (ShowTypeEnum.NUMNAME == showTypeEnum) {
                            languageMap.put("en_US", "Display Code Name");
                        } else if (ShowTypeEnum.ALL == showTypeEnum) {
                            languageMap.put("en_US", "Display All");
                        }
                        parmMap.put("text", languageMap);
                        // 更新控件元数据
                        this.getView().updateControlMetadata("btn_showtype", parmMap);
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                    });
                    break;
                // Both release actions use the item key itself as the event name; customEvent
                // handles "btn_release" and "btn_cancel_release" with the model sent back.
                case "btn_release":
                    LambdaUtils.run(() -> {
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, itemKeyString);
                    });
                    break;
                case "btn_cancel_release":
                    LambdaUtils.run(() -> {
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, itemKeyString);
                    });
                    break;
                case "btn_test":
                    LambdaUtils.run(() -> {
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#itemClick",ex);
        }
    }

    /**
     * Node clicks on the member tree go to dealDimMemberClick; clicks on any other tree, which
     * here is the tool tree, go to dealToolClick.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        try {
            String nodeKeyString = (String) treeNodeEvent.getNodeId();
            TreeView treeView = (TreeView) treeNodeEvent.getSource();
            if (treeView.getKey().equals(ACCOUNTTREE_KEY)) {
                dealDimMemberClick(nodeKeyString);
            } else {
                dealToolClick(nodeKeyString);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleManagePlugin3#treeNodeClick", ex);
        }
    }

    /**
     * Blank ids (the root) and dataset grouping nodes are ignored; the member id is parked in the
     * page cache under "memberIdLongString" before the round trip that ends in
     * frontCallEndDealDimMemberClick.
     */
    public void dealDimMemberClick(String clickNodeIdString) {
        if (StringUtils.isBlank(clickNodeIdString) || clickNodeIdString.endsWith(DATASET_NODE_SIGN)) {
            return;
        }
        getPageCache().put("memberIdLongString", clickNodeIdString);
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
    }

    /**
     * Turns a clicked tool into formula pieces or opens the function page. Children of COMPUTE
     * become one text piece holding the whole show string. Other tools with a show string are
     * split only when shown in the page. Tools without a show string that sit within two levels
     * below ALL open the new-function page, with their code stored under "functiontype".
     */
    public void dealToolClick(String nodeKeyString) {
        ToolEnum toolEnum = ToolEnum.getToolEnumByKey(nodeKeyString);
        if (toolEnum == null) {
            return;
        }
        if (StringUtils.isNotEmpty(toolEnum.getShowStr())) {
            List<FormulaPojo> formulaPojoList = new LinkedList<>();
            if (toolEnum.getParent() == ToolEnum.COMPUTE) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojo.setValueString(toolEnum.getShowStr());
                formulaPojo.setTypeString("text");
                formulaPojoList.add(formulaPojo);
            } else {
                if (toolEnum.isShowInPage()) {
                    String showStrString = toolEnum.getShowStr();
                    // Show strings shorter than three characters become one text piece per
                    // character, e.g. ">=" gives ">" and "=".
                    if (showStrString.length() < 3) {
                        for (String itemString : showStrString.split("")) {
                            FormulaPojo formulaPojo = new FormulaPojo();
                            formulaPojo.setValueString(itemString);
                            formulaPojo.setTypeString("text");
                            formulaPojoList.add(formulaPojo);
                        }
                    } else {
                        // Longer strings lose all spaces and are cut at the first "(": the head
                        // becomes one typed piece and every following character a text piece. E.g.
                        // "IF (a, b)" becomes "IF(a,b)", giving "IF" then "(", "a", ",", "b", ")".
                        String newShowStrString = showStrString.replaceAll(" ","");
                        String[] newShowStrItemStringArray = newShowStrString.split("\\(", 2);
                        FormulaPojo formulaPojo = new FormulaPojo();
                        formulaPojo.setValueString(newShowStrItemStringArray[0]);
                        // LOGIC parents give type "logic"; MATH, FINANCE and DateFun give "other";
                        // any other parent leaves the type unset.
                        if (toolEnum.getParent() == ToolEnum.LOGIC) {
                            formulaPojo.setTypeString("logic");
                        } else if (toolEnum.getParent() == ToolEnum.MATH || toolEnum.getParent() == ToolEnum.FINANCE || toolEnum.getParent() == ToolEnum.DateFun) {
                            formulaPojo.setTypeString("other");
                        }
                        RuleUtils.setTipString(toolEnum, formulaPojo);
                        formulaPojoList.add(formulaPojo);
                        for (String itemString : newShowStrString.substring(newShowStrItemStringArray[0].length()).split("")) {
                            FormulaPojo itemFormulaPojo = new FormulaPojo();
                            itemFormulaPojo.setValueString(itemString);
                            itemFormulaPojo.setTypeString("text");
                            formulaPojoList.add(itemFormulaPojo);
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(formulaPojoList)) {
                // The pieces travel through the page cache under "formulaPojoListJsonString", the
                // same key dealFunctionNewBack uses before its own
                // frontCallEndUpdateFormulaOrFunction round trip.
                getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));
                RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
            }
        } else if (toolEnum == ToolEnum.ALL || toolEnum.getParent() == ToolEnum.ALL || (toolEnum.getParent() != null && toolEnum.getParent().getParent() == ToolEnum.ALL)) {
            String functionKey = toolEnum.getCode();
            getPageCache().put("functiontype", functionKey);
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showFunctionNewPage");
        }
    }

    /**
     * Handles the range-member button and the two search-step buttons; other registered keys reach
     * the switch and do nothing.
     */
    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String keyString = control.getKey();
            switch (keyString) {
                case "dimmember":
                    // Besides returning the current range row's dimension, this caches that row's
                    // member number and view id, which the "selectMember" event uses to preselect
                    // in the F7.
                    String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                    // A blank dimension means no current range row, so the user is told to reopen
                    // the member range.
                    if (StringUtils.isBlank(dimensionNumberString)) {
                        throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41", "epm-eb-formplugin"));
                    }
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dimmember");
                    break;
                case "searchnext":
                    // Previous and next step through the hits of the last search over the cached
                    // member tree.
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
                case "searchbefore":
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#click",ex);
        }
    }

    //props变化监听
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String nameString = e.getProperty().getName();
            switch (nameString) {
                case "dimmember":
                    dealRangeDimMembClean(e);
                    break;
                case "maindimview":
                    RuleUtils.handleMainDimViewChange(e, getCustomControl());
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleManagePlugin3#propertyChanged", ex);
        }
    }

    /**
     * Only the first entry of the change set is examined, and only a change to null or "" counts
     * as clearing; a row without a "dimensionnum" value is ignored. The round trip ends in the
     * "dealRangeDimMembClean" event, which calls dealSelectMemberReturnData with no selection.
     */
    public void dealRangeDimMembClean(PropertyChangedArgs e) {
        // 成员清空，处理
        Object newVal = e.getChangeSet()[0].getNewValue();
        if (newVal == null || "".equals(newVal)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String dimNum = (String) this.getModel().getValue("dimensionnum", rowIndex);
            if (dimNum == null) {
                return;
            }
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
        }
    }

    /**
     * Routes closing dialogs by action id: member and variable F7s, range dimension selection,
     * range member return, the function new/edit pages and the release dialog; unknown ids do
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            switch (actionIdString) {
                case "selectMemberOrVariable":
                    selectMemberOrVariable(closedCallBackEvent);
                    break;
                case "selectMember":
                    selectMember(closedCallBackEvent);
                    break;
                case "rangeDimForRuleRow":
                    { // 选择范围维度后的回调
                        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                        if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
                            new RuleRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);
                        }
                        break;
                    }
                case "backRangeDimMember":
                    new RuleRangeJsAction(this, null).backRangeDimMember(closedCallBackEvent);
                    break;
                case "functionNew":
                    dealFunctionNewBack(closedCallBackEvent);
                    break;
                case "functionEdit":
                    dealFunctionEditBack(closedCallBackEvent);
                    break;
                // The release dialog returns a ReturnDataToParentPojo as JSON; blank data, a null
                // result or a blank type leave the page as it is.
                case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
                    LambdaUtils.run(()->{
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)){
                            return;
                        }
                        ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        if (returnDataToParentPojo == null) {
                            return;
                        }
                        if (StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                            return;
                        }
                        switch (returnDataToParentPojo.getTypeString()) {
                            // After a plain release, the model stored before release is mapped to
                            // the ids the release produced, and the surviving rules are reopened
                            // in a new page while this one closes. For example rows [1, 2] with a
                            // change 1→5 give [5, 2]. If rule 2 no longer exists, only [5] is
                            // opened. If none exist, an error is raised.
                            case "btn_release":
                                LambdaUtils.run(() -> {
                                    ModelPojo modelPojo = CacheUtils.get(getPageCache(), releaseModelPojoJsonString, ModelPojo.class);
                                    String paramString = returnDataToParentPojo.getParamString();
                                    if (StringUtils.isBlank(paramString)) {
                                        return;
                                    }
                                    List<RuleReleaseChangePojo> ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
                                    });
                                    // toMap throws if the dialog reports two changes for the same
                                    // input id.
                                    Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = ruleReleaseChangePojoList.stream().collect(Collectors.toMap(item -> item.getInputRuleIdLong(), item -> item));
                                    List<Long> ruleIdLongList = modelPojo.getRuleManageRowPojoList().stream().map(item -> {
                                        Long ruleIdLong = ObjUtils.getLong(item.getIdString());
                                        RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ruleIdLong);
                                        if (ruleReleaseChangePojo != null) {
                                            return ruleReleaseChangePojo.getOutputRuleIdLong();
                                        }
                                        return ruleIdLong;
                                    }).distinct().collect(Collectors.toList());
                                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid").whereIn("fid", ruleIdLongList).toRowList();
                                    if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                        throw new KDBizException(ResManager.loadKDString("规则不存在。", "RuleManagePlugin3_36", "epm-eb-formplugin"));
                                    }
                                    OpenRulePojo openRulePojo = new OpenRulePojo();
                                    // Sorting by position in ruleIdLongList restores the row order
                                    // of the model, since the database query returns rows in no
                                    // set order.
                                    List<Long> openRuleIdLongList = ebBizrulesetList.stream()
                                            .map(item -> item.getIdLong())
                                            .sorted(Comparator.comparing(item -> ruleIdLongList.indexOf(item)))
                                            .collect(Collectors.toList());
                                    openRulePojo.setRuleIdLongList(openRuleIdLongList);
                                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.NORMAL.name());
                                    RuleUtils.openRule(getView(),openRulePojo);
                                    getView().close();
                                });
                                break;
                            // Release-and-execute hands the returned execution case straight to
                            // ExecuteRuleCaseUtils and closes this page.
                            case "btn_release_and_execute":
                                LambdaUtils.run(() -> {
                                    ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(),ExecuteRuleCasePojo.class);
                                    ExecuteRuleCaseUtils.open(getView(), executeRuleCasePojo, null);
                                    getView().close();
                                });
                                break;
                            default:
                                break;
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#closedCallBack",ex);
        }
    }

    /**
     * 处理函数编辑返回数据
     *
     * @param event 数据
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(),getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(),getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "functionChangeUpdate");
        }
    }

    /**
     * 处理函数新建返回数据
     *
     * @param event 数据
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(),getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(),getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * A null return, as when the F7 is closed without choosing, leaves the range row unchanged.
     */
    public void selectMember(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }

    /**
     * Handles the combined member/variable dialog, whose return is a Pair: "selectMember" is
     * treated like a plain member selection, "selectPeriodVariable" builds a BudgetPeriod piece,
     * and any other key is ignored.
     */
    public void selectMemberOrVariable(ClosedCallBackEvent event) {
        Pair<String, Object> returnData = (Pair)event.getReturnData();
        if (returnData == null) {
            return;
        }
        String keyString = returnData.getKey();
        if ("selectMember".equals(keyString)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData.getValue();
            if (listSelectedRowCollection != null) {
                dealSelectMemberReturnData(listSelectedRowCollection);
            }

        } else if ("selectPeriodVariable".equals(keyString)) {
            Object value = returnData.getValue();
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            formulaMembPojo.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            formulaMembPojo.setDimensionNameString(SysDimensionEnum.BudgetPeriod.getChineseName());
            // A chosen variable loads its eb_periodvariable record for name and number and fills
            // the range row; no choice clears the row. Either way the piece is sent through
            // "entryEntityRowChangeUpdate".
            if (value != null) {
                ListSelectedRowCollection row = (ListSelectedRowCollection)value;
                // The primary key of the first selected row is cast to Long, so the variable list
                // must use Long keys.
                Long id = (Long)row.get(0).getPrimaryKeyValue();
                formulaMembPojo.setVariable(true);
                formulaMembPojo.setMemberIdString(id.toString());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_periodvariable");
                String name = dynamicObject.getString("name");
                String numberString = dynamicObject.getString("number");
                formulaMembPojo.setNumberString(numberString);
                formulaMembPojo.setShowNumberString(numberString);
                formulaMembPojo.setNameString(name);

                setDimMember(name, numberString, null, null, null);
            } else {
                setDimMember(null, null, null, null, null);
            }
            getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
        }
    }

    /**
     * Turns an F7 result into a FormulaMembPojo for the current range row. It reads the model and
     * dimension number parked in the page cache by the "dimmember" or "dealRangeDimMembClean"
     * event. The first selected row supplies member id, number, show number and name, plus view
     * id, number and name when a view id is present. The row display is updated and the piece is
     * sent through "entryEntityRowChangeUpdate".
     */
    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        ListSelectedRow listSelectedRow = ((returnData == null || returnData.size() < 1) ? null : returnData.get(0));
        ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = getPageCache().get("dimensionNumberString");
        // 焦点规则数据
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // Clearing a range row of the focus rule's own dimension is dropped here, so neither the
        // row nor the model changes; this relies on "dimensionNumberString" having been cached
        // first.
        if (listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            // 清除数据，发现此维度和上次一样，就返回
            return;
        }
        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
        // The dimension name is filled only when both the number and the cached dimension exist.
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }
            if (dimension == null) {
                return;
            }
            formulaMembPojo.setDimensionNameString(dimension.getName());
        });
        if (listSelectedRow != null) {
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long viewId = Convert.toLong(dataMap.get("viewid"));
            String viewNumber = null;
            String viewName = null;
            String viewIdStr = null;
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdStr = IDUtils.toString(viewId);
                formulaMembPojo.setViewIdString(viewIdStr);
                View view = dimension.getView(viewId);
                if (view != null) {
                    viewNumber = view.getNumber();
                    formulaMembPojo.setViewNumberString(viewNumber);

                    viewName = view.getName();
                    formulaMembPojo.setViewNameString(viewName);
                }
            }
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());
            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            formulaMembPojo.setShowNumberString(Convert.toStr(dataMap.get("shownumber")));
            String name = listSelectedRow.getName();
            formulaMembPojo.setNameString(name);
            // A number starting with "@" marks the member as a variable, e.g. "@Cur" gives true
            // and "1001" gives false.
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));

            setDimMember(name, numberString, viewName, viewNumber, viewIdStr);
        } else {
            setDimMember(null, null, null, null, null);
        }
        getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
    }

    /**
     * Writes formatted display texts and raw numbers into the current row of the range grid. The
     * row index must be within the grid's end index: with end index 3, row 2 passes and row 3
     * throws, since 3 + 1 > 3. Raw numbers are stored only when the formatted text exists, so
     * clearing with all nulls empties both text and number columns.
     */
    public void setDimMember(String name, String number, String viewName, String viewNumber, String viewIdStr) {
        String nameNum = formatNameAndNum(name, number);
        String viewNameNum = formatNameAndNum(viewName, viewNumber);
        // 给范围界面赋值
        int rowIndex = this.getModel().getEntryCurrentRowIndex("dimmembentity");
        int sizeInt = ((EntryGrid) getView().getControl("dimmembentity")).getEntryData().getEndIndex();
        if (rowIndex + 1 > sizeInt) {
            throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41", "epm-eb-formplugin"));
        }
        this.getModel().setValue("dimmember", nameNum, rowIndex);
        this.getModel().setValue("dimview", viewNameNum, rowIndex);
        this.getModel().setValue("dimviewid", viewIdStr, rowIndex);
        if (nameNum == null) {
            this.getModel().setValue("dimmembernum", null, rowIndex);
        } else {
            this.getModel().setValue("dimmembernum", number, rowIndex);
        }
        if (viewNameNum == null) {
            this.getModel().setValue("dimviewnum", null, rowIndex);
        } else {
            this.getModel().setValue("dimviewnum", viewNumber, rowIndex);
        }
    }

    /**
     * Formats "name(number)", e.g. ("Cash", "1001") gives "Cash(1001)", (null, "1001") gives
     * "(1001)", ("Cash", null) gives "Cash"; null only when both are null, while two empty strings
     * give "()".
     */
    public String formatNameAndNum(String name, String number) {
        StringBuilder stringBuilder = new StringBuilder();
        if (name != null) {
            stringBuilder.append(name);
        }
        if (number != null) {
            stringBuilder.append('(').append(number).append(')');
        }
        if (stringBuilder.length() == 0) {
            return null;
        }
        return stringBuilder.toString();
    }


    /**
     * The text is lower-cased and trimmed before it is searched in the cached member tree, whose
     * results the previous/next buttons then step through.
     */
    @Override
    public void search(SearchEnterEvent event) {
        try {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache"));
        } catch (Exception e) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#search",e);
        }
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }


    /**
     * Handles answers to confirmations raised by this page; each branch acts only on a positive
     * answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        try {
            String callBackIdString = event.getCallBackId();
            switch (callBackIdString) {
                // Confirms a dimension change for the focus row. The event args parked by
                // "changeDimensionNumberString" are read back, and the row is replaced by an empty
                // row on the chosen dimension. Only id, number, name and note carry over, so its
                // formula and ranges are dropped. The range grid is emptied, the tree is rebuilt
                // for the new dimension and the model is pushed back.
                case "changeDimenson":
                    LambdaUtils.run(()->{
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            return;
                        }
                        JsonNode jsonNode = JsonUtils.readTree(getPageCache().get("customEventArgs"));
                        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
                        String selectDimensionNumberString = jsonNode.get("selectDimensionNumberString").asText();
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(ObjUtils.getLong(focusRuleManageRowPojo.getModelIdLongString()), ObjUtils.getLong(focusRuleManageRowPojo.getBusinessModelIdLongString()), selectDimensionNumberString);
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                        emptyRuleManageRowPojo.setNumberString(focusRuleManageRowPojo.getNumberString());
                        emptyRuleManageRowPojo.setNameString(focusRuleManageRowPojo.getNameString());
                        emptyRuleManageRowPojo.setNoteString(focusRuleManageRowPojo.getNoteString());
                        List<RuleManageRowPojo> newRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                                .map(item -> {
                                    // Rows are matched by id string, so only the focus row is
                                    // swapped and the others keep their order and content.
                                    if (emptyRuleManageRowPojo.getIdString().equals(item.getIdString())) {
                                        return emptyRuleManageRowPojo;
                                    }
                                    return item;
                                }).collect(Collectors.toList());
                        modelPojo.setRuleManageRowPojoList(newRuleManageRowPojoList);

                        OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);

                        // The tree key is updated before the rebuild so clickRuleManageRowPojo and
                        // getMainDimNumber see the new dimension.
                        CacheUtils.put(getPageCache(), "dimension_member_tree_key", emptyRuleManageRowPojo.getDimensionNumberString());
                        //初始化维度树
                        this.getModel().deleteEntryData(ENTRYENTITY);
                        initDimMemberTree(emptyRuleManageRowPojo, getView(),openRulePojo.getFromNewEbFormBoolean());
                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                    });
                    break;
                case "barexit":
                    LambdaUtils.run(() -> {
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            return;
                        }
                        getView().close();
                    });
                    break;
                case "changeMainDimensionView":
                    handleMainDimChangeConfirm(event);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#confirmCallBack",ex);
        }
    }

    /**
     * Applies a confirmed change of the main-dimension view. The parked event args are read as the
     * whole model, and only the focus row's formula is reset to an empty list. The chosen view's
     * id and number are written into that row, or view 0 is used for the tree when the field is
     * empty. The row is swapped back in by id, the tree is rebuilt as a single subtree from the
     * root member, the search cache is reset and the model is pushed.
     */
    private void handleMainDimChangeConfirm(MessageBoxClosedEvent event) {
        LambdaUtils.run(() -> {
            if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                return;
            }
            // 解析自定义参数，只清空对应规则的公式数据
            ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(getPageCache().get("customEventArgs")), ModelPojo.class);
            // 焦点规则数据
            RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
            if (focusRuleManageRowPojo == null) {
                return;
            }
            // 改为新的列表
            focusRuleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
            // 重构构建成员树
            DynamicObject viewDyn = (DynamicObject) this.getView().getModel().getValue("maindimview");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            String mainDimNumber = getMainDimNumber();
            Long viewId = 0L;
            if (viewDyn != null) {
                // With a view chosen, the row records its id and number so saves and fuzzy
                // matching use the same view as the tree.
                viewId = viewDyn.getLong("id");
                focusRuleManageRowPojo.setMainDimViewIdString(IDUtils.toString(viewId));
                focusRuleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, viewId));
            }

            List<RuleManageRowPojo> newRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                    .map(item -> {
                        if (focusRuleManageRowPojo.getIdString().equals(item.getIdString())) {
                            return focusRuleManageRowPojo;
                        }
                        return item;
                    }).collect(Collectors.toList());
            modelPojo.setRuleManageRowPojoList(newRuleManageRowPojoList);

            TreeNode rootNode = new TreeNode(null, "", "root");
            // 加载树
            Member rootMember = modelCacheHelper.getRootMember(mainDimNumber, viewId);
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
            rootNode.setIsOpened(true);
            IFormView iFormView = getView();
            TreeView accountTree = iFormView.getControl(ACCOUNTTREE_KEY);
            accountTree.deleteAllNodes();
            accountTree.addNode(rootNode);
            List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
            if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
                for (TreeNode treeNode : childrenTreeNodeList) {
                    treeNode.setIsOpened(true);
                }
            }
            // 清空搜索缓存，重置树节点缓存
            TreeSearchUtil.clearSearchPageCache(iFormView.getPageCache(), new TreeSearchUtil.TreeSearchParam(ACCOUNTTREE_KEY, ACCOUNTTREE_KEY + "_cache"));
            getOrCacheTreeNode(iFormView.getPageCache(), ACCOUNTTREE_KEY, rootNode);
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        });
    }

    /**
     * Only the main-dimension view F7 is filtered, using the model id, the business model id and
     * the tree's dimension, all read from the page cache.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        try {
            String key = event.getProperty().getName();
            switch (key) {
                case "maindimview":
                    BasedataEdit control = getControl("maindimview");
                    // 根据模型Id、业务控制范围Id，获取有权限的视图集合，并添加f7过滤
                    RuleUtils.setMainDimViewF7Filter(event, control, getModelId(), getBizCtrlRangeId(), getMainDimNumber());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleManagePlugin3#beforeF7Select", e);
        }
    }

    /**
     * Dispatches events sent by the custom control; blank names are ignored. Range, text and
     * rule-button actions are delegated to action objects built with this plugin and the event
     * args, while the rest are handled below, mostly with the current model parsed from the args.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        try {
            super.customEvent(customEventArgs);
            String eventNameString = customEventArgs.getEventName();
            if (StringUtils.isBlank(eventNameString)) {
                return;
            }
            switch (eventNameString) {
                case "showDimForRuleRow":
                    new RuleRangeJsAction(this, customEventArgs).showDimForRuleRow();
                    break;
                case "deleteRuleRangMember":
                    new RuleRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                    break;
                case "deleteRuleRangPojo":
                    new RuleRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                    break;
                case "deleteRemoveRuleRangMember":
                    new RuleRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMember();
                    break;
                case "deleteRemoveRuleRangMemberPojoList":
                    new RuleRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMemberPojoList();
                    break;
                case "showRangeDimMembForm":
                    new RuleRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                    break;
                case "showMembRange":
                    new RuleTextJsAction(this, customEventArgs).showMembRange();
                    break;
                case "clearMemberRange":
                    new RuleTextJsAction(this, customEventArgs).clearMemberRange();
                    break;
                case "frontCallEndDealDimMemberClick":
                    new RuleTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                    break;
                case "frontCallEndUpdateFormulaOrFunction":
                    new RuleTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                    break;
                case "entryEntityRowChangeUpdate":
                    new RuleTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                    break;
                case "showFunctionNewPage":
                    new RuleTextJsAction(this, customEventArgs).showFunctionNewPage();
                    break;
                case "showFunctionEditPage":
                    new RuleTextJsAction(this, customEventArgs).showFunctionEditPage();
                    break;
                case "functionChangeUpdate":
                    new RuleTextJsAction(this, customEventArgs).functionChangeUpdate();
                    break;
                case "newrule":
                    new RuleButtonJsAction(this, customEventArgs).newRule();
                    break;
                case "delrule":
                    new RuleButtonJsAction(this, customEventArgs).delRule();
                    break;
                case "copyrule":
                    new RuleButtonJsAction(this, customEventArgs).copyRule();
                    break;
                // The args are the whole model as JSON; saving goes through the per-model lock.
                case "saveModelPojo":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        saveModelPojoByLock(modelPojo);
                    });
                    break;
                case "barexit":
                    barexit(customEventArgs);
                    break;
                case "showtypeFunction":
                    showtypeFunction(customEventArgs);
                    break;
                case "fuzzyMatching":
                    fuzzyMatching(customEventArgs);
                    break;
                case "selectFuzzyMatchingMember":
                    selectFuzzyMatchingMember(customEventArgs);
                    break;
                // Opens the custom-property member box for a clicked range member. The args carry
                // the rule row and the range pojos under names from FrontUtils.getNameString. The
                // range gives the dimension, the member's property pojo gives the property, the
                // clicked member gives the property value, and the view is the business model's
                // view for that dimension.
                case "clickRuleRangMemberPojo":
                    LambdaUtils.run(() -> {
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
                        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);

                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
                        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());

                        CustomPropertyPojo customPropertyPojo = new CustomPropertyPojo();
                        customPropertyPojo.setDimensionNameString(ruleRangePojo.getNameString());
                        customPropertyPojo.setDimensionNumberString(ruleRangePojo.getNumberString());
                        customPropertyPojo.setCustomPropertyNameString(propRuleRangMemberPojo.getNameString());
                        customPropertyPojo.setCustomPropertyNumberString(propRuleRangMemberPojo.getNumberString());
                        customPropertyPojo.setCustomPropertyValueNameString(ruleRangMemberPojo.getNameString());
                        customPropertyPojo.setCustomPropertyValueNumberString(ruleRangMemberPojo.getNumberString());
                        RuleUtils.openCustomPropertyMemberBox(getView(), modelCacheHelper, memberPropCache, viewIdLong, customPropertyPojo);
                    });
                    break;
                // Moves focus to the clicked rule row: the view selector follows its read-only
                // flag and the focus info is cached. The tree is rebuilt only when the row's
                // dimension differs from the one shown. E.g. a tree on Account with an Entity row
                // clicked rebuilds, while another Account row does not.
                case "clickRuleManageRowPojo":
                    LambdaUtils.run(() -> {
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
                        if (focusRuleManageRowPojo == null) {
                            return;
                        }
                        this.getView().setEnable(!Boolean.TRUE.equals(focusRuleManageRowPojo.getReadOnlyBoolean()), "maindimview");
                        BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(focusRuleManageRowPojo.getIdString(), focusRuleManageRowPojo.getNumberString(), getPageCache());
                        String dimensionMemberTreeKeyString = CacheUtils.get(getPageCache(), "dimension_member_tree_key");
                        if (focusRuleManageRowPojo.getDimensionNumberString().equals(dimensionMemberTreeKeyString)) {
                            return;
                        }
                        OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);
                        CacheUtils.put(getPageCache(), "dimension_member_tree_key", focusRuleManageRowPojo.getDimensionNumberString());
                        initDimMemberTree(focusRuleManageRowPojo, getView(), openRulePojo.getFromNewEbFormBoolean());
                    });
                    break;
                // Opens a single-select member F7 for the dimension parked in the page cache.
                // Permission checks are off, and the member whose number was cached from the range
                // row is preselected. The close callback "selectMember" leads to selectMember, and
                // the dimension and model are also stored under "selectMember" in the page cache.
                case "selectMember":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = getPageCache().get("dimensionNumberString");
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString),
                                ListSelectedRow.class.getName());
                        f7Param.setBusModelId(businessModelIdLong);
                        String memberNumber = getPageCache().get("cache_member_number");
                        String viewIdStr = getPageCache().get("cache_view_id");
                        Long viewIdLong = 0L;
                        Long cacheViewId = IDUtils.toLong(viewIdStr);
                        if (IDUtils.isNotEmptyLong(cacheViewId)) {
                            viewIdLong = cacheViewId;
                        }
                        // For Account members, the F7 is limited to datasets of the business
                        // model. When the rule itself is on another dimension, only datasets that
                        // also contain that dimension are kept. E.g. model datasets {1, 2, 3} and
                        // dimension datasets {2, 3, 4} give [2, 3].
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelIdLong);
                            if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                                Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                                Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                                f7Param.setDatasetIds(new ArrayList<>(CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                            } else {
                                f7Param.setDatasetIds(dataSetIdLongList);
                            }
                        } else {
                            if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)){
                                f7Param.addCustomFilter(new QFilter("datatype","in", Lists.newArrayList("1","2","3","5","6","4")));//非函数型指标
                            }
                            // BudgetPeriod pickers also list variables of type 1, which
                            // selectMemberOrVariable handles when they come back.
                            if( SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString) ){
                                f7Param.setShowVariable(true);
                                f7Param.setVariableType(1);
                            }
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                            // Without a view cached from the range row, the business model's view
                            // for the dimension is used; for Account no view is set and the lookup
                            // below uses view 0 unless one was cached.
                            if (IDUtils.isEmptyLong(viewIdLong)) {
                                viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                            }
                            f7Param.setViewId(viewIdLong);
                            f7Param.setEnableView(true);
                        }
                        Member selMember = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumber);
                        if (selMember != null) {
                            f7Param.setSelectIds(Collections.singleton(selMember.getId()));
                        }
                        f7Param.setHideDecompose(false);
                        f7Param.setVerifyPermission(false);
                        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "selectMember"));
                        getPageCache().put("selectMember", JsonUtils.getMapString(new Object[]{"dimensionNumberString", dimensionNumberString, "modelPojo", modelPojo}));
                    });
                    break;
                // Parks the model and the range row's dimension under "modelPojo" and
                // "dimensionNumberString", which dealSelectMemberReturnData reads when the F7
                // closes, then makes a second round trip to open it.
                case "dimmember":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        getPageCache().put("dimensionNumberString", dimensionNumberString);
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "selectMember");
                    });
                    break;
                // Parks the same two values and clears the range row through
                // dealSelectMemberReturnData with no selection, which leaves rows of the focus
                // rule's own dimension untouched.
                case "dealRangeDimMembClean":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        getPageCache().put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        getPageCache().put("dimensionNumberString", dimensionNumberString);
                        dealSelectMemberReturnData(null);
                    });
                    break;
                // Choosing the dimension the focus row already has does nothing; otherwise the raw
                // args are parked under "customEventArgs" for the "changeDimenson" confirmation.
                case "changeDimensionNumberString":
                    LambdaUtils.run(() -> {
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(), modelPojo);
                        String selectDimensionNumberString = jsonNode.get("selectDimensionNumberString").asText();
                        if (focusRuleManageRowPojo.getDimensionNumberString().equals(selectDimensionNumberString)) {
                            return;
                        }
                        getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？",
                                        "RuleManagePlugin2_89",
                                        "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("changeDimenson", this));
                    });
                    break;
                // Releases the focus rule. An enabled rule only gets a tip. Otherwise the model is
                // cached for the release callback before saving, and the release dialog opens only
                // when the locked save reports success.
                case "btn_release":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        if (focusRuleManageRowPojo == null) {
                            return;
                        }
                        if (Boolean.TRUE.equals(focusRuleManageRowPojo.getEnableBoolean())) {
                            this.getView().showTipNotification(ResManager.loadKDString("该业务规则已发布。", "RuleManagePlugin3_10", "epm-eb-formplugin"));
                            return;
                        }
                        CacheUtils.put(getPageCache(), releaseModelPojoJsonString, modelPojo);
                        if (saveModelPojoByLock(modelPojo)) {
                            RuleReleaseUtils.openRuleReleasePlugin(getView(), Lists.newArrayList(ObjUtils.getLong(focusRuleManageRowPojo.getIdString())),
                                    new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                        }
                    });
                    break;
                // Cancels release of the focus rule once it has a number. After
                // RuleUtils.cancelRelease and the operation log, the row in the event's model is
                // marked not enabled and not read-only, the view selector is enabled and the model
                // is pushed back.
                case "btn_cancel_release":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        if (StringUtils.isBlank(focusRuleManageRowPojo.getNumberString())) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先保存规则，再进行编辑。", "RuleManagePlugin3_37", "epm-eb-formplugin"));
                            return;
                        }
                        RuleUtils.cancelRelease(Lists.newArrayList(ObjUtils.getLong(focusRuleManageRowPojo.getIdString())));
                        writeLog("cancelPublish", new MultiLangEnumBridge("取消发布",
                                        "RuleReleasePlugin_15", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("取消发布成功",
                                        "RuleReleasePlugin_16", "epm-eb-formplugin"));
                        focusRuleManageRowPojo.setEnableBoolean(false);
                        focusRuleManageRowPojo.setReadOnlyBoolean(false);
                        this.getView().setEnable(!Boolean.TRUE.equals(focusRuleManageRowPojo.getReadOnlyBoolean()), "maindimview");
                        this.getView().showTipNotification(ResManager.loadKDString("取消发布成功", "RuleManagePlugin3_23", "epm-eb-formplugin"));
                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                    });
                    break;
                // Opens the focus rule alone in EDIT mode in a new page; rules without a number
                // are refused with a tip because they are not saved yet.
                case "btn_edit_rule":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()), ModelPojo.class);
                        RuleManageRowPojo focusRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        if (focusRuleManageRowPojo == null) {
                            return;
                        }

                        if (StringUtils.isBlank(focusRuleManageRowPojo.getNumberString())) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先保存规则，再进行编辑。", "RuleManagePlugin3_37", "epm-eb-formplugin"));
                            return;
                        }
                        OpenRulePojo openRulePojo = new OpenRulePojo();
                        openRulePojo.singleRuleIdLong(ObjUtils.getLong(focusRuleManageRowPojo.getIdString()));
                        openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                        RuleUtils.openRule(getView(), openRulePojo);
                    });
                    break;
                // Parks the raw args under "customEventArgs" and asks for confirmation;
                // handleMainDimChangeConfirm reads them after a positive answer.
                case "changeMainDimensionView":
                    LambdaUtils.run(() -> {
                        getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换规则所属维度的视图会清空当前的公式，是否继续？",
                                        "RuleManagePlugin2_130",
                                        "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("changeMainDimensionView", this));
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#customEvent",ex);
        }
    }

    /**
     * 获取成员范围维度数据
     *
     * @return 维度编码
     */
    public String getEntryEntityCurrentDimensionNumber() {
        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        if (dynamicObject == null) {
            return null;
        }
        getPageCache().put("cache_member_number", dynamicObject.getString("dimmembernum"));
        getPageCache().put("cache_view_id", dynamicObject.getString("dimviewid"));
        return dynamicObject.getString("dimensionnum");
    }

    /**
     * Replaces the text typed for fuzzy matching with the chosen member. The finally block always
     * clears the popup data and pushes the model back, even when a check below returns early.
     */
    public void selectFuzzyMatchingMember(CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // 初始化模糊匹配展示数据，清空数据，关闭显示
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            // The piece at the last compute node is the start and the next node is the end.
            // Without a next node the end is the last piece, and both must be found with start not
            // after end.
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // 没有下一节点时，模糊匹配位于公式末尾
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            FormulaPojo itemFormulaPojo;
            for (int i = 0, formulaPojoListSizeInt = formulaPojoList.size(); i < formulaPojoListSizeInt; i++) {
                itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null) {
                return;
            }
            // 起始位置不应大于结束位置
            if (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }
            // The member is looked up by number in the business model's view for the rule's
            // dimension.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = BusinessModelServiceHelper.getInstance()
                    .getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()),
                            ruleManageRowPojo.getDimensionNumberString(),
                            modelCacheHelper.getModelobj().getId());
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                    viewIdLong, fuzzyMatchingMemberPojo.getNumberString());
            FormulaPojo newFormulaPojo = new FormulaPojo();
            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setShowNumberString(member.getShowNumber());
            newFormulaPojo.setTypeString("member");
            List<FormulaPojo> newFormulaPojoList = new LinkedList<>();
            // Pieces strictly between start and end are dropped and the new member goes right
            // after the start piece. Without a next node the last piece is dropped as well. E.g.
            // [A, "+", "c", "a", B] with start 1 and end 4 gives [A, "+", member, B]. And [A, "+",
            // "c", "a"] with no next node gives [A, "+", member].
            for (int i = 0; i < formulaPojoList.size(); i++) {
                if (i > lastComputeFormulaPojoIndexInteger && i < nextNodeFormulaPojoIndexInteger) {
                    continue;
                }
                if (StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger) {
                    continue;
                }
                newFormulaPojoList.add(formulaPojoList.get(i));
                if (i == lastComputeFormulaPojoIndexInteger) {
                    newFormulaPojoList.add(newFormulaPojo);
                }
            }
            // 过滤掉空数据和空白文本
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                }
                return true;
            }).collect(Collectors.toList());
            // 更新公式
            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);
        } finally {
            // 刷新前端模型数据
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * Builds the fuzzy-match popup for the focus rule at the cursor position sent by the front
     * end. The popup data is attached first, so the front end receives it even when no text or no
     * member matches. The finally block always pushes the model back.
     */
    public void fuzzyMatching(CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // 当前没有规则打开待编辑，不允许进行
        if (ruleManageRowPojo == null) {
            return;
        }
        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        if (selectionPojo == null || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null || selectionPojo.getActualLeftInteger() == null) {
            return;
        }
        try {
            // 初始化模糊匹配展示数据，不管数据合理与否，都进行初始化
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);
            // 通过光标位置，算出模糊匹配位置的已输入数据，只作为搜索匹配
            // 获取光标位置所属公式；
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // 没有下一节点时，模糊匹配位于公式末尾
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }
            FormulaPojo itemFormulaPojo;
            for (int i = 0, formulaPojoListSizeInt = formulaPojoList.size(); i < formulaPojoListSizeInt; i++) {
                itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null) {
                return;
            }
            // 起始位置不应大于结束位置
            if (lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }
            // The search text is the typed text after the last compute node: up to the next node,
            // or to the end of the formula when there is none.
            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            // 只保留非空白的文本数据
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if (!"text".equals(formulaPojo.getTypeString())) {
                    return false;
                }
                return StringUtils.isNotBlank(formulaPojo.getValueString());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }
            // 字符串拼接成搜索数据
            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }
            // 获取规则所属维度下，当前维度页签下所有成员，通过编码名称模糊匹配，得到搜索后的列表
            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
            // Candidates are the rule dimension's members under the row's main view; Account
            // members are kept only for datasets of the business model.
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());
            List<Long> dataSetIdLongList = null;
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }
            List<Member> matchMemberList = new LinkedList<>();
            for (Member member : memberList) {
                if (dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                // Matching is a case-sensitive substring test on number or name, e.g. "cas"
                // matches number "cash01" but not name "Cash".
                if (member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)) {
                    matchMemberList.add(member);
                }
            }
            // For Metric, only members whose "datatype" property equals the index of CURRENCY,
            // NONMONETARY or RATE are kept.
            if(SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream().filter(member -> {
                    Map<String, String> propertieMap = member.getProperties();
                    if(MapUtils.isNotEmpty(propertieMap) && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))){
                        return true;
                    }else{
                        return false;
                    }
                }).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }
            // 打开展示，过滤后数据加入展示列表，默认选中第一个
            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new LinkedList<>();
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo;
            for (Member member : matchMemberList) {
                fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setShowNumberString(member.getShowNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
                fuzzyMatchingMemberPojo.setViewIdString(ruleManageRowPojo.getMainDimViewIdString());
                fuzzyMatchingMemberPojo.setViewNumberString(ruleManageRowPojo.getMainDimViewNumberString());
            }
            // The list is non-empty here, and the first match is marked as the default choice.
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            // 刷新前端模型数据
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
        }
    }

    /**
     * Ends an exit request with the front end's model. A page already saved closes at once. A
     * model version of at least 2 asks before closing, e.g. "3" asks while "1" or a missing
     * version closes directly.
     */
    public void barexit(CustomEventArgs customEventArgs) {
        // 已保存时直接关闭
        if (CacheUtils.getBoolean(getPageCache(), "savedBoolean")) {
            this.getView().close();
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
        // 版本号不小于2时提示数据未保存
        Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
        if (versionLong != null && versionLong >= 2) {
            this.getView().showConfirm(ResManager.loadKDString("数据未保存，是否退出？",
                            "RuleManagePlugin2_72",
                            "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("barexit", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * Applies the show type chosen in itemClick. The "showtype" field must hold a String that
     * equals some ShowTypeEnum value. The enum name is written into the model's RuleManagePojo,
     * created if missing, and year-value pieces are adjusted before the model is pushed.
     */
    public void showtypeFunction(CustomEventArgs customEventArgs) {
        Object showTypeEnumValueObject = this.getModel().getValue("showtype");
        if (showTypeEnumValueObject == null) {
            return;
        }
        if (!(showTypeEnumValueObject instanceof String)) {
            return;
        }
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        String showTypeEnumValueString = (String) showTypeEnumValueObject;
        ShowTypeEnum targetShowTypeEnum = null;
        for (ShowTypeEnum showTypeEnum : ShowTypeEnum.values()) {
            if (showTypeEnum.getValue().equals(showTypeEnumValueString)) {
                targetShowTypeEnum = showTypeEnum;
                break;
            }
        }
        if (targetShowTypeEnum == null) {
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if (ruleManagePojo == null) {
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        ruleManagePojo.setShowtypeString(targetShowTypeEnum.name());
        RuleUtils.handleYearValueDisplayType(showTypeEnumValueString, modelPojo, this.getModelId());
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }


    /**
     * Saves the model. When every row is read-only it only reports success. Otherwise rows without
     * a number get an automatic one when their first formula piece is a member, and the model is
     * saved through RuleManageSaveOp. A deep copy gets fresh enlargement flags from RuleService
     * and is pushed back, and the page is marked saved.
     */
    public void saveModelPojo(ModelPojo modelPojo) {
        List<RuleManageRowPojo> notReadOnlyRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                .filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notReadOnlyRuleManageRowPojoList)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleManagePlugin2_75",
                    "epm-eb-formplugin"));
            return;
        }
        // Rows whose formula is empty or starts with something other than a member keep a blank
        // number.
        LambdaUtils.run(() -> {
            // 首个公式节点为成员时，为未编码的规则自动生成编码
            List<RuleManageRowPojo> blankNumberRuleManageRowPojoList = modelPojo.getRuleManageRowPojoList().stream()
                    .filter(item -> StringUtils.isBlank(item.getNumberString()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(blankNumberRuleManageRowPojoList)) {
                return;
            }
            List<FormulaPojo> formulaPojoList;
            FormulaPojo formulaPojo;
            for (RuleManageRowPojo ruleManageRowPojo : blankNumberRuleManageRowPojoList) {
                formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    continue;
                }
                formulaPojo = formulaPojoList.get(0);
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                ruleManageRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleManageRowPojo));
            }
        });
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        // The copy is taken after numbering, so the pushed model shows the new numbers; the object
        // given to the save operation is not the one sent to the front end.
        ModelPojo deepCloneModelPojo = (ModelPojo) JsonUtils.deepClone(modelPojo);
        ruleAuditPojo.setModelPojo(modelPojo);
        new RuleManageSaveOp(this).saveRuleAuditPojo(ruleAuditPojo);
        LambdaUtils.run(() -> {
            RuleManageRowPojo firstRuleManageRowPojo = deepCloneModelPojo.getRuleManageRowPojoList().get(0);
            Long businessModelIdLong = ObjUtils.getLong(firstRuleManageRowPojo.getBusinessModelIdLongString());
            Set<Long> ruleIdLongSet = deepCloneModelPojo.getRuleManageRowPojoList().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(businessModelIdLong, null, ruleIdLongSet);
            if (CollectionUtils.isEmpty(ruleDtoList)) {
                return;
            }
            Map<String, RuleEnlargePojo> ruleEnlargePojoMap = ruleDtoList.stream()
                    .map(item -> RuleUtils.getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toMap(item -> ObjUtils.getString(item.getRuleIdLong()), item -> item));
            // Expand flags are recomputed for every row, so rules that no longer enlarge data lose
            // their flag and tip.
            if (MapUtils.isEmpty(ruleEnlargePojoMap)) {
                for (RuleManageRowPojo ruleManageRowPojo : deepCloneModelPojo.getRuleManageRowPojoList()) {
                    ruleManageRowPojo.setExpandBoolean(false);
                    ruleManageRowPojo.setExpandTipString(null);
                }
                return;
            }
            for (RuleManageRowPojo ruleManageRowPojo : deepCloneModelPojo.getRuleManageRowPojoList()) {
                RuleEnlargePojo ruleEnlargePojo = ruleEnlargePojoMap.get(ruleManageRowPojo.getIdString());
                if (ruleEnlargePojo == null) {
                    ruleManageRowPojo.setExpandBoolean(false);
                    ruleManageRowPojo.setExpandTipString(null);
                    continue;
                }
                ruleManageRowPojo.setExpandBoolean(true);
                ruleManageRowPojo.setExpandTipString(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。", "RuleErrorInfo_27",
                        "epm-eb-formplugin", ruleManageRowPojo.getNumberString(),
                        ruleEnlargePojo.getDimensionNumberStringSet(),
                        ruleEnlargePojo.getMagnificationTimesBigInteger().toString()));
            }
        });
        CacheUtils.setBoolean(getPageCache(), "savedBoolean", true);
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", deepCloneModelPojo, null);
    }


    /**
     * Runs saveModelPojo under a lock keyed by this class name plus the model id, so saves for the
     * same model do not overlap. It returns true only when dealCustomException yields TRUE;
     * btn_release opens the release dialog only in that case.
     */
    public boolean saveModelPojoByLock(ModelPojo modelPojo) {
        return Boolean.TRUE.equals(KdUtils.dealCustomException(this.getView(), () -> {
            LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + getModelId(), () -> {
                saveModelPojo(modelPojo);
            });
            return true;
        }));
    }

    public CustomControl getCustomControl(){
        return  (CustomControl)this.getView().getControl(customControlKey);
    }

    /**
     * Reads the model id from the cached RuleCachePojo; if that read throws, the exception is
     * reported and 0 is returned.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        try {
            modelId = CacheUtils.get(getPageCache(), RuleCachePojo.class).getModelIdLong();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#getModelId",e);
        }
        return modelId;
    }

    /**
     * Returns the business model id cached in RuleCachePojo at page creation, used to filter the
     * view F7.
     */
    public Long getBizCtrlRangeId() {
        return CacheUtils.get(getPageCache(), RuleCachePojo.class).getBusinessModelIdLong();
    }

    /**
     * Returns the dimension number the member tree currently shows, as kept under
     * "dimension_member_tree_key".
     */
    public String getMainDimNumber() {
        return CacheUtils.get(getPageCache(), "dimension_member_tree_key");
    }


    /**
     * Releases the rule locks this page registered at creation. Nothing is released when no ids
     * were registered or the page is read-only, matching the cases in which afterCreateNewData
     * registered nothing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        try {
            super.beforeClosed(e);
            RuleCachePojo ruleCachePojo = CacheUtils.get(getPageCache(), RuleCachePojo.class);
            if(ruleCachePojo == null || CollectionUtils.isEmpty(ruleCachePojo.getMutexRuleIdLongSet())) {
                return;
            }
            // 如果是可编辑状态，就需要把规则主键从互斥中删除
            OpenRulePojo openRulePojo = CacheUtils.get(getPageCache(), OpenRulePojo.class);
            // 不可编辑，不需要删除数据
            if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                return;
            }
            RuleUtils.removeRuleMutexPojoList(ruleCachePojo.getModelIdLong(), Lists.newArrayList(ruleCachePojo.getMutexRuleIdLongSet()));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this,"RuleManagePlugin3#beforeClosed",ex);
        }
    }



}
