/*
 * Works through the certificate key aliases passed in the launch intent, asking KeyChain for
 * access to each one in turn and appending a GRANTED, DENIED or RETRY entry to results for each
 * alias handled. onResume starts the walk. invokeNextKeyAliasWorkflow advances currentIndex and
 * either shows SelectKeyAliasInfoDialog, whose onCompletion then opens the chooser, or opens the
 * chooser directly behind a 3-second auto-finish timer. The alias callback moves on after a
 * matching grant, and any denial or error finishes the activity. onDestroy builds a map by key
 * type and reports it.
 */
package com.garrobex.enterprise.p2e;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;

import androidx.activity.Api33Impl;
import androidx.annotation.NonNull;
import androidx.core.content.res.AutoFinishTask;
import androidx.fragment.app.FragmentActivity;

import com.garrobex.enterprise.p2e.configuration.ConfigManagerFactory;
import com.garrobex.enterprise.p2e.configuration.IConfigManager;
import com.garrobex.enterprise.p2e.configuration.exceptions.NotConfiguredException;
import com.garrobex.enterprise.p2e.net.CertKeyAliasData;
import com.garrobex.enterprise.p2e.security.CertKeyManager;
import com.garrobex.enterprise.p2e.security.CertKeyPermissionResult;
import com.garrobex.enterprise.p2e.security.CertKeyType;
import com.garrobex.enterprise.p2e.util.BscpLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectKeyAliasManagerActivity extends FragmentActivity implements SelectKeyAliasInfoDialog.CompletionCallback, KeyChainAliasCallback
{
    /**
     * Hex form of the identity hash, set in onCreate; it tags log lines and the auto-finish timer
     * text so that separate instances can be told apart.
     */
    public String instanceId = "";
    /**
     * Aliases to process, in request order with nulls removed; onDestroy pairs entry i here with
     * entry i of results.
     */
    public List<CertKeyAliasData> mCertKeyAliasData = new ArrayList<>();
    /**
     * Key types from the intent that onDestroy reports as GRANTED; they are written after the
     * per-alias results and so override them.
     */
    public ArrayList<Integer> grantedCertKeyTypes = new ArrayList<>();
    public boolean emaAutoSelectsKeyAlias = false;
    /**
     * Index of the alias being handled; -1 means the walk has not started, which is how onResume
     * starts it only once.
     */
    public int currentIndex = -1;
    /**
     * Appended in alias order, at most one entry per handled alias, so it can be shorter than
     * mCertKeyAliasData when the walk ends early.
     */
    public final ArrayList<CertKeyPermissionResult> results = new ArrayList<>();
    public static final int DEFAULT_VALUE = 0;
    public AutoFinishTask autoFinishTimer;

    // Handler bound to the main (UI) looper.
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instanceId = Integer.toHexString(hashCode());

        List<CertKeyAliasData> certKeyAliasDataList;
        // TIRAMISU and later use the typed parcelable lookup; older releases use the deprecated
        // untyped getter with the same key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            certKeyAliasDataList = Api33Impl.getPendingCertKeyAliasDataList(getIntent());
        } else {
            //noinspection deprecation
            certKeyAliasDataList =  getIntent().getParcelableArrayListExtra("pendingCertKeyAliasDataList");
        }
        grantedCertKeyTypes = getIntent().getIntegerArrayListExtra("grantedCertKeyTypes");
        emaAutoSelectsKeyAlias = getIntent().getBooleanExtra("emaAutoSelectsKeyAlias", false);
        if ((certKeyAliasDataList != null) && (!certKeyAliasDataList.isEmpty())) {
            // Nulls are dropped first, so a list holding only nulls ends up empty and finishes the
            // same way a missing list does; nullRemoved only feeds the log.
            boolean nullRemoved = certKeyAliasDataList.removeAll(Collections.singleton(null));
            mCertKeyAliasData = Collections.unmodifiableList(certKeyAliasDataList);
            if (mCertKeyAliasData.isEmpty()) {
                BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "(" + instanceId + ")" + " onCreate: requested " + "mCertKeyAliasDataList" + " is empty, nullRemoved=" + nullRemoved);
                finish();
            } else {
                BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "(" + instanceId + ")" + " onCreate: " + "mCertKeyAliasDataList" + ".size= " + mCertKeyAliasData.size());
            }
        } else {
            BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) onCreate: requested certKeyAliasDataList is null/empty", instanceId);
            // mCertKeyAliasData is still the initial empty list here, so onDestroy reports only
            // the granted types from the intent.
            finish();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Same transition handling as onResume: newer releases use the shared helper, and older
        // ones pass 0, 0 to turn off the enter and exit animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            com.garrobex.enterprise.bscp.TransitionUtils.applySelectKeyAliasTransition(this);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) onResume: ", instanceId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            com.garrobex.enterprise.bscp.TransitionUtils.applySelectKeyAliasTransition(this);
        } else {
            overridePendingTransition(0, 0);
        }
        // Only the first resume starts the walk; later resumes, such as after the chooser or the
        // dialog closes, leave progress to onCompletion and alias.
        if (currentIndex == -1) {
            invokeNextKeyAliasWorkflow();
        }
    }

    @Override
    public final void onCompletion(boolean cancelled) {
        // A cancelled info dialog records DENIED for the current alias and ends the walk.
        if (cancelled) {
            results.add(CertKeyPermissionResult.DENIED);
            BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "onDialogDismissed(): dialog cancelled");
            finish();
        } else {
            try {
                // Opens the system chooser with the current alias preselected; the two nulls apply
                // no key type or issuer filter, and -1 is the port argument.
                KeyChain.choosePrivateKeyAlias(
                        this,
                        SelectKeyAliasManagerActivity.this,
                        null,
                        null,
                        getString(R.string.f_key_alias_name_title),
                        -1,
                        mCertKeyAliasData.get(currentIndex).alias
                );
            } catch (Exception e) {
                // Failing to open the chooser counts as RETRY rather than DENIED, and ends the
                // walk.
                results.add(CertKeyPermissionResult.RETRY);
                BscpLog.logErrorWithThrowable("BSCP/SelectKeyAliasMgrActivity", "onDialogDismissed(): exception on choosePrivateKeyAlias", e);
                finish();
            }
        }
    }

    public final void invokeNextKeyAliasWorkflow()
    {
        // Incrementing first turns the -1 from onResume into 0. Past the end, for example index 2
        // of a 2-entry list, the activity finishes with every result recorded.
        currentIndex++;
        if (currentIndex >= mCertKeyAliasData.size()) {
            finish();
        } else {
            String alias = mCertKeyAliasData.get(currentIndex).alias;
            // The info dialog is shown only when neither the intent flag nor an active cloud DPC
            // admin says that aliases are picked automatically.
            if (!emaAutoSelectsKeyAlias && !isAndroidManagementActivated(getApplicationContext())) {
                BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "invokeNextKeyAliasWorkflow(): EMA does not auto select private key alias. Creating cert prompt for alias %", alias);
                SelectKeyAliasInfoDialog dialog = new SelectKeyAliasInfoDialog();
                Bundle args = new Bundle();
                args.putString("alias", alias);
                dialog.setArguments(args);
                dialog.setCertKeyType(DefaultKeyType.INSTANCE.value);
                dialog.show(getSupportFragmentManager(), "SelectKeyAliasInfoDialog");
            } else {
                BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "invokeNextKeyAliasWorkflow(): EMA auto selects private key alias. Calling choosePrivateKeyAlias: %", alias);

                String timer_text = "choosePrivateKeyAlias timeout: " + alias;
                String autoFinishTimerInfoText = instanceId + ": " + timer_text;
                // Any earlier task is removed before a new one is posted, so at most one
                // auto-finish task is pending at a time.
                this.disableAutoFinishTimer();
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                autoFinishTimer = new AutoFinishTask(this, autoFinishTimerInfoText);
                BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) enableAutoFinishTimer: auto-finish timer enabled", instanceId);
                // AutoFinishTask runs after 3000 ms unless it is removed first, which happens when
                // the next alias reaches this branch or in onDestroy.
                handler.postDelayed(autoFinishTimer, /* milliseconds */ 3000);

                try {
                    KeyChain.choosePrivateKeyAlias(
                            this,
                            SelectKeyAliasManagerActivity.this,
                            null,
                            null,
                            getString(R.string.f_key_alias_name_title),
                            -1,
                            alias
                    );
                } catch (Exception e) {
                    results.add(CertKeyPermissionResult.RETRY);
                    BscpLog.logErrorWithThrowable("BSCP/SelectKeyAliasMgrActivity", "invokeNextKeyAliasWorkflow(): exception on choosePrivateKeyAlias: ", e);
                    finish();
                }
            }
        }
    }

    public static boolean isAndroidManagementActivated(@NonNull Context context)
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if ((admins != null) && (!admins.isEmpty())) {
            final String EMA_PACKAGE_NAME = "com.google.android.apps.work.clouddpc";
            for (ComponentName admin : admins) {
                // A prefix test on each admin's package name; the first match returns true.
                if (admin.getPackageName().startsWith(EMA_PACKAGE_NAME)) {
                    BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "isAndroidManagementActivated(): com.google.android.apps.work.clouddpc is at the beginning of package name of any of: " + admins);
                    return true;
                }
            }
            BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "isAndroidManagementActivated(): com.google.android.apps.work.clouddpc is not at the beginning of package name of any of: " + admins);
        } else {
            BscpLog.logInfo("BSCP/SelectKeyAliasMgrActivity", "isAndroidManagementActivated(): admins is null or empty.");
        }
        return false;
    }

    @Override
    public final void alias(String alias) {
        boolean grant;
        // A null or empty alias means nothing was chosen, so this entry is denied.
        if (TextUtils.isEmpty(alias)) {
            BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) User chose no alias", instanceId);
            grant = false;
        } else {
            BscpLog.logInfoWithArgs("BSCP/SelectKeyAliasMgrActivity", "(%) User chose alias [%]", instanceId, alias);
            String expectedAlias = mCertKeyAliasData.get(currentIndex).alias;
            // Only the exact alias requested at currentIndex is granted; any other certificate the
            // user picks is denied.
            if (alias.equals(expectedAlias)) {
                try {
                    IConfigManager configMgr = ConfigManagerFactory.getConfigManager(getApplicationContext());
                    CertKeyManager certKeyManager = configMgr.getCertKeyManager(getApplicationContext());
                    // GRANTED is recorded only after the permission store call returns normally.
                    certKeyManager.storeKeyPermission(alias, true);
                    grant = true;
                } catch (NotConfiguredException e) {
                    BscpLog.logDebugWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) Not configured when storing result", instanceId);
                    grant = false;
                }
            } else {
                BscpLog.logInfoWithArgs("BSCP/SelectKeyAliasMgrActivity", "(%) Alias chosen does not match requested [%]", instanceId, expectedAlias);
                grant = false;
            }
        }

        results.add(grant ? CertKeyPermissionResult.GRANTED : CertKeyPermissionResult.DENIED);

        // A denial stops the walk, and the aliases not reached are reported as RETRY in onDestroy.
        if (!grant) {
            finish();
        } else {
            invokeNextKeyAliasWorkflow();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) onDestroy", instanceId);
        // Removes any pending auto-finish task so that it does not run after destruction.
        this.disableAutoFinishTimer();
        // Keyed by key type, so aliases that share a type collapse into one entry and the later
        // put wins.
        Map<CertKeyType, CertKeyPermissionResult> resultMap = new HashMap<>();
        for (int i = 0; i < results.size() && i < mCertKeyAliasData.size(); i++) {
            //noinspection DataFlowIssue
            resultMap.put(CertKeyType.fromValue(mCertKeyAliasData.get(i).keyType), results.get(i));
        }
        // Aliases never reached get RETRY; for example, 3 aliases with results [GRANTED, DENIED]
        // map the third alias's type to RETRY.
        for (int i = results.size(); i < mCertKeyAliasData.size(); i++) {
            resultMap.put(CertKeyType.fromValue(mCertKeyAliasData.get(i).keyType), CertKeyPermissionResult.RETRY);
        }
        // Written last, so a pre-granted type overrides any result above for the same type.
        for (int i = 0; i < grantedCertKeyTypes.size(); i++) {
            //noinspection DataFlowIssue
            resultMap.put(CertKeyType.fromValue(grantedCertKeyTypes.get(i)), CertKeyPermissionResult.GRANTED);
        }

        BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "onDestroy: calling onCertKeyPermissionCheckComplete with: %", resultMap.toString());
        LifecycleManager.getLifecycleImpl().onCertKeyPermissionCheckComplete(resultMap);
    }

    /**
     * Removes the task only when both the handler and the task exist, but clears the field either
     * way, so calling it again is harmless.
     */
    private void disableAutoFinishTimer()
    {
        if ((handler != null) && (autoFinishTimer != null)) {
            handler.removeCallbacks(autoFinishTimer);
            BscpLog.logInfoWithArg("BSCP/SelectKeyAliasMgrActivity", "(%) disableAutoFinishTimer: auto-finish timer disabled", instanceId);
        }
        autoFinishTimer = null;
    }
}
