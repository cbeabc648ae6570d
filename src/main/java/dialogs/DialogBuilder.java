package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The builder of the app's alert dialogs.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }
}
