// Stand-in for the outside ads library, which no registry here serves. No ad is ever requested.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
