// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread.event;

import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent {

    public SpreadEvent() {
    }

    public SpreadEvent(Object spread, Object spreadPostDataInfo) {
    }

    public Object getSource() {
        return null;
    }

    public SpreadPostDataInfo getPostData() {
        return null;
    }
}
