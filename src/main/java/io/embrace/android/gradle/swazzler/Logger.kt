package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.Logging

/**
 * The plugin's logger. Messages below the level set by `embrace.logLevel` are dropped; the rest go
 * to Gradle's logging, at a level Gradle shows by default, so that the property alone decides what
 * the user sees.
 */
class Logger<T>(clazz: Class<T>) {

    private val gradleLogger = Logging.getLogger(clazz)
    /**
     * For a class named Foo the tag is "[embrace] Foo: ", put in front of every message.
     */
    private val tag = "[embrace] ${clazz.simpleName}: "

    fun debug(msg: String) = log(EmbraceLogLevel.DEBUG, msg, null)
    fun debug(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.DEBUG, msg, throwable)
    fun info(msg: String) = log(EmbraceLogLevel.INFO, msg, null)
    fun info(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.INFO, msg, throwable)
    fun warn(msg: String) = log(EmbraceLogLevel.WARN, msg, null)
    fun warn(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.WARN, msg, throwable)
    fun error(msg: String) = log(EmbraceLogLevel.ERROR, msg, null)
    fun error(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.ERROR, msg, throwable)

    private fun log(level: EmbraceLogLevel, msg: String, throwable: Throwable?) {
        // Levels compare by declaration order, so with the default WARN both debug and info
        // messages are dropped.
        if (level < embraceLogLevel) {
            return
        }
        when (level) {
            EmbraceLogLevel.ERROR -> gradleLogger.error(tag + msg, throwable)
            EmbraceLogLevel.WARN -> gradleLogger.warn(tag + msg, throwable)
            else -> gradleLogger.lifecycle(tag + msg, throwable)
        }
    }

    /**
     * The declaration order is the severity order that log() compares, so reordering these entries
     * changes what gets filtered.
     */
    enum class EmbraceLogLevel {
        DEBUG, INFO, WARN, ERROR;

        companion object {
            @JvmField
            val DEFAULT = WARN

            /**
             * Matches ignoring case and surrounding spaces, so " info " gives INFO. A null or
             * unknown name gives null.
             */
            @JvmStatic
            fun forName(name: String?): EmbraceLogLevel? =
                values().firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
        }
    }

    companion object {
        /**
         * One level is shared by every Logger. It is volatile so that a level set on one thread is
         * seen by loggers on other threads.
         */
        @Volatile
        private var embraceLogLevel = EmbraceLogLevel.DEFAULT

        @JvmStatic
        fun newLogger(clazz: Class<*>): Logger<Any> {
            @Suppress("UNCHECKED_CAST")
            return Logger(clazz as Class<Any>)
        }

        /**
         * An unknown or missing name keeps the default level.
         */
        @JvmStatic
        fun setEmbraceLogLevel(name: String?) {
            embraceLogLevel = EmbraceLogLevel.forName(name) ?: EmbraceLogLevel.DEFAULT
        }
    }
}
