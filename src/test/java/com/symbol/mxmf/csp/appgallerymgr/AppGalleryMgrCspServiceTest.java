package com.symbol.mxmf.csp.appgallerymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.mxmf.MxFrameworkHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGalleryMgrCspServiceTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host and
     * its own empty received lists.
     */
    private final MxFrameworkHost host = new MxFrameworkHost();

    /**
     * Wraps the parms in one AppGalleryMgr characteristic under the root. For example,
     * request(parm("A", "b")) gives <wap-provisioningdoc><characteristic
     * type="AppGalleryMgr"><parm name="A" value="b"/></characteristic></wap-provisioningdoc>.
     */
    private static String request(String parms) {
        return "<wap-provisioningdoc><characteristic type=\"AppGalleryMgr\">" + parms
                + "</characteristic></wap-provisioningdoc>";
    }

    /**
     * The value is pasted in without escaping, so values passed here must not contain quotes, < or
     * &.
     */
    private static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Several tests also take this request as a base and rewrite it with replace().
     */
    private static final String DEFAULT_CREDS =
            request(parm("AppGalleryClient", "true") + parm("UseDefaultCreds", "true"));

    /**
     * Connects straight after start, so the request arrives after both bindings are delivered. The
     * queuing test calls start alone to get the other order.
     */
    private String send(boolean appGalleryEnabled, String request) throws Exception {
        host.start(appGalleryEnabled, "com.symbol.mxmf");
        host.connect();
        return host.send(request, null);
    }

    @Test
    public void startBindsAppGalleryAndMxAndGivesTheMxFrameworkBinder() {
        host.start(true, "com.symbol.mxmf");
        host.connect();
        assertTrue(host.binder instanceof IMxFrameworkService.Stub);
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void otherCallerGetsPermissionError() throws Exception {
        host.start(true, "com.example.other");
        host.connect();
        String response = host.send(DEFAULT_CREDS, null);
        // The expected desc joins the service name and the caller package with no space between
        // them.
        assertTrue(response, response.contains("<characteristic-error desc=\"AppGalleryMgrCspService"
                + "com.example.other is Unauthorized!\" type=\"Permission Error\"/>"));
        assertTrue(host.appGallery.received.isEmpty());
    }

    @Test
    public void versionQueryAnswersVersionNameOrAnError() throws Exception {
        String query = request("<parm-query name=\"Version\"/>");
        // The version value in the answer comes from the app's own package. The second half of the
        // test clears its versionName, which must turn the answer into a characteristic-error with
        // a parm-error whose value is empty.
        String response = send(true, query);
        assertTrue(response, response.contains("<characteristic type=\"AppGalleryMgr\" version=\"6.0\">"
                + "<parm name=\"version\" value=\"1.0\"/></characteristic>"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .versionName = null;
        response = host.send(query, null);
        assertTrue(response, response.contains("<characteristic-error desc=\"Could not return version\" "
                + "type=\"AppGalleryMgr\" version=\"6.0\"><parm-error desc=\"Could not return version\" "
                + "name=\"Version\" value=\"\"/></characteristic-error>"));
    }

    @Test
    public void higherDsdVersionIsRefused() throws Exception {
        // Marks the characteristic as version 7.0, above the 6.0 that the answers carry, so the
        // service must refuse it before anything is forwarded.
        String response = send(true, DEFAULT_CREDS.replace("\"AppGalleryMgr\"", "\"AppGalleryMgr\" version=\"7.0\""));
        assertTrue(response, response.contains("<characteristic-error "
                + "desc=\"The DSD version is higher than current supported DSD\" type=\"AppGalleryMgr\" version=\"6.0\">"));
        assertTrue(host.appGallery.received.isEmpty());
    }

    @Test
    public void otherTlcIsRefused() throws Exception {
        // Renaming the characteristic type to Clock makes it the wrong top-level characteristic.
        // The error still names AppGalleryMgr as its type.
        String response = send(true, DEFAULT_CREDS.replace("AppGalleryMgr", "Clock"));
        assertTrue(response, response.contains("<characteristic-error "
                + "desc=\"Error: TLC is not the desired TLC \" type=\"AppGalleryMgr\" version=\"6.0\"/>"));
        assertTrue(host.appGallery.received.isEmpty());
    }

    @Test
    public void defaultCredsEnableDisabledAppGalleryThroughMxFirst() throws Exception {
        // With App Gallery disabled, the service must first send MX an EnableApplication request
        // and then pass the parms on. The answer is the request echoed unchanged.
        String response = send(false, DEFAULT_CREDS);
        assertEquals(DEFAULT_CREDS, response);
        assertEquals(1, host.mx.received.size());
        assertTrue(host.mx.received.get(0).contains("<parm name=\"Action\" value=\"EnableApplication\" />"));
        // The map holds exactly the two parms of the request. Map.equals ignores order, so the
        // order of the entries does not matter.
        assertEquals(Map.of("UseDefaultCreds", "true", "AppGalleryClient", "true"), host.appGallery.received.get(0));
    }

    @Test
    public void setCredentialsPassesPasswordAndOrganizationKeyEncrypted() throws Exception {
        // Password and OrganizationKey must arrive encrypted, while Username, Notifications and
        // AutomaticSelfUpdate arrive as plain strings.
        String request = request(parm("AppGalleryClient", "true") + parm("UseDefaultCreds", "false")
                + parm("SetCredentials", "true") + parm("Username", "ann") + parm("Password", "secret")
                + parm("OrganizationKey", "org-42") + parm("Notifications", "true")
                + parm("AutomaticSelfUpdate", "false"));
        assertEquals(request, send(true, request));
        Map<String, String> got = host.appGallery.received.get(0);
        assertEquals("secret", decrypt(got.get("Password")));
        assertEquals("org-42", decrypt(got.get("OrganizationKey")));
        assertEquals("ann", got.get("Username"));
        assertEquals("true", got.get("Notifications"));
        assertEquals("false", got.get("AutomaticSelfUpdate"));
        // App Gallery is already enabled here, so no EnableApplication request goes to MX.
        assertTrue(host.mx.received.isEmpty());
    }

    @Test
    public void setCredentialsFalseOrMissingPassesOptionsWithoutCredentials() throws Exception {
        // SetCredentials is false, so the Password parm must be dropped while the other options
        // still pass.
        String request = request(parm("AppGalleryClient", "true") + parm("UseDefaultCreds", "false")
                + parm("SetCredentials", "false") + parm("Password", "secret") + parm("Notifications", "false"));
        assertEquals(request, send(true, request));
        Map<String, String> got = host.appGallery.received.get(0);
        assertEquals("false", got.get("SetCredentials"));
        assertEquals("false", got.get("Notifications"));
        assertNull(got.get("Password"));

        // Removes the SetCredentials parm entirely. The resulting map lands at index 1, because
        // received keeps growing across the two sends.
        String noSetCredentials = request.replace(parm("SetCredentials", "false"), "");
        assertEquals(noSetCredentials, host.send(noSetCredentials, null));
        got = host.appGallery.received.get(1);
        assertNull(got.get("SetCredentials"));
        assertEquals("false", got.get("Notifications"));
    }

    @Test
    public void tooLongPasswordFailsAndTheNextRequestStillSucceeds() throws Exception {
        String good = request(parm("AppGalleryClient", "true") + parm("UseDefaultCreds", "false")
                + parm("SetCredentials", "true") + parm("Username", "ann") + parm("Password", "secret")
                + parm("OrganizationKey", "org-42"));
        // A 300-character password must fail with nothing forwarded. The good request sent right
        // after must still succeed, which shows that one failure leaves the service usable.
        String tooLong = good.replace("secret", "x".repeat(300));
        String response = send(true, tooLong);
        assertTrue(response, response.contains("desc=\"Error During Enabling AG-Client\""));
        assertTrue(host.appGallery.received.isEmpty());

        assertEquals(good, host.send(good, null));
        assertEquals("secret", decrypt(host.appGallery.received.get(0).get("Password")));
    }

    @Test
    public void disableReachesEnabledAppGalleryOnly() throws Exception {
        String disable = request(parm("AppGalleryClient", "false"));
        assertEquals(disable, send(true, disable));
        assertEquals("false", host.appGallery.received.get(0).get("AppGalleryClient"));
    }

    @Test
    public void disableOfDisabledAppGallerySendsNothingAndSucceeds() throws Exception {
        String disable = request(parm("AppGalleryClient", "false"));
        assertEquals(disable, send(false, disable));
        assertTrue(host.appGallery.received.isEmpty());
        assertTrue(host.mx.received.isEmpty());
    }

    @Test
    public void wrongParmsGetTheirErrors() throws Exception {
        host.start(true, "com.symbol.mxmf");
        host.connect();
        // Cases in order: no parms at all; UseDefaultCreds without AppGalleryClient; an
        // AppGalleryClient value that is not true or false; and true with neither default nor set
        // credentials. The first desc ends in a space, as the service writes it.
        String[][] cases = {
            {request(""), "Proper Params are not available "},
            {request(parm("UseDefaultCreds", "true")), "Wrong value for AppGalleryClient"},
            {request(parm("AppGalleryClient", "maybe")), "Wrong value for AppGalleryClient"},
            {request(parm("AppGalleryClient", "true")), "Error During Enabling AG-Client"},
        };
        for (String[] c : cases) {
            String response = host.send(c[0], null);
            assertTrue(response, response.contains("<characteristic-error desc=\"" + c[1]
                    + "\" type=\"AppGalleryMgr\" version=\"6.0\""));
        }
        assertTrue(host.appGallery.received.isEmpty());
    }

    @Test
    public void requestBeforeAppGalleryConnectsIsQueuedAndTheLastWins() throws Exception {
        // Only start is called, so neither binding is connected yet. The two requests are still
        // answered at once with their echo, but App Gallery gets nothing until connect.
        host.start(true, "com.symbol.mxmf");
        String disable = request(parm("AppGalleryClient", "false"));
        assertEquals(disable, host.send(disable, null));
        assertEquals(DEFAULT_CREDS, host.send(DEFAULT_CREDS, null));
        assertTrue(host.appGallery.received.isEmpty());
        host.connect();
        // After connect exactly one map arrives, and it is the later enable, so the queued disable
        // was replaced rather than delivered as well.
        assertEquals(1, host.appGallery.received.size());
        assertEquals("true", host.appGallery.received.get(0).get("AppGalleryClient"));
    }

    @Test
    public void processXmlRequestSwitchesDebugLoggingAndAnswersLikeProcessXml() throws Exception {
        // This query uses a lower-case parm name. The test checks that processXmlRequest gives the
        // same answer as processXML, whichever LogD value is sent.
        String query = request("<parm-query name=\"version\"/>");
        String answer = send(true, query);
        assertEquals(answer, host.send(query, "true"));
        // MXDebug.D is a static field that outlives this test in the same JVM, which is why the
        // test sends "false" afterwards and checks that it is cleared.
        assertTrue(MXDebug.D);
        assertEquals(answer, host.send(query, "false"));
        assertFalse(MXDebug.D);
    }

    /**
     * Reads the PKCS#8 private key from the test resources and decrypts the Base64 ciphertext with
     * RSA/ECB/PKCS1Padding. It returns the plain text as UTF-8, so the assertion only holds if the
     * service encrypts with the matching public key.
     */
    private static String decrypt(String base64) throws Exception {
        try (InputStream in = AppGalleryMgrCspServiceTest.class.getResourceAsStream("/pub-private-key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // The regex strips the BEGIN and END armour lines, and the MIME decoder skips the line
            // breaks left in the Base64 body.
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        }
    }
}
