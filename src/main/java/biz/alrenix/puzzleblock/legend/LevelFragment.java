/*
 * Builds a level-picker page as a GridView. Its adapter is an inner class of the hosting LevelsUN
 * activity, created with the column count each subclass supplies.
 */
package biz.alrenix.puzzleblock.legend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public abstract class LevelFragment extends Fragment {
    public abstract int getColumns();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must itself be a GridView and the host must be LevelsUN, or the casts
        // below throw.
        View rootView = inflater.inflate(R.layout.lev5, container, false);

        LevelsUN activity = (LevelsUN) getActivity();

        GridView gridview = (GridView) rootView;
        gridview.setColumnWidth(10 * LevelsUN.cellWidth);
        gridview.setAdapter(activity.new LevelSizeAdapter(this.getColumns()));
        return rootView;
    }
}
