// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

public class PredictGuideService {

    public static PredictGuideService getInstance() {
        return new PredictGuideService();
    }

    public boolean isNeedGuide() {
        return false;
    }

    public void save() {
    }
}
