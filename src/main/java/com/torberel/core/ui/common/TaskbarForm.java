/*
 * Status strip that shows a bold briefing label on the left and a progress bar on the right. It
 * acts as the TaskbarListener through which long-running work reports progress and checks whether
 * to keep going. loadWindowView must run before the other methods, because they call progressBar()
 * or briefingBar(); these are null until it succeeds and again after dropWindowView. mContinueFlag
 * is the shared stop signal: configProgressTick and initProgressBar set it, stopProgressBar clears
 * it, and workers poll it through continueProcessing.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowPane;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class TaskbarForm extends WindowForm implements TaskbarListener {

	private static final long serialVersionUID = 0L;

	WindowPane mWindowPane;
	JProgressBar mProgressComponent = null;
	JLabel mBriefingComponent = null;

	boolean mContinueFlag = false;

	protected JProgressBar progressBar() {
		return (mProgressComponent);
	}

	protected JLabel briefingBar() {
		return (mBriefingComponent);
	}

	public TaskbarForm(WindowPane windowPane) {

		construct(windowPane);
		return;
	}

	private void construct(WindowPane windowPane) {

		mWindowPane = windowPane;

		return;
	}

	public boolean loadWindowView() {

		mLayoutManager.insertRow(0, 20.0D);
		mLayoutManager.insertColumn(0, 5.0D);
		// Fixed gaps of 5 surround two shares: 0.55 of the remaining width goes to the briefing
		// label in column 1 and 0.45 to the progress bar in column 3.
		mLayoutManager.insertColumn(1, 0.55D);
		mLayoutManager.insertColumn(2, 5D);
		mLayoutManager.insertColumn(3, 0.45D);
		mLayoutManager.insertColumn(4, 5.0D);

		mProgressComponent = loadPgbComponent(null, "3,0", 1);
		if (mProgressComponent != null) {
			progressBar().setVisible(false);
		}

		mBriefingComponent = loadLblComponent(null, "1,0", 0);
		if (mBriefingComponent != null) {
			briefingBar().setFont(new Font("Tahoma", Font.BOLD, 11));
		}

		// Reports failure if either component could not be created.
		if (progressBar() == null || briefingBar() == null) {
			return (false);
		}

		return (true);
	}

	public boolean dropWindowView() {

		mBriefingComponent = null;
		mProgressComponent = null;

		return (true);
	}

	public void configProgressTick(int tick) {

		// Starts a new run with processing re-enabled, so a stop from an earlier run does not
		// carry over.
		mContinueFlag = true;
		progressBar().setValue(0);
		progressBar().setVisible(true);
		progressBar().setMaximum(tick);
		progressBar().setString("");

		return;
	}

	public void updateProgressTick(int tick) {

		// Ticks are zero-based. After configProgressTick(10), the call updateProgressTick(9) sets
		// the value to 10 and fills the bar.
		progressBar().setValue(tick + 1);

		return;
	}

	public void hideBriefingBar() {

		briefingBar().setText("");
		briefingBar().setVisible(false);

		return;
	}

	public void hideProgressBar() {

		if (progressBar().isVisible()) {

			// A null string puts the bar back on its default text, undoing the empty string set in
			// configProgressTick.
			progressBar().setString(null);

			progressBar().setValue(0);
			progressBar().setVisible(false);
		}

		return;
	}

	public void updateBriefingText(String text) {

		briefingBar().setText(text);
		briefingBar().setVisible(true);

		return;
	}

	public void updateProgressText(String text) {

		progressBar().setString(text);

		return;
	}

	public WindowPane getParentWindow() {

		return (mWindowPane);
	}

	public boolean continueProcessing() {

		return (mContinueFlag);
	}

	public boolean continueProcessing(boolean continueProcessing) {

		// Combines with AND: once any caller passes false, the flag stays false until
		// configProgressTick or initProgressBar sets it again.
		mContinueFlag = mContinueFlag && continueProcessing;

		return (mContinueFlag);
	}

	public int getCurrentProgressTick() {

		return (progressBar().getValue());
	}

	public int getMaximumProgressTick() {

		return (progressBar().getMaximum());
	}

	public void initProgressBar() {

		mContinueFlag = true;

		return;
	}

	public void stopProgressBar() {

		mContinueFlag = false;

		return;
	}
}
