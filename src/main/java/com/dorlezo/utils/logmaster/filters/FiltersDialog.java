package com.dorlezo.utils.logmaster.filters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorlezo.utils.logmaster.R;
import com.dorlezo.utils.logmaster.colorpicker.ColorPicker;

import java.util.List;

/**
 * Dialog for creating, editing, enabling and removing color filters. Every edit is written to the
 * database as it happens; Apply only notifies the callback, and Close discards nothing.
 */
public class FiltersDialog extends Dialog
{
    // the context
    private Context mContext = null;
    // callback
    private FilterInterface mCallback = null;
    // the filters array
    private List<Filter> mFilters;
    // the filters adapter
    private FiltersAdapter mAdapter = null;
    // the helper
    private DatabaseHelper mDatabase = null;
    // the current filter
    private Filter mCurrentFilter = null;
    // ad
    private AdView mAdView = null;
    
    // UI
    private EditText mPatternText = null;
    private Button mForeColorButton = null;
    private Button mBackColorButton = null;
    private TextView mPreviewText = null;
    private TextView mNoFiltersText = null;

    public interface FilterInterface
    {
    	public void onApplyFilters();
    }

    public FiltersDialog(Context context, FilterInterface callback)
    {
        super(context);
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.filters_dialog);
        // set the transparency
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        // get the dialog size
        int width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.95);
        // The dialog takes 95% of the screen width and 90% of the height; on a 1080x1920 display
        // that is 1026x1728 pixels.
        int height = (int)(mContext.getResources().getDisplayMetrics().heightPixels * 0.9);
        getWindow().setLayout(width, height);

        // get the views
        // left panel
        ListView filterList = findViewById(R.id.filterListView); // the filter list
        RelativeLayout newFilterLayout = findViewById(R.id.newFilterLayout); // the filter add button
        
        // right panel
        mPatternText = findViewById(R.id.patternText); // pattern is how we do color filter
        mForeColorButton = findViewById(R.id.foreColorButton); // the fore color
        mBackColorButton = findViewById(R.id.backColorButton); // the back color
		// set the default colors
        mForeColorButton.setBackgroundColor(Color.parseColor(Constants.DEFAULT_FORECOLOR)); // default black
        mBackColorButton.setBackgroundColor(Color.parseColor(Constants.DEFAULT_BACKCOLOR)); // default white
        mPreviewText = findViewById(R.id.previewText); // the preview of the filter

        // bottom row
        Button closeBtn = findViewById(R.id.closeBtn); // close the dialog
        Button applyBtn = findViewById(R.id.applyBtn); // apply filters
        
        // the no filters string
        mNoFiltersText = findViewById(R.id.noFiltersText);
        
        // load all filters from database
        mDatabase = new DatabaseHelper(mContext);
        // mFilters is the list every handler here reads and changes, so getFilters must return a
        // list that supports add and remove.
        mFilters = mDatabase.getFilters();
        // put the filters in the adapter
		mAdapter = new FiltersAdapter(mContext, mFilters);
        mAdapter.setCallback(new FiltersAdapter.FilterInterface() {
            @Override
            public void onFilterChecked(int position, boolean checked) {
                // Positions come from the adapter and may be stale after a removal, so the index
                // is checked again under the list lock before use.
                synchronized (mFilters) {
                    if (position >= mFilters.size()) {
                        return;
                    }

                    Filter filter = mFilters.get(position);
                    filter.setEnabled(checked);
                    mDatabase.updateFilter(filter);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFilterRemoved(int position) {
                synchronized (mFilters) {
                    if (position >= mFilters.size()) {
                        return;
                    }

                    Filter filter = mFilters.get(position);
                    removeFilter(filter);
                    // The old selected index would now point at a different filter, so the
                    // selection is cleared after the removal.
                    mAdapter.setSelectedId(-1);
                    mAdapter.setData(mFilters);
                }
            }
        });
		filterList.setAdapter(mAdapter);

        // save the pattern when editing is done
        mPatternText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // check if the text is empty
                    if (mPatternText.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, mContext.getString(R.string.enter_pattern), Toast.LENGTH_SHORT).show();
                        // Returning false leaves the action unhandled, so an empty pattern is
                        // never written to the filter.
                        return false;
                    }

                    // remove the keyboard
                    hideSoftKeyBoard();

                    // updateFilter reads the pattern field, so this stores exactly what was typed.
                    // With no current filter nothing is saved.
                    updateFilter();
                    return true;
                }

                return false;
			}
        });

        // set the filters on click
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row highlight is set before the filter is loaded into the right panel.
                mAdapter.setSelectedId(position);

                // select the filter from the array
                Filter temp = mFilters.get(position);
                if (temp != null)
                {
                    // set it
                    mCurrentFilter = temp;
                    // update the UI
                    updateUI();
                }
            }
        });

        // set the fore the back color onClick listeners
        mForeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ColorPicker picker = new ColorPicker(mContext, new ColorPicker.ColorPickerInterface() {
					
					@Override
					public void onColorPicked(String color) {
                        // we have the color
                        if (mCurrentFilter != null) {
                            mCurrentFilter.setForeColor(color);
                        }

						// at this point update the filter and the UI
						updateFilter();
						// This must come after updateFilter, because updateUI overwrites the
						// pattern field with the filter's stored text.
						updateUI();
					}
				});
            	// bring it up
            	picker.show();
			}
        });
        mBackColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	ColorPicker picker = new ColorPicker(mContext, new ColorPicker.ColorPickerInterface() {
					
					@Override
					public void onColorPicked(String color) {
                        // we have the color
                        if (mCurrentFilter != null) {
                            mCurrentFilter.setBackColor(color);
                        }

						// at this point update the filter and the UI
						updateFilter();
						updateUI();
					}
				});
            	// bring it up
            	picker.show();
            }
        });

        // add the filter onClick listener
        newFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewFilter();
            }
        });

        // close the dialog
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiltersDialog.this.dismiss();
            }
        });
        // apply all filters
        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply the filters
                if (mCallback != null) {
                    // The callback is optional; without it Apply just dismisses like Close.
                    mCallback.onApplyFilters();
                }

                // close
                FiltersDialog.this.dismiss();
            }
        });

        // see if there is at least a filter to use
        if (!mFilters.isEmpty()) {
            // use the first one always
            mCurrentFilter = mFilters.get(0);
        }

        // update the view
        updateUI();

        setupAdBanner();
    }

    /**
     * Copies the pattern field into the current filter, saves it and redraws the list. Does
     * nothing when no filter is selected.
     */
    private void updateFilter() {
        // save it in the database
        if (mCurrentFilter != null) {
            mCurrentFilter.setText(mPatternText.getText().toString());
            mDatabase.updateFilter(mCurrentFilter);
			mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes from the database first, then from the list. The first remaining filter becomes
     * current, or none when the list is empty.
     */
    private void removeFilter(Filter filter) {
		// delete the filter
		mDatabase.deleteFilter(filter);
        mFilters.remove(filter);

        if (!mFilters.isEmpty()) {
            // get a new current filter
            mCurrentFilter = mFilters.get(0);
        } else {
            mCurrentFilter = null;
        }

        updateUI();
    }

	/**
	 * The new filter goes into the list and the database and becomes current. Its placeholder text
	 * is selected with the keyboard shown, so typing replaces it.
	 */
	private void addNewFilter() {
		// create a new filter
		Filter temp = new Filter();
		// add the details to it
		temp.setId(mDatabase.getNextFilterId());
		// the filter starts by default with ' Filter '
		temp.setText("Filter");
		// add it to the list and the database
		mFilters.add(temp);
		mDatabase.addFilter(temp);
		
		// notify the adapter
		mAdapter.notifyDataSetChanged();

        mCurrentFilter = temp;
        // update the UI
        updateUI();
        // focus the edit pattern text
        mPatternText.requestFocus();
        // show the keyboard
        showSoftKeyBoard();
        // select everything
        mPatternText.selectAll();
	}
	
	/**
	 * Color.parseColor throws IllegalArgumentException on an unparseable string, so every stored
	 * fore and back color must be a valid color string. With no current filter the fields fall
	 * back to black on white, matching the defaults set in onCreate.
	 */
	private void updateUI()
	{
		// see if no filters text should be shown
		if (mFilters.size() == 0)
		{
			mNoFiltersText.setVisibility(View.VISIBLE);
		}
		else
		{
			mNoFiltersText.setVisibility(View.GONE);
		}

		if (mCurrentFilter != null) {
			// fill the UI
			mPatternText.setText(mCurrentFilter.getText());
			mForeColorButton.setBackgroundColor(Color.parseColor(mCurrentFilter.getForeColor()));
			mBackColorButton.setBackgroundColor(Color.parseColor(mCurrentFilter.getBackColor()));
			// preview
			mPreviewText.setTextColor(Color.parseColor(mCurrentFilter.getForeColor()));
			mPreviewText.setBackgroundColor(Color.parseColor(mCurrentFilter.getBackColor()));
		} else {
			// default colors
			mPatternText.setText("");
			mForeColorButton.setBackgroundColor(Color.parseColor(Constants.DEFAULT_FORECOLOR));
			mBackColorButton.setBackgroundColor(Color.parseColor(Constants.DEFAULT_BACKCOLOR));
			// preview
			mPreviewText.setTextColor(Color.parseColor(Constants.DEFAULT_FORECOLOR));
			mPreviewText.setBackgroundColor(Color.parseColor(Constants.DEFAULT_BACKCOLOR));
		}
	}

    private void hideSoftKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only while an input method is accepting text.
        if(inputManager != null) if(inputManager.isAcceptingText()) inputManager.hideSoftInputFromWindow(FiltersDialog.this.getCurrentFocus().getWindowToken(), 0);
    }

    private void showSoftKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            // SHOW_IMPLICIT asks for the keyboard without marking it as a user request, so the
            // system may keep it hidden.
            inputManager.showSoftInput(mPatternText, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    private void setupAdBanner() {
        // ad
        mAdView = findViewById(R.id.adBanner);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The banner starts visible while loading and is removed from the layout only when
                // loading fails.
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }
}
