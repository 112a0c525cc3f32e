package com.garrobex.enterprise.p2e.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageManager;
import android.net.Network;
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
 * Stands in for the system side of android.net.VpnService.Builder on the Robolectric host.
 * There the real builder cannot check a package (it asks the system package service, which the
 * host lacks) and cannot parse a numeric address (it uses a method only Android's libcore has).
 * This shadow checks packages against the app's PackageManager, parses numeric addresses itself,
 * keeps the real builder's rules (allowed and disallowed apps exclude each other) and records
 * everything the builder was given, so tests can read it. No interface is ever established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile ShadowVpnServiceBuilder latest;

    @RealObject
    private VpnService.Builder realBuilder;

    private String session;
    private List<String> allowedApplications;
    private List<String> disallowedApplications;
    private ProxyInfo httpProxy;
    private Network[] underlyingNetworks;
    private boolean metered = true;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();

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
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return reflector(BuilderReflector.class, realBuilder).setSession(session);
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) {
        this.httpProxy = proxyInfo;
        return reflector(BuilderReflector.class, realBuilder).setHttpProxy(proxyInfo);
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        this.underlyingNetworks = (networks == null) ? null : networks.clone();
        return reflector(BuilderReflector.class, realBuilder).setUnderlyingNetworks(networks);
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean isMetered) {
        this.metered = isMetered;
        return reflector(BuilderReflector.class, realBuilder).setMetered(isMetered);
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
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        reflector(BuilderReflector.class, realBuilder).addAddress(address, prefixLength);
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        reflector(BuilderReflector.class, realBuilder).addRoute(address, prefixLength);
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    public String getSession() {
        return session;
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

    public Network[] getUnderlyingNetworks() {
        return underlyingNetworks;
    }

    public boolean isMetered() {
        return metered;
    }

    /** Addresses as "address/prefix", in the order they were added. */
    public List<String> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    /** Routes as "address/prefix", in the order they were added. */
    public List<String> getRoutes() {
        return Collections.unmodifiableList(routes);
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
        VpnService.Builder setSession(String session);

        @Direct
        VpnService.Builder setHttpProxy(ProxyInfo proxyInfo);

        @Direct
        VpnService.Builder setUnderlyingNetworks(Network[] networks);

        @Direct
        VpnService.Builder setMetered(boolean isMetered);

        @Direct
        VpnService.Builder addAddress(InetAddress address, int prefixLength);

        @Direct
        VpnService.Builder addRoute(InetAddress address, int prefixLength);
    }
}
