// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance. The
// column settings of a template are a map per property type (column key → setting), read from the settings kept in the
// store (records "eb_applytemplatecolcfg" of the stand-in: applytemplateid, colkey, edittype, aggregate, summarydisplay
// holding ColCfgPropEnum names), empty where none is kept; getColCfgListByTemplateId gives those records as entities, save
// stores entities as such records.
package kd.epm.eb.business.applytemplate.config.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

public class ApplyTemplateColCfgService {

    public static ApplyTemplateColCfgService getInstance() {
        return new ApplyTemplateColCfgService();
    }

    public void saveColCfg(List saveData, Long templateId) {
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateIdFromDB(Long templateId) {
        return null;
    }

    public Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> queryColCfgMapByTemplateId(Long tempId, FormTypeEnum formTypeEnum) {
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> map = new java.util.EnumMap<>(ColCfgPropTypeEnum.class);
        for (ColCfgPropTypeEnum type : ColCfgPropTypeEnum.values()) {
            map.put(type, new java.util.HashMap<>());
        }
        for (kd.bos.dataentity.entity.DynamicObject cfg : kd.bos.runner.Store.find("eb_applytemplatecolcfg",
                new kd.bos.orm.query.QFilter("applytemplateid", "=", tempId), null, 0)) {
            if (cfg.getString("edittype") != null && !cfg.getString("edittype").isEmpty()) {
                map.get(ColCfgPropTypeEnum.EDIT_TYPE).put(cfg.getString("colkey"), ColCfgPropEnum.valueOf(cfg.getString("edittype")));
            }
            if (cfg.getString("summarydisplay") != null && !cfg.getString("summarydisplay").isEmpty()) {
                map.get(ColCfgPropTypeEnum.SUMMARYDISPLAY).put(cfg.getString("colkey"), ColCfgPropEnum.valueOf(cfg.getString("summarydisplay")));
            }
        }
        return map;
    }

    public Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> queryColAuditTrailAllCfgByTemplateId(Set templateIds, FormTypeEnum byBillType) {
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> map = new java.util.HashMap<>(); // no audit-trail settings kept: none per template
        for (Object id : templateIds) {
            map.put(Long.valueOf(String.valueOf(id)), new java.util.HashMap<>());
        }
        return map;
    }

    public List<ApplyTemplateColCfgEntity> getColCfgListByTemplateId(Long tempId) {
        List<ApplyTemplateColCfgEntity> list = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject cfg : kd.bos.runner.Store.find("eb_applytemplatecolcfg",
                new kd.bos.orm.query.QFilter("applytemplateid", "=", tempId), null, 0)) {
            ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
            entity.setApplytemplateid(cfg.getLong("applytemplateid"));
            entity.setColkey(cfg.getString("colkey"));
            entity.setEdittype(cfg.getString("edittype"));
            entity.setAggregate(cfg.getString("aggregate"));
            entity.setSummarydisplay(cfg.getString("summarydisplay"));
            list.add(entity);
        }
        return list;
    }

    public FormTypeEnum getFormTypeEnumByBillType(Object number) {
        return null;
    }

    public Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> queryColCfgMapByTemplateIds(List templateIds, FormTypeEnum formTypeEnumByBillType) {
        Map<Long, Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>>> map = new java.util.HashMap<>();
        for (Object id : templateIds) {
            map.put((Long) id, queryColCfgMapByTemplateId((Long) id, formTypeEnumByBillType));
        }
        return map;
    }

    public void save(List copyColCfgList) {
        for (Object o : copyColCfgList) {
            ApplyTemplateColCfgEntity entity = (ApplyTemplateColCfgEntity) o;
            kd.bos.dataentity.entity.DynamicObject cfg = kd.bos.runner.Store.newObject("eb_applytemplatecolcfg");
            cfg.set("id", kd.bos.runner.Store.newId());
            cfg.set("applytemplateid", entity.getApplytemplateid());
            cfg.set("colkey", entity.getColkey());
            cfg.set("edittype", entity.getEdittype());
            cfg.set("aggregate", entity.getAggregate());
            cfg.set("summarydisplay", entity.getSummarydisplay());
            kd.bos.runner.Store.save(cfg);
        }
    }

    public void deletes(Set collect) {
    }
}
