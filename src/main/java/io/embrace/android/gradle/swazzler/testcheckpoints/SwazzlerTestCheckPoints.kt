package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Interface for any functionality related to checkpoints recording during any phase of the Embrace Gradle plugin's lifecycle.
 */
interface SwazzlerTestCheckPoints {
    /**
     * These helpers all go through setProperty or addPropertyItem, so implementations only need
     * those two methods.
     */
    fun started() {
        setProperty(STARTED, "true")
    }

    fun finished() {
        setProperty(FINISHED, "true")
    }

    /**
     * Task names collect into a list under one key, in call order.
     */
    fun registered(taskName: String) {
        addPropertyItem(REGISTERED, taskName)
    }

    fun configured(taskName: String) {
        addPropertyItem(CONFIGURED, taskName)
    }

    fun executed(taskName: String) {
        addPropertyItem(EXECUTED, taskName)
    }

    /**
     * Only toString is kept, which holds the class and message but not the stack trace.
     */
    fun exception(exception: Exception) {
        addPropertyItem(EXCEPTION, exception.toString())
    }

    /**
     * Sets a property
     *
     * @param key a unique identifier for a key-value property
     * @param value the value of a key-value property
     */
    fun setProperty(key: String, value: String)

    /**
     * Adds a property item.
     * Property items are properties that allow for list-of values
     *
     * @param key a unique identifier for a key-value property
     * @param value the value of a key-value property
     */
    fun addPropertyItem(key: String, value: String)
}

// Test Checkpoint Property keys and values.
//------------------------------------------
const val STARTED = "embrace_started"
/**
 * These keys are the names written to the output, so renaming one changes what readers of the
 * results see.
 */
const val FINISHED = "embrace_finished"

const val REGISTERED = "embrace_task_registered"
const val CONFIGURED = "embrace_task_configured"
const val EXECUTED = "embrace_task_executed"

const val EXCEPTION = "embrace_exception"

//------------------------------------------
