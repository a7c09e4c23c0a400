/*
 * Shows a fixed list of section titles and reports each chosen row index to the hosting activity
 * through Callbacks. The activity is captured in onAttach and dropped in onDetach, and every
 * selection path checks it, so clicks and the delayed default selection do nothing while the
 * fragment is detached. The checked row is kept in mActivatedPosition, saved with the choice-mode
 * flag in onSaveInstanceState and restored in onViewCreated. When nothing was restored,
 * onActivityCreated selects row 0 shortly afterwards. Rows come from MenuAdapter, which reads
 * SECTIONS_TITLE.
 */
package com.dalvito.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalvito.R;
import com.dalvito.api.DalviToClient;

public class MenuFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onMenuItemClicked(int position);
    }

    private static final String STATE_ACTIVATED_POSITION = "state_activated_position";
    private static final String STATE_ACTIVATE_ON_ITEM_CLICK = "state_activate_on_item_click";
    
    public static final String[] SECTIONS = { DalviToClient.FEED_NEWS,
    										  DalviToClient.FEED_TESTS, 
    										  DalviToClient.FEED_DOSSIERS,
    										  DalviToClient.FEED_VIDEOS};
    
    /**
     * String resource ids shown as menu rows; the array length is the adapter's row count, so
     * adding an entry adds a row.
     */
    public static final Integer[] SECTIONS_TITLE = { R.string.menu_feed_news,
    												 R.string.menu_feed_tests, 
    		 										 R.string.menu_feed_dossiers,
    		 										 R.string.menu_feed_videos,
    		 										 R.string.menu_forum};

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onMenuItemClicked(int position) {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = null;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    private ListView mListView;
    
    private MenuAdapter mAdapter;

    public MenuFragment() {
    }
    
    /**
     * Returns INVALID_POSITION until a row has been selected or restored.
     */
    public int getCurrentSelection() {
    	return mActivatedPosition;
    }
    
    /**
     * Defaults to true and is what onSaveInstanceState writes; it is replaced only from saved
     * state, or by setActivateOnItemClick while no list exists yet.
     */
    private boolean mActivateOnItemClick = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain a ListView with the id android.R.id.list, otherwise the list
        // calls below throw NullPointerException.
        mListView = (ListView) view.findViewById(android.R.id.list);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATE_ON_ITEM_CLICK)) {
        	mActivateOnItemClick = savedInstanceState.getBoolean(STATE_ACTIVATE_ON_ITEM_CLICK);
        }
        // Runs after mListView is assigned, so it sets the list's choice mode rather than only
        // storing the flag.
        setActivateOnItemClick(mActivateOnItemClick);
        
        // Set the list's click listener
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        
        // Set the list's adapter
        mAdapter = new MenuAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        
        // A saved position of 2, for example, checks row 2 and sets mActivatedPosition to 2, which
        // stops onActivityCreated from selecting row 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mActivatedPosition == ListView.INVALID_POSITION) {
        	// The fragment hasn't restored a selected menu item?
        	// Post a runnable so that we perform the selection
        	// of the first element of the menu right after restoring the 
        	// fragment stack, but after the posts queue of the thread
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                	// Rechecked when the runnable fires because the fragment may have been
                	// detached during the delay; in that case no row is selected and the activity
                	// is not called.
                	if (mCallbacks != null) {
            			setActivatedPosition(0);
            			mCallbacks.onMenuItemClicked(0);
                	}
                }
            }, 100);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a true flag is written; on restore a missing key leaves the field at its default of
        // true.
        if (mActivateOnItemClick) {
            // Persist the activate-on-click mode.
            outState.putBoolean(STATE_ACTIVATE_ON_ITEM_CLICK, mActivateOnItemClick);
        }
        
        // INVALID_POSITION is not saved, so after recreation onActivityCreated falls back to
        // selecting row 0.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
    	// Clicks arriving while detached are ignored, so neither the checked row nor the activity
    	// is updated.
    	if (mCallbacks != null) {
			setActivatedPosition(position);
			mCallbacks.onMenuItemClicked(position);
    	}
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws ClassCastException when the activity does not implement Callbacks.
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the active callbacks interface.
        mCallbacks = null;
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
    	// With an existing list only its choice mode changes and mActivateOnItemClick keeps its
    	// old value; before the view exists the flag is stored and then applied in onViewCreated.
    	if (mListView != null) {
	    	// When setting CHOICE_MODE_SINGLE, ListView will automatically
	        // give items the 'activated' state when touched.
	        mListView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    	}
    	else {
    		mActivateOnItemClick = activateOnItemClick;
    	}
    }

    /**
     * Checks the given row and records it; passing INVALID_POSITION instead unchecks the
     * previously recorded row and then stores INVALID_POSITION. Needs mListView to be set.
     */
    private void setActivatedPosition(int position) {
    	if (position == ListView.INVALID_POSITION) {
            mListView.setItemChecked(mActivatedPosition, false);
        }
        else {
            mListView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
    /**
     * Supplies one row per SECTIONS_TITLE entry, built with the activity passed in onViewCreated.
     */
    private static class MenuAdapter extends BaseAdapter {

    	private Context mContext;
    	private LayoutInflater mLayoutInflater;
    	
    	public MenuAdapter(Context context) {
    		mContext = context;
    		mLayoutInflater = LayoutInflater.from(mContext);
    	}
    	
		@Override
		public int getCount() {
			return SECTIONS_TITLE.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the Integer string resource id, not the resolved text.
			return SECTIONS_TITLE[position];
		}

		@Override
		public long getItemId(int position) {
			// Row ids equal positions, so the id passed to onItemClick matches the index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list offers one and inflates a new row only otherwise;
			// either way the text is set again for this position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.row_menu_list_item, parent, false);
			}
			
			TextView menuItemText = (TextView) convertView.findViewById(R.id.menu_item_text);
			menuItemText.setText(SECTIONS_TITLE[position]);
			
			return convertView;
		}
		
    }
}
