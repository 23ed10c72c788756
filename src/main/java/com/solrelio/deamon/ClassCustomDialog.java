/*
 * Builds an AlertDialog.Builder whose view is the custom_alert_dialog layout, filling the title
 * and content views only for non-empty strings so blank ones keep the layout's own text.
 */
package com.solrelio.deamon;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ClassCustomDialog {

	public static AlertDialog.Builder create(Context baseContext, LayoutInflater inflater, String title, String content){

		View layout = inflater.inflate(R.layout.custom_alert_dialog, null, false);

		if(!title.equalsIgnoreCase("")){
			((TextView)layout.findViewById(R.id.textViewTitleDialog)).setText(title);
		}

		if(!content.equalsIgnoreCase("")){
			((TextView)layout.findViewById(R.id.textViewContentDialog)).setText(content);
		}

		return new AlertDialog.Builder(baseContext).setView(layout);
	}
}
