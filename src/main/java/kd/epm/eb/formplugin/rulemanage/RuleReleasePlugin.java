/*
 * Runs a rule-release dialog. afterCreateNewData reads a RuleReleasePojo from the show parameters,
 * stores it in the page cache and fills the entry grid through setValue. Toolbar clicks open three
 * child dialogs: a release confirmation that warns about scope enlargement, an influence-scope
 * view and a rule picker. Each dialog gets a close-callback action ID, and closedCallBack
 * dispatches on that ID. A confirmed release runs under a lock keyed by model, logs, updates
 * run-case status, returns data to the parent, closes, and then reassigns rules to templates on a
 * worker thread. The cached RuleReleasePojo is the state shared by the influence, add-row, release
 * and beforeClosed handlers.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.NotificationException;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.pojo.RuleInfluencePojo;
import kd.epm.eb.common.pojo.RuleInfluenceRowPojo;
import kd.epm.eb.common.pojo.RuleInfluenceTypeEnum;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.NotificationUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则发布
 */
public class RuleReleasePlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RuleReleasePlugin.class);

    /**
     * Form key of this release dialog; the two toolbar keys below are both registered in
     * registerListener so clicks on either reach itemClick.
     */
    public static final String eb_rule_release = "eb_rule_release";// 规则发布
    public static final String toolbarap = "toolbarap";// 表单工具栏
    public static final String advcontoolbarap = "advcontoolbarap";// 表单工具栏

    /**
     * Besides being a toolbar key, btn_release is reused as the close-callback action ID of the
     * confirmation dialog and as the type string both read from that dialog and sent back to the
     * parent.
     */
    public static final String btn_release = "btn_release";// 发布
    public static final String btn_rule_influence = "btn_rule_influence";// 影响范围
    public static final String btn_refresh = "btn_refresh";// 刷新
    public static final String btn_add_row = "btn_add_row";// 添加规则
    public static final String btn_remove_row = "btn_remove_row";// 移除规则
    /**
     * Entry key of the grid listing the rules to release; each row carries the fields id,
     * originid, rule_number, rule_name, rule_formulashow, origin_rule_formulashow and
     * magnification_times, all written in setValue.
     */
    public static final String entryentity = "entryentity";// 分布的业务规则列表
    public static final String rule_number = "rule_number";// 业务规则编码
    public static final String rule_name = "rule_name";// 业务规则名称
    public static final String rule_formulashow = "rule_formulashow";// 业务规则计算公式
    public static final String origin_rule_formulashow = "origin_rule_formulashow";// 原业务规则计算公式
    public static final String magnification_times = "magnification_times";// 放大倍数
    /**
     * Holds the source rule's ID next to the row's own id; only id is read back when releasing or
     * computing influence.
     */
    public static final String originid = "originid";// 原业务规则ID

    /**
     * Close-callback action ID for the rule picker opened by btn_add_row. It is kept separate from
     * the toolbar key so closedCallBack can tell the picker result from a toolbar click.
     */
    public static final String addRow = "addRow";// 添加规则

    /**
     * Registers both toolbars so their item clicks are delivered to itemClick. Any failure is
     * passed to dealException instead of being thrown to the framework.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addItemClickListeners(new String[]{RuleReleasePlugin.toolbarap,
                    RuleReleasePlugin.advcontoolbarap});// 注册工具栏点击事件
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#registerListener", ex);
        }
    }

    /**
     * Builds the page from the caller's parameters. The JSON is stored under the RuleReleasePojo
     * class name as the custom parameter key. It is parsed once and cached, so later handlers can
     * get the model and business model IDs without the show parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // 获取参数
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            // ObjUtils.getString turns the raw parameter into text before JSON parsing; the parsed
            // pojo is then used without a null check, so a missing parameter lands in the catch
            // block.
            String jsonString = ObjUtils.getString(customParamMap.get(RuleReleasePojo.class.getName()));
            RuleReleasePojo ruleReleasePojo = (RuleReleasePojo) JsonUtils.readValue(jsonString, RuleReleasePojo.class);
            // 存入缓存
            CacheUtils.put(this.getPageCache(), ruleReleasePojo);
            // 设置值
            this.setValue(ruleReleasePojo);
            // 规则批次发布时隐藏添加规则按钮
            if ("RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
                this.getView().setVisible(false, new String[]{btn_add_row});
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#afterCreateNewData", ex);
        }
    }

    /**
     * After binding, selects row 0 so the influence button, which requires exactly one selected
     * row, works without the user clicking a row first.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            final EntryGrid entryGrid = this.getControl(entryentity);
            // 设置选中第一行
            int iSelectedRow = 0;
            entryGrid.selectRows(iSelectedRow);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#afterBindData", ex);
        }
    }

    /**
     * Dispatches on the toolbar item key. Each branch body runs inside LambdaUtils.run, and
     * unmatched keys fall to the default and do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            final String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case btn_release:// 发布
                    LambdaUtils.run(() -> {
                        // Release: collects the grid's rule IDs, builds a confirmation message
                        // about enlarged scopes and opens the confirmation dialog; the release
                        // itself happens only in closedCallBack.
                        final EntryGrid entryGrid = this.getControl(entryentity);
                        // 获取分布列表上的规则ID
                        final List<Long> ruleIdLongList = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                .map(item -> item.getLong("id"))
                                .distinct()
                                .collect(Collectors.toList());
                        // An empty grid stops here with a tip, so the confirmation dialog is never
                        // opened with nothing to release.
                        if (CollectionUtils.isEmpty(ruleIdLongList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("分布的规则为空。",
                                    "RuleReleasePlugin_12",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                            return;
                        }
                        // 设置参数
                        final RuleReleaseAlertPojo ruleReleaseAlertPojo = new RuleReleaseAlertPojo();
                        // 页面标题
                        ruleReleaseAlertPojo.setPageTitleString(ResManager.loadKDString("发布",
                                "RuleReleasePlugin_6",
                                "epm-eb-formplugin",
                                new Object[0]));
                        // 查询规则并生成放大情况提示
                        final String messageString = LambdaUtils.get(() -> {
                            // listRule is called with no filter and with the explicit ID list,
                            // loading the full rule DTOs needed for the enlargement check.
                            final List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, ruleIdLongList);
                            // 判断是否存在放大情况
                            final List<RuleEnlargePojo> ruleEnlargePojoList = RuleUtils.getRuleEnlargePojoList(ruleDtoList);
                            // No enlargement entries means the whole message is the single "data
                            // not enlarged" line, and the alert stays editable.
                            if (CollectionUtils.isEmpty(ruleEnlargePojoList)) {
                                return ResManager.loadKDString("数据未放大", "DynamicAlertPlugin_2",
                                        "epm-eb-formplugin", new Object[0]);
                            }
                            // Message lines are built in order: a header line, then one line per
                            // enlarged rule; a blocking line may later be inserted at the front.
                            final List<String> messageStringList = Lists.newArrayList();
                            // 提示存在放大情况
                            messageStringList.add(ResManager.loadKDString("以下规则范围存在放大情况，请确认。", "RuleReleasePlugin_7",
                                    "epm-eb-formplugin", new Object[0]));
                            // Each enlargement entry becomes one line with the rule number, the
                            // set of enlarged dimensions and the enlargement factor. For example,
                            // rule R1 enlarged on Entity by 12 yields one line naming R1, the
                            // Entity set and 12.
                            messageStringList.addAll(ruleEnlargePojoList.stream()
                                    .map(item -> ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。",
                                            "RuleErrorInfo_27",
                                            "epm-eb-formplugin",
                                            new Object[]{
                                                    item.getRuleNumberString(),
                                                    item.getDimensionNumberStringSet(),
                                                    item.getMagnificationTimesBigInteger().toString()
                                            }))
                                    .collect(Collectors.toList())
                            );
                            // Checks the factors against the model's configured maximum; the model
                            // ID is taken from the first loaded rule, so all listed rules are
                            // checked against that one model's parameter.
                            LambdaUtils.run(() -> {
                                // 获取发布时放大范围允许设置的最大倍数
                                Long ruleReleaseMaxTimesLong = LambdaUtils.get(() -> ParamQueryServiceHelper.getLong(ruleDtoList.get(0).getModelId(), ParamEnum.BG022));
                                // 默认100倍
                                if (ruleReleaseMaxTimesLong == null || ruleReleaseMaxTimesLong < 0) {
                                    ruleReleaseMaxTimesLong = 100L;
                                }
                                final BigInteger ruleReleaseMaxTimesBigInteger = BigInteger.valueOf(ruleReleaseMaxTimesLong);
                                // 判断是否有放大超过规定值的情况
                                final List<RuleEnlargePojo> maximumExceededRuleEnlargePojoList = ruleEnlargePojoList.stream()
                                        .filter(item -> item.getMagnificationTimesBigInteger().compareTo(ruleReleaseMaxTimesBigInteger) > 0)
                                        .collect(Collectors.toList());
                                // If nothing exceeds the limit, the message keeps only the
                                // informational lines and the alert stays editable.
                                if (CollectionUtils.isEmpty(maximumExceededRuleEnlargePojoList)) {
                                    // 当前没有放大情况超过规定值的
                                    return;
                                }
                                // Joins the offending rule numbers as a bracketed comma list, e.g.
                                // R1 and R3 become "[R1,R3]", for the blocking message.
                                String ruleNumberStringListString = maximumExceededRuleEnlargePojoList.stream()
                                        .map(item -> item.getRuleNumberString())
                                        .collect(Collectors.joining(",", "[", "]"));
                                // 提示有放大范围超过限定值的规则不可发布
                                messageStringList.add(0, ResManager.loadResFormat("规则 %1 放大倍数超过 " +
                                                "基础设置中参数配置的”规则发布时允许范围放大的最大倍数“%2，不允许发布",
                                        "RuleReleasePlugin_8",
                                        "epm-eb-formplugin", new Object[]{ruleNumberStringListString, ruleReleaseMaxTimesBigInteger.toString()}));
                                // 设置不可发布
                                ruleReleaseAlertPojo.setReadOnlyBoolean(true);
                            });
                            // All lines are joined with newlines into the one message string shown
                            // by the confirmation dialog.
                            return String.join("\n", messageStringList);
                        });
                        // 设置提示文本
                        ruleReleaseAlertPojo.setMessageString(messageString);
                        // 打开小窗口
                        RuleReleaseAlertUtils.open(this.getView(), ruleReleaseAlertPojo, new CloseCallBack(this, btn_release));
                    });
                    break;
                // Influence scope: for the single selected rule, gathers matched templates, the
                // account members and the entity members its left side covers, then opens the
                // influence dialog.
                case btn_rule_influence:// 影响范围
                    LambdaUtils.run(() -> {
                        final EntryGrid entryGrid = this.getControl(entryentity);
                        final int[] selectRowIntArray = entryGrid.getSelectRows();
                        // Exactly one selected row is required; zero rows or several rows show a
                        // tip and stop.
                        if (ArrayUtils.isEmpty(selectRowIntArray) || selectRowIntArray.length != 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                                    "RuleReleasePlugin_1",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                            return;
                        }
                        // 获取分布的规则ID
                        final DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRowIntArray[0]);
                        // 分布的规则ID
                        final Long ruleIdLong = dynamicObject.getLong("id");
                        // Reloads the rule by its ID so the DTO carries the leaf feature, left
                        // members and view map used below.
                        final QFilter qFilter = new QFilter("id", "=", ruleIdLong);
                        final List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
                        final RuleDto ruleDto = ruleDtoList.get(0);
                        // The leaf feature filters members in both the account and the entity
                        // sections: LEAF keeps leaf members, NOTLEAF keeps non-leaf members, and
                        // any other value keeps all.
                        final LeafFeature leafFeature = ruleDto.getLeafFeature();
                        // 初始化弹框参数
                        final RuleInfluenceModelPojo ruleInfluenceModelPojo = new RuleInfluenceModelPojo();
                        final List<RuleInfluencePojo> ruleInfluencePojoList = Lists.newArrayList();
                        // The list is attached to the model pojo before it is filled, so sections
                        // appended by the blocks below appear in the dialog in order: templates,
                        // accounts, entities.
                        ruleInfluenceModelPojo.setRuleInfluencePojoList(ruleInfluencePojoList);
                        // 任务类型:template
                        LambdaUtils.run(() -> {
                            // Template IDs the rule matches; an empty set adds no template
                            // section.
                            final Set<Long> templateIdLongSet = RuleRelationService.getInstance().getRuleMatchedTemplateTaskDtoList(ruleDto);
                            if (CollectionUtils.isEmpty(templateIdLongSet)) {
                                return;
                            }
                            // 获取报表模板信息
                            final Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class)
                                    .field("fid", "fnumber", "fname")
                                    .whereIn("fid", templateIdLongSet)
                                    .toLongRowMap("fid");
                            if (MapUtils.isEmpty(ebTemplateMap)) {
                                return;
                            }
                            // One row per matched template ID, following the set's iteration
                            // order, labelled with the template's number and name.
                            final List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = templateIdLongSet.stream()
                                    .map(item -> {
                                        final RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                        final EbTemplate ebTemplate = ebTemplateMap.get(item);
                                        ruleInfluenceRowPojo.setNumberString(ebTemplate.getNumberString());
                                        ruleInfluenceRowPojo.setNameString(ebTemplate.getNameString());
                                        return ruleInfluenceRowPojo;
                                    })
                                    .collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(ruleInfluenceRowPojoList)) {
                                return;
                            }
                            // The template section is added only when at least one row was
                            // produced.
                            final RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                            ruleInfluencePojoList.add(ruleInfluencePojo);
                            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.template);
                            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
                        });
                        // 获取左值维度成员编码
                        final Map<String, Set<String>> leftDimensionMemberNumberStringMap = ruleDto.getLeftMembers();
                        ruleDto.getBizCtrlRangeId();
                        // 缓存中获取发布数据
                        final RuleReleasePojo ruleReleasePojo = (RuleReleasePojo) CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleReleasePojo.getModelIdLong());
                        // 科目
                        LambdaUtils.run(() -> {
                            // Accounts come only from explicit left-side account members; without
                            // them this section is skipped entirely.
                            final Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(
                                    SysDimensionEnum.Account.getNumber());
                            if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                                return;
                            }
                            final RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                            ruleInfluencePojoList.add(ruleInfluencePojo);
                            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.account);
                            final List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = new ArrayList<>(16);
                            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
                            for (final String memberNumberString : accountMemberNumberStringSet) {
                                // Account members are looked up with a null view ID, unlike entity
                                // members, which use the rule's view.
                                final Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumberString);
                                // The && operators bind before ||, so this skips non-leaves under
                                // LEAF and leaves under NOTLEAF. Example: with LEAF, a parent
                                // account is skipped and a leaf account is kept.
                                if ((LeafFeature.LEAF == leafFeature) && !member.isLeaf() || (LeafFeature.NOTLEAF == leafFeature) && member.isLeaf()) {
                                    continue;
                                }
                                final RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                                ruleInfluenceRowPojo.setNumberString(member.getNumber());
                                ruleInfluenceRowPojo.setNameString(member.getName());
                                // The leaf column holds a localized yes or no text, not a boolean.
                                if (member.isLeaf()) {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是",
                                            "RuleReleasePlugin_4",
                                            "epm-eb-formplugin",
                                            new Object[0]));
                                } else {
                                    ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否",
                                            "RuleReleasePlugin_5",
                                            "epm-eb-formplugin",
                                            new Object[0]));
                                }
                            }
                        });
                        // 实体
                        LambdaUtils.run(() -> {
                            // The entity section is built only when the rule has left-side account
                            // members; otherwise no entity section is added.
                            final Set<String> accountMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                            if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) {
                                return;
                            }
                            final Set<String> entityMemberNumberStringSet = leftDimensionMemberNumberStringMap.get(SysDimensionEnum.Entity.getNumber());
                            // The view map gives, per dimension number, the view ID used to
                            // resolve entity members.
                            final Map<String, Long> viewMap = ruleDto.getViewMap();

                            final RuleInfluencePojo ruleInfluencePojo = new RuleInfluencePojo();
                            ruleInfluencePojoList.add(ruleInfluencePojo);
                            ruleInfluencePojo.setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum.entity);
                            final List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList = Lists.newArrayList();
                            ruleInfluencePojo.setRuleInfluenceRowPojoList(ruleInfluenceRowPojoList);
                            final Long viewId = viewMap.get(SysDimensionEnum.Entity.getNumber());
                            // With explicit entity members, each is resolved and filtered one by
                            // one. Without them, every member under the entity root is listed and
                            // then filtered by leaf feature.
                            if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                                for (final String memberNumberString : entityMemberNumberStringSet) {
                                    final Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberNumberString);
                                    if ((LeafFeature.LEAF == leafFeature) && !member.isLeaf() || (LeafFeature.NOTLEAF == leafFeature) && member.isLeaf()) {
                                        continue;
                                    }
                                    final RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                    ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                                    ruleInfluenceRowPojo.setNumberString(member.getNumber());
                                    ruleInfluenceRowPojo.setNameString(member.getName());
                                    if (member.isLeaf()) {
                                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是",
                                                "RuleReleasePlugin_4",
                                                "epm-eb-formplugin",
                                                new Object[0]));
                                    } else {
                                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否",
                                                "RuleReleasePlugin_5",
                                                "epm-eb-formplugin",
                                                new Object[0]));
                                    }
                                }
                            } else {
                                // Root of the entity dimension in the rule's view; getAllMembers
                                // on it supplies the full candidate list.
                                final Member entityMember = modelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
                                List<Member> memberList = entityMember.getAllMembers();
                                // The same leaf filter as in the loops, done on the whole list:
                                // LEAF keeps leaves, NOTLEAF keeps non-leaves, anything else keeps
                                // all.
                                if (LeafFeature.LEAF == leafFeature) {
                                    memberList = memberList.stream().filter(Member::isLeaf).collect(Collectors.toList());
                                } else if (LeafFeature.NOTLEAF == leafFeature) {
                                    memberList = memberList.stream().filter(item -> !item.isLeaf()).collect(Collectors.toList());
                                }
                                for (final Member member : memberList) {
                                    final RuleInfluenceRowPojo ruleInfluenceRowPojo = new RuleInfluenceRowPojo();
                                    ruleInfluenceRowPojoList.add(ruleInfluenceRowPojo);
                                    ruleInfluenceRowPojo.setNumberString(member.getNumber());
                                    ruleInfluenceRowPojo.setNameString(member.getName());
                                    if (member.isLeaf()) {
                                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("是",
                                                "RuleReleasePlugin_4",
                                                "epm-eb-formplugin",
                                                new Object[0]));
                                    } else {
                                        ruleInfluenceRowPojo.setLeafString(ResManager.loadKDString("否",
                                                "RuleReleasePlugin_5",
                                                "epm-eb-formplugin",
                                                new Object[0]));
                                    }
                                }
                            }
                        });
                        // Opens the influence dialog with whatever sections were collected; a
                        // section skipped above is simply absent.
                        RuleInfluenceUtils.open(this.getView(), ruleInfluenceModelPojo);
                    });
                    break;
                case btn_refresh:// 刷新
                    LambdaUtils.run(() -> {
                        // Re-renders the grid from the current model data; no rules are requeried,
                        // so the refresh only redraws what the model already holds.
                        this.getView().updateView(entryentity);
                        this.getView().showTipNotification(ResManager.loadKDString("刷新成功",
                                "RuleReleasePlugin_2",
                                "epm-eb-formplugin",
                                new Object[0]));
                    });
                    break;
                // Add rule: lists rules that can still be added and opens a multi-select picker
                // whose result is handled in the addRow callback.
                case btn_add_row:// 添加业务规则
                    LambdaUtils.run(() -> {
                        // 获取可选择的规则
                        final List<EbBizruleset> ebBizrulesetList = LambdaUtils.get(() -> {
                            // 获取缓存
                            final RuleReleasePojo ruleReleasePojo = (RuleReleasePojo) CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                            // 查询规则集中未启用规则
                            List<EbBizruleset> _ebBizrulesetList = (List<EbBizruleset>) OrmBuilder.clazz(EbBizruleset.class)
                                    .field("fid", "fnumber", "fname", "frulebatch")
                                    .whereEqual("fmodel", ruleReleasePojo.getModelIdLong())
                                    .whereEqual("fbizctrlrangeid", ruleReleasePojo.getBusinessModelIdLong())
                                    .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                                    .toRowList().stream().filter(item -> ObjUtils.nullOrZero(item.getRulebatchLong()))
                                    .collect(Collectors.toList());
                            // 获取分布列表规则
                            final EntryGrid entryGrid = this.getControl(entryentity);
                            // IDs already in the grid; an empty grid means every candidate is
                            // offered.
                            final Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                    .map(item -> item.getLong("id"))
                                    .collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                return _ebBizrulesetList;
                            }
                            // Loads the numbers of the rules already in the grid so their paired
                            // edit or original rules can also be excluded.
                            final List<EbBizruleset> needReleaseEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field("fnumber")
                                    .whereIn("fid", ruleIdLongSet)
                                    .toRowList();
                            if (CollectionUtils.isEmpty(needReleaseEbBizrulesetList)) {
                                return _ebBizrulesetList;
                            }
                            // Maps each listed number to its partner. "R1.edit" becomes "R1", and
                            // any other number becomes its form from addEditSuffixString, so a
                            // rule and its edit copy are treated as one group.
                            final Set<String> groupRuleNumberStringSet = needReleaseEbBizrulesetList.stream()
                                    .map(item -> {
                                        if (item.getNumberString().endsWith(".edit")) {
                                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                                        }
                                        return RuleUtils.addEditSuffixString(item.getNumberString());
                                    })
                                    .collect(Collectors.toSet());
                            // Adds the listed numbers themselves, so the set holds both each
                            // listed rule and its partner.
                            groupRuleNumberStringSet.addAll(needReleaseEbBizrulesetList.stream()
                                    .map(item -> item.getNumberString())
                                    .collect(Collectors.toSet()));
                            // Drops candidates already in the grid by ID and any whose number is
                            // in the group set. Example: with "R1" listed, both "R1" and "R1.edit"
                            // disappear from the picker.
                            return _ebBizrulesetList.stream().filter(item -> !ruleIdLongSet.contains(item.getIdLong()))
                                    .filter(item -> !groupRuleNumberStringSet.contains(item.getNumberString()))
                                    .collect(Collectors.toList());
                        });
                        // No candidates left shows a tip and opens no picker.
                        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("无可选的数据",
                                    "DynamicEntryEntityUtils_11",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                            return;
                        }

                        // 设置参数
                        final DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                        // 页面标题
                        dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("请选择要发布的规则。",
                                "DynamicEntryEntityUtils_12",
                                "epm-eb-formplugin",
                                new Object[0]));
                        // 是否多选
                        dynamicEntryEntityPojo.setMultiBoolean(true);
                        // 表头map key是列英文名,value是列标题
                        final Map<String, String> headerMap = new LinkedHashMap<>(16);
                        headerMap.put("fnumber", ResManager.loadKDString("编码", "DynamicEntryEntityUtils_1",
                                "epm-eb-formplugin", new Object[0]));
                        headerMap.put("fname", ResManager.loadKDString("名称", "DynamicEntryEntityUtils_2",
                                "epm-eb-formplugin", new Object[0]));
                        dynamicEntryEntityPojo.setHeaderMap(headerMap);
                        // 规则值描述
                        final List<Map<String, String>> rowMapList = new ArrayList<>(16);
                        // Each row also carries fid, which is not a displayed column; the addRow
                        // callback reads it back to recover the chosen rule IDs.
                        for (final EbBizruleset ebBizruleset : ebBizrulesetList) {
                            final Map<String, String> rowMap = new LinkedHashMap<>(16);
                            rowMapList.add(rowMap);
                            rowMap.put("fid", ObjUtils.getString(ebBizruleset.getIdLong()));
                            rowMap.put("fnumber", ebBizruleset.getNumberString());
                            rowMap.put("fname", ebBizruleset.getNameString());
                        }
                        dynamicEntryEntityPojo.setRowMapList(rowMapList);

                        // 打开小窗口
                        DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(),
                                dynamicEntryEntityPojo,
                                new CloseCallBack(this, addRow));
                    });
                    break;
                case btn_remove_row:// 移除业务规则
                    LambdaUtils.run(() -> {
                        final EntryGrid entryGrid = this.getControl(entryentity);
                        // Removes every selected row at once; an empty selection shows a tip
                        // instead.
                        final int[] intArray = entryGrid.getSelectRows();
                        if (ArrayUtils.isEmpty(intArray)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一个业务规则。",
                                    "RuleReleasePlugin_10",
                                    "epm-eb-formplugin",
                                    new Object[0]));
                            return;
                        }
                        this.getModel().deleteEntryRows(entryentity, intArray);
                        // The grid is redrawn after deleting rows from the model so the removed
                        // rows disappear from view.
                        this.getView().updateView(entryentity);
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#itemClick", e);
        }
    }

    /**
     * Handles results of the child dialogs, dispatching on the action ID given when each was
     * opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            final String actionIdString = closedCallBackEvent.getActionId();
            switch (actionIdString) {
                case btn_release:// 分布业务规则弹框
                    LambdaUtils.run(() -> {
                        // A blank return value means the confirmation dialog closed without a
                        // choice, so nothing happens.
                        final String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        final ReturnDataToParentPojo returnDataToParentPojo = (ReturnDataToParentPojo)
                                JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                            return;
                        }
                        final String typeString = returnDataToParentPojo.getTypeString();
                        // The confirmation dialog reports which button was used: plain release, or
                        // release and execute; any other type is ignored.
                        switch (typeString) {
                            case btn_release:// 提交
                                LambdaUtils.run(() -> {
                                    // 获取缓存
                                    final RuleReleasePojo ruleReleasePojo
                                            = (RuleReleasePojo) CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                                    // 是否发布成功
                                    final AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                                    final EntryGrid entryGrid = this.getControl(entryentity);
                                    // 获取分布列表上的规则id
                                    final Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                            .map(item -> item.getLong("id"))
                                            .collect(Collectors.toSet());
                                    try {
                                        // 按模型加锁发布
                                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(), () -> {
                                            List<RuleReleaseChangePojo> ruleReleaseChangePojoList = Lists.newArrayList();
                                            try {
                                                // Alert and notification exceptions from release are
                                                // shown to the user and swallowed; the list then
                                                // stays empty, and the check below returns without
                                                // success.
                                                ruleReleaseChangePojoList = RuleUtils.release(ruleIdLongSet);
                                            } catch (DynamicAlertException dynamicAlertException) {
                                                DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertException.getDynamicAlertPojo());
                                            } catch (NotificationException notificationException) {
                                                NotificationUtils.showNotification(this.getView(), notificationException);
                                            }
                                            if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
                                                return;
                                            }
                                            // 获取发布后的规则主键
                                            final Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream()
                                                    .map(item -> item.getOutputRuleIdLong())
                                                    .collect(Collectors.toSet());
                                            if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
                                                return;
                                            }
                                            // Writes an operation log entry for the publish
                                            // action.
                                            this.writeLog("publish",
                                                    // 发布
                                                    new MultiLangEnumBridge("发布",
                                                            "RuleReleasePlugin_13",
                                                            "epm-eb-formplugin"),
                                                    // 发布成功
                                                    new MultiLangEnumBridge("发布成功",
                                                            "RuleReleasePlugin_14",
                                                            "epm-eb-formplugin"));
                                            // The success message goes to the parent view because
                                            // this view is closed a few steps later.
                                            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功",
                                                    "RuleReleasePlugin_9",
                                                    "epm-eb-formplugin",
                                                    new Object[0]));
                                            // 修改执行用例状态
                                            updateRuleCase(releaseRuleIdLongSet);
                                            // The parent receives type btn_release plus the
                                            // serialized change list as its parameter string.
                                            final ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                                            ruleReturnDataToParentPojo.setTypeString(btn_release);
                                            ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(ruleReleaseChangePojoList));
                                            this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
                                            this.getView().close();
                                            // 发布成功
                                            releaseBoolean.set(true);
                                        });
                                    } finally {
                                        // 发布成功才重新分配
                                        if (releaseBoolean.get()) {
                                            // 设置为同一个traceId
                                            final String traceId = RequestContext.getOrCreate().getTraceId();
                                            // Reassignment runs asynchronously on the
                                            // rule-execution pool. It uses the original grid IDs
                                            // and the business model ID, then reassigns to apply
                                            // templates for the model.
                                            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                                                EpmThreadLocalUtils.setDimNoCheckVersion(this.getModelId());
                                                RequestContext.getOrCreate().setTraceId(traceId);
                                                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong(), ruleIdLongSet);
                                                RuleRelationService.getInstance().reassignRuleToApplyTemplate(ruleReleasePojo.getBusinessModelIdLong(), ruleReleasePojo.getModelIdLong());
                                            });
                                        }
                                    }
                                });
                                break;
                            // Same flow as plain release, and it also creates an execution case
                            // for the released rules and hands it to the parent to run.
                            case "btn_release_and_execute":// 发布并执行
                                LambdaUtils.run(() -> {
                                    // 获取缓存
                                    final RuleReleasePojo ruleReleasePojo
                                            = (RuleReleasePojo) CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                                    // 是否发布成功
                                    final AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                                    final EntryGrid entryGrid = this.getControl(entryentity);
                                    // 获取分布列表上的规则id
                                    final Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                            .map(item -> item.getLong("id"))
                                            .collect(Collectors.toSet());
                                    try {
                                        // 按模型加锁发布
                                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(), () -> {
                                            List<RuleReleaseChangePojo> ruleReleaseChangePojoList = Lists.newArrayList();
                                            try {
                                                ruleReleaseChangePojoList = RuleUtils.release(ruleIdLongSet);
                                            } catch (DynamicAlertException dynamicAlertException) {
                                                DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertException.getDynamicAlertPojo());
                                            } catch (NotificationException notificationException) {
                                                NotificationUtils.showNotification(this.getView(), notificationException);
                                            }
                                            if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
                                                return;
                                            }
                                            // 获取发布后的规则主键
                                            final Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream()
                                                    .map(item -> item.getOutputRuleIdLong())
                                                    .collect(Collectors.toSet());
                                            if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
                                                return;
                                            }
                                            this.writeLog("publish",
                                                    // 发布
                                                    new MultiLangEnumBridge("发布",
                                                            "RuleReleasePlugin_13",
                                                            "epm-eb-formplugin"),
                                                    // 发布成功
                                                    new MultiLangEnumBridge("发布成功",
                                                            "RuleReleasePlugin_14",
                                                            "epm-eb-formplugin"));
                                            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功",
                                                    "RuleReleasePlugin_9",
                                                    "epm-eb-formplugin",
                                                    new Object[0]));
                                            // 修改执行用例状态
                                            updateRuleCase(releaseRuleIdLongSet);
                                            // 新建执行用例并跳转执行
                                            final DynamicObject doj = RuleCaseService.getInstance().createExecCase(releaseRuleIdLongSet);
                                            final ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
                                            executeRuleCasePojo.setModelIdLong(doj.getLong("model"));
                                            executeRuleCasePojo.setBusinessModelIdLong(doj.getLong("bizmodel"));
                                            executeRuleCasePojo.setSelectedExecuteRuleCaseIdLong(doj.getLong("id"));
                                            // The change list travels inside the execution pojo
                                            // rather than as the parameter string itself.
                                            executeRuleCasePojo.setRuleReleaseChangePojoList(ruleReleaseChangePojoList);
                                            final ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                                            ruleReturnDataToParentPojo.setTypeString("btn_release_and_execute");
                                            ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(executeRuleCasePojo));
                                            this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
                                            this.getView().close();
                                            // 发布成功
                                            releaseBoolean.set(true);
                                        });
                                    } finally {
                                        // 发布成功才重新分配
                                        if (releaseBoolean.get()) {
                                            // 设置为同一个traceId
                                            final String traceId = RequestContext.getOrCreate().getTraceId();
                                            // This worker sets only the trace ID before
                                            // reassigning, with the same arguments as the plain
                                            // release path.
                                            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                                                RequestContext.getOrCreate().setTraceId(traceId);
                                                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong(), ruleIdLongSet);
                                                RuleRelationService.getInstance().reassignRuleToApplyTemplate(ruleReleasePojo.getBusinessModelIdLong(), ruleReleasePojo.getModelIdLong());
                                            });
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    });
                    break;
                case addRow:
                    LambdaUtils.run(() -> {
                        // Rule picker result: a blank return means the picker was cancelled.
                        final String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        // 解析数据
                        final DynamicEntryEntityPojo dynamicEntryEntityPojo
                                = (DynamicEntryEntityPojo) JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        // 选中的行index
                        final List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
                            return;
                        }
                        // 规则值描述
                        final List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
                        if (CollectionUtils.isEmpty(rowMapList)) {
                            return;
                        }
                        // 处理结果
                        final List<Long> selectedRuleIdLongList = LambdaUtils.getTargetPojoList(rowMapList).stream()
                                .filter(item -> outputSelectRowIndexIntegerList.contains(item.getIndexInteger()))
                                .map(item -> ObjUtils.getLong(item.getTarget().get("fid")))
                                .collect(Collectors.toList());
                        // 设置业务规则
                        this.setValue(RuleReleaseUtils.getRuleReleasePojo(selectedRuleIdLongList));
                    });
                    break;
                // This action returns type btn_release with no parameter to the parent and closes
                // this view.
                case "CLOSE_CALL_BACK_KEY_STRING":// 返回
                    LambdaUtils.run(() -> {
                        final ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                        ruleReturnDataToParentPojo.setTypeString(btn_release);
                        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
                        this.getView().close();
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#closedCallBack", e);
        }
    }

    /**
     * 更新规则运行案例状态
     *
     * @param releaseRuleIdLongSet 发布后的规则ID
     */
    private void updateRuleCase(Set<Long> releaseRuleIdLongSet) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid")
                .whereIn("fid", releaseRuleIdLongSet)
                .toRowList();
        final EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        RuleCaseService.getInstance().updateStatus(ebBizruleset.getModelLong(), ebBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Runs on every close, including the close after a successful release.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // 规则批次发布时，关闭前删除该批次中未启用的规则
        try {
            super.beforeClosed(beforeClosedEvent);
            // 缓存中获取发布数据
            final RuleReleasePojo ruleReleasePojo = (RuleReleasePojo) CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
            // Without a cached pojo, or for a type other than "RULE_BATCH", closing deletes
            // nothing.
            if (ruleReleasePojo == null) {
                return;
            }
            if (!"RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
                return;
            }
            // 删除未启用的批次规则
            final RuleBatchPlanPojo ruleBatchPlanPojo = (RuleBatchPlanPojo) JsonUtils.readValue(ruleReleasePojo.getParamString(), RuleBatchPlanPojo.class);
            // Deletes every rule in this batch and model whose status is not enabled, leaving
            // enabled rules in place.
            OrmBuilder.clazz(EbBizruleset.class)
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .whereNotEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                    .delete();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#beforeClosed", e);
        }
    }

    /**
     * Appends one grid row per row pojo and then redraws the grid; a null pojo or an empty row
     * list changes nothing.
     */
    public void setValue(final RuleReleasePojo ruleReleasePojo) {
        if (ruleReleasePojo == null) {
            return;
        }
        // 业务规则
        final List<RuleReleaseRowPojo> ruleReleaseRowPojoList = ruleReleasePojo.getRuleReleaseRowPojoList();
        if (CollectionUtils.isEmpty(ruleReleaseRowPojoList)) {
            return;
        }
        // 将集合中的数据设置到指定行的实体中
        this.getModel().beginInit();
        for (final RuleReleaseRowPojo ruleReleaseRowPojo : ruleReleaseRowPojoList) {
            // createNewEntryRow appends a row and returns its index, which every following
            // setValue targets.
            final int i = this.getModel().createNewEntryRow(entryentity);
            // IDs are stored as strings through ObjUtils.getString; they are read back with
            // getLong("id") when releasing.
            this.getModel().setValue("id", ObjUtils.getString(ruleReleaseRowPojo.getIdLong()), i);
            this.getModel().setValue(originid, ObjUtils.getString(ruleReleaseRowPojo.getOriginRuleIdLong()), i);
            this.getModel().setValue(RuleReleasePlugin.rule_number, ruleReleaseRowPojo.getRuleNumberString(), i);
            this.getModel().setValue(RuleReleasePlugin.rule_name, ruleReleaseRowPojo.getRuleNameString(), i);
            this.getModel().setValue(RuleReleasePlugin.rule_formulashow, ruleReleaseRowPojo.getRuleFormulashowString(), i);
            this.getModel().setValue(RuleReleasePlugin.origin_rule_formulashow, ruleReleaseRowPojo.getOriginRuleFormulashowString(), i);
            // The magnification column is set only when a factor exists; otherwise it stays blank.
            if (ruleReleaseRowPojo.getMagnificationTimesBigInteger() != null) {
                this.getModel().setValue(RuleReleasePlugin.magnification_times, ruleReleaseRowPojo.getMagnificationTimesBigInteger().toString(), i);
            }
        }
        this.getModel().endInit();
        // The grid is redrawn after endInit so the new rows become visible.
        this.getView().updateView(entryentity);
    }
}
