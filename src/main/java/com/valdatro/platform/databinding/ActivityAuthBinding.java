/*
 * Binds the authentication screen's layout to typed fields. inflate expands R.layout.activity_auth
 * and hands the root to bind, which looks up ten child views by ID in a fixed order and only then
 * calls the private constructor. Because construction happens only after every lookup has
 * succeeded, each public field holds a non-null view for the life of the binding. A missing view
 * stops bind at the first absent ID in that order and raises NullPointerException naming it. A
 * root that is not a FrameLayout raises ClassCastException at the cast.
 */
package com.valdatro.platform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
public final class ActivityAuthBinding implements ViewBinding {
    /**
     * The layout's root view, returned by getRoot; the ten public fields below are views found
     * beneath it.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final EditText authAccount;
    @NonNull
    public final Button authCancelButton;
    @NonNull
    public final TextView authHint;
    @NonNull
    public final TextView authMessage;
    @NonNull
    public final Button authSubmitButton;
    @NonNull
    public final TextView authTitle;
    @NonNull
    public final Button emailLoginTab;
    @NonNull
    public final Button phoneLoginTab;
    @NonNull
    public final Button sendCodeButton;
    @NonNull
    public final EditText verificationCode;

    /**
     * Private so that instances come only from bind, which has already checked that none of the
     * view arguments is null.
     */
    private ActivityAuthBinding(@NonNull FrameLayout rootView, @NonNull EditText authAccount, @NonNull Button authCancelButton, @NonNull TextView authHint, @NonNull TextView authMessage, @NonNull Button authSubmitButton, @NonNull TextView authTitle, @NonNull Button emailLoginTab, @NonNull Button phoneLoginTab, @NonNull Button sendCodeButton, @NonNull EditText verificationCode) {
        this.rootView = rootView;
        this.authAccount = authAccount;
        this.authCancelButton = authCancelButton;
        this.authHint = authHint;
        this.authMessage = authMessage;
        this.authSubmitButton = authSubmitButton;
        this.authTitle = authTitle;
        this.emailLoginTab = emailLoginTab;
        this.phoneLoginTab = phoneLoginTab;
        this.sendCodeButton = sendCodeButton;
        this.verificationCode = verificationCode;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the inflater has no container to build layout parameters from, and
        // the root is left detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so that root is the layout's own
        // FrameLayout rather than parent. The parent still lets the inflater derive layout
        // parameters. When attachToParent is true, parent must be non-null or addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_auth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuthBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break it names the first view that
        // was absent.
        int id;
        missingId: {
            id = R.id.authAccount;
            // ViewBindings.findChildViewById searches the children of rootView, not rootView
            // itself, and returns null when the ID is not found there.
            EditText authAccount = ViewBindings.findChildViewById(rootView, id);
            if (authAccount == null) {
                break missingId;
            }
            id = R.id.authCancelButton;
            Button authCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (authCancelButton == null) {
                break missingId;
            }
            id = R.id.authHint;
            TextView authHint = ViewBindings.findChildViewById(rootView, id);
            if (authHint == null) {
                break missingId;
            }
            id = R.id.authMessage;
            TextView authMessage = ViewBindings.findChildViewById(rootView, id);
            if (authMessage == null) {
                break missingId;
            }
            id = R.id.authSubmitButton;
            Button authSubmitButton = ViewBindings.findChildViewById(rootView, id);
            if (authSubmitButton == null) {
                break missingId;
            }
            id = R.id.authTitle;
            TextView authTitle = ViewBindings.findChildViewById(rootView, id);
            if (authTitle == null) {
                break missingId;
            }
            id = R.id.emailLoginTab;
            Button emailLoginTab = ViewBindings.findChildViewById(rootView, id);
            if (emailLoginTab == null) {
                break missingId;
            }
            id = R.id.phoneLoginTab;
            Button phoneLoginTab = ViewBindings.findChildViewById(rootView, id);
            if (phoneLoginTab == null) {
                break missingId;
            }
            id = R.id.sendCodeButton;
            Button sendCodeButton = ViewBindings.findChildViewById(rootView, id);
            if (sendCodeButton == null) {
                break missingId;
            }
            id = R.id.verificationCode;
            EditText verificationCode = ViewBindings.findChildViewById(rootView, id);
            if (verificationCode == null) {
                break missingId;
            }
            // All ten lookups succeeded; the cast requires the activity_auth root to be a
            // FrameLayout.
            return new ActivityAuthBinding((FrameLayout) rootView, authAccount, authCancelButton, authHint, authMessage, authSubmitButton, authTitle, emailLoginTab, phoneLoginTab, sendCodeButton, verificationCode);
        }
        // Reached only through break; getResourceName gives a name such as
        // com.valdatro.platform:id/authAccount for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is ever returned: bind either yields every field or throws.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
