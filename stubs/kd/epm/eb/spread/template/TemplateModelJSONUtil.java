// Stand-in, not the real class: a template model as JSON, in the format of FixtemplateSerializerUtil (no spreadsheet engine); a dynamic
// template's JSON also has "classNameMap" (the classes of its model and of its base info) and "templateBaseInfo" ({"id","number","name",
// "catalog","modelid","datasetid"}: what its base info keeps), which parseITemplateModel reads back.
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String templateData) {
        ITemplateModel model = FixtemplateSerializerUtil.read(templateData);
        JSONObject json = templateData == null || templateData.trim().isEmpty() ? new JSONObject() : JSON.parseObject(templateData);
        JSONObject classes = json.getJSONObject("classNameMap");
        JSONObject info = json.getJSONObject("templateBaseInfo");
        if (classes != null && info != null && BgTemplate.class.getName().equals(classes.getString("templateBaseInfo"))) {
            BgTemplate baseInfo = new BgTemplate();
            baseInfo.setId(info.get("id"));
            baseInfo.setNumber(info.get("number"));
            baseInfo.setName(info.get("name"));
            baseInfo.setCatalog(info.getLong("catalog"));
            baseInfo.setModelID(info.get("modelid"));
            baseInfo.setDatasetID(info.get("datasetid"));
            model.setTemplateBaseInfo(baseInfo);
        }
        return model;
    }

    public static String toJSONString(ITemplateModel templateModel) {
        String fixed = FixtemplateSerializerUtil.toJson(templateModel);
        if (!(templateModel instanceof DefaultTemplateModel)) {
            return fixed;
        }
        JSONObject json = new JSONObject(true);
        JSONObject classes = new JSONObject(true);
        classes.put("templateModel", templateModel.getClass().getName());
        json.put("classNameMap", classes);
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        if (baseInfo != null) {
            classes.put("templateBaseInfo", BgTemplate.class.getName());
            JSONObject info = new JSONObject(true);
            info.put("id", baseInfo.getId());
            info.put("number", baseInfo.getNumber());
            info.put("name", baseInfo.getName());
            info.put("catalog", baseInfo.getCatalog());
            info.put("modelid", baseInfo.getModelID());
            info.put("datasetid", baseInfo.getDatasetID());
            json.put("templateBaseInfo", info);
        }
        json.putAll(JSON.parseObject(fixed, com.alibaba.fastjson.parser.Feature.OrderedField));
        return json.toJSONString();
    }
}
