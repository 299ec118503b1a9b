/*
 * Binds one category tab item. bind finds the tabCount and tabTitle TextViews below a FrameLayout
 * root and treats the root itself as tabRoot. inflate expands R.layout.item_mini_app_tab and
 * forwards to bind. bind returns a binding only when both lookups succeed, and otherwise throws
 * NullPointerException naming the absent ID.
 */
package com.valdatro.platform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdatro.platform.R;

/**
 * 类型化的 ViewBinding，将所有布局视图保存为 public final 字段。
 */
public final class ItemMiniAppTabBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView tabCount;
    /**
     * Same instance as rootView; bind passes the cast root for both.
     */
    @NonNull
    public final FrameLayout tabRoot;
    @NonNull
    public final TextView tabTitle;

    private ItemMiniAppTabBinding(@NonNull FrameLayout rootView, @NonNull TextView tabCount, @NonNull FrameLayout tabRoot, @NonNull TextView tabTitle) {
        this.rootView = rootView;
        this.tabCount = tabCount;
        this.tabRoot = tabRoot;
        this.tabTitle = tabTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMiniAppTabBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMiniAppTabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that bind receives the tab's own root; with attachToParent true,
        // parent must be non-null for addView.
        View root = inflater.inflate(R.layout.item_mini_app_tab, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMiniAppTabBinding bind(@NonNull View rootView) {
        // Set before each lookup, so on break it holds whichever of tabCount or tabTitle was
        // missing.
        int id;
        missingId: {
            id = R.id.tabCount;
            TextView tabCount = ViewBindings.findChildViewById(rootView, id);
            if (tabCount == null) {
                break missingId;
            }
            // 根视图本身就是 tabRoot
            FrameLayout tabRoot = (FrameLayout) rootView;
            id = R.id.tabTitle;
            TextView tabTitle = ViewBindings.findChildViewById(rootView, id);
            if (tabTitle == null) {
                break missingId;
            }
            // Two lookups plus the root cast. The cast runs only after tabCount is found, so a
            // wrong root type surfaces as ClassCastException only at that point.
            return new ItemMiniAppTabBinding(tabRoot, tabCount, tabRoot, tabTitle);
        }
        // Only reached through break, giving a name such as com.valdatro.platform:id/tabTitle when
        // tabTitle is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
