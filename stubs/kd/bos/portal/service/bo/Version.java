// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.portal.service.bo;

public class Version {

    public String getProductNumber() {
        return null;
    }

    public String getVersion() {
        return null;
    }
}
