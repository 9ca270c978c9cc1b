// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

public class ChatEvent {

    public void setCancel(boolean cancel) {
    }
}
