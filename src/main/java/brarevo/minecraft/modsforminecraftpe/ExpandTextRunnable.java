/*
 * Decides once per text view whether a review is collapsed and stores the answer in the view's
 * tag: null means not yet measured, true means collapsed with the button shown, and false means
 * shown in full.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.view.View;
import android.widget.TextView;

class ExpandTextRunnable implements Runnable {
    final TextView mTextView;
    final View mMoreButton;

    ExpandTextRunnable(ReviewAdapter adapter, TextView mTextView, View mMoreButton) {
        this.mTextView = mTextView;
        this.mMoreButton = mMoreButton;
    }
    @Override
    public void run() {
        // Collapse long reviews to five lines and show the "more" button for them.
        int lineCount = mTextView.getLineCount();
        if (mTextView.getTag() == null) {
            // Example: 8 lines become 5, with the button shown and tag true; exactly 5 lines are
            // capped with tag false and no button; 3 lines only set tag false.
            if(lineCount >= 5 && mTextView.getMaxLines() == Integer.MAX_VALUE) {
                mTextView.setMaxLines(5);
                if (lineCount > 5) {
                    mTextView.setTag(true);
                    mMoreButton.setVisibility(View.VISIBLE);
                    mMoreButton.setOnClickListener(new ExpandClickListener(this));
                    return;
                }
                mTextView.setTag(false);
            } else {
                mTextView.setTag(false);
            }
        } else if((boolean)mTextView.getTag()) {
            // Later runs reuse the stored tag, so a collapsed review keeps its button without
            // being measured again.
            mMoreButton.setVisibility(View.VISIBLE);
            return;
        }
        mMoreButton.setVisibility(View.GONE);
    }
}
