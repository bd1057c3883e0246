package io.embrace.android.gradle.swazzler.network

/**
 * This header carries the app id on requests.
 */
const val HEADER_APP_ID = "X-EM-AID"
