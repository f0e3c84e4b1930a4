/*
 * Dialog button handler whose click does nothing except dismiss its own dialog.
 */
package callbacks;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(int dialogType) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
