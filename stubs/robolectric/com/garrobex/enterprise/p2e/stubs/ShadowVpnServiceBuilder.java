// Stand-in for the system side of android.net.VpnService.Builder on the Robolectric host.
package com.garrobex.enterprise.p2e.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There the real builder cannot check a package (it asks the system package service, which the
 * host lacks) and cannot parse a numeric address (it uses a method only Android's libcore has).
 * This shadow checks packages against the app's PackageManager, parses numeric addresses itself,
 * keeps the real builder's rules (allowed and disallowed apps exclude each other) and records
 * the per-app rules and the proxy, so tests can read them. No interface is ever established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile ShadowVpnServiceBuilder latest;

    @RealObject
    private VpnService.Builder realBuilder;

    private List<String> allowedApplications;
    private List<String> disallowedApplications;
    private ProxyInfo httpProxy;

    /** The builder most recently created in this process, or null. */
    public static ShadowVpnServiceBuilder latest() {
        return latest;
    }

    /** Forgets the latest builder (call between tests). */
    public static void reset() {
        latest = null;
    }

    @Implementation
    protected void __constructor__(VpnService service) {
        Shadow.invokeConstructor(VpnService.Builder.class, realBuilder,
                ClassParameter.from(VpnService.class, service));
        latest = this;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) {
        this.httpProxy = proxyInfo;
        return reflector(BuilderReflector.class, realBuilder).setHttpProxy(proxyInfo);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (disallowedApplications != null) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        if (allowedApplications == null) {
            allowedApplications = new ArrayList<>();
        }
        // Unlike the real builder, the package is kept only in this shadow and never reaches the
        // real builder's own configuration, so only getAllowedApplications shows it.
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (allowedApplications != null) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        if (disallowedApplications == null) {
            disallowedApplications = new ArrayList<>();
        }
        // As with allowed apps, this package is kept only here and never reaches the real
        // builder's configuration.
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    /** Packages given to addAllowedApplication, or null if it was never called. */
    public List<String> getAllowedApplications() {
        return allowedApplications == null ? null : Collections.unmodifiableList(allowedApplications);
    }

    /** Packages given to addDisallowedApplication, or null if it was never called. */
    public List<String> getDisallowedApplications() {
        return disallowedApplications == null ? null : Collections.unmodifiableList(disallowedApplications);
    }

    public ProxyInfo getHttpProxy() {
        return httpProxy;
    }

    /** Same answer the device gives: only installed packages can be routed. */
    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** Accepts only numeric IPv4 / IPv6 literals, so no name lookup ever happens. */
    private static InetAddress parseNumericAddress(String address) {
        if (address == null
                || !(address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || address.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @ForType(VpnService.Builder.class)
    interface BuilderReflector {
        @Direct
        VpnService.Builder setHttpProxy(ProxyInfo proxyInfo);
    }
}
