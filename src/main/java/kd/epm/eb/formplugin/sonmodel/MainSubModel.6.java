package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;

/**
 * Form plugin for the sub-model wizard. The current page number is kept as a string under "card"
 * in the page cache, and the wizard's selections are built up in a MainSubModelPoJo.
 */
public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        MainSubModelPoJo modelEntity = getModelEntity();
        String cardDown = getPageCache().get("card");
        String memberTree = getCurrentStepsMemberTree(cardDown);
        // Cleared on every click. Only the partial-transfer branches of btn_edit/btn_sync set it
        // again, so it never lingers from an earlier click.
        getPageCache().remove("lastWizadStep");
        switch (itemKey) {
            case "btn_down":
                // On page "1", when not modifying and isExistsNumber() reports true, the wizard
                // stays on the current page.
                if (("1".equals(cardDown)) && !isModify() && this.isExistsNumber()) {
                    return;
                }
                if (MainSubModelEnum.Establish.getMemberTreemodel().equals(memberTree)) {
                    this.downEstablish(modelEntity);
                    // The business models are checked only after downEstablish has filled them,
                    // and a failed check keeps the wizard on this page.
                    if (!this.checkBizMode(modelEntity.getBizModels())) {
                        return;
                    }
                }
                // cardDown must be numeric ("2" gives next page 3). A missing "card" entry makes
                // parseInt throw.
                int index = Integer.parseInt(cardDown) + 1;
                getCurrentStepEnum(index + "");
                IModelCacheHelper orCreate = this.getModelCacheHelper();
                setTemplateRelationBtnVisibleFalse();
                getView().setVisible(true, new String[]{"btn_up"});
                getView().setVisible(false, new String[]{"flexpan"});
                getView().setVisible(true, new String[]{"flex"});
                if (MainSubModelEnum.Establish.getMemberTreemodel().equals(memberTree)) {
                    this.setBaseViewIds();
                    this.setViewAndDataSetBootIds();
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Template.getMemberTreemodel().equals(memberTree)) {
                    downTemplate(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Examine.getMemberTreemodel().equals(memberTree)) {
                    this.downExamine(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(memberTree)) {
                    this.downBizrule(orCreate, modelEntity);
                    this.fuseEntitySet(modelEntity);
                } else if (MainSubModelEnum.Entity.getMemberTreemodel().equals(memberTree)) {
                    List<MainSubModelEnum> currentWizaStepsEnums = this.getCurrentWizaStepsEnums();
                    // A page number past the number of wizard steps means this entity-tree page is
                    // a user-defined dimension page. The page number is passed along so the right
                    // dimension is used.
                    if (Integer.parseInt(cardDown) > currentWizaStepsEnums.size()) {
                        this.downUserDimension(modelEntity, Integer.parseInt(cardDown));
                        // The down* methods report a blocking problem through "breakInfo". A
                        // non-empty value stops here, before "card" or the entity are updated.
                        String breakInfo = getPageCache().get("breakInfo");
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            return;
                        }
                    } else {
                        this.downDimension(modelEntity, SysDimensionEnum.Entity.getNumber());
                        String breakInfo = getPageCache().get("breakInfo");
                        if (StringUtils.isNotEmpty(breakInfo)) {
                            return;
                        }
                        this.fuseAccountSet(modelEntity);
                    }
                } else if (MainSubModelEnum.Account.getMemberTreemodel().equals(memberTree)) {
                    this.downDimension(modelEntity, SysDimensionEnum.Account.getNumber());
                    String breakInfo = getPageCache().get("breakInfo");
                    if (StringUtils.isNotEmpty(breakInfo)) {
                        return;
                    }
                    this.putCacheSelectUser(modelEntity);
                }

                // Order matters: the buttons and the form are shown for the new page first. "card"
                // is then advanced, setCardRow receives the old page number, and the entity is
                // written back to the cache last.
                this.isLastPage(index);
                String valueOfDown = String.valueOf(index);
                showFormView(valueOfDown, modelEntity, "btn_down");
                getPageCache().put("card", valueOfDown);
                setCardRow(Integer.parseInt(cardDown));
                putModelEntity(modelEntity);
                break;
            case "btn_up":
                getView().showConfirm(ResManager.loadResFormat("返回上一步将清除当前页面选中的数据，确认返回？", "MainSubModel_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_up", this));
                break;
            case "btn_edit":
            case "btn_sync":
                // Applies to both editing and syncing; a true result shows no confirmation at all.
                if (isExistsNumber()) {
                    return;
                }
                String foundway = (String) getModel().getValue("foundway");
                String name = (String) getModel().getValue("name");
                // Sync mode only changes the wording. Both modes share the same callback ids, so
                // "save_one", "save_two" and "save_three" are handled the same way after
                // confirmation.
                if (this.isSync()) {
                    // foundway "1" transfers the whole main model, "2" transfers whole selected
                    // business models, and any other value means partial transfer.
                    if (StringUtils.equals("1", foundway)) {
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系全量传输”，业务管控范围“维度全量传输”。是否同步子体系“%1”？点击确定即可开始。", "MainSubModel_6", "epm-eb-formplugin", new Object[]{name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_one", this));
                        break;
                    } else if (StringUtils.equals("2", foundway)) {
                        checkEmptyBizModel();
                        Set<String> collect = getBizModelName();
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系业务模型全量传输”，业务模型“%1”。是否同步子体系“%2”？点击确定即可开始同步。", "MainSubModel_7", "epm-eb-formplugin", new Object[]{collect.toString(), name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_two", this));
                        break;
                    } else {
                        // Marks the last wizard step before the member check. Only partial
                        // transfer needs beforePartCheckBreakMember, and a false result shows no
                        // confirmation.
                        getPageCache().put("lastWizadStep", "true");
                        checkEmptyBizModel();
                        boolean b = this.beforePartCheckBreakMember();
                        if (!b) {
                            return;
                        }
                        Set<String> collect = getBizModelName();
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系部分传输”，业务模型“%1”。是否同步子体系“%2”？点击确定即可开始同步。", "MainSubModel_8", "epm-eb-formplugin", new Object[]{collect.toString(), name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_three", this));
                        break;
                    }

                } else {
                    Set<String> collect = getBizModelName();
                    String join = String.join("，", collect);
                    if (StringUtils.equals("1", foundway)) {
                        // In create mode a full transfer lists every business model of the current
                        // model, not only the ones selected in "bizmodel".
                        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
                        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel","name",qfBuilder.toArray());
                        List<String> allName = (List) query.stream().map(d -> d.getString("name")).collect(Collectors.toList());
                        join = String.join("，", allName);
                        getView().showConfirm(ResManager.loadResFormat("同步方式“主体系全量传输”，业务模型“%1”，业务管控范围“维度全量传输”，是否创建子体系“%2”?", "MainSubModel_9", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_one", this));
                        break;
                    } else if (StringUtils.equals("2", foundway)) {
                        checkEmptyBizModel();
                        getView().showConfirm(ResManager.loadResFormat("创建方式“主体系业务模型全量传输”，业务模型“%1”，是否创建子体系“%2”？", "MainSubModel_10", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_two", this));
                        break;
                    } else {
                        getPageCache().put("lastWizadStep", "true");
                        checkEmptyBizModel();
                        boolean b = this.beforePartCheckBreakMember();
                        if (!b) {
                            return;
                        }
                        getView().showConfirm(ResManager.loadResFormat("创建方式“主体系部分传输”，业务模型“%1”，是否创建子体系“%2”？", "MainSubModel_11", "epm-eb-formplugin", new Object[]{join, name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_three", this));
                        break;
                    }
                }
            // Every branch of btn_edit/btn_sync ends in break or return, so control never reaches
            // the save below.
            case "btn_save":
                this.saveData(modelEntity, false, true);
                writeLog(null, "save", new MultiLangEnumBridge("保存子体系方案", "BgmdMainSubLog_1", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("子体系方案“%1$s”已成功保存。", "BgmdMainSubLog_2", "epm-eb-formplugin"), new String[]{modelEntity.getSubModelName()});
                break;
            case "btn_close":
                Map<Integer, String> btnNames = new HashMap<>(16);
                String cancel = ResManager.loadKDString("取消", "FixReportProcess_29", "epm-eb-formplugin", new Object[0]);
                String notSaveExit = ResManager.loadKDString("不保存退出", "FixReportProcess_30", "epm-eb-formplugin", new Object[0]);
                String saveExit = ResManager.loadKDString("保存并退出", "FixReportProcess_31", "epm-eb-formplugin", new Object[0]);
                //按确认框结果值（取消、否、是）设置按钮名称
                btnNames.put(2, cancel);
                btnNames.put(7, notSaveExit);
                btnNames.put(6, saveExit);
                // The map keys are the confirm result values for cancel (2), no (7) and yes (6).
                // The "save_data" callback receives that result.
                this.getView().showConfirm(ResManager.loadKDString("是否保存并退出？", "MainSubModel_19", "epm-eb-formplugin", new Object[0]), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("save_data", this), btnNames);
                break;
            case "btn_relationexamine":
            case "btn_relationbizrule":
                String pageId = this.getPageCache().get("pageId");
                IFormView parameterView = this.getView().getViewNoPlugin(pageId);
                // Without a page stored under "pageId", nothing is shown.
                if (parameterView == null) {
                    break;
                }
                String formId = parameterView.getFormShowParameter().getFormId();
                String currentPageName = ResManager.loadKDString("勾稽关系", "MainSubModel_42", "epm-eb-formplugin", new Object[0]);
                // Defaults to the check-relation wording. It is replaced only when the embedded
                // page is the business-rule tree.
                String tipInfo = ResManager.loadResFormat("选择模板关联勾稽关系，将自动勾选所选择的预算模板关联的勾稽关系，是否确认选择模板关联勾稽关系？", "MainSubModel_40", "epm-eb-formplugin", new Object[]{currentPageName});
                if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(formId)) {
                    currentPageName = ResManager.loadKDString("业务规则", "MainSubModel_41", "epm-eb-formplugin", new Object[0]);
                    tipInfo = ResManager.loadResFormat("选择模板关联业务规则，将自动勾选所选择的预算模板关联的业务规则，存在勾选规则范围放大的风险，是否确认选择模板关联业务规则？", "MainSubModel_43", "epm-eb-formplugin", new Object[]{currentPageName});
                }

                this.getView().showConfirm(tipInfo, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateRelationCallBackId"));
                break;
            case "btn_unrelationbizrule":
            case "btn_unrelationexamine":
                this.selectTemplateRelationData(false);
                break;
        }
    }

    /**
     * Runs only when compareDowm reports the last page. "Next" is hidden and exactly one finishing
     * button is shown: sync when syncing, otherwise edit.
     */
    private void isLastPage(int index) {
        if (this.compareDowm(index)) {
            if (!this.isSync()) {
                getView().setVisible(false, new String[]{"btn_down"});
                getView().setVisible(true, new String[]{"btn_edit"});
                getView().setVisible(false, new String[]{"btn_sync"});
            } else {
                getView().setVisible(false, new String[]{"btn_down"});
                getView().setVisible(true, new String[]{"btn_sync"});
                getView().setVisible(false, new String[]{"btn_edit"});
            }
        }
    }

    /**
     * Returns distinct names of the selected business models, in no particular order. An empty
     * selection gives an empty set.
     */
    private Set<String> getBizModelName() {
        DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
        Set<String> collect = (Set) bizmodel.stream().map(d -> d.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
        return collect;
    }

    /**
     * Does nothing when no member page has been opened ("pageId" empty).
     */
    private void downBizrule(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity) {
        String pageId = getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            //查找用户选中的mumbers
            MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(), MainSubModelEnum.Bizrule.getMemberTreemodel());
            // Rule ids the user ticked on the business-rule page, read from the page cache under
            // that tree's key.
            Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
            this.getBizruleRelationData(orCreate, modelEntity, cacheUserSelectIds);
        }

    }

    /**
     * Stores the selected rule ids under the Bizrule key. It then adds the entity, account and
     * user-defined dimension members those rules reference to the entity's sets.
     */
    private void getBizruleRelationData(IModelCacheHelper orCreate, MainSubModelPoJo modelEntity, Set<Long> collect) {
        ArrayList<Long> longs = new ArrayList<>(collect);
        Map<String, Set<Long>> dataMap = this.getDataMap(modelEntity);
        Set<Long> templateMap = dataMap.get(MainSubModelEnum.Bizrule.getNumber());
        // An existing non-empty set is cleared and refilled in place, so holders of that set see
        // the new ids. Otherwise a new set is stored and the map is set on the entity again.
        if (templateMap != null && !templateMap.isEmpty()) {
            templateMap.clear();
            templateMap.addAll(collect);
        } else {
            templateMap = new HashSet<>(16);
            templateMap.addAll(collect);
            dataMap.put(MainSubModelEnum.Bizrule.getNumber(), templateMap);
            modelEntity.setDataMap(dataMap);
        }

        //存储实体的选中的成员
        Set<Long> entityMap = modelEntity.getBizEntitySet();
        // A non-empty set is reused, so members gathered earlier are kept. A null or empty one is
        // replaced by a new set registered on the entity.
        if (entityMap == null || entityMap.isEmpty()) {
            entityMap = new HashSet<>(16);
            modelEntity.setBizEntitySet(entityMap);
        }

        //存储科目的选中的成员
        Set<Long> accountMap = modelEntity.getBizAccountSet();
        if (accountMap == null || accountMap.isEmpty()) {
            accountMap = new HashSet<>(16);
            modelEntity.setBizAccountSet(accountMap);
        }

        //存储自定义维度选中的成员
        Map<String, Set<Long>> userDefMap = modelEntity.getBizUserDefMap();
        // Created only when the model has user-defined dimensions. Each gets an empty set keyed by
        // dimension number.
        if (userDefMap == null || userDefMap.isEmpty()) {
            List<Dimension> userDefDimension = this.getUserDefDimension();
            if (userDefDimension.size() > 0) {
                userDefMap = new HashMap<>(16);
                for (Dimension dynamicObject : userDefDimension) {
                    userDefMap.put(dynamicObject.getNumber(), new HashSet<>());
                }

                modelEntity.setBizUserDefMap(userDefMap);
            }
        }

        boolean isUserDef = false;
        Set<String> set = new HashSet<>(16);
        // isUserDef is true whenever the map exists, even if it has no keys.
        if (userDefMap != null) {
            isUserDef = true;
            set = userDefMap.keySet();
        }

        List<RuleRefMember> ruleRefMember = RuleUtils.getRuleRefMember(orCreate.getModelobj().getId(), longs);
        // When no rule references come back, no members are collected, but the default ids below
        // are still updated.
        if (ruleRefMember != null) {
            Vector<MainSubDimsEntity> ruleDims = this.getBizDims(ruleRefMember);
            Map<String, Map<Long, Set<Long>>> queryViewMembers = new HashMap<>(16);
            this.doDimMembers(ruleDims, isUserDef, set, orCreate, userDefMap, entityMap, accountMap, queryViewMembers);
            this.queryDataBase(orCreate, entityMap, accountMap, userDefMap, isUserDef, set, queryViewMembers);
        }

        this.updateDimensionDefaultIds(modelEntity);
    }

}
