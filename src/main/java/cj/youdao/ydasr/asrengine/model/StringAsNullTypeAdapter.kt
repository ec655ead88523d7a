/*
 * A Gson deserializer that yields null whenever the JSON element is a string primitive, and
 * otherwise hands the element back to the context to deserialize as usual under the same type.
 */
package cj.youdao.ydasr.asrengine.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * 将 JSON 中的字符串值 转为 null，其余值照常反序列化
 */
class StringAsNullTypeAdapter<T> : JsonDeserializer<T> {

    private constructor()

    @Throws(JsonParseException::class)
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): T? {
        if (jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString) { // 如果是字符串类型
            return null
        }

        return context.deserialize(jsonElement, type)
    }
}
