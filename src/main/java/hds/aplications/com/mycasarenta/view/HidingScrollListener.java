/*
 * The listener estimates how far the list scrolled from the first visible child's position and
 * index between calls. It adds that distance only in the direction that would change the controls'
 * state. It keeps per-list state between calls, so one instance serves one list.
 */
package hds.aplications.com.mycasarenta.view;

import android.view.View;
import android.widget.AbsListView;

/**
 * Calls onHide() once the list has scrolled down more than a small threshold, and onShow() once it
 * has scrolled back up by the same amount.
 */
public abstract class HidingScrollListener implements AbsListView.OnScrollListener {

    /**
     * The threshold is in pixels, the same unit as the tops and heights the distance is built
     * from.
     */
    private static final int HIDE_THRESHOLD = 20;

    private int lastFirstVisibleItem = 0;
    private int lastTop = 0;
    private int lastHeight = 0;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // An empty list has no child to measure, so the stored state is left as it is.
        if (first == null)
            return;
        int top = first.getTop();
        // Pixels moved down since the last call; rows that left the top count with their height.
        int dy = lastTop - top;
        // For example, if item 3 was first at top -10 with height 100 and item 4 is now first at
        // top -5, then dy is -10 - (-5) + 1 * 100 = 95.
        if (firstVisibleItem > lastFirstVisibleItem)
            dy += (firstVisibleItem - lastFirstVisibleItem) * lastHeight;
        else if (firstVisibleItem < lastFirstVisibleItem)
            dy -= (lastFirstVisibleItem - firstVisibleItem) * first.getHeight();
        lastFirstVisibleItem = firstVisibleItem;
        lastTop = top;
        lastHeight = first.getHeight();

        // The threshold is checked before this call's dy is added, so crossing it triggers the
        // change on the next scroll call.
        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (!controlsVisible && scrolledDistance < -HIDE_THRESHOLD) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }
        // Scrolling up while the controls are shown, or down while they are hidden, is ignored, so
        // the total only grows toward the next change.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0))
            scrolledDistance += dy;
    }

    public abstract void onHide();

    public abstract void onShow();
}
