/*
 * Holds typed references to the views of the records fragment layout, so callers can reach them
 * without doing their own id lookups. A caller either inflates the layout, which passes the new
 * root to bind, or calls bind on a view tree it already has. bind looks up each of the 19 required
 * child views by id in a fixed order. Only when all of them are found does it pass them, with the
 * root, to the private constructor. The instance holds no other state: every field is final and
 * set once, so a fresh view tree needs a fresh binding.
 */
package com.fenvevia.smarttravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.smarttravel.views.DisallowInterceptRecyclerView;
import com.fenvevia.smarttravel.views.VideoView;
import com.fenvevia.smarttravel2.R;

/**
 * Instances come only from bind, because the constructor is private, and each one stays tied to
 * the single view tree it was bound to.
 */
public final class FragmentRecordsBinding implements ViewBinding {
    /**
     * The root of the bound tree, returned by getRoot. It is typed ConstraintLayout, so the
     * layout's top element must be one for bind to succeed.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView continuouslyButton;

    @NonNull
    public final ImageView deleteButton;

    /**
     * Both list fields are the project's DisallowInterceptRecyclerView. The view under this id
     * must be that class or a subclass, or the assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final DisallowInterceptRecyclerView folderList;

    @NonNull
    public final ProgressBar loadingProgressBar;

    @NonNull
    public final ImageView lockButton;

    @NonNull
    public final ImageView refreshFolderListButton;

    @NonNull
    public final LinearLayoutCompat refreshFolderListRoot;

    @NonNull
    public final SwipeRefreshLayout refreshLayout;

    @NonNull
    public final ImageView refreshVideoListButton;

    @NonNull
    public final LinearLayoutCompat refreshVideoListRoot;

    @NonNull
    public final ImageView shareButton;

    @NonNull
    public final LinearLayoutCompat videoDetailsRoot;

    @NonNull
    public final TextView videoDurationTextView;

    @NonNull
    public final DisallowInterceptRecyclerView videoList;

    @NonNull
    public final TextView videoNameTextView;

    @NonNull
    public final TextView videoPathTextView;

    @NonNull
    public final LinearLayoutCompat videoRoot;

    @NonNull
    public final TextView videoSizeTextView;

    /**
     * This is the project's own VideoView from the views package, not the platform widget of the
     * same name, so the layout must declare that class under this id.
     */
    @NonNull
    public final VideoView videoView;

    /**
     * Stores each reference as given, with no checks. Non-null is ensured by bind, which reaches
     * this call only after every lookup has returned a view.
     */
    private FragmentRecordsBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView continuouslyButton, @NonNull ImageView deleteButton,
            @NonNull DisallowInterceptRecyclerView folderList,
            @NonNull ProgressBar loadingProgressBar, @NonNull ImageView lockButton,
            @NonNull ImageView refreshFolderListButton,
            @NonNull LinearLayoutCompat refreshFolderListRoot,
            @NonNull SwipeRefreshLayout refreshLayout, @NonNull ImageView refreshVideoListButton,
            @NonNull LinearLayoutCompat refreshVideoListRoot, @NonNull ImageView shareButton,
            @NonNull LinearLayoutCompat videoDetailsRoot, @NonNull TextView videoDurationTextView,
            @NonNull DisallowInterceptRecyclerView videoList, @NonNull TextView videoNameTextView,
            @NonNull TextView videoPathTextView, @NonNull LinearLayoutCompat videoRoot,
            @NonNull TextView videoSizeTextView, @NonNull VideoView videoView) {
        this.rootView = rootView;
        this.continuouslyButton = continuouslyButton;
        this.deleteButton = deleteButton;
        this.folderList = folderList;
        this.loadingProgressBar = loadingProgressBar;
        this.lockButton = lockButton;
        this.refreshFolderListButton = refreshFolderListButton;
        this.refreshFolderListRoot = refreshFolderListRoot;
        this.refreshLayout = refreshLayout;
        this.refreshVideoListButton = refreshVideoListButton;
        this.refreshVideoListRoot = refreshVideoListRoot;
        this.shareButton = shareButton;
        this.videoDetailsRoot = videoDetailsRoot;
        this.videoDurationTextView = videoDurationTextView;
        this.videoList = videoList;
        this.videoNameTextView = videoNameTextView;
        this.videoPathTextView = videoPathTextView;
        this.videoRoot = videoRoot;
        this.videoSizeTextView = videoSizeTextView;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same root instance that was passed to bind, already narrowed to
        // ConstraintLayout, so no cast is needed at the call site.
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root is left detached and its layout
     * attributes are not resolved against any parent.
     */
    @NonNull
    public static FragmentRecordsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null whenever attachToParent is true, because parent.addView is then
     * called on it. With a parent but false, the inflater uses the parent only to build the root's
     * layout params.
     */
    @NonNull
    public static FragmentRecordsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false and attaches by hand below. That way the inflater returns the
        // layout's own root rather than the parent, which is what it returns when it attaches, and
        // bind gets the right view.
        View root = inflater.inflate(R.layout.fragment_records, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any tree whose root is a ConstraintLayout holding all 19 ids, whether it was
     * inflated here or elsewhere. It never returns null and throws instead.
     */
    @NonNull
    public static FragmentRecordsBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // Lookups run in field order, so when several views are missing only the first one in this
        // order is reported. id is reassigned before each lookup, so at a break it always names
        // the view that was just searched for.
        missingId: {
            id = R.id.continuouslyButton;
            ImageView continuouslyButton = ViewBindings.findChildViewById(rootView, id);
            if (continuouslyButton == null) {
                break missingId;
            }

            id = R.id.deleteButton;
            ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.folderList;
            DisallowInterceptRecyclerView folderList = ViewBindings.findChildViewById(rootView, id);
            if (folderList == null) {
                break missingId;
            }

            id = R.id.loadingProgressBar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.lockButton;
            ImageView lockButton = ViewBindings.findChildViewById(rootView, id);
            if (lockButton == null) {
                break missingId;
            }

            id = R.id.refreshFolderListButton;
            ImageView refreshFolderListButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshFolderListButton == null) {
                break missingId;
            }

            id = R.id.refreshFolderListRoot;
            LinearLayoutCompat refreshFolderListRoot = ViewBindings.findChildViewById(rootView, id);
            if (refreshFolderListRoot == null) {
                break missingId;
            }

            id = R.id.refreshLayout;
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.refreshVideoListButton;
            ImageView refreshVideoListButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshVideoListButton == null) {
                break missingId;
            }

            id = R.id.refreshVideoListRoot;
            LinearLayoutCompat refreshVideoListRoot = ViewBindings.findChildViewById(rootView, id);
            if (refreshVideoListRoot == null) {
                break missingId;
            }

            id = R.id.shareButton;
            ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.videoDetailsRoot;
            LinearLayoutCompat videoDetailsRoot = ViewBindings.findChildViewById(rootView, id);
            if (videoDetailsRoot == null) {
                break missingId;
            }

            id = R.id.videoDurationTextView;
            TextView videoDurationTextView = ViewBindings.findChildViewById(rootView, id);
            if (videoDurationTextView == null) {
                break missingId;
            }

            id = R.id.videoList;
            DisallowInterceptRecyclerView videoList = ViewBindings.findChildViewById(rootView, id);
            if (videoList == null) {
                break missingId;
            }

            id = R.id.videoNameTextView;
            TextView videoNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (videoNameTextView == null) {
                break missingId;
            }

            id = R.id.videoPathTextView;
            TextView videoPathTextView = ViewBindings.findChildViewById(rootView, id);
            if (videoPathTextView == null) {
                break missingId;
            }

            id = R.id.videoRoot;
            LinearLayoutCompat videoRoot = ViewBindings.findChildViewById(rootView, id);
            if (videoRoot == null) {
                break missingId;
            }

            id = R.id.videoSizeTextView;
            TextView videoSizeTextView = ViewBindings.findChildViewById(rootView, id);
            if (videoSizeTextView == null) {
                break missingId;
            }

            id = R.id.videoView;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // Reached only after all 19 lookups succeed. The cast of the root is the last check
            // and throws ClassCastException if the top element is not a ConstraintLayout.
            return new FragmentRecordsBinding((ConstraintLayout) rootView, continuouslyButton,
                    deleteButton, folderList, loadingProgressBar, lockButton,
                    refreshFolderListButton, refreshFolderListRoot, refreshLayout,
                    refreshVideoListButton, refreshVideoListRoot, shareButton, videoDetailsRoot,
                    videoDurationTextView, videoList, videoNameTextView, videoPathTextView,
                    videoRoot, videoSizeTextView, videoView);
        }
        // Example: if continuouslyButton is found but deleteButton is not, the break leaves id
        // equal to R.id.deleteButton. getResourceName then turns that into a full name ending in
        // id/deleteButton for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A layout lacking any required view yields this exception, never a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
