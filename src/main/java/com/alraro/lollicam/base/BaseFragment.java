package com.alraro.lollicam.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Support fragment that keeps its host in {@link #activity} and {@link #context} from
 * {@link #onAttach(Context)} on. Both stay set after detach, so a late background callback that
 * reads them does not hit null; such callbacks ask {@link #isAlive()} before touching the UI.
 */
public class BaseFragment extends Fragment {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The host activity, set in onAttach. */
    protected FragmentActivity activity;

    /** The host as a Context (the same object as activity), set in onAttach. */
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    /**
     * True while the fragment can touch its UI: added to a host activity that is not finishing
     * and not being removed.
     */
    public boolean isAlive() {
        return isAdded() && !isRemoving() && !isDetached() && activity != null && !activity.isFinishing();
    }

    /**
     * Runs r on the main thread: at once when called there, otherwise posted. Nothing runs once the
     * fragment is no longer alive, at the call or by the time the post comes due.
     */
    public void runOnUiThread(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isAlive()) {
                r.run();
            }
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive()) {
                    r.run();
                }
            }
        });
    }
}
