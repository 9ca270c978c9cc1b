/*
 * Holds the fixed lookup sets that main/sub model export consults, plus one lazily built singleton
 * that carries a per-table field map. The static sets are filled once when the class loads, and
 * the private constructor fills the map before getInstance first returns.
 * DMMainSubExportSpecialFilter reads subModelSyncFormIds and subModelCanEditNumberFormIdSet to
 * decide which sync-status condition a table's export filter gets.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

public class DMMainSubConfig {

    //主子模型涉及的表名
    public final static Set<String> mainSubModelFields = Sets.newHashSet(
            "t_eb_template", "t_eb_model",
            "t_eb_examine", "t_eb_periodvariable",
            "t_eb_applicationscenario"
            , "t_eb_businessmodel"
            , "t_eb_viewentry"
            , "t_eb_scenarioentry"
            , "t_eb_structofaccount"
            , "t_eb_dataset"
            , "t_eb_structofent"
            , "t_eb_structofbperiod"
            , "t_eb_structofversion"
            , "t_eb_structofcurrency"
            , "t_eb_structofaudittrial"
            , "t_eb_structofchangetype"
            , "t_eb_structoficentity"
            , "t_eb_structofdatetype"
            , "t_eb_structofmetric"
            , "t_eb_structofdefined"
            , "t_eb_customproperty"
            , "t_eb_custompropertyvalue"
            , "t_eb_dimensionrelation"
            , "t_eb_dimmemberrelation"
            , "t_eb_bizruleset"
            , "t_eb_dimensionview"
            , "t_eb_memberpropertyvalue"
            , "t_eb_viewmember"
            , "t_eb_datasetcatalog"
            , "t_eb_templatecatalog"
            , "t_eb_examinecategory"
            , "t_eb_dimensionvariable"
            , "t_eb_dimensionview_group");

    //不筛选数据的
    public final static Set<String> mainSubAllData = Sets.newHashSet(
            "eb_customproperty", "eb_custompropertyvalue",
            "eb_applicationscenario",
            "eb_dimensionvariable",
            "eb_periodvariable", DataModelTransEnum.variableset.getFormID(),
                    "t_eb_dimensionview_group");

    //主子模式同步时提供同步的单据
    public final static Set<String> subModelSyncFormIds = Sets.newHashSet(
            DataModelTransEnum.model.getFormID(),
            DataModelTransEnum.examine.getFormID(), DataModelTransEnum.templateentity.getFormID(), DataModelTransEnum.periodvariable.getFormID(),
            DataModelTransEnum.applicationscenario.getFormID(), DataModelTransEnum.bizmodel.getFormID(),
            DataModelTransEnum.Account.getFormID(), DataModelTransEnum.dataset.getFormID(), DataModelTransEnum.bizruleset.getFormID(),
            DataModelTransEnum.Entity.getFormID(),
            DataModelTransEnum.BudgetPeriod.getFormID(), DataModelTransEnum.Version.getFormID(),
            DataModelTransEnum.Currency.getFormID(),
            DataModelTransEnum.AuditTrail.getFormID(), DataModelTransEnum.ChangeType.getFormID(),
            DataModelTransEnum.InternalCompany.getFormID(),
            DataModelTransEnum.DataType.getFormID(), DataModelTransEnum.Metric.getFormID(),
            DataModelTransEnum.userdefine.getFormID(),
            DataModelTransEnum.customproperty.getFormID(), DataModelTransEnum.custompropertyvalue.getFormID(),
            DataModelTransEnum.dimensionview.getFormID(),
            DataModelTransEnum.viewmember.getFormID(), DataModelTransEnum.datasetcatalog.getFormID(),
                    DataModelTransEnum.templatecatalog.getFormID() , DataModelTransEnum.examinecategory.getFormID()
                    , DataModelTransEnum.dimensionvariable.getFormID() , DataModelTransEnum.dimensionviewgroup.getFormID()
    );

    /**
     * Forms listed here get the looser sync condition in
     * DMMainSubExportSpecialFilter.getSyncFilter: rows already marked synced are still exported
     * when their syncmainnumber column is not a single space. Both entries are also in
     * subModelSyncFormIds, which that check tests first.
     */
    public final static Set<String> subModelCanEditNumberFormIdSet = Sets.newHashSet(
            DataModelTransEnum.templateentity.getFormID(), DataModelTransEnum.examine.getFormID()
    );

    //主子模式同步时需特殊处理的单据
    public final static Set<String> subModelSyncSpecials = Sets.newHashSet(
            DataModelTransEnum.bizruleset.getFormID(),DataModelTransEnum.examine.getFormID()
    );

    /**
     * Maps a table name to one field name; put replaces an earlier value, so a table can carry
     * only one field here. Capacity 16 is well above the five entries added at construction.
     */
    public Map<String,String> noNeedQuerys = new HashMap<>(16);

    /**
     * Holder idiom: the JVM builds instance only when getInstance first touches this class, and
     * class initialization runs once, so every caller gets the same object without explicit
     * locking.
     */
    private static class InnerClass {
        private static DMMainSubConfig instance = new DMMainSubConfig();
    }

    public static DMMainSubConfig getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so the holder's instance is the only one, and noNeedQuerys is filled before anyone
     * can read it.
     */
    private DMMainSubConfig(){
        initGlobalVar();
    }

    private void initGlobalVar() {
        noNeedQuerys.put("t_eb_structofent", "parent");
        noNeedQuerys.put("t_eb_viewmember", "parent");
        noNeedQuerys.put("t_eb_structofdefined", "parent");
        noNeedQuerys.put("t_eb_structofaccount", "parent");
        // The template table is the one entry whose field is not parent.
        noNeedQuerys.put("t_eb_template", "dimrelationinfo2");
    }

}
