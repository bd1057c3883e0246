package io.embrace.android.gradle.swazzler.util

import java.util.UUID

/**
 * A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000.
 */
object UuidUtils {
    /**
     * A fresh random id on every call, as 32 upper-case hex digits.
     */
    @JvmStatic
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString().replace("-", "").uppercase()
}
