/*
 * A plain holder of counters: each feature has a total, and most also have a request-limit drop
 * count, all set through setters and starting at 0. The store-limit getters take the number of
 * records still stored from the caller, then subtract it and the request-limit drops from the
 * total. The experiments getter uses only the total and the stored count. Nothing here updates the
 * counts itself, so every result is only as current as the last setter calls and the count passed
 * in.
 */
package com.instabug.apm.cache.model;

/**
 * Per-session counts of every feature's records: how many were captured in total and how many
 * were dropped by the per-request limit. The store-limit drops are worked out from these counts
 * and the number of records still stored.
 */
public class SessionMetaData {

    /**
     * Every count starts at 0, so metadata that was never filled gives 0 for each total and each
     * drop count.
     */
    private int appLaunchesTotalCount;
    private int appLaunchesDroppedCount;
    private int networkLogsTotalCount;
    private int networkLogsDroppedCount;
    private int executionTracesTotalCount;
    private int executionTracesDroppedCount;
    private int uiTracesTotalCount;
    private int uiTracesDroppedCount;
    private int fragmentSpansTotalCount;
    private int fragmentSpansDroppedCount;
    private int composeSpansTotalCount;
    /**
     * For compose spans and web view traces, the store-limit getters use these request-limit
     * counts just as the plain dropped counts are used for UI traces and fragment spans.
     */
    private int composeSpansDroppedCountRequestLimit;
    private int webViewTracesTotalCount;
    private int webViewTracesDroppedCountRequestLimit;
    /**
     * Experiments keep only a total; their drops come from getDroppedExperimentsCount rather than
     * from a stored field.
     */
    private int experimentsTotalCount;
    private int appFlowTotalCount;
    /**
     * App flows have a total and a request-limit drop count but no store-limit getter in this
     * class.
     */
    private int appFlowDroppedCountRequestLimit;

    public int getAppLaunchesTotalCount() {
        return appLaunchesTotalCount;
    }

    public void setAppLaunchesTotalCount(int appLaunchesTotalCount) {
        this.appLaunchesTotalCount = appLaunchesTotalCount;
    }

    public int getAppLaunchesDroppedCount() {
        return appLaunchesDroppedCount;
    }

    public void setAppLaunchesDroppedCount(int appLaunchesDroppedCount) {
        this.appLaunchesDroppedCount = appLaunchesDroppedCount;
    }

    public int getNetworkLogsTotalCount() {
        return networkLogsTotalCount;
    }

    public void setNetworkLogsTotalCount(int networkLogsTotalCount) {
        this.networkLogsTotalCount = networkLogsTotalCount;
    }

    public int getNetworkLogsDroppedCount() {
        return networkLogsDroppedCount;
    }

    public void setNetworkLogsDroppedCount(int networkLogsDroppedCount) {
        this.networkLogsDroppedCount = networkLogsDroppedCount;
    }

    public int getExecutionTracesTotalCount() {
        return executionTracesTotalCount;
    }

    public void setExecutionTracesTotalCount(int executionTracesTotalCount) {
        this.executionTracesTotalCount = executionTracesTotalCount;
    }

    public int getExecutionTracesDroppedCount() {
        return executionTracesDroppedCount;
    }

    public void setExecutionTracesDroppedCount(int executionTracesDroppedCount) {
        this.executionTracesDroppedCount = executionTracesDroppedCount;
    }

    public int getUiTracesTotalCount() {
        return uiTracesTotalCount;
    }

    public void setUiTracesTotalCount(int uiTracesTotalCount) {
        this.uiTracesTotalCount = uiTracesTotalCount;
    }

    public int getUiTracesDroppedCount() {
        return uiTracesDroppedCount;
    }

    public void setUiTracesDroppedCount(int uiTracesDroppedCount) {
        this.uiTracesDroppedCount = uiTracesDroppedCount;
    }

    /**
     * UI traces dropped by the store limit: total minus request-limit drops minus those still
     * stored, e.g. total 10, dropped 2, stored 5 gives 3.
     */
    public int getUiTracesDroppedCountStoreLimit(int currentUiTracesCount) {
        // No lower bound is applied here, unlike the experiments count: total 4, dropped 0 and 6
        // stored gives -2, and callers get whatever the subtraction yields.
        return uiTracesTotalCount - uiTracesDroppedCount - currentUiTracesCount;
    }

    public int getFragmentSpansTotalCount() {
        return fragmentSpansTotalCount;
    }

    public void setFragmentSpansTotalCount(int fragmentSpansTotalCount) {
        this.fragmentSpansTotalCount = fragmentSpansTotalCount;
    }

    public int getFragmentSpansDroppedCount() {
        return fragmentSpansDroppedCount;
    }

    public void setFragmentSpansDroppedCount(int fragmentSpansDroppedCount) {
        this.fragmentSpansDroppedCount = fragmentSpansDroppedCount;
    }

    /**
     * Fragment spans dropped by the store limit, worked out as for UI traces.
     */
    public int getFragmentSpansDroppedCountStoreLimit(int currentFragmentSpansCount) {
        // Example: total 20, 5 dropped by the request limit and 12 still stored gives 3.
        return fragmentSpansTotalCount - fragmentSpansDroppedCount - currentFragmentSpansCount;
    }

    public int getComposeSpansTotalCount() {
        return composeSpansTotalCount;
    }

    public void setComposeSpansTotalCount(int composeSpansTotalCount) {
        this.composeSpansTotalCount = composeSpansTotalCount;
    }

    public int getComposeSpansDroppedCountRequestLimit() {
        return composeSpansDroppedCountRequestLimit;
    }

    public void setComposeSpansDroppedCountRequestLimit(int composeSpansDroppedCountRequestLimit) {
        this.composeSpansDroppedCountRequestLimit = composeSpansDroppedCountRequestLimit;
    }

    /**
     * Compose spans dropped by the store limit, worked out as for UI traces.
     */
    public int getComposeSpansDroppedCountStoreLimit(int currentComposeSpansCount) {
        // Same subtraction; e.g. total 8, no request-limit drops and 8 still stored gives 0, so
        // none were lost to the store limit.
        return composeSpansTotalCount - composeSpansDroppedCountRequestLimit - currentComposeSpansCount;
    }

    public int getWebViewTracesTotalCount() {
        return webViewTracesTotalCount;
    }

    public void setWebViewTracesTotalCount(int webViewTracesTotalCount) {
        this.webViewTracesTotalCount = webViewTracesTotalCount;
    }

    public int getWebViewTracesDroppedCountRequestLimit() {
        return webViewTracesDroppedCountRequestLimit;
    }

    public void setWebViewTracesDroppedCountRequestLimit(int webViewTracesDroppedCountRequestLimit) {
        this.webViewTracesDroppedCountRequestLimit = webViewTracesDroppedCountRequestLimit;
    }

    /**
     * Web view traces dropped by the store limit, worked out as for UI traces.
     */
    public int getWebViewTracesDroppedCountStoreLimit(int currentWebViewTracesCount) {
        // Example: total 7, 1 dropped by the request limit and 4 still stored gives 2.
        return webViewTracesTotalCount - webViewTracesDroppedCountRequestLimit - currentWebViewTracesCount;
    }

    public int getExperimentsTotalCount() {
        return experimentsTotalCount;
    }

    public void setExperimentsTotalCount(int experimentsTotalCount) {
        this.experimentsTotalCount = experimentsTotalCount;
    }

    /**
     * Experiments the session had beyond the stored ones; never negative.
     */
    public int getDroppedExperimentsCount(int currentExperimentsCount) {
        // Clamped at 0: total 3 with 5 stored gives 0 instead of -2, while total 5 with 3 stored
        // gives 2.
        return Math.max(experimentsTotalCount - currentExperimentsCount, 0);
    }

    public int getAppFlowTotalCount() {
        return appFlowTotalCount;
    }

    public void setAppFlowTotalCount(int appFlowTotalCount) {
        this.appFlowTotalCount = appFlowTotalCount;
    }

    public int getAppFlowDroppedCountRequestLimit() {
        return appFlowDroppedCountRequestLimit;
    }

    public void setAppFlowDroppedCountRequestLimit(int appFlowDroppedCountRequestLimit) {
        this.appFlowDroppedCountRequestLimit = appFlowDroppedCountRequestLimit;
    }
}
