// Stand-in, not the real class: the page cache of a page id, a map (the runner's page cache).
package kd.bos.mvc.cache;

public class PageCache extends kd.bos.runner.RunnerPageCache {

    private String pageId;

    public PageCache() {
    }

    public PageCache(Object parentPageId) {
        super(parentPageId == null ? null : String.valueOf(parentPageId));
        this.pageId = parentPageId == null ? null : String.valueOf(parentPageId);
    }

    public String getPageId() {
        return pageId;
    }
}
