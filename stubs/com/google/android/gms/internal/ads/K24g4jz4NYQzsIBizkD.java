/*
 * Stand-in for Google's internal unified ad mapper (not served): the assets of a unified native ad
 * as an ad adapter hands them over; each read may fail with RemoteException.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface K24g4jz4NYQzsIBizkD {

    /** The native-ad reference. */
    kINX2eplh4JPm8RgabXmsNkhOC zzn() throws RemoteException;

    /** The icon. */
    ftDhxSjOj3R6uXt7CWg zzo() throws RemoteException;

    /** The headline view, wrapped. */
    IObjectWrapper zzp() throws RemoteException;

    /** The headline. */
    String zze() throws RemoteException;

    /** The images. */
    List<?> zzf() throws RemoteException;

    /** The body. */
    String zzg() throws RemoteException;

    /** The extras. */
    Bundle zzs() throws RemoteException;

    /** The call to action. */
    String zzi() throws RemoteException;

    /** The media view, wrapped. */
    IObjectWrapper zzq() throws RemoteException;

    /** The store wrapper. */
    IObjectWrapper zzr() throws RemoteException;

    /** The store. */
    String zzl() throws RemoteException;

    /** The price. */
    String zzm() throws RemoteException;

    /** The star rating. */
    double zzk() throws RemoteException;

    /** The image. */
    RR8rP8335xT3MjOfJ7lD1a zzh() throws RemoteException;

    /** The advertiser. */
    String zzj() throws RemoteException;

    /** The media aspect ratio. */
    float zzz() throws RemoteException;
}
