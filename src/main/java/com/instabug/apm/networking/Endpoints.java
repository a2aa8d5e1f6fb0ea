/*
 * APM endpoint URLs, built by appending paths to the shared APM base URL.
 */
package com.instabug.apm.networking;

import com.instabug.library.networkv2.request.Constants;

public interface Endpoints {

    interface Base {
        String BASE_URL = Constants.APM_BASE_URL + "/apm/v1";
    }

    String SYNC_SESSIONS = Base.BASE_URL + "/sessions";
}
