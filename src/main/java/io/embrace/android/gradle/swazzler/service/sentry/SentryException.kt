/*
 * Declares a Sentry-specific SwazzlerException built with no message or cause.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.SwazzlerException

class SentryException : SwazzlerException()
