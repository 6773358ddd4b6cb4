/*
 * Stand-in: the app code calls the support library's dialog and dialog builder by their obfuscated
 * names c and c.a, which no published support library has. This class gives those names a plain
 * AlertDialog and a builder with the overloads the app calls. It sits in android.support.v7.app
 * because AlertDialog's constructors are protected.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

  protected c(Context context) {
    super(context);
  }

  /**
   * Builder of c. Each call sets one part of the dialog; b() returns the dialog.
   */
  public static class a {

    private final c dialog;

    public a(Context context) {
      dialog = new c(context);
    }

    /** Makes the dialog cancelable (back and outside touches cancel it). */
    public a a() {
      dialog.setCancelable(true);
      return this;
    }

    /** Sets the dialog's content view. */
    public a a(View view) {
      dialog.setView(view);
      return this;
    }

    /** Sets the positive (OK) button. */
    public a a(DialogInterface.OnClickListener listener) {
      dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
      return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
      dialog.setOnCancelListener(listener);
      return this;
    }

    /** Sets the message. */
    public a b(CharSequence message) {
      dialog.setMessage(message);
      return this;
    }

    /** Sets the negative (Cancel) button. */
    public a b(DialogInterface.OnClickListener listener) {
      dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
      return this;
    }

    /** Returns the built dialog. */
    public c b() {
      return dialog;
    }
  }
}
