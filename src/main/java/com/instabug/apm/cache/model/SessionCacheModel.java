/*
 * A mutable record behind the Session interface. Only the two ids are fixed when it is built.
 * Every other field, including each per-feature list and the metadata, is filled in by its own
 * setter in whatever order callers choose. The one derived value is the web view trace count,
 * which walks the UI trace list on each call instead of keeping a counter, so it follows whatever
 * list was last set. Plain fields start at Java defaults (0 or null), apart from coreVersion,
 * which starts as "V3".
 */
package com.instabug.apm.cache.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.appflow.model.AppFlowCacheModel;
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.model.common.Session;

import java.util.List;

/**
 * An APM session record. Its id is the APM session id, which every feature store keys its rows
 * by; the core session it was started from is kept as coreId. The per-feature lists and the
 * metadata are not stored with the session: they are filled in before the session is synced.
 */
public class SessionCacheModel implements Session {

    /**
     * Final and set only by the constructor, so a session's id cannot change after it is built;
     * getId serves it for the Session interface.
     */
    @NonNull
    private final String id;
    /**
     * Also final; it keeps the core session id beside the APM id, and nothing here checks how the
     * two relate.
     */
    @NonNull
    private final String coreId;
    @Nullable
    private String os;
    @Nullable
    private String uuid;
    @Nullable
    private String appVersion;
    /**
     * The start is held in two forms, a microsecond timestamp and a nano time reading, each set by
     * its own setter; nothing here keeps them in step.
     */
    private long startTimestampMicros;
    private long startNanoTime;
    private long duration;
    private int terminationStatusCode;
    /**
     * Stays 0 until setSyncStatus is called; this class gives the number no meaning of its own.
     */
    private int syncStatus;
    /**
     * Starts as "V3", so a session built without setCoreVersion still reports a non-null version.
     */
    @NonNull
    private String coreVersion = "V3";

    /**
     * Null until setSessionMetaData is called; the getter hands back the field itself.
     */
    @Nullable
    private SessionMetaData sessionMetaData;
    /**
     * Each list stays null until its setter runs. Each setter keeps the caller's list itself
     * rather than a copy, so later changes to that list show through the getter.
     */
    @Nullable
    private List<AppLaunchCacheModel> appLaunches;
    @Nullable
    private List<APMNetworkLog> networkLogs;
    @Nullable
    private List<ExecutionTraceCacheModel> executionTraces;
    /**
     * Besides being returned by getUiTraces, this list is the only source for
     * getWebViewTraceTotalCount.
     */
    @Nullable
    private List<UiTraceCacheModel> uiTraces;
    @Nullable
    private List<ComposeSpansCacheModel> composeSpans;
    @Nullable
    private List<String> experiments;
    @Nullable
    private List<FragmentSpansCacheModel> fragmentSpans;
    @Nullable
    private List<AppFlowCacheModel> appFlows;

    /**
     * Takes the two ids that never change; all other state comes later through setters.
     */
    public SessionCacheModel(@NonNull String id, @NonNull String coreId) {
        this.id = id;
        this.coreId = coreId;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    public String getCoreId() {
        return coreId;
    }

    @Nullable
    public String getOs() {
        return os;
    }

    public void setOs(@Nullable String os) {
        this.os = os;
    }

    @Nullable
    public String getUuid() {
        return uuid;
    }

    public void setUuid(@Nullable String uuid) {
        this.uuid = uuid;
    }

    @Nullable
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(@Nullable String appVersion) {
        this.appVersion = appVersion;
    }

    public long getStartTimestampMicros() {
        return startTimestampMicros;
    }

    public void setStartTimestampMicros(long startTimestampMicros) {
        this.startTimestampMicros = startTimestampMicros;
    }

    public long getStartNanoTime() {
        return startNanoTime;
    }

    public void setStartNanoTime(long startNanoTime) {
        this.startNanoTime = startNanoTime;
    }

    /**
     * Duration in microseconds; 0 while the session has not ended.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The end reason the session was ended with; 0 while it has not ended.
     */
    public int getTerminationStatusCode() {
        return terminationStatusCode;
    }

    public void setTerminationStatusCode(int terminationStatusCode) {
        this.terminationStatusCode = terminationStatusCode;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    @NonNull
    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(@NonNull String coreVersion) {
        this.coreVersion = coreVersion;
    }

    @Nullable
    public SessionMetaData getSessionMetaData() {
        return sessionMetaData;
    }

    public void setSessionMetaData(@Nullable SessionMetaData sessionMetaData) {
        this.sessionMetaData = sessionMetaData;
    }

    @Nullable
    public List<AppLaunchCacheModel> getAppLaunches() {
        return appLaunches;
    }

    public void setAppLaunches(@Nullable List<AppLaunchCacheModel> appLaunches) {
        this.appLaunches = appLaunches;
    }

    @Nullable
    public List<APMNetworkLog> getNetworkLogs() {
        return networkLogs;
    }

    public void setNetworkLogs(@Nullable List<APMNetworkLog> networkLogs) {
        this.networkLogs = networkLogs;
    }

    @Nullable
    public List<ExecutionTraceCacheModel> getExecutionTraces() {
        return executionTraces;
    }

    public void setExecutionTraces(@Nullable List<ExecutionTraceCacheModel> executionTraces) {
        this.executionTraces = executionTraces;
    }

    @Nullable
    public List<UiTraceCacheModel> getUiTraces() {
        return uiTraces;
    }

    public void setUiTraces(@Nullable List<UiTraceCacheModel> uiTraces) {
        this.uiTraces = uiTraces;
    }

    /**
     * The web view traces held by this session's UI traces.
     */
    public int getWebViewTraceTotalCount() {
        // Summed afresh on each call from the current uiTraces; nothing is cached, so replacing
        // the list changes the next result.
        int count = 0;
        // A null list counts as no traces and gives 0.
        if (uiTraces != null) {
            for (UiTraceCacheModel uiTrace : uiTraces) {
                // Null traces and traces without a web view list are skipped; e.g. traces holding
                // 3 web views, none (null) and 2 web views give 5.
                if (uiTrace != null && uiTrace.getWebViewTraces() != null) {
                    count += uiTrace.getWebViewTraces().size();
                }
            }
        }
        return count;
    }

    @Nullable
    public List<ComposeSpansCacheModel> getComposeSpans() {
        return composeSpans;
    }

    public void setComposeSpans(@Nullable List<ComposeSpansCacheModel> composeSpans) {
        this.composeSpans = composeSpans;
    }

    @Nullable
    public List<String> getExperiments() {
        return experiments;
    }

    public void setExperiments(@Nullable List<String> experiments) {
        this.experiments = experiments;
    }

    @Nullable
    public List<FragmentSpansCacheModel> getFragmentSpans() {
        return fragmentSpans;
    }

    public void setFragmentSpans(@Nullable List<FragmentSpansCacheModel> fragmentSpans) {
        this.fragmentSpans = fragmentSpans;
    }

    @Nullable
    public List<AppFlowCacheModel> getAppFlows() {
        return appFlows;
    }

    public void setAppFlows(@Nullable List<AppFlowCacheModel> appFlows) {
        this.appFlows = appFlows;
    }
}
