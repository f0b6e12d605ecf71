package com.maven.mavenflip.model.neoFlip

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date

/**
 * Reading skips the JSON value and always yields the current time; writing emits an object
 * holding the time under an "id" name.
 */
class DateShortTypeAdapter : TypeAdapter<Date>() {
    override fun read(input: JsonReader?): Date {
        input?.skipValue()
        return Date()
    }

    override fun write(out: JsonWriter?, value: Date?) {
        out?.beginObject()
        out?.name("id")?.value(value?.time)
        out?.endObject()
    }
}
