// Stand-in for the platform: the open views by page id.
package kd.bos.mvc;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The open views. */
    public Collection<IFormView> getViews() {
        return views.values();
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public boolean existView(String pageId) {
        return pageId != null && views.containsKey(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
