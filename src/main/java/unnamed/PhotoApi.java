package unnamed;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoApi {

    private static PhotoApi instance;

    private PhotoApi() {
    }

    /**
     * Created lazily on first call and shared afterwards.
     */
    public static PhotoApi getInstance() {
        if (instance == null) {
            instance = new PhotoApi();
        }
        return instance;
    }

    public void searchPhotos(final String query, final int pageIndex, final int pageSize, boolean shouldSearchAdultImages, final SearchListener callback) {
        Log.d("ev.APIManager", "query: " + query + " pageIndex: " + pageIndex + " pageSize: " + pageSize);

        // The query goes into the URL as given, and the page index, size and adult-images flag go
        // straight into the request.
        String url = MoleApplication.getInstance().getString(R.string.photo_search_base_url) + "v1/photos/search?term=" + query
                + "&page=" + pageIndex + "&size="
                + pageSize + "&consumer_key=YOUR_500PX_CONSUMER_KEY&image_size=2,5&"
                + "show_nude=" + shouldSearchAdultImages;

        Response.Listener<JSONObject> listener =
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<ImageData> images = new ArrayList <ImageData>();

                        try {
                            JSONArray imagesJsonArray = response.getJSONArray("photos");
                            JSONObject image;
                            JSONArray thumbImagesArray;
                            JSONObject thumbImage;
                            ImageData imageObj;


                            for (int i = 0; i < imagesJsonArray.length(); i++) {
                                imageObj = new ImageData();
                                image = imagesJsonArray.getJSONObject(i);
                                thumbImagesArray = image.getJSONArray("images");
                                // Entry 0 of "images" is used as the thumbnail and entry 1 as the
                                // source. An item with fewer than two entries throws and drops the
                                // whole page.
                                thumbImage = thumbImagesArray.getJSONObject(0);

                                int sizeOffset = 1;
                                imageObj.sourceUrl = thumbImagesArray.getJSONObject(sizeOffset).getString("url");
                                imageObj.thumbUrl = thumbImage.getString("url");
                                imageObj.width = image.getInt("width");
                                imageObj.height = image.getInt("height");
                                // Absolute position across pages. For example, page 2 with size 20
                                // gives item 3 the index 43.
                                imageObj.index = pageIndex * pageSize + i;

                                images.add(imageObj);
                            }

                            // The callback runs only after every item parses. On a parse or
                            // network error, it is never called.
                            callback.onSearchResults(images, query, pageIndex, pageSize);
                        } catch (JSONException e) {
                            Log.e("ev.APIManager", "onResponse() Failed parsing response", e);
                        }
                    }
                };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ev.APIManager", "onErrorResponse() Failed loading image", error);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(url, null, listener, errorListener);
        // Requests go through the shared image loader's queue.
        ImageLoader.getInstance(MoleApplication.getInstance()).addToQueue(request);
    }

    public static abstract class SearchListener {
        abstract public void onSearchResults(List<ImageData> images, String query, int pageIndex, int pageSize);
    }
}
