/*
 * Stand-in for Google's internal content ad mapper (not served): the assets of a content native ad
 * as an ad adapter hands them over; each read may fail with RemoteException.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface oSI6ZQugQU1Bah {

    /** The native-ad reference. */
    kINX2eplh4JPm8RgabXmsNkhOC TDwBSoQGrIKOKkCvN() throws RemoteException;

    /** The icon. */
    ftDhxSjOj3R6uXt7CWg NwRLqC9m4e0eb() throws RemoteException;

    /** The headline view, wrapped. */
    IObjectWrapper zzr() throws RemoteException;

    /** The headline. */
    String zze() throws RemoteException;

    /** The images. */
    List<?> zzf() throws RemoteException;

    /** The body. */
    String zzg() throws RemoteException;

    /** The extras. */
    Bundle sbt4lQU1VK() throws RemoteException;

    /** The call to action. */
    String zzi() throws RemoteException;

    /** The media view, wrapped. */
    IObjectWrapper zzu() throws RemoteException;

    /** The store wrapper. */
    IObjectWrapper zzv() throws RemoteException;

    /** The advertiser. */
    String zzj() throws RemoteException;

    /** The logo. */
    RR8rP8335xT3MjOfJ7lD1a zzh() throws RemoteException;
}
