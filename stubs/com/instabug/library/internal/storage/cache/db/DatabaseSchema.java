// Stand-in for the core SDK (com.instabug.library), which can't be had: the schema of the SDK database. THE ONE LIST of tables.
package com.instabug.library.internal.storage.cache.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every table the library's SQL spells, one CREATE statement each, in creation order (a table that
 * others reference comes first).
 *
 * To add a table: append its CREATE TABLE statement to {@link #CREATE_TABLES} and raise
 * {@link #VERSION} by one. On a version change the stand-in drops every table and creates them all
 * again (no migrations: it is a stand-in).
 *
 * Flag and enum columns are INTEGER (the callers compare them with String arguments such as '1',
 * which SQLite converts only for columns of INTEGER affinity). Foreign keys are on, so
 * "ON DELETE CASCADE" works.
 */
public final class DatabaseSchema {
    private DatabaseSchema() {
    }

    public static final String DATABASE_NAME = "core_sdk_standin.db";

    public static final int VERSION = 4;

    /** The columns of a network log, in a session's table and in the dangling one. */
    private static final String NETWORK_LOG_COLUMNS =
            "start_time INTEGER, "
            + "url TEXT, "
            + "method TEXT, "
            + "response_code INTEGER DEFAULT 0, "
            + "request_headers TEXT, "
            + "response_headers TEXT, "
            + "request_content_type TEXT, "
            + "response_content_type TEXT, "
            + "duration INTEGER DEFAULT 0, "
            + "error_message TEXT, "
            + "request_body_size INTEGER DEFAULT 0, "
            + "response_body_size INTEGER DEFAULT 0, "
            + "radio TEXT, "
            + "carrier TEXT, "
            + "executed_in_background INTEGER DEFAULT 0, "
            + "graphql_query_name TEXT, "
            + "server_side_error_message TEXT, "
            + "grpc_method_name TEXT, "
            + "client_error_code INTEGER DEFAULT 0, "
            + "is_modified INTEGER DEFAULT 0, "
            + "latency_spans TEXT, "
            + "external_trace_id INTEGER, "
            + "external_trace_start_timestamp_millis INTEGER, "
            + "w3c_trace_id_captured INTEGER, "
            + "generated_w3c_pid INTEGER, "
            + "generated_w3c_timestamp_seconds INTEGER, "
            + "fully_generated_w3c_trace_id TEXT, "
            + "syncable_generated_w3c_trace_id TEXT, "
            + "syncable_captured_w3c_trace_id TEXT)";

    public static final List<String> CREATE_TABLES = Collections.unmodifiableList(Arrays.asList(
            // App flows. end_time_mu NULL = still open; is_ended 0 until the flow ends.
            "CREATE TABLE IF NOT EXISTS apm_flow ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "start_time_stamp_mu INTEGER, "
                    + "start_time_mu INTEGER, "
                    + "end_time_mu INTEGER, "
                    + "end_reason INTEGER DEFAULT 0, "
                    + "is_ended INTEGER NOT NULL DEFAULT 0, "
                    + "is_background INTEGER, "
                    + "app_launch_id TEXT, "
                    + "apm_session_id TEXT, "
                    + "first_core_session_id TEXT)",

            // App flow attributes, removed with their flow.
            "CREATE TABLE IF NOT EXISTS apm_flow_attribute ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "flow_id INTEGER NOT NULL REFERENCES apm_flow(id) ON DELETE CASCADE, "
                    + "key TEXT NOT NULL, "
                    + "value TEXT)",

            // APM sessions (cache/handler/session/SessionCacheHandlerImpl). session_id is the APM
            // session id, increasing in start order; sync_status 0 = marked for sending.
            "CREATE TABLE IF NOT EXISTS apm_session_table ("
                    + "session_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "core_session_id TEXT NOT NULL, "
                    + "core_session_version TEXT NOT NULL DEFAULT 'V3', "
                    + "os TEXT, "
                    + "uuid TEXT, "
                    + "app_version TEXT, "
                    + "started_at INTEGER DEFAULT 0, "
                    + "start_nano_time INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "termination_code INTEGER DEFAULT 0, "
                    + "sync_status INTEGER DEFAULT 1)",

            // Per-session feature counts (SessionMetaDataCacheHandlerImpl), removed with the session.
            "CREATE TABLE IF NOT EXISTS apm_session_meta_data ("
                    + "session_id INTEGER PRIMARY KEY REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + "app_launches_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "app_launches_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "network_logs_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "network_logs_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "traces_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "traces_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "ui_traces_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "ui_traces_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "fragment_spans_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "fragment_spans_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "compose_spans_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "compose_spans_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "web_view_traces_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "web_view_traces_dropped_count INTEGER NOT NULL DEFAULT 0, "
                    + "experiments_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "app_flow_total_count INTEGER NOT NULL DEFAULT 0, "
                    + "app_flow_dropped_count INTEGER NOT NULL DEFAULT 0)",

            // App launches (AppLaunchCacheHandlerImpl); stages is a JSON object of strings.
            "CREATE TABLE IF NOT EXISTS apm_app_launch ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id INTEGER REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + "type TEXT, "
                    + "screen_name TEXT, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "stages TEXT)",

            // Execution traces of a session (ExecutionTracesCacheHandlerImpl); duration -1 = not
            // ended; attributes is a JSON object of strings.
            "CREATE TABLE IF NOT EXISTS apm_execution_traces ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id INTEGER REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + "name TEXT, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT -1, "
                    + "started_on_background INTEGER DEFAULT 0, "
                    + "ended_on_background INTEGER DEFAULT 0, "
                    + "attributes TEXT)",

            // Execution traces captured with no session (DanglingExecutionTracesCacheHandlerImpl).
            "CREATE TABLE IF NOT EXISTS apm_dangling_execution_traces ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT -1, "
                    + "started_on_background INTEGER DEFAULT 0, "
                    + "ended_on_background INTEGER DEFAULT 0, "
                    + "attributes TEXT)",

            // Fragment spans (FragmentSpansCacheHandlerImpl); session_id NULL = dangling, kept
            // with the app launch it was captured in.
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "session_id INTEGER REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + "app_launch_id TEXT)",

            // Fragment span events (FragmentSpansEventsCacheHandlerImpl), removed with their fragment.
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans_events ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "start_time INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "fragment_id INTEGER NOT NULL REFERENCES apm_fragment_spans(id) ON DELETE CASCADE)",

            // Compose spans.
            "CREATE TABLE IF NOT EXISTS apm_compose_spans ("
                    + "span_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id TEXT, "
                    + "composable_name TEXT, "
                    + "spans TEXT, "
                    + "show_as_screen INTEGER DEFAULT 0, "
                    + "start_timestamp_micros INTEGER DEFAULT 0, "
                    + "duration_micros INTEGER DEFAULT 0)",

            // Experiments: one row per session (a new insert for the session replaces the old).
            "CREATE TABLE IF NOT EXISTS apm_experiment ("
                    + "session_id TEXT UNIQUE, "
                    + "experiment_array BLOB)",

            // UI traces (cache/handler/uitrace/UiTraceCacheHandlerImpl); id is the trace id,
            // duration 0 = not ended, -1 in both drops columns = no UI hang data.
            "CREATE TABLE IF NOT EXISTS apm_ui_traces ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id INTEGER REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + "name TEXT, "
                    + "screen_title TEXT, "
                    + "orientation TEXT, "
                    + "container_name TEXT, "
                    + "module_name TEXT, "
                    + "battery_level INTEGER DEFAULT -1, "
                    + "refresh_rate INTEGER DEFAULT 0, "
                    + "power_save_mode INTEGER, "
                    + "user_defined INTEGER DEFAULT 0, "
                    + "start_timestamp INTEGER DEFAULT 0, "
                    + "start_time_micro INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "small_drops_duration INTEGER DEFAULT -1, "
                    + "large_drops_duration INTEGER DEFAULT -1)",

            // Screen loading of a UI trace (cache/handler/uitrace/UiLoadingMetricCacheHandlerImpl),
            // removed with its UI trace; stages is a JSON object of numbers.
            "CREATE TABLE IF NOT EXISTS apm_ui_loading ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "ui_trace_id INTEGER NOT NULL REFERENCES apm_ui_traces(id) ON DELETE CASCADE, "
                    + "type TEXT, "
                    + "start_time_stamp_micro INTEGER DEFAULT 0, "
                    + "duration_micro INTEGER DEFAULT 0, "
                    + "stages TEXT)",

            // WebView traces, by the UI trace they belong to.
            "CREATE TABLE IF NOT EXISTS apm_web_view_trace ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "ui_trace_id INTEGER, "
                    + "url TEXT, "
                    + "start_timestamp_micro INTEGER, "
                    + "duration_micro INTEGER, "
                    + "vitals_json TEXT, "
                    + "is_full_screen INTEGER DEFAULT 0)",

            // Network logs of a session (NetworkLogCacheHandlerImpl); ended = duration > 0 or an
            // error.
            "CREATE TABLE IF NOT EXISTS apm_network_log ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "session_id INTEGER REFERENCES apm_session_table(session_id) ON DELETE CASCADE, "
                    + NETWORK_LOG_COLUMNS,

            // Network log attributes, removed with their log.
            "CREATE TABLE IF NOT EXISTS apm_network_log_attribute ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "network_log_id INTEGER NOT NULL REFERENCES apm_network_log(id) ON DELETE CASCADE, "
                    + "key TEXT NOT NULL, "
                    + "value TEXT)",

            // Network logs captured with no session (DanglingNetworkLogCacheHandlerImpl).
            "CREATE TABLE IF NOT EXISTS apm_dangling_network_log ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NETWORK_LOG_COLUMNS,

            // Dangling network log attributes, removed with their log.
            "CREATE TABLE IF NOT EXISTS apm_dangling_network_log_attribute ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "network_log_id INTEGER NOT NULL REFERENCES apm_dangling_network_log(id) ON DELETE CASCADE, "
                    + "key TEXT NOT NULL, "
                    + "value TEXT)"
    ));
}
