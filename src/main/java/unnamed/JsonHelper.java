package unnamed;

@SuppressWarnings("UnusedDeclaration")
public class JsonHelper {

    /**
     * A single instance, built once in the constructor, serves both directions.
     */
    private qg gson;

    public JsonHelper() {
        gson = new qh().a().b();
    }

    public String toJson(Object o) {
        return gson.b(o);
    }

    public <T> T fromJson(String string, Class<T> classOfT) {
        return gson.a(string, classOfT);
    }
}
