/*
 * Asks the user to type a captcha. The image is loaded from a URL built for a random 20-character
 * id, tapping the image draws a new id and a new image, and the OK button sends the typed code.
 * With checking on, the service verifies the code and the dialog closes only on success. With
 * checking off, the id and code go to the completion listener and the dialog closes at once. The
 * setters return the fragment so they can be chained after newInstance and before open.
 */
package com.calrarix.gb.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.calrarix.gb.R;
import com.calrarix.gb.bean.Data;
import com.calrarix.gb.constant.Result;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.util.Fn;

public class CaptchaDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ImageView imgCaptcha;
    private EditText txtCaptcha;

    /**
     * The same id goes into the image URL and the check request, so both always use the current
     * value.
     */
    private String id = Fn.getRandomString(20);

    /**
     * True by default, so the dialog verifies the code itself; false leaves verification to
     * whoever handles onComplete.
     */
    private boolean check = true;

    private OnCheckListener onCheckListener = null;
    private OnCompleteListener onCompleteListener = null;


    public interface OnCheckListener {
        void onCheckReady();
    }

    public interface OnCompleteListener {
        void onComplete(String id, String code);
    }


    public static CaptchaDialogFragment newInstance(Activity context) {
        CaptchaDialogFragment f = new CaptchaDialogFragment();
        f.setContext(context);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_captcha, container, false);

        imgCaptcha = rootView.findViewById(R.id.imgCaptcha);
        imgCaptcha.setOnClickListener(this);

        txtCaptcha = rootView.findViewById(R.id.txtCaptcha);
        rootView.findViewById(R.id.btnOK).setOnClickListener(this);

        getCaptchaCode();

        return rootView;
    }


    public CaptchaDialogFragment setCheck(boolean check) {
        this.check = check;
        return this;
    }


    public CaptchaDialogFragment setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
        return this;
    }


    public CaptchaDialogFragment setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        return this;
    }


    private void getCaptchaCode() {

        String url = gbm.getCaptchaCodeUrl(id);
        imm.showImage(imgCaptcha, url);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.imgCaptcha:

                id = Fn.getRandomString(20);
                getCaptchaCode();

                break;

            case R.id.btnOK:

                checkCaptchaCode();

                break;

            default:
                break;
        }
    }


    private void checkCaptchaCode() {

        String code = this.txtCaptcha.getText().toString();
        // An empty entry sends no request; the field gets focus instead.
        if (Fn.isEmpty(code)) {
            ctrl.focus(this.txtCaptcha);
            return;
        }

        if (this.check) {

            gbs.checkCaptchaCode(id, code)
                    .enqueue(new GBCallback<Data>() {
                        @Override
                        public void response(Data data) {
                            // Any result other than Result.SUCCESS shows an alert whose callback
                            // reloads the image for the same id and clears the field, leaving the
                            // dialog open for another try.
                            if (data.getInt("result") == Result.SUCCESS) {

                                if (onCheckListener != null) {
                                    onCheckListener.onCheckReady();
                                }

                                dismiss();

                            } else {
                                ctrl.alert("验证码错误，请重新输入", (args) -> {
                                    getCaptchaCode();
                                    txtCaptcha.setText("");
                                });

                            }
                        }
                    });


        } else {

            if (onCompleteListener != null) {
                onCompleteListener.onComplete(id, code);
            }
            dismiss();

        }


    }


}
