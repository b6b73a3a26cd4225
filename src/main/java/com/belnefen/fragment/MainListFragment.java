/*
 * Shows the app's top-level menu as a list read from a string-array resource and passes each tap
 * to the hosting activity. The activity is kept as the listener when the fragment attaches, the
 * adapter is built once after the activity is created, and a click's position picks a numeric
 * type, a tag name and a title to send on, or starts the sample song instead.
 */
package com.belnefen.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.audio.R;

public class MainListFragment extends ListFragment {
    private static final String TAG = "MainListFragment";

    /**
     * Set in onAttach and used by every click, so clicks depend on the fragment having been
     * attached.
     */
    OnMainListSelectedListener mCallback;
    View mFirstDivider;
    LinearLayout mHeaderLayout;
    TextView mParentView;
    ImageButton mShuffleBtn;

    // Container Activity must implement this interface
    public interface OnMainListSelectedListener
    {
        public void onMainListItemSelected(int type, String tagName, String title);
        public void onSampleSongPlay();
    }

    public static MainListFragment newInstance()
    {
        return new MainListFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The container activity must implement the callback interface;
        // otherwise the cast throws a ClassCastException
        mCallback = (OnMainListSelectedListener) activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built only when none is set, so a later onActivityCreated on the same
        // instance keeps the existing one.
        if(getListAdapter() == null)
        {
            String[] menuItems = getResources().getStringArray(R.array.main_list_items);
            setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.view_main_list_item, R.id.title, menuItems));
        }

        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen puts the app name back after a list
        // screen has shown its own title.
        getActivity().getActionBar().setTitle(R.string.app_name);
    }
    
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id)
    {
        Resources rsc = getActivity().getResources();

        // The switch assumes the order of the entries in main_list_items: position 2 sends type 3,
        // tag "song" and the songs title, and any position past 5 does nothing.
        switch(position)
        {
            case 0:
                mCallback.onMainListItemSelected(1, "artist", rsc.getString(R.string.artists));
                break;
            case 1:
                mCallback.onMainListItemSelected(2,
                        "album", rsc.getString(R.string.albums));
                break;
            case 2:
                mCallback.onMainListItemSelected(3,
                        "song", rsc.getString(R.string.songs));
                break;
            case 3:
                // Composers and genres send no tag name, only the type and the title.
                mCallback.onMainListItemSelected(4,
                        null, rsc.getString(R.string.composers));
                break;
            case 4:
                mCallback.onMainListItemSelected(5, null, rsc.getString(R.string.genres));
                break;
            case 5:
                mCallback.onSampleSongPlay();
                break;
        }
    }
}
