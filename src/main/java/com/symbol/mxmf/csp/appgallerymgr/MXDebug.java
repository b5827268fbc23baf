/*
 * Three package-visible static boolean flags, each initialized to false.
 */
package com.symbol.mxmf.csp.appgallerymgr;

public class MXDebug {
    static boolean D = false;
    static boolean I = false;
    static boolean E = false;
}
