/*
 * Base for list screens backed by a CursorLoader, with multi-select by long click and a contextual
 * action mode. In onActivityCreated, the subclass's onCreateAdapter first supplies the layout and
 * columns through setupAdapter; then the adapter is built with this class as binder and loader 0
 * is started, and its cursors are swapped into the adapter. The selection lives in
 * SelectableCursorAdapter, and updateActionMode starts, retitles or finishes the action mode based
 * on the selected count. When the page becomes invisible, the mode is finished with a true tag so
 * the selection survives and the mode can be rebuilt when the page is visible again.
 */
package com.brilavex.usms;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brilavex.usms.uielems.SelectableCursorAdapter;

public abstract class EditableListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener {
	
	private static final String SELECTED_IDS = "selected_ids"; 

	/**
	 * A custom empty-view id, looked up before android.R.id.empty.
	 */
	protected static final int INTERNAL_EMPTY_ID = 0x00ff0001;

	private int mLayout;
	private String[] mFrom;
	private int[] mTo;

	protected ActionMode mActionMode;

	protected SelectableCursorAdapter mCursorAdapter;

	private MenuItem mEditItem;

	private boolean mEditable;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// enable option menu
		setHasOptionsMenu(true);
		
		// setup empty text
		TextView emptyTextView = (TextView) view
				.findViewById(INTERNAL_EMPTY_ID);
		if (emptyTextView == null) {
			emptyTextView = (TextView) view.findViewById(android.R.id.empty);
		}
		emptyTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		emptyTextView.setTextColor(Color.parseColor("#333333"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// select items by long click
		getListView().setOnItemLongClickListener(this);

		// Must run before the adapter is built, because it fills mLayout, mFrom and mTo through
		// setupAdapter.
		onCreateAdapter();

		// Starts with no cursor; the data arrives through onLoadFinished.
		mCursorAdapter = new SelectableCursorAdapter(getSherlockActivity(),
				mLayout, null, mFrom, mTo, 0);
		mCursorAdapter.setSelectionColor(getResources().getColor(
				R.color.list_selection_usms));
		mCursorAdapter.setViewBinder(this);

		setListAdapter(mCursorAdapter);

		// Uses the same loader id 0 that reQuery restarts.
		getLoaderManager().initLoader(0, null, this);
		
		// Restored only after the adapter exists, since the selection is stored inside it.
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_IDS)) {
			mCursorAdapter.setSelectedIds(savedInstanceState.getLongArray(SELECTED_IDS));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		long[] selectedIdsArray = mCursorAdapter.getSelectedIds();
		if (selectedIdsArray != null) {
			outState.putLongArray(SELECTED_IDS, selectedIdsArray);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (mActionMode != null && !isVisibleToUser) {
			// The true tag tells onDestroyActionMode to keep the selection.
			mActionMode.setTag(true); // custom mark
			mActionMode.finish();
		} else if (isVisibleToUser) {
			updateActionMode();
		}
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		// While items are selected, hiding the menu is passed through but showing it is ignored,
		// so the options menu stays hidden under the action mode. onDestroyActionMode calls this
		// with true after clearing the selection, and then it goes through.
		if (mCursorAdapter == null || mCursorAdapter.getSelectedCount() <= 0 || !menuVisible) {
			super.setMenuVisibility(menuVisible);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return onCreateCursorLoader(bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursorAdapter.swapCursor(null);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		return setItemViewValue(view, cursor, columnIndex);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Toggles by row id. Returning true consumes the long click so no normal item click
		// follows.
		mCursorAdapter.toggleSelected(id);
		updateActionMode();
		
		return true;
	}

	/**
	 * Updates the action mode, should be called if clearSelection of
	 * {@link SelectableCursorAdapter} is called
	 */
	public void updateActionMode() {
		if (mCursorAdapter != null) {
			int count = mCursorAdapter.getSelectedCount();
			if (count > 0) {
				// The mode is created once and the edit item is cached for later count changes.
				if (mActionMode == null) {
					mActionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
					
					mEditItem = mActionMode.getMenu()
							.findItem(R.id.menu_edit);

					if (!mEditable) {
						mEditItem.setVisible(false).setEnabled(false);
					}
				}

				// Edit is shown only when exactly one item is selected. For example, two selected
				// hides it.
				if (mEditable) {
					if (count == 1) {
						mEditItem.setVisible(true).setEnabled(true);
					} else {
						mEditItem.setVisible(false).setEnabled(false);
					}
				}
				mActionMode.setTitle(getResources().getQuantityString(
						R.plurals.items_selected, count, count));
			} else if (mActionMode != null) {
				// A count of zero finishes the mode, and onDestroyActionMode then resets
				// mActionMode.
				mActionMode.finish();
			}
		}
	}

	public void setupAdapter(int layout, String[] from, int[] to) {
		mLayout = layout;
		mFrom = from;
		mTo = to;
	}
	
	public void setItemsEditable(boolean editable) {
		this.mEditable = editable;
	}
	
	public void reQuery() {
		// Restarting makes onCreateCursorLoader run again with the subclass's current fields.
		getLoaderManager().restartLoader(0, null, this);
	}

	public abstract void onCreateAdapter();

	public abstract CursorLoader onCreateCursorLoader(Bundle args);

	public abstract boolean setItemViewValue(View view, Cursor cursor,
			int columnIndex);
	
	public abstract boolean onContextualActionItemClicked(ActionMode mode, MenuItem item);
	
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.base_context_menu, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed here.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// keep the selection if the mode was finished because the
			// fragment became invisible
			Boolean clearTag = (Boolean) mode.getTag();
			
			// A null tag means an ordinary finish, which clears the selection. A true tag means
			// the page was hidden; the selection is kept and the tag is reset.
			if (clearTag == null) {
				mCursorAdapter.clearSelection();
			} else if (clearTag) {
				mode.setTag(null);
			}
			
			setMenuVisibility(true);
			
			// The field is cleared only if it still refers to this mode.
			if (mode == mActionMode) {
				mActionMode = null;
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return onContextualActionItemClicked(mode, item);
		}
	}
}
