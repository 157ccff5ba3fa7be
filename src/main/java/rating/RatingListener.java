/*
 * The three outcomes of the rating dialog; RatingDialog passes onRatingSelected a star count
 * starting at 1 and a null comment.
 */
package rating;

/** What the rating dialog reports. */
public interface RatingListener {
    void onRatingSelected(int rating, String comment);

    void onRatingNegative();

    void onRatingNeutral();
}
