// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }

    default void upload(UploadEvent event) {
    }
}
