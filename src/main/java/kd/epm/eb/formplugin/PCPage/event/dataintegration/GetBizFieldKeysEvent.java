package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import java.util.Set;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class GetBizFieldKeysEvent extends PCPageEvent {

    public GetBizFieldKeysEvent() {
    }

    public void setBizFieldKeys(Set allBizField) {
    }

    public Object getBizFieldKeys() {
        return null;
    }
}
