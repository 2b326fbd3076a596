/*
 * Startup screen that decides whether the menu must be downloaded, shows download progress and
 * then opens TabActivity. onActivityCreated starts either SynchronizeMenuService, when no sync
 * date has been stored, or CheckUpdatesService. The local broadcast receiver, registered only
 * between onResume and onPause, reacts to their results by starting a sync or moving on. The
 * progress bar is created in onCreateView and must exist before onActivityCreated or the receiver
 * touch it. The static isRunning flags of both services keep a recreated fragment from starting
 * them a second time.
 */
package ru.dorritix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import ru.dorritix.R;
import ru.dorritix.activity.TabActivity;
import ru.dorritix.database.SushiDatasource;
import ru.dorritix.service.AdditionalDataService;
import ru.dorritix.service.CheckUpdatesService;
import ru.dorritix.service.SynchronizeMenuService;
import ru.dorritix.util.ToastHelper;
import ru.dorritix.widget.ReceiverImageView;

public class SynchronizationFragment extends SherlockFragment {

	private static final String DIALOG_SYNCHRONIZATION = "sync_dialog";
	
	private SushiDatasource datasource;
	private ProgressBar mProgressBar;
	private ReceiverImageView logo;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		datasource = new SushiDatasource(getActivity());
        // A stored date equal to UNIX_START_DATE marks a first run, when there is no menu to show
        // without a full download.
        boolean isEmpty = datasource.getLastUpdateDate().equals(SushiDatasource.UNIX_START_DATE);

        if (isEmpty && !SynchronizeMenuService.isRunning()) {
        	startSynchronization();
        } else {
	    	// if service is already running then we will use it's result

			// it is non-first run, so check for update first
	    	if (!CheckUpdatesService.isRunning() && !SynchronizeMenuService.isRunning()) {
		    	Intent i = new Intent(getActivity(), CheckUpdatesService.class);
		    	getActivity().startService(i);
	    	}
        }
        
        // Started on every creation, whatever the sync decision above was.
        Intent i = new Intent(getActivity(), AdditionalDataService.class);
        getActivity().startService(i);
        
        // A sync already under way from an earlier instance keeps sending percentages, so the bar
        // switches to determinate to show them.
        if (SynchronizeMenuService.isRunning()) {
        	mProgressBar.setIndeterminate(false);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_synchronization, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.sync_progress);
		mProgressBar.setMax(100);
		// Only a fresh creation forces indeterminate mode, which lasts until a sync begins and
		// reports percentages.
		if (savedInstanceState == null) {
			mProgressBar.setIndeterminate(true);
		}
		
		logo = (ReceiverImageView) view.findViewById(R.id.sync_image);
		logo.updateImage();
		return view;
	}
	
	/**
	 * Yes starts synchronization from this screen, no skips it and opens TabActivity, and any
	 * other button does nothing.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// if "Yes" then we should start synchronization service
				startSynchronization();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// if "No" we should go to main screen
				startTabActivity();
				break;
			default:
				break;
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Progress values run from 0 to 100 to match setMax; reaching 100 turns the bar back
			// to indeterminate while the service finishes after the download.
			if (action.equals("sync_update_progress")) {
				// if receive action then update progress bar
				int progress = intent.getExtras().getInt("extra_downloaded");
				if (mProgressBar != null) {
					mProgressBar.setProgress(progress);
					
					if (progress == 100) {
						// after download is complete - set indeterminate to true
						mProgressBar.setIndeterminate(true);
					}
				}
			} else if (action.equals("sync_update_finished")) {
				// if download is finished
				boolean success = intent.getExtras().getBoolean("sync_finish_result");
				// TabActivity opens whether the sync succeeded or not; a failure only adds a
				// toast.
				if (!success) {
					// if finished with error then show error message
					ToastHelper.showToast(getActivity(), R.string.sync_error_msg, Toast.LENGTH_LONG);
				}
				// start main activity
				startTabActivity();
			} else if (action.equals(CheckUpdatesService.ACTION_CHECK_UPDATE)) {
				// if update check results
				int syncResult = intent.getExtras().getInt(CheckUpdatesService.EXTRA_RESULT);
				// Only the three result codes of CheckUpdatesService are handled; any other value
				// leaves the screen as it is.
				switch (syncResult) {
				case CheckUpdatesService.RESULT_SYNC_NEEDED:
					// if we should update - then do it
					startSynchronization();
					break;
				case CheckUpdatesService.RESULT_SYNC_UNNEEDED:
					// if we shouldn't - then start main activity
					startTabActivity();
					break;
				case CheckUpdatesService.RESULT_FAILURE:
					// if we have error - then show message and start main too
					ToastHelper.showToast(getActivity(), R.string.sync_error_msg, Toast.LENGTH_LONG);
					startTabActivity();
					break;
				default:
					break;
				}
			}
		}
	};
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// LocalBroadcastManager does not queue broadcasts, so results sent while the fragment is
		// paused never reach this receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// registers for local broadcast
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("sync_update_progress");
		intentFilter.addAction("sync_update_finished");
		intentFilter.addAction(CheckUpdatesService.ACTION_CHECK_UPDATE);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	/**
	 * Resets the bar to 0 in determinate mode before the service starts, so its progress
	 * broadcasts fill it from empty.
	 */
	private void startSynchronization() {
		mProgressBar.setProgress(0);
		mProgressBar.setIndeterminate(false);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), SynchronizeMenuService.class);
		getActivity().startService(intent);
	}

	private void startTabActivity() {
		Intent i = new Intent(getActivity(), TabActivity.class);
		startActivity(i);
	}
}
