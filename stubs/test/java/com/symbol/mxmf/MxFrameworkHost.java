/*
 * The start example: does the MX framework's part and no more. It installs App Gallery, registers
 * the two stand-ins for the components that the service binds, maps the calling uid to the
 * caller's package, creates AppGalleryMgrCspService and sends it requests through its binder.
 * Run: mvn -q test -Dtest=MxFrameworkHost -Drequests=FILE[,FILE...]
 *      [-DappGallery=disabled] [-Dcaller=PACKAGE] [-DlogD=true|false]
 */
package com.symbol.mxmf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;

import com.rho.installationmanager.InstallationmanagerService;
import com.symbol.mxmf.csp.appgallerymgr.AppGalleryMgrCspService;
import com.symbol.mxmf.csp.appgallerymgr.AppGalleryParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MxFrameworkHost {

    public static final String APP_GALLERY = "com.rhomobile.appgallery";
    private static final int CALLER_UID = 10123;

    public final MxFrameworkService mx = new MxFrameworkService();
    public final InstallationmanagerService appGallery = new InstallationmanagerService();
    public AppGalleryMgrCspService service;
    public IMxFrameworkService binder;

    /** Everything up to the service's onBind; the bindings connect at connect(). */
    public void start(boolean appGalleryEnabled, String caller) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = APP_GALLERY;
        shadowOf(pm).installPackage(info);
        pm.setApplicationEnabledSetting(APP_GALLERY, appGalleryEnabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Intent toAppGallery = new Intent(AppGalleryParams.AG_ACTION)
                .setData(Uri.fromParts(AppGalleryParams.AG_SCHEME, AppGalleryParams.AG_SSP, null))
                .setClassName(APP_GALLERY, AppGalleryParams.AG_RECV);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toAppGallery,
                toAppGallery.getComponent(), appGallery);
        Intent toMx = new Intent().setClassName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toMx, toMx.getComponent(), mx);
        shadowOf(pm).setNameForUid(CALLER_UID, caller);
        ShadowBinder.setCallingUid(CALLER_UID);
        // onCreate is called directly: the controller's create() would also deliver the bindings.
        service = Robolectric.buildService(AppGalleryMgrCspService.class).get();
        service.onCreate();
        binder = IMxFrameworkService.Stub.asInterface(service.onBind(new Intent()));
    }

    /** Delivers the bindings' onServiceConnected calls. */
    public void connect() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** processXML, or processXmlRequest with the extra LogD where logD is not null. */
    public String send(String request, String logD) throws RemoteException {
        if (logD == null)
            return binder.processXML(request);
        Map<String, String> extra = Collections.singletonMap("LogD", logD);
        return binder.processXmlRequest(request, extra);
    }

    @Test
    public void run() throws Exception {
        String requests = System.getProperty("requests");
        if (requests == null)
            throw new IllegalArgumentException("give -Drequests=FILE[,FILE...]");
        start(!"disabled".equals(System.getProperty("appGallery")),
                System.getProperty("caller", "com.symbol.mxmf"));
        connect();
        for (String file : requests.split(",")) {
            String request = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
            int sent = mx.received.size();
            int got = appGallery.received.size();
            System.out.println("request: " + request);
            System.out.println("response: " + send(request, System.getProperty("logD")));
            for (String xml : mx.received.subList(sent, mx.received.size()))
                System.out.println("MX framework was sent: " + xml);
            for (Map<String, String> params : appGallery.received.subList(got, appGallery.received.size()))
                System.out.println("App Gallery got: " + params);
        }
    }
}
