/*
 * Screen for entering an email address, run as a LoginVerifyFragment. The verify button checks the
 * address with checkEmail and builds a TypedLoginRequest; its success callback passes the address
 * to OriginalLoginActivity.onEmailVerified in a Bundle under "email", and its failure callback
 * logs the error and shows it with reportError. A second button opens a customer-service help page
 * through an ACTION_VIEW intent that carries encoded app and device parameters. Back returns to
 * the previous stage through the activity's goBack.
 */
package com.lorvonor.ui.origin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.TivicloudController;
import ui.widget.ClearableInput;

import com.lorvonor.network.NetworkUtil;
import com.lorvonor.network.TypedLoginRequest;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VerifyEmailStage extends LoginVerifyFragment {
    private ClearableInput emailField;
    private String emailNotExistMessage = null;

    /**
     * Back goes to the previous stage instead of ending the login flow.
     */
    @Override
    protected void onVerifyEnd() {
        ((OriginalLoginActivity)getActivity()).goBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved on the first attach, when a context is available for getString; later attaches
        // keep that first value.
        if(emailNotExistMessage==null){
            emailNotExistMessage = getString(TR.string.gg_email_not_exist);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(TR.layout.gg_verify_email_stage, null);
        emailField = new ClearableInput(
                (EditText) view.findViewById(TR.id.gg_et_email),
                (ImageView) view.findViewById(TR.id.gg_iv_email_clear),
                (ImageView) view.findViewById(TR.id.gg_iv_email_alert)
        );
        view.findViewById(TR.id.gg_btn_verify_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().trim();
                // An address that fails checkEmail only flashes the field, and no request is
                // built.
                if (!checkEmail(email)) {
                    emailField.flashError();
                    return;
                }
                new TypedLoginRequest(email) {
                    @Override
                    protected void onEmailCodeFailed(int code, String err) {
                        Debug.w(err);
                        reportError(err);
                    }
                    @Override
                    protected void onEmailCodeSuccess(String emailAddress) {
                        // The address placed in the Bundle is the one given to the success
                        // callback, not the typed text.
                        Bundle bundle = new Bundle();
                        bundle.putString("email", emailAddress);
                        ((OriginalLoginActivity)getActivity()).onEmailVerified(bundle);
                    }
                }.cancel();
            }
        });
        view.findViewById(TR.id.gg_btn_contacts_customer_service).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try{
                    Intent intent =new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The four parameters are encoded by NetworkUtil into one string, which is
                    // then URL-encoded as the single "a" query value.
                    Map<String, String> paramMap = new HashMap();
                    paramMap.put("app_id", TivicloudController.getInstance().getAppId());
                    paramMap.put("lang", TivicloudController.getInstance().getLocale());
                    paramMap.put("channel_id",TivicloudController.getInstance().getChannelId());
                    paramMap.put("udid", TivicloudController.getInstance().getSystemInfo().udid);
                    String encodedParams = NetworkUtil.encodeRequest(paramMap);
                    String queryValue = URLEncoder.encode(encodedParams, "UTF-8");

                    StringBuilder urlBuilder = new StringBuilder();
                    urlBuilder.append(NetworkUtil.getBaseUrl()).append("/privacy/gave_help?");
                    urlBuilder.append("a=" + queryValue + "&");
                    Uri uri = Uri.parse(urlBuilder.toString());
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e){
                    Debug.w("CheckEmailExistStage","LoginStage Open the Failure ");
                    Debug.w(e);
                }
            }
        });
        return view;
    }

    @Override
    protected void onVerifyStart() {
        // The email field is cleared before the base class start logic runs.
        emailField.setText("");
        super.onVerifyStart();
    }
}
