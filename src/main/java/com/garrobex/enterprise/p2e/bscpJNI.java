/*
 * Static native entry points covering log setup and control, the AndroidTunnelManager lifecycle,
 * and reads of TunnelStatusInfo fields. Native objects are passed as long handles. Calls that act
 * on an object take the handle followed by its Java wrapper, which keeps the wrapper reachable for
 * the length of the call. new_ functions return a fresh handle and delete_ functions free one, and
 * TunnelStatusInfo.finalize relies on the latter. Calls fail with UnsatisfiedLinkError until the
 * library that provides them is loaded.
 */
package com.garrobex.enterprise.p2e;

public class bscpJNI {
  public final static native void android_write_log_line(int jarg1, String jarg2, String jarg3);
  public final static native void android_logging_initialize(String jarg1, String jarg2, Object jarg3);
  /**
   * The log level is set and read back as a plain int.
   */
  public final static native void android_set_log_level(int jarg1);
  /**
   * Returns the native success flag for creating a log archive from the given string.
   */
  public final static native boolean android_create_log_archive(String jarg1);
  public final static native int android_get_log_level();
  public final static native String android_get_abi_name();
  /**
   * Returns the handle that the AndroidTunnelManager_ calls below take as their first argument.
   */
  public final static native long new_AndroidTunnelManager(Object jarg1, Object jarg2, String jarg3);
  /**
   * Frees the native manager itself, unlike AndroidTunnelManager_destroy, which is a method call
   * on a live handle.
   */
  public final static native void delete_AndroidTunnelManager(long jarg1);
  public final static native void AndroidTunnelManager_destroy(long jarg1, AndroidTunnelManager jarg1_);
  /**
   * Sixteen arguments follow the handle and wrapper; the Java parameter types must match the
   * native function's signature, or the call fails to link.
   */
  public final static native void AndroidTunnelManager_start(long jarg1, AndroidTunnelManager jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, Object jarg7, Object jarg8, String jarg9, String jarg10, int jarg11, String jarg12, String jarg13, int jarg14, String jarg15, String jarg16, String jarg17);
  public final static native void AndroidTunnelManager_stop(long jarg1, AndroidTunnelManager jarg1_);
  /**
   * Returns the native verdict on whether an int wake-alarm frequency is acceptable.
   */
  public final static native boolean AndroidTunnelManager_isWakeAlarmFrequencyCompatible(long jarg1, AndroidTunnelManager jarg1_, int jarg2);
  public final static native void AndroidTunnelManager_onWakeAlarmNotify(long jarg1, AndroidTunnelManager jarg1_, int jarg2);
  /**
   * Returns a raw TunnelStatusInfo handle, not a Java object; wrapping it and setting owned are up
   * to the caller.
   */
  public final static native long AndroidTunnelManager_getTunnelStatusInfo(long jarg1, AndroidTunnelManager jarg1_);
  /**
   * Controller and process states come back as plain ints.
   */
  public final static native int AndroidTunnelManager_getTunnelControllerState(long jarg1, AndroidTunnelManager jarg1_);
  public final static native int AndroidTunnelManager_getTunnelProcessState(long jarg1, AndroidTunnelManager jarg1_);
  /**
   * Allocates a native TunnelStatusInfo; the handle has to reach delete_TunnelStatusInfo, which
   * TunnelStatusInfo.finalize calls when owned is set.
   */
  public final static native long new_TunnelStatusInfo();
  public final static native void delete_TunnelStatusInfo(long jarg1);
  /**
   * String getters return Java strings built on the native side; the numeric getters below return
   * raw long or int values with no conversion in Java.
   */
  public final static native String TunnelStatusInfo_getTunnelLocalIpAddr(long jarg1, TunnelStatusInfo jarg1_);
  public final static native String TunnelStatusInfo_getBearerLocalIpAddr(long jarg1, TunnelStatusInfo jarg1_);
  public final static native String TunnelStatusInfo_getBearerRemoteIpAddr(long jarg1, TunnelStatusInfo jarg1_);
  public final static native int TunnelStatusInfo_getTunnelState(long jarg1, TunnelStatusInfo jarg1_);
  public final static native void TunnelStatusInfo_reset(long jarg1, TunnelStatusInfo jarg1_);
  public final static native String TunnelStatusInfo_getServerId(long jarg1, TunnelStatusInfo jarg1_);
  public final static native String TunnelStatusInfo_getTenantId(long jarg1, TunnelStatusInfo jarg1_);
  public final static native String TunnelStatusInfo_getCorrelationId(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getCreationTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getConnectTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getDisconnectTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getLastTrafficSentTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getLastTrafficRecvTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getLastTrafficDroppedTime(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalBytesSent(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalBytesRecv(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalBytesDropped(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalPacketsSent(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalPacketsRecv(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getTotalPacketsDropped(long jarg1, TunnelStatusInfo jarg1_);
  public final static native int TunnelStatusInfo_getLastDpdRtt(long jarg1, TunnelStatusInfo jarg1_);
  public final static native long TunnelStatusInfo_getLastDpdTime(long jarg1, TunnelStatusInfo jarg1_);
}
