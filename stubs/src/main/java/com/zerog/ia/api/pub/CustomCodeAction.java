/* Stand-in for the installer program's class com.zerog.ia.api.pub.CustomCodeAction, which can't be had here:
   the base of an action the installer runs at install and uninstall time. */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
