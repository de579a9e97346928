package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressWarnings("UnusedDeclaration")
public class JsonHelper {

    /**
     * A single instance, built once in the constructor, serves both directions.
     */
    private Gson gson;

    public JsonHelper() {
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    public String toJson(Object o) {
        return gson.toJson(o);
    }

    public <T> T fromJson(String string, Class<T> classOfT) {
        return gson.fromJson(string, classOfT);
    }
}
