// Stand-in, not the real class: writes a FixTemplateModel as JSON and reads it back (no spreadsheet engine):
// {"pagedims":[{"dim":..,"members":[..]}], "viewpoints":[{"dim":..,"member":..}], "hidedims":[..],
//  "areas":[{"range":"A1:C3","start":"1:1" (data start in the area, col:row),"rowdims":[..],"coldims":[..],"members":{dim:[..]},"viewpoints":[..]}],
//  "rowcoldims":[..], "filterdims":[..], "dimviews":{dim:id}, "spreadserial":"..", "hidemetric":false};
// a dimension is its number or {"id","number","name","membermodel"}, a member its number or {"id","number","name","scope"} (scope: the member alone
// unless given).
package kd.epm.eb.spread.template.afix.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;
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
            areas.add(area);
        }
        json.put("areas", areas);
        json.put("rowcoldims", templateModel.getRowcolDims());
        json.put("filterdims", templateModel.getFilterDims());
        json.put("dimviews", templateModel.getDimemsionViews());
        json.put("spreadserial", templateModel.getSpreadSerial());
        json.put("hidemetric", templateModel.getIsHideMetric());
        return json.toJSONString();
    }

    public static ITemplateModel read(Object string) {
        FixTemplateModel model = new FixTemplateModel();
        JSONObject json = string == null || String.valueOf(string).trim().isEmpty() ? new JSONObject() : JSON.parseObject(String.valueOf(string));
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
        return model;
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
