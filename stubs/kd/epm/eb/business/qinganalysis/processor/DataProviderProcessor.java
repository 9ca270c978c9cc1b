// Stand-in, not the real class: only what this project calls. A QingAnalysis data source's meta and rows from its saved
// layout (the record's data: text, hidden and value fields) over the OLAP stand-in's cells of its data set: a text column
// per text field (the member's name), then a number column per value: each entry of the value-field config, else each
// leaf member of the value fields' dimensions; the members given on a field keep only the cells of those members; a
// row per combination of the text fields' members, each value the sum of its cells (with filterempty, rows without a
// value other than 0 are left out). QingAnalysisDSQuery hands a page of the rows to getQingData.
package kd.epm.eb.business.qinganalysis.processor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class DataProviderProcessor {

    private QingAnalysisDS ds;
    private final QingData qingData = new QingData();

    public DataProviderProcessor() {
    }

    public DataProviderProcessor(Object qingAnalysisDS) {
        this.ds = (QingAnalysisDS) qingAnalysisDS;
    }

    public QingMeta buildQingMeta(String dsName) {
        QingMeta meta = new QingMeta();
        for (DimensionDto text : ds.getDataModel().getTextFields()) {
            DynamicObject dimension = dimension(text.getDimNumber());
            meta.addColumn(text.getDimNumber(), dimension == null ? text.getDimNumber() : dimension.getString("name"), "text");
        }
        for (ValueFieldConfigDto value : values()) {
            meta.addColumn(value.getKey(), value.getName(), "number");
        }
        return meta;
    }

    public QingData getQingData() {
        return qingData;
    }

    /** All rows of the data source, in the order of their first cell. */
    public List<Object[]> rows() {
        DsDataModel layout = ds.getDataModel();
        Map<String, List<String>> range = new LinkedHashMap<>();
        List<DimensionDto> fields = new ArrayList<>(layout.getTextFields());
        fields.addAll(layout.getHideFields());
        fields.stream().filter(f -> f.getMembers() != null && !f.getMembers().isEmpty())
                .forEach(f -> range.put(f.getDimNumber(), f.getMembers().stream().map(DimMemberDto::getNumber).toList()));
        List<ValueFieldConfigDto> values = values();
        int texts = layout.getTextFields().size();
        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        for (DynamicObject cell : ShrekOlapServiceHelper.cells(modelId(), ds.getDataset(), range)) {
            List<Object> key = layout.getTextFields().stream().map(f -> cell.get(f.getDimNumber())).toList();
            Object[] row = rows.computeIfAbsent(key, k -> new Object[texts + values.size()]);
            for (int i = 0; i < texts; i++) {
                DynamicObject member = member(layout.getTextFields().get(i).getDimNumber(), String.valueOf(key.get(i)));
                row[i] = member == null ? key.get(i) : member.getString("name");
            }
            for (int v = 0; v < values.size(); v++) {
                boolean in = values.get(v).getDims().stream().allMatch(d -> d.getMembers().stream().anyMatch(m -> m.getNumber().equals(cell.get(d.getDimNumber()))));
                if (in && cell.get("FMONEY") instanceof BigDecimal) {
                    row[texts + v] = row[texts + v] == null ? cell.get("FMONEY") : ((BigDecimal) row[texts + v]).add((BigDecimal) cell.get("FMONEY"));
                }
            }
        }
        List<Object[]> found = new ArrayList<>(rows.values());
        if (Boolean.TRUE.equals(ds.getFilterEmpty())) {
            found.removeIf(r -> java.util.Arrays.stream(r, texts, r.length).allMatch(v -> v == null || ((BigDecimal) v).signum() == 0));
        }
        return found;
    }

    /** The value columns: the layout's value-field config, else one for each leaf member of the value fields' dimensions. */
    private List<ValueFieldConfigDto> values() {
        DsDataModel layout = ds.getDataModel();
        if (layout.getValueFieldConf() != null && !layout.getValueFieldConf().isEmpty()) {
            return layout.getValueFieldConf();
        }
        List<ValueFieldConfigDto> values = new ArrayList<>();
        for (String number : layout.getValueFields()) {
            DynamicObject dimension = dimension(number);
            List<DynamicObject> members = dimension == null ? List.of()
                    : Store.find(dimension.getString("membermodel"), new QFilter("dimension", "=", dimension.getPkValue()), "dseq", 0);
            for (DynamicObject member : members) {
                if (members.stream().noneMatch(m -> m.get("parent") instanceof DynamicObject && member.getPkValue().equals(((DynamicObject) m.get("parent")).getPkValue()))) {
                    DimMemberDto memberDto = new DimMemberDto();
                    memberDto.setNumber(member.getString("number"));
                    DimensionDto dimensionDto = new DimensionDto();
                    dimensionDto.setDimNumber(number);
                    dimensionDto.setMembers(List.of(memberDto));
                    ValueFieldConfigDto value = new ValueFieldConfigDto();
                    value.setKey(member.getString("number"));
                    value.setName(member.getString("name"));
                    value.addDim(dimensionDto);
                    values.add(value);
                }
            }
        }
        return values;
    }

    private Long modelId() {
        return kd.epm.eb.common.utils.IDUtils.toLong(ds.getValues().get("modelid"));
    }

    private DynamicObject dimension(String number) {
        return Store.find("epm_dimension", new QFilter[] {new QFilter("model", "=", modelId()), new QFilter("number", "=", number)}, null, 1)
                .stream().findFirst().orElse(null);
    }

    private DynamicObject member(String dimension, String number) {
        DynamicObject dim = dimension(dimension);
        return dim == null ? null : Store.find(dim.getString("membermodel"), new QFilter[] {new QFilter("dimension", "=", dim.getPkValue()),
                new QFilter("number", "=", number)}, null, 1).stream().findFirst().orElse(null);
    }
}
