/*
 * Binds the mini-app screen's layout to typed fields. bind checks seven descendants of a
 * FrameLayout root, among them the WebView miniAppWebView, the error panel views and the back-hint
 * views. It constructs the binding only when all of them exist. The inflate overloads are thin
 * wrappers that expand R.layout.activity_mini_app and feed its root to bind. If any lookup returns
 * null, bind throws NullPointerException naming the first absent ID, so the public fields are
 * never null once a binding exists.
 */
package com.valdatro.platform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valdatro.platform.R;

/**
 * 类型化的 ViewBinding，将所有布局视图保存为 public final 字段。
 */
public final class ActivityMiniAppBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final LinearLayout backHintPanel;
    /**
     * Typed as plain View, so a widget of any class under this ID binds; every other field
     * requires its declared class.
     */
    @NonNull
    public final View backHintProgress;
    @NonNull
    public final TextView backHintText;
    @NonNull
    public final TextView errorMessage;
    @NonNull
    public final LinearLayout errorPanel;
    @NonNull
    public final TextView errorTitle;
    @NonNull
    public final WebView miniAppWebView;

    private ActivityMiniAppBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout backHintPanel, @NonNull View backHintProgress, @NonNull TextView backHintText, @NonNull TextView errorMessage, @NonNull LinearLayout errorPanel, @NonNull TextView errorTitle, @NonNull WebView miniAppWebView) {
        this.rootView = rootView;
        this.backHintPanel = backHintPanel;
        this.backHintProgress = backHintProgress;
        this.backHintText = backHintText;
        this.errorMessage = errorMessage;
        this.errorPanel = errorPanel;
        this.errorTitle = errorTitle;
        this.miniAppWebView = miniAppWebView;
    }

    /**
     * Returns the same FrameLayout that bind received, not a new view.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets attachToRoot false, so root is the layout's own FrameLayout. Adding it
        // to parent happens next, and that step requires parent to be non-null.
        View root = inflater.inflate(R.layout.activity_mini_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMiniAppBinding bind(@NonNull View rootView) {
        // Tracks the ID currently being resolved; a break leaves it set to the view that was not
        // found.
        int id;
        missingId: {
            id = R.id.backHintPanel;
            LinearLayout backHintPanel = ViewBindings.findChildViewById(rootView, id);
            if (backHintPanel == null) {
                break missingId;
            }
            id = R.id.backHintProgress;
            // findChildViewById takes its generic return type from this local, so here the lookup
            // accepts any View.
            View backHintProgress = ViewBindings.findChildViewById(rootView, id);
            if (backHintProgress == null) {
                break missingId;
            }
            id = R.id.backHintText;
            TextView backHintText = ViewBindings.findChildViewById(rootView, id);
            if (backHintText == null) {
                break missingId;
            }
            id = R.id.errorMessage;
            TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
            if (errorMessage == null) {
                break missingId;
            }
            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }
            id = R.id.errorTitle;
            TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
            if (errorTitle == null) {
                break missingId;
            }
            id = R.id.miniAppWebView;
            WebView miniAppWebView = ViewBindings.findChildViewById(rootView, id);
            if (miniAppWebView == null) {
                break missingId;
            }
            // Reached only when all seven views were found; the FrameLayout cast throws
            // ClassCastException for any other root type.
            return new ActivityMiniAppBinding((FrameLayout) rootView, backHintPanel, backHintProgress, backHintText, errorMessage, errorPanel, errorTitle, miniAppWebView);
        }
        // Only reached through break; the message carries a name such as
        // com.valdatro.platform:id/miniAppWebView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
