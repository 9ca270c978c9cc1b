// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.central;

public class CentralizedServiceImpl {

    public static CentralizedServiceImpl getInstance() {
        return new CentralizedServiceImpl();
    }

    public ContralVO getContral(Long id) {
        return null;
    }

    public void saveContral(ContralVO contralVO) {
    }

    public void changeContralStatus(Object object, Long modelId, boolean status) {
    }
}
