// Stand-in for androidx.viewbinding.ViewBinding (the view-binding runtime, not served by the registry).
// Written from its callers: the classes in com.telmetor.databinding implement it.
package androidx.viewbinding;

import android.view.View;

/** A generated binding: gives the root view of the layout it was made for. */
public interface ViewBinding {
    View getRoot();
}
