// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast;

public class PredictGuideService {

    public static PredictGuideService getInstance() {
        return null;
    }

    public boolean isNeedGuide() {
        return false;
    }

    public void save() {
    }
}
