/*
 * Binds one mini-app card item. bind resolves the badge, iconText, summary and title TextViews
 * under a FrameLayout root, and reuses that root itself as cardRoot. The inflate overloads expand
 * R.layout.item_mini_app_card and pass the result to bind. The binding exists only when all four
 * lookups succeed; otherwise a NullPointerException names the first absent ID.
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
public final class ItemMiniAppCardBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView badge;
    /**
     * Same object as rootView, so getRoot() and cardRoot always refer to one view.
     */
    @NonNull
    public final FrameLayout cardRoot;
    @NonNull
    public final TextView iconText;
    @NonNull
    public final TextView summary;
    @NonNull
    public final TextView title;

    private ItemMiniAppCardBinding(@NonNull FrameLayout rootView, @NonNull TextView badge, @NonNull FrameLayout cardRoot, @NonNull TextView iconText, @NonNull TextView summary, @NonNull TextView title) {
        this.rootView = rootView;
        this.badge = badge;
        this.cardRoot = cardRoot;
        this.iconText = iconText;
        this.summary = summary;
        this.title = title;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMiniAppCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMiniAppCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_mini_app_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMiniAppCardBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.badge;
            // findChildViewById searches only the children of rootView. That is why cardRoot, the
            // root itself, is taken by a cast below rather than looked up.
            TextView badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }
            // 根视图本身就是 cardRoot
            FrameLayout cardRoot = (FrameLayout) rootView;
            id = R.id.iconText;
            TextView iconText = ViewBindings.findChildViewById(rootView, id);
            if (iconText == null) {
                break missingId;
            }
            id = R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {
                break missingId;
            }
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            // cardRoot fills both the root and the cardRoot parameters. A root that is not a
            // FrameLayout has already thrown ClassCastException at the cast, before iconText is
            // looked up.
            return new ItemMiniAppCardBinding(cardRoot, badge, cardRoot, iconText, summary, title);
        }
        // Reached only through break. If badge is absent, the message carries its resource name,
        // such as com.valdatro.platform:id/badge.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
