/*
 * Plain stand-in for App Gallery's installation manager binder
 * (com.rho.installationmanager.InstallationmanagerService), not App Gallery: it keeps a copy of
 * each map that passParams gets, as a binder call would hand it over.
 */
package com.rho.installationmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallationmanagerService extends IInstallationmanagerService.Stub {

    public final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    @Override
    public void passParams(Map params) {
        received.add(new HashMap<String, String>(params));
    }
}
