/*
 * Checks that, with the device key store provider installed, KeyStoreHelper turns a string into
 * different, non-empty text and decrypts it back, and that with that provider removed it returns
 * the string unchanged.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lanrilix.android.googlefit.helpers.KeyStoreHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

/** Strings round-trip through the device key store. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {
    /** A fresh app start: the helper is built again on its first use. */
    @Before
    public void newProcess() throws Exception {
        // Resets both static fields by reflection before each test: INSTANCE to null so the next
        // getInstances builds a new helper, and shouldEncryptData to true so no earlier test's
        // value carries over.
        for (String name : new String[] {"INSTANCE", "shouldEncryptData"}) {
            Field field = KeyStoreHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("INSTANCE") ? null : true);
        }
    }

    @Test
    public void encryptedStringsDecryptBack() {
        // The provider goes in before the first getInstances call, since the helper is built then.
        AndroidKeyStoreProvider.install();
        String encrypted = KeyStoreHelper.getInstances(RuntimeEnvironment.getApplication()).encryptString("token-123");
        assertNotEquals("token-123", encrypted);
        assertNotEquals("", encrypted);
        assertEquals("token-123", KeyStoreHelper.getInstances(RuntimeEnvironment.getApplication()).decryptString(encrypted));
    }

    @Test
    public void withoutAKeyStoreStringsAreKeptAsTheyAre() {
        // Removed before the helper is built, so the new helper finds no key store.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertEquals("token-123", KeyStoreHelper.getInstances(RuntimeEnvironment.getApplication()).encryptString("token-123"));
    }
}
