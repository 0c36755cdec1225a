/*
 * Pairs a Java type with the Gson adapter object that Util.gsonCustom registers for that type.
 */
package lanvotra.common.com.services.Util;

import java.lang.reflect.Type;

public class TypeAdapterObj {
    public java.lang.reflect.Type type;
    public Object typeAdapter;

    public TypeAdapterObj( Type type, Object typeAdapter) {
        this.type = type;
        this.typeAdapter = typeAdapter;
    }
}
