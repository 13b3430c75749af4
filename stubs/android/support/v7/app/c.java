package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog, whose shrunk name the screens call and which no
 * registry serves. Only its builder {@link a} is used; it hands each call on to the platform's
 * {@link AlertDialog.Builder}.
 */
public class c {

	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** The dialog can be cancelled with Back. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** The OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** The Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** The message. */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog b() {
			return builder.create();
		}
	}
}
