package com.prirator.Encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private final Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);

    @Test
    public void roundTripsAndFindsANameAgain() {
        String stored = encryption.encryptOrNull("logsstate");
        assertNotEquals("logsstate", stored);
        assertEquals("logsstate", encryption.decryptOrNull(stored));
        assertEquals(stored, Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]).encryptOrNull("logsstate"));
        assertEquals("", encryption.decryptOrNull(encryption.encryptOrNull("")));
    }

    @Test
    public void textItDidNotMakeGivesNull() {
        assertNull(encryption.decryptOrNull("not encrypted"));
        assertNull(encryption.decryptOrNull(Encryption.getDefault("PriraTor", "samplevendor", new byte[16]).encryptOrNull("True")));
    }
}
