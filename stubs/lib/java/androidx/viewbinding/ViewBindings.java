// Stand-in for androidx.viewbinding.ViewBindings (the view-binding runtime, not served by the registry).
// Written from its callers: the bind(View) methods in com.telmetor.databinding.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookup helper used by the binding classes. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /**
     * Looks for the view with this id below rootView: each child's subtree is searched in turn
     * (rootView itself is not a candidate). Returns null when none has the id.
     */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
