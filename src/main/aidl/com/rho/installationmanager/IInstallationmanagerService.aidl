package com.rho.installationmanager;

/** The App Gallery installation manager's binder interface: it takes the client settings. */
interface IInstallationmanagerService {
    void passParams(in Map params);
}
