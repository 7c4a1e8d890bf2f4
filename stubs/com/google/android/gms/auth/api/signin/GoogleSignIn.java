// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin); the real library is not
// available here. Sign-in ends as cancelled unless a test set the account with setNextSignInAccount. The
// sign-in intent of GoogleSignInClient carries that account, as the result the sign-in screen would give;
// there is no such screen here, so the activity result is delivered by whoever plays it (a test: the started
// intent back as the result data), and getSignedInAccountFromIntent reads the account from it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_ID = "googleSignInAccount.id";
    static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount nextAccount;
    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * For tests: the account the next sign-in intent hands back (null: the sign-in is cancelled). It is
     * used up by the next GoogleSignInClient.getSignInIntent().
     */
    public static synchronized void setNextSignInAccount(String id, String idToken) {
        nextAccount = id == null ? null : new GoogleSignInAccount(id, idToken);
    }

    static synchronized GoogleSignInAccount takeNextAccount() {
        GoogleSignInAccount account = nextAccount;
        nextAccount = null;
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        lastSignedInAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
        return Tasks.forResult(lastSignedInAccount);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }
}
