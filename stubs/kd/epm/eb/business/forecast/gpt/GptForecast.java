// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class GptForecast {

    public GptForecast() {
    }

    public GptForecast(String param, boolean isPredictAction) {
    }

    public List<Long> doPredict() {
        return null;
    }

    public JSONObject getPredData(Object value) {
        return null;
    }
}
