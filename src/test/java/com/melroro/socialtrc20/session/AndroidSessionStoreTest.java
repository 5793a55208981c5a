package com.melroro.socialtrc20.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AndroidSessionStoreTest {
    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tokenSurvivesANewStoreAndIsGoneAfterClear() throws Exception {
        String token = "t".repeat(40);
        new AndroidSessionStore(context).save(token);
        // A second instance proves the token lives in stored state, not in the object that saved
        // it.
        AndroidSessionStore store = new AndroidSessionStore(context);
        assertEquals(token, store.load());
        store.clear();
        assertFalse(store.hasSession());
        // After clear, load gives null rather than throwing.
        assertNull(store.load());
    }

    @Test
    public void malformedTokensAreNotStored() {
        AndroidSessionStore store = new AndroidSessionStore(context);
        assertThrows(GeneralSecurityException.class, () -> store.save("short"));
        // Thirty-five characters but containing a space, so length alone does not decide; neither
        // attempt leaves a session.
        assertThrows(GeneralSecurityException.class, () -> store.save("t".repeat(30) + " tail"));
        assertFalse(store.hasSession());
    }

    @Test
    public void alteredCiphertextFailsAuthentication() throws Exception {
        AndroidSessionStore store = new AndroidSessionStore(context);
        store.save("t".repeat(40));
        android.content.SharedPreferences preferences =
                context.getSharedPreferences("protected_session_v1", Context.MODE_PRIVATE);
        // Read and written back with NO_WRAP, so the only difference is the flipped low bit of the
        // first byte.
        byte[] ciphertext = android.util.Base64.decode(
                preferences.getString("ciphertext", ""), android.util.Base64.NO_WRAP);
        ciphertext[0] ^= 1;
        preferences.edit().putString("ciphertext",
                android.util.Base64.encodeToString(ciphertext, android.util.Base64.NO_WRAP)).commit();
        assertThrows(GeneralSecurityException.class, store::load);
    }
}
