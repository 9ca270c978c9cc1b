// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; load gives the
// parameters of a GPT action: the fields of the store's eb_gptparam record whose number is the action (none when there is no such record).
package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSONObject;

public class GptParamService {

    public static GptParamService getInstance() {
        return new GptParamService();
    }

    public JSONObject load(String action) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> found = kd.bos.runner.Store.find("eb_gptparam",
                new kd.bos.orm.query.QFilter("number", "=", action), null, 1);
        JSONObject param = new JSONObject();
        if (found.isEmpty()) {
            return param;
        }
        found.get(0).getValues().forEach((k, v) -> param.put(k, v == null ? null : v.toString()));
        return param;
    }
}
