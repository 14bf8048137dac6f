/*
 * Drives the key dialog that opens when no key is stored. A key is typed into the first child of
 * the dialog's custom panel and confirmed. The test then reads the app's preference file, its
 * APIkeyshown flag and the values the local backend kept. The backend accepts only the lowercase
 * KEY, so its answers show which key the app actually sent.
 */
package com.example.orbitaldeliverydemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.orbitaldeliverydemo.stubs.Start;

import org.junit.Test;

/** The API key dialog, its check with the backend and the stored key. */
public class ApiKeyTest extends HostTest {
    private SharedPreferences preferences() {
        return app.getSharedPreferences(MainActivity.myPreference, Context.MODE_PRIVATE);
    }

    private void enterKey(String key) {
        // Assumes an open dialog whose custom panel holds the EditText as its first child; with no
        // dialog this throws NullPointerException.
        ViewGroup custom = Start.dialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(key);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void acceptedKeyIsLowercasedStoredAndCarriedByTheBackendCalls() throws Exception {
        launch(null);
        assertEquals("Enter API key", Start.title(Start.dialog()));

        // The key is typed in upper case, while the stored value asserted next is KEY, "key1".
        enterKey("KEY1");
        Start.drainTasks();
        assertEquals(KEY, preferences().getString("APIkey", null));
        assertFalse(app.APIkeyshown);
        // The backend keeps parameters only from calls that carry the accepted key, so devX
        // arriving as "99" shows that the stored key is in use.
        await("the timer's calls with the key", () -> "99".equals(backend.get("devX")));
    }

    @Test
    public void refusedKeyLeavesTheKeyEmptyStoresNothingAndAsksAgain() throws Exception {
        launch(null);
        enterKey("WRONG");
        Start.drainTasks();
        assertFalse(preferences().contains("APIkey"));
        // A null mStatus means that no call from the app was accepted.
        assertNull(backend.get("mStatus"));
        awaitDialog("Enter API key");
    }

    @Test
    public void cancelClosesTheDialog() throws Exception {
        launch(null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Start.dialog());
    }

    @Test
    public void storedKeyOpensNoDialog() throws Exception {
        launch(KEY);
        await("the timer's calls with the stored key", () -> "connected".equals(backend.get("mStatus")));
        assertNull(Start.dialog());
    }
}
