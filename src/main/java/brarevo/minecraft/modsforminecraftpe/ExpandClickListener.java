/*
 * Expands a collapsed review when its "more" button is tapped: it shows every line, hides the
 * button and marks the text as no longer collapsed.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
    final ExpandTextRunnable runnable;

    ExpandClickListener(ExpandTextRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void onClick(View v) {
        runnable.mTextView.setTag(false);
        runnable.mTextView.setMaxLines(Integer.MAX_VALUE);
        runnable.mMoreButton.setVisibility(View.GONE);
    }
}
