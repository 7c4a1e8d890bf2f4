// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin). Its sign-in
// intent names no activity; it carries the account GoogleSignIn.setNextSignInAccount set (if any), which
// GoogleSignIn.getSignedInAccountFromIntent reads back from the activity result's data.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.takeNextAccount();
        if (account != null) {
            intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, account.getId());
            // An id token comes only with options that asked for one.
            if (options.serverClientId != null) {
                intent.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, account.getIdToken());
            }
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
