/*
 * Collects a watch identifier, typed in or filled from a QR scan, and hands it to the host
 * AddDeviceActivity's number-check step. View setup hides the scan button on devices without a
 * camera; otherwise it shows a one-time tap-target hint over the button. While the user types,
 * input longer than 15 characters is flagged. onResume copies the activity's latest scan result
 * into the field, and the public checkAndShowNextFragment validates the entry before moving on. A
 * "can't find code" link skips the identifier, keeping the watch name and phone from the
 * arguments.
 */
package app.talvevio.add;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.ColorUtils;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class WatchIdFragment extends AppCompatDialogFragment {

    private EditText mEditTextImei;
    private ImageView mErrorImeiImg, mScanImeiImg;
    private TextView mCantFindCode;
    /**
     * Used only for the live over-length warning. The final check in checkAndShowNextFragment also
     * accepts 10 digits.
     */
    private int IMEI_CORRECT_LENGTH = 15;
    private ImportTrayPreferences mAppPrefs;
    private String QR_HELP_SHOWED_PREF = "qrHelpShowed";
    /**
     * Passed on unchanged to the number-check step; empty when the arguments omit them.
     */
    private String WATCH_PHONE = "", WATCH_NAME = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_watch_with_id, null);

        if (getArguments() != null) {
            WATCH_PHONE = getArguments().getString("watchPhone", "");
            WATCH_NAME = getArguments().getString("watchName", "");
        }

        mAppPrefs = new ImportTrayPreferences(getContext());

        mEditTextImei = view.findViewById(R.id.txtWatchImei);
        mErrorImeiImg = view.findViewById(R.id.errorImei);
        mScanImeiImg = view.findViewById(R.id.scanQrImage);
        mCantFindCode = view.findViewById(R.id.text_cant_find_code);

        PackageManager pm = getActivity().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mScanImeiImg.setVisibility(View.GONE);
        } else {
            mScanImeiImg.setOnClickListener(view1 -> onQrScanClicked());
            boolean qrHelpShown = mAppPrefs.getBoolean(QR_HELP_SHOWED_PREF, false);
            if (!qrHelpShown) {
                final long DELAY_TO_SHOW = 700;
                // Runs 700 ms later on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the view has been destroyed in the meantime, nothing happens and the
                        // hint flag stays unset, so the hint can appear on a later visit.
                        if (getView() == null) return;
                        // The flag is saved before the hint is shown, so the hint appears at most
                        // once even if the user dismisses it.
                        mAppPrefs.put(QR_HELP_SHOWED_PREF, true);
                        TapTargetView.showFor(getActivity(), TapTarget.forView(mScanImeiImg,
                                getString(R.string.scan_qr_code),
                                getString(R.string.qr_scan_button))
                                .outerCircleColor(ColorUtils.getOuterCircleColor())
                                .targetCircleColor(ColorUtils.getTargetCircleColor())
                                .titleTextSize(20)
                                .titleTextColor(android.R.color.white)
                                .descriptionTextSize(16)
                                .descriptionTextColor(android.R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true)
                                .tintTarget(false)
                                .transparentTarget(true)
                                .targetRadius(27), new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                // Tapping the highlighted target acts the same as tapping the scan
                                // button.
                                onQrScanClicked();
                            }
                        });
                    }
                }, DELAY_TO_SHOW);
            }
        }

        mEditTextImei.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                mEditTextImei.requestFocus();
            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        });

        mEditTextImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Only input longer than 15 characters is flagged here; shorter input is caught
                // only by checkAndShowNextFragment. The scan button hides while the error shows
                // and stays hidden on devices without a camera.
                boolean showError = s.length() > IMEI_CORRECT_LENGTH;
                mErrorImeiImg.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
                mScanImeiImg.setVisibility(showError || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Continues to the number check with an empty device key and an empty second value,
        // keeping the name and phone.
        mCantFindCode.setOnClickListener(view1 -> {
            ((AddDeviceActivity) getActivity()).showCheckNumberFragment("", "", WATCH_NAME, WATCH_PHONE);
        });
        return view;
    }

    public void onQrScanClicked() {
        // Goes through the activity's generated permissions dispatcher, which runs the
        // scan-fragment method only after its permission check.
        AddDeviceActivityPermissionsDispatcher.showWatchIdScanFragmentWithPermissionCheck((AddDeviceActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the field's text with the activity's stored scan result and places
        // the cursor at its end.
        String scanResult = ((AddDeviceActivity) getActivity()).getCodeScanResult();
        mEditTextImei.setText(scanResult);
        mEditTextImei.setSelection(scanResult.length());
    }

    public void checkAndShowNextFragment() {
        String deviceKey = mEditTextImei.getText().toString().trim();

        // Accepts only 10 or 15 characters that are all digits; "[0-9]+" also rejects an empty
        // string. E.g. "12345678901234" (14 characters) fails, while "123456789012345" passes.
        boolean error = deviceKey.length() != 10 && deviceKey.length() != 15;
        if (!deviceKey.matches("[0-9]+")) {
            error = true;
        }
        if (error) {
            mErrorImeiImg.setVisibility(View.VISIBLE);
            mScanImeiImg.setVisibility(View.GONE);
        }

        // Invalid input shows a snackbar and keeps the user on this screen. Valid input is passed
        // on with an empty second value plus the name and phone.
        if (error) {
            String errMssg = getString(R.string.incorrect_imei_format);
            ((AddDeviceActivity) getActivity()).showSnackbar(errMssg, R.color.accent_red);
        } else {
            ((AddDeviceActivity) getActivity()).showCheckNumberFragment(deviceKey, "", WATCH_NAME, WATCH_PHONE);
        }

    }
}
