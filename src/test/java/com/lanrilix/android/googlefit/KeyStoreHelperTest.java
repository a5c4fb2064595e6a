package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lanrilix.android.googlefit.helpers.KeyStoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicekeystore.AndroidKeyStoreProvider;

/** J13: strings round-trip through the device key store. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {
    @Test
    public void encryptedStringsDecryptBack() {
        AndroidKeyStoreProvider.install();
        String encrypted = KeyStoreHelper.getInstances(RuntimeEnvironment.getApplication()).encryptString("token-123");
        assertNotEquals("token-123", encrypted);
        assertNotEquals("", encrypted);
        assertEquals("token-123", KeyStoreHelper.getInstances(RuntimeEnvironment.getApplication()).decryptString(encrypted));
    }
}
