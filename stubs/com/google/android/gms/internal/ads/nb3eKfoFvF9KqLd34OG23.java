/*
 * Stand-in for Google's internal app-install ad mapper (not served): the assets of an app-install
 * native ad as an ad adapter hands them over; each read may fail with RemoteException.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface nb3eKfoFvF9KqLd34OG23 {

    /** The native-ad reference. */
    kINX2eplh4JPm8RgabXmsNkhOC NwRLqC9m4e0eb() throws RemoteException;

    /** The icon. */
    ftDhxSjOj3R6uXt7CWg zPSHZlSL5sNJ() throws RemoteException;

    /** The headline view, wrapped. */
    IObjectWrapper zzu() throws RemoteException;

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
    IObjectWrapper Epw906Nb0VSVca44L2tyFd() throws RemoteException;

    /** The store wrapper. */
    IObjectWrapper u5qM0OmR7fUhuKcsaD() throws RemoteException;

    /** The store. */
    String zzk() throws RemoteException;

    /** The price. */
    String zzl() throws RemoteException;

    /** The star rating. */
    double cqbvIbmZwAxU5() throws RemoteException;

    /** The image. */
    RR8rP8335xT3MjOfJ7lD1a zzh() throws RemoteException;
}
