/*
 * Tests the prompts an attempt can raise: the VPN consent activity, the key alias selection
 * activity, and the battery and full-screen permission dialogs. Consent is tested through a whole
 * attempt on the real lifecycle. Key selection swaps a KeyResultLifecycle into LifecycleManager,
 * so the results the prompt reports are captured instead of acted on. ShadowKeyChain fixes what
 * the system picker answers, and the UnansweredPicker shadow keeps the picker open for the
 * auto-select timer test. The dialog tests check the intent each button opens and the preference
 * it saves.
 */
package com.garrobex.enterprise.p2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.garrobex.enterprise.p2e.net.CertKeyAliasData;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.stubs.DeviceHost;
import com.garrobex.enterprise.p2e.stubs.ShadowKeyChain;
import com.garrobex.enterprise.p2e.stubs.ShadowVpnServiceConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /** The lifecycle as the app builds it, keeping the key results the prompt reports. */
    public static class KeyResultLifecycle extends LifecycleImpl {
        /**
         * Null until the prompt reports; the key tests read it only after tearing the prompt down.
         */
        Map<CertKeyType, CertKeyPermissionResult> results;

        @Override
        public void onCertKeyPermissionCheckComplete(Map<CertKeyType, CertKeyPermissionResult> results) {
            // Does not call the parent, so a report causes no reconnect or status change.
            this.results = results;
        }
    }

    /** The system picker stays open: neither the user nor the agent answers it. */
    @Implements(KeyChain.class)
    public static class UnansweredPicker {
        /**
         * The empty body never calls the callback, so no alias comes back and only the prompt's
         * own timer can end it.
         */
        @Implementation
        protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
                String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        }
    }

    /**
     * Set by recordKeyResults; only the key alias tests use it.
     */
    private KeyResultLifecycle lifecycle;

    @Before
    public void setUp() {
        DeviceHost.reset();
    }

    // ---- VPN consent, through a whole attempt ----

    /** The lifecycle starts an attempt; the service asks for consent through the prompt. */
    private static ShadowActivity consentPrompt() throws Exception {
        DeviceHost.setRestrictions(DeviceHost.loadProperties("example/managed-config.properties"));
        // Binding a VPN service lets the attempt get as far as the consent step.
        DeviceHost.bindVpnService();
        LifecycleManager.getLifecycleImpl().startLifecycle();
        DeviceHost.settle();
        // runStartedActivities returns the activity it launched, which must be the consent prompt.
        Activity prompt = DeviceHost.runStartedActivities();
        assertTrue(prompt instanceof VpnPrepareIntentActivity);
        return shadowOf(prompt);
    }

    @Test
    public void vpnConsentGrantedMovesTheAttemptOnToKeyAccess() throws Exception {
        ShadowActivity prompt = consentPrompt();
        // The prompt launched the system consent dialog for a result.
        Intent consent = prompt.getNextStartedActivityForResult().intent;
        assertEquals(ShadowVpnServiceConsent.CONFIRM_DIALOG, consent.getComponent());

        // Granted before the result arrives, so consent is in place when the attempt resumes.
        ShadowVpnServiceConsent.setConsentGranted(true);
        prompt.receiveResult(consent, Activity.RESULT_OK, null);
        DeviceHost.settle();
        // The attempt is still running and has moved on to asking for key access.
        assertTrue(LifecycleManager.getLifecycleImpl().attemptInProgress);
        assertEquals(SelectKeyAliasManagerActivity.class.getName(),
                shadowOf(DeviceHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vpnConsentRefusedOrLeftEndsTheAttemptWithoutRetry() throws Exception {
        ShadowActivity prompt = consentPrompt();
        // A canceled result is how a refusal reaches the prompt.
        prompt.receiveResult(prompt.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        DeviceHost.settle();
        LifecycleImpl impl = LifecycleManager.getLifecycleImpl();
        assertFalse(impl.attemptInProgress);
        assertEquals("VPN permission refused", impl.status.statusMessage);
        // A null retryTime means no retry was scheduled.
        assertNull(impl.status.retryTime);

        // Leaving the prompt open (it stops without finishing) counts as refused too.
        impl.startLifecycle();
        DeviceHost.settle();
        Intent launch = shadowOf(DeviceHost.app()).getNextStartedActivity();
        Robolectric.buildActivity(VpnPrepareIntentActivity.class, launch).setup().pause().stop();
        DeviceHost.settle();
        assertFalse(impl.attemptInProgress);
        assertEquals("VPN permission refused", impl.status.statusMessage);
    }

    // ---- Key alias selection ----

    private void recordKeyResults() {
        // A fresh LifecycleManager replaces the singleton, so getLifecycleImpl returns the
        // recording lifecycle and not the one reset left.
        lifecycle = new KeyResultLifecycle();
        LifecycleManager.instance = new LifecycleManager();
        LifecycleManager.instance.lifecycleImpl = lifecycle;
    }

    private ActivityController<SelectKeyAliasManagerActivity> keyPrompt(boolean autoSelect, String... aliases)
            throws Exception {
        DeviceHost.setRestrictions(DeviceHost.loadProperties("example/managed-config.properties"));
        DeviceHost.installExampleKeys("example", "identity", "cirrus");
        recordKeyResults();

        // As BscpVpnService.confirmCertificateKeySetAccess builds it: the client identity first,
        // then the identity service's; the router identity is already granted.
        CertKeyType[] types = {CertKeyType.BES_CLIENT_IDENTITY, CertKeyType.CIRRUS_IDENTITY};
        // Aliases pair with types by position, so a single alias covers only BES_CLIENT_IDENTITY.
        ArrayList<CertKeyAliasData> pending = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            pending.add(new CertKeyAliasData(types[i].getValue(), aliases[i]));
        }
        // The extras carry the pending aliases, the types already granted, and whether the agent
        // selects the alias itself.
        Intent intent = new Intent(DeviceHost.app(), SelectKeyAliasManagerActivity.class)
                .putParcelableArrayListExtra("pendingCertKeyAliasDataList", pending)
                .putIntegerArrayListExtra("grantedCertKeyTypes",
                        new ArrayList<>(Arrays.asList(CertKeyType.ROUTER_IDENTITY.getValue())))
                .putExtra("emaAutoSelectsKeyAlias", autoSelect);
        return Robolectric.buildActivity(SelectKeyAliasManagerActivity.class, intent).setup();
    }

    /** The user reads the info dialog and taps its button; the picker then answers. */
    private static void proceed() {
        // Each pending alias gets its own info dialog first, and the latest dialog belongs to the
        // current alias.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the picker; idling lets the picker's answer come back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userPicksFirstAliasAndRefusesSecond() throws Exception {
        ActivityController<SelectKeyAliasManagerActivity> controller = keyPrompt(false, "identity", "cirrus");
        // The user picks the alias suggested for the first type.
        ShadowKeyChain.setUserChoice("identity");
        proceed();
        // The picker was offered the pending alias as its suggestion.
        assertEquals("identity", ShadowKeyChain.getLastSuggestedAlias());
        // Null: the user closes the picker for the second alias.
        ShadowKeyChain.setUserChoice(null);
        proceed();
        assertEquals("cirrus", ShadowKeyChain.getLastSuggestedAlias());
        assertTrue(controller.get().isFinishing());

        // The results are read only after the full teardown.
        controller.pause().stop().destroy();
        assertEquals(CertKeyPermissionResult.GRANTED, lifecycle.results.get(CertKeyType.BES_CLIENT_IDENTITY));
        assertEquals(CertKeyPermissionResult.DENIED, lifecycle.results.get(CertKeyType.CIRRUS_IDENTITY));
        // ROUTER_IDENTITY was passed in as already granted and is reported as granted along with
        // the others.
        assertEquals(CertKeyPermissionResult.GRANTED, lifecycle.results.get(CertKeyType.ROUTER_IDENTITY));
        // The grant is kept for the next attempt.
        assertTrue(DeviceHost.app().getSharedPreferences("KeyPermissions", Context.MODE_PRIVATE).getBoolean("identity", false));
    }

    @Test
    public void wrongAliasIsDeniedAndAliasesNotReachedAreRetried() throws Exception {
        ActivityController<SelectKeyAliasManagerActivity> controller = keyPrompt(false, "identity", "cirrus");
        // Picking cirrus where identity was suggested is a wrong choice, so that type is denied
        // and the prompt finishes at once.
        ShadowKeyChain.setUserChoice("cirrus");
        proceed();
        assertTrue(controller.get().isFinishing());

        controller.pause().stop().destroy();
        assertEquals(CertKeyPermissionResult.DENIED, lifecycle.results.get(CertKeyType.BES_CLIENT_IDENTITY));
        // The second type was never shown, so it is left as RETRY for the next attempt.
        assertEquals(CertKeyPermissionResult.RETRY, lifecycle.results.get(CertKeyType.CIRRUS_IDENTITY));
    }

    @Test
    public void infoDialogClosedWithoutProceedingDeniesOnlyItsAlias() throws Exception {
        ActivityController<SelectKeyAliasManagerActivity> controller = keyPrompt(false, "identity", "cirrus");
        // Dismissing the dialog instead of pressing its button refuses that alias alone.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());

        controller.pause().stop().destroy();
        assertEquals(CertKeyPermissionResult.DENIED, lifecycle.results.get(CertKeyType.BES_CLIENT_IDENTITY));
        assertEquals(CertKeyPermissionResult.RETRY, lifecycle.results.get(CertKeyType.CIRRUS_IDENTITY));
    }

    @Test
    @Config(shadows = UnansweredPicker.class)
    public void autoSelectTimerFinishesThePromptAfterThreeSeconds() throws Exception {
        ActivityController<SelectKeyAliasManagerActivity> controller = keyPrompt(true, "identity");
        // With auto-select on, no info dialog is shown first.
        assertNull(ShadowDialog.getLatestDialog());
        // Split into 2900 ms and then 100 ms to show the timer fires at 3000 ms and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(controller.get().isFinishing());

        controller.pause().stop().destroy();
        // A timeout is not a refusal, so the type is left as RETRY.
        assertEquals(CertKeyPermissionResult.RETRY, lifecycle.results.get(CertKeyType.BES_CLIENT_IDENTITY));
    }

    // ---- Battery optimization and full-screen permission ----

    @Test
    public void batteryDialogHigherPriorityOpensBatterySettingsAndSavesThePreference() {
        // Starts from false, so the test proves that the higher-priority click writes true.
        P2eApplication.setIgnoreBattOptPromptEnabled(false);
        BatteryOptDialogActivity dialog = Robolectric.setupActivity(BatteryOptDialogActivity.class);
        dialog.findViewById(R.id.higher_battery_priority).performClick();

        assertTrue(dialog.isFinishing());
        Intent opened = shadowOf(DeviceHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.getAction());
        // Read with a default of false, so only a stored true passes.
        assertTrue(DeviceHost.app().getSharedPreferences("General", Context.MODE_PRIVATE)
                .getBoolean("enableIgnoreBattOptPrompt", false));

        // Maintain priority: that choice is saved too.
        Robolectric.setupActivity(BatteryOptDialogActivity.class).findViewById(R.id.maintain_battery_priority).performClick();
        // Read with a default of true, so only a stored false passes.
        assertFalse(DeviceHost.app().getSharedPreferences("General", Context.MODE_PRIVATE)
                .getBoolean("enableIgnoreBattOptPrompt", true));
    }

    @Test
    public void fullScreenDialogRecordsThePromptAndOkOpensNotificationSettings() {
        FullScreenPermissionDialogActivity dialog = Robolectric.setupActivity(FullScreenPermissionDialogActivity.class);
        // OK both records that the prompt was shown and opens this app's notification settings.
        dialog.findViewById(R.id.button_ok).performClick();

        assertTrue(dialog.isFinishing());
        Intent opened = shadowOf(DeviceHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(DeviceHost.app().getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(DeviceHost.app().getSharedPreferences("General", Context.MODE_PRIVATE)
                .getBoolean("fullScreenNoticationWasPrompted", false));
    }
}
