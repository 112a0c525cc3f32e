/*
 * Java view of a native tunnel status object. nativeHandle holds the native address, and each
 * getter passes that handle together with this object to the matching bscpJNI call, so no values
 * are cached on the Java side. finalize frees the native object only when owned is true, then
 * zeroes the handle so that a later call does nothing. Both fields are transient, so Java
 * serialization leaves them out.
 */
package com.garrobex.enterprise.p2e;

public class TunnelStatusInfo {
  /**
   * Address of the native object; 0 means there is none, which finalize treats as already
   * released.
   */
  public transient long nativeHandle;
  /**
   * True when this wrapper must delete the native object; it is cleared before deletion so the
   * delete runs at most once.
   */
  public transient boolean owned;

  @Override
  public final synchronized void finalize() {
      if (nativeHandle != 0) {
          if (owned) {
              owned = false;
              bscpJNI.delete_TunnelStatusInfo(nativeHandle);
          }
          // Zeroed even when the object is not owned, so the wrapper drops an address it never
          // frees.
          nativeHandle = 0;
      }
  }

  public final String getCorrelationId() {
    return bscpJNI.TunnelStatusInfo_getCorrelationId(nativeHandle, this);
  }

  public final String getServerId() {
    return bscpJNI.TunnelStatusInfo_getServerId(nativeHandle, this);
  }

  public final String getTenantId() {
    return bscpJNI.TunnelStatusInfo_getTenantId(nativeHandle, this);
  }

  public final long getConnectTime() {
    return bscpJNI.TunnelStatusInfo_getConnectTime(nativeHandle, this);
  }

  public final long getTotalPacketsSent() {
    return bscpJNI.TunnelStatusInfo_getTotalPacketsSent(nativeHandle, this);
  }

  public final long getTotalBytesSent() {
    return bscpJNI.TunnelStatusInfo_getTotalBytesSent(nativeHandle, this);
  }

  public final long getLastTrafficSentTime() {
    return bscpJNI.TunnelStatusInfo_getLastTrafficSentTime(nativeHandle, this);
  }

  public final long getTotalPacketsRecv() {
    return bscpJNI.TunnelStatusInfo_getTotalPacketsRecv(nativeHandle, this);
  }

  public final long getTotalBytesRecv() {
    return bscpJNI.TunnelStatusInfo_getTotalBytesRecv(nativeHandle, this);
  }

  public final long getLastTrafficRecvTime() {
    return bscpJNI.TunnelStatusInfo_getLastTrafficRecvTime(nativeHandle, this);
  }

  public final long getTotalPacketsDropped() {
    return bscpJNI.TunnelStatusInfo_getTotalPacketsDropped(nativeHandle, this);
  }

  public final long getTotalBytesDropped() {
    return bscpJNI.TunnelStatusInfo_getTotalBytesDropped(nativeHandle, this);
  }

  public final long getLastTrafficDroppedTime() {
    return bscpJNI.TunnelStatusInfo_getLastTrafficDroppedTime(nativeHandle, this);
  }

  public final int getLastDpdRtt() {
    return bscpJNI.TunnelStatusInfo_getLastDpdRtt(nativeHandle, this);
  }

  public final long getLastDpdTime() {
    return bscpJNI.TunnelStatusInfo_getLastDpdTime(nativeHandle, this);
  }

  public final String getTunnelLocalIpAddr() {
    return bscpJNI.TunnelStatusInfo_getTunnelLocalIpAddr(nativeHandle, this);
  }

  public final String getBearerLocalIpAddr() {
    return bscpJNI.TunnelStatusInfo_getBearerLocalIpAddr(nativeHandle, this);
  }

  public final String getBearerRemoteIpAddr() {
    return bscpJNI.TunnelStatusInfo_getBearerRemoteIpAddr(nativeHandle, this);
  }
}
