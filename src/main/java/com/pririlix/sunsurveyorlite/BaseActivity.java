package com.pririlix.sunsurveyorlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.view.CoreView;

/**
 * Subclasses must call setController in onCreate, before any lifecycle or menu callback; each of
 * those dereferences the controller and throws if it is still null.
 */
public abstract class BaseActivity extends Activity {
	
	/**
	 * Controller that the lifecycle and menu callbacks of
	 * this activity delegate to.
	 */
	private CompassActivityController controller;
	
	/**
	 * @return the core view held by the controller
	 */
	public final CoreView getCoreView() {
		return controller.getCoreView();
	}
	
	/**
	 * Set the CompassActivity controller. It has to be set before
	 * the lifecycle callbacks run.
	 * @param con the correct controller for these needs
	 */
	public final void setController(CompassActivityController con) {
		controller = con;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.handleActivityResult(requestCode);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return controller.createOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return controller.handleOptionsItem(item);
	}
	
	@Override
	protected void onPause() {
		// The controller pauses before the framework's onPause. Resume, start and stop follow the
		// same controller-first order.
		controller.pause();
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// This is a static call, so the bundle is read without going through this activity's
		// controller instance.
		CompassActivityController.restoreInstanceState(inState);
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onResume() {
		controller.resume();
		super.onResume();
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The controller writes its state into outState before super saves the view hierarchy
		// state.
		controller.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		controller.start();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		controller.stop();
		super.onStop();
	}

}
