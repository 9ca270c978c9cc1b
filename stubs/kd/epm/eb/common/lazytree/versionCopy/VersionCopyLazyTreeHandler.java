// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.versionCopy;

public class VersionCopyLazyTreeHandler {

    public VersionCopyLazyTreeHandler() {
    }

    public VersionCopyLazyTreeHandler(Object model) {
    }
}
