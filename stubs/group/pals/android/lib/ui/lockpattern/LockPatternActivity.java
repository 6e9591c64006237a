package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.util.WindowHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pattern activity of the lock-pattern library (package
 * group.pals.android.lib.ui.lockpattern), which no repository serves. It keeps the library's
 * names for the actions and extras that LoginManager uses. The 3x3 dots are buttons tapped in order.
 * Create: draw a pattern, draw it again to confirm; the result carries the SHA-1 hex of the
 * pattern. Compare: draw the pattern given in the intent; after the maximum number of misses the
 * result code is 2, and a cancel carries the misses so far.
 */
public class LockPatternActivity extends Activity {
	private static final String CLASSNAME = LockPatternActivity.class.getName();

	/** Action: create a pattern. */
	public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".create_pattern";
	/** Action: compare a pattern with the one in EXTRA_PATTERN. */
	public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".compare_pattern";
	/** int: failed tries so far, in every compare result. */
	public static final String EXTRA_RETRY_COUNT = CLASSNAME + ".retry_count";
	/** int 1..9: fewest dots in a new pattern, default 4. */
	public static final String EXTRA_MIN_WIRED_DOTS = CLASSNAME + ".min_wired_dots";
	/** int: tries allowed when comparing, default 5. */
	public static final String EXTRA_MAX_RETRY = CLASSNAME + ".max_retry";
	/** String: SHA-1 hex of the pattern; output of create, input of compare. */
	public static final String EXTRA_PATTERN = CLASSNAME + ".pattern";
	/** boolean: show no trace of the dots drawn. */
	public static final String EXTRA_STEALTH_MODE = CLASSNAME + ".stealth_mode";

	private static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

	private boolean creating;
	private boolean stealth;
	private int minDots;
	private int maxRetry;
	private int retryCount = 0;
	private String firstPattern = null;
	private final List<Integer> pattern = new ArrayList<Integer>();

	private TextView info;
	private final Button[] dots = new Button[9];
	private Button cancel;
	private Button confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
		stealth = getIntent().getBooleanExtra(EXTRA_STEALTH_MODE, false);
		minDots = Math.max(1, Math.min(9, getIntent().getIntExtra(EXTRA_MIN_WIRED_DOTS, 4)));
		maxRetry = getIntent().getIntExtra(EXTRA_MAX_RETRY, 5);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		info = new TextView(this);
		root.addView(info);
		for (int row = 0; row < 3; row++) {
			LinearLayout line = new LinearLayout(this);
			for (int col = 0; col < 3; col++) {
				final int cell = row * 3 + col;
				dots[cell] = new Button(this);
				dots[cell].setText(String.valueOf(cell + 1));
				dots[cell].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addDot(cell);
					}
				});
				line.addView(dots[cell]);
			}
			root.addView(line);
		}
		LinearLayout footer = new LinearLayout(this);
		cancel = new Button(this);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (creating && !pattern.isEmpty()) {
					clearPattern();
					showState(firstPattern == null ? R.string.alp_msg_draw_an_unlock_pattern : R.string.alp_msg_redraw_pattern_to_confirm);
				} else {
					cancelWithCount();
				}
			}
		});
		confirm = new Button(this);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		footer.addView(cancel);
		footer.addView(confirm);
		root.addView(footer);
		setContentView(root);
		WindowHelper.applyLargeDialogSize(getWindow());

		showState(creating ? R.string.alp_msg_draw_an_unlock_pattern : R.string.alp_msg_draw_pattern_to_unlock);
	}

	private void addDot(int cell) {
		if (pattern.contains(cell)) {
			return;
		}
		pattern.add(cell);
		if (!stealth) {
			dots[cell].setEnabled(false);
		}
		if (!creating) {
			showState(R.string.alp_msg_release_finger_when_done);
		} else if (pattern.size() < minDots) {
			showText(getString(R.string.alp_pmsg_connect_x_dots, minDots));
		} else {
			showState(firstPattern == null ? R.string.alp_msg_pattern_recorded : R.string.alp_msg_your_new_unlock_pattern);
		}
	}

	private void onConfirm() {
		String drawn = patternToSha1(pattern);
		clearPattern();
		if (!creating) {
			if (drawn.equals(getIntent().getStringExtra(EXTRA_PATTERN))) {
				finishWith(RESULT_OK, new Intent().putExtra(EXTRA_RETRY_COUNT, retryCount));
				return;
			}
			retryCount++;
			if (retryCount >= maxRetry) {
				finishWith(RESULT_FAILED, new Intent().putExtra(EXTRA_RETRY_COUNT, retryCount));
				return;
			}
			showState(R.string.alp_msg_try_again);
		} else if (firstPattern == null) {
			firstPattern = drawn;
			showState(R.string.alp_msg_redraw_pattern_to_confirm);
		} else if (firstPattern.equals(drawn)) {
			finishWith(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn));
		} else {
			showState(R.string.alp_msg_try_again);
		}
	}

	private void showState(int messageId) {
		showText(getString(messageId));
	}

	/** Sets the message and the buttons for the current pattern and stage. */
	private void showText(String message) {
		info.setText(message);
		cancel.setText(creating && !pattern.isEmpty() ? getString(R.string.alp_cmd_retry) : getString(android.R.string.cancel));
		confirm.setText(getString(creating && firstPattern == null ? R.string.alp_cmd_continue : R.string.alp_cmd_confirm));
		confirm.setEnabled(pattern.size() >= (creating ? minDots : 1));
	}

	private void clearPattern() {
		pattern.clear();
		for (Button dot : dots) {
			dot.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		cancelWithCount();
	}

	private void cancelWithCount() {
		finishWith(RESULT_CANCELED, creating ? null : new Intent().putExtra(EXTRA_RETRY_COUNT, retryCount));
	}

	private void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	/** SHA-1 hex of the pattern, one byte per dot (row * 3 + column), as the library stores it. */
	private static String patternToSha1(List<Integer> cells) {
		byte[] bytes = new byte[cells.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = cells.get(i).byteValue();
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
