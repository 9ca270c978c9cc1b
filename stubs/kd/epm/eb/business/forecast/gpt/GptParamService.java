// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSONObject;

public class GptParamService {

    public static GptParamService getInstance() {
        return new GptParamService();
    }

    public JSONObject load(String action) {
        return null;
    }
}
