package app.talvevio.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.talvevio.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans the watch's QR code: the activity starts the library's capture screen for result with
 * REQ_CODE_SCAN_SUCCESS and hands the result back here; the scanned text goes to the activity and
 * the user is taken back to WatchIdFragment, which shows it on resume.
 */
public class WatchIdScannerFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started only for a new fragment, not again when it is restored.
        if (savedInstanceState == null) {
            new IntentIntegrator(getActivity())
                    .setRequestCode(AddDeviceActivity.REQ_CODE_SCAN_SUCCESS)
                    .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setPrompt(getString(R.string.scan_qr_code))
                    .initiateScan();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_watch_id_scanner, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AddDeviceActivity.REQ_CODE_SCAN_SUCCESS) {
            // A cancelled scan has no contents and gives an empty code.
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            String code = result.getContents() != null ? result.getContents() : "";

            AddDeviceActivity activity = (AddDeviceActivity) getActivity();
            activity.setCodeScanResult(code);
            // The activity's back step pops this fragment and sets the FAB and title for the
            // watch id step.
            activity.onBackPressed();
        }
    }
}
