// Stand-in for the host API: the JSON codec behind JSONUtils and SerializationUtils (fastjson).
package kd.bos.standin;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Json {
    private Json() {
    }

    public static String write(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Reads {@code type}; a Map or Collection may name its key / value or element classes. */
    @SuppressWarnings("unchecked")
    public static <T> T read(String json, Class<T> type, Class<?>... typeArgs) {
        if (json == null) {
            return null;
        }
        if (typeArgs.length > 0 && (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))) {
            Type[] args = typeArgs;
            Type generic = new ParameterizedType() {
                @Override
                public Type[] getActualTypeArguments() {
                    return args;
                }

                @Override
                public Type getRawType() {
                    return type;
                }

                @Override
                public Type getOwnerType() {
                    return null;
                }
            };
            return (T) JSON.parseObject(json, generic, Feature.SupportNonPublicField);
        }
        // Fields with a getter but no setter are filled too, as the host's JSON mapper fills them.
        return JSON.parseObject(json, type, Feature.SupportNonPublicField);
    }
}
