// Stand-in, not the real class: writes a FixTemplateModel as JSON and reads it back (no spreadsheet engine):
// {"pagedims":[{"dim":..,"members":[..]}], "viewpoints":[{"dim":..,"member":..}], "hidedims":[..],
//  "areas":[{"range":"A1:C3","start":"1:1" (data start in the area, col:row),"rowdims":[..],"coldims":[..],"members":{dim:[..]},"viewpoints":[..],
//  "properties":{dim:[{"id","number","name"}]} (the dimensions' properties shown),"rowheaders"/"colheaders":[{"type":"Dimension"|"Property","number","refdim"}],
//  "floats":[{"row","rowend"}] (its float infos: the float rows' offsets from the data start)}],
//  "rowcoldims":[..], "filterdims":[..], "dimviews":{dim:id}, "spreadserial":"..", "hidemetric":false};
// a dynamic template's model (DefaultTemplateModel) has "type":"dynamic", its area's "rowdims"/"coldims" and "metricinrow", and
// "partitionSetting":{"start":"B3","rows":[{"combine":false,"entries":[{"dim":..,"members":[..]}],"metrics":[..]}],"cols":[..]};
// a dimension is its number or {"id","number","name","membermodel"}, a member its number or {"id","number","name","scope"} (scope: the member alone
// unless given); a "modelid" read sets the model's id.
package kd.epm.eb.spread.template.afix.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class FixtemplateSerializerUtil {

    public static String toJson(ITemplateModel templateModel) {
        if (templateModel == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        JSONArray pages = new JSONArray();
        for (IPageDimensionEntry e : templateModel.getPagemembentry()) {
            JSONObject page = new JSONObject(true);
            page.put("dim", dimension(e.getDimension()));
            JSONArray members = new JSONArray();
            e.getMembers().forEach(m -> members.add(member(m)));
            page.put("members", members);
            pages.add(page);
        }
        json.put("pagedims", pages);
        json.put("viewpoints", viewpoints(templateModel.getViewpointmembentry()));
        json.put("hidedims", viewpoints(templateModel.getHidedimentry()));
        JSONArray areas = new JSONArray();
        for (IMultiAreaSetting a : templateModel.getAreaRanges()) {
            JSONObject area = new JSONObject(true);
            area.put("range", a.getAreaRange());
            area.put("start", a.getStartPosition());
            area.put("rowdims", a.getRowdims());
            area.put("coldims", a.getColdims());
            JSONObject members = new JSONObject(true);
            if (a instanceof MultiAreaSetting) {
                ((MultiAreaSetting) a).getDimMembers().forEach((dim, list) -> {
                    JSONArray array = new JSONArray();
                    list.forEach(m -> array.add(member(m)));
                    members.put(dim, array);
                });
            }
            area.put("members", members);
            area.put("viewpoints", viewpoints(a.getAreaViewpointmembentry()));
            JSONObject properties = new JSONObject(true); // where the area shows properties
            if (a.getDimPropertys() != null && !a.getDimPropertys().isEmpty()) {
                a.getDimPropertys().forEach((dim, list) -> {
                    JSONArray array = new JSONArray();
                    list.forEach(p -> {
                        JSONObject property = new JSONObject(true);
                        property.put("id", p.getId());
                        property.put("number", p.getNumber());
                        property.put("name", p.getName());
                        array.add(property);
                    });
                    properties.put(dim, array);
                });
                area.put("properties", properties);
            }
            if (a.getFloatInfos() != null && !a.getFloatInfos().isEmpty()) {
                JSONArray floats = new JSONArray();
                a.getFloatInfos().forEach(f -> {
                    JSONObject floatInfo = new JSONObject(true);
                    floatInfo.put("row", f.getRow_offset());
                    floatInfo.put("rowend", f.getRowEnd_offset());
                    floats.add(floatInfo);
                });
                area.put("floats", floats);
            }
            if (!a.getRowHeaders().isEmpty() || !a.getColHeaders().isEmpty()) {
                area.put("rowheaders", headers(a.getRowHeaders()));
                area.put("colheaders", headers(a.getColHeaders()));
            }
            areas.add(area);
        }
        json.put("areas", areas);
        json.put("rowcoldims", templateModel.getRowcolDims());
        json.put("filterdims", templateModel.getFilterDims());
        json.put("dimviews", templateModel.getDimemsionViews());
        json.put("spreadserial", templateModel.getSpreadSerial());
        json.put("hidemetric", templateModel.getIsHideMetric());
        if (templateModel instanceof DefaultTemplateModel) {
            json.put("type", "dynamic");
            JSONArray rowdims = new JSONArray();
            templateModel.getAreaRangeEntry().getRowdimensions().forEach(d -> rowdims.add(dimension(d)));
            json.put("rowdims", rowdims);
            JSONArray coldims = new JSONArray();
            templateModel.getAreaRangeEntry().getColdimensions().forEach(d -> coldims.add(dimension(d)));
            json.put("coldims", coldims);
            json.put("metricinrow", templateModel.getAreaRangeEntry().isMetricInRow());
            IPartitionSetting setting = templateModel.getPartitionSetting();
            if (setting != null) {
                JSONObject partitions = new JSONObject(true);
                partitions.put("start", setting.getPartitionInfo() == null ? null : setting.getPartitionInfo().getStartposition());
                partitions.put("rows", partitions(setting.getRowPartition()));
                partitions.put("cols", partitions(setting.getColPartition()));
                json.put("partitionSetting", partitions);
            }
        }
        return json.toJSONString();
    }

    public static ITemplateModel read(Object string) {
        JSONObject json = string == null || String.valueOf(string).trim().isEmpty() ? new JSONObject() : JSON.parseObject(String.valueOf(string));
        ITemplateModel model = "dynamic".equals(json.getString("type")) ? new DefaultTemplateModel() : new FixTemplateModel();
        if (json.get("modelid") != null) {
            model.setModelId(json.get("modelid"));
        }
        for (Object o : array(json, "pagedims")) {
            JSONObject page = (JSONObject) o;
            DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
            entry.setDimension(dimension(page.get("dim")));
            array(page, "members").forEach(m -> entry.addOneMember(member(m)));
            model.addPagemembentry(entry);
        }
        viewpoints(array(json, "viewpoints")).forEach(model::addViewpointmembentry);
        viewpoints(array(json, "hidedims")).forEach(model::addHidedimentry);
        for (Object o : array(json, "areas")) {
            JSONObject a = (JSONObject) o;
            MultiAreaSetting area = new MultiAreaSetting();
            area.setAreaRange(a.getString("range"));
            area.setStartPosition(a.getString("start"));
            array(a, "rowdims").forEach(d -> area.getRowdims().add(String.valueOf(d)));
            array(a, "coldims").forEach(d -> area.getColdims().add(String.valueOf(d)));
            JSONObject members = a.getJSONObject("members");
            if (members != null) {
                members.forEach((dim, list) -> {
                    List<IDimensionMember> ms = new ArrayList<>();
                    ((JSONArray) list).forEach(m -> ms.add(member(m)));
                    area.getDimMembers().put(dim, ms);
                });
            }
            area.getAreaViewpointmembentry().addAll(viewpoints(array(a, "viewpoints")));
            Map<String, List<kd.epm.eb.common.dimension.property.PropertyObj>> properties = new java.util.LinkedHashMap<>();
            JSONObject props = a.getJSONObject("properties");
            if (props != null) {
                props.forEach((dim, list) -> ((JSONArray) list).forEach(p -> properties.computeIfAbsent(dim, k -> new ArrayList<>()).add(
                        new kd.epm.eb.common.dimension.property.PropertyObj(((JSONObject) p).get("id"), ((JSONObject) p).getString("number"), ((JSONObject) p).getString("name")))));
            }
            area.setDimPropertys(properties);
            area.setRowHeaders(headers(array(a, "rowheaders")));
            area.setColHeaders(headers(array(a, "colheaders")));
            array(a, "floats").forEach(f -> {
                MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
                floatInfo.setRow_offset(((JSONObject) f).getIntValue("row"));
                floatInfo.setRowEnd_offset(((JSONObject) f).getIntValue("rowend"));
                area.getFloatInfos().add(floatInfo);
            });
            model.addAreaRange(area);
        }
        List<String> rowcol = new ArrayList<>();
        array(json, "rowcoldims").forEach(d -> rowcol.add(String.valueOf(d)));
        if (rowcol.isEmpty()) { // the dimensions of the areas' rows and columns
            model.getAreaRanges().forEach(a -> {
                a.getRowdims().stream().filter(d -> !rowcol.contains(d)).forEach(rowcol::add);
                a.getColdims().stream().filter(d -> !rowcol.contains(d)).forEach(rowcol::add);
            });
        }
        model.setRowcolDims(rowcol);
        List<String> filter = new ArrayList<>();
        array(json, "filterdims").forEach(d -> filter.add(String.valueOf(d)));
        model.setFilterDims(filter);
        Map<String, Long> views = new HashMap<>();
        JSONObject dimviews = json.getJSONObject("dimviews");
        if (dimviews != null) {
            dimviews.forEach((k, v) -> views.put(k, v == null ? null : Long.valueOf(String.valueOf(v))));
        }
        model.setDimemsionViews(views);
        model.setSpreadSerilal(json.get("spreadserial"));
        model.setIsHideMetric(json.getBooleanValue("hidemetric"));
        if (model instanceof DefaultTemplateModel) {
            array(json, "rowdims").forEach(d -> model.getAreaRangeEntry().addRowdimension(dimension(d)));
            array(json, "coldims").forEach(d -> model.getAreaRangeEntry().addColdimension(dimension(d)));
            model.getAreaRangeEntry().setMetricInRow(json.get("metricinrow"));
            JSONObject partitions = json.getJSONObject("partitionSetting");
            if (partitions != null) {
                DefaultPartitionSetting setting = new DefaultPartitionSetting();
                setting.setPartitionInfo(new PartitionInfo(partitions.getString("start"), null));
                setting.setRowPartition(partitions(array(partitions, "rows")));
                setting.setColPartition(partitions(array(partitions, "cols")));
                model.setPartitionSetting(setting);
            }
        }
        return model;
    }

    private static JSONArray partitions(List<RowColPartition> partitions) {
        JSONArray array = new JSONArray();
        for (RowColPartition p : partitions) {
            JSONObject partition = new JSONObject(true);
            partition.put("combine", p.isCombine());
            JSONArray entries = new JSONArray();
            for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                JSONObject entry = new JSONObject(true);
                entry.put("dim", e.getDimension() == null ? null : dimension(e.getDimension()));
                JSONArray members = new JSONArray();
                e.getMembers().forEach(m -> members.add(member(m)));
                entry.put("members", members);
                entries.add(entry);
            }
            partition.put("entries", entries);
            JSONArray metrics = new JSONArray();
            p.getMetricDimMmebers().forEach(m -> metrics.add(member(m)));
            partition.put("metrics", metrics);
            array.add(partition);
        }
        return array;
    }

    private static List<RowColPartition> partitions(JSONArray array) {
        List<RowColPartition> list = new ArrayList<>();
        for (Object o : array) {
            JSONObject json = (JSONObject) o;
            RowColPartition p = new RowColPartition();
            p.setCombine(json.getBooleanValue("combine"));
            for (Object e : array(json, "entries")) {
                DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
                entry.setDimension(dimension(((JSONObject) e).get("dim")));
                array((JSONObject) e, "members").forEach(m -> entry.addOneMember(member(m)));
                p.addOneRowColDimensionEntry(entry);
            }
            for (Object m : array(json, "metrics")) {
                DefaultMetricDimMmeber metric = new DefaultMetricDimMmeber();
                DefaultDimMember member = member(m);
                metric.setId(member.getId());
                metric.setNumber(member.getNumber());
                metric.setName(member.getName());
                metric.setScope(member.getScope());
                p.getMetricDimMmebers().add(metric);
            }
            list.add(p);
        }
        return list;
    }

    /** Headers as {"type": "Dimension" or "Property", "number", "refdim" (a property's dimension)}. */
    private static JSONArray headers(List<kd.epm.eb.spread.template.headerarea.IHeaderInfo> headers) {
        JSONArray array = new JSONArray();
        for (kd.epm.eb.spread.template.headerarea.IHeaderInfo h : headers) {
            JSONObject header = new JSONObject(true);
            header.put("type", h.getType());
            header.put("number", h.getNumber());
            header.put("refdim", h instanceof kd.epm.eb.spread.template.headerarea.HeaderInfo ? ((kd.epm.eb.spread.template.headerarea.HeaderInfo) h).getRefDim() : null);
            array.add(header);
        }
        return array;
    }

    private static List<kd.epm.eb.spread.template.headerarea.IHeaderInfo> headers(JSONArray array) {
        List<kd.epm.eb.spread.template.headerarea.IHeaderInfo> headers = new ArrayList<>();
        array.forEach(o -> headers.add(new kd.epm.eb.spread.template.headerarea.HeaderInfo(null, ((JSONObject) o).getString("number"), null,
                ((JSONObject) o).getString("type"), ((JSONObject) o).getString("refdim"), null)));
        return headers;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static JSONArray viewpoints(List<IViewPointDimensionEntry> entries) {
        JSONArray array = new JSONArray();
        for (IViewPointDimensionEntry e : entries) {
            JSONObject vp = new JSONObject(true);
            vp.put("dim", dimension(e.getDimension()));
            vp.put("member", e.getMember() == null ? null : member(e.getMember()));
            array.add(vp);
        }
        return array;
    }

    private static List<IViewPointDimensionEntry> viewpoints(JSONArray array) {
        List<IViewPointDimensionEntry> list = new ArrayList<>();
        for (Object o : array) {
            JSONObject vp = (JSONObject) o;
            DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
            entry.setDimension(dimension(vp.get("dim")));
            if (vp.get("member") != null) {
                entry.setMember(member(vp.get("member")));
            }
            list.add(entry);
        }
        return list;
    }

    private static JSONObject dimension(IDimension d) {
        JSONObject json = new JSONObject(true);
        json.put("id", d.getId());
        json.put("number", d.getNumber());
        json.put("name", d.getName());
        json.put("membermodel", d.getMemberModel());
        return json;
    }

    private static DefaultDimension dimension(Object o) {
        DefaultDimension d = new DefaultDimension();
        if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            d.setId(json.get("id"));
            d.setNumber(json.getString("number"));
            d.setName(json.getString("name"));
            d.setMemberModel(json.getString("membermodel"));
        } else {
            d.setNumber(o);
        }
        return d;
    }

    private static JSONObject member(IDimensionMember m) {
        JSONObject json = new JSONObject(true);
        json.put("id", m.getId());
        json.put("number", m.getNumber());
        json.put("name", m.getName());
        json.put("scope", m.getScope());
        return json;
    }

    private static DefaultDimMember member(Object o) {
        DefaultDimMember m = new DefaultDimMember();
        if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            m.setId(json.get("id"));
            m.setNumber(json.getString("number"));
            m.setName(json.getString("name"));
            m.setScope(json.get("scope") == null ? kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex() : json.get("scope"));
        } else {
            m.setNumber(o);
            m.setScope(kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex());
        }
        return m;
    }
}
