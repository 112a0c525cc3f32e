/*
 * Java wrapper over a native tunnel manager addressed by nativePtr. Every operation forwards the
 * pointer and this object to a bscpJNI call, which does the work. Starting takes credentials, host
 * patterns, the VpnService builder, the key manager and two sets of key type, alias and keystore
 * password. The state queries return int codes, and finalize frees the native object only when
 * this wrapper owns it.
 */
package com.garrobex.enterprise.p2e;

import android.net.VpnService;

import com.garrobex.enterprise.p2e.security.CertKeyManager;

public class AndroidTunnelManager {
  /**
   * True when this wrapper is responsible for deleting the native object. It is cleared before the
   * delete so that the object is freed at most once.
   */
  public transient boolean ownsNative;

  /**
   * Address of the native object, where 0 means nothing is attached or the object has been
   * released.
   */
  public transient long nativePtr;

  @Override
  public final void finalize() {
    // finalize is synchronized so that two threads cannot both pass the checks. nativePtr is
    // zeroed even when the object is not owned, which detaches the wrapper.
    synchronized (this) {
      if (nativePtr != 0) {
        if (ownsNative) {
          ownsNative = false;
          bscpJNI.delete_AndroidTunnelManager(nativePtr);
        }

        this.nativePtr = 0;
      }
    }
  }

  public final void start(final String currentDomain, final String currentUsername, final String currentPassword,
                    final String hostNameAddressResolvePattern, final String hostNameAddressRestrictedBindPattern,
                    final VpnService.Builder builder, final CertKeyManager certKeyManager,
                    final String deviceCertificateAlias, final String nativeFipsPassword,
                    final PrivateKeyType p12FormatPrivateKeyType0, final String keyAliasP12Format0,
                    final String keyStoreFilePasswordP12Format0, final PrivateKeyType p12FormatPrivateKeyType1,
                    final String keyAliasP12Format1, final String keyStoreFilePasswordP12Format1,
                    final String tunnelRemoteFQDN) {
    // Both PrivateKeyType arguments must be non-null, since ordinal is read from each before
    // the native call.
    bscpJNI.AndroidTunnelManager_start(this.nativePtr, this, currentDomain, currentUsername, currentPassword,
      hostNameAddressResolvePattern, hostNameAddressRestrictedBindPattern, builder, certKeyManager,
      deviceCertificateAlias, nativeFipsPassword, p12FormatPrivateKeyType0.ordinal, keyAliasP12Format0,
      keyStoreFilePasswordP12Format0, p12FormatPrivateKeyType1.ordinal, keyAliasP12Format1,
      keyStoreFilePasswordP12Format1, tunnelRemoteFQDN);
  }

  public final void stop() {
    bscpJNI.AndroidTunnelManager_stop(this.nativePtr, this);
  }

  /**
   * Returns the raw int state code produced by the native side.
   */
  public final int getTunnelControllerState() {
    return bscpJNI.AndroidTunnelManager_getTunnelControllerState(this.nativePtr, this);
  }

  public final int getTunnelProcessState() {
    return bscpJNI.AndroidTunnelManager_getTunnelProcessState(this.nativePtr, this);
  }

  /**
   * The returned wrapper does not own the native status object: it belongs to this tunnel
   * manager and lives as long as it does.
   */
  public final TunnelStatusInfo getTunnelStatusInfo() {
    long handle = bscpJNI.AndroidTunnelManager_getTunnelStatusInfo(this.nativePtr, this);
    TunnelStatusInfo info = new TunnelStatusInfo();
    info.nativeHandle = handle;
    info.owned = false;
    return info;
  }

  /**
   * The frequency is passed through unchanged, and the native side decides whether it is
   * compatible.
   */
  public final boolean isWakeAlarmFrequencyCompatible(int frequency) {
    return bscpJNI.AndroidTunnelManager_isWakeAlarmFrequencyCompatible(this.nativePtr, this, frequency);
  }

  public final void onWakeAlarmNotify(int alarmId) {
    bscpJNI.AndroidTunnelManager_onWakeAlarmNotify(this.nativePtr, this, alarmId);
  }
}
