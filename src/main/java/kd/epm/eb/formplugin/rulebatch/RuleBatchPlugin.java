/*
 * Drives the batch rule editing page. At page creation it loads, copies or creates a plan, fills
 * the header combos (belonging dimension, left-side dataset, execute range), builds the tool tree
 * and the dimension member tree, and sends the template rule row to the formula control and the
 * batch table to the table control. Most actions take two round trips: a handler calls
 * saveModelPojo on a custom control with a callback name, and customEvent has a case for each such
 * name, which receives the current ModelPojo in the event arguments. The plan, the page context
 * and, at times, the ModelPojo are kept in the page cache, and every handler reads, changes and
 * re-puts them. Confirm dialogs and child forms report back through confirmCallBack and
 * closedCallBack, keyed by action id. The rollback helpers set a one-shot
 * "no_operation_property_changed" flag so that restoring a field does not start a new change.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.DynamicEditUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.ImportUtils;
import kd.epm.eb.common.utils.base.InjectCssUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;


/**
 * Page plugin for the batch rule editor. It handles the toolbar, the tool tree and the dimension
 * member tree, and passes most actions to the custom front-end control.
 * Plugin for the batch rule page. Tool clicks and field changes are forwarded to the custom
 * front-end control through saveModelPojo with a callback name. Page context and plan state are
 * kept in the page cache.
 * List plugin for the rule batch page. It reacts to child forms closing, and each child form's
 * result is routed by its action id.
 * 批量规则看板
 * Form plugin for editing a batch rule plan. The plan (RuleBatchPlanPojo), the page context and
 * the template ModelPojo live in the page cache between requests. Each handler reads them from the
 * cache, changes them and writes them back.
 * 规则批量编辑插件
 *
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod
        , BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Used only in the btn_rule_batch_import close callback, to log an unexpected error while
     * reading an imported file.
     */
    private static final Log log = LogFactory.getLog(RuleBatchPlugin.class);

    public static final String pkid = "pkid";
    /**
     * Key of the dimension member entry grid. Its rows carry dimensionnum, dimmember,
     * dimmembernum, dimview, dimviewid and checkboxfield, and several handlers read or clear them.
     */
    public static final String dimmembentity = "dimmembentity";
    /**
     * Key of the tool tree. treeNodeClick sends a click on any tree other than accounttree to
     * dealToolClick.
     */
    public static final String tooltree = "tooltree";
    /**
     * Key of the dimension member tree. Its serialized root is cached under "accounttree_cache"
     * for search and for previous/next navigation.
     */
    public static final String accounttree = "accounttree";
    /**
     * Suffix of dataset node ids in the Account member tree. buildAccountTree forms them as
     * datasetId + "_D", and dealDimMemberClick ignores a click on any id ending with it.
     */
    private static final String DATASET_NODE_SIGN = "_D";

    /**
     * Label above the member tree. initDimMemberTree sets its text to the current dimension's
     * name.
     */
    public static final String labelap1 = "labelap1";


    //控件 搜索容器
    public static final String searchap = "searchap";

    @Override
    public void registerListener(EventObject e) {
        // Everything is registered inside one try, so if a control lookup fails, every listener
        // after that point is skipped and the error goes to dealException.
        try {
            super.registerListener(e);
            addItemClickListeners("toolbarap", "individual_toolbarap");
            // checkboxfield is registered for clicks, but click() has no case for it. Its work is
            // done in propertyChanged and customEvent.
            addClickListeners("dimmember", "searchbefore", "searchnext","checkboxfield");
            // Both trees share this plugin as their node-click listener, and treeNodeClick tells
            // them apart by the source control key.
            TreeView treeView = (TreeView) this.getControl(accounttree);
            treeView.addTreeNodeClickListener(this);

            treeView = (TreeView) this.getControl(tooltree);
            treeView.addTreeNodeClickListener(this);
            Search search = (Search) this.getControl(searchap);
            search.addEnterListener(this);

            Tab tab = (Tab) this.getControl("tabap");
            tab.addTabSelectListener(this);

            // Lets beforeF7Select narrow the view list of the main dimension view field to the
            // model, the business model and the current dimension.
            BasedataEdit view = this.getControl("maindimview");
            view.addBeforeF7SelectListener(this);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#registerListener", ex);
        }
    }

    /**
     * Builds the whole initial page state. It reads the open request, produces the plan and the
     * page context, disables header fields when released rules exist, sends the template row to
     * the formula control, builds both trees, and finally renders either an empty placeholder or
     * the batch table in the table control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Expands the header container so the basic fields show on open.
            AdvContainer adv = RuleBatchPlugin.this.getControl("advconap11");
            adv.setCollapse(false);

            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

            // The opener puts the request into the show parameters as JSON under
            // OpenRuleBatchPojo's class name. Its typeString chooses the OPEN, COPY or NEW path in
            // getRuleBatchPlanPojo.
            String jsonString = ObjUtils.getString(customParamMap.get(OpenRuleBatchPojo.class.getName()));
            OpenRuleBatchPojo openRuleBatchPojo = (OpenRuleBatchPojo) JsonUtils.readValue(jsonString, OpenRuleBatchPojo.class);

            // The new context is filled as a side effect of getRuleBatchPlanPojo (dimension and
            // execute range) before it is cached below.
            RuleBatchPageContextPojo ruleBatchPageContextPojo = new RuleBatchPageContextPojo();

            RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(openRuleBatchPojo, ruleBatchPageContextPojo);

            // Only stored plans (OPEN or COPY) are checked for an outdated view format. A NEW plan
            // has no stored rows to upgrade.
            if (!OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                if (RuleBatchUtils.checkRuleViewNeedUpgrade(ruleBatchPlanPojo)) {
                    // When the upgrade check reports true, the plan is built a second time,
                    // reloading it through the same path. For COPY this also draws new ids and
                    // numbers again, and the header fields are filled again.
                    ruleBatchPlanPojo = getRuleBatchPlanPojo(openRuleBatchPojo, ruleBatchPageContextPojo);
                }
            }

            // A plan with released rules cannot change its belonging dimension, dataset or execute
            // range, nor rebuild or re-edit the template, so those controls start disabled.
            if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())) {
                this.getView().setEnable(false, "belongdimension", "leftdataset", "executerange");
                this.getView().setEnable(false, "build_table", "re_edit_rule_template");
            }

            // The formula control edits only the template row. It is both the focus and the sole
            // row of the ModelPojo.
            ModelPojo modelPojo = new ModelPojo();
            modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
            // Records the template row's id and number in the page cache as the focused rule row.
            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(), this.getPageCache());
            modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

            // Adjusts year-value rule ranges inside the ModelPojo before it is sent to the front
            // end.
            RuleUtils.handleYearValueRuleRange(modelPojo);

            // The context must be cached before the trees are built and before getModelId, which
            // reads the model id from this cached context.
            ruleBatchPageContextPojo.setModelIdLong(ruleBatchPlanPojo.getModelIdLong());
            ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
            CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);

            // The tree uses the template row's dimension and view, and the Account grouping
            // depends on the plan's dataset and business model, which getRuleBatchPlanPojo has
            // already set.
            initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
            initToolTree();
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);

            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();


            // The injected CSS is keyed by this page's id so the table styles stay within this
            // page.
            commonComponentModelPojo.setInjectCssString(InjectCssUtils.getInjectCssString(RuleBatchUtils.getInjectCssMap(this.getView().getPageId())));

            // A final copy is needed because ruleBatchPlanPojo may be reassigned above, and the
            // lambda can only capture an effectively final variable.
            RuleBatchPlanPojo finalRuleBatchPlanPojo = ruleBatchPlanPojo;
            ElementPojo elementPojo = (ElementPojo) LambdaUtils.get(() -> {
                // Until the table has been built (the plan has no rows), an empty div is shown
                // instead of the table.
                if (!Boolean.TRUE.equals(finalRuleBatchPlanPojo.getCreatedBoolean())) {
                    return ElementUtils.createDivElementPojo();
                }

                return RuleBatchUtils.getTableElementPojo(finalRuleBatchPlanPojo, RuleBatchPlugin.this.getPageCache());
            });

            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(elementPojo,false));

            // The name has already been written to the "name" field. Clearing it here means the
            // cached plan holds no name, and the save handlers read it back from the field.
            ruleBatchPlanPojo.setNameString(null);

            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

            // Null fields are left out of the JSON, so only the CSS and HTML are sent to the table
            // control.
            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#afterCreateNewData", ex);
        }

    }

    /**
     * Produces the plan for the requested open type, then normalizes it. Rows are sorted by the
     * numeric tail of their numbers, a number is ensured, the header combos and values are filled,
     * and the template row is created if missing and stamped with the model ids and lock flags. It
     * writes to the form model and to the given context as side effects.
     */
    private RuleBatchPlanPojo getRuleBatchPlanPojo(OpenRuleBatchPojo openRuleBatchPojo, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        RuleBatchPlanPojo ruleBatchPlanPojo = (RuleBatchPlanPojo) LambdaUtils.get(() -> {
            // OPEN loads the stored plan as is and copies the template's dimension and execute
            // range into the context for the header combos.
            if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());
                return _ruleBatchPlanPojo;
            }

            // COPY loads the source plan and gives the copy a new plan id and plan number, so
            // saving it creates a separate plan.
            if (OpenRuleBatchPojoTypeEnum.COPY.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
                // The template row keeps the model id as a string, taken from the plan.
                _ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(_ruleBatchPlanPojo.getModelIdLong()));
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());

                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());
                LambdaUtils.run(() -> {
                    List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = _ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();

                    if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                        return;
                    }

                    for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                        // Each copied row gets a fresh rule id, and its row id is set to that same
                        // value, so the copy shares no rules with the source.
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
                        // Each row is numbered again from the template row through
                        // RuleUtils.getAutoIncrementRuleNumberString.
                        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

                        // Copied rows start disabled, because their rules have not been released.
                        ruleBatchPlanRowPojo.setEnableBoolean(false);
                    }
                });

                // Clearing the released-rule list keeps the copy's header fields enabled in
                // afterCreateNewData.
                _ruleBatchPlanPojo.setReleaseRuleIdLongList(null);
                return _ruleBatchPlanPojo;
            }

            // NEW starts with only an id and the model id. The template row is created further
            // down, and the context defaults to the Account dimension and leaf-only execution.
            if (OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = new RuleBatchPlanPojo();
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setModelIdLong(openRuleBatchPojo.getModelIdLong());

                ruleBatchPageContextPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
                ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                return _ruleBatchPlanPojo;
            }

            // Only OPEN, COPY and NEW produce a plan. Any other type string returns null here, and
            // the first dereference below throws, which afterCreateNewData reports through
            // dealException.
            return null;
        });

        // Stamps the plan with the current page id.
        ruleBatchPlanPojo.setPageIdString(this.getView().getPageId());


        // Rows are ordered by the integer after the last ':' in their number. A blank or
        // non-numeric tail sorts with the list size as its key, which places it after most
        // numbered rows.
        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            final int ruleBatchPlanRowPojoListSizeInt = ruleBatchPlanRowPojoList.size();

            // With a single row there is nothing to sort.
            if (ruleBatchPlanRowPojoListSizeInt == 1) {
                return;
            }

            // Worked example with three rows: "R:002" gives 2, "R:010" gives 10, and a blank
            // number gives 3. The order is R:002, blank, R:010. The stream sort is stable, so
            // equal keys keep their stored order.
            ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream().sorted(Comparator.comparing(item -> {
                String numberString = item.getNumberString();
                if (StringUtils.isBlank(numberString)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                // A string made only of colons, such as "::", splits into an empty array, which
                // the next check catches.
                String[] itemNumberStringArray = numberString.split(":");
                if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                // Leading zeros are stripped before parsing. "000" becomes "", which isCreatable
                // rejects, so it sorts with key size.
                numberString = numberString.replaceAll("^(0+)", "");

                if (!NumberUtils.isCreatable(numberString)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                return NumberUtils.createInteger(numberString);
            })).collect(Collectors.toList());

            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        });

        LambdaUtils.run(() -> {
            // A NEW plan has no number yet and gets a generated string id. The number is always
            // shown in the "number" field.
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNumberString())) {
                ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());
            }
            this.getModel().setValue("number", ruleBatchPlanPojo.getNumberString());
        });

        // The model cache supplies dimensions, members and views for the combos and later checks.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        LambdaUtils.run(() -> {
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // Every dimension of the model can be the belonging dimension except BudgetPeriod,
            // which is filtered out of the combo.
            List<ComboItemPojo> comboItemPojoList = dimensionList.stream()
                    .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                    .map(item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        comboItemPojo.setNameString(item.getName());
                        comboItemPojo.setValueString(item.getNumber());
                        return comboItemPojo;
                    }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, this.getView(), "belongdimension");

            // Selects the dimension held in the context: the template's dimension for OPEN/COPY,
            // and Account for NEW.
            this.getModel().setValue("belongdimension", ruleBatchPageContextPojo.getDimensionNumberString());
        });

        // Picks the dataset and business model from the context dimension, and fills the business
        // model name and the execute range combo.
        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

        LambdaUtils.run(() -> {
            // Only stored plans carry a name. A NEW plan leaves the field as it is.
            if (ruleBatchPlanPojo.getNameString() == null) {
                return;
            }
            this.getModel().setValue("name", ruleBatchPlanPojo.getNameString());
        });

        // "Created" means the batch table exists, that is, the plan has at least one row. It
        // controls table rendering and the template's read-only state.
        ruleBatchPlanPojo.setCreatedBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()));

        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
            // A NEW plan gets an empty Account template row built from the plan.
            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
        }
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        // The business model id was set just above by initBaseInfoByBelongDimension, from the
        // chosen dataset.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));

        // Once the table exists, the template formula is read-only until the template is
        // re-edited.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setReadOnlyBoolean(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean()));
        // Released rules lock the common scope of the template as well.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));

        return ruleBatchPlanPojo;
    }


    /**
     * Works in two modes. With a null node it returns the tree cached under key + "_cache", or
     * null if nothing is cached. With a node it stores its JSON under that key and returns null.
     * Callers in this class use only the storing mode, after rebuilding a tree.
     */
    public static TreeNode getOrCacheTreeNode(IPageCache pageCache, String treeKeyString, TreeNode treeNode) {
        if (treeNode == null) {
            String cacheString = pageCache.get(treeKeyString + "_cache");
            if (cacheString != null) {
                return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
            }
        } else {
            pageCache.put(treeKeyString + "_cache", SerializationUtils.toJsonString(treeNode));
        }
        return null;
    }

    /**
     * Returns the model's datasets that can serve as the left-side dataset for a dimension. A
     * dataset qualifies when the model cache lists dimensions for it, when at least one top-level
     * Account member belongs to it, and when one of its dimensions has the given number. Only fid,
     * fname, fnumber and fbizmodelid are loaded.
     */
    public static List<EbDataset> getEbDatasetList(IModelCacheHelper modelCacheHelper, Long modelIdLong, String dimensionNumberString) {
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class)
                .field("fid", "fname", "fnumber", "fbizmodelid")
                .whereEqual("fmodel", modelIdLong)
                .toRowList();
        return ebDatasetList.stream()
                .filter(item -> {
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList(item.getIdLong());
                    if (CollectionUtils.isEmpty(dimensionList)) {
                        return false;
                    }
                    // The Account root is looked up by its own number with a null view. Only its
                    // direct children are checked for the dataset.
                    Member rootMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, SysDimensionEnum.Account.getNumber());
                    Member firstMember = (Member) LambdaUtils.getTarget(rootMember.getChildren(), accountMember -> accountMember.getDatasetId().equals(item.getIdLong()));
                    if (firstMember == null) {
                        return false;
                    }
                    // Example: with dimension "Entity", a dataset whose dimension list lacks
                    // Entity is dropped even if it owns Account members.
                    return LambdaUtils.getTarget(dimensionList, dimension -> dimensionNumberString.equals(dimension.getNumber())) != null;
                })
                .collect(Collectors.toList());
    }

    /**
     * Fills three header items from the plan and the context: the left dataset combo and value,
     * the business model name, and the execute range combo and value. It also writes the chosen
     * dataset id and its business model id back into the plan. It expects at least one dataset for
     * the dimension.
     */
    public static void initBaseInfoByBelongDimension(IDataModel dataModel, IFormView formView, IModelCacheHelper modelCacheHelper, RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        LambdaUtils.run(() -> {
            List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());

            // Combo items use dataset numbers as values, so the leftdataset field holds a number,
            // not an id.
            List<ComboItemPojo> comboItemPojoList = ebDatasetList.stream().map(item -> {
                ComboItemPojo comboItemPojo = new ComboItemPojo();
                comboItemPojo.setNameString(item.getNameString());
                comboItemPojo.setValueString(item.getNumberString());
                return comboItemPojo;
            }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, formView, "leftdataset");

            List<EbDataset> finalEbDatasetList = ebDatasetList;
            EbDataset ebDataset = (EbDataset) LambdaUtils.get(() -> {
                // A plan with no dataset yet (null or zero) takes the first qualifying dataset.
                // Otherwise it keeps the dataset whose id matches the plan's.
                if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                    return finalEbDatasetList.get(0);
                }

                return (EbDataset) LambdaUtils.getTarget(finalEbDatasetList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
            });
            ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
            // The business model always follows the dataset, so changing the dataset changes the
            // business model too.
            ruleBatchPlanPojo.setBusinessModelIdLong(ebDataset.getBizmodelidLong());

            dataModel.setValue("leftdataset", ebDataset.getNumberString());
        });

        LambdaUtils.run(() -> {
            // Only the name is loaded. It is shown read-only in the bizmodel field.
            EbBusinessmodel ebBusinessmodel = (EbBusinessmodel) OrmBuilder.clazz(EbBusinessmodel.class)
                    .field("fname")
                    .whereEqual("fid", ruleBatchPlanPojo.getBusinessModelIdLong())
                    .getTarget();
            dataModel.setValue("bizmodel", ebBusinessmodel.getNameString());
        });

        LambdaUtils.run(() -> {
            // One combo item per LeafFeature constant, valued by the enum name. ALL, LEAF and
            // NOTLEAF get localized captions, and any other constant would have no caption.
            List<ComboItemPojo> comboItemPojoList = Arrays.stream(LeafFeature.values()).map(item -> {
                ComboItemPojo comboItemPojo = new ComboItemPojo();
                LambdaUtils.run(() -> {
                    if (LeafFeature.ALL == item) {
                        comboItemPojo.setNameString(ResManager.loadKDString("都适用", "RuleManagePlugin3_42", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (LeafFeature.LEAF == item) {
                        comboItemPojo.setNameString(ResManager.loadKDString("仅明细", "RuleManagePlugin3_46", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (LeafFeature.NOTLEAF == item) {
                        comboItemPojo.setNameString(ResManager.loadKDString("仅非明细", "RuleManagePlugin3_44", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                });
                comboItemPojo.setValueString(item.name());
                return comboItemPojo;
            }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, formView, "executerange");

            // The context value decides the selection: LEAF for new plans, or the template's
            // stored range.
            dataModel.setValue("executerange", ruleBatchPageContextPojo.getExecuterangeString());
        });
    }

    /**
     * Builds the tool tree breadth-first from ToolEnum. The root's id is the empty string, so the
     * first query asks for tools whose parent key is "". Each child is queued so that its own
     * children are found by its code. Every node is created open.
     */
    public void initToolTree() {
        TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            // ToolEnum.getToolsByParentKey is trusted to end the recursion. A tool listed as its
            // own descendant would keep the queue growing.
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
        TreeView toolTree = getControl("tooltree");
        toolTree.addNode(rootNode);
    }

    /**
     * 构建维度成员树。科目维度按数据集分组，数据集节点的key为 数据集id_D
     */
    public static void initDimMemberTree(RuleBatchPlanPojo ruleBatchPlanPojo,
            RuleManageRowPojo templateRuleManageRowPojo, IFormView formView, Boolean fromNewEbFormBoolean) {
        // 构建树
        TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
        // The model id comes from the template row as a string, so the row must have been stamped
        // with it before this call.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                ObjUtils.getLong(templateRuleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(
                templateRuleManageRowPojo.getDimensionNumberString());
        // 主维度视图
        Long businessModelIdLong = ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString());
        // Dimensions without views use view id 0 when the root member is looked up.
        Long viewId = 0L;
        String dimensionNumber = dimension.getNumber();
        // Dimensions in View.NoViewDimNums have no view choice, so the view field is hidden and
        // emptied.
        if (View.NoViewDimNums.contains(dimensionNumber)) {
            formView.setVisible(false, "maindimview");
            formView.getModel().setValue("maindimview", null);
        } else {
            formView.setVisible(true, "maindimview");
            // The field is emptied before the new value is set. The following setValue then has a
            // null old value, which propertyChanged's maindimview case skips, so loading a view
            // here does not open the view-change confirmation.
            formView.getModel().setValue("maindimview", null);
            String mainDimViewIdString = templateRuleManageRowPojo.getMainDimViewIdString();
            Long mainDimViewId;
            // When the template has no view yet, the business model's default view for the
            // dimension is used and written into the template row (id and number), so later saves
            // carry it.
            if (StringUtils.isBlank(mainDimViewIdString)) {
                mainDimViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelIdLong, dimensionNumber);
                templateRuleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimViewId));
                templateRuleManageRowPojo.setMainDimViewNumberString(
                        RuleUtils.getViewNumber(modelCacheHelper, dimensionNumber, mainDimViewId));
            } else {
                mainDimViewId = IDUtils.toLong(mainDimViewIdString);
            }
            formView.getModel().setValue("maindimview", mainDimViewId);
            viewId = mainDimViewId;
        }
        // The root member is resolved under the chosen view, so the tree shows the members visible
        // in that view.
        Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
        // Account is grouped under one node per dataset. Every other dimension shows the single
        // subtree under its root member.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            // 科目存在多业务数据集的情况
            buildAccountTree(ruleBatchPlanPojo, templateRuleManageRowPojo, rootNode,
                    ruleBatchPlanPojo.getBusinessModelIdLong(), rootMember, fromNewEbFormBoolean);
        } else {
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
        }
        rootNode.setIsOpened(true);
        TreeView accountTree = (TreeView) formView.getControl("accounttree");
        // The tree is fully replaced on each call, so stale nodes from an earlier dimension or
        // view never remain.
        accountTree.deleteAllNodes();
        LambdaUtils.run(() -> {
            // Only the AuditTrail dimension is filtered. For it, the tree is reduced by the id of
            // the root child numbered "BudgetOccupation" when that child exists.
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                return;
            }
            List<Member> childrenMemberList = rootMember.getChildren();
            if (CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }
            // 获取审计追踪维度预算占用成员
            Member budgetOccupationMember = LambdaUtils.getTarget(childrenMemberList,
                    item -> "BudgetOccupation".equals(item.getNumber()));
            if (budgetOccupationMember == null) {
                return;
            }
            // 按预算占用成员过滤树节点
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(ObjUtils.getString(budgetOccupationMember.getId())));
        });
        // First-level nodes are opened after the root is added, so dataset or root-member nodes
        // show their children.
        accountTree.addNode(rootNode);
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }
        // Any old search position is reset, and the new tree is cached under "accounttree_cache"
        // for search and for previous/next.
        TreeSearchUtil.clearSearchPageCache(formView.getPageCache(),
                new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
        getOrCacheTreeNode(formView.getPageCache(), "accounttree", rootNode);
        Label label = formView.getControl("labelap1");
        // The label shows the dimension's name.
        label.setText(dimension.getName());
    }

    /**
     * 科目存在多业务数据集的情况
     */
    public static void buildAccountTree(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo,
            TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember, Boolean fromNewEbFormBoolean) {
        // Maps each dataset id to its top-level Account members, keeping only datasets that belong
        // to the business model.
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        // --- 1、该业务模型涉及到的数据集所管辖的成员 ---
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            // Top-level Account members are kept only when their dataset is one of the business
            // model's datasets. All deeper members come along through buildTreeNode.
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        // With no business model, no Account children, or no matching dataset, the map is empty
        // and building the tree stops with this business error.
        if (MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(
                    ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
        }
        // --- 2、数据集 ---
        // 公式首项为科目成员且属于当前数据集时取全部数据集，否则只取当前数据集
        Set<Long> datasetIdLongSet = LambdaUtils.get(() -> {
            // With no formula in the template, only the plan's own dataset is shown.
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }
            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            if (!"member".equals(formulaPojo.getTypeString())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            // The first formula item's member is looked up in Account by number with a null view.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                    formulaPojo.getNumberString());
            if (ruleBatchPlanPojo.getDatasetIdLong().equals(accountMember.getDatasetId())) {
                return dataSetMemberMap.keySet();
            }
            return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
        });
        // Only datasets in the chosen set are loaded with names. If none is found, the tree stays
        // with only its root.
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class).field("fid", "fname", "fnumber")
                .whereIn("fid", datasetIdLongSet).toRowList();
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }
        // Datasets are ordered by id so the nodes keep the same order across rebuilds.
        ebDatasetList = ebDatasetList.stream()
                .sorted(Comparator.comparing(EbDataset::getIdLong))
                .collect(Collectors.toList());
        // --- 3、组装科目树 ---
        String rootNodeTextString = LambdaUtils.get(() -> {
            // When the page was opened from the new form, each dataset node is labelled with the
            // Account dimension's number and Chinese name instead of the dataset name.
            if (BooleanUtils.isTrue(fromNewEbFormBoolean)) {
                // 科目
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }
            return null;
        });
        for (EbDataset ebDataset : ebDatasetList) {
            // Example: dataset 5012 becomes node "5012_D", which dealDimMemberClick ignores.
            // Member nodes under it receive the plain id "5012" as their parent id.
            String dataSetNodeIdString = ebDataset.getIdLong() + "_D";
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), dataSetNodeIdString,
                    rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);
            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());
            // A chosen dataset with no top-level members still gets its (empty) node.
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            // Members under each dataset are shown in seq order.
            memberList = memberList.stream()
                    .sorted(Comparator.comparing(BaseCache::getSeq))
                    .collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }
    }

    /**
     * Recursively turns a member and all its descendants into tree nodes. The node id is the
     * member id as a string and the text is "number name". For example, member 1001 with number
     * A01 and name Cash becomes node "1001" with text "A01 Cash". Children are sorted by seq at
     * every level.
     */
    public static TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()),
                parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "barsave":
                    // Save starts a chain. The formula control answers in customEvent
                    // "saveModelPojo", which asks the table control to save and comes back as
                    // "ruleBatchCustomControlSaveModelPojo", where the plan is written.
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                    break;
                case "barexit":
                    // Closes at once, without asking.
                    getView().close();
                    break;
                case "btn_shownumber":
                case "btn_showname":
                case "btn_shownumname":
                case "btn_showall":
                    LambdaUtils.run(() -> {
                        // Worked example: "btn_shownumname" becomes "NUMNAME" and "btn_showall"
                        // becomes "ALL", each a ShowTypeEnum constant name. valueOf would throw
                        // for a key without a constant, but only these four keys reach here.
                        String shonTypeNameString = itemKeyString.replaceAll("btn_show", StringUtils.EMPTY)
                                .toUpperCase();
                        ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPageContextPojo.class);
                        // The chosen type is kept in the context, because showtypeFunction reads
                        // it when the formula control answers.
                        ruleBatchPageContextPojo.setShowTypeEnumNameString(showTypeEnum.name());
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                        // 更新显示类型按钮
                        getView().updateControlMetadata("btn_showtype", RuleUtils.getParamMap(showTypeEnum));
                        // 切换显示格式
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                    });
                    break;
                case "build_table":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        // A plan with any enabled rule set cannot rebuild its table. The user must
                        // cancel the release first.
                        List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
                                ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                            // 批量规则已发布，不允许构建表单，请取消发布规则。
                            getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许构建表单，请取消发布规则。",
                                    "RuleBatchPlugin_57", "epm-eb-formplugin"));
                            return;
                        }
                        // The template is fetched from the formula control and comes back as
                        // customEvent "build_table".
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "build_table");
                    });
                    break;
                case "btn_rule_batch_release":
                case "btn_batch_cancel_release":
                case "btn_rule_batch_copy_rule":
                case "btn_rule_batch_deleterule":
                case "btn_rule_batch_add_rule":
                    // These five table actions share one path. The plan must have a table, then
                    // the table control runs its "release_or_deal_rule_batch" method and answers
                    // with the item key itself as the callback, so customEvent receives the same
                    // key.
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        EventPojo eventPojo = new EventPojo();
                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("release_or_deal_rule_batch");
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));
                        commonComponentModelPojo.setEventPojo(eventPojo);
                        // 统一调用后台的 release_or_deal_rule_batch 事件
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo",
                                commonComponentModelPojo, itemKeyString);
                    });
                    break;
                case "btn_rule_batch_import":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        // Import needs an existing table.
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        ImportPojo importPojo = new ImportPojo();
                        // Only one .xlsx file is accepted. The dialog offers a template download
                        // and checks the file with RuleBatchImportCheckFunction, which receives
                        // the plan as JSON.
                        importPojo.setSupportFileTypeStringSet(Sets.newHashSet("xlsx"));
                        importPojo.setMaximumQuantityInteger(1);
                        importPojo.setSupportDownloadTemplateBoolean(true);
                        importPojo.setCheckClassNameString(RuleBatchImportCheckFunction.class.getName());
                        importPojo.setCheckParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                        // The item key is also the close-callback action id, handled by the
                        // btn_rule_batch_import case of closedCallBack.
                        ImportUtils.open(getView(), importPojo, new CloseCallBack(this, itemKeyString));
                    });
                    break;
                case "btn_rule_batch_export":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        // Export passes TRUE to getSheetPojo. The template download in
                        // closedCallBack passes false. The file name carries a date string.
                        XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(
                                RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, Boolean.TRUE));
                        WriteExcelUtil.downFile(
                                this.getView(), xssfWorkbook,
                                ResManager.loadResFormat("批量规则_%1.xlsx", "RuleBatchPlugin_13",
                                        "epm-eb-formplugin", StrUtils.getDataString()));
                    });
                    break;
                case "re_edit_rule_template":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        // The current template is fetched from the formula control first.
                        // customEvent "re_edit_rule_template" then asks for confirmation.
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                                "re_edit_rule_template");
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#itemClick", ex);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        try {
            // The node id arrives as an Object and is cast to String, which is the type both trees
            // use for their keys.
            String nodeKeyString = (String) treeNodeEvent.getNodeId();
            TreeView treeView = (TreeView) treeNodeEvent.getSource();
            // Any tree other than accounttree is treated as the tool tree.
            if (treeView.getKey().equals("accounttree")) {
                dealDimMemberClick(nodeKeyString);
            } else {
                dealToolClick(nodeKeyString);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#treeNodeClick", ex);
        }
    }

    /**
     * Handles a member tree click. Blank ids and dataset nodes are ignored. For a member node, the
     * id is left in the page cache for the frontCallEndDealDimMemberClick handler, which the
     * formula control triggers after saving its model.
     */
    public void dealDimMemberClick(String clickNodeIdString) {
        if (StringUtils.isBlank(clickNodeIdString) || clickNodeIdString.endsWith("_D")) {
            // 以"_D"结尾的是数据集节点
            return;
        }
        getPageCache().put("memberIdLongString", clickNodeIdString);
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
    }

	/**
	 * 添加到编辑区域
	 */
	public void dealToolClick(String nodeKeyString) {
		// Keys that match no ToolEnum are ignored.
		ToolEnum toolEnum = ToolEnum.getToolEnumByKey(nodeKeyString);

		if (toolEnum == null) {
			return;
		}

		// Tools with a display string are inserted into the formula as items. Tools without one,
		// under the ALL branch down to two levels, open the new-function dialog instead.
		if(StringUtils.isNotEmpty(toolEnum.getShowStr())){
		List<FormulaPojo> formulaPojoList = new ArrayList<>(16);
		// A child of COMPUTE is inserted as one text item holding its whole display string.
		if (toolEnum.getParent() == ToolEnum.COMPUTE) {
			FormulaPojo formulaPojo = new FormulaPojo();
			formulaPojo.setValueString(toolEnum.getShowStr());
			formulaPojo.setTypeString("text");
			formulaPojoList.add(formulaPojo);
		} else if (toolEnum.isShowInPage()) {
			String showStrString = toolEnum.getShowStr();
			// Each character becomes its own text item. For example, ">=" gives ">" and "=".
			if (showStrString.length() < 3) { // 比如：+
				for (String itemString : showStrString.split("")) {
					FormulaPojo formulaPojo = new FormulaPojo();
					formulaPojo.setValueString(itemString);
					formulaPojo.setTypeString("text");
					formulaPojoList.add(formulaPojo);
				}
			} else {
				// Longer strings are treated as function calls. Spaces are removed and the string
				// is split at the first '('. Example: "IF( a , b )" becomes "IF(a,b)", giving a
				// head item "IF" and then the text items "(", "a", ",", "b", ")".
				String newShowStrString = showStrString.replaceAll(" ", "");
				String[] newShowStrItemStringArray = newShowStrString.split("\\(", 2);

				FormulaPojo formulaPojo = new FormulaPojo();
				formulaPojo.setValueString(newShowStrItemStringArray[0]);
				// The head item's type follows the tool's parent: LOGIC gives "logic", and MATH,
				// FINANCE and DateFun give "other". Other parents leave the type unset.
				if (toolEnum.getParent() == ToolEnum.LOGIC) {
					formulaPojo.setTypeString("logic");
				} else if (toolEnum.getParent() == ToolEnum.MATH || toolEnum.getParent() == ToolEnum.FINANCE
						|| toolEnum.getParent() == ToolEnum.DateFun) {
					formulaPojo.setTypeString("other");
				}
				// Adds the tool's tip text to the head item.
				RuleUtils.setTipString(toolEnum, formulaPojo);
				formulaPojoList.add(formulaPojo);

				for (String itemString : newShowStrString.substring(newShowStrItemStringArray[0].length())
						.split("")) {
					FormulaPojo itemFormulaPojo = new FormulaPojo();
					itemFormulaPojo.setValueString(itemString);
					itemFormulaPojo.setTypeString("text");
					formulaPojoList.add(itemFormulaPojo);
				}
			}
		}
		// The items to insert are left in the cache for frontCallEndUpdateFormulaOrFunction, which
		// the formula control triggers after saving its model.
		if (CollectionUtils.isNotEmpty(formulaPojoList)) {
			// 当前插入的公式
			getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(formulaPojoList));

			RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
					"frontCallEndUpdateFormulaOrFunction");
		}
		} else if(toolEnum == ToolEnum.ALL
				|| toolEnum.getParent() == ToolEnum.ALL
				|| (toolEnum.getParent() != null && toolEnum.getParent().getParent() == ToolEnum.ALL)){
			// The tool code tells the new-function dialog which function group to open. It is read
			// back from "functiontype".
			String functionKey = toolEnum.getCode();
			getPageCache().put("functiontype", functionKey);

			RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
					"showFunctionNewPage");
		}
	}

	@Override
	public void click(EventObject evt) {
		try {
			// All click listeners are controls, so the event source is cast to read its key.
			Control control = (Control) evt.getSource();
			String keyString = control.getKey();

			switch (keyString) {

			case "dimmember": {
				LambdaUtils.run(() -> {
					// This call also caches the row's member number and view id, which the
					// selectMember F7 uses to preselect the current member.
					String dimensionNumberString = getEntryEntityCurrentDimensionNumber();

					if (StringUtils.isBlank(dimensionNumberString)) {
						return;
					}

					int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
					DynamicObject dynamicObject = this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
					// A row marked as an individual dimension cannot also get a fixed member.
					boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
					// 维度成员和个性维度仅允许二选一。
					if (Boolean.TRUE.equals(individualDimensionBoolean)) {
						this.getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅允许二选一。",
								"RuleBatchPlugin_15", "epm-eb-formplugin", new Object[0]));
						return;
					}

					// The formula control's model comes back as customEvent "dimmember", which
					// caches it and continues to the member F7.
					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dimmember");
				});
				break;
			}

			// 维度树下一条
			case "searchnext": {
				// Moves to the next search hit in the member tree, using the cached tree.
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						"accounttree", "accounttree_cache", TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			}
			// 维度树上一条
			case "searchbefore": {
				// Moves to the previous search hit, using the cached tree.
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(
						"accounttree", "accounttree_cache", TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			}
			default: {
				break;
			}
			}

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#click", ex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			String nameString = e.getProperty().getName();
			switch (nameString) {
			case "maindimview": {
				// Only the first entry of the change set is read.
				ChangeData changeData = e.getChangeSet()[0];
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
				// A change from or to no view is ignored. This covers initDimMemberTree emptying
				// the field before setting it.
				if (newValue == null || oldValue == null) {
					break;
				}
				// getAndRemove consumes the flag, so one rollback swallows exactly one change
				// event.
				String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
				// 本操作不触发事件，反复横跳
				if (StringUtils.isNotBlank(customParams)) {
					break;
				}
				{
					// Both ids are kept so rollbackMainView can restore the old view if the user
					// declines.
					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
					ruleBatchPageContextPojo.setMainViewId(newValue.getLong("id"));
					ruleBatchPageContextPojo.setOldMainViewId(oldValue.getLong("id"));
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
				}
				// customEvent "changeMainDimensionView" caches the model and asks for
				// confirmation. The answer is handled in handleMainDimChangeConfirm.
				RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "changeMainDimensionView");
				break;
			}
			case "leftdataset": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];
					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					// Blank values (such as during combo refill) and unchanged values are ignored.
					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					// New and old dataset numbers are stored before the release check, so the
					// rollback below can restore the old one.
					ruleBatchPageContextPojo.setLeftdatasetNumberString(newValueString);
					ruleBatchPageContextPojo.setOldLeftdatasetNumberString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						// With released rules the dataset cannot change. The field is restored and
						// the user is told to cancel the release first.
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackDeftDataset(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					// customEvent "leftdataset" caches the model and asks for confirmation. The
					// confirmCallBack "leftdataset" case resets the plan.
					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "leftdataset");
				});

				break;
			}
			case "belongdimension": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];
					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					// New and old dimension numbers are stored first, for the rollbacks in this
					// case and in confirmCallBack.
					ruleBatchPageContextPojo.setDimensionNumberString(newValueString);
					ruleBatchPageContextPojo.setOldDimensionNumberString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					// customEvent "belongdimension" asks for confirmation. A yes resets the plan
					// for the new dimension.
					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "belongdimension");
				});
				break;
			}
			case "executerange": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];

					String newValueString = ObjUtils.getString(changeData.getNewValue());
					String oldValueString = ObjUtils.getString(changeData.getOldValue());

					if (StringUtils.isBlank(newValueString) || StringUtils.isBlank(oldValueString)
							|| newValueString.equals(oldValueString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils
							.get(getPageCache(), RuleBatchPageContextPojo.class);

					// The context takes the new range at once. customEvent "executerange"
					// validates the template against it and rolls back on failure.
					ruleBatchPageContextPojo.setExecuterangeString(newValueString);
					ruleBatchPageContextPojo.setOldExecuterangeString(oldValueString);
					CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

					// 保存已经发布，就不允许切换了
					{
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
						List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
								ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
						if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
							rollbackExecuterange(getPageCache(), getModel(), ruleBatchPageContextPojo);
							this.getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许切换，请取消发布规则。",
									"RuleBatchPlugin_53", "epm-eb-formplugin", new Object[0]));
							return;
						}
					}

					RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "executerange");
				});

				break;
			}
			case "dimmember": {
				// Only a cleared member cell does anything. See dealRangeDimMembClean.
				dealRangeDimMembClean(e);
				break;
			}
			case "checkboxfield": {
				LambdaUtils.run(() -> {
					ChangeData changeData = e.getChangeSet()[0];

					// The dimension is read from the row that changed, taken from the change set.
					String dimensionNumberString = (String) getModel().getValue("dimensionnum",
							changeData.getRowIndex());
					if (StringUtils.isBlank(dimensionNumberString)) {
						return;
					}

					String customParams = CacheUtils.getAndRemove(getPageCache(), "no_operation_property_changed");
					// 本操作不触发事件，反复横跳
					if (StringUtils.isNotBlank(customParams)) {
						return;
					}

					// customEvent "checkboxfield" updates the current formula's
					// individual-dimension list.
					RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "checkboxfield");
				});
				break;
			}
			default: {
				break;
			}
			}

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#propertyChanged", ex);
		}
	}

	/**
	 * 范围维度成员被清空时，通知前端处理。
	 */
	public void dealRangeDimMembClean(PropertyChangedArgs e) {
		Object newVal = e.getChangeSet()[0].getNewValue();
		// Both null and the empty string count as cleared. Rows with no dimension number are
		// skipped.
		if (newVal == null || "".equals(newVal)) { // 范围维度成员已经被清空了
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String dimNum = (String) this.getModel().getValue("dimensionnum", rowIndex);
			if (dimNum != null) {
				// customEvent "dealRangeDimMembClean" caches the model and clears the member
				// through dealSelectMemberReturnData(null).
				RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "dealRangeDimMembClean");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		try {

			// The base class sees every close first. The cases below then route by the action id
			// given when the child form was opened.
			super.closedCallBack(closedCallBackEvent);

			String actionIdString = closedCallBackEvent.getActionId();
			switch (actionIdString) {
				case "selectMember" : {
					this.selectMember(closedCallBackEvent);
					break;
				}
				case "rangeDimForRuleRow" : {
					LambdaUtils.run(() -> {

						ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
						// A cancelled or empty selection leaves the rule rows unchanged.
						if (listSelectedRowCollection == null) {
							return;
						}
						if (listSelectedRowCollection.isEmpty()) {
							return;
						}
						// No custom event exists here, so the range action is created with null
						// arguments and works only on the returned rows.
						RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
						ruleBatchRangeJsAction.rangeDimForRuleRow(listSelectedRowCollection);
					});
					break;
				}
				case "backRangeDimMember" : {
					RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
					ruleBatchRangeJsAction.backRangeDimMember(closedCallBackEvent);
					break;
				}
				case "functionNew" : {
					this.dealFunctionNewBack(closedCallBackEvent);
					break;
				}
				case "functionEdit" : {
					this.dealFunctionEditBack(closedCallBackEvent);
					break;
				}
				case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING" : {
					LambdaUtils.run(() -> {

						// The release form returns JSON of a ReturnDataToParentPojo. A blank
						// result or a missing type means it was closed without action.
						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						LambdaUtils.run(() -> {

							String paramString = returnDataToParentPojo.getParamString();
							if (StringUtils.isBlank(paramString)) {
								return;
							}
							RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
							RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
							ExecuteRuleCasePojo executeRuleCasePojo = null;
							List<RuleReleaseChangePojo> ruleReleaseChangePojoList = null;
							// "btn_release" returns a list of release changes.
							// "btn_release_and_execute" returns an ExecuteRuleCasePojo that wraps
							// that list.
							if ("btn_release".equals(returnDataToParentPojo.getTypeString())) {
								ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
								});
							} else if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
								executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
								ruleReleaseChangePojoList = executeRuleCasePojo.getRuleReleaseChangePojoList();
							}
							if (ruleReleaseChangePojoList == null || CollectionUtils.isEmpty(ruleReleaseChangePojoList) || ruleBatchPageContextPojo == null) {
								return;
							}
							// The ids were put in the context by
							// btn_rule_batch_release_rule_template just before the release form
							// opened. A null list means no release was started from this page.
							List<Long> releaseRuleIdLongList = ruleBatchPageContextPojo.getReleaseRuleIdLongList();
							if (releaseRuleIdLongList == null) {
								return;
							}
							// Only changes for rules this page sent are kept. For example, if 11
							// and 12 were sent and changes come back for 11 and 99, only 11
							// remains.
							List<Long> releasedRuleIdLongList = ruleReleaseChangePojoList.stream()
								.filter(item -> item != null && item.getInputRuleIdLong() != null && releaseRuleIdLongList.contains(item.getInputRuleIdLong()))
								.map(item -> item.getInputRuleIdLong())
								.collect(Collectors.toList());
							if (CollectionUtils.isEmpty(releasedRuleIdLongList)) {
								return;
							}
							// The plan's released list is replaced, not merged, with the ids
							// confirmed by this release.
							ruleBatchPlanPojo.setReleaseRuleIdLongList(releasedRuleIdLongList);
							LambdaUtils.run(() -> {

								List<RuleBatchPlanRowPojo> needReleaseRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
									.stream()
									.filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
									.collect(Collectors.toList());
								// Only the rows whose rules were released have their relation
								// records updated.
								RuleBatchUtils.updateRuleBatchRelation(ruleBatchPlanPojo.getIdLong(), needReleaseRuleBatchPlanRowPojoList);
							});
							List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
								.filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
								.collect(Collectors.toList());
							for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
								// Released rows are shown as enabled in the table.
								ruleBatchPlanRowPojo.setEnableBoolean(true);
							}
							CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
							// With released rules the header fields, including the main dimension
							// view, and the build and re-edit buttons are locked.
							this.getView().setEnable(false, new String[] {"belongdimension", "leftdataset", "executerange", "maindimview"});
							this.getView().setEnable(false, new String[] {"build_table", "re_edit_rule_template"});
							// Switches to the first tab and empties the member grid, because the
							// template can no longer be edited.
							this.clearDimmembentity();
							CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
							commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
							// The template is sent again only on the first release, to push its
							// now-locked common scope to the formula control.
							if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDisableCommonScopeBoolean())) {
								ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
								ModelPojo modelPojo = new ModelPojo();
								modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
								BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(), this.getPageCache());
								modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
								RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
							}
							RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
							// For release-and-execute, the execute form opens with the returned
							// case and this page closes.
							if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
								ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
								this.getView().close();
							}
						});
					});
					break;
				}
				// Individual dimensions are added with the same row routine as range dimensions.
				case "add_individual_dimension" : {
					LambdaUtils.run(() -> {

						ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
						if (listSelectedRowCollection == null) {
							return;
						}
						if (listSelectedRowCollection.isEmpty()) {
							return;
						}
						RuleBatchRangeJsAction ruleBatchRangeJsAction = new RuleBatchRangeJsAction(this, null);
						ruleBatchRangeJsAction.rangeDimForRuleRow(listSelectedRowCollection);
					});
					break;
				}
				case "edit_rule_batch_cell" : {
					LambdaUtils.run(() -> {

						// The clicked cell was cached by customEvent "edit_rule_batch_cell" before
						// the editor or F7 opened.
						RuleBatchCellPojo ruleBatchCellPojo = CacheUtils.get(this.getPageCache(), RuleBatchCellPojo.class);
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
						// Any edit clears the row selection and select-all state.
						ruleBatchPlanPojo.setSelectAllBoolean(false);
						ruleBatchPlanPojo.setSelectRowIdStringList(null);
						// The row is found by the cell's row id.
						RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
						MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
						LambdaUtils.run(() -> {

							// Name, status and note come back from the text editor. paramString
							// tells which field was edited, and status is not changed here.
							if (StringUtils.equalsAny(ruleBatchCellPojo.getTypeString()
								, "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note")) {
								String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
								if (StringUtils.isBlank(jsonString)) {
									return;
								}
								ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
								if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
									return;
								}
								DynamicEditPojo dynamicEditPojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), DynamicEditPojo.class);
								if ("rule_batch_rule_info_name".equals(dynamicEditPojo.getParamString())) {
									ruleBatchPlanRowPojo.setNameString(dynamicEditPojo.getMessageString());
									return;
								}
								if ("rule_batch_rule_info_note".equals(dynamicEditPojo.getParamString())) {
									ruleBatchPlanRowPojo.setNoteString(dynamicEditPojo.getMessageString());
								}
								return;
							}
							// Left-scope cells are replaced per dimension. Any existing entry for
							// the cell's dimension is dropped and a new one is built from the F7
							// result, so each dimension has at most one entry.
							if ("rule_batch_rule_left_scope".equals(ruleBatchCellPojo.getTypeString())) {
								if (closedCallBackEvent.getReturnData() == null) {
									return;
								}
								RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
								if (leftRuleBatchPlanFormulaPojo == null) {
									leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
									ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
								}
								List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
								if (ruleBatchPlanScopePojoList == null) {
									ruleBatchPlanScopePojoList = new ArrayList<>(16);
									leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								}
								String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
								// The filter makes a new list. The list is written back to the
								// formula after the new entry is added.
								ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
									.filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString()))
									.collect(Collectors.toList());
								RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
								ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
								ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
								// getMemberPojoList turns the F7 return data into member pojos for
								// the dimension, using the model and property caches and the
								// business model.
								ruleBatchPlanScopePojo.setMemberPojoList(RuleBatchUtils.getMemberPojoList(
									closedCallBackEvent.getReturnData()
									, ruleBatchCellPojo.getDimensionNumberString()
									, modelCacheHelper
									, memberPropCache
									, ruleBatchPlanPojo.getBusinessModelIdLong()));
								leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								return;
							}
							if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
								ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
								// Right-scope cells use a single-select F7, and only the first row
								// is read.
								if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
									return;
								}
								ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
								List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
								if (rightRuleBatchPlanFormulaPojoList == null) {
									rightRuleBatchPlanFormulaPojoList = new ArrayList<>(16);
									ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
								}
								RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
								// When the row has no formula matching the cell yet, one is
								// created that shares the head row's formula for the same uuid.
								if (ruleBatchPlanFormulaPojo == null) {
									ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
									RuleBatchPlanFormulaPojo headRuleBatchPlanFormulaPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo().getRightRuleBatchPlanFormulaPojoList(), item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
									ruleBatchPlanFormulaPojo.setFormulaPojo(headRuleBatchPlanFormulaPojo.getFormulaPojo());
									rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
								}
								List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
								if (ruleBatchPlanScopePojoList == null) {
									ruleBatchPlanScopePojoList = new ArrayList<>(16);
									ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
								}
								String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
								// As with the left side, the dimension's old entry is replaced by
								// a new single-member entry.
								ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
									.filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString()))
									.collect(Collectors.toList());
								RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
								ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
								ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
								MemberPojo memberPojo = new MemberPojo();
								memberPojo.setMemberIdLong(ObjUtils.getLong(listSelectedRow.getPrimaryKeyValue()));
								memberPojo.setMemberNameString(listSelectedRow.getName());
								memberPojo.setMemberNumberString(listSelectedRow.getNumber());
								Map<String, Object> dataMap = listSelectedRow.getDataMap();
								// The F7 puts the chosen view id in the row's data map. The view's
								// number and name are added only when the dimension knows that
								// view.
								Long viewId = (Long)dataMap.get("viewid");
								Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
								View view = dimension.getView(viewId);
								if (view != null) {
									memberPojo.setViewNumberString(view.getNumber());
									memberPojo.setViewNameString(view.getName());
								}
								memberPojo.setViewIdString(IDUtils.toString(viewId));
								// member numbers starting with "@" are variables
								memberPojo.setVariableBoolean(StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@"));
								ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
								ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
							}
						});
						// The plan is re-cached and the table redrawn even when a branch returned
						// early, so the cleared selection always shows.
						CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
						CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
						commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
						RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
					});
					break;
				}
				case "btn_rule_batch_import" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						switch (returnDataToParentPojo.getTypeString()) {
							// Only "btnok" imports rows. "download_template" returns an empty
							// sheet.
							case "btnok" : {
								LambdaUtils.run(() -> {

									try {

										RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
										String paramString = returnDataToParentPojo.getParamString();
										ImportPojo importPojo = JsonUtils.readValue(paramString, ImportPojo.class);
										// A false left value means the import check did not pass,
										// and the plan is left untouched.
										Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair = RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(this.getView(), importPojo, ruleBatchPlanPojo);
										if (!Boolean.TRUE.equals(needCreateNewRuleBatchPlanRowPojoListPair.getLeft())) {
											return;
										}
										List<RuleBatchPlanRowPojo> importPojoRuleBatchPlanRowPojoList = needCreateNewRuleBatchPlanRowPojoListPair.getRight();
										if (CollectionUtils.isNotEmpty(importPojoRuleBatchPlanRowPojoList)) {
											if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() == null) {
												ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(new ArrayList<>(importPojoRuleBatchPlanRowPojoList.size()));
											}
											// Imported rows get consecutive numbers continuing
											// from the template. The i-th row takes the i-th
											// generated number.
											List<String> autoIncrementRuleNumberStringList = RuleUtils.getAutoIncrementRuleNumberStringList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), importPojoRuleBatchPlanRowPojoList.size());
											LambdaUtils.forEach(importPojoRuleBatchPlanRowPojoList, (indexInteger, item) -> {
												item.setNumberString(autoIncrementRuleNumberStringList.get(indexInteger));
											});
											ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(importPojoRuleBatchPlanRowPojoList);
										}
										// The cell limit is checked after the rows are appended.
										// If it throws, the cached plan is not updated.
										RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
										ruleBatchPlanPojo.setSelectAllBoolean(false);
										CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
										CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
										commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
										this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "RuleBatchPlugin_39", "epm-eb-formplugin", new Object[0]));
										RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
									} catch (KDBizException kdBizException) {
										// Business errors are rethrown to the outer handler. Any
										// other error is logged and shown as a generic file error.
										throw kdBizException;
									} catch (Throwable throwable) {
										log.error("导入文件有误", throwable);
										this.getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看错误日志。", "ImportPlugin_4", "epm-eb-formplugin", new Object[0]));
									}
								});
								break;
							}
							case "download_template" : {
								LambdaUtils.run(() -> {

									RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
									// false gives the template sheet, while the toolbar export
									// passes TRUE.
									XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, false));
									WriteExcelUtil.downFile(this.getView(), xssfWorkbook, ResManager.loadResFormat("批量规则模板_%1.xlsx", "RuleBatchPlugin_12", "epm-eb-formplugin", new Object[] {StrUtils.getDataString()}));
								});
								break;
							}
							default : {
								break;
							}
						}
					});
					break;
				}
				case "re_edit_rule_template" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						switch (returnDataToParentPojo.getTypeString()) {
							// Only "btnok" re-opens the template. Any other answer leaves
							// everything as is.
							case "btnok" : {
								LambdaUtils.run(() -> {

									RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
									// Deletes the plan's rule relation records through
									// DbUtils.txHandle before the plan is reset.
									DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
									// The template sent by the formula control was cached under
									// "customEventArgs" by customEvent "re_edit_rule_template".
									ModelPojo modelPojo = JsonUtils.readValue((String) this.getPageCache().get("customEventArgs"), ModelPojo.class);
									RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
									// Makes the template editable again.
									ruleManageRowPojo.setReadOnlyBoolean(false);
									RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
									CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
									commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
									// Resetting the created flag, template, rows and selection
									// returns the plan to its pre-build state. The table area
									// becomes an empty div.
									ruleBatchPlanPojo.setCreatedBoolean(false);
									ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
									ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
									ruleBatchPlanPojo.setSelectRowIdStringList(null);
									CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
									this.clearDimmembentity();
									RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
								});
								break;
							}
							default : {
								break;
							}
						}
					});
					break;
				}
				case "build_table_confirm" : {
					LambdaUtils.run(() -> {

						String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
						if (StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						// Anything other than "btnok" cancels the rebuild.
						if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString()) || !"btnok".equals(returnDataToParentPojo.getTypeString())) {
							return;
						}
						RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
						// Uses the template cached by customEvent "build_table".
						this.buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
					});
					break;
				}
				default : {
					break;
				}
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleBatchPlugin#closedCallBack", ex);
		}
	}

    /**
     * Takes the edited function from the function dialog, sent as a Base64-serialized
     * IRuleFunction, and updates the year-value and relation range caches. The converted
     * FormulaPojo is stored as a single item under "formulaPojoJsonString" for the
     * functionChangeUpdate round trip. A null result means the dialog was cancelled.
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "functionChangeUpdate");
        }
    }

    /**
     * Same conversion as dealFunctionEditBack for a newly created function, but the pojo is
     * wrapped in a list under "formulaPojoListJsonString". It is then inserted through the same
     * frontCallEndUpdateFormulaOrFunction path as tool-tree insertions.
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * A cancelled F7 returns null and changes nothing. Clearing a member instead goes through
     * dealSelectMemberReturnData(null) directly.
     */
    public void selectMember(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }

    /**
     * Builds a FormulaMembPojo for the entry row's dimension from the first selected row, or an
     * empty one when clearing. It updates the grid row and hands the pojo to the formula control
     * through the page cache. The ModelPojo and dimension number must have been cached by the
     * "dimmember" or "dealRangeDimMembClean" event first.
     */
    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        ListSelectedRow listSelectedRow = (returnData != null && returnData.size() >= 1 ? returnData.get(0) : null);
        ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = getPageCache().get("dimensionNumberString");
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        // Clearing the row of the rule's own dimension is ignored. Clearing any other dimension
        // goes ahead and sends an empty member.
        if (listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        }

        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());

        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }
            if (dimension == null) {
                // 取不到维度时不设置维度名称
                return;
            }

            formulaMembPojo.setDimensionNameString(dimension.getName());
        });


        if (listSelectedRow != null) {

            Map<String, Object> dataMap = listSelectedRow.getDataMap();

            // The view id is added only when it is non-empty, and the view's number and name only
            // when the dimension has that view.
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
            // The selected row's primary key becomes the member id string.
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());

            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            formulaMembPojo.setShowNumberString(Convert.toStr(dataMap.get("shownumber")));

            String name = listSelectedRow.getName();

            formulaMembPojo.setNameString(name);
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));

            setDimMember(name, numberString, viewName, viewNumber, viewIdStr);
        } else {
            // Clearing blanks the member, member number and view columns of the current row.
            setDimMember(null, null, null, null, null);
        }


        // Read by the entryEntityRowChangeUpdate handler, which the formula control triggers after
        // saving its model.
        getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
    }

    /**
     * Writes the member and view captions into the current row of the member grid. dimmembernum is
     * set only when the formatted caption is non-null, so a cleared member also clears its number.
     */
    public void setDimMember(String name, String number, String viewName, String viewNumber, String viewIdStr) {
        String nameNum = RuleUtils.formatNameAndNum(name, number);
        String viewNameNum = RuleUtils.formatNameAndNum(viewName, viewNumber);
        int rowIndex = getModel().getEntryCurrentRowIndex("dimmembentity");
        getModel().setValue("dimmember", nameNum, rowIndex);
        getModel().setValue("dimview", viewNameNum, rowIndex);
        getModel().setValue("dimviewid", viewIdStr, rowIndex);

        if (nameNum == null) {
            getModel().setValue("dimmembernum", null, rowIndex);
        } else {
            getModel().setValue("dimmembernum", number, rowIndex);
        }
        //视图
        getModel().setValue("dimview", viewNameNum, rowIndex);
        getModel().setValue("dimviewid", viewIdStr, rowIndex);
    }

    @Override
    public void search(SearchEnterEvent event) {
        try {
            // The search text is trimmed and lower-cased before matching against the cached member
            // tree.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#search", e);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {

        try {
            RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
            // Stores the chosen tab key in the context.
            ruleBatchPageContextPojo.setTabKeyString(event.getTabKey());

            CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#tabSelected", e);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            String callBackIdString = event.getCallBackId();
            switch (callBackIdString) {
                case "barexit":
                    LambdaUtils.run(() -> {
                        // Any answer other than Yes keeps the page open.
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            return;
                        }
                        getView().close();
                    });
                    break;
                case "belongdimension":
                    LambdaUtils.run(() -> {
                        RuleBatchPageContextPojo ruleBatchPageContextPojo =
                                CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        // Declining restores the previous belonging dimension in both the field
                        // and the context.
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            // 回滚数据
                            rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        /**
                         * 此处需要判断新的 主维 是否存在于数据集中。
                         * 如果不存在，回滚数据，并提示用户数据集不包含此主维，无需变动任何
                         */
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        // The new dimension must appear in at least one qualifying dataset.
                        // Otherwise the change is rolled back and the dimension name is shown in
                        // the error.
                        List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());

                        if (CollectionUtils.isEmpty(ebDatasetList)) {
                            // 主维度不存在数据集，回退数据，弹窗提示，提示后无需动作。
                            String dimensionNumberString = ruleBatchPageContextPojo.getDimensionNumberString();
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            getView().showErrorNotification(ResManager.loadResFormat("%1维度不存在于任何一个数据集，请检查。", "RuleBatchPlugin_51", "epm-eb-formplugin", dimension.getName()));
                            return;
                        }
                        /**
                         * 此处执行数据重置操作
                         * 1. 去除下方表格中，除和主维相关的维度数据以外的所有数据。
                         * 2. 清空pageCache中， 规则批量主计划的数据和selectRowIdStringList。
                         * 3. 清空 模板规则数据 将其替换成之前的空数据
                         * 4. 重新加载维度成员树的数据
                         * 5. 还原不一致数据
                         */
                        ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
                        // The empty row reuses the focused row's id, so the formula control
                        // replaces the same row.
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());

                        // 3.
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));

                        // 2.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);

                        // 还原不一致数据
                        LambdaUtils.run(() -> {
                            // A dataset not valid for the new dimension is cleared, so
                            // initBaseInfoByBelongDimension falls back to the first qualifying
                            // dataset.
                            if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                                return;
                            }
                            EbDataset ebDataset = LambdaUtils.getTarget(ebDatasetList, (item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong())));
                            if (ebDataset != null) {
                                return;
                            }
                            // 数据集为空，清除选项。
                            ruleBatchPlanPojo.setDatasetIdLong(null);

                        });

                        // 1.
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
                        // Old member grid rows belong to the old dimension and are removed.
                        getModel().deleteEntryData("dimmembentity");

                        /**
                         * 4.
                         * 首先 维度的树节点一定会改变，重置树节点内容，之后根据重置后的树节点状态进行展开与选中。
                         * 执行内容和 还原成员树 一致 开始
                         */
                        initDimMemberTree(ruleBatchPlanPojo, emptyRuleManageRowPojo, getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());

                        // 执行内容和 还原成员树 一致 结束

                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());

                        // 5.
                        initBaseInfoByBelongDimension(getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

                        // Both objects were changed here and are re-cached before the front end is
                        // updated.
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                        // The formula control gets the empty template, and the table control gets
                        // an empty div.
                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);

                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                    });
                    break;
                case "leftdataset":

                    LambdaUtils.run(() -> {
                        // 业务模型数据集
                        RuleBatchPageContextPojo ruleBatchPageContextPojo =
                                CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        // 取消更改
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            // 回滚页面
                            rollbackDeftDataset(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            // Declining restores the previous dataset number in the field and the
                            // context.
                            return;
                        }
                        // 执行更改
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        // 模板规则行
                        String customEventArgsString = getPageCache().get("customEventArgs");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgsString, ModelPojo.class);
                        // The template is the focused row of the model cached by customEvent
                        // "leftdataset".
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

                        String leftdatasetNumberString = ruleBatchPageContextPojo.getLeftdatasetNumberString();
                        // The combo holds dataset numbers, so the dataset is found by model and
                        // number, and its business model by id.
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class)
                                .field("fid", "fbizmodelid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fnumber", leftdatasetNumberString)
                                .getTarget();
                        EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class)
                                .field("fid", "fname")
                                .whereEqual("fid", ebDataset.getBizmodelidLong())
                                .getTarget();
                        getModel().setValue("bizmodel", ebBusinessmodel.getNameString());

                        // The template row carries the new business model's id and name.
                        templateRuleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBusinessmodel.getIdLong()));
                        templateRuleManageRowPojo.setBusinessModelNameString(ebBusinessmodel.getNameString());

                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        // The plan's dataset and business model are switched before the tree is
                        // rebuilt, because buildAccountTree reads the plan's business model.
                        ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
                        ruleBatchPlanPojo.setBusinessModelIdLong(ebBusinessmodel.getIdLong());

                        /**
                         * 此处执行数据重置操作
                         * 1. 去除下方表格中，除和主维相关的维度数据以外的所有数据。
                         * 2. 清空pageCache中， 规则批量主计划的数据和selectRowIdStringList。
                         * 3. 清空 模板规则数据 将其替换成之前的空数据
                         * 4. 重新加载维度成员树的数据
                         * 5. 按业务模型重置主维度视图
                         */
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());

                        // 3.
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));

                        // 2.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);

                        // 1.
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));


                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        /**
                         * 5. 主维，并且还原 主维的结果
                         */
                        Long bizModelId = ruleBatchPlanPojo.getBusinessModelIdLong();
                        // The new business model's default view for the main dimension replaces
                        // the current view. If the map has none, the view field keeps its value.
                        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(bizModelId);
                        String mainDimNumber = getMainDimNumber();
                        Long viewId = viewsByBusModel.get(mainDimNumber);
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            getModel().setValue("maindimview", viewId);
                            String mainDimViewIdStr = IDUtils.toString(viewId);


                            // The empty row sent to the front end and the template used for the
                            // tree both get the same view id and number.
                            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                            ruleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, viewId);
                            ruleManageRowPojo.setMainDimViewNumberString(viewNumber);

                            templateRuleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                            templateRuleManageRowPojo.setMainDimViewNumberString(viewNumber);
                        }

                        /**
                         * 4.
                         * 首先 维度的树节点一定会改变，重置树节点内容，之后根据重置后的树节点状态进行展开与选中。
                         * 执行内容和 还原成员树 一致 开始
                         */
                        getModel().deleteEntryData("dimmembentity");

                        // The tree is rebuilt for the new business model's datasets and view.
                        initDimMemberTree(ruleBatchPlanPojo, templateRuleManageRowPojo, getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        // 执行内容和 还原成员树 一致 结束

                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());


                        // Reselects the dataset and refills the business model name and the
                        // execute range, now reset to LEAF.
                        initBaseInfoByBelongDimension(getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);

                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;

                case "changeMainDimensionView":
                    // The main-view answer is handled separately.
                    handleMainDimChangeConfirm(event);
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#confirmCallBack", ex);
        }
    }

    /**
     * Applies a confirmed main dimension view change. The formula, rows and relation records are
     * cleared, and the member tree is rebuilt as a single subtree under the new view's root
     * member. The formula control gets the cleared row, and the table control gets an empty div.
     */
    private void handleMainDimChangeConfirm(MessageBoxClosedEvent event) {
        LambdaUtils.run(() -> {
            RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
            // Any answer other than Yes restores the cached old main dimension view and returns
            // before the plan or the tree is touched.
            if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                rollbackMainView(getPageCache(), getModel(), ruleBatchPageContextPojo);
                return;
            }
            RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
            ruleBatchPlanPojo.setCreatedBoolean(false);
            RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
            // Clears the formula and unlocks the row so the template can be written again for the
            // new view.
            focusRuleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
            focusRuleManageRowPojo.setReadOnlyBoolean(false);
            focusRuleManageRowPojo.setEnableBoolean(false);
            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
            ruleBatchPlanPojo.setSelectRowIdStringList(null);
            // Deletes the plan's relation records through DbUtils.txHandle, since the old rows no
            // longer apply.
            DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
            TreeNode rootNode = new TreeNode(null, "", "root");
            // The field already holds the new view. Without one, view id 0 is used.
            DynamicObject viewDyn = (DynamicObject) getView().getModel().getValue("maindimview");
            String dimensionNumber = getMainDimNumber();
            Long viewId = 0L;
            if (viewDyn != null) {
                viewId = viewDyn.getLong("id");
                String mainDimViewIdStr = IDUtils.toString(viewId);
                focusRuleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                focusRuleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimensionNumber, viewId));
            }
            // Unlike initDimMemberTree, this always builds a single subtree, with no per-dataset
            // Account grouping and no AuditTrail filter.
            Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
            rootNode.setIsOpened(true);
            IFormView iFormView = this.getView();
            TreeView accountTree = (TreeView) iFormView.getControl("accounttree");
            accountTree.deleteAllNodes();
            accountTree.addNode(rootNode);
            List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
            if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
                for (TreeNode treeNode : childrenTreeNodeList) {
                    treeNode.setIsOpened(true);
                }
            }
            // Resets the search position and caches the new tree for search navigation.
            TreeSearchUtil.clearSearchPageCache(iFormView.getPageCache(), new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
            getOrCacheTreeNode(iFormView.getPageCache(), "accounttree", rootNode);
            CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
            CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
            RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        });
    }

    /**
     * 主维度 回滚
     */
    public static void rollbackMainView(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The flag must be set before setValue, so that the propertyChanged raised by the restore
        // consumes it and does nothing.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("maindimview", ruleBatchPageContextPojo.getOldMainViewId());
        // Making current equal old means a later change records the right previous value.
        ruleBatchPageContextPojo.setMainViewId(ruleBatchPageContextPojo.getOldMainViewId());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 涉及维度 回滚
     */
    public static void rollbackBelongDimension(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The flag is set before the restore, so its change event is swallowed once.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("belongdimension", ruleBatchPageContextPojo.getOldDimensionNumberString());
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPageContextPojo.getOldDimensionNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 默认取数表 回滚
     */
    public static void rollbackDeftDataset(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The flag is set before the restore, so its change event is swallowed once.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("leftdataset", ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        ruleBatchPageContextPojo.setLeftdatasetNumberString(ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 执行范围 回滚
     */
    public static void rollbackExecuterange(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The flag is set before the restore, so its change event is swallowed once.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("executerange", ruleBatchPageContextPojo.getOldExecuterangeString());
        ruleBatchPageContextPojo.setExecuterangeString(ruleBatchPageContextPojo.getOldExecuterangeString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        try {
            String key = event.getProperty().getName();
            switch (key) {
                case "maindimview": {
                    BasedataEdit control = (BasedataEdit) this.getControl("maindimview");
                    // Limits the view F7 to the page's model, business model and current main
                    // dimension. getBizModelId returns 0 if the plan is not cached.
                    RuleUtils.setMainDimViewF7Filter(event, control, this.getModelId(), this.getBizModelId(), this.getMainDimNumber());
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#beforeF7Select", e);
        }
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        try {
            // The base class sees every custom event first.
            super.customEvent(customEventArgs);

            // 事件名称
            String eventNameString = customEventArgs.getEventName();
            // Events without a name are ignored.
            if (StringUtils.isBlank(eventNameString)) {
                return;
            }

            // 事件派发
            switch (eventNameString) {

                // Range and text actions are handled by helper objects, each created fresh around
                // this plugin and the current event.
                case "showDimForRuleRow":
                    new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow();
                    break;
                case "deleteRuleRangMember":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                    break;
                case "deleteRuleRangPojo":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                    break;
                case "deleteRemoveRuleRangMember":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMember();
                    break;
                case "deleteRemoveRuleRangMemberPojoList":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMemberPojoList();
                    break;
                case "showRangeDimMembForm":
                    new RuleBatchRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                    break;
                case "showMembRange":
                    new RuleBatchTextJsAction(this, customEventArgs).showMembRange();
                    break;
                case "clearMemberRange":
                    new RuleBatchTextJsAction(this, customEventArgs).clearMemberRange();
                    break;
                case "frontCallEndDealDimMemberClick":
                    new RuleBatchTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                    break;
                case "frontCallEndUpdateFormulaOrFunction":
                    new RuleBatchTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                    break;
                case "entryEntityRowChangeUpdate":
                    new RuleBatchTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                    break;
                case "showFunctionNewPage":
                    new RuleBatchTextJsAction(this, customEventArgs).showFunctionNewPage();
                    break;
                case "showFunctionEditPage":
                    new RuleBatchTextJsAction(this, customEventArgs).showFunctionEditPage();
                    break;
                case "functionChangeUpdate":
                    // The function editor needs the left dataset id. The field holds the dataset
                    // number, so the id is looked up by model and number and cached as
                    // "batchLeftDataset".
                    Object leftDataset = getModel().getValue("leftdataset");
                    if (leftDataset != null) {
                        IPageCache pageCache = getPageCache();
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field(new String[]{"fid"}).whereEqual("fmodel", this.getModelId()).whereEqual("fnumber", leftDataset.toString()).getTarget();
                        pageCache.put("batchLeftDataset", IDUtils.toString(ebDataset.getIdLong()));
                    }
                    new RuleBatchTextJsAction(this, customEventArgs).functionChangeUpdate();
                    break;
                // The formula control's current model is cached for
                // "ruleBatchCustomControlSaveModelPojo". The table control then runs
                // "save_rule_batch_model_pojo" and answers under that name.
                case "saveModelPojo":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        CacheUtils.put(this.getPageCache(), modelPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        EventPojo eventPojo = new EventPojo();
                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("save_rule_batch_model_pojo");
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));
                        commonComponentModelPojo.setEventPojo(eventPojo);
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo, "ruleBatchCustomControlSaveModelPojo");
                    });
                    break;
                case "showtypeFunction":
                    this.showtypeFunction(customEventArgs);
                    break;
                case "fuzzyMatching":
                    RuleUtils.fuzzyMatching(this.getCustomControl(), customEventArgs);
                    break;
                case "selectFuzzyMatchingMember":
                    RuleUtils.selectFuzzyMatchingMember(this.getCustomControl(), customEventArgs);
                    break;
                case "clickRuleRangMemberPojo":
                    RuleUtils.openPropDynamicEntryEntity(this.getView(), customEventArgs);
                    break;
                // Opens a single-member F7 for the dimension cached by the "dimmember" event. The
                // F7 is scoped to the rule's model and business model, and permission checks are
                // off.
                case "selectMember":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        String dimensionNumberString = pageCache.get("dimensionNumberString");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                        f7Param.setVerifyPermission(false);
                        f7Param.setBusModelId(businessModelIdLong);
                        // The member and view cached by getEntryEntityCurrentDimensionNumber
                        // preselect the current member. A non-empty cached view also fixes the
                        // view.
                        String memberNumber = pageCache.get("cache_member_number");
                        String viewIdStr = pageCache.get("cache_view_id");
                        Long viewIdLong = 0L;
                        Long cacheViewId = IDUtils.toLong(viewIdStr);
                        if (IDUtils.isNotEmptyLong(cacheViewId)) {
                            viewIdLong = cacheViewId;
                        }
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            LambdaUtils.run(() -> {
                                // Once rules are released or the table is built, Account members
                                // are limited to the plan's dataset.
                                if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()) //有启用规则
                                        || Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) { //规则方案根据模板创建的
                                    f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                                } else {
                                    List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelIdLong);
                                    // Before that, they are limited to the business model's
                                    // datasets. When the rule's own dimension is not Account, only
                                    // datasets linked to that dimension are kept. For example,
                                    // business model {1,2,3} and dimension {2,3,4} give {2,3}.
                                    if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                                        //非科目维度取与目标维度关联的数据集
                                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                                        Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                                        f7Param.setDatasetIds(new ArrayList<>(CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                                    } else {
                                        f7Param.setDatasetIds(dataSetIdLongList);
                                    }
                                }
                            });

                        } else {
                            // BudgetPeriod also lists variables, of variable type 1.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                f7Param.setShowVariable(true);
                                f7Param.setVariableType(1);
                            }
                            //查视图
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                            // Without a cached view, the business model's default view for the
                            // dimension is used.
                            if (IDUtils.isEmptyLong(viewIdLong)) {
                                viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                            }
                            f7Param.setViewId(viewIdLong);
                            f7Param.setEnableView(true);
                        }
                        // The member is looked up by number under the chosen view. It is
                        // preselected only if found.
                        Member selMember = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumber);
                        if (selMember != null) {
                            f7Param.setSelectIds(Collections.singleton(selMember.getId()));
                        }
                        // The result returns through closedCallBack "selectMember".
                        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "selectMember"));
                    });
                    break;
                case "dimmember":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = this.getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }

                        // The model and the row's dimension are cached for the F7 result handler,
                        // then the round trip continues to "selectMember".
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        IPageCache pageCache = this.getPageCache();
                        pageCache.put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        pageCache.put("dimensionNumberString", dimensionNumberString);

                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "selectMember");
                    });
                    break;
                case "dealRangeDimMembClean":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = this.getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        IPageCache pageCache = this.getPageCache();
                        pageCache.put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        pageCache.put("dimensionNumberString", dimensionNumberString);
                        // Clearing skips the F7 and goes straight to the result handler with no
                        // selection.
                        this.dealSelectMemberReturnData(null); //调用清空成员
                    });
                    break;
                case "add_individual_dimension":
                    LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow());
                    break;
                case "deleteIndividualRuleRangePojo":
                    LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo());
                    break;
                case "belongdimension":
                    LambdaUtils.run(() -> {
                        // The confirm answer is handled in confirmCallBack, which reads this
                        // cached model.
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？"
                                , "RuleManagePlugin2_89", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("belongdimension", this));
                    });
                    break;
                case "checkboxfield":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
                        // The current grid row gives the dimension and the individual flag. The
                        // flag's new value is already in the row.
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
                        String dimensionNumberString = dynamicObject.getString("dimensionnum");
                        boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        String currentFormulaPojoUuidString = CacheUtils.get(pageCache, "currentFormulaPojo");
                        // The formula being edited is found by the uuid cached under
                        // "currentFormulaPojo".
                        FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> currentFormulaPojoUuidString.equals(item.getUuidString()));
                        List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                        if (individualDimensionNumberStringList == null) {
                            individualDimensionNumberStringList = new ArrayList<>(1);
                        }
                        boolean continueBoolean = LambdaUtils.get(() -> {
                            if (!individualDimensionBoolean) {
                                return true;
                            }
                            // A dimension that already has a fixed member in this formula cannot
                            // also be individual. The box is reset with the flag set, so its
                            // change event is skipped, and a tip is shown.
                            FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), item -> dimensionNumberString.equals(item.getDimNumber()));
                            if (formulaMembPojo == null) {
                                // For Account with no fixed member, a tip about the same-dataset
                                // rule is shown, but the change goes ahead.
                                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("科目为个性维度时，仅允许选择与左等式成员为同一数据集的科目。", "RuleBatchPlugin_62", "epm-eb-formplugin"));
                                }
                                return true;
                            }
                            CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
                            this.getModel().setValue("checkboxfield", null, currentDimRowInt);
                            this.getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅允许二选一。", "RuleBatchPlugin_15", "epm-eb-formplugin"));
                            return false;
                        });
                        if (!continueBoolean) {
                            return;
                        }
                        // Checking adds the dimension once, and unchecking removes it.
                        if (individualDimensionBoolean && !individualDimensionNumberStringList.contains(dimensionNumberString)) {
                            individualDimensionNumberStringList.add(dimensionNumberString);
                        } else {
                            individualDimensionNumberStringList.remove(dimensionNumberString);
                        }
                        formulaPojo.setIndividualDimensionNumberStringList(individualDimensionNumberStringList);

                        //若范围中没有该维度，则新增
                        LambdaUtils.run(() -> {
                            // When checked, the dimension is also added to the common range,
                            // unless it is the rule's own dimension or already in the common or
                            // individual range.
                            if (!individualDimensionBoolean) {
                                return;
                            }
                            if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                                return;
                            }
                            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item -> dimensionNumberString.equals(item.getNumberString()));
                            if (ruleRangePojo != null) {
                                return;
                            }
                            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getIndividualRuleRangePojoList(), item -> dimensionNumberString.equals(item.getNumberString()));
                            if (individualRuleRangePojo != null) {
                                return;
                            }
                            if (ruleRangePojoList == null) {
                                ruleRangePojoList = new ArrayList<>(16);
                                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                            }

                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
                            // Only dimensions usable with the plan's dataset are added to the
                            // range. An empty usable set adds nothing.
                            Set<String> canUsedDimensionNumberStringSet = RuleBatchUtils.getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
                            if (!CollectionUtils.isNotEmpty(canUsedDimensionNumberStringSet)) {
                                return;
                            }
                            if (!canUsedDimensionNumberStringSet.contains(dimensionNumberString)) {
                                return;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
                            // The new range entry takes the dimension's id, number and name.
                            ruleRangePojoList.add(newRuleRangePojo);
                            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                            newRuleRangePojo.setNumberString(dimension.getNumber());
                            newRuleRangePojo.setNameString(dimension.getName());
                        });
                        // The updated model is sent back so the front end shows the changed
                        // formula and range.
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
                    });
                    break;
                case "build_table":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(ruleManageRowPojo);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        // The template takes the execute range held in the context before it is
                        // checked.
                        ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        // checkeTmplateRuleManageRowPojo validates the template. If it throws,
                        // nothing below runs and the cached plan is unchanged.
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

                        // An existing table means personal settings would be lost, so a
                        // confirmation dialog opens. Its "btnok" result builds the table in
                        // closedCallBack "build_table_confirm".
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                            dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
                            dynamicAlertPojo.setTitleString(ResManager.loadKDString("是否重新构建表单？", "RuleBatchListPlugin_8", "epm-eb-formplugin"));
                            dynamicAlertPojo.setMessageString(ResManager.loadKDString("已构建表单，再次构建，所有已设置的个性设置内容将会被清空，是否要继续操作？", "RuleBatchListPlugin_11", "epm-eb-formplugin"));
                            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo, new CloseCallBack(this, "build_table_confirm"));
                            return;
                        }
                        this.buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                    });
                    break;
                // Appends one empty rule row and redraws the table. The selection is taken from
                // the event and select-all is cleared.
                case "btn_rule_batch_add_rule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        ruleBatchPlanPojo.setSelectAllBoolean(false);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                        if (ruleBatchPlanRowPojoList == null) {
                            ruleBatchPlanRowPojoList = new ArrayList<>(1);
                            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
                        }
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
                        // The row id and the rule id are two separate new ids.
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, ruleBatchPlanRowPojo);
                        ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
                        // The cell limit is checked before the plan is re-cached. If it throws,
                        // the cached plan keeps its old rows.
                        RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                case "btn_rule_batch_copy_rule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        // Copying needs at least one selected row.
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        // The cell limit is checked on the plan before the copies are added.
                        RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        ruleBatchPlanPojo.setSelectAllBoolean(false);
                        List<RuleBatchPlanRowPojo> deepCloneRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                                .stream()
                                .filter(item -> idStringList.contains(item.getIdString()))
                                .map(item -> {
                                    // Each selected row is deep-copied. The copy gets a new rule
                                    // id, used as its row id too, a new number, and disabled
                                    // state.
                                    RuleBatchPlanRowPojo deepCloneRuleBatchPlanRowPojo = JsonUtils.deepClone(item);
                                    deepCloneRuleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                                    deepCloneRuleBatchPlanRowPojo.setIdString(ObjUtils.getString(deepCloneRuleBatchPlanRowPojo.getRuleIdLong()));
                                    deepCloneRuleBatchPlanRowPojo.setEnableBoolean(false);
                                    RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, deepCloneRuleBatchPlanRowPojo);
                                    return deepCloneRuleBatchPlanRowPojo;
                                }).collect(Collectors.toList());
                        // The copies are appended after all existing rows. The selection still
                        // points at the originals.
                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(deepCloneRuleBatchPlanRowPojoList);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                case "btn_rule_batch_deleterule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        // Splits the rows into selected (left) and kept (right).
                        Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> matchedAndNotMatchedListPair
                                = LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> idStringList.contains(item.getIdString()));
                        // Selected rows whose rules are enabled block the delete. Their rule
                        // numbers are listed in the error.
                        Set<Long> ruleIdLongSet = matchedAndNotMatchedListPair.getLeft().stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                        //检查是否已发布
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field("fid", "fnumber")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereIn("fid", ruleIdLongSet)
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .toRowList();
                        if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                            String messageString = ebBizrulesetList.stream()
                                    .map(item -> item.getNumberString())
                                    .collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”已发布，不允许删除，请取消发布。", "RuleBatchPlugin_36", "epm-eb-formplugin", messageString));
                        }
                        // Relation records are deleted by row id (the row's idString as a long),
                        // through DbUtils.txHandle.
                        List<Long> ruleBatchRelationIdList = matchedAndNotMatchedListPair.getLeft().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(), ruleBatchRelationIdList));
                        // Only the unselected rows remain.
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(matchedAndNotMatchedListPair.getRight());
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                    });
                    break;
                case "delete_rule_batch_cell_content":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        // The clicked cell is looked up by its id in the cell map cached under
                        // "RULE_BATCH_CELL_POJO_MAP".
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        // Only scope cells can be emptied. Other cell types are ignored.
                        switch (ruleBatchCellPojo.getTypeString()) {
                            case "rule_batch_rule_left_scope":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                            ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    // The whole left-scope entry for the cell's dimension is
                                    // removed.
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList =
                                            ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList()
                                                    .stream()
                                                    .filter(item -> !ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString()))
                                                    .collect(Collectors.toList());
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });
                                break;
                            case "rule_batch_rule_right_scope":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                            item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                                    // The right formula is matched by the cell's formula uuid, and
                                    // its entry for the cell's dimension is removed.
                                    RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList,
                                            item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                                    ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
                                            .filter(item -> !ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString()))
                                            .collect(Collectors.toList());
                                    ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });

                                break;
                            default:
                                break;
                        }
                    });
                    break;
                case "edit_rule_batch_cell":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(pageCache, "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                        // The select-all cell flips select-all. Turning it on selects every row
                        // id, and turning it off clears the selection.
                        if ("select_all".equals(ruleBatchCellPojo.getTypeString())) {
                            ruleBatchPlanPojo.setSelectAllBoolean(!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean()));
                            LambdaUtils.run(() -> {
                                if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                    return;
                                }
                                List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                                if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                                    return;
                                }
                                List<String> rowIdStringList = ruleBatchPlanRowPojoList.stream().map(item -> item.getIdString()).collect(Collectors.toList());
                                ruleBatchPlanPojo.setSelectRowIdStringList(rowIdStringList);
                            });

                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                    JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            return;
                        }
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                        if ("rule_batch_rule_info_number".equals(ruleBatchCellPojo.getTypeString())) {
                            // The row is cached for "preview_or_open_batch_rule", which receives
                            // the current template from the formula control.
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanRowPojo);
                            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "preview_or_open_batch_rule");
                            return;
                        }
                        if ("rule_batch_rule_info_name".equals(ruleBatchCellPojo.getTypeString())) {
                            DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                            dynamicEditPojo.setParamString(ruleBatchCellPojo.getTypeString());
                            dynamicEditPojo.setTitleString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
                            if (ruleBatchPlanRowPojo != null) {
                                dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNameString());
                            }
                            // Names are limited to 50 characters and notes to 300. The editor
                            // returns through closedCallBack "edit_rule_batch_cell".
                            dynamicEditPojo.setMaxLenthInteger(50);
                            DynamicEditUtils.open(this.getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        if ("rule_batch_rule_info_note".equals(ruleBatchCellPojo.getTypeString())) {
                            DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                            dynamicEditPojo.setParamString(ruleBatchCellPojo.getTypeString());
                            dynamicEditPojo.setTitleString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
                            if (ruleBatchPlanRowPojo != null) {
                                dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNoteString());
                            }
                            dynamicEditPojo.setMaxLenthInteger(300);
                            DynamicEditUtils.open(this.getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            // Right-scope cells open a single-member F7 for the cell's dimension,
                            // scoped to the template's model and business model.
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

                            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                            MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                            memberF7Parameter.setBusModelId(businessModelIdLong);
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                            // The business model's default view is used unless the cell already
                            // has a member. In that case, that member's view is used and the
                            // member is preselected.
                            Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);

                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
                                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList,
                                        item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
                                if (ruleBatchPlanFormulaPojo != null) {
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList,
                                            item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                                    if (ruleBatchPlanScopePojo != null) {
                                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                        if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                            MemberPojo memberPojo = memberPojoList.get(0);
                                            viewIdLong = IDUtils.toLong(memberPojo.getViewIdString());
                                            Member member = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberPojo.getMemberNumberString());
                                            if (member != null) {
                                                memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                                            }
                                        }
                                    }
                                }
                            }
                            // Account is limited to the plan's dataset. Other dimensions get the
                            // chosen view, and BudgetPeriod also lists variables.
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                memberF7Parameter.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                            } else {
                                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                    memberF7Parameter.setShowVariable(true);
                                    memberF7Parameter.setVariableType(1);
                                }
                                memberF7Parameter.setViewId(viewIdLong);
                            }
                            memberF7Parameter.setVerifyPermission(false);
                            memberF7Parameter.setEnableView(true);
                            NewF7Utils.openF7(this.getView(), memberF7Parameter, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        //1.度量
                        String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                        Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
                        // Metric cells allow only leaf members. The member already in the left
                        // scope is preselected under the business model's Metric view.
                        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                            MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
                                    NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
                            memberF7Parameter.setBusModelId(businessModelIdLong);
                            memberF7Parameter.setOnlySelLeaf(true);
                            memberF7Parameter.setVerifyPermission(false);
                            LambdaUtils.run(() -> {
                                if(ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()==null) {
                                    return;
                                }
                                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(), 
                                    item -> item.getDimensionNumberString().equals(dimensionNumberString));
                                if(ruleBatchPlanScopePojo==null) {
                                    return;
                                }
                                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                if(CollectionUtils.isEmpty(memberPojoList)) {
                                    return;
                                }
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), memberPojoList.get(0).getMemberNumberString());
                                if(member!=null) {
                                    memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                                }
                            });
                            NewF7Utils.openF7(this.getView(), memberF7Parameter, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        //2.其它
                        Long viewIdLong = RuleJsUtils.getViewId(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimensionNumberString);
                        RangeF7Param rangeF7Param = new RangeF7Param();
                        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                        rangeF7Param.setBizModelId(businessModelIdLong);
                        rangeF7Param.setCloseCallBack(new CloseCallBack(this, "edit_rule_batch_cell"));
                        LambdaUtils.run(() -> {
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                // Account is limited to the plan's dataset. Other dimensions are
                                // limited to datasets that contain the dimension and belong to the
                                // business model. For example, {2,3,4} kept against {1,2,3} gives
                                // {2,3}.
                                rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "=", ruleBatchPlanPojo.getDatasetIdLong())));
                            } else {
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                                Set<Long> dataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                                List<Long> dataSetIdByBizModelIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                                dataSetIdLongSet.retainAll(dataSetIdByBizModelIdLongList);
                                rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "in", dataSetIdLongSet)));
                            }
                        });
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        // Custom properties can be picked only when the dimension has any.
                        rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            rangeF7Param.setIsNeedVar("isNeedVar");
                            rangeF7Param.setMultiVariable(true);
                        }
                        LambdaUtils.run(() -> {
                            // View selection is enabled except for dimensions in
                            // View.NoViewDimNums.
                            if (View.NoViewDimNums.contains(dimensionNumberString)) {
                                return;
                            }
                            rangeF7Param.setEnableView(true);
                        });
                        //返填左等式范围成员
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo != null) {
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                            if (ruleBatchPlanScopePojo != null) {
                                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                    List<MemberCondition> memberConditionList = new ArrayList<>(16);
                                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                    // Period variables of the model are indexed by
                                    // "dimensionId!number". Collectors.toMap throws
                                    // IllegalStateException if two variables share that key.
                                    Map<String, EbPeriodvariable> ebPeriodvariableMap = OrmBuilder.clazz(EbPeriodvariable.class)
                                            .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                                            .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                                            .toRowList()
                                            .stream()
                                            .collect(Collectors.toMap(item -> item.getDimensionidLong() + "!" + item.getNumberString(), item -> item));
                                    Set<Long> memberIdLongSet = new LinkedHashSet<>();
                                    for (MemberPojo memberPojo : memberPojoList) {
                                        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
                                        // Each condition carries the member's number, name and the
                                        // index of its range type.
                                        MemberCondition memberCondition = new MemberCondition(memberPojo.getMemberNumberString(), memberPojo.getMemberNameString(), "", ObjUtils.getString(rangeEnum.getIndex()));
                                        memberCondition.setProp(Boolean.TRUE.equals(memberPojo.getPropBoolean()));
                                        memberCondition.setVariable(Boolean.TRUE.equals(memberPojo.getVariableBoolean()));
                                        // A property member is resolved to its custom property
                                        // value. Its long number becomes
                                        // "propertyNumber!valueNumber" and its id the value's id.
                                        if (memberCondition.isProp()) {
                                            CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString,
                                                    RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, memberPojo.getLongMemberNumberString()));
                                            memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                                            memberCondition.setId(IDUtils.toString(customPropertyValue.getId()));
                                            if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                memberIdLongSet.add(customPropertyValue.getId());
                                            }
                                        } else if (memberCondition.isVariable()) {
                                            EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(dimension.getId() + "!" + memberCondition.getNumber());
                                            if (ebPeriodvariable != null) {
                                                memberCondition.setId(IDUtils.toString(ebPeriodvariable.getIdLong()));
                                                if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                    memberIdLongSet.add(ebPeriodvariable.getIdLong());
                                                }
                                            }
                                        } else {
                                            // A plain member is resolved by number under its own
                                            // view.
                                            Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
                                            if (member != null) {
                                                memberCondition.setId(IDUtils.toString(member.getId()));
                                                if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                    memberIdLongSet.add(member.getId());
                                                }
                                            }
                                        }
                                        memberConditionList.add(memberCondition);
                                    }
                                    viewIdLong = IDUtils.toLong(memberPojoList.get(0).getViewIdString());
                                    rangeF7Param.setCon_list(memberConditionList);
                                    // Members marked as removed are passed as exclusions, whether
                                    // they are properties, variables or members.
                                    if (CollectionUtils.isNotEmpty(memberIdLongSet)) {
                                        rangeF7Param.setExcludeMemberIds(memberIdLongSet);
                                    }
                                }
                            }
                        }
                        // Lets the F7 show excluded members, and the result returns through
                        // closedCallBack "edit_rule_batch_cell".
                        rangeF7Param.setShowExclude(true);
                        CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString, viewIdLong, this.getView(), rangeF7Param);
                    });
                    break;
                case "ruleBatchCustomControlSaveModelPojo":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        // The ModelPojo was cached by the "saveModelPojo" event. Its first row
                        // becomes the plan's template.
                        ModelPojo modelPojo = CacheUtils.get(pageCache, ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        // The name is taken from the multi-language field, because the cached plan
                        // has none.
                        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                        ruleBatchPlanPojo.setNameString(name);
                        // Saves the plan through DbUtils.txHandle, then writes an operation log
                        // entry and shows success.
                        DbUtils.txHandle(() -> RuleBatchUtils.save(ruleBatchPlanPojo));
                        this.writeLog("save", new MultiLangEnumBridge("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"),
                                new MultiLangEnumBridge("保存成功", "RuleBatchPlugin_5", "epm-eb-formplugin"));
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleBatchPlugin_5", "epm-eb-formplugin"));
                    });
                    break;
                case "leftdataset":
                    LambdaUtils.run(() -> {
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        // The confirm answer is handled in confirmCallBack "leftdataset", which
                        // reads the cached model.
                        this.getView().showConfirm(ResManager.loadKDString("切换左等式所属数据集会清空当前的公式，是否继续？", "RuleBatchPlugin_29", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("leftdataset", this));
                    });
                    break;
                case "executerange":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        // The template takes the new range from the context before validation.
                        templateRuleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        // Any validation failure is caught. The field and context are rolled back,
                        // and the message is shown, without re-caching the changed plan.
                        Throwable throwable = null;
                        try {
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                            RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        } catch (Throwable e) {
                            throwable = e;
                        }
                        if (throwable != null) {
                            rollbackExecuterange(this.getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                            this.getView().showErrorNotification(throwable.getMessage());
                            return;
                        }
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
                    });
                    break;
                case "btn_rule_batch_release":
                    LambdaUtils.run(() -> {
                        // Release needs a selection. Each selected row's left scope is checked,
                        // and rules already released block the release.
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, idStringList);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        // The selection is kept in the context for the next step, which receives
                        // the current template from the formula control.
                        ruleBatchPageContextPojo.setSelectRowIdStringList(idStringList);
                        List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList().contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());
                        RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_rule_batch_release_rule_template");
                    });
                    break;
                case "btn_rule_batch_release_rule_template":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        // The template from the formula control is validated before any rule is
                        // written.
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        CacheUtils.put(pageCache, ruleBatchPlanPojo);
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(pageCache, RuleBatchPageContextPojo.class);
                        // Runs under LockUtils.lock keyed by RuleManagePlugin3's class name plus
                        // the model id. Cancel-release uses the same key.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                            List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList().contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());

                            // Maps each rule id to its 1-based row position. For example, rows
                            // with rules 7, 3, 9 give 3 → 2. Each generated rule gets its position
                            // as its order number.
                            Map<Long, Integer> ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                            int sizeInt = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().size();
                            for (int i = 0; i < sizeInt; i++) {
                                ruleBatchPlanRowPojoMap.put(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().get(i).getRuleIdLong(), i + 1);
                            }

                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils.getRuleManageRowPojoList(ruleBatchPlanPojo, ruleIdLongList);

                            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                ruleManageRowPojo.setReadOnlyBoolean(false);
                                // Every rule must have a name before it is saved.
                                if (StringUtils.isBlank(ruleManageRowPojo.getNameString())) {
                                    throw new KDBizException(ResManager.loadKDString("规则信息中的名称未设置。", "RuleBatchPlugin_6", "epm-eb-formplugin"));
                                }
                                ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                                ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                            }

                            // Old account and function records of these rules are deleted, then
                            // the rules are saved. dealCustomException yields a non-true result on
                            // failure, and the flow stops.
                            Boolean successBoolean = (Boolean) KdUtils.dealCustomException(this.getView(), () -> {
                                Set<Long> ruleIdLongSet = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
                                DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                RuleUtils.saveRuleManageRowPojoList(ruleManageRowPojoList);
                                return true;
                            });
                            if (!Boolean.TRUE.equals(successBoolean)) {
                                return;
                            }

                            // Checked again after saving, still under the lock.
                            RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                            ruleBatchPlanPojo.setSelectRowIdStringList(ruleBatchPageContextPojo.getSelectRowIdStringList());
                            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                            ruleBatchPlanPojo.setNameString(name);
                            DbUtils.txHandle(() -> RuleBatchUtils.save(ruleBatchPlanPojo));
                            this.writeLog("save", new MultiLangEnumBridge("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"),
                                    new MultiLangEnumBridge("保存成功", "BizRuleGroupList_2", "epm-eb-formplugin"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("批量规则方案保存成功。", "RuleBatchPlugin_50", "epm-eb-formplugin"));

                            // The released ids are kept in the context for the release form's
                            // close callback.
                            ruleBatchPageContextPojo.setReleaseRuleIdLongList(ruleIdLongList);
                            CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            RuleReleasePojo ruleReleasePojo = RuleReleaseUtils.getRuleReleasePojo(ruleIdLongList);
                            // The release form receives the rule ids, the type "RULE_BATCH" and
                            // the plan as JSON. It returns through the
                            // RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING case.
                            ruleReleasePojo.setTypeString("RULE_BATCH");
                            ruleReleasePojo.setParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                            RuleReleaseUtils.openRuleReleasePlugin(this.getView(), ruleReleasePojo, new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                        });
                    });
                    break;
                case "btn_batch_cancel_release":
                    LambdaUtils.run(() -> {
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        // The plan is checked for cancel-release before the template is fetched
                        // from the formula control.
                        RuleBatchUtils.ruleBatchCancelReleaseCheck(ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_batch_cancel_release_template");
                    });
                    break;
                case "btn_batch_cancel_release_template":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                            // Works on the selected rows. Every selected rule must be released,
                            // and at least one must be enabled, or a business error is thrown.
                            List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString())).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(filterRuleBatchPlanRowPojoList)) {
                                return;
                            }
                            Set<Long> ruleIdLongSet = filterRuleBatchPlanRowPojoList.stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                return;
                            }
                            RuleBatchUtils.checkExistNotReleasedRule(ruleIdLongSet);
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field("fid")
                                    .whereIn("fid", ruleIdLongSet)
                                    .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                    .toRowList();
                            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
                            }
                            Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                            // Enabled rules are un-released and deleted, removed from the plan's
                            // released list, and their rows are shown disabled.
                            RuleUtils.cancelRelease(enableRuleIdLongSet);
                            RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), enableRuleIdLongSet);

                            List<Long> releaseRuleIdLongList = ruleBatchPlanPojo.getReleaseRuleIdLongList().stream().filter(item -> !enableRuleIdLongSet.contains(item)).collect(Collectors.toList());
                            ruleBatchPlanPojo.setReleaseRuleIdLongList(releaseRuleIdLongList);
                            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                                ruleBatchPlanRowPojo.setEnableBoolean(false);
                            }
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                            // When no released rule is left, the header fields and buttons are
                            // unlocked, and the template is resent with its common scope enabled
                            // again.
                            if (CollectionUtils.isEmpty(releaseRuleIdLongList)) {
                                this.getView().setEnable(true, "belongdimension", "leftdataset", "executerange", "maindimview");
                                this.getView().setEnable(true, "build_table", "re_edit_rule_template");
                                ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                                modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                                BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(),
                                        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),
                                        this.getPageCache());

                                modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                                RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                            }
                            //编辑字段清空，刷新分录
                            clearDimmembentity();

                            // Relation records that point at the deleted rules have their rule
                            // reference set to null and are saved again.
                            QFilter qFilter = new QFilter("rule", "in", enableRuleIdLongSet);
                            DynamicObject[] batchRelationRules = BusinessDataServiceHelper.load("eb_rulebatchrelation", 
                                                                                                                                                        "rule", 
                                                                                                                                                        qFilter.toArray());
                            if(batchRelationRules != null && batchRelationRules.length > 0) {
                                for(DynamicObject batchRelationRule : batchRelationRules) {
                                    batchRelationRule.set("rule", null);
                                }
                                SaveServiceHelper.save(batchRelationRules);
                            }
                            
                            this.writeLog("cancelPublish", new MultiLangEnumBridge("取消发布", "AnalysisCanvasListPlugin_18", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin"));
                            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                    JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        });
                    });
                    break;
                case "re_edit_rule_template":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        // Re-editing is refused while any of the plan's rules is enabled.
                        List<EbBizruleset> enableEbBizrulesetList = RuleBatchUtils.getEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), Lists.newArrayList(ruleBatchPlanPojo.getIdLong()));
                        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                            throw new KDBizException(ResManager.loadKDString("批量规则方案存在已发布的规则，不允许重新编辑规则模板。", "RuleBatchPlugin_56", "epm-eb-formplugin"));
                        }
                        // The template is cached for closedCallBack "re_edit_rule_template", which
                        // runs after the warning dialog's "btnok".
                        pageCache.put("customEventArgs", customEventArgs.getEventArgs());
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
                        dynamicAlertPojo.setTitleString(ResManager.loadKDString("是否重新编辑规则模板？", "RuleBatchPlugin_38", "epm-eb-formplugin"));
                        dynamicAlertPojo.setMessageString(ResManager.loadKDString("重新编辑规则模板后，所有已设置的个性设置内容将会被清空，请确认是否要继续操作？", "RuleBatchPlugin_37", "epm-eb-formplugin"));
                        DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo, new CloseCallBack(this, "re_edit_rule_template"));
                    });
                    break;
                case "preview_or_open_batch_rule":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));

                        CacheUtils.put(pageCache, ruleBatchPlanPojo);
                        // The row was cached by the "edit_rule_batch_cell" number-cell branch.
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = CacheUtils.get(pageCache, RuleBatchPlanRowPojo.class);
                        Long ruleIdLong = ruleBatchPlanRowPojo.getRuleIdLong();
                        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fid", ruleIdLong)
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .getTarget();
                        // An unreleased rule is previewed from the current template. A released
                        // rule opens read-only by id.
                        if (ebBizruleset == null) {//未发布
                            RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
                            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                            // The order number is the row's 1-based position, as in release.
                            Map<Long, Integer> ruleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
                                Map<Long, Integer> _ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                                int sizeInt = ruleBatchPlanRowPojoList.size();
                                for (int i = 0; i < sizeInt; i++) {
                                    _ruleBatchPlanRowPojoMap.put(ruleBatchPlanRowPojoList.get(i).getRuleIdLong(), i + 1);
                                }
                                return _ruleBatchPlanRowPojoMap;
                            });

                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils.getRuleManageRowPojoList(ruleBatchPlanPojo, Lists.newArrayList(ruleIdLong));
                            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                            }

                            // checkAndReorganize validates and rebuilds the preview model.
                            // Failures are shown by dealCustomException and stop the preview.
                            Boolean successBoolean = (Boolean) KdUtils.dealCustomException(this.getView(), () -> {
                                RuleUtils.checkAndReorganize(null, modelPojo);
                                return true;
                            });
                            if (!Boolean.TRUE.equals(successBoolean)) {
                                return;
                            }
                            LambdaUtils.forEach(ruleManageRowPojoList, (i, item) -> item.setReadOnlyBoolean(false));

                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.setTypeString(OpenRulePojoTypeEnum.PREVIEW.name());
                            openRulePojo.setPreviewModelPojo(modelPojo);
                            RuleUtils.openRule(this.getView(), openRulePojo);
                        } else {
                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.singleRuleIdLong(ruleIdLong);
                            openRulePojo.setReadonlyBoolean(true);
                            RuleUtils.openRule(this.getView(), openRulePojo);
                        }
                    });
                    break;
                case "clearFormulaPojoList":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(pageCache, RuleBatchPageContextPojo.class);
                        // Only applies while the belonging dimension is Account.
                        if (!SysDimensionEnum.Account.getNumber().equals(ruleBatchPageContextPojo.getDimensionNumberString())) {
                            return;
                        }
                        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
                            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
                        } else {
                            // Clearing the formula changes the Account tree. With no formula,
                            // buildAccountTree shows only the plan's own dataset.
                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setFormulaPojoList(null);
                        }

                        this.getModel().deleteEntryData("dimmembentity");
                        initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                    });
                    break;
                case "changeMainDimensionView":
                    LambdaUtils.run(() -> {
                        // The confirm answer goes to handleMainDimChangeConfirm through
                        // confirmCallBack.
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换规则所属维度的视图会清空当前的公式，是否继续？"
                                , "RuleManagePlugin2_130", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeMainDimensionView", this));
                    });
                    break;
                case "delete_rule_batch_cell_item_content":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        // Removes one member, matched by number, from the left-scope entry of the
                        // cell's dimension.
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        switch (ruleBatchCellPojo.getTypeString()) {
                            case "rule_batch_rule_normal_member":
                            case "rule_batch_rule_need_remove_member":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                            ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    Pair<List<RuleBatchPlanScopePojo>, List<RuleBatchPlanScopePojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                            ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(),
                                            item -> ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString())
                                    );
                                    List<RuleBatchPlanScopePojo> deleteNormalMemberRuleBatchPlanScopePojoList = matchedAndNotMatchedListPair.getLeft();

                                    // The entry is rebuilt and re-added after the other
                                    // dimensions, and only if it still has members. For example,
                                    // [Entity{A,B}, Account{X}] with A deleted becomes
                                    // [Account{X}, Entity{B}].
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(matchedAndNotMatchedListPair.getRight());
                                    RuleBatchPlanScopePojo deleteNormalMemberRuleBatchPlanScopePojo = deleteNormalMemberRuleBatchPlanScopePojoList.get(0);
                                    List<MemberPojo> memberPojoList = deleteNormalMemberRuleBatchPlanScopePojoList.get(0).getMemberPojoList().stream()
                                            .filter(item -> !ruleBatchCellPojo.getMemberPojo().getMemberNumberString().equals(item.getMemberNumberString()))
                                            .collect(Collectors.toList());
                                    if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                        deleteNormalMemberRuleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                                        ruleBatchPlanScopePojoList.add(deleteNormalMemberRuleBatchPlanScopePojo);
                                    }
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });
                                break;
                            default:
                                break;
                        }
                    });
                    break;
                case "rule_batch_rule_click_prop":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        CustomPropertyPojo customPropertyPojo = new CustomPropertyPojo();
                        MemberPojo memberPojo = ruleBatchCellPojo.getMemberPojo();
                        // The member's long number identifies a custom property value. A missing
                        // value is a business error.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, ruleBatchCellPojo.getDimensionNumberString(), memberPojo.getLongMemberNumberString());
                        if (customPropertyValue == null) {
                            throw new KDBizException(ResManager.loadResFormat("自定义属性“%1”不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(ruleBatchCellPojo.getDimensionNumberString());
                        customPropertyPojo.setDimensionNameString(dimension.getName());
                        customPropertyPojo.setDimensionNumberString(dimension.getNumber());
                        CustomProperty customProperty = customPropertyValue.getProp();
                        customPropertyPojo.setCustomPropertyNameString(customProperty.getName());
                        customPropertyPojo.setCustomPropertyNumberString(customProperty.getNumber());
                        customPropertyPojo.setCustomPropertyValueNameString(customPropertyValue.getName());
                        customPropertyPojo.setCustomPropertyValueNumberString(customPropertyValue.getNumber());

                        // Shows the members of that property value under the member's view.
                        RuleUtils.openCustomPropertyMemberBox(this.getView(), modelCacheHelper, memberPropCache, IDUtils.toLong(memberPojo.getViewIdString()), customPropertyPojo);

                    });
                    break;
                case "rule_batch_rule_clear_remove":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());

                        CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                        Pair<List<RuleBatchPlanScopePojo>, List<RuleBatchPlanScopePojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(),
                                item -> ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString())
                        );
                        List<RuleBatchPlanScopePojo> deleteNormalMemberRuleBatchPlanScopePojoList = matchedAndNotMatchedListPair.getLeft();

                        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(matchedAndNotMatchedListPair.getRight());
                        RuleBatchPlanScopePojo deleteNormalMemberRuleBatchPlanScopePojo = deleteNormalMemberRuleBatchPlanScopePojoList.get(0);
                        // Keeps only the members not marked as removed. An entry with none left is
                        // dropped, and a kept entry moves after the other dimensions.
                        List<MemberPojo> memberPojoList = deleteNormalMemberRuleBatchPlanScopePojoList.get(0).getMemberPojoList().stream()
                                .filter(item -> !Boolean.TRUE.equals(item.getRemoveBoolean()))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(memberPojoList)) {
                            deleteNormalMemberRuleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                            ruleBatchPlanScopePojoList.add(deleteNormalMemberRuleBatchPlanScopePojo);
                        }
                        ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#customEvent", ex);
        }
    }


    // 维度成员分录当前行的维度编码，同时缓存成员编码和视图id
    public String getEntryEntityCurrentDimensionNumber() {
        int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        // These two values are read by customEvent "selectMember" to preselect the current member
        // and view.
        getPageCache().put("cache_member_number", dynamicObject.getString("dimmembernum"));
        getPageCache().put("cache_view_id", dynamicObject.getString("dimviewid"));
        return dynamicObject.getString("dimensionnum");
    }

    // 新建新行
    public void buildTable(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo){
        // The template becomes read-only once the table is built from it.
        ruleManageRowPojo.setReadOnlyBoolean(true);
        // 1 重置表头、表格(vue)
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(RuleBatchUtils.getHeadRuleBatchPlanRowPojo(
                ruleBatchPlanPojo.getTemplateRuleManageRowPojo()
        ));
        // The head row is rebuilt from the template, and the table is replaced by one new row,
        // which is selected. Any earlier rows and personal settings are dropped.
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        // The row id and the rule id are separate new ids.
        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(
                ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        // 初始化为仅有一行规则且该行选中
        ruleBatchPlanPojo.setSelectRowIdStringList(Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(Lists.newArrayList(ruleBatchPlanRowPojo));
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(
                RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, getPageCache()), false
        ));

        // Marks the plan as built.
        ruleBatchPlanPojo.setCreatedBoolean(true);

        // Empties the member grid and returns to the first tab, since the template is now locked.
        clearDimmembentity();

        // 2 缓存
        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);

        // 3 更新左右两边
        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        // The formula control gets a model built from the now read-only template row.
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo",
                RuleBatchUtils.getModelPojo(ruleManageRowPojo));
    }

    // 展示方式
    public void showtypeFunction(CustomEventArgs args){
        String eventArgsString = args.getEventArgs();
        if(StringUtils.isBlank(eventArgsString)){
            return;
        }
        // 1 校验
        RuleBatchPageContextPojo contextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        // The show type chosen in itemClick is kept in the context. Without one, nothing changes.
        ShowTypeEnum showTypeEnum = EnumUtils.getEnum(ShowTypeEnum.class, contextPojo.getShowTypeEnumNameString());
        if(showTypeEnum == null){
            return;
        }
        // 2 获取参数
        ModelPojo model = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        // The incoming model gets a RuleManagePojo if it has none, to carry the show type.
        RuleManagePojo ruleManagePojo = model.getRuleManagePojo();
        if(ruleManagePojo == null){
            ruleManagePojo = new RuleManagePojo();
            model.setRuleManagePojo(ruleManagePojo);
        }
        // 3 设置展示方式
        ruleManagePojo.setShowtypeString(showTypeEnum.name());
        // 4 更新组件
        RuleUtils.handleYearValueDisplayType(showTypeEnum.getValue(), model, getModelId());
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", model, null);
    }

    // 公式
    public CustomControl getCustomControl(){
        // The formula editor control, which holds the template rule row.
        return getView().getControl("examineformultext");
    }

    // 左边表格
    public CustomControl getRuleBatchCustomControl(){
        // The control that renders the batch table.
        return getView().getControl("rulebatch_customcontrolap");
    }

    // 获取模型id
    @Override
    public Long getModelId(){
        // Returns 0 when the context is not cached yet, after the error is reported through
        // dealException.
        Long returnLong = 0L;
        try{
                returnLong = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class)
                        .getModelIdLong();
        } catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#getModelId", e);
            return returnLong;
        }
        return returnLong;
    }

    // 获取业务模型id
    public Long getBizModelId(){
        // Returns 0 when the plan is not cached, after the error is reported through
        // dealException.
        Long returnLong = 0L;
        try{
                returnLong = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class)
                        .getBusinessModelIdLong();
        } catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#getBizModelId", e);
            return returnLong;
        }
        return returnLong;
    }

    // 切回首个页签并清空维度成员分录
    public void clearDimmembentity() {
        Tab tab = (Tab) getControl("tabap");
        tab.activeTab("tabpageap");
        // Rows are deleted after the first tab is activated.
        this.getModel().deleteEntryData("dimmembentity");
    }

    public String getMainDimNumber() {
        // The "main dimension" is the belonging dimension held in the context.
        RuleBatchPageContextPojo contextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        return contextPojo.getDimensionNumberString();
    }
}
