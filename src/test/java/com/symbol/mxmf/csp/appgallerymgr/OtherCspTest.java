/*
 * Checks OtherCsp, which loads the XML requests for other CSPs from the app's assets by key and
 * returns each on a single line. It also checks how a PersistMgr characteristic is merged into an
 * existing document.
 */
package com.symbol.mxmf.csp.appgallerymgr;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherCspTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enableAndDisableXmlComeFromAssetsOnOneLine() {
        assertEquals("<wap-provisioningdoc><characteristic type=\"AppMgr\">"
                + "<parm name=\"Action\" value=\"EnableApplication\" />"
                + "<parm name=\"Package\" value=\"com.rhomobile.appgallery\" /></characteristic></wap-provisioningdoc>",
                OtherCsp.getXMLAsString(context, "Enable XML"));
        // The disable document must equal the enable document with every "Enable" replaced, so
        // only the action differs.
        assertEquals(OtherCsp.getXMLAsString(context, OtherCsp.ENABLE_APP_XML).replace("Enable", "Disable"),
                OtherCsp.getXMLAsString(context, OtherCsp.DISABLE_APP_XML));
        // The PERSIST_XML key must read as an empty string.
        assertEquals("", OtherCsp.getXMLAsString(context, OtherCsp.PERSIST_XML));
    }

    @Test
    public void persistXmlIsAppendedInsideOneRoot() {
        // The PersistMgr characteristic goes inside the existing root, after the children already
        // there, rather than into a second root.
        assertEquals("<wap-provisioningdoc><a/><characteristic type=\"PersistMgr\">"
                + "<parm name=\"PersistAction\" value=\"Persist\" /></characteristic></wap-provisioningdoc>",
                OtherCsp.getPersistXML(context, "<wap-provisioningdoc><a/></wap-provisioningdoc>"));
    }
}
