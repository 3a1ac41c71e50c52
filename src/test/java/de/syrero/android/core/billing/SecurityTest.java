/*
 * Checks Security.verifyPurchase against a freshly generated 2048-bit RSA pair. A signature made
 * with the private key over the purchase JSON must verify with the matching Base64 public key.
 * Changing the key, the data or the signature must make it fail.
 */
package de.syrero.android.core.billing;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import de.syrero.android.mindleak.AppHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void onlyTheKeysOwnSignatureOfTheDataVerifies() throws Exception {
        KeyPair pair = keys();
        // The X.509-encoded public key as Base64 text, the form verifyPurchase takes.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"coffee1\",\"purchaseToken\":\"t1\"}";
        // The positive case only passes if this algorithm and the UTF-8 bytes match what
        // verifyPurchase checks with.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        // Changing just the token inside the signed JSON must break verification.
        assertFalse(Security.verifyPurchase(key, data.replace("t1", "t2"), signature));
        // The public key of a second, independent pair must reject the first pair's signature.
        assertFalse(Security.verifyPurchase(Base64.encodeToString(keys().getPublic().getEncoded(), Base64.DEFAULT), data, signature));
        assertFalse(Security.verifyPurchase(key, data, "bm90IGEgc2lnbmF0dXJl"));
    }
}
