/*
 * Encrypts the password and, when present, the organization key held in an AppGalleryParams with
 * RSA, using the public key of an X.509 certificate read from the pub.pem asset, and stores the
 * Base64 results back into the same params. encrypt stores its Context in a static field before
 * encrypting because getPublicKey reads assets through it, so concurrent calls share that field.
 * Any exception stops the work, sets AppGalleryParams.ERROR_MESSAGE and makes encrypt return
 * false.
 */
package com.symbol.mxmf.csp.appgallerymgr;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class EncryptAppGParams
{
    
    public static Context context = null;
    
    public static boolean encrypt(Context inputContext , AppGalleryParams params)  {
        context = inputContext;
        boolean success = false;
        try {
            String encryptedPassword = encryptTextRSA(params.getValue(AppGalleryParams.PASSWORD));
            params.setValue(AppGalleryParams.ENCRYPT_PASSWORD,encryptedPassword);
            // The password is encrypted on every call, and a null one throws inside encryptTextRSA
            // so encrypt returns false; the organization key is skipped when null or empty.
            if (params.getValue(AppGalleryParams.ORG_KEY)!=null && !params.getValue(AppGalleryParams.ORG_KEY).isEmpty())
            {
                String encryptedOrgKey = encryptTextRSA(params.getValue(AppGalleryParams.ORG_KEY));
                params.setValue(AppGalleryParams.ENCRYPT_ORG_KEY,encryptedOrgKey);
            }
            // Reached only when every step succeeded; if the organization key fails,
            // ENCRYPT_PASSWORD has already been written and stays in the map.
            success = true;
        } catch (Exception ex) {
            AppGalleryParams.ERROR_MESSAGE = ex.getMessage();
            success = false;
        }
        return success;
    }
    
    private static String encryptTextRSA(String inputString) throws Exception
    {
    	  // PKCS#1 v1.5 padding caps input at key size minus 11 bytes, e.g. 245 bytes for a
    	  // 2048-bit key, beyond which doFinal throws; the 256-byte ciphertext of such a key
    	  // encodes to 344 Base64 characters.
    	  Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
    	  rsaCipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
    	  inputString.getBytes("UTF-8");//so it catches the UnsupportedEncodingException
    	  return Base64.encodeToString(rsaCipher.doFinal(inputString.getBytes()), Base64.NO_WRAP);
    }
    
    private static PublicKey getPublicKey ()
    {
        PublicKey pubKey = null;
        try {
            InputStream myInput = context.getAssets().open("pub.pem");
            // Sizes the buffer from available() and fills it with a single read, taking that as
            // the whole asset.
            byte[] byteArray = new byte[myInput.available()];
            BufferedInputStream buf = new BufferedInputStream(myInput);
            buf.read(byteArray, 0, byteArray.length);
            buf.close();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream myInputStream = new ByteArrayInputStream(byteArray);
            Certificate certificate = certificateFactory.generateCertificate(myInputStream);
            pubKey = certificate.getPublicKey();
        } catch (Exception e) {
        }
        // Any failure while loading is swallowed and null is returned.
        return pubKey;
    }
}
