// Stand-in for Firebase Authentication (a plain sign-in stand-in): accounts are kept in memory for
// the process, keyed by email, each with a uid made once when it is created. Sign-in checks only
// that the email has an account and does not compare passwords: the app registers with one hidden
// password suffix ("<PASSWORD_SALT>" / Config.ReminderSdkSk) and later signs in with another
// placeholder ("PASSWORD_SUFFIX_PLACEHOLDER"), so a password check here would only refuse the
// app's own accounts. Results are play-services Tasks, whose listeners run on the main looper;
// auth state listeners are posted to the main looper too.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    private final List<AuthStateListener> mAuthStateListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (mAccounts.containsKey(email)) {
            source.setException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        } else {
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
            mAccounts.put(email, user);
            signIn(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user = mAccounts.get(email);
        if (user == null) {
            source.setException(new Exception("There is no account for " + email + "."));
        } else {
            signIn(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    /** Called once right away (posted), then on every sign-in that changes the user. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        mAuthStateListeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        mAuthStateListeners.remove(listener);
    }

    /**
     * Stand-in only, not a Firebase call: forgets every account, the signed-in user and the
     * listeners, so that tests sharing one process start clean.
     */
    public static void resetForTests() {
        synchronized (sInstance) {
            sInstance.mAccounts.clear();
            sInstance.mAuthStateListeners.clear();
            sInstance.mCurrentUser = null;
        }
    }

    private void signIn(FirebaseUser user) {
        if (user == mCurrentUser) {
            return;
        }
        mCurrentUser = user;
        for (AuthStateListener listener : mAuthStateListeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!mAuthStateListeners.contains(listener)) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
