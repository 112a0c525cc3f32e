package com.garrobex.enterprise.p2e;

public class TunnelStatusInfo {
  public transient long nativeHandle;
  public transient boolean owned;

  /**
   * Frees the native object only if this wrapper owns it. The handle is zeroed either way, so a
   * second call does nothing.
   */
  @Override
  public final synchronized void finalize() {
      if (nativeHandle != 0) {
          if (owned) {
              owned = false;
              bscpJNI.delete_TunnelStatusInfo(nativeHandle);
          }
          nativeHandle = 0;
      }
  }

}
