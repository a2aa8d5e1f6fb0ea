/*
 * Builds the upload form of cached sessions. toJsonArray writes each session's identity and timing
 * fields, then runs a fixed chain of fillers for app launches, network logs, experiments, fragment
 * spans and pluggable features. Each filler adds its own nested node to the same object.
 * toSessionData runs the same chain without the identity fields and experiments, and keeps only
 * sessions that produced at least one key. The launch and network fillers send, next to the stored
 * items, two dropped counts taken from the session metadata. Child mappers are fetched from the
 * service locator when the instance is created.
 */
package com.instabug.apm.networking.mapping.sessions;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.SessionCacheModel;
import com.instabug.apm.di.Provider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.networking.mapping.applaunch.AppLaunchMapper;
import com.instabug.apm.networking.mapping.experiment.ExperimentMapper;
import com.instabug.apm.networking.mapping.fragment_span.FragmentSpanMapper;
import com.instabug.apm.networking.mapping.networklog.APMNetworkLogMapper;
import com.instabug.library.model.v3Session.IBGSessionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionMapperImpl implements SessionMapper {

    /**
     * Queried on every call to fillFeatures, so the set of feature fillers is whatever the
     * provider returns at mapping time.
     */
    private Provider<SessionFeatureJsonFiller[]> sessionFeatureJsonFillerProvider;

    /**
     * The child mappers are resolved once, as field initializers, before the constructor body
     * runs.
     */
    private AppLaunchMapper appLaunchMapper = ServiceLocator.getAppLaunchMapper();

    private APMNetworkLogMapper networkLogMapper = ServiceLocator.getNetworkLogMapper();

    private ExperimentMapper experimentMapper = ServiceLocator.createExperimentMapper();

    private FragmentSpanMapper fragmentSpanMapper = ServiceLocator.getFragmentSpanMapper();

    public SessionMapperImpl(Provider<SessionFeatureJsonFiller[]> sessionFeatureJsonFillerProvider) {
        this.sessionFeatureJsonFillerProvider = sessionFeatureJsonFillerProvider;
    }

    private void fillFeatures(SessionCacheModel session, JSONObject targetObject) {
        // Fillers run in the order of the returned array, each writing into the same target
        // object.
        for (SessionFeatureJsonFiller sessionFeatureJsonFiller : sessionFeatureJsonFillerProvider.invoke()) {
            sessionFeatureJsonFiller.addToJsonObject(session, targetObject);
        }
    }

    private void fillAppLaunch(SessionCacheModel session, JSONObject targetObject) throws JSONException {
        JSONArray appLaunches = null;
        // A null or empty launch list leaves appLaunches null, so ll is not written.
        if (session.getAppLaunches() != null &&
                !session.getAppLaunches().isEmpty()) {
            appLaunches = appLaunchMapper.toJsonArray(session.getAppLaunches());
        }

        // The ls node is still added when no launches are stored but the metadata's total count is
        // positive, so dropped counts can be sent on their own.
        boolean shouldAddLaunchesNode = appLaunches != null ||
                (session.getSessionMetaData() != null &&
                        session.getSessionMetaData().getAppLaunchesTotalCount() > 0);

        if (shouldAddLaunchesNode) {
            JSONObject launches = new JSONObject();
            if (appLaunches != null) {
                launches.put("ll", appLaunches);
            }
            fillDroppedAppLaunchLimits(session, launches);
            targetObject.put("ls", launches);
        }
    }

    private static void fillDroppedAppLaunchLimits(SessionCacheModel session, JSONObject launches) throws JSONException {
        final int droppedByLimitCount;
        if (session.getSessionMetaData() != null) {
            int droppedAppLaunchesCount = session.getSessionMetaData().getAppLaunchesDroppedCount();
            // dcrl carries the metadata's dropped count whenever it is non-zero.
            if (droppedAppLaunchesCount != 0) {
                launches.put("dcrl", droppedAppLaunchesCount);
            }
        }
        if (session.getSessionMetaData() != null && session.getAppLaunches() != null) {
            // dcsl is what remains of the total after dropped and stored launches: total 8,
            // dropped 1 and stored 5 gives 2. Zero or negative results are skipped, and a null
            // launch list skips this step entirely.
            droppedByLimitCount = session.getSessionMetaData().getAppLaunchesTotalCount()
                    - session.getSessionMetaData().getAppLaunchesDroppedCount()
                    - session.getAppLaunches().size();
            if (droppedByLimitCount > 0) {
                launches.put("dcsl", droppedByLimitCount);
            }
        }
    }

    private void fillNetworkLogs(SessionCacheModel session, JSONObject targetObject) throws JSONException {
        JSONArray networkLogs = null;
        if (session.getNetworkLogs() != null && !session.getNetworkLogs().isEmpty()) {
            networkLogs = networkLogMapper.toJsonArray(session.getNetworkLogs());
        }

        // Follows the same rule as ls: nts appears when logs are stored or the metadata reports a
        // positive total, even if every log was dropped.
        boolean shouldAddNetworkNode = networkLogs != null ||
                (session.getSessionMetaData() != null && session.getSessionMetaData().getNetworkLogsTotalCount() > 0);
        if (shouldAddNetworkNode) {
            JSONObject wrapper = new JSONObject();
            if (networkLogs != null) {
                wrapper.put("nl", networkLogs);
            }
            if (session.getSessionMetaData() != null) {
                final int droppedByLimitCount;

                int droppedNetworkLogsCount = session.getSessionMetaData().getNetworkLogsDroppedCount();
                if (droppedNetworkLogsCount != 0) {
                    wrapper.put("dcrl", droppedNetworkLogsCount);
                }

                if (session.getNetworkLogs() != null) {
                    // Example: total 10, dropped 2, stored 5 gives 3; as with launches, zero or
                    // negative results are not written.
                    droppedByLimitCount = session.getSessionMetaData().getNetworkLogsTotalCount()
                            - session.getSessionMetaData().getNetworkLogsDroppedCount()
                            - session.getNetworkLogs().size();

                    if (droppedByLimitCount > 0) {
                        wrapper.put("dcsl", droppedByLimitCount);
                    }
                }
            }
            targetObject.put("nts", wrapper);
        }
    }

    private void fillExperiments(@NonNull SessionCacheModel session, @NonNull JSONObject targetObject) throws JSONException {
        // The null checks let a missing mapper skip the exp key instead of throwing; exp is
        // written only when the mapper returns an object.
        if (experimentMapper != null && session != null && targetObject != null) {
            JSONObject experimentsJSONObject =
                    experimentMapper.toJsonObject(session.getExperiments(), session.getSessionMetaData());
            if (experimentsJSONObject != null) {
                targetObject.put("exp", experimentsJSONObject);
            }
        }
    }

    /**
     * fill fragment spans to v3 request json object
     *
     * @param session      v3 session
     * @param targetObject v3 request json object to be filled
     */
    private void fillFragmentSpans(@NonNull SessionCacheModel session, @NonNull JSONObject targetObject) throws JSONException {
        // Follows the same pattern as experiments, writing frs only for a non-null result.
        if (fragmentSpanMapper != null && session != null && targetObject != null) {
            JSONObject fragmentSpansJSONObject =
                    fragmentSpanMapper.toJsonObject(session.getFragmentSpans(), session.getSessionMetaData());
            if (fragmentSpansJSONObject != null) {
                targetObject.put("frs", fragmentSpansJSONObject);
            }
        }
    }

    @NonNull
    @Override
    public JSONArray toJsonArray(@NonNull List<SessionCacheModel> sessions) throws JSONException {
        JSONArray sessionsJSONArray = new JSONArray();

        for (SessionCacheModel session : sessions) {
            JSONObject targetObject = new JSONObject();

            // Identity and start fields are put for every session; sd is added only for a positive
            // duration.
            targetObject.put("sid", session.getCoreId());
            targetObject.put("os", session.getOs());
            targetObject.put("uid", session.getUuid());
            targetObject.put("av", session.getAppVersion());
            targetObject.put("st", session.getStartTimestampMicros());
            targetObject.put("sec", session.getTerminationStatusCode());
            if (session.getDuration() > 0) {
                targetObject.put("sd", session.getDuration());
            }

            // The fillers run after the base fields and in this order. Each of the first four adds
            // at most its own top-level key (ls, nts, exp, frs), while the feature fillers' keys
            // depend on their implementations.
            fillAppLaunch(session, targetObject);
            fillNetworkLogs(session, targetObject);
            fillExperiments(session, targetObject);
            fillFragmentSpans(session, targetObject);
            fillFeatures(session, targetObject);

            sessionsJSONArray.put(targetObject);
        }

        return sessionsJSONArray;
    }

    @NonNull
    @Override
    public Map<String, IBGSessionData> toSessionData(@NonNull List<SessionCacheModel> sessions) throws JSONException {
        Map<String, IBGSessionData> sessionDataMap = new HashMap<>();

        for (SessionCacheModel session : sessions) {
            JSONObject sessionJson = new JSONObject();

            // Unlike toJsonArray, no identity fields or experiments are written, so the object
            // stays empty when a session has nothing for these fillers.
            fillAppLaunch(session, sessionJson);
            fillNetworkLogs(session, sessionJson);
            fillFragmentSpans(session, sessionJson);
            fillFeatures(session, sessionJson);

            // Sessions that produced no keys are left out of the map entirely.
            if (!sessionJson.keys().hasNext()) {
                continue;
            }

            IBGSessionData sessionData = new IBGSessionData("ad", sessionJson);
            // Entries are keyed by core id; a repeated id in the input replaces the earlier entry,
            // since HashMap.put overwrites.
            sessionDataMap.put(session.getCoreId(), sessionData);
        }

        return sessionDataMap;
    }
}
