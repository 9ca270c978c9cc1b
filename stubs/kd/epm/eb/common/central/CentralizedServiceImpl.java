// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getContral
// reads a control scheme (an eb_centralized_entity record of the store), saveContral writes one (a new record where its id
// is 0): number, description, model, bussmodel, dimension, accounts (multi-base-data of account members), status (enable),
// modifier and modify time (a new one's creator and create time too), and a row of orgrange per cell: entity (its target
// organisation), dimensionrange (its members) and entityrange (its organisation members), member numbers joined by ",".
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class CentralizedServiceImpl {

    private static final String ENTITY = "eb_centralized_entity";

    public static CentralizedServiceImpl getInstance() {
        return new CentralizedServiceImpl();
    }

    public ContralVO getContral(Long id) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        ContralVO contral = new ContralVO();
        contral.setId(record.getLong("id"));
        contral.setNumber(record.getString("number"));
        contral.setDescription(record.get("description"));
        contral.setModelId(record.getLong("model"));
        contral.setBussinessModelId(record.getLong("bussmodel"));
        DynamicObject dimension = record.getDynamicObject("dimension");
        contral.setControlDimension(new Dimension(dimension.getLong("id"), dimension.getString("name"), dimension.getString("number")));
        contral.setAccountMembers(record.getDynamicObjectCollection("accounts").stream()
                .map(row -> Member.loadFromDynamicObject(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList()));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(contral.getModelId());
        ArrayList<ContralCell> cells = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("orgrange")) {
            ContralCell cell = new ContralCell();
            cell.setTargetEntity(row.getLong("entity"));
            cell.setMembers(CentralizedUtils.mbgRangeString(cache, dimension.getString("number"), contral.getBussinessModelId(), row.getString("dimensionrange")));
            cell.setOrgMembers(CentralizedUtils.mbgRangeString(cache, SysDimensionEnum.Entity.getNumber(), contral.getBussinessModelId(), row.getString("entityrange")));
            cells.add(cell);
        }
        contral.setCells(cells);
        contral.setEnable(record.getBoolean("status"));
        return contral;
    }

    public void saveContral(ContralVO contralVO) {
        boolean isNew = contralVO.getId() == null || contralVO.getId() == 0L;
        DynamicObject record = isNew ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : BusinessDataServiceHelper.loadSingle(contralVO.getId(), ENTITY);
        record.set("number", contralVO.getNumber());
        record.set("description", contralVO.getDescription());
        record.set("model", BusinessDataServiceHelper.loadSingle(contralVO.getModelId(), "epm_model"));
        record.set("bussmodel", BusinessDataServiceHelper.loadSingle(contralVO.getBussinessModelId(), "eb_businessmodel"));
        record.set("dimension", BusinessDataServiceHelper.loadSingle(contralVO.getControlDimension().getId(), "epm_dimension"));
        DynamicObjectCollection accounts = record.getDynamicObjectCollection("accounts");
        accounts.clear();
        for (Member account : contralVO.getAccountMembers()) {
            accounts.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(account.getId(), SysDimensionEnum.Account.getMemberTreemodel()));
        }
        DynamicObjectCollection rows = record.getDynamicObjectCollection("orgrange");
        rows.clear();
        for (ContralCell cell : contralVO.getCells()) {
            DynamicObject row = rows.addNew();
            row.set("entity", cell.getTargetEntity() == null ? null : BusinessDataServiceHelper.loadSingle(cell.getTargetEntity(), SysDimensionEnum.Entity.getMemberTreemodel()));
            row.set("dimensionrange", numbers(cell.getMembers()));
            row.set("entityrange", numbers(cell.getOrgMembers()));
        }
        record.set("status", contralVO.isEnable());
        Long user = kd.bos.context.RequestContext.get().getCurrUserId();
        if (isNew) {
            record.set("creator", user);
            record.set("createtime", new Date());
        }
        record.set("modifier", user);
        record.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static String numbers(List<Member> members) {
        return members == null ? "" : members.stream().map(Member::getNumber).collect(Collectors.joining(","));
    }

    public void changeContralStatus(Object pkId, Long modelId, boolean status) {
    }
}
