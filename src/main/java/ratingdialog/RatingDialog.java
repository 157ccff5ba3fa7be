/*
 * Builds and shows an AlertDialog on the activity that MyApplication reports as current. Each row
 * is a star string followed by one item's text. The chosen row index is kept on the builder, and
 * the button handlers turn it into a RatingListener call. Title, message and the button texts are
 * string resource IDs, and a listener must be set before show, because the buttons call it without
 * a null check.
 */
package ratingdialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.MyApplication;

import java.util.ArrayList;
import java.util.List;

import rating.RatingListener;

/**
 * A rating dialog on the current screen: one item a star count, each with its text. The positive
 * button reports the chosen stars, or a neutral answer when none was chosen; the negative button
 * reports a negative answer.
 */
public class RatingDialog {

    /**
     * Setters only store values; nothing is built until show, so they may be called in any order.
     */
    public static class Builder {
        /**
         * Five stars by default; the number of rows shown is also limited by how many items there
         * are.
         */
        private int starCount = 5;
        private int title;
        private int message;
        private int positiveButtonText;
        private int negativeButtonText;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private List<String> items = new ArrayList<>();
        private RatingListener listener;
        /**
         * -1 means no row has been chosen yet. It is a builder field, so a choice stays recorded
         * after the click that made it.
         */
        private int selected = -1;

        public Builder setStarCount(int starCount) {
            this.starCount = starCount;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButtonText(int text) {
            this.positiveButtonText = text;
            return this;
        }

        public Builder setNegativeButtonText(int text) {
            this.negativeButtonText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public Builder setListener(RatingListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Reads the current activity at show time, so the dialog appears on whichever screen is in
         * front at that moment.
         */
        public AlertDialog show() {
            Context context = MyApplication.getInstance().getCurrentActivity();
            // The row count is the smaller of starCount and the item count: 5 stars with 3 items
            // gives 3 rows, and an empty item list gives an empty dialog.
            String[] rows = new String[Math.min(starCount, items.size())];
            for (int i = 0; i < rows.length; i++) {
                StringBuilder stars = new StringBuilder();
                for (int s = 0; s < starCount; s++) {
                    // Row i fills the first i+1 of the stars; with 5 stars, row 2 is "★★★☆☆"
                    // followed by two spaces and the item.
                    stars.append(s <= i ? '★' : '☆');
                }
                rows[i] = stars + "  " + items.get(i);
            }
            // The message would hide the items, so it stands in the title's place below it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(title) + "\n" + context.getString(message))
                    .setSingleChoiceItems(rows, -1, (d, which) -> selected = which)
                    .setPositiveButton(positiveButtonText, (d, which) -> {
                        // Pressing the positive button with no row chosen counts as a neutral
                        // answer rather than a rating.
                        if (selected < 0) {
                            listener.onRatingNeutral();
                        } else {
                            // Rows start at 0 and ratings at 1, so the third row reports 3 stars.
                            listener.onRatingSelected(selected + 1, null);
                        }
                    })
                    .setNegativeButton(negativeButtonText, (d, which) -> listener.onRatingNegative())
                    .setCancelable(cancelable)
                    .create();
            // Set on the created dialog, because this builder chain only handles cancelable; both
            // flags start true.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.show();
            return dialog;
        }
    }
}
