package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.InjectCssUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod
        , BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(RuleBatchPlugin.class);

    public static final String pkid = "pkid";
    public static final String dimmembentity = "dimmembentity";
    public static final String tooltree = "tooltree";
    public static final String accounttree = "accounttree";
    private static final String DATASET_NODE_SIGN = "_D";

    public static final String labelap1 = "labelap1";


    //控件 搜索容器
    public static final String searchap = "searchap";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            addItemClickListeners("toolbarap", "individual_toolbarap");
            addClickListeners("dimmember", "searchbefore", "searchnext","checkboxfield");
            TreeView treeView = (TreeView) this.getControl(accounttree);
            treeView.addTreeNodeClickListener(this);

            treeView = (TreeView) this.getControl(tooltree);
            treeView.addTreeNodeClickListener(this);
            Search search = (Search) this.getControl(searchap);
            search.addEnterListener(this);

            Tab tab = (Tab) this.getControl("tabap");
            tab.addTabSelectListener(this);

            BasedataEdit view = this.getControl("maindimview");
            view.addBeforeF7SelectListener(this);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            AdvContainer adv = RuleBatchPlugin.this.getControl("advconap11");
            adv.setCollapse(false);

            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

            String jsonString = ObjUtils.getString(customParamMap.get(OpenRuleBatchPojo.class.getName()));
            OpenRuleBatchPojo openRuleBatchPojo = (OpenRuleBatchPojo) JsonUtils.readValue(jsonString, OpenRuleBatchPojo.class);

            RuleBatchPageContextPojo ruleBatchPageContextPojo = new RuleBatchPageContextPojo();

            RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(openRuleBatchPojo, ruleBatchPageContextPojo);

            // Opened or copied plans are checked for a view upgrade. When one is reported, the
            // plan is built again, and the second call overwrites the dimension and execute range
            // in the same context object.
            if (!OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                if (RuleBatchUtils.checkRuleViewNeedUpgrade(ruleBatchPlanPojo)) {
                    ruleBatchPlanPojo = getRuleBatchPlanPojo(openRuleBatchPojo, ruleBatchPageContextPojo);
                }
            }

            // Once any rule of the plan has been released, the dimension, dataset and range cannot
            // change, and the table cannot be rebuilt or the template re-edited.
            if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList())) {
                this.getView().setEnable(false, "belongdimension", "leftdataset", "executerange");
                this.getView().setEnable(false, "build_table", "re_edit_rule_template");
            }

            ModelPojo modelPojo = new ModelPojo();
            modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
            // The template row's id and number are cached as the focused rule row for this page.
            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(), this.getPageCache());
            modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

            RuleUtils.handleYearValueRuleRange(modelPojo);

            ruleBatchPageContextPojo.setModelIdLong(ruleBatchPlanPojo.getModelIdLong());
            ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
            // Cached only after the model id and dimension are set, so later readers of the
            // context see both.
            CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);

            // Trees are built before the rule editor and table are pushed to the client.
            initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
            initToolTree();
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);

            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();


            commonComponentModelPojo.setInjectCssString(InjectCssUtils.getInjectCssString(RuleBatchUtils.getInjectCssMap(this.getView().getPageId())));

            // ruleBatchPlanPojo may be reassigned above, so the lambda needs this effectively
            // final copy.
            RuleBatchPlanPojo finalRuleBatchPlanPojo = ruleBatchPlanPojo;
            ElementPojo elementPojo = (ElementPojo) LambdaUtils.get(() -> {
                if (!Boolean.TRUE.equals(finalRuleBatchPlanPojo.getCreatedBoolean())) {
                    return ElementUtils.createDivElementPojo();
                }

                return RuleBatchUtils.getTableElementPojo(finalRuleBatchPlanPojo, RuleBatchPlugin.this.getPageCache());
            });

            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(elementPojo,false));

            // The name was already written to the "name" field while building the plan, so the
            // plan cached below carries a null name.
            ruleBatchPlanPojo.setNameString(null);

            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

            // Nulls are dropped from the JSON sent to the batch control.
            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#afterCreateNewData", ex);
        }

    }

    /**
     * Builds the plan for an OPEN, COPY or NEW request and fills the context's dimension and
     * execute range. It also writes number, belongdimension, leftdataset, bizmodel, executerange
     * and name into the form model as side effects.
     */
    private RuleBatchPlanPojo getRuleBatchPlanPojo(OpenRuleBatchPojo openRuleBatchPojo, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        RuleBatchPlanPojo ruleBatchPlanPojo = (RuleBatchPlanPojo) LambdaUtils.get(() -> {
            if (OpenRuleBatchPojoTypeEnum.OPEN.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
                ruleBatchPageContextPojo.setDimensionNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDimensionNumberString());
                ruleBatchPageContextPojo.setExecuterangeString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getExecuterangeString());
                return _ruleBatchPlanPojo;
            }

            // A copy gets a new plan id and number. Each row gets a new rule id, an id string
            // equal to that rule id and a fresh auto-increment number, and starts disabled, so
            // nothing is shared with the source plan's rules.
            if (OpenRuleBatchPojoTypeEnum.COPY.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = RuleBatchUtils.getRuleBatchPlanPojo(openRuleBatchPojo.getRuleBatchIdLong());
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
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
                        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(_ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

                        ruleBatchPlanRowPojo.setEnableBoolean(false);
                    }
                });

                // Clearing the released ids keeps the copy from being locked the way the released
                // source plan is.
                _ruleBatchPlanPojo.setReleaseRuleIdLongList(null);
                return _ruleBatchPlanPojo;
            }

            // A new plan defaults to the Account dimension and the leaf-only execute range.
            if (OpenRuleBatchPojoTypeEnum.NEW.name().equals(openRuleBatchPojo.getTypeString())) {
                RuleBatchPlanPojo _ruleBatchPlanPojo = new RuleBatchPlanPojo();
                _ruleBatchPlanPojo.setIdLong(GlobalIdUtil.genGlobalLongId());
                _ruleBatchPlanPojo.setModelIdLong(openRuleBatchPojo.getModelIdLong());

                ruleBatchPageContextPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
                ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                return _ruleBatchPlanPojo;
            }

            return null;
        });

        ruleBatchPlanPojo.setPageIdString(this.getView().getPageId());


        LambdaUtils.run(() -> {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            final int ruleBatchPlanRowPojoListSizeInt = ruleBatchPlanRowPojoList.size();

            // A single row needs no ordering, so the stored list is left as it is.
            if (ruleBatchPlanRowPojoListSizeInt == 1) {
                return;
            }

            // Rows are ordered by the number after the last ":" in their number string, with
            // leading zeros removed. Rows with a blank or non-numeric number get the list size as
            // their key. Example: 3 rows "A:002", "", "A:001" give keys 2, 3, 1 and end up ordered
            // A:001, A:002, blank. A numbered row with a key above the size still sorts after the
            // unnumbered rows. A stream sort is stable, so rows with equal keys keep their stored
            // order.
            ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream().sorted(Comparator.comparing(item -> {
                String numberString = item.getNumberString();
                if (StringUtils.isBlank(numberString)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                String[] itemNumberStringArray = numberString.split(":");
                if (ArrayUtils.isEmpty(itemNumberStringArray)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
                numberString = numberString.replaceAll("^(0+)", "");

                if (!NumberUtils.isCreatable(numberString)) {
                    return ruleBatchPlanRowPojoListSizeInt;
                }

                return NumberUtils.createInteger(numberString);
            })).collect(Collectors.toList());

            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
        });

        LambdaUtils.run(() -> {
            // Plans without a number, such as new ones, get a generated number before it is shown.
            if (StringUtils.isBlank(ruleBatchPlanPojo.getNumberString())) {
                ruleBatchPlanPojo.setNumberString(GlobalIdUtil.genStringId());
            }
            this.getModel().setValue("number", ruleBatchPlanPojo.getNumberString());
        });

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        LambdaUtils.run(() -> {
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // BudgetPeriod is never offered as a belong dimension.
            List<ComboItemPojo> comboItemPojoList = dimensionList.stream()
                    .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                    .map(item -> {
                        ComboItemPojo comboItemPojo = new ComboItemPojo();
                        comboItemPojo.setNameString(item.getName());
                        comboItemPojo.setValueString(item.getNumber());
                        return comboItemPojo;
                    }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, this.getView(), "belongdimension");

            // Selects the dimension stored in the context, which is Account for a new plan.
            this.getModel().setValue("belongdimension", ruleBatchPageContextPojo.getDimensionNumberString());
        });

        // This must run before the template row gets its business model id further down, because
        // this call is what sets the plan's business model id.
        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

        LambdaUtils.run(() -> {
            if (ruleBatchPlanPojo.getNameString() == null) {
                return;
            }
            this.getModel().setValue("name", ruleBatchPlanPojo.getNameString());
        });

        // A plan counts as created exactly when it has rows. That flag makes the template
        // read-only and decides whether a table or an empty div is rendered.
        ruleBatchPlanPojo.setCreatedBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()));

        // A NEW plan has no template, so an empty Account template is attached before its ids are
        // set.
        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
        }
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));

        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setReadOnlyBoolean(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean()));
        // Common scope editing is disabled on the template whenever released rule ids exist.
        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));

        return ruleBatchPlanPojo;
    }


    /**
     * Dual-purpose: with a null node it reads the cached tree under treeKeyString + "_cache",
     * returning null when nothing is cached. With a node it stores it and always returns null.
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
     * Keeps a dataset of the model only if all three hold: it has dimensions, the Account root has
     * a direct child belonging to that dataset, and its dimensions include dimensionNumberString.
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
                    Member rootMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, SysDimensionEnum.Account.getNumber());
                    // Matches an Account child whose dataset id equals this dataset's id.
                    Member firstMember = (Member) LambdaUtils.getTarget(rootMember.getChildren(), accountMember -> accountMember.getDatasetId().equals(item.getIdLong()));
                    if (firstMember == null) {
                        return false;
                    }
                    return LambdaUtils.getTarget(dimensionList, dimension -> dimensionNumberString.equals(dimension.getNumber())) != null;
                })
                .collect(Collectors.toList());
    }

    /**
     * Fills the dataset, business model and execute-range fields from the plan and the context.
     * The dataset block must run first because it sets the business model id that the next block
     * looks up.
     */
    public static void initBaseInfoByBelongDimension(IDataModel dataModel, IFormView formView, IModelCacheHelper modelCacheHelper, RuleBatchPlanPojo ruleBatchPlanPojo, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        LambdaUtils.run(() -> {
            List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());

            List<ComboItemPojo> comboItemPojoList = ebDatasetList.stream().map(item -> {
                ComboItemPojo comboItemPojo = new ComboItemPojo();
                comboItemPojo.setNameString(item.getNameString());
                comboItemPojo.setValueString(item.getNumberString());
                return comboItemPojo;
            }).collect(Collectors.toList());
            KdUtils.setComboItems(comboItemPojoList, formView, "leftdataset");

            List<EbDataset> finalEbDatasetList = ebDatasetList;
            EbDataset ebDataset = (EbDataset) LambdaUtils.get(() -> {
                // With no dataset id, or a zero one, the first dataset matching the belong
                // dimension is chosen and written back to the plan.
                if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                    return finalEbDatasetList.get(0);
                }

                return (EbDataset) LambdaUtils.getTarget(finalEbDatasetList, item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
            });
            ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
            ruleBatchPlanPojo.setBusinessModelIdLong(ebDataset.getBizmodelidLong());

            dataModel.setValue("leftdataset", ebDataset.getNumberString());
        });

        LambdaUtils.run(() -> {
            // Looks up the business model by the id just set from the chosen dataset, showing only
            // its name.
            EbBusinessmodel ebBusinessmodel = (EbBusinessmodel) OrmBuilder.clazz(EbBusinessmodel.class)
                    .field("fname")
                    .whereEqual("fid", ruleBatchPlanPojo.getBusinessModelIdLong())
                    .getTarget();
            dataModel.setValue("bizmodel", ebBusinessmodel.getNameString());
        });

        LambdaUtils.run(() -> {
            // Only ALL, LEAF and NOTLEAF get a display name. Any other LeafFeature value is still
            // offered with its enum name as the value.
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

            // The context value is a LeafFeature name, matching the combo values set above.
            dataModel.setValue("executerange", ruleBatchPageContextPojo.getExecuterangeString());
        });
    }


}
