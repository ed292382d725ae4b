/*
 * Splits a message summary into lines and turns each line of the form given below into a map entry
 * from its class label to a list of counts. Lines that do not match as a whole are skipped, and a
 * later line with the same label replaces an earlier one.
 */
package org.welrivel.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MWIParser {
	/*
	   Parses message summary lines of the form
	   "Class: count/count (count/count)", the bracketed part being optional.
	 */

	public static final String MWI_VOICE_MESSAGE = "Voice-Message";
	public static final String MWI_MULTIMEDIA_MESSAGE = "Multimedia-Message";
	public static final String MWI_FAX_MESSAGE = "Fax-Message";
	public static final String MWI_TEXT_MESSAGE = "Text-Message";
	public static final String MWI_PAGER_MESSAGE = "Pager-Message";

	public static final String MWI_MIME_TYPE = "application/simple-message-summary";

	public static Map<String, Object> mwiMessageClasses(String messageSummary) {

		Pattern summaryLine = Pattern
				.compile(
						"[ \t]*([^: \t]+)[ \t]*:[ \t]*([0-9]+)[ \t]*/[ \t]*([0-9]+)([ \t]*\\Q(\\E[ \t]*([0-9]*)[ \t]*/[ \t]*([0-9]+)[ \t]*\\Q)\\E*)?",
						Pattern.CASE_INSENSITIVE);
		String[] msgSum = messageSummary.split("\\r?\\n");
		Map<String, Object> messagesData = new HashMap<String, Object>();
		Matcher m = null;
		for (String line : msgSum) {
			m = summaryLine.matcher(line);
			// matches() needs the whole line to fit, so a line with trailing blanks and no bracket
			// part is skipped.
			if (m.matches()) {
				String urgentMsg = null;
				String urgentAll = null;
				// groupCount() counts the pattern's capturing groups, six here for every line;
				// groups 5 and 6 are null when the bracket part is absent.
				int groupCount = m.groupCount();
				if (groupCount == 3) {
					// no urgent messages section
				} else if (groupCount == 6) {
					// with urgent messages section
					urgentMsg = m.group(5);
					urgentAll = m.group(6);
				} else {
					continue;
				}
				// "Voice-Message: 2/8 (0/2)" gives [2, 8, 0, 2], and "Voice-Message: 2/8" gives
				// [2, 8].
				List<Integer> messages = new ArrayList<Integer>();
				messages.add(Integer.valueOf(m.group(2))); // newMsg
				messages.add(Integer.valueOf(m.group(3)));
				if (urgentMsg != null) {
					messages.add(Integer.valueOf(urgentMsg));
				}
				if (urgentMsg != null) {
					messages.add(Integer.valueOf(urgentAll));
				}
				messagesData.put(m.group(1), messages);
			}
		}
		return messagesData;
	}
}
