/*
 * Runs a bound Android service that accepts XML configuration requests only from the MX framework
 * package and turns the AppGalleryMgr parms into a parameter map, which it hands to agService over
 * AIDL. A request enters through processXmlRequest or processXML, is checked for caller, DSD
 * version and top-level characteristic, and then reaches processParamsForAppGallery, which may
 * enable the client through the MX framework before sending. Each check reports failure by
 * returning false after writing an error document to the static msError, which processXML reads at
 * once and returns. Both remote services are bound in onCreate, and parameters sent before
 * agService connects are parked in agServiceMutex.pendingParams for onServiceConnected to deliver.
 */
package com.symbol.mxmf.csp.appgallerymgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.rho.installationmanager.IInstallationmanagerService;
import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppGalleryMgrCspService extends Service {

	private static final String TAG = "AppGalleryMgrCspService";
	static private final String MX_CSP_TLC = "AppGalleryMgr";
	static private final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
	static private final String DSD_VERSION = "6.0";
	static private String mReturnString="";

	/**
	 * Error document from the most recent failed check: validators write it just before returning
	 * false, and processXML wraps it with DSD_VERSION as the response.
	 */
	static private String msError = null;

	/**
	 * Written only by mxConnection's callbacks; enableAgClient and BindToMxThread read it to learn
	 * whether m_MxFrameworkService can be called.
	 */
	private boolean isMxServiceAvailable = false;//MX is available or not
	private IMxFrameworkService m_MxFrameworkService = null;//accessing MX service
	
	private boolean isAgServiceAvailable = false;//AG is available or not
	private IInstallationmanagerService agService = null;//accessing AG service
	/**
	 * Lock and shared state for handing parameters to agService: fireDefaultIntent,
	 * fireSecureIntent, bindToAg and agConnection all take this monitor before reading or writing
	 * its fields.
	 */
	private AgServiceMutex agServiceMutex = new AgServiceMutex();
	
	Message msg = Message.obtain(null, 1, 0, 0);
	private Context appContext = null;

	private ServiceConnection agConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (agServiceMutex) {
				// With agService cleared, the fire methods queue their maps in pendingParams
				// instead of calling a dropped binder.
				agService = null;
				agServiceMutex.isAgServiceAvailable = false;
			}
		}

		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service) {
			agService = IInstallationmanagerService.Stub
					.asInterface(service);
			synchronized (agServiceMutex) {
				agServiceMutex.isAgServiceAvailable = true;
				// Delivers the map queued while the bind was pending; an empty map is not sent.
				if(agServiceMutex.pendingParams!=null && agServiceMutex.pendingParams.size() !=0){
					try {
						agService.passParams(agServiceMutex.pendingParams);
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException while passing params="+e.getMessage());
					}
				}
			}
		}
	};
	
	/**
	 * isAgServiceAvailable here means a bind has been requested or a connection is live, not that
	 * agService is non-null, because bindToAg sets it from bindService's result before any
	 * callback arrives.
	 */
	class AgServiceMutex {
		public boolean isAgServiceAvailable = false;
		/**
		 * Map waiting for the next onServiceConnected; each fire call replaces it instead of
		 * merging into it.
		 */
		public HashMap<String, String> pendingParams = new HashMap<String, String>();
	}
	
    private ServiceConnection mxConnection = new ServiceConnection() {
	
		//Called when the connection with the MX framework service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG ,"BindToMxThread,onServiceConnected=true"+"  TIME="+System.currentTimeMillis());
			m_MxFrameworkService = IMxFrameworkService.Stub.asInterface(service);
			// The poll loop in BindToMxThread waits for this flag to turn true.
			isMxServiceAvailable = true;
		}

		// Called when the connection with the MX framework service is lost
		@Override
		public void onServiceDisconnected(ComponentName className) {
			m_MxFrameworkService = null;
			isMxServiceAvailable = false;
		}
    };
    
    @Override
    public void onCreate() {
    	// bind to App Gallery and MX framework on first start up
    	super.onCreate();
    	// Used later by isAgEnabled and passed to EncryptAppGParams.encrypt.
    	appContext = getApplicationContext();
    	// Binding at creation gives both asynchronous connections time to arrive before the first
    	// request; until agConnection fires, parameters are queued rather than sent.
    	bindToAg();
		bindToMx();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand+  TIME="+System.currentTimeMillis());
		return super.onStartCommand(intent, flags, startId); 
	}
 
    @Override
    public IBinder onBind(Intent intent) {
		if (MXDebug.D)
		    Log.d(TAG ,"onBind: intent = " + intent);

		// Every client gets the same stub; callers are filtered on each call by validateCaller,
		// not here.
		return  mCspBinder;
    }
    
    // Implementation of the IMxFrameworkService AIDL
    private final IMxFrameworkService.Stub mCspBinder = new IMxFrameworkService.Stub() {
 
		// MXMF passes a query to processXML for processing
		@Override
		public synchronized String processXML(String sRequest) throws RemoteException {

			Log.d(TAG,"processXML+"+"  TIME"+System.currentTimeMillis());
			// The request is kept in a static field because a successful call returns the request
			// text unchanged as its response (see the final else branch). Calls are synchronized, so
			// each one reads back its own request and its own msError.
			mReturnString=sRequest;
			// Reset on each request so extractAndFire can tell whether a fire method failed during
			// this call.
			AppGalleryParams.ERROR_MESSAGE = "";
			
			String sResponse = null;						
			
			//authorizing with MXMF
			if (!validateCaller()) sResponse = msError;
			else {
				if (MXDebug.D)
				    Log.d(TAG ,"processXML: received Mx framework request: sRequest=" + sRequest);
				 
				XmlDoc xdRequest = new XmlDoc(sRequest);

				if (!validateDsd(xdRequest))
				{
					// msError is parsed again only so DSD_VERSION can be set on it before it is
					// returned.
					XmlDoc xdResponse = new XmlDoc(msError);
					sResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION).toString();
					
				}
				else {
					String[] parmQueries = XmlHelper.getParmQueryTypes(xdRequest, MX_CSP_TLC);
					Log.d(TAG ,"parmQueries is = " + (Arrays.asList(parmQueries).contains("Version")));
					// Only the spellings "version" and "Version" select the query path; "VERSION",
					// for example, falls through to parameter processing.
					boolean bQueryVersion = Arrays.asList(parmQueries).contains("version") || Arrays.asList(parmQueries).contains("Version");
					
					if (bQueryVersion)
					{
						try {
							String[] parmName = {"version"};
							String[] parmValue = {getPackageManager().getPackageInfo(getPackageName(), 0).versionName};
							String[] errors = {null};
							
							// A null versionName is sent into the catch so it is reported the same
							// way as a failed package lookup.
							if (parmValue[0] == null) throw new Exception ();
							
							XmlDoc xdResponse = XmlHelper.genReturnXMLDoc(null, MX_CSP_TLC, null, parmName, parmValue, errors);
							sResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION).toString();
						}catch (Exception e) {
							String[] parmValue = {""};
							// The error response echoes the queried parms with empty values and
							// adds a parm-level error for Version.
							XmlDoc errorChar = XmlHelper.convertParmQueriesDoc(xdRequest, parmQueries, parmValue);
							XmlDoc xdErrorResponse = XmlHelper.createCharErrorDoc(errorChar, MX_CSP_TLC, "Could not return version");
							String sError = XmlHelper.createParmErrorString(xdErrorResponse, MX_CSP_TLC, "Version", "", "Could not return version");
							if (MXDebug.D)
							    Log.d(TAG ,"processXML: sError = " + sError);
							
							XmlDoc xdResponse = new XmlDoc(sError);
							sResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION).toString();							
						}
					}					
					else{
						xdRequest = XmlHelper.addOrChangeDSDVersion(xdRequest, MX_CSP_TLC, DSD_VERSION);						
						
						if (MXDebug.D)
						    Log.d(TAG ,"processXML: received Mx framework request: sRequest=" + sRequest);
						
						if (!validateTlc(xdRequest)) 
						{
							XmlDoc xdResponse = new XmlDoc(msError);
							sResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION).toString();
						}		    
						else{
							if(!processParamsForAppGallery(xdRequest))
							{
								XmlDoc xdResponse = new XmlDoc(msError);
								sResponse = XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC, DSD_VERSION).toString();
							}
							else{
							Log.d(TAG,"processXML-  TIME"+System.currentTimeMillis());
							// On success the original request string is returned, not xdRequest
							// with its DSD stamp.
							sResponse= mReturnString;				
								}
						
						}
					}
				}
			}		
			return sResponse;
		}
 
	@Override
	public String processXmlRequest(String sRequest, Map mapExtra)
		    throws RemoteException
		{
		// LogD switches debug logging for this and later calls: "true" in any letter case turns it
		// on, any other non-null value turns it off, and a missing key leaves it as it was.
		if (mapExtra != null) {
		    String sLogD = (String) mapExtra.get("LogD");
		    try {
			if ((sLogD != null) && Boolean.parseBoolean(sLogD))
			    MXDebug.D = true;
			else if ((sLogD != null) && !Boolean.parseBoolean(sLogD))
			    MXDebug.D = false;
		    } catch (NumberFormatException e) {
			MXDebug.D = false;
		    }
		}

		if (MXDebug.D)
		    Log.d(TAG ,"processXmlRequest: received Mx framework request: " +
			 "sRequest=" + sRequest + ", mapExtra=" + mapExtra);

		// Nothing else is done here; all validation happens in processXML.
		return processXML(sRequest);
		
		}
     };
 
     private boolean validateCaller() {
     
	// Binder.getCallingUid names the remote caller only while an incoming binder call is running,
	// so this must be called on the processXML path.
	int iCallerId = Binder.getCallingUid();	  
	String sCallerName = getPackageManager().getNameForUid(iCallerId);
	Log.d(TAG ,"sCallerName="+sCallerName);	  
	// The name must equal MX_FRAMEWORK_PKG, ignoring case; any other package gets a Permission
	// Error document and false.
	if (sCallerName.equalsIgnoreCase(MX_FRAMEWORK_PKG))
	    return true;
	else {
	    // With empty parm arrays the error document has no parm entries, only the error text.
	    String[] saParm = new String[] {};
	    String[] saValue = new String[] {};
	    String[] saError = new String[] {};
	    msError = XmlHelper.genReturnXMLString(null,"Permission Error",TAG + sCallerName + " is Unauthorized!",saParm,saValue,saError);
	    Log.e(TAG ,"return sError=" + msError);
	    return false;
	}
     }
     
     private boolean validateDsd(XmlDoc xdRequest)
     {
         String xmlDsdVersion = XmlHelper.getDSDVersion(xdRequest, MX_CSP_TLC);
         // Versions are compared as floats: "5.1" and "6.0" pass and "6.1" fails; a request with
         // no DSD version (null) also passes.
         if ((xmlDsdVersion != null) && !(Float.valueOf(xmlDsdVersion) <= Float.valueOf(DSD_VERSION)))
         {
             msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "The DSD version is higher than current supported DSD");
             Log.e(TAG ,"processXmlRequest: sError = " + msError);
             return false;
         }
         else
         {
             return true;
         }
     }
     
     private boolean validateTlc(XmlDoc xdRequest)
     {
     	
         String[] characteristicTypes = XmlHelper.getCharacteristicTypes(xdRequest);
         // Passes when any characteristic type in the request is exactly AppGalleryMgr.
         boolean hasTlc = Arrays.asList(characteristicTypes).contains(MX_CSP_TLC);
         
         if (hasTlc)
             return true;
         else
         {
             msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "Error: TLC is not the desired TLC ");
             Log.e(TAG ,"processXmlRequest: sError = " + msError);
             return false;
         }
     }
     
     private boolean invalidParams(String[] allParamNames)
 	{
     	Log.d(TAG,"allParamNames length="+(allParamNames==null ? 0 : allParamNames.length));   	
 		// Null and empty arrays both count as invalid, so a request that has the TLC but no parms
 		// is rejected.
 		if(allParamNames==null || allParamNames.length<1)
 			return true;
 		else
 			return false;
 		
 	}
     
     private boolean bindToAg()
 	{
    	 
 		Intent intent = new Intent("com.rhomobile.appgallery.STAGING_ACTION");
 		intent.setData(Uri.fromParts("package",
 		        "com.symbol.mxmf.csp.appgallerymgrcsp", null));
 		intent.setComponent(new ComponentName(
 		        "com.rhomobile.appgallery",
 		        "com.rho.installationmanager.InstallationmanagerService"));
 		boolean bound=bindService(intent, agConnection, Context.BIND_AUTO_CREATE);
 		Log.d(TAG ," bound to AG="+bound);
 		synchronized (agServiceMutex) {
 			// Records the result of the bind request, not a live connection: true means
 			// onServiceConnected is expected later, which is why the fire methods queue their map
 			// when this flag is set but agService is still null.
 			agServiceMutex.isAgServiceAvailable=bound;
 			return bound;
		}
 		
 	}
	
	private boolean bindToMx()
	{
		Intent intent = new Intent();
		intent.setClassName(MX_FRAMEWORK_PKG,"com.symbol.mxmf.MxFrameworkService");
		// Returns whether the bind was accepted; m_MxFrameworkService is set later,
		// asynchronously, by mxConnection.
		return bindService(intent, mxConnection,Context.BIND_AUTO_CREATE);
	}
	
	private boolean passEnableXmlToMx()
 	{
		// The enable XML is fetched by key and sent to m_MxFrameworkService.processXML, so callers
		// must first see isMxServiceAvailable true.
		String enableXml=OtherCsp.getXMLAsString(this,"enable XML");
		String returnXml="";
		Log.d(TAG,"enable xml is - "+enableXml);
		
		Log.d(TAG,"passEnableXmlToMx+  TIME="+System.currentTimeMillis());
		
		try {
			returnXml=m_MxFrameworkService.processXML(enableXml);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"return endable xml is - "+enableXml);
		Log.d(TAG,"passEnableXmlToMx-  TIME="+System.currentTimeMillis());
		Log.d(TAG,"passEnableXmlToMx-  TIME="+returnXml.trim().equalsIgnoreCase(enableXml));
		return true;
 	}
	
	private boolean isAgEnabled()
 	{
 		boolean agEnabled=true;
		PackageManager pm = appContext.getPackageManager();
		// Any state other than the four handled keeps the initial true, so only an explicit
		// disabled state yields false.
		int agState = pm.getApplicationEnabledSetting("com.rhomobile.appgallery");
		switch (agState) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			agEnabled = true;
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
			agEnabled = false;
			break;
		}
		return agEnabled;
 	}
	
	private boolean enableAgClient()
 	{
 		boolean enabled=false;
 		if(isAgEnabled())
 			enabled=true;
 		else
 		{
 			// Binding happens on a separate thread that is joined, so this call blocks until the
 			// MX connection arrives or BindToMxThread gives up.
 			if(!isMxServiceAvailable)
 			{
 				Log.d(TAG,"enableAgClient->BindToMxThread"+"  TIME="+System.currentTimeMillis());
 				BindToMxThread thread= new BindToMxThread();
 				thread.start();
 				try {
 					thread.join();
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}
 				// If the connection still has not arrived, enabled stays false and
 				// processParamsForAppGallery reports an enabling error.
 				if(isMxServiceAvailable)
 				{
 					enabled=passEnableXmlToMx();
 				}
 			}
 			else
 			{
 				enabled=passEnableXmlToMx();
 			}
 		}
 		return enabled;
 	}

	/**
	 * Sends only AppGalleryClient and UseDefaultCreds; failures are not thrown but stored in
	 * AppGalleryParams.ERROR_MESSAGE, which extractAndFire checks afterwards.
	 */
	private void fireDefaultIntent(AppGalleryParams params)
	{
		try {
			
 			HashMap<String,String> intentParams = new HashMap<String,String>();
 			intentParams.put("UseDefaultCreds", params.getValue("UseDefaultCreds"));
 			intentParams.put("AppGalleryClient", params.getValue("AppGalleryClient"));
 			
 			Log.d("TAG","agService="+agService);
 			
 			// With a live binder the map goes out at once; otherwise it waits in pendingParams for
 			// onServiceConnected.
 			if(agService!=null){
 				agService.passParams(intentParams);
 			}
 			else{
 				synchronized (agServiceMutex) {
				if(agServiceMutex.isAgServiceAvailable)
				{
					if(agServiceMutex.pendingParams!=null)
						agServiceMutex.pendingParams.clear();
					agServiceMutex.pendingParams=intentParams;
				}
				else{
					// No bind is outstanding, so a new one starts; the map is stored under the
					// same lock, and onServiceConnected, which also takes that lock, still finds
					// it even if the connection arrives quickly.
					bindToAg();
					if(agServiceMutex.pendingParams!=null)
						agServiceMutex.pendingParams.clear();
					agServiceMutex.pendingParams=intentParams;
				}
				
			
				
				}
 			
 			}			
			
		} catch (Exception ex) {
			AppGalleryParams.ERROR_MESSAGE = ex.getMessage();
		}
	}
	
	private void fireSecureIntent(AppGalleryParams params)
	{
		try {

 			HashMap<String,String> intentParams = new HashMap<String,String>();
 			intentParams.put("SetCredentials", params.getValue("SetCredentials"));
 			intentParams.put("Username", params.getValue("Username"));
 			intentParams.put("Password", params.getValue("EncryptPassword"));
 			intentParams.put("OrganizationKey", params.getValue("EncryptOrganizationKey"));
 			intentParams.put("AutomaticSelfUpdate", params.getValue("AutomaticSelfUpdate"));
 			intentParams.put("UseDefaultCreds", params.getValue("UseDefaultCreds"));
 			intentParams.put("Notifications", params.getValue("Notifications"));
			
 			Log.d("TAG","agService="+agService);
 			if(agService!=null){
 				agService.passParams(intentParams);
 			}
 			else{
 				synchronized (agServiceMutex) {
 					if(agServiceMutex.isAgServiceAvailable)
					{
						// Unlike fireDefaultIntent, the earlier pending map is replaced without
						// being cleared.
						agServiceMutex.pendingParams=intentParams;
					}
					else{
						bindToAg();
						agServiceMutex.pendingParams=intentParams;
					}
 				}
 			}
 			
			
		} catch (Exception ex) {
			AppGalleryParams.ERROR_MESSAGE = ex.getMessage();
		}
	}
	
	private AppGalleryParams extractParams(XmlDoc xdRequest)
	{
		Log.d(TAG,"extractParams+  TIME"+System.currentTimeMillis());
		HashMap<String,String> paramMap = new HashMap<String,String>();
		AppGalleryParams params =null;
		
		 try{
	     // The result takes one of three shapes: AppGalleryClient "false" gives only that key;
	     // UseDefaultCreds "true" adds only that key; otherwise SetCredentials is added, the
	     // trimmed Username, Password and OrganizationKey when it is "true", and Notifications and
	     // AutomaticSelfUpdate when present.
	     String appGClient=XmlHelper.getParmValue(xdRequest,"AppGalleryClient");
			 paramMap.put("AppGalleryClient", appGClient);
			 
			 if(appGClient!=null && appGClient.equalsIgnoreCase("false"))
			 {
				 params = new AppGalleryParams(paramMap);
				 return params;
			 }
			 else{
				 // The value is trimmed before the null check, so if getParmValue returns null
				 // here the trim throws and the request ends in the catch as a parse error.
				 String resetToDefault=XmlHelper.getParmValue(xdRequest,"UseDefaultCreds").trim();
				 paramMap.put("UseDefaultCreds", resetToDefault);
				 if(resetToDefault!=null && resetToDefault.equalsIgnoreCase("true"))
				 {
					 params = new AppGalleryParams(paramMap);
				 }
				 else{
					 	 
					 String setCredentials=XmlHelper.getParmValue(xdRequest,"SetCredentials");
 				     paramMap.put("SetCredentials", setCredentials);
 				     if(setCredentials!=null && setCredentials.equalsIgnoreCase("true"))
 				     {
 				    	 String userNameValue=XmlHelper.getParmValue(xdRequest,"Username").trim();
 				    	 paramMap.put("Username", userNameValue);
 				    	 
 				    	 String passwordValue = XmlHelper.getParmValue(xdRequest,"Password").trim();
 				    	 paramMap.put("Password", passwordValue);
 				    	 
 				    	 String orgKeyValue = XmlHelper.getParmValue(xdRequest,"OrganizationKey").trim();
 				    	 paramMap.put("OrganizationKey", orgKeyValue);
 				     }
 				     
 				    Log.d(TAG,"notification+  TIME"+System.currentTimeMillis());
 				    String notification=XmlHelper.getParmValue(xdRequest,"Notifications");
 				    if(notification!=null){
 					    paramMap.put("Notifications", notification);
 				    }
 				    Log.d(TAG,"notification-  TIME"+System.currentTimeMillis());
 				    
 				    Log.d(TAG,"autoUpdate+  TIME"+System.currentTimeMillis());
	 				String autoUpdate=XmlHelper.getParmValue(xdRequest,"AutomaticSelfUpdate");
	 			    if(autoUpdate!=null){
	 				    paramMap.put("AutomaticSelfUpdate", autoUpdate);
	 			    }
	 			  Log.d(TAG,"autoUpdate-  TIME"+System.currentTimeMillis());
 				    
 				   params = new AppGalleryParams(paramMap);
					 
				 }
			 }	 
		}
		catch(Exception ex)
		{
			Log.d(TAG,"ex-parsing params"+ex.getMessage());
			Log.d(TAG,"extractParams-  TIME"+System.currentTimeMillis());
			params=null;
			// Returning null with msError set tells extractAndFire to report failure without
			// sending anything.
			msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "Error while parsing parameters in XML"+ ex.getMessage());
		}
		Log.d(TAG,"extractParams-  TIME"+System.currentTimeMillis());
		return params;		
	}
	
	private boolean extractAndFire(XmlDoc xdRequest)
 	{
		boolean fired = false;
		AppGalleryParams param=extractParams(xdRequest);
		Log.d(TAG,"after extractParams param="+param);
		if(param!=null)
		{
			// Because || short-circuits, UseDefaultCreds is never read when AppGalleryClient is
			// "false".
			if(param.getValue("AppGalleryClient").equalsIgnoreCase("false") || param.getValue("UseDefaultCreds").equalsIgnoreCase("true"))
			{
				Log.d(TAG,"before fire");
				fireDefaultIntent(param);
				Log.d(TAG,"after fire");
			
			} else{
				
				// With SetCredentials "false" or missing, encryption is skipped. Otherwise
				// EncryptAppGParams.encrypt must succeed before anything is sent, and
				// fireSecureIntent reads the Encrypt* entries, not the raw Password and
				// OrganizationKey.
				if(param.getValue("SetCredentials")==null || param.getValue("SetCredentials").equalsIgnoreCase("false") || EncryptAppGParams.encrypt(appContext,param))
					fireSecureIntent(param);
				else{
					msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, AppGalleryParams.ERROR_MESSAGE);
					return fired;
				}			
			}				
			// The request counts as fired only if AppGalleryParams.ERROR_MESSAGE is empty at this
			// point. The fire methods set it when sending throws, to null if the exception has no
			// message.
			if(!"".equalsIgnoreCase(AppGalleryParams.ERROR_MESSAGE))
			{
				msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, AppGalleryParams.ERROR_MESSAGE);
			}
			else{
				fired=true;	
			}			
		}		
		return fired;
 	}

	private boolean processParamsForAppGallery(XmlDoc xdRequest)
	{
		
		boolean success=false;
		Log.d(TAG,"processParamsForAppGallery+  TIME"+System.currentTimeMillis());
		String[] allParamNames=XmlHelper.getParmNamesByCharacteristic(xdRequest, MX_CSP_TLC);
		Log.d(TAG ,"allParamNames obj="+allParamNames);
		
		
		// This failure is recorded in msError, and success stays false.
		if(invalidParams(allParamNames))
		{
			msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "Proper Params are not available ");
		}else{
		
			Log.d(TAG,"before getParmValue");
			String agclient=XmlHelper.getParmValue(xdRequest,"AppGalleryClient");
			if(agclient!=null)
				agclient=agclient.trim();
			Log.d(TAG,"after getParmValue value ="+agclient);
			if(agclient==null)
			{
				msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "Wrong value for AppGalleryClient");
			}
			else
			{
				// The value is trimmed first, so " TRUE " matches here: the client is enabled,
				// then settings are sent, and either failure is reported with the generic enabling
				// message, which replaces any msError from deeper calls.
				if(agclient.equalsIgnoreCase("true"))
				{			
					Log.d(TAG,"1- ag client is set to enable");
					boolean enabled=enableAgClient();
					if(!enabled)
					{
						msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC,"Error During Enabling AG-Client");
						return success;
					
					}else{
					    Log.d(TAG,"2- ag client is enabled succssfully");
						boolean fired = extractAndFire(xdRequest);
						Log.d(TAG,"3- after extaract and fire");
						if(!fired)
						{
							msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC,"Error During Enabling AG-Client");
							return success;
						}
					}
				}
				else if(agclient.equalsIgnoreCase("false"))//case to disable client if already enabled
				{			
					// Disabling sends parameters only when the client is currently enabled; an
					// already disabled client counts as success with nothing sent.
					if(isAgEnabled())
					{
						boolean fired = extractAndFire(xdRequest);
						if(!fired)
						{
							msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC,"Error During Enabling AG-Client");
							return success;
						}
					}
				}else{
					// Any value other than true or false, in any letter case, is rejected.
					msError = XmlHelper.createCharErrorString(xdRequest, MX_CSP_TLC, "Wrong value for AppGalleryClient");
					return success;					
				}
				Log.d(TAG,"processParamsForAppGallery-  TIME"+System.currentTimeMillis());
				success=true;
			}	
		}
		return success;
	}
	
	/**
	 * Lets enableAgClient wait for the MX connection by joining this thread; run returns as soon
	 * as isMxServiceAvailable turns true, the retries run out, or bindToMx is refused.
	 */
	class BindToMxThread extends Thread {
		private int MAX_TRY=20;
		
		@Override
		public void run(){
			if(bindToMx())
			{
				Log.d(TAG,"BindToMxThread,bound=true"+"  TIME="+System.currentTimeMillis());
				// wait for the service connection, up to MAX_TRY polls of 100 ms
				for(int i=1;(!isMxServiceAvailable);i++)
				{
					// i runs from 1 to 20 with one sleep each, so the thread stops on the 21st
					// check after roughly 2 seconds of waiting.
					if(i>MAX_TRY)
						return;
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}			
		}		
	}
}
