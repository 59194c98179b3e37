/*
 * Dialog click handler that does nothing on any button; the activity passed to its constructor is
 * not kept.
 */
package app.player;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.av.android.radionator.MainActivity;

public class EmptyDialogClickListener2 implements DialogInterface.OnClickListener {

    public EmptyDialogClickListener2(@NonNull MainActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // do nothing
    }
}
