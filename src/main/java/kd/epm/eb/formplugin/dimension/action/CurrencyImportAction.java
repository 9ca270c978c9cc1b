/*
 * Imports currencies picked in a selection list as members of the model's currency dimension tree.
 * The first action parameter holds the picked rows. Rows whose number breaks the coding rule, or
 * already exists in the model's currency tree, are dropped. The remaining rows become members
 * under the root member numbered "Currency" and are saved in their own transaction. After that the
 * dimension is rechecked, and if the model needs OLAP DML the saved members are also added to the
 * cube datasets.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class CurrencyImportAction extends MemberPermAction {

    public CurrencyImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        Object[] actionParams = this.getActionParams();
        if (actionParams == null || actionParams.length == 0) {
            this.getStats().addInfo("action params data is null.");
            return;
        }
        Object returnData = actionParams[0];
        if (returnData == null) {
            this.getStats().addInfo("return data is null.");
            return;
        }
        long modelId = this.getDimInfo().getModel().getId();
        long diemsionId = this.getDimInfo().getDimension().getId();

        // Only the first parameter is read, and it is cast directly, so a parameter of another
        // type fails here rather than being skipped.
        ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;

        List<String> numberList = new ArrayList<>(16);
        // Collects every member number already in the model's currency tree, once, so that
        // checkCurrencyNumbers can reject duplicates without querying per row.
        DynamicObjectCollection collections = QueryServiceHelper.query("epm_currencymembertree",
                "number", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject obj : collections) {
            numberList.add(obj.getString("number"));
        }

        //过滤不符合预算编码规则的导入成员
        List<ListSelectedRow> selectedRows = collection.stream()
             .filter(row -> checkCurrencyNumbers(row.getNumber(), numberList))
             .collect(Collectors.toList());

        Long rootMemberId = DimensionServiceHelper.queryMemberIdByNumber("epm_currencymembertree", modelId, "Currency").getLong("id");
        // dseq is the next sequence under the root and is raised once per created member, so
        // members get consecutive sequences, e.g. a start of 7 with three rows gives 7, 8 and 9.
        int dseq = DimensionServiceHelper.getDSeq(rootMemberId, "epm_currencymembertree");
        List<DynamicObject> memberList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            DynamicObject dynamicObject = DimensionServiceHelper.createCurrencyMember(modelId, diemsionId, row.getNumber(),
                    row.getName(), rootMemberId, MemberSourceEnum.SYSTEM_IMPORT, dseq);
            memberList.add(dynamicObject);
            dseq++;
        }

        Object[] objs;
        // The save runs in a new transaction; on any failure it is marked for rollback and
        // rethrown as KDBizException, so none of the batch is committed and the later steps never
        // run.
        try (TXHandle requiresNew = TX.requiresNew("currencyImport")) {
            try {
                objs = SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                log.error("importSysCurrency-error:", e);
                requiresNew.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // The tip appears only after a successful save and only if filtering removed rows, e.g. 5
        // picked and 3 kept.
        if (selectedRows.size() < collection.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("已过滤不符合预算编码规则的导入成员。",
                    "DimensionManagerList_37", "epm-eb-formplugin"));
        }

        CubeUtils.get().checkDimension(modelId, diemsionId);

        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        // Cube members are added only when the save returned objects and the model is flagged for
        // OLAP DML; the saved objects, not memberList, are passed on.
        if (objs != null && objs.length > 0 && ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, "Currency");
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets, SysDimensionEnum.Currency.getNumber(), Member.of(Arrays.asList((DynamicObject[]) objs), false), ShrekConfigServiceHelper.getDefaultConfig(model));
        }
    }

    /**
     * Returns true only for a number that passes every rule: it is non-blank; it uses only
     * letters, digits, underscore and dot; it does not start with underscore or dot; it has no
     * ".."; it is not other, all, none or null in any case; and it is absent from numberList. The
     * numberList check is case-sensitive. For example "USD" passes if new, while "_USD", ".USD",
     * "A..B" and "ALL" fail.
     */
    private boolean checkCurrencyNumbers(String name, List<String> numberList){
        if(name == null || StringUtils.isEmpty(name.trim())){
            return false;
        }

        // The pattern is compiled on every call, once per selected row.
        String regEx = "^(?!_)[a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return false;
        }
        if(name.contains("..")||name.startsWith(".")){
            return false;
        }
        if(name.equalsIgnoreCase("other") || name.equalsIgnoreCase("all") ||name.equalsIgnoreCase("none") || name.equalsIgnoreCase("null")){
            return false;
        }

        return !(numberList.contains(name));
    }
}
