/*
 * Wraps the Material builder so that chained calls return this subclass and keep its static type.
 * Each override calls the superclass setter and then returns this. Setters that are not overridden
 * here return the superclass type, so a chain that passes through one of them no longer has this
 * type.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's one dialog builder: a Material dialog builder whose create() gives an androidx
 * AlertDialog. The setters used in chains kept as this type return this type.
 */
public class AlertDialogBuilder extends MaterialAlertDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * overrideThemeResId is passed straight to the Material builder, which uses it in place of the
     * theme's default dialog style.
     */
    public AlertDialogBuilder(Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
    }

    /**
     * Java lets an override narrow its return type, and that is what allows these eight setters to
     * return AlertDialogBuilder.
     */
    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    /**
     * Like the others, this stores the listener on the builder; it takes effect on the dialog
     * built later.
     */
    @Override
    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }
}
