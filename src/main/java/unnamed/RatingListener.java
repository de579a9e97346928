package unnamed;

import android.widget.RatingBar;

/**
 * Marker type that lets rating-bar callbacks be passed under this name.
 */
public interface RatingListener extends RatingBar.OnRatingBarChangeListener{
}
