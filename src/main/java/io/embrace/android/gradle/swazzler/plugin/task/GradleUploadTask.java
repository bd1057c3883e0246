/*
 * Base for upload tasks: it holds the app id, API token, build ID and upload URL as Gradle
 * properties, validates them in onRun, and posts a request body to a URL in executeUpload.
 * Subclasses call super.onRun before uploading and may start their form from newUploadForm. They
 * receive the outcome through an UploadResponse callback: onResponse for a success, onError for
 * other non-403 statuses.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;

public abstract class GradleUploadTask extends GradleTask {
    static final String KEY_APP_ID = "app";
    static final String KEY_API_TOKEN = "token";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";
    static final String HEADER_APP_ID = "X-EM-AID";
    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);
    private Property<String> appId = getObjects().property(String.class);
    private Property<String> apiToken = getObjects().property(String.class);
    private Property<String> urlSymbolUpload = getObjects().property(String.class);

    private Property<String> buildIdProperty = getObjects().property(String.class);

    @Override
    public void onRun() {
        String errorMsg = null;
        // Checks run in the order app id, API token, build ID, and only the first failure is
        // reported.
        if (StringUtils.isBlank(appId.getOrNull())) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken.getOrNull())) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(getBuildId().get())) {
            // A blank build ID throws right away with its own message and is not logged here,
            // unlike the two cases above.
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    /**
     * A multipart form holding the app id, API token and build id, to which a task adds its file.
     */
    MultipartBody.Builder newUploadForm() {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId.get())
                .addFormDataPart(KEY_API_TOKEN, apiToken.get())
                .addFormDataPart(KEY_BUILD_ID, getBuildId().get());
    }

    void executeUpload(String url, RequestBody requestBody, UploadResponse callback) throws IOException, TaskException {
        logger.debug("Preparing request for task to " + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader(HEADER_APP_ID, appId.get())
                .post(requestBody)
                .build();

        logger.debug("Executing HTTP call");
        // The response is closed when this block ends, so the callback must read the body before
        // returning. An IOException from the call or from onResponse propagates to the caller.
        try (Response response = getDependencyInjectionProvider().get().getOkHttpClient().newCall(request).execute()){
            if (!response.isSuccessful()) {
                int statusCode = response.code();
                logger.debug("Response was not successful, status " + response.code());
                // A 403 is treated as a bad token and fails the task instead of reaching onError.
                if (statusCode == 403) {
                    String authMsg = PluginErrorMessages.getInvalidApiTokenError(appId.get(), apiToken.get());
                    logger.error(authMsg);
                    throw new TaskException(authMsg);
                }

                String errorMsg = String.format("Skipping upload since upload service returned status code: %d", statusCode);
                // Only 4xx and 5xx replies get their body appended; for example, a 500 with body
                // oops gives "Skipping upload since upload service returned status code: 500
                // error: oops".
                if (statusCode >= 400) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String responseMsg = body.string();
                        if (responseMsg != null) {
                            logger.debug("Response raw body: " + responseMsg);
                            errorMsg = String.format("%s error: %s", errorMsg, responseMsg);
                        }
                    }
                }

                callback.onError(errorMsg, statusCode);

            } else {
                logger.debug("Response was successful, status " + response.code());
                callback.onResponse(response.body());
            }
        }
    }

    @SuppressWarnings("ucd")
    @Input
    public Property<String> getBuildId() {
        return buildIdProperty;
    }

    /**
     * App id and token are optional to Gradle, so a missing value reaches onRun, which reports it
     * with a specific message.
     */
    @Input
    @Optional
    public Property<String> getAppId() {
        return appId;
    }

    @Input
    @Optional
    public Property<String> getApiToken() {
        return apiToken;
    }

    @Input
    public Property<String> getUrlSymbolUpload() {
        return urlSymbolUpload;
    }

    /**
     * At most one method runs per executeUpload call; none runs when a 403 or an IOException ends
     * the call.
     */
    interface UploadResponse {
        void onResponse(ResponseBody response) throws IOException;
        void onError(String errorMessage, int code);
    }
}
