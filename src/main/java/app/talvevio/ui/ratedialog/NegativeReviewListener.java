/*
 * Callback for a confirmed rating at or below the upper bound.
 */
package app.talvevio.ui.ratedialog;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
