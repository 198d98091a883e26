/*
 * Base fragment that logs attach, view creation, visibility hints, resume, pause, destroy and
 * detach with the concrete class name, and keeps the Context passed to onAttach. Several overrides
 * only call super and add nothing. Extending RxFragment lets subclasses bind Rx streams to its
 * lifecycle.
 */
package com.kk.kkpicbook.library.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.logger.Logger;
import com.trello.rxlifecycle2.components.support.RxFragment;

public class BaseFragment extends RxFragment {

    protected Context attachedContext;

    /**
     * Returns the context saved by onAttach once there is one, and otherwise the framework's own.
     * attachedContext is never reset, so after onDetach this still returns the last attached
     * context rather than null.
     */
    @Override public Context getContext() {
        if (attachedContext == null) {
            return super.getContext();
        } else {
            return attachedContext;
        }
    }

    @Override public void onAttach(Context context) {
        // The log comes before super, and the context is saved after super, so it is set only once
        // the framework attach has returned.
        Logger.d("----onAttach[" + this.getClass().getSimpleName() + "]----");
        super.onAttach(context);
        this.attachedContext = context;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d("----onViewCreated[" + this.getClass().getSimpleName() + "]----");
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("----onActivityResult[" + this.getClass().getSimpleName() + "]----" + resultCode + " , " + data);
    }

    /**
     * This can be called before onAttach, so its log may appear before the attach log.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d("----> setUserVisibleHint[" + this.getClass().getSimpleName() + ":" + isVisibleToUser + "]---- ");
    }

    @Override public void onResume() {
        // Resume and pause log before calling super, while destroy and detach log after it.
        Logger.d("----> onResume[" + this.getClass().getSimpleName() + "]---- ");
        super.onResume();
    }

    @Override public void onPause() {
        Logger.d("----> onPause[" + this.getClass().getSimpleName() + "]---- ");
        super.onPause();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Logger.d("----> onDestroy[" + this.getClass().getSimpleName() + "]---- ");
    }

    @Override public void onDetach() {
        super.onDetach();

        Logger.d("----> onDetach[" + this.getClass().getSimpleName() + "]---- ");
    }
}
