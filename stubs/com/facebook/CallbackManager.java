// Stand-in for the Facebook SDK's CallbackManager (com.facebook): hands an activity result to the callback a
// dialog or the LoginManager registered for its request code (see internal.CallbackManagerImpl).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
