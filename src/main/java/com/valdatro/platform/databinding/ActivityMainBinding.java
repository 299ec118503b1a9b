/*
 * Binds the main screen's layout to typed fields. inflate expands R.layout.activity_main into a
 * LinearLayout root and passes it to bind. bind resolves nine child views, including the two
 * RecyclerViews appGrid and categoryTabs, before building the binding. The private constructor is
 * reached only after all lookups return non-null, so callers can use every field without null
 * checks. The first absent ID in lookup order ends bind with a NullPointerException that carries
 * that resource name.
 */
package com.valdatro.platform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdatro.platform.R;

/**
 * 类型化的 ViewBinding，将所有布局视图保存为 public final 字段。
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of activity_main, cast from the inflated view in bind and returned unchanged by
     * getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView accountStatus;
    /**
     * The two RecyclerViews are looked up by ID like the text views. A view of a different class
     * under that ID fails the typed assignment in bind with ClassCastException.
     */
    @NonNull
    public final RecyclerView appGrid;
    @NonNull
    public final RecyclerView categoryTabs;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final TextView emptyText;
    @NonNull
    public final TextView sectionCount;
    @NonNull
    public final TextView sectionTitle;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView timeText;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView accountStatus, @NonNull RecyclerView appGrid, @NonNull RecyclerView categoryTabs, @NonNull TextView dateText, @NonNull TextView emptyText, @NonNull TextView sectionCount, @NonNull TextView sectionTitle, @NonNull TextView statusText, @NonNull TextView timeText) {
        this.rootView = rootView;
        this.accountStatus = accountStatus;
        this.appGrid = appGrid;
        this.categoryTabs = categoryTabs;
        this.dateText = dateText;
        this.emptyText = emptyText;
        this.sectionCount = sectionCount;
        this.sectionTitle = sectionTitle;
        this.statusText = statusText;
        this.timeText = timeText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and no attachment; the caller puts getRoot() into the
        // hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only so the inflater can derive layout parameters. Attaching is done
        // separately with addView, so that root, not parent, reaches bind. With attachToParent
        // true, a null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Updated before each lookup; after a break it still holds the ID that failed, which the
        // code after the block turns into a resource name.
        int id;
        // Labeled block used as an early exit: every break jumps past the return and straight to
        // the throw.
        missingId: {
            id = R.id.accountStatus;
            TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
            if (accountStatus == null) {
                break missingId;
            }
            id = R.id.appGrid;
            RecyclerView appGrid = ViewBindings.findChildViewById(rootView, id);
            if (appGrid == null) {
                break missingId;
            }
            id = R.id.categoryTabs;
            RecyclerView categoryTabs = ViewBindings.findChildViewById(rootView, id);
            if (categoryTabs == null) {
                break missingId;
            }
            id = R.id.dateText;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }
            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }
            id = R.id.sectionCount;
            TextView sectionCount = ViewBindings.findChildViewById(rootView, id);
            if (sectionCount == null) {
                break missingId;
            }
            id = R.id.sectionTitle;
            TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
            if (sectionTitle == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.timeText;
            TextView timeText = ViewBindings.findChildViewById(rootView, id);
            if (timeText == null) {
                break missingId;
            }
            // Lookup order matches constructor argument order, which is also the order in which a
            // missing view is reported.
            return new ActivityMainBinding((LinearLayout) rootView, accountStatus, appGrid, categoryTabs, dateText, emptyText, sectionCount, sectionTitle, statusText, timeText);
        }
        // Only reached through break; the message names the resource, such as
        // com.valdatro.platform:id/appGrid.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
