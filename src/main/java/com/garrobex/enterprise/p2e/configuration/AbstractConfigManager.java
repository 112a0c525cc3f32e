/*
 * Holds a configuration as a map from restriction names to values and reads typed settings out of
 * it. The constructor fills keyNames, which turns each ConfigKeys constant into the string name
 * used in that map, so every getter goes from ConfigKeys through keyNames into configMap.
 * Subclasses supply parseConfig, and loadConfig must run before the getters return anything other
 * than null or false, because configMap starts as null. decodeConfigBlob and decodeCryptoBlob turn
 * Base64 text into JSON strings stored under the configBlob and cryptoBlob names.
 * getCertKeyManager lazily builds one keystore manager, chosen by vpnType.
 */
package com.garrobex.enterprise.p2e.configuration;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.enterprise.p2e.configuration.exceptions.ConfigurationParsingException;
import com.garrobex.enterprise.p2e.exceptions.BscpRuntimeException;
import com.garrobex.enterprise.p2e.security.AbstractKeystoreCertKeyManager;
import com.garrobex.enterprise.p2e.security.AndroidKeystoreCertKeyManager;
import com.garrobex.enterprise.p2e.security.CertKeyManager;
import com.garrobex.enterprise.p2e.security.KnoxKeystoreCertKeyManager;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConfigManager
  implements IConfigManager
{
  /**
   * Null until loadConfig runs; each getter checks for null and then answers as if the
   * configuration were empty.
   */
  public Map configMap = null;
  /**
   * Set by ConfigManagerFactory right after construction; getCertKeyManager uses it to choose the
   * keystore manager.
   */
  public VpnType vpnType = VpnType.Unknown;

  public static abstract interface ConfigBiPredicate
  {
  }

  public static abstract interface ConfigPredicate
  {
  }

  /**
   * Built on the first getCertKeyManager call and returned from then on, even if vpnType is
   * changed later.
   */
  public AbstractKeystoreCertKeyManager keystoreCertKeyManager = null;
  /**
   * Maps each ConfigKeys constant to the key string under which parseConfig stores its value;
   * lookups and subclasses must use exactly these strings.
   */
  public final HashMap keyNames = new HashMap();

  public AbstractConfigManager()
  {
    this.keyNames.put(IConfigManager.ConfigKeys.USERNAME, "username");
    this.keyNames.put(IConfigManager.ConfigKeys.IDENTITY, "identity");
    this.keyNames.put(IConfigManager.ConfigKeys.TURN_SERVER_HOST, "turnServerHost");
    this.keyNames.put(IConfigManager.ConfigKeys.TURN_SERVER_PORT, "turnServerPort");
    this.keyNames.put(IConfigManager.ConfigKeys.STUN_SERVER_HOST, "stunServerHost");
    this.keyNames.put(IConfigManager.ConfigKeys.STUN_SERVER_PORT, "stunServerPort");
    this.keyNames.put(IConfigManager.ConfigKeys.CIRRUS_HOST, "cirrusHost");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_HOST, "bcpHost");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_PORT, "bcpPort");
    this.keyNames.put(IConfigManager.ConfigKeys.TENANT, "tenant");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_CIPHER_SUITE, "bcpCipherSuite");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_AUTHZ_TYPE, "bcpAuthZType");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_SERVER_THUMBPRINT, "bcpServerThumbprint");
    this.keyNames.put(IConfigManager.ConfigKeys.PERIMETER, "perimeter");
    this.keyNames.put(IConfigManager.ConfigKeys.BCP_ORIGIN, "bcpOrigin");
    // This tunnel name uses underscores while its neighbours use camel case; the restriction must
    // carry exactly this spelling to be found.
    this.keyNames.put(IConfigManager.ConfigKeys.TUNNEL_CIPHER_SUITE, "dtls_cipher_suite");
    this.keyNames.put(IConfigManager.ConfigKeys.TUNNEL_AUTHZ_TYPE, "dtlsAuthZType");
    this.keyNames.put(IConfigManager.ConfigKeys.TUNNEL_SERVER_THUMBPRINT, "dtlsServerThumbprint");
    this.keyNames.put(IConfigManager.ConfigKeys.DTLS_CERT_ALIAS, "dtlsCertAlias");
    this.keyNames.put(IConfigManager.ConfigKeys.CIRRUS_ALIAS, "cirrusCertAlias");
    this.keyNames.put(IConfigManager.ConfigKeys.PROFILE_NAME, "profileName");
    this.keyNames.put(IConfigManager.ConfigKeys.USE_ANDROID_KEYSTORE, "useAndroidKeystore");
    this.keyNames.put(IConfigManager.ConfigKeys.PRIVATE_KEY_FILE, "privateKeyFile");
    this.keyNames.put(IConfigManager.ConfigKeys.CLIENT_CERT_FILE, "clientCertFile");
    this.keyNames.put(IConfigManager.ConfigKeys.TRUSTS_FILE, "trustsFile");
    // CONFIG_JSON and CRYPTO_JSON share their names with the raw Base64 restrictions, so the
    // decoded JSON is stored under the same key the encoded text arrives under.
    this.keyNames.put(IConfigManager.ConfigKeys.CONFIG_JSON, "configBlob");
    this.keyNames.put(IConfigManager.ConfigKeys.CRYPTO_JSON, "cryptoBlob");
    this.keyNames.put(IConfigManager.ConfigKeys.SCHEMAVER, "schemaVersion");
    this.keyNames.put(IConfigManager.ConfigKeys.BESIDENTITY_CERT, "besIdentityClientCert");
    this.keyNames.put(IConfigManager.ConfigKeys.BESIDENTITY_KEY, "besIdentityClientKey");
    this.keyNames.put(IConfigManager.ConfigKeys.CIRRUS_CERT, "cirrusClientCert");
    this.keyNames.put(IConfigManager.ConfigKeys.CIRRUS_KEY, "cirrusClientKey");
    this.keyNames.put(IConfigManager.ConfigKeys.TRUSTS, "caCerts");
    this.keyNames.put(IConfigManager.ConfigKeys.EMA_AUTOSELECTS_KEY_ALIAS, "emaAutoSelectsKeyAlias");
    this.keyNames.put(IConfigManager.ConfigKeys.ALLOWED_APPS_ENABLED, "allowedAppsEnabled");
    this.keyNames.put(IConfigManager.ConfigKeys.ALLOWED_APPS, "allowedApps");
    this.keyNames.put(IConfigManager.ConfigKeys.DISALLOWED_APPS_ENABLED, "disallowedAppsEnabled");
    this.keyNames.put(IConfigManager.ConfigKeys.DISALLOWED_APPS, "disallowedApps");
    this.keyNames.put(IConfigManager.ConfigKeys.PROXY_MANUAL_HOST_NAME, "proxyHost");
    this.keyNames.put(IConfigManager.ConfigKeys.PROXY_MANUAL_PORT, "proxyPort");
    this.keyNames.put(IConfigManager.ConfigKeys.PROXY_PAC_URL, "proxyPacUrl");
  }

  /**
   * Decodes Base64 text and stores the bytes, read as a string in the platform default charset,
   * under the configBlob name in the given map. Malformed Base64 makes Base64.decode throw
   * IllegalArgumentException, which is logged and leaves the map without a configBlob entry, so
   * validateConfig later sees the config JSON as missing.
   */
  public final void decodeConfigBlob(String blob, HashMap map)
  {
    try
    {
        byte[] decoded = Base64.decode(blob, Base64.DEFAULT);

        if (decoded == null)
        {
            return;
        }
        map.put(this.keyNames.get(IConfigManager.ConfigKeys.CONFIG_JSON), new String(decoded));
        BscpLog.logInfo("BSCP/AbstractConfigMan", "ConfigJSON is \"" + new String(decoded) + "\"");
    }
    catch (IllegalArgumentException e)
    {
      BscpLog.logErrorWithThrowable("BSCP/AbstractConfigMan", "Unable to decode configBlob: " + e.getMessage(), e);
    }
    
  }

  /**
   * Same decoding and failure handling as decodeConfigBlob, stored under cryptoBlob; unlike it,
   * the decoded text is not written to the log.
   */
  public final void decodeCryptoBlob(String blob, HashMap map)
  {
    try
    {
        byte[] decoded = Base64.decode(blob, Base64.DEFAULT);
        
        if (decoded == null)
        {
            return;
        }
        map.put(this.keyNames.get(IConfigManager.ConfigKeys.CRYPTO_JSON), new String(decoded));

    }
    catch (IllegalArgumentException e)
    {
      BscpLog.logErrorWithThrowable("BSCP/AbstractConfigMan", "Unable to decode cryptoBlob: " + e.getMessage(), e);
    }
    
  }

  /**
   * Replaces configMap with the map parseConfig returns; a ConfigurationParsingException
   * propagates and leaves the previous map in place.
   */
  public final void loadConfig()
    throws ConfigurationParsingException
  {
      this.configMap = parseConfig();
  }
 
  @Override
  public void registerChangeReceiver(Context context)
  {
      // Subclasses register for configuration changes here.
  }

  @Override
  public final String getString(ConfigKeys key)
  {
      Object value = this.configMap == null ? null : this.configMap.get(keyNames.get(key));
      if (value == null)
      {
          return null;
      }

      if (!(value instanceof String))
      {
          return "" + value;
      }

      return (String)value;
  }

  @Override
  public final VpnType getVpnType()
  {
      return this.vpnType;
  }

  @Override
  public final Boolean getBoolean(ConfigKeys key)
  {
      Object value = this.configMap == null ? null : this.configMap.get(this.keyNames.get(key));
      if (value == null)
      {
          return Boolean.valueOf(false);
      }

      if ((value instanceof Boolean))
      {
          return Boolean.valueOf(((Boolean)value).booleanValue());
      }

      if ((value instanceof String))
      {
          return Boolean.valueOf(Boolean.parseBoolean((String)value));
      }

      return false;
  }

  @Override
  public final CertKeyManager getCertKeyManager(Context context)
  {
      if (keystoreCertKeyManager == null)
      {
          switch (vpnType)
          {
              case Knox:
                  keystoreCertKeyManager = new KnoxKeystoreCertKeyManager();
                  keystoreCertKeyManager.context = context;
                  keystoreCertKeyManager.configManager = this;
                  break;
              case Unknown:
              case Android:
              default:
                  keystoreCertKeyManager = new AndroidKeystoreCertKeyManager();
                  keystoreCertKeyManager.context = context.getApplicationContext();
                  keystoreCertKeyManager.configManager = this;
                  break;
          }
      }
      return keystoreCertKeyManager;
  }

  @Override
  public final boolean validateConfig()
  {
      boolean allowedAppsEnabled = getBoolean(ConfigKeys.ALLOWED_APPS_ENABLED);
      boolean valid = true;
      boolean allowedListEmpty;
      if (allowedAppsEnabled)
      {
          Set allowedApps = getStringSet(ConfigKeys.ALLOWED_APPS);
          allowedListEmpty = (allowedApps == null) || (allowedApps.isEmpty());
      } else {
          // With the allow list switched off, the disallow list is still checked below.
          allowedListEmpty = false;
      }

      if (!allowedListEmpty)
      {
          boolean disallowedAppsEnabled = getBoolean(ConfigKeys.DISALLOWED_APPS_ENABLED);
          if (disallowedAppsEnabled)
          {
            Set disallowedApps = getStringSet(ConfigKeys.DISALLOWED_APPS);
            if ((disallowedApps == null) || (disallowedApps.isEmpty()))
            {
                BscpLog.writeLog(android.util.Log.WARN, "BSCP/AbstractConfigMan", "misconfigured application allow/disallow list");
                valid = false;
            }
          }
      } else {
          BscpLog.writeLog(android.util.Log.WARN, "BSCP/AbstractConfigMan", "misconfigured application allow/disallow list");
          valid = false;
      }

      // Both strings are present only if decodeConfigBlob and decodeCryptoBlob succeeded, so a
      // blob that failed to decode counts as missing here.
      boolean configJSON = !TextUtils.isEmpty(getString(ConfigKeys.CONFIG_JSON));
      boolean cryptoJSON = !TextUtils.isEmpty(getString(ConfigKeys.CRYPTO_JSON));
      boolean ret;

      if (configJSON && cryptoJSON)
      {
          ret = valid;
      }
      else
      {
          ret = false;
          BscpLog.writeLog(android.util.Log.WARN, "BSCP/AbstractConfigMan", "missing host configuration parameters");
      }

      return ret;
  }
 
  @Override
  public final List getTrusts()
  {
      Object ret = this.configMap == null ? null : this.configMap.get(this.keyNames.get(IConfigManager.ConfigKeys.TRUSTS));

      if (ret == null)
      {
          return null;
      }

      if (!(ret instanceof List))
      {
          BscpLog.writeLog(android.util.Log.WARN, "BSCP/AbstractConfigMan", "List not found for " + IConfigManager.ConfigKeys.TRUSTS);
          throw new BscpRuntimeException("Unable to get list value");
      }

      return (List)ret;
  }

  @Override
  public final Set getStringSet(ConfigKeys key)
  {
      String keyName = (String)this.keyNames.get(key);

      Object value = this.configMap == null ? null : this.configMap.get(keyName);
      if (value == null)
      {
          return null;
      }

      if (!(value instanceof Set))
      {
          BscpLog.writeLog(android.util.Log.WARN, "BSCP/AbstractConfigMan", "Set not found for " + key);
          throw new BscpRuntimeException("Unable to get Set value");
      }

      return (Set)value;
    }

  /**
   * Builds a fresh map of restriction names to values; loadConfig stores the result as configMap.
   */
  public abstract HashMap parseConfig()
    throws ConfigurationParsingException;
}
