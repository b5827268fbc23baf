/*
 * Holds the named string parameters of an app gallery configuration request in a caller-supplied
 * map, read and written through getValue and setValue, along with constant parameter names and
 * intent strings. EncryptAppGParams.encrypt reads PASSWORD and ORG_KEY from an instance and writes
 * the encrypted forms back under ENCRYPT_PASSWORD and ENCRYPT_ORG_KEY, so the plain values must be
 * set before that call. The static ERROR_MESSAGE carries the last failure text across all
 * instances.
 */
package com.symbol.mxmf.csp.appgallerymgr;

import java.util.HashMap;

/**
 * Parameter list for AppGallery CSP.
 *
 */
public class AppGalleryParams
{
    //-----------------------------------------------------------------------------
    // strings for parameters names
    //-----------------------------------------------------------------------------
    public static final String SET_CREDENTIALS     = "SetCredentials";
    public static final String NOTIFICATION        = "Notifications";
    public static final String APPGALLERY_SELFUPDATE = "AutomaticSelfUpdate";
    public static final String APPGALLERY_CLIENT   = "AppGalleryClient";
    public static final String USE_DEFAULT_CREDS   = "UseDefaultCreds";
    public static final String USERNAME            = "Username";
    public static final String PASSWORD            = "Password";
    public static final String ORG_KEY             = "OrganizationKey";
    /**
     * Keys that EncryptAppGParams.encrypt fills with Base64 RSA ciphertext; they are absent until
     * encrypt runs.
     */
    public static final String ENCRYPT_PASSWORD    = "EncryptPassword";
    public static final String ENCRYPT_ORG_KEY     = "EncryptOrganizationKey";
    

    //----------------------------------------------------------------------------
    // Parameters(s) for intent action
    //----------------------------------------------------------------------------
    public static final String AG_ACTION       = "com.rhomobile.appgallery.STAGING_ACTION";
    public static final String AG_RECV         = "com.rho.installationmanager.InstallationmanagerService";
    public static final String RECIEVER_PERMISSION = "com.rhomobile.appgallery.USE_STAGING_PERMISSION";
    public static final String AG_PKG          = "com.rhomobile.appgallery";
    public static final String AG_SCHEME       = "package";
    public static final String AG_SSP          = "com.symbol.mxmf.csp.appgallerymgrcsp";
    /**
     * Shared by every instance. EncryptAppGParams.encrypt and the fire methods write the exception
     * message here on failure; processXML clears it at the start of each request.
     */
    public static String ERROR_MESSAGE = "";

    private HashMap<String, String> paramMap = new HashMap<String, String>();

    /**
     * Keeps the caller's map itself, not a copy, so setValue writes are visible through the
     * caller's reference; a null map makes getValue and setValue throw NullPointerException.
     */
    public AppGalleryParams(HashMap<String, String> hashMap) {
        paramMap = hashMap;
    }


    /**
     * Returns null both for a missing key and for a key mapped to null, so callers cannot tell the
     * two apart.
     */
    public String getValue(String strKey)
    {
        String strVal = null;
        if(paramMap.containsKey(strKey))
        {
            strVal = paramMap.get(strKey);
        }
        return strVal;
    }

    public void setValue(String strKey, String strVal)
    {
        paramMap.put(strKey, strVal);
    }
}
