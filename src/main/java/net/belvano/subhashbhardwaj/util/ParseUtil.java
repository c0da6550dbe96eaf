package net.belvano.subhashbhardwaj.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseUtil {

	/**
	 * Now as "yyyy.MM.dd HH:mm", the form Util.diffOfNow reads back.
	 */
	public static String getToday() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date());
	}
}
