/*
 * Shows a short or long toast from either a string resource id or literal text; each call creates
 * and shows a new Toast at once.
 */
package com.talrorio.straslines.utilitaires;

import android.content.Context;
import android.widget.Toast;

public class Message
{
	public static void showShort(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showShort(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
