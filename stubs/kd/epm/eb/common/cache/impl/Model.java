// Stand-in, not the real class: of(model record or id) reads a model from the runner's store: the epm_model record,
// its epm_dimension records (field model, ordered by dseq) and each dimension's members, the records of the entity in the
// dimension's membermodel field whose dimension (or, without one, model) is it, linked by their parent field
// (an account member's dataset field gives its data set).
// getDataSourceId gives the record's datasource id. isModelByEB/isModelByBGMD compare reporttype with the app's index; other members keep plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.Map;

public class Model extends BaseCache {

    String reportType;
    Long dataSourceId;
    final Map<Long, Dimension> dimensions = new java.util.LinkedHashMap<>();

    public String getReportType() {
        return reportType;
    }

    public Model() {
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isModelByEB() {
        return kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(reportType);
    }

    public boolean isModelByNewEB() {
        return false;
    }

    public Map<Long, Dimension> getDimensions() {
        return dimensions;
    }

    public Dimension getDimension(String rowDimKey) {
        return dimensions.values().stream().filter(d -> d.number != null && d.number.equals(rowDimKey)).findFirst().orElse(null);
    }

    public void setId(Long modelId) {
        id = modelId;
    }

    public void setNumber(String modelNumber) {
        number = modelNumber;
    }

    public void setDataSourceId(Long sourceId) {
        dataSourceId = sourceId;
    }

    public void setReportType(String type) {
        reportType = type;
    }

    public static Model of(Object dynamicObject) {
        kd.bos.dataentity.entity.DynamicObject rec = dynamicObject instanceof kd.bos.dataentity.entity.DynamicObject
                ? (kd.bos.dataentity.entity.DynamicObject) dynamicObject : kd.bos.runner.Store.byId("epm_model", dynamicObject);
        Model model = new Model();
        if (rec == null) {
            model.id = dynamicObject instanceof Number ? ((Number) dynamicObject).longValue() : null;
            return model;
        }
        model.id = rec.getLong("id");
        model.number = rec.getString("number");
        model.name = rec.getString("name");
        model.reportType = rec.getString("reporttype");
        model.dataSourceId = refId(rec.get("datasource"));
        for (kd.bos.dataentity.entity.DynamicObject d : kd.bos.runner.Store.find("epm_dimension", null, "dseq", 0)) {
            if (!model.id.equals(refId(d.get("model")))) {
                continue;
            }
            Dimension dim = new Dimension();
            dim.id = d.getLong("id");
            dim.number = d.getString("number");
            dim.name = d.getString("name");
            dim.shortNumber = d.getString("shortnumber");
            dim.memberModel = d.getString("membermodel");
            dim.seq = d.getInt("dseq");
            dim.preset = d.getBoolean("issysdimension");
            model.dimensions.put(dim.id, dim);
            Map<Long, Member> byId = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.runner.Store.find(dim.memberModel, null, "dseq", 0)) {
                Object owner = m.get("dimension") != null ? refId(m.get("dimension")) : refId(m.get("model"));
                if (!(m.get("dimension") != null ? dim.id : model.id).equals(owner)) {
                    continue;
                }
                Member member = new Member();
                member.id = m.getLong("id");
                member.number = m.getString("number");
                member.name = m.getString("name");
                member.seq = m.getInt("dseq");
                member.longNumber = m.getString("longnumber");
                member.disable = m.getBoolean("disable");
                member.datasetId = refId(m.get("dataset"));
                member.datatype = m.getString("datatype");
                member.aggType = m.getString("aggoprt");
                member.dimension = dim;
                byId.put(member.id, member);
                dim.members.add(member);
            }
            for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.runner.Store.find(dim.memberModel, null, "dseq", 0)) {
                Member member = byId.get(m.getLong("id"));
                Member parent = member == null ? null : byId.get(refId(m.get("parent")));
                if (parent != null) {
                    member.parent = parent;
                    parent.children.add(member);
                }
            }
            for (Member member : dim.members) {
                if (member.longNumber == null && member.parent == null) {
                    member.iterate(m -> m.longNumber = m.parent == null ? m.number : m.parent.longNumber + "!" + m.number);
                }
                if (member.parent == null) {
                    member.iterate(m -> m.level = m.parent == null ? 1 : m.parent.level + 1);
                }
            }
        }
        return model;
    }

    private static Long refId(Object ref) {
        Object id = ref instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) ref).getPkValue() : ref;
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    public String getName() {
        return name;
    }

    public boolean isModelByBGMD() {
        return kd.epm.eb.common.enums.ApplicationTypeEnum.isBGMD(reportType);
    }

    public java.util.List<Dimension> getDimension() {
        return new java.util.ArrayList<>(dimensions.values());
    }

    public Object getDimensionNums() {
        return null;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public Long getLevelLong() {
        return null;
    }
}
