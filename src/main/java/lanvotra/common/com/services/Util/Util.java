/*
 * Builds the Gson used by BaseClient's converter. It keeps one shared builder that skips final,
 * transient and static fields, plus a static list of type adapters seeded with a Date
 * deserializer. gsonCustom registers the whole list on that builder before each create, so an
 * adapter must be added before gsonCustom is called to affect the Gson it returns.
 */
package lanvotra.common.com.services.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Util{
    /**
     * Public and shared: each gsonCustom call registers the list on this same builder again, and
     * any change to the builder affects every Gson created after it.
     */
    public static GsonBuilder GSON_BUILDER = getGsonBuilder();
    private static List<TypeAdapterObj> typeAdapterObjs = loadDefaultTypeAdapterObjs();

    private static GsonBuilder getGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Replaces Gson's default exclusion of transient and static fields, so final fields are
        // also skipped, both on write and on read.
        gsonBuilder.excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC
        );
        return gsonBuilder;
    }

    public static Gson gsonCustom() {
        for (TypeAdapterObj obj : typeAdapterObjs) {
            GSON_BUILDER.registerTypeAdapter(obj.type, obj.typeAdapter);
        }
        return GSON_BUILDER.create();
    }

    private static List<TypeAdapterObj> loadDefaultTypeAdapterObjs() {
        List<TypeAdapterObj> objs = new ArrayList<>();
        TypeAdapterObj obj = new TypeAdapterObj(
                Date.class,
                new JsonDeserializer<Date>() {
                    // The full date-time pattern is tried first. A value holding only the date
                    // part fails it, and df2 parses that value as midnight of that day in the
                    // default time zone.
                    final java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final java.text.DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");

                    @Override
                    public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        Date datetime = null;
                        try {
                            datetime = df.parse(json.getAsString());
                        } catch (ParseException e) {
                            // Fall back to a date without time
                            try {
                                datetime = df2.parse(json.getAsString());
                            } catch (ParseException e1) {
                                // When neither pattern matches, the method returns null instead of
                                // throwing, so the target Date field ends up null.
                                e.printStackTrace();
                            }
                        }
                        return datetime;
                    }
                }
        );
        objs.add(obj);
        return objs;
    }

    public List<TypeAdapterObj> getTypeAdapterObjs() {
        return typeAdapterObjs;
    }

    /**
     * Replaces the static list for the whole class, even though it is called on an instance.
     */
    public void setTypeAdapterObjs(List<TypeAdapterObj> typeAdapterObjs) {
        Util.typeAdapterObjs = typeAdapterObjs;
    }

    public void addTypeAdapterObjs(TypeAdapterObj obj) {
        typeAdapterObjs.add(obj);
    }

    public static void addTypeAdapterObjs(Type type, Object obj) {
        typeAdapterObjs.add(new TypeAdapterObj(type, obj));
    }
}
