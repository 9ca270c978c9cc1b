// Stand-in, not the real class: only what this project calls; the GPT platform calls invokeAction (the runner's gpt: event).
package kd.bos.form.gpt;

public interface IGPTAction {

    java.util.Map<String, String> invokeAction(String action, java.util.Map<String, String> params);
}
