/*
 * Adds nothing to StaggeredGridLayoutManager; the constructor passes span count and orientation
 * straight to the base class.
 */
package brarevo.minecraft.modsforminecraftpe.layoutmanager;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
