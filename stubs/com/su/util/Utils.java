// Stand-in for the host app's Utils: only isCN(), true where the default locale's language is Chinese.
package com.su.util;

import java.util.Locale;

public class Utils {
	public static boolean isCN() {
		return Locale.getDefault().getLanguage().equals("zh");
	}
}
