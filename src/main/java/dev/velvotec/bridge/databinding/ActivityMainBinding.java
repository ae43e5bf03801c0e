package dev.velvotec.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import dev.velvotec.bridge.R;

/**
 * Holds every view of the main layout; all fields are non-null once bind succeeds.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBarLayout;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final MaterialButton formatButton;
    @NonNull
    public final MaterialButton refreshButton;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final WebView webView;

    private ActivityMainBinding(
            @NonNull final CoordinatorLayout rootView,
            @NonNull final AppBarLayout appBarLayout,
            @NonNull final ConstraintLayout contentLayout,
            @NonNull final MaterialButton formatButton,
            @NonNull final MaterialButton refreshButton,
            @NonNull final TextView statusText,
            @NonNull final MaterialToolbar toolbar,
            @NonNull final WebView webView) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.contentLayout = contentLayout;
        this.formatButton = formatButton;
        this.refreshButton = refreshButton;
        this.statusText = statusText;
        this.toolbar = toolbar;
        this.webView = webView;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
        // Inflates with no parent, so the root is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Inflating with attach set to false always returns the layout's own root rather than the
        // parent, so the binding gets its own root even when it is added to a parent below.
        final View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must be non-null, or this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull final View rootView) {
        int id;
        // The id variable holds the last ID looked up, so a break from any check reports exactly
        // the view that was missing.
        missingId: {
            id = R.id.appBarLayout;
            final AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }
            id = R.id.contentLayout;
            final ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }
            id = R.id.formatButton;
            final MaterialButton formatButton = ViewBindings.findChildViewById(rootView, id);
            if (formatButton == null) {
                break missingId;
            }
            id = R.id.refreshButton;
            final MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshButton == null) {
                break missingId;
            }
            id = R.id.statusText;
            final TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.toolbar;
            final MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.webView;
            final WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The root must itself be a CoordinatorLayout, or this cast throws ClassCastException.
            return new ActivityMainBinding(
                    (CoordinatorLayout) rootView,
                    appBarLayout,
                    contentLayout,
                    formatButton,
                    refreshButton,
                    statusText,
                    toolbar,
                    webView);
        }
        // This is reached only by a break above, so id names the first required view not found;
        // lookups run in field order.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
