/*
 * Supplies the lifecycle plumbing the app's fragments share: a progress loader, dialog cleanup, a
 * main-thread post that runs only while resumed, action bar title helpers and navigation through
 * the host activity. onAttach captures the host as a StackController when it implements one and
 * creates the Handler used by post. onViewCreated builds the KProgressHUD used by showLoader, so a
 * subclass that overrides onViewCreated must call super first or showLoader finds no loader. Every
 * navigation method forwards to the stack controller and does nothing when the host is not one.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.DetailActivity;
import com.quadazo.pecansquarelifeapp.activity.FragmentActivity;
import com.quadazo.pecansquarelifeapp.dialog.NoNetworkFragmentDialog;
import com.quadazo.pecansquarelifeapp.navigation.StackController;

public class BaseFragment extends Fragment implements NoNetworkFragmentDialog.Callback {

    private DialogFragment noNetworkDialog;

    private StackController stackController;
    private DialogFragment loadingDialog;
    private Handler handler;

    /**
     * Hook called from onActivityCreated only when a saved Bundle exists; the default does
     * nothing.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Implementations of this class can restore their state here
    }

    /*
     * Keeps the activity as stack controller when it implements StackController.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (getActivity() instanceof StackController) {
            stackController = (StackController) getActivity();
        }

        // Created on the thread that calls onAttach, the main thread, so runnables given to post
        // run there.
        handler = new Handler();
    }

    /*
     * Calling on Restore Instance
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    KProgressHUD kProgressHUD;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds a spinner that can't be cancelled, on a white box over a dimmed screen; it is
        // only built here, and showLoader shows or hides it.
        kProgressHUD = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                .setMaxProgress(100)
                .setDimAmount(0.5f)
                .setAnimationSpeed(2)
                .setCancellable(false);

        kProgressHUD.setProgress(25);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs close whenever the fragment leaves the foreground, so neither stays on
        // screen over another fragment.
        dismissLoadingDialog();
        dismissNoNetworkDialog();
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A loader still showing goes with the view, so its window does not outlive the screen.
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
    }



    /**
     * true shows the loader and false hides it; both need onViewCreated to have run, since
     * kProgressHUD is null before that.
     */
    public void showLoader(Boolean should){
        if (should){
            kProgressHUD.show();
        }else {
            kProgressHUD.dismiss();
        }
    }

    protected final void showLoadingDialog() {

    }

    /**
     * Dismisses loading dialog from the fragment Void
     */
    protected void dismissLoadingDialog() {

        // Clearing the field after dismissing makes a second call do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void dismissNoNetworkDialog() {
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
            noNetworkDialog = null;
        }
    }

    protected Handler getHandler() {
        return handler;
    }

    /**
     * The check happens when the runnable runs, not when it is posted, so work queued while
     * resumed is dropped if the fragment pauses before the Handler reaches it.
     */
    public void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Verify that the fragment is still resumed before calling callback
                if (!isResumed()) {
                    return;
                }
                runnable.run();
            }
        });
    }

    public void setTitle(int resId) {
        // Skips the title when the fragment has no context, since resolving the string needs one.
        if (getContext() != null) {
            setTitle(getString(resId));
        }
    }

    public void setTitle(CharSequence title) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_actionbar, null);

        // The host is cast to the app's FragmentActivity; the DetailActivity cast is tried only
        // when that activity has no action bar.
        ActionBar mActionBar = ((FragmentActivity) getActivity()).getSupportActionBar();
        if (mActionBar == null) {
            mActionBar = ((DetailActivity) getActivity()).getSupportActionBar();
        }
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Setting DISPLAY_SHOW_CUSTOM as the only display option hides the default title in favour
        // of the inflated row, so the up arrow has to be turned back on separately below.
        mActionBar.setCustomView(view, params);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setDisplayHomeAsUpEnabled(true);
        TextView tv = view.findViewById(R.id.row_actionbar_tv_title);
        ImageView img = view.findViewById(R.id.row_actionbar_iv_logo);
        // In the custom row the text is shown and the logo image hidden.
        tv.setText(title);
        img.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);

    }

    /**
     * Uses the same custom row as setTitle but stretched to full width, with both the title text
     * and the logo image hidden, leaving a bar with only the up arrow.
     */
    public void showLogoTitle() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_actionbar, null);
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mActionBar.setCustomView(view, params);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setDisplayHomeAsUpEnabled(true);
        TextView tv = view.findViewById(R.id.row_actionbar_tv_title);
        ImageView img = view.findViewById(R.id.row_actionbar_iv_logo);
        img.setVisibility(View.GONE);
        tv.setVisibility(View.GONE);
    }

    /**
     * Show the no network dialog.
     */
    protected final void showNoNetworkDialog() {
        // Passes this fragment as the dialog's callback, so its onOkClick gets the OK tap; the
        // reference is kept for dismissNoNetworkDialog.
        noNetworkDialog = NoNetworkFragmentDialog.newInstance(this);
        noNetworkDialog.show(getFragmentManager(), NoNetworkFragmentDialog.class.getName());
    }

    /**
     * Shows a Toast message telling the user to check his/her Internet connection.
     */
    protected void toastCheckInternetConnection() {
        // Checked twice: here so nothing is queued for a paused fragment, and again inside post
        // when the toast is about to run.
        if (!isResumed()) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                Context context = getActivity();
                // getActivity returns null if the fragment was detached before the runnable ran.
                if (context == null) {
                    return;
                }

                Toast.makeText(context, R.string.check_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onOkClick() {
    }


    /**
     * Pushes a fragment onto the stack of the stack controller, if there is one.
     *
     * @param fragment The fragment to push onto the stack
     */
    public final void pushFragment(Fragment fragment) {

        if (stackController != null) {
            stackController.pushFragment(fragment);
        }
    }

    /**
     * Lets the caller choose whether the stack controller adds the fragment to the back stack.
     */
    public final void pushFragment(Fragment fragment, boolean isAddToBackStack) {
        if (stackController != null) {
            stackController.pushFragment(fragment, isAddToBackStack);
        }
    }

    /**
     * Pops a fragment off the stack of the stack controller, if there is one.
     */
    protected final void popFragment() {
        if (stackController != null) {
            stackController.popFragment();
        }
    }


    protected final void popToRootFragment() {
        if (stackController != null) {
            stackController.popToRootFragment();
        }
    }

    protected final void popCalendarFragment() {
        if (stackController != null) {
            stackController.popCalendarFragment();
        }
    }



}
