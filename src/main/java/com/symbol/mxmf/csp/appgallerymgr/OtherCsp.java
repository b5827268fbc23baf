/*
 * Loads XML documents from the app's assets as single strings, trimming each line and joining
 * lines with no separator. getXMLAsString picks the enable or disable asset by a case-insensitive
 * type name and returns an empty string for any other or null type. getPersistXML removes every
 * closing wap-provisioningdoc tag from a given XML string and appends the persist asset with its
 * opening tags of that name removed. readAssetAsString returns null when an asset cannot be read,
 * and both public methods pass or act on that result.
 */
package com.symbol.mxmf.csp.appgallerymgr;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtherCsp
{
    public static final String ENABLE_APP_XML    = "enable XML";
    public static final String DISABLE_APP_XML    = "disable XML";
    /**
     * getXMLAsString does not match PERSIST_XML, so passing it yields an empty string.
     */
    public static final String PERSIST_XML    = "persist XML";
    public static final String TAG = "OtherCsp";
    
    public static String getXMLAsString (Context context,String xmlType)
    {
        String sReturn = "";
        if(xmlType != null && xmlType.equalsIgnoreCase(ENABLE_APP_XML))
        {
            sReturn = readAssetAsString(context, "AppGalleryXMLEnable.xml");
        }else if(xmlType != null && xmlType.equalsIgnoreCase(DISABLE_APP_XML))
        {
            sReturn = readAssetAsString(context, "AppGalleryXMLDisbale.xml");
        }
        
        return sReturn;
    }
    
    public static final String getPersistXML (Context context, String xmlString)
    {
        // A null xmlString makes the StringBuilder constructor throw NullPointerException.
        StringBuilder inputXml = new StringBuilder(xmlString);
        Pattern r = Pattern.compile("</wap-provisioningdoc>");
        Matcher m = r.matcher(inputXml);
        StringBuilder output = new StringBuilder(m.replaceAll(""));
        
        // A null result here, from an unreadable asset, makes the next line throw
        // NullPointerException.
        String persistXml = readAssetAsString(context, "PersistXml.xml");
        persistXml = persistXml.replaceAll("<wap-provisioningdoc>", "");
       
        return output.append(persistXml).toString();
    }
    
    private static String readAssetAsString(Context context, String filename) {
        BufferedReader in = null;       
        try {         
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(filename);
            in = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = in.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so "  <a>\n  <b/>\n" becomes
                // "<a><b/>", and text running over several lines loses its line breaks and edge
                // spaces.
                buf.append(str.trim());
            }         
            in.close();
            return buf.toString();
        } catch (IOException e) {
           
            Log.e(TAG, "Error opening asset " + filename); 
        
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { 
                   
                    Log.e(TAG, "Error closing asset " + filename);                   
                }

            }
        }        
        // Reached only after an IOException, so callers get null rather than a partial string.
        return null;
    }
}
