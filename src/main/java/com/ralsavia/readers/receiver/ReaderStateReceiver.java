/*
 * Forwards broadcasts carrying an int "reason" extra to the reader: 0 closes it, 1 or 2 go to
 * handleReason, and any other value is ignored.
 */
package com.ralsavia.readers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsavia.reader.ReaderActivity;

public class ReaderStateReceiver extends BroadcastReceiver {

	ReaderActivity reader;	
	
	public ReaderStateReceiver(ReaderActivity reader) {
		this.reader = reader;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("reason")) {
			int reason = intent.getIntExtra("reason", -1);
			
			if (reason == 0) {
				reader.closeReader();
			} else if (reason == 1 || reason == 2) {
				reader.handleReason(reason);
			}
		}
	}	
}
