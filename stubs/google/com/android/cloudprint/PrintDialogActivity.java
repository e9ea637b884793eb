/*
 * Stand-in for the Cloud Print dialog activity: the Cloud Print web service is gone, so it takes
 * the document (data, type and the "title" extra) and finishes at once with RESULT_CANCELED.
 */
package google.com.android.cloudprint;

import android.app.Activity;
import android.os.Bundle;

public class PrintDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
