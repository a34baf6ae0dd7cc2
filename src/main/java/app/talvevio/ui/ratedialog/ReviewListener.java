/*
 * Callback for a rating above the upper bound, given whole stars.
 */
package app.talvevio.ui.ratedialog;

public interface ReviewListener {
    void onReview(int stars);
}
