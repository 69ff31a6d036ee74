/*
 * Wraps each supported attribute type with the type name that PLYUserDataStorage stores beside the
 * value and switches on when reading it back. Date and instant values are strings and read back as
 * strings.
 */
package io.fenteno.storage.userData

/** A user attribute's value with its type name, as stored and sent to the backend. */
sealed class PLYUserAttributeValue(val type: String, val value: Any) {
    class StringValue(value: String) : PLYUserAttributeValue("string", value)
    class IntValue(value: Int) : PLYUserAttributeValue("int", value)
    class FloatValue(value: Float) : PLYUserAttributeValue("float", value)
    class BooleanValue(value: Boolean) : PLYUserAttributeValue("boolean", value)
    /** An ISO-8601 date (Date.toISO8601). */
    class DateValue(value: String) : PLYUserAttributeValue("date", value)
    /** An ISO-8601 instant (Instant.toString). */
    class InstantValue(value: String) : PLYUserAttributeValue("instant", value)
    /**
     * Lists are turned into JSON arrays when stored and read back as lists of their element type.
     */
    class StringArrayValue(value: List<String>) : PLYUserAttributeValue("string_array", value)
    class IntArrayValue(value: List<Int>) : PLYUserAttributeValue("int_array", value)
    class FloatArrayValue(value: List<Float>) : PLYUserAttributeValue("float_array", value)
    class BooleanArrayValue(value: List<Boolean>) : PLYUserAttributeValue("boolean_array", value)
}

/** Who set or removed a user attribute. */
enum class PLYUserAttributeSource { CLIENT }
