/*
 * Adds nothing to GridLayoutManager; the constructor passes context and span count straight to the
 * base class.
 */
package brarevo.minecraft.modsforminecraftpe.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
