// Stand-in for the outside ads library, which no registry here serves.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
