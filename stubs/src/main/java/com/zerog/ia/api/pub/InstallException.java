/* Stand-in for the installer program's class com.zerog.ia.api.pub.InstallException, which can't be had here:
   what an action throws when its work fails. */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    public InstallException() {
    }
}
