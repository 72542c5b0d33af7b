/* Stand-in for the installer program's class com.zerog.ia.api.pub.UninstallerProxy, which can't be had here:
   the uninstaller's handle given to an action; nothing is used from it. */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
