// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.userremember.service;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;

public class UserRememberService {

    public static UserRememberService getInstance() {
        return new UserRememberService();
    }

    public void deleteUserRemember(Object object, String string) {
    }

    public UserRememberEntity getUserRemember(String userRememberKey, String keyGroup) {
        return null;
    }

    public void saveRemember(String userRememberKey, String value, String keyGroup) {
    }

    public void saveRemember(String userRememberKey, int pageRow, String keyGroup) {
    }
}
