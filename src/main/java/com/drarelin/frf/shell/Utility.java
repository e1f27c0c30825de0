package com.drarelin.frf.shell;

import android.content.Context;

public class Utility {
	public static int getResourceIdUsingName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
