/*
 * Shows a dialog with two share buttons and forwards a tap on either to the OnShareListener set
 * through setOnShareListener, which returns the fragment for chaining after newInstance. The
 * dialog does no sharing itself; it only reports which button was pressed.
 */
package com.calrarix.gb.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.gb.R;

public class ShareDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Stays null until setOnShareListener is called; onClick checks for that.
     */
    private OnShareListener listener;


    public interface OnShareListener {
        void onShareWxFriend();
        void onShareWxTimeline();
    }


    public static ShareDialogFragment newInstance(Activity context) {
        ShareDialogFragment f = new ShareDialogFragment();
        f.setContext(context);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_share, container, false);

        rootView.findViewById(R.id.btnWx).setOnClickListener(this);
        rootView.findViewById(R.id.btnWxTimeline).setOnClickListener(this);

        return rootView;
    }


    public ShareDialogFragment setOnShareListener(OnShareListener listener) {

        this.listener = listener;
        return this;
    }


    @Override
    public void onClick(View view) {

        if (this.listener != null) {
            switch (view.getId()) {

                case R.id.btnWx:

                    this.listener.onShareWxFriend();

                    break;

                case R.id.btnWxTimeline:

                    this.listener.onShareWxTimeline();

                    break;


                default:
                    break;
            }
        }

        // Reached on every click, so the dialog closes after either button, and also when no
        // listener is set.
        dismiss();

    }




}
