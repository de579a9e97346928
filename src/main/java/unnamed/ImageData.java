package unnamed;

public class ImageData {
    public String sourceUrl;
    public String thumbUrl;
    public int width;
    public int height;
    /**
     * Position of the item across all pages of a search.
     */
    public int index;

    @Override
    public String toString() {
        return "ImageData [src=" + sourceUrl + ", thumb=" + thumbUrl +
                ", width=" + width + ", height=" + height +
                ", index=" + index + "]";
    }
}
