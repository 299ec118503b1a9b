// Stand-in for androidx.viewbinding (no reachable registry serves it): only what the binding
// classes in com.valdatro.platform.databinding call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: it holds the views of one layout and hands out its root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
